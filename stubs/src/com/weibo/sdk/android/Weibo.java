// Stand-in for the Sina Weibo SDK: the sign-in. authorize asks the user, in a dialog, to allow the
// app the account or to cancel; allowing answers onComplete with a newly generated access token that
// expires in a day, cancelling answers onCancel.
package com.weibo.sdk.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import java.security.SecureRandom;

public class Weibo {

	private static final long EXPIRES_IN = 24 * 60 * 60;

	private static Weibo sInstance;

	private final SecureRandom mRandom = new SecureRandom();

	private Weibo() {
	}

	/**
	 * appKey and redirectUrl are ignored here; the Weibo SDK keeps them to build its authorization
	 * request.
	 */
	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (sInstance == null) {
			sInstance = new Weibo();
		}
		return sInstance;
	}

	public void authorize(Context context, final WeiboAuthListener listener) {
		new AlertDialog.Builder(context)
				.setTitle("新浪微博授权")
				.setMessage("是否允许本应用使用你的新浪微博账号？")
				.setPositiveButton("允许", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Bundle values = new Bundle();
						// The token is random hex made on the device, not one issued by Weibo's
						// server as in the SDK.
						values.putString("access_token", newToken());
						values.putString("expires_in", String.valueOf(EXPIRES_IN));
						listener.onComplete(values);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						listener.onCancel();
					}
				})
				.show();
	}

	private String newToken() {
		byte[] bytes = new byte[16];
		mRandom.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes) {
			token.append(String.format("%02x", b & 0xff));
		}
		return token.toString();
	}
}
