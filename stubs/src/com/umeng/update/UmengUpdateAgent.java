// Stand-in for the Umeng update SDK. A plain stand-in: it looks for no update.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	private UmengUpdateAgent() {
	}

	public static void update(Context context) {
	}
}
