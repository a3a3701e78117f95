/*
 * Builds a fixed script passing every suggested friend's uid to users.get with a fixed field list.
 */
package com.velvevo.vkmessager.api.execute;

public class GetSuggestionMethod {

	public static final String CODE = "return API.users.get({\"uids\":API.friends.getSuggestions()@.uid,\"fields\":\"uid,first_name,last_name,contacts,photo_rec,photo_medium_rec,online,last_seen,sex\"});";

	public static String getCode() {
		return CODE;
	}
}
