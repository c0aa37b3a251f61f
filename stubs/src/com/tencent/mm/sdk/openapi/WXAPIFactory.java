// Stand-in for the WeChat open SDK: makes the IWXAPI. There is no WeChat app to talk to: the stand-in
// accepts every request and keeps each one, in order, in the list sentRequests() returns (tests read
// it, and may clear it).
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WXAPIFactory {

	private static final List<BaseReq> sSentRequests = Collections.synchronizedList(new ArrayList<BaseReq>());

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new StandInWXAPI(appId);
	}

	public static List<BaseReq> sentRequests() {
		return sSentRequests;
	}

	private static class StandInWXAPI implements IWXAPI {

		private String mAppId;

		StandInWXAPI(String appId) {
			mAppId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			mAppId = appId;
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			// This returns true for any non-null request once an app id is set; the WeChat SDK
			// hands the request to the WeChat app and fails when that app is missing.
			if (req == null || mAppId == null)
				return false;
			sSentRequests.add(req);
			return true;
		}
	}
}
