package com.velvevo.vkmessager.api;

/**
 * The access token and user id of a sign-in.
 */
public class Session {

	public final String mToken;
	public final long mUserId;

	public Session(String token, long userId) {
		mToken = token;
		mUserId = userId;
	}

	public boolean isAlive() {
		// A session is alive only with a non-empty token and a positive user id.
		return mToken != null && mToken.length() > 0 && mUserId > 0;
	}
}
