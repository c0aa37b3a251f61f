// Stand-in for the Guomob ad SDK: the in-screen ad the player shows while loading. A plain
// stand-in: it fetches and shows no ad.
package cn.guomob.android;

import android.content.Context;

public class GuomobInScreenAd {

	/**
	 * Both arguments are ignored here.
	 */
	public GuomobInScreenAd(Context context, String appId) {
	}

	public void InScreenAd() {
		// no ad to show
	}

	public void DisScreenAd() {
		// no ad to take down
	}
}
