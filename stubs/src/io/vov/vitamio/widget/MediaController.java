// Stand-in for the Vitamio player SDK: the playback controller. A bar with a play/pause button and a
// fullscreen button, shown in a popup along the bottom of its VideoView when the video is touched
// and hidden again after a few seconds; showing and hiding are reported through the VideoView.
package io.vov.vitamio.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class MediaController extends FrameLayout {

	public interface OnFullscreenListener {
		void onFullScreen(boolean fullscreen);
	}

	private static final int SHOW_TIMEOUT = 3 * 1000;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final PopupWindow mWindow;
	private final Button mPauseButton;
	private final Button mFullScreenButton;

	private VideoView mPlayer;
	private boolean mFullScreen = true;
	private OnFullscreenListener mOnFullscreenListener;

	private final Runnable mHideRunnable = new Runnable() {

		@Override
		public void run() {
			hide();
		}
	};

	/**
	 * The bar has no seek bar or time labels, unlike Vitamio's controller.
	 */
	public MediaController(Context context) {
		super(context);
		LinearLayout bar = new LinearLayout(context);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER);
		bar.setBackgroundColor(Color.argb(0xA0, 0, 0, 0));
		mPauseButton = new Button(context);
		mPauseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPlayer != null) {
					if (mPlayer.isPlaying()) {
						mPlayer.pause();
					} else {
						mPlayer.start();
					}
				}
				show();
			}
		});
		mFullScreenButton = new Button(context);
		mFullScreenButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mFullScreen = !mFullScreen;
				updateFullScreen();
				if (mOnFullscreenListener != null) {
					mOnFullscreenListener.onFullScreen(mFullScreen);
				}
				show();
			}
		});
		bar.addView(mPauseButton);
		bar.addView(mFullScreenButton);
		addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		updatePausePlay();
		updateFullScreen();

		mWindow = new PopupWindow(context);
		mWindow.setContentView(this);
		mWindow.setBackgroundDrawable(null);
		mWindow.setFocusable(false);
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void setOnFullScreenListener(OnFullscreenListener l) {
		mOnFullscreenListener = l;
	}

	/**
	 * This is package-private here, so only VideoView.setMediaController attaches the bar;
	 * Vitamio's controller offers a public setAnchorView.
	 */
	void setAnchor(VideoView player) {
		mPlayer = player;
		updatePausePlay();
	}

	boolean isShowing() {
		return mWindow.isShowing();
	}

	/**
	 * Shows the bar across the bottom of the video, or keeps it up for another timeout.
	 */
	void show() {
		if (mPlayer == null || mPlayer.getWindowToken() == null)
			return;
		updatePausePlay();
		if (!mWindow.isShowing()) {
			int[] location = new int[2];
			mPlayer.getLocationOnScreen(location);
			measure(MeasureSpec.makeMeasureSpec(mPlayer.getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mWindow.setWidth(mPlayer.getWidth());
			mWindow.showAtLocation(mPlayer, Gravity.NO_GRAVITY, location[0],
					location[1] + mPlayer.getHeight() - getMeasuredHeight());
			mPlayer.onControllerShowed();
		}
		mHandler.removeCallbacks(mHideRunnable);
		mHandler.postDelayed(mHideRunnable, SHOW_TIMEOUT);
	}

	void hide() {
		mHandler.removeCallbacks(mHideRunnable);
		if (mWindow.isShowing()) {
			mWindow.dismiss();
			if (mPlayer != null) {
				mPlayer.onControllerHided();
			}
		}
	}

	void updatePausePlay() {
		mPauseButton.setText(mPlayer != null && mPlayer.isPlaying() ? "暂停" : "播放");
	}

	private void updateFullScreen() {
		mFullScreenButton.setText(mFullScreen ? "退出全屏" : "全屏");
	}
}
