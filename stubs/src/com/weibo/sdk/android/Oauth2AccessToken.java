// Stand-in for the Sina Weibo SDK: an OAuth2 access token. The expiry is now plus expires_in
// seconds, taken when the token is built; the session is valid while the token is set and the
// expiry lies ahead.
package com.weibo.sdk.android;

import android.text.TextUtils;

public class Oauth2AccessToken {

	private String mToken;
	private long mExpiresTime;

	public Oauth2AccessToken(String token, String expiresIn) {
		mToken = token;
		if (expiresIn != null) {
			try {
				mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn.trim()) * 1000;
			} catch (NumberFormatException e) {
				mExpiresTime = 0;
			}
		}
	}

	public long getExpiresTime() {
		return mExpiresTime;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(mToken) && System.currentTimeMillis() < mExpiresTime;
	}
}
