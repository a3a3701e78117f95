package com.velvevo.vkmessager.api.execute;

public class GetSearchDialogsMethod {
	
	private static final String FORMAT = "return API.messages.searchDialogs({\"q\":\"%s\",\"fields\":\"uid,first_name,last_name,contacts,photo_rec,photo_medium_rec,online,last_seen,sex\"});";

	public static String getCode(String searchLine) {
		// The text is escaped because it sits inside a double-quoted string in the script.
		return String.format(FORMAT, escape(searchLine));
	}

	// escapes the search text for use inside a quoted script string
	private static String escape(String text) {
		// Backslashes are doubled before quotes are escaped, e.g. a"b becomes a\"b, so an added
		// backslash is never doubled again.
		return text == null ? null : text.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
