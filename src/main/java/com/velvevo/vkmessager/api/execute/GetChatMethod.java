/*
 * Builds an execute script returning one object with a chat's info and its members' profiles.
 */
package com.velvevo.vkmessager.api.execute;

public class GetChatMethod {
	
	public static final String CODE = "return {\"chat\":API.messages.getChat({\"chat_id\":%d}), \"chat_users\":API.messages.getChatUsers({\"chat_id\":%d,\"fields\":\"uid,first_name,last_name,contacts,photo_rec,photo_medium_rec,online,last_seen,sex\"})};";

	public static String getCode(long chatId) {
		// The id fills both calls; 42 gives chat_id 42 in each.
		return String.format(CODE, chatId, chatId);
	}
}
