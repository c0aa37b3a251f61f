/*
 * Plays a video in a Vitamio VideoView, using either a local file or a stream URL. A local file
 * comes from a `_path_` extra or a finished download row. A stream URL is fetched as a
 * resolution-to-URL JSON map through GetPlayUrlTask and then checked by ValidatePlayUrlTask. If
 * the first URL gets a bad HTTP status, the failure is reported once and a new URL is fetched; a
 * second bad status ends the screen, and an empty lookup result shows the page URL in a WebView
 * instead. A popup title bar and a resolution popup sit over the video, timed by delayed handler
 * messages. For streams with ads enabled, an in-screen ad stands in for the progress indicator.
 */
package tv.velrevel.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.guomob.android.GuomobInScreenAd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.util.Map;

import tv.velrevel.R;
import tv.velrevel.core.Config;
import tv.velrevel.core.ContentManager;
import tv.velrevel.dao.DownloadDao;
import tv.velrevel.util.DisplayUtil;
import tv.velrevel.util.Logger;

public class VideoPlayActivity extends BaseActivity {

	private static final boolean ENABLE_RECOVER = true;

	private VideoView mVideoView;
	/**
	 * URL or file path given to the VideoView; set from the intent, a download row or
	 * mPlayUrlsMap.
	 */
	private String mVideoPath;
	/**
	 * True only for the non-network route in onCreate; it turns off ads and resolution switching.
	 */
	private boolean mLocalVideo;
	private WebView mWebView;
	private String mUrl;
	protected MediaController mController;
	/**
	 * Position saved in onPause and restored by seekTo in onRestart.
	 */
	private long mVideoPos;
	/**
	 * Set after the first bad HTTP status. The next GetPlayUrlTask then calls failure instead of
	 * getPlayUrl and skips showing progress, and a second bad status finishes the activity.
	 */
	public boolean mFailure;
	private boolean mTestFailure = false;
	private int mType;
	private int mId;
	/**
	 * Key into mPlayUrlsMap ("1", "2" or "3"), starting at "1"; OnClickResolutionListener also
	 * uses it as a 1-based index into resolution_labels.
	 */
	public String mCurretSelResolution;
	private int mSeriel;
	private String mSource;
	public boolean mSaveSeriel;
	private String mIdentityUrl;
	/**
	 * Starts true and follows the controller's fullscreen toggle; only in fullscreen do controller
	 * show and hide events also show and hide the title popup.
	 */
	private boolean mFullScreen = true;

	private PopupWindow mWindow;
	protected PopupWindow mResolutionWindow;
	/**
	 * Lets a second tap on the resolution text close the popup; cleared by the dismiss listener
	 * and in onPause.
	 */
	public boolean mResolutionWindowShowed;

	private static final int TIME_OUT = 3 * 1000;
	private static final int MSG_HIDE_TITLEBAR = 0;
	private static final int MSG_HIDE_SCREEN_AD = 1;
	private static final int MSG_SHOW_SCREEN_AD = 2;
	/**
	 * Set by onInfoStart. Until then, resolution taps are ignored, hiding the controller leaves
	 * the title popup up, and showing an ad labels the title as loading.
	 */
	private boolean mVideoStarted;

	GuomobInScreenAd mScrennAd;
	/**
	 * Stops showScreenAd from queuing another show while an ad is already up.
	 */
	private boolean mAdsShowed;

	@Override
	protected void showProgress(String msg) {
		if (mLocalVideo || Config.getInstance().getCurrrentShowAds() == 0) {
			super.showProgress(msg);
		} else {
			showScreenAd();
		}
	}

	private void showScreenAd() {
		// The show waits 500 ms and is queued only if no ad is up or pending. Any pending hide is
		// always cancelled, so an onStarted hide followed quickly by an onPaused show leaves the
		// ad visible.
		if (!mAdsShowed && !mHandler.hasMessages(MSG_SHOW_SCREEN_AD)) {
			if (mScrennAd == null) {
				mScrennAd = new GuomobInScreenAd(this, "YOUR_GUOMOB_APP_ID");
			}
			mHandler.sendEmptyMessageDelayed(MSG_SHOW_SCREEN_AD, 500);
		}
		mHandler.removeMessages(MSG_HIDE_SCREEN_AD);
	}

