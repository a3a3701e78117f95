/*
 * Builds a script that searches messages, checks friendship for the message users and fetches
 * profiles of those whose friend_status is not 3. It returns [messages, number of those uids,
 * profiles, friendship reply].
 */
package com.velvevo.vkmessager.api.execute;

public class GetSearchMessagesMethod {
	/**
	 * In the second loop, z stays 0 until the first uid is added, so no leading comma appears;
	 * count_uids counts only the uids added.
	 */
	private static final String FORMAT="var messages = API.messages.search({\"q\":\"%s\",\"fields\":\"uid,first_name,last_name,contacts,photo_rec,photo_medium_rec,online,last_seen,sex\",\"offset\":%d,\"count\":%d});"+
	"var b=\"\";"+ // uid lists for areFriends api
	" var c=\",\";"+
	" var i = 1;"+
	" var empty=\"\";"+
	"while(i != 0) {var em = empty + messages@.uid[i];if(em == empty) {i = 0;} else { if(i != 1) {b = b + c;}b = b + messages@.uid[i];i = i + 1;}}"+
	"var friends = API.friends.areFriends({\"uids\":b});"+
	"i=0;"+ // get only friends-not-invite uids
	"empty=\"\";" +
	" var z=0;"+ // "," concat flag 
	"var uids=\"\";"+
	" var count_uids=0;"+
	"while(i != -1) {var em = empty + friends@.uid[i];if(em == empty) {i = -1;} else { if(friends@.friend_status[i] != 3) {if(z != 0) {uids = uids + c;}z=1;uids = uids + friends@.uid[i];count_uids = count_uids + 1;}i = i + 1;}}" +
	"return [messages, count_uids,API.users.get({\"uids\":uids,\"fields\":\"uid,first_name,last_name,contacts,photo_rec,photo_medium_rec,online,last_seen,sex\"}),friends];";


	/**
	 * The search text goes inside a quoted script string, so it is escaped first; a"b becomes
	 * a\"b.
	 */
	public static String getCode(String searchLine, int offset, int count) {
		return String.format(FORMAT, escape(searchLine), offset, count);
	}

	// escapes the search text for use inside a quoted script string
	private static String escape(String text) {
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again.
		return text == null ? null : text.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
