// Stand-in for the Vitamio player SDK: the player handed to the listeners. It decodes nothing; it
// keeps the play state and a position that runs with the clock while playing. widget.VideoView
// owns it and reports its changes.
package io.vov.vitamio;

import android.os.SystemClock;

public class MediaPlayer {

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnSeekCompleteListener {
		void onSeekComplete(MediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}

	private boolean mPlaying;

	// Position at the last start, pause or seek, and the clock at the last start
	private long mPosition;
	private long mStartedAt;

	public void start() {
		if (!mPlaying) {
			mStartedAt = SystemClock.uptimeMillis();
			mPlaying = true;
		}
	}

	public void pause() {
		if (mPlaying) {
			mPosition = getCurrentPosition();
			mPlaying = false;
		}
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	/**
	 * The position runs on with the clock without end, as there is no duration; Vitamio's position
	 * stops at the media's length.
	 */
	public long getCurrentPosition() {
		if (mPlaying) {
			return mPosition + SystemClock.uptimeMillis() - mStartedAt;
		}
		return mPosition;
	}

	public void seekTo(long msec) {
		mPosition = Math.max(0, msec);
		mStartedAt = SystemClock.uptimeMillis();
	}
}