	@Override
	protected void hideProgress() {
		if (mLocalVideo || Config.getInstance().getCurrrentShowAds() == 0) {
			super.hideProgress();
		} else {
			hideScreenAd();
		}
	}

	private void hideScreenAd() {
		// The hide waits one second, so a showScreenAd within that second cancels it.
		mHandler.sendEmptyMessageDelayed(MSG_HIDE_SCREEN_AD, 1000);
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HIDE_TITLEBAR: {
				// Hide title bar
				Logger.debug(this, "hide title bar ");
				// Queued by showTitleBarWindow(true) and by choosing a resolution.
				mWindow.dismiss();
				break;
			}
			case MSG_HIDE_SCREEN_AD:
				if (mScrennAd != null) {
					mScrennAd.DisScreenAd();
					mAdsShowed = false;
					if (mWindow != null) {
						// Puts back the real title, replacing the loading label set when the ad
						// appeared.
						TextView titleText = (TextView) mWindow.getContentView().findViewById(R.id.title);
						titleText.setText(getTitle());
						Logger.debug(this, "hide title bar ");
						mWindow.dismiss();
					}
				}
				break;
			case MSG_SHOW_SCREEN_AD:
				if (mScrennAd != null) {
					// Before playback, the title popup is shown with no timeout and labelled
					// loading, so it stays over the ad.
					if (!mVideoStarted) {
						showTitleBarWindow(false);
						TextView titleText = (TextView) mWindow.getContentView().findViewById(R.id.title);
						titleText.setText(R.string.loading);
					}
					mScrennAd.InScreenAd();
					mAdsShowed = true;
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.videoview);
		Intent i = getIntent();
		mCurretSelResolution = "1";
		setTitle(i.getStringExtra("_title_"));

		initTitlebarWindow();

		mSeriel = i.getIntExtra("_series_", -1);
		mSaveSeriel = i.getBooleanExtra("_save_seriel_", false);

		if (i.hasExtra("_url_")) {
			mUrl = i.getStringExtra("_url_");
			mIdentityUrl = i.getStringExtra("_identity_url_");
			// If the first download row's status column reads 1, column 7 becomes the local path;
			// the cursor is closed in finally even if reading throws.
			Cursor cursor = DownloadDao.getInstance().getByVideoUrl(mUrl);
			try {
				if (cursor != null) {
					if (cursor.moveToNext()) {
						int status = cursor.getInt(1);
						if (status == 1) {
							mVideoPath = cursor.getString(7);
						}
					}
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
			// With no finished download, the URL is looked up asynchronously and onCreate returns.
			// ValidatePlayUrlTask later calls onVideoPathReady; without a network, the activity
			// toasts and finishes.
			if (mVideoPath == null) {
				if (Config.getInstance().isNetworkAvailable()) {
					mSource = i.getStringExtra("_source_");
					mType = i.getIntExtra("_type_", -1);
					mId = i.getIntExtra("_id_", -1);
					new GetPlayUrlTask().execute(String.valueOf(mType), String.valueOf(mId), mSource, mUrl);
				} else {
					toastShort(getString(R.string.no_network));
					finish();
				}
				return;
			}
		} else if (i.hasExtra("_path_")) {
			mVideoPath = i.getStringExtra("_path_");
		}

		// Reached for a finished download or a `_path_` extra. If neither extra is present,
		// mVideoPath stays null and onVideoPathReady finishes.
		mLocalVideo = true;
		onVideoPathReady();
	}

	@Override
	protected boolean checkNetwork() {
		return false;
	}

	private void initTitlebarWindow() {
		mWindow = new PopupWindow(this);
		// Not focusable and touchable outside, so taps still reach the video and controller under
		// the title popup.
		mWindow.setFocusable(false);
		mWindow.setBackgroundDrawable(null);
		mWindow.setOutsideTouchable(true);
		mWindow.setAnimationStyle(android.R.style.Animation);
		View view = getLayoutInflater().inflate(R.layout.video_title_bar, null);
		view.setVisibility(View.VISIBLE);
		view.setBackgroundResource(R.drawable.video_titlebar_bg);

		view.setPadding(0, 0, 0, 0);
		mWindow.setContentView(view);
		mWindow.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		ImageView leftBtn = (ImageView) view.findViewById(R.id.leftBtn);
		if (leftBtn != null) {
			leftBtn.setImageResource(R.drawable.back);
			leftBtn.setBackgroundDrawable(null);
			leftBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		ImageView rightBtn = (ImageView) view.findViewById(R.id.rightBtn);
		if (rightBtn != null) {
			rightBtn.setBackgroundDrawable(null);
		}
		TextView title = (TextView) view.findViewById(R.id.title);
		if (title != null) {
			title.setBackgroundDrawable(null);
			title.setText(getTitle());
		}
		TextView rightText = (TextView) view.findViewById(R.id.rightText);
		if (rightText != null) {
			rightText.setBackgroundDrawable(null);
			rightText.setVisibility(View.VISIBLE);
			rightText.setText(R.string.resolution_nomarl);
			// The popup's resolution text opens the resolution popup through the shared listener.
			rightText.setOnClickListener(mResolutionClickListener);
		}

		View progressBar = view.findViewById(R.id.progress_bar);
		if (progressBar != null) {
			progressBar.setBackgroundDrawable(null);
		}

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ActivityHelper.hideTitleBarRightButton(this);
	}

	/**
	 * Builds the player once a path is known; it is called from onCreate for local videos and from
	 * ValidatePlayUrlTask for streams. A null path finishes the activity.
	 */
	private void onVideoPathReady() {
		if (mVideoPath != null) {
			ActivityHelper.initTitleBar(VideoPlayActivity.this, null);
			ActivityHelper.hideTitleBarRightButton(this);
			// If the library check fails, the method returns without building the player or
			// setting the checked flag.
			if (!LibsChecker.checkVitamioLibs(VideoPlayActivity.this))
				return;
			// onStop and onRestart touch the VideoView only once this flag is set.
			Config.getInstance().setVitamioChecked(true);

			// Streams already showed progress in GetPlayUrlTask.onPreExecute.
			if (mLocalVideo) {
				showProgress(getString(R.string.loading));
			}
			mVideoView = (VideoView) findViewById(R.id.surface_view);
			// Listeners are set in a posted runnable. The null check covers onDestroy clearing
			// mVideoView before the runnable runs.
			mVideoView.post(new Runnable() {

				@Override
				public void run() {
					if (mVideoView == null)
						return;
					mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mp) {
							// Starts playback only when the player is not already playing, hiding
							// progress or the ad at the same time.
							if (!mp.isPlaying()) {
								hideProgress();
								mp.start();
							}
						}
					});
					mVideoView.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

						@Override
						public void onSeekComplete(MediaPlayer mp) {
							if (!mp.isPlaying()) {
								// After onRestart seeks to the saved position, this restarts
								// playback.
								mp.start();
							}
						}
					});
					mVideoView.setStateChangedListener(new VideoView.OnPlayStateChangedListener() {

						@Override
						public void onStarted() {
							// Start queues an ad hide and pause queues an ad show, but the show
							// happens only for streams with ads enabled.
							hideScreenAd();
						}

						@Override
						public void onPaused() {
							if (!mLocalVideo && Config.getInstance().getCurrrentShowAds() != 0) {
								showScreenAd();
							}
						}

						@Override
						public void onControllerShowed() {
							if (mFullScreen) {
								showTitleBarWindow(true);
							}
						}

						@Override
						public void onControllerHided() {
							// The title is not dismissed before playback starts, so the loading
							// title stays up during the first ad.
							if (mFullScreen && mWindow != null && mVideoStarted) {
								mWindow.dismiss();
								if (mResolutionWindow != null && mResolutionWindow.isShowing())
									mResolutionWindow.dismiss();
							}
						}
					});
					mVideoView.setOnInfoExListener(new VideoView.OnInfoExListener() {

						@Override
						public void onInfoPaused() {
							// These info callbacks bracket buffering: a pause shows progress, and
							// a start hides it and marks playback as begun.
							showProgress(getString(R.string.loading));
						}

						@Override
						public void onInfoStart() {
							hideProgress();
							mVideoStarted = true;
						}
					});

					mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							hideProgress();
							return false;
						}
					});

