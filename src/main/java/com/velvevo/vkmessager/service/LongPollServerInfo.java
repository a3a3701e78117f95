/*
 * Holds the long-poll server, its key and the last ts. Both constructors go through update. The
 * JSON constructor throws JSONException if any of the three keys is missing, and the poll loop
 * moves the ts forward with setLastTs after each reply.
 */
package com.velvevo.vkmessager.service;

import org.json.JSONException;
import org.json.JSONObject;

public class LongPollServerInfo {
	private long mLastTs;
	private String mServer;
	private String mKey;
	
	public LongPollServerInfo(String server, String key, long lastTs){
		update(server, key, lastTs);
	}
	
	public LongPollServerInfo(JSONObject serverInfo) throws JSONException{
		update(serverInfo.getString("server"), serverInfo.getString("key"), serverInfo.getLong("ts"));
	}
	
	public void update(String server, String key, long lastTs){
		mServer = server;
		mKey = key;
		mLastTs = lastTs;
	}
	public long getLastTs(){
		return mLastTs;
	}
	
	public void setLastTs(long ts){
		mLastTs=ts;
	}
	public String getServer(){
		return mServer;
	}
	public String getKey(){
		return mKey;
	}
}
