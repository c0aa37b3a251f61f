/*
 * Shared base of the app's screens, holding helpers that subclasses call: a progress dialog built
 * on first use, the title-bar spinner, the ads area, a storage check, toasts, analytics events and
 * WeChat sharing. onCreate and onResume register a receiver for the no-network broadcast, and
 * onPause and onDestroy drop it. The null check on the receiver field keeps it registered at most
 * once. A share runs showShareMenu, which sets mShareToWxGroup, then sendWx, which reads the
 * title, text and URLs from getters that subclasses override.
 */
package tv.velrevel.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.umeng.analytics.MobclickAgent;

import tv.velrevel.R;
import tv.velrevel.core.Config;

/**
 * Common base of the screens: progress dialog, ads area, title bar, the no-network toast and
 * sharing to WeChat. The title bar is set up in onPostCreate, after the subclass set its content.
 */
public class BaseActivity extends Activity {

	/**
	 * Built on the first showProgress call and reused after that. It is not cancelable, so the
	 * back key does not close it; only hideProgress does.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Non-null exactly while the receiver is registered, so the register and unregister methods
	 * use it as their flag.
	 */
	private NoNetworkReciver mNoNetworkReciver;

	/**
	 * true shares to WeChat moments, false to a WeChat friend.
	 */
	protected boolean mShareToWxGroup;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Subclasses override initTitleBar to replace the default bar. DownloadListActivity
		// instead overrides onPostCreate and sets its own buttons after this call.
		initTitleBar();
	}

	/**
	 * The receiver is in place before the subclass starts its first fetch: a fetch from onCreate may
	 * report no network before onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerNoNetworkReciver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Right after onCreate this does nothing, because the field is already set. After onPause
		// has dropped the receiver, a new one is registered here.
		registerNoNetworkReciver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterNoNetworkReciver();
	}

	/**
	 * A screen finished in onCreate gets no onPause.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After a normal onPause the field is already null and this does nothing. It only acts
		// when onPause never ran.
		unregisterNoNetworkReciver();
	}

	private void registerNoNetworkReciver() {
		// Screens whose checkNetwork returns false never register a receiver, so they never show
		// the toast.
		if (mNoNetworkReciver == null && checkNetwork()) {
			mNoNetworkReciver = new NoNetworkReciver();
			registerReceiver(mNoNetworkReciver, new IntentFilter("tv.velrevel.ACTION_NO_NETWORK"));
		}
	}

	private void unregisterNoNetworkReciver() {
		if (mNoNetworkReciver != null) {
			unregisterReceiver(mNoNetworkReciver);
			// Cleared so the next register call builds a new receiver. Calling unregisterReceiver
			// twice on the same receiver would throw IllegalArgumentException.
			mNoNetworkReciver = null;
		}
	}

	/**
	 * Whether this screen toasts when ContentManager reports that the network is down.
	 */
	protected boolean checkNetwork() {
		return true;
	}

	protected void initTitleBar() {
		initDefaultTitleBar();
	}

	protected void initDefaultTitleBar() {
		ActivityHelper.initTitleBar(this, null);
	}

	protected void showTitleBarProgress() {
		// Layouts without a progress_bar view are skipped quietly; hideTitleBarProgress does the
		// same.
		View progressBar = findViewById(R.id.progress_bar);
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	protected void hideTitleBarProgress() {
		View progressBar = findViewById(R.id.progress_bar);
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	protected void showProgress(String msg) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
		}
		// The message is set even while the dialog is showing, so one dialog can report several
		// steps in turn.
		mProgressDialog.setMessage(msg);
		// isShowing prevents a second show. isFinishing skips showing a window on a screen that is
		// going away.
		if (!mProgressDialog.isShowing() && !isFinishing()) {
			mProgressDialog.show();
		}
	}

	protected void hideProgress() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * The ads area shows only while ads are switched on (setting_current_show_ads not 0).
	 */
	protected void showAds() {
		View adsContainer = findViewById(R.id.adsContainer);
		if (adsContainer != null) {
			adsContainer.setVisibility(Config.getInstance().getCurrrentShowAds() != 0 ? View.VISIBLE : View.GONE);
		}
	}

	protected void hideAds() {
		// Hiding is delegated to ActivityHelper, while showAds sets the view's visibility here.
		ActivityHelper.hideAds(this);
	}

	/**
	 * Full screen hides the ads area; leaving it shows the ads again.
	 */
	protected void updateAdsState(boolean fullscreen) {
		if (fullscreen) {
			hideAds();
		} else {
			showAds();
		}
	}

	/**
	 * Toasts no_sdcard and returns false when the external storage is not mounted.
	 */
	protected boolean checkSD() {
		// Any state other than mounted, including MEDIA_MOUNTED_READ_ONLY, counts as having no
		// card.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	protected void toastShort(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	protected void logEvent(String event) {
		// Sends the event id to Umeng analytics, with this activity as the context.
		MobclickAgent.onEvent(this, event);
	}

	/**
	 * Asks for the WeChat scene, then shares through sendWx.
	 */
	protected void showShareMenu() {
		String[] items = { getString(R.string.share_to_wx_friend), getString(R.string.share_to_wx_group) };
		new AlertDialog.Builder(this).setTitle(R.string.share_to_wx)
				.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The order of the items array fixes the index: 0 is a friend and 1 is
						// moments.
						mShareToWxGroup = which == 1;
						sendWx();
					}
				}).show();
	}

	protected String buildShareContent() {
		// Fills share_msg_other with the title and the share URL, both taken from the overridable
		// getters.
		return getString(R.string.share_msg_other, getVideoTitle(), getShareVideoUrl());
	}

	/**
	 * Sends the share text as a web page message (title, text, video URL, image URL) to the scene
	 * mShareToWxGroup selects.
	 */
	protected void sendWx() {
		// Makes a new API handle for each share, bound to the application context so that it does
		// not hold this activity.
		IWXAPI api = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WEIXIN_APP_ID");

		WXWebpageObject webpage = new WXWebpageObject();
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = getVideoTitle();
		msg.description = buildShareContent();
		// read after buildShareContent, which sets the URL a list shares
		webpage.webpageUrl = getShareVideoUrl();
		msg.thumbUrl = getShareImageUrl();

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the transaction id that tags this request.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = mShareToWxGroup ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		// A false return from sendReq is reported to the user as wx_not_supported.
		if (!api.sendReq(req)) {
			toastShort(getString(R.string.wx_not_supported));
		}
	}

	// What a share sends; the sharing screens override these.
	protected String getVideoTitle() {
		// Falls back to "" so that the message title and the share text never receive null.
		return getTitle() != null ? getTitle().toString() : "";
	}

	protected String getShareImageUrl() {
		// The base screen shares no image and no link; screens that show a video override these.
		return null;
	}

	protected String getShareVideoUrl() {
		return null;
	}

	class NoNetworkReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A receiver registered with registerReceiver and no handler runs on the main thread,
			// so the toast can be shown directly.
			toastShort(getString(R.string.no_network));
		}
	}
}