					mVideoView.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

						@Override
						public void onBufferingUpdate(MediaPlayer mp, int percent) {
						}
					});
					// The first layout uses offset 0; updateFullscreen later passes plus or minus
					// 36 dp.
					updateVideoViewLayout(0);
					mVideoView.setVideoPath(mVideoPath);
					Logger.debug(this, "Video path is " + mVideoPath);
					mVideoView.setVideoQuality(-16);
					mController = new MediaController(VideoPlayActivity.this);
					mController.setOnFullScreenListener(new MediaController.OnFullscreenListener() {

						@Override
						public void onFullScreen(boolean fullscreen) {
							updateFullscreen(fullscreen);
						}
					});
					mVideoView.setMediaController(mController);
				}
			});
			// Only streams have a URL map, so the activity title bar gets a resolution button;
			// otherwise the popup's resolution text is hidden.
			if (mPlayUrlsMap != null) {
				mVideoView.post(new Runnable() {

					@Override
					public void run() {
						ActivityHelper.setupTitleBarRightText(VideoPlayActivity.this, getString(R.string.resolution_nomarl),
								mResolutionClickListener);
						ActivityHelper.setTitleBarRightBG(VideoPlayActivity.this, R.drawable.button_bg);
					}
				});
			} else {
				TextView resolutionText = (TextView) mWindow.getContentView().findViewById(R.id.rightText);
				resolutionText.setVisibility(View.GONE);
			}
		} else {
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		updateVideoViewLayout(0);
		super.onConfigurationChanged(newConfig);
	}

	private View.OnClickListener mResolutionClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Ignored for local videos or before playback starts; otherwise the resolution popup
			// is toggled.
			if (mLocalVideo)
				return;
			if (!mVideoStarted)
				return;

			if (mResolutionWindowShowed) {
				mResolutionWindow.dismiss();
				mResolutionWindowShowed = false;
			} else {
				// Cancels the pending title hide so the title stays while the user chooses a
				// resolution.
				mHandler.removeMessages(MSG_HIDE_TITLEBAR);
				Logger.debug(this, "Remove title bar hide msg");
				View resolutionView = getLayoutInflater().inflate(R.layout.select_resolution, null);

				// Each row is wired only when its key is in the map and hidden otherwise.
				if (mPlayUrlsMap.containsKey("1"))
					resolutionView.findViewById(R.id.resolution_normal).setOnClickListener(new OnClickResolutionListener("1"));
				else
					resolutionView.findViewById(R.id.resolution_normal).setVisibility(View.GONE);
				if (mPlayUrlsMap.containsKey("2"))
					resolutionView.findViewById(R.id.resolution_high).setOnClickListener(new OnClickResolutionListener("2"));
				else
					resolutionView.findViewById(R.id.resolution_high).setVisibility(View.GONE);
				if (mPlayUrlsMap.containsKey("3"))
					resolutionView.findViewById(R.id.resolution_ultra).setOnClickListener(new OnClickResolutionListener("3"));
				else
					resolutionView.findViewById(R.id.resolution_ultra).setVisibility(View.GONE);

				mResolutionWindow = new PopupWindow(VideoPlayActivity.this);
				mResolutionWindow.setFocusable(false);
				mResolutionWindow.setOutsideTouchable(true);
				mResolutionWindow.setBackgroundDrawable(null);

				View root = findViewById(R.id.video_container);
				// Anchors the popup near the right edge of the video container (width minus 8 dp)
				// and 51 dp from the top.
				int offsetX = root.getWidth() - DisplayUtil.dip2px(8, getResources().getDisplayMetrics().density);
				int offsetY = DisplayUtil.dip2px(51, getResources().getDisplayMetrics().density);

				mResolutionWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
				mResolutionWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
				mResolutionWindow.setContentView(resolutionView);
				mResolutionWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						mResolutionWindowShowed = false;
					}
				});
				mResolutionWindow.showAtLocation(root, Gravity.NO_GRAVITY, offsetX, offsetY);
				mResolutionWindowShowed = true;
			}
		}
	};

	/**
	 * Handles one resolution row. It closes the popup and queues a title hide. If the chosen key
	 * differs, it updates both title labels and reloads the VideoView at that key's URL; for
	 * example, "2" uses resolution_labels[1].
	 */
	class OnClickResolutionListener implements View.OnClickListener {

		private String mResolution;

		public OnClickResolutionListener(String resolution) {
			mResolution = resolution;
		}

		@Override
		public void onClick(View v) {
			mResolutionWindow.dismiss();
			mHandler.sendEmptyMessageDelayed(MSG_HIDE_TITLEBAR, TIME_OUT);

			if (!mResolution.equalsIgnoreCase(mCurretSelResolution)) {
				mCurretSelResolution = mResolution;
				String[] resolutions = getResources().getStringArray(R.array.resolution_labels);
				String res = resolutions[Integer.valueOf(mCurretSelResolution) - 1];
				ActivityHelper.setupTitleBarRightText(VideoPlayActivity.this, res, null);
				TextView resolutionText = (TextView) mWindow.getContentView().findViewById(R.id.rightText);
				resolutionText.setText(res);
				mVideoPath = mPlayUrlsMap.get(mCurretSelResolution);
				mVideoView.setVideoPath(mVideoPath);
			}
		}
	}

	/**
	 * Saves the position, cancels all three handler messages so none fire on a paused screen, and
	 * closes both popups and the ad.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (mWebView != null) {
			mWebView.onPause();
		}
		if (mVideoView != null) {
			mVideoPos = mVideoView.getCurrentPosition();
		}
		mHandler.removeMessages(MSG_HIDE_TITLEBAR);
		mHandler.removeMessages(MSG_HIDE_SCREEN_AD);
		mHandler.removeMessages(MSG_SHOW_SCREEN_AD);
		if (mWindow != null) {
			mWindow.dismiss();
		}
		if (mResolutionWindow != null) {
			mResolutionWindow.dismiss();
			mResolutionWindowShowed = false;
		}
		if (mScrennAd != null) {
			mScrennAd.DisScreenAd();
			mAdsShowed = false;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (Config.getInstance().isVitamioChecked() && mVideoView != null) {
			mVideoView.pause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mWebView != null) {
			ViewGroup parent = (ViewGroup) mWebView.getParent();
			parent.removeView(mWebView);
			mWebView.destroy();
			mWebView = null;
		}
		if (mVideoView != null) {
			ViewGroup parent = (ViewGroup) mVideoView.getParent();
			parent.removeView(mVideoView);
			mVideoView = null;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Seeks only when not playing; the seek-complete listener then resumes playback.
		if (Config.getInstance().isVitamioChecked() && mVideoView != null && !mVideoView.isPlaying()) {
			mVideoView.seekTo(mVideoPos);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mWebView != null) {
			mWebView.onResume();
		}
	}

	private void updateVideoViewLayout(int offset) {
		if (mVideoView != null) {
			mVideoView.setVideoLayout(2, 0, offset);
		}
	}

	/**
	 * Places the popup at the video container's top-left screen position, 2 px higher. Any pending
	 * hide is always cancelled, and a new one is queued after TIME_OUT only when timeout is true.
	 */
	private void showTitleBarWindow(boolean timeout) {
		int[] location = new int[2];
		View root = findViewById(R.id.video_container);
		if (root != null) {
			root.getLocationOnScreen(location);

			Rect anchorRect = new Rect(location[0], location[1], location[0] + root.getWidth(), location[1] + root.getHeight());
			Logger.debug(this, "show title bar " + timeout);
			mWindow.showAtLocation(root, Gravity.NO_GRAVITY, anchorRect.left, anchorRect.top - 2);
			mHandler.removeMessages(MSG_HIDE_TITLEBAR);
			if (timeout) {
				Message msg = mHandler.obtainMessage(MSG_HIDE_TITLEBAR);
				mHandler.sendMessageDelayed(msg, TIME_OUT);
			}
		}
	}

	/**
	 * In fullscreen the activity title bar is hidden and the video is offset by +36 dp; otherwise
	 * the title bar is shown and the offset is -36 dp. The title popup is closed either way.
	 */
	private void updateFullscreen(boolean fullscreen) {
		View titleBar = findViewById(R.id.title_bar);

		int offset = DisplayUtil.dip2px(36, getResources().getDisplayMetrics().density);

		titleBar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
		updateAdsState(fullscreen);

		if (!fullscreen) {
			offset = -offset;
		}

		updateVideoViewLayout(offset);

		mFullScreen = fullscreen;
		if (mWindow != null) {
			mWindow.dismiss();
		}
	}

	/**
	 * Parameters are type, id, source and page URL as strings, in that order; type and id are
	 * parsed back with Integer.valueOf.
	 */
	class GetPlayUrlTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			if (!mFailure) {
				showProgress(getString(R.string.loading));
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// In failure mode the bad URL is reported and the response is used in place of a fresh
			// getPlayUrl result.
			if (mFailure) {
				return ContentManager.getInstance().failure(Integer.valueOf(params[0]), Integer.valueOf(params[1]), 1, params[2], params[3]);
			}

			return ContentManager.getInstance().getPlayUrl(Integer.valueOf(params[0]), Integer.valueOf(params[1]), params[2], params[3]);
		}

		@Override
		protected void onPostExecute(String result) {

			// The episode is recorded before the result is checked, so it counts even when the
			// WebView fallback is used.
			if (mSaveSeriel) {
				Config.getInstance().setLastPlaySeriel(mIdentityUrl, mSeriel);
			}

			// An empty or null result means there is no direct stream, so the original page URL is
			// shown in a WebView.
			if (result == null || result.length() == 0) {
				hideProgress();
				// the player was left while the lookup ran: no web view for a closed screen
				if (isFinishing()) {
					return;
				}

				setContentView(R.layout.web_video);
				ActivityHelper.initTitleBar(VideoPlayActivity.this, null);
				ActivityHelper.hideTitleBarRightButton(VideoPlayActivity.this);

				mWebView = (WebView) findViewById(R.id.webview);
				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.getSettings().setDefaultTextEncodingName("utf-8");
				mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
				mWebView.getSettings().setBuiltInZoomControls(true);
				try {
					mWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
				} catch (NoClassDefFoundError e) {
					mWebView.getSettings().setPluginsEnabled(true);
				}
				mWebView.setWebViewClient(new WebViewClient() {

					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
						showTitleBarProgress();
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						hideTitleBarProgress();
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						return super.shouldOverrideUrlLoading(view, url);
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						super.onReceivedError(view, errorCode, description, failingUrl);
					}
				});
				mWebView.loadUrl(mUrl);
			} else {
				// Parses the JSON object into resolution keys mapped to URLs, picks the current
				// key (initially "1"), and checks that URL before playing.
				mPlayUrlsMap = JSON.parseObject(result, new TypeReference<Map<String, String>>() {
				});
				mVideoPath = mPlayUrlsMap.get(mCurretSelResolution);

				new ValidatePlayUrlTask().execute(mVideoPath);
			}
		}
	}

	public Map<String, String> mPlayUrlsMap;

	/**
	 * Statuses from 200 up to 399 count as playable; anything else takes the retry or give-up
	 * path.
	 */
	class ValidatePlayUrlTask extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			return ContentManager.getInstance().httpStatus(params[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			Logger.debug(this, "response code " + result);
			if (mTestFailure || result < 200 || result >= 400) {
				// On the first bad status report the failure and fetch a new url; on the second give up
				if (mFailure) {
					hideProgress();
					toastShort(getString(R.string.can_not_play));
					finish();
				} else {
					mFailure = true;
					mTestFailure = false;
					new GetPlayUrlTask().execute(String.valueOf(mType), String.valueOf(mId), mSource, mUrl);
				}
			} else {
				// Builds the player while mFailure is still set, then clears the flag so a later
				// failure is reported again.
				onVideoPathReady();
				mFailure = false;
			}
		}
	}
}
