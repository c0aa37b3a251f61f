/*
 * Shrinks the view's text size so an estimated text width fits the view's inner width, staying
 * between a minimum of 14 sp and a maximum taken from the initial text size. The estimate counts
 * each Chinese character as one font size and any other character as half. Text changes and width
 * changes both call refitText, but mResized lets only the first call with a positive width apply a
 * size.
 */
package tv.velrevel.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.TextView;

import tv.velrevel.util.DisplayUtil;
import tv.velrevel.util.HzToPy;

public class CustomTextView extends TextView {

	private static float DEFAULT_MIN_TEXT_SIZE = 14;
	private static float DEFAULT_MAX_TEXT_SIZE = 22;
	private Paint mTestPaint;
	private float mMinTextSize;
	private float mMaxTextSize;
	/**
	 * Static, so it is read once from the first instance's context and shared by all later
	 * instances.
	 */
	private static DisplayMetrics sDisplayMetrics;
	private boolean mResized;

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mTestPaint = new Paint();
		mTestPaint.set(this.getPaint());
		if (sDisplayMetrics == null) {
			sDisplayMetrics = getContext().getResources().getDisplayMetrics();
		}
		// The starting text size is converted from px to sp; if it is 14 sp or less, 22 sp is used
		// as the upper bound instead.
		mMaxTextSize = DisplayUtil.px2sp(this.getTextSize(), sDisplayMetrics.scaledDensity);
		if (mMaxTextSize <= DEFAULT_MIN_TEXT_SIZE) {
			mMaxTextSize = DEFAULT_MAX_TEXT_SIZE;
		}
		mMinTextSize = DEFAULT_MIN_TEXT_SIZE;
	}

	// Estimates width: Chinese characters take a full font size, others half.
	private float calcTextWidth(String text, float fontSize) {
		float width = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (HzToPy.isHzChar(c)) {
				// For example, two Chinese characters plus one Latin letter at size 20 estimate to
				// 20 + 20 + 10 = 50.
				width += fontSize;
			} else {
				width += fontSize / 2;
			}
		}
		return width;
	}

	private void refitText(String text, int textWidth) {
		if (textWidth > 0 && !mResized) {
			// Padding is subtracted because text can only be drawn inside the padded area.
			int availableWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
			float trySize = mMaxTextSize;

			mTestPaint.setTextSize(trySize);
			float needWidth = DisplayUtil.sp2px(calcTextWidth(text, trySize), sDisplayMetrics.scaledDensity);
			// The size drops 1 sp per pass from the maximum; reaching the minimum ends the loop
			// even if the text still does not fit.
			while ((trySize > mMinTextSize) && (needWidth > availableWidth)) {
				trySize -= 1;
				if (trySize <= mMinTextSize) {
					trySize = mMinTextSize;
					break;
				}
				mTestPaint.setTextSize(trySize);
				needWidth = DisplayUtil.sp2px(calcTextWidth(text, trySize), sDisplayMetrics.scaledDensity);
			}

			// TextView.setTextSize(float) treats the value as sp, matching the units used during
			// the search.
			this.setTextSize(trySize);

			// After this, later text or width changes leave the size unchanged.
			mResized = true;
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		refitText(text.toString(), this.getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw) {
			refitText(this.getText().toString(), w);
		}
	}

}
