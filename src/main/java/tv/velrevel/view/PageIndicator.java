/*
 * Draws a centred row of filled circles, one per page, and colours the circle at mActiveDot
 * differently. Each setter stores its value and asks for a redraw; count and spacing also change
 * the measured size, so they request layout too. onMeasure and onDraw both use getDotsWidth, so
 * with wrap_content the dots fill exactly the measured width.
 */
package tv.velrevel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one a page, centred in the view; the active dot is drawn in its own colour.
 */
public class PageIndicator extends View {

	private static final int DOT_COLOR = 0xFFBDBDBD;
	private static final int ACTIVE_DOT_COLOR = 0xFFE53935;

	private int mDotCount;
	private int mActiveDot;
	private int mDotSpacing;
	private float mDotRadius;
	private Paint mPaint;

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The radius is 4 dp in pixels, so each dot is 8 dp across.
		mDotRadius = 4 * context.getResources().getDisplayMetrics().density;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
	}

	public void setDotSpacing(int dotSpacing) {
		mDotSpacing = dotSpacing;
		requestLayout();
		invalidate();
	}

	public void setDotCount(int dotCount) {
		mDotCount = dotCount;
		requestLayout();
		invalidate();
	}

	/**
	 * Only a redraw is needed, since the active index does not change the size. An index outside 0
	 * to count-1 leaves every dot plain.
	 */
	public void setActiveDot(int activeDot) {
		mActiveDot = activeDot;
		invalidate();
	}

	private int getDotsWidth() {
		if (mDotCount <= 0) {
			return 0;
		}
		// For example, 3 dots of radius 8 px with 12 px spacing give 3*16 + 2*12 = 72 px.
		return (int) (mDotCount * 2 * mDotRadius) + (mDotCount - 1) * mDotSpacing;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDotsWidth() + getPaddingLeft() + getPaddingRight();
		int height = (int) Math.ceil(2 * mDotRadius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// x starts at the first dot's centre: the left edge of the centred run plus one radius.
		float x = getPaddingLeft() + (contentWidth - getDotsWidth()) / 2f + mDotRadius;
		float y = getPaddingTop() + contentHeight / 2f;
		for (int i = 0; i < mDotCount; i++) {
			mPaint.setColor(i == mActiveDot ? ACTIVE_DOT_COLOR : DOT_COLOR);
			canvas.drawCircle(x, y, mDotRadius, mPaint);
			x += 2 * mDotRadius + mDotSpacing;
		}
	}

}
