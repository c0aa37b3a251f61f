// Stand-in for the Vitamio player SDK: the video view. A plain renderer: setVideoPath prepares the
// path on the main thread's queue and calls OnPreparedListener, start and pause are reported through
// OnInfoExListener and OnPlayStateChangedListener, and the view draws the path's name, the state
// and the position instead of pictures. A touch shows or hides the MediaController.
package io.vov.vitamio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends View {

	public interface OnPlayStateChangedListener {
		void onStarted();

		void onPaused();

		void onControllerShowed();

		void onControllerHided();
	}

	public interface OnInfoExListener {
		void onInfoPaused();

		void onInfoStart();
	}

	// what of onError for a path that cannot be opened
	private static final int ERROR_NO_PATH = 1;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private String mPath;
	private Player mPlayer;
	private int mVideoQuality;
	private MediaController mController;

	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
	private MediaPlayer.OnErrorListener mOnErrorListener;
	private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
	private OnPlayStateChangedListener mStateChangedListener;
	private OnInfoExListener mOnInfoExListener;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
		setFocusable(true);
		mPaint.setColor(Color.WHITE);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
	}

	/**
	 * The player playing the earlier path stops; the one for the new path is prepared once the main
	 * thread's queue reaches it.
	 */
	public void setVideoPath(String path) {
		boolean wasPlaying = isPlaying();
		Player earlier = mPlayer;
		mPath = path;
		final Player player = new Player();
		mPlayer = player;
		if (earlier != null) {
			earlier.pause();
		}
		if (wasPlaying && mOnInfoExListener != null) {
			mOnInfoExListener.onInfoPaused();
		}
		// Any non-empty path counts as prepared on the main thread's next pass, with nothing
		// opened; Vitamio opens the source first and reports onError when it cannot.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (player != mPlayer)
					return;
				if (mPath == null || mPath.length() == 0) {
					if (mOnErrorListener != null) {
						mOnErrorListener.onError(player, ERROR_NO_PATH, 0);
					}
					return;
				}
				player.mPrepared = true;
				if (mOnPreparedListener != null) {
					mOnPreparedListener.onPrepared(player);
				}
				// Nothing is fetched ahead, so the whole source counts as buffered.
				if (mOnBufferingUpdateListener != null && player == mPlayer) {
					// Vitamio reports buffering as data arrives; here it jumps straight to 100.
					mOnBufferingUpdateListener.onBufferingUpdate(player, 100);
				}
			}
		});
		invalidate();
	}

	/**
	 * The quality is stored and never read; Vitamio's VideoView passes it to its decoder.
	 */
	public void setVideoQuality(int quality) {
		mVideoQuality = quality;
	}

	/**
	 * The view takes the space its parent gives it; the player hides its title bar around the
	 * offset, so the layout only needs to be redone.
	 */
	public void setVideoLayout(int layout, float aspectRatio, int offset) {
		// layout and aspectRatio are ignored here; Vitamio's VideoView sizes its video surface by
		// them.
		requestLayout();
		invalidate();
	}

	public void setMediaController(MediaController controller) {
		if (mController != null) {
			mController.hide();
		}
		mController = controller;
		if (mController != null) {
			mController.setAnchor(this);
		}
	}

	public void start() {
		// A start before preparation is dropped here; Vitamio's VideoView remembers it and starts
		// once prepared.
		if (mPlayer != null && mPlayer.mPrepared) {
			mPlayer.start();
		}
	}

	public void pause() {
		if (mPlayer != null) {
			mPlayer.pause();
		}
	}

	public boolean isPlaying() {
		return mPlayer != null && mPlayer.isPlaying();
	}

	public long getCurrentPosition() {
		return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
	}

	public void seekTo(long msec) {
		final Player player = mPlayer;
		if (player == null || !player.mPrepared)
			return;
		player.seekTo(msec);
		invalidate();
		// The seek completes on the next main-thread pass with nothing loaded, where Vitamio
		// reports completion only after the player has seeked.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (player == mPlayer && mOnSeekCompleteListener != null) {
					mOnSeekCompleteListener.onSeekComplete(player);
				}
			}
		});
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
		mOnSeekCompleteListener = l;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		mOnErrorListener = l;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
		mOnBufferingUpdateListener = l;
	}

	public void setStateChangedListener(OnPlayStateChangedListener l) {
		mStateChangedListener = l;
	}

	public void setOnInfoExListener(OnInfoExListener l) {
		mOnInfoExListener = l;
	}

	void onControllerShowed() {
		if (mStateChangedListener != null) {
			mStateChangedListener.onControllerShowed();
		}
	}

	void onControllerHided() {
		if (mStateChangedListener != null) {
			mStateChangedListener.onControllerHided();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && mController != null) {
			if (mController.isShowing()) {
				mController.hide();
			} else {
				mController.show();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDetachedFromWindow() {
		mHandler.removeCallbacksAndMessages(null);
		if (mController != null) {
			mController.hide();
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		String state;
		if (mPlayer == null) {
			state = "";
		} else if (!mPlayer.mPrepared) {
			state = "准备中";
		} else {
			long seconds = mPlayer.getCurrentPosition() / 1000;
			state = String.format("%s %02d:%02d", mPlayer.isPlaying() ? "播放中" : "已暂停", seconds / 60, seconds % 60);
		}
		String name = mPath == null ? "" : mPath.substring(mPath.lastIndexOf('/') + 1);
		float x = getWidth() / 2f;
		float y = getHeight() / 2f;
		canvas.drawText(name, x, y - mPaint.getTextSize(), mPaint);
		canvas.drawText(state, x, y + mPaint.getTextSize(), mPaint);
		if (isPlaying()) {
			postInvalidateDelayed(1000);
		}
	}

	/**
	 * The player handed to the listeners; its start and pause are reported while it plays this
	 * view's current path.
	 */
	private class Player extends MediaPlayer {

		boolean mPrepared;

		@Override
		public void start() {
			if (isPlaying())
				return;
			super.start();
			if (this != mPlayer)
				return;
			if (mOnInfoExListener != null) {
				mOnInfoExListener.onInfoStart();
			}
			if (mStateChangedListener != null) {
				mStateChangedListener.onStarted();
			}
			if (mController != null) {
				mController.updatePausePlay();
			}
			invalidate();
		}

		@Override
		public void pause() {
			if (!isPlaying())
				return;
			super.pause();
			if (this != mPlayer)
				return;
			if (mStateChangedListener != null) {
				mStateChangedListener.onPaused();
			}
			if (mController != null) {
				mController.updatePausePlay();
			}
			invalidate();
		}
	}
}
