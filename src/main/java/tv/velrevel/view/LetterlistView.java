/*
 * Draws 27 labels in equal slots down the view's height and maps the y of a touch to a slot.
 * mChoose holds the slot under the finger. onTouchEvent sets it and notifies the listener only
 * when it changes, and onDraw paints that slot bold and highlighted. Lifting or cancelling the
 * touch clears it, so touching the same letter again reports it once more.
 */
package tv.velrevel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical bar of the letters "#" and "A" to "Z". Touching it reports the letter under the finger,
 * once each time the finger reaches another letter.
 */
public class LetterlistView extends View {

	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private OnTouchingLetterChangedListener mOnTouchingLetterChangedListener;
	/**
	 * -1 means no finger is down and no letter is highlighted.
	 */
	private int mChoose = -1;
	private Paint mPaint;

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}

	public LetterlistView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mOnTouchingLetterChangedListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		float singleHeight = (float) getHeight() / LETTERS.length;
		float density = getResources().getDisplayMetrics().density;
		// Example: a view 540 px tall has 20 px slots, so the text is 16 px unless 14dp comes out
		// smaller.
		mPaint.setTextSize(Math.min(singleHeight * 0.8f, 14 * density));
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mChoose ? 0xFFE53935 : 0xFF666666);
			mPaint.setFakeBoldText(i == mChoose);
			// ascent is negative, so this baseline centres the glyphs vertically within slot i.
			float y = singleHeight * i + (singleHeight - mPaint.ascent() - mPaint.descent()) / 2;
			canvas.drawText(LETTERS[i], width / 2f, y, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Before layout the height is 0, and dividing by it would give a meaningless index.
		if (getHeight() == 0) {
			return false;
		}
		// Example: with a height of 540, y = 45 gives 45 / 540 × 27 = 2.25, which becomes 2, or
		// "B". A finger dragged above or below the view is clamped to "#" or "Z".
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (index != mChoose) {
				mChoose = index;
				if (mOnTouchingLetterChangedListener != null) {
					mOnTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
				}
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mChoose = -1;
			invalidate();
			return true;
		}
		// Other actions are consumed as well, so the view keeps receiving the whole gesture.
		return true;
	}

}
