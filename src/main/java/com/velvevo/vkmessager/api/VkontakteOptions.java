package com.velvevo.vkmessager.api;

import java.net.URLEncoder;

/**
 * Addresses of the servers. The system property vk.host ("host:port") points both the method API
 * and the sign-in at another server.
 */
public final class VkontakteOptions {

	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	private static final String SCOPE = "friends,messages,photos,video,audio,docs,offline";

	public static String getApiUrl() {
		String host = System.getProperty("vk.host");
		// The property is read on every call, so it takes effect once it is set, even at run time.
		return host == null ? "https://api.vk.com/method/" : "https://" + host + "/method/";
	}

	/**
	 * The URL ends with its query, so further parameters can be appended with '&'.
	 */
	public static String getLoginUrl(String username, String password) {
		String host = System.getProperty("vk.host");
		String url = host == null ? "https://oauth.vk.com/token" : "https://" + host + "/token";
		// Only the username and password are URL-encoded, with the platform's default charset; the
		// other values go in as they are.
		return url + "?grant_type=password&client_id=" + CLIENT_ID + "&client_secret=" + CLIENT_SECRET
				+ "&scope=" + SCOPE + "&username=" + URLEncoder.encode(username) + "&password="
				+ URLEncoder.encode(password);
	}
}
