/*
 * Builds a script that loads a page of dialogs, checks friendship for their users and fetches
 * profiles of those whose friend_status is not 3. It returns [dialogs, number of those uids,
 * profiles, friendship reply].
 */
package com.velvevo.vkmessager.api.execute;

public class GetDialogProfilesMethod {
	
	/**
	 * The first loop starts at index 1 and comma-joins uids until an element concatenates to the
	 * empty string, which ends the list.
	 */
	private static final String FORMAT = "var dialogs = API.messages.getDialogs({\"offset\": %d, \"count\": %d});"+
			" var b=\"\";"+ // uid lists for areFriends api
			" var c=\",\";"+
			" var i = 1;"+
			" var empty=\"\";"+
			"while(i != 0) {var em = empty + dialogs@.uid[i];if(em == empty) {i = 0;} else { if(i != 1) {b = b + c;}b = b + dialogs@.uid[i];i = i + 1;}}"+
			"var friends = API.friends.areFriends({\"uids\":b});"+
			"i=0;"+ // get only friends-not-invite uids
			"empty=\"\";" +
			" var z=0;"+ // "," concat flag 
			"var uids=\"\";"+
			" var count_uids=0;"+
			"while(i != -1) {var em = empty + friends@.uid[i];if(em == empty) {i = -1;} else { if(friends@.friend_status[i] != 3) {if(z != 0) {uids = uids + c;}z=1;uids = uids + friends@.uid[i];count_uids = count_uids + 1;}i = i + 1;}}" +
			"return [dialogs,count_uids,API.users.get({\"uids\":uids,\"fields\":\"uid,first_name,last_name,contacts,photo_rec,photo_medium_rec,online,last_seen,sex\"}),friends];";

	/**
	 * Offset and count fill the getDialogs arguments, e.g. (0, 20).
	 */
	public static String getCode(int offset, int count) {
		return String.format(FORMAT, offset, count);
	}
}
