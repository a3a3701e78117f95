/*
 * Builds a script that searches users for a text and returns the page at the given offset and
 * count.
 */
package com.velvevo.vkmessager.api.execute;

public class GetSearchProfilesMethod {
	private static final String FORMAT = "return API.users.search({\"q\":\"%s\",\"fields\":\"uid,first_name,last_name,contacts,photo_rec,photo_medium_rec,online,last_seen,sex\",\"offset\":%d,\"count\":%d});";
	
	
	public static String getCode(String searchLine, int offset, int count) {
		// The text is escaped like the message search, so a quote in it cannot end the script
		// string.
		return String.format(FORMAT, escape(searchLine), offset, count);
	}

	// escapes the search text for use inside a quoted script string
	private static String escape(String text) {
		return text == null ? null : text.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
