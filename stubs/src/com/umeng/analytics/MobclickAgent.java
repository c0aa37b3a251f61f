// Stand-in for the Umeng analytics SDK. A plain stand-in: it reports nothing anywhere.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	private MobclickAgent() {
	}

	public static void setAutoLocation(boolean enabled) {
	}

	public static void onError(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}
}
