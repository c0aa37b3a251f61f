/*
 * Each frame writes a new layout height to the target and requests a layout pass, so the views
 * around it move with the animation.
 */
package tv.velrevel.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's height between 0 and a given height. With rolledUp true the view is taken as
 * shut and drops down to the height; otherwise it rolls up from the height to 0.
 */
public class DropDownAnimation extends Animation {

	private View mTarget;
	private int mStartHeight;
	private int mEndHeight;

	public DropDownAnimation(View target, int height, boolean rolledUp) {
		mTarget = target;
		mStartHeight = rolledUp ? 0 : height;
		mEndHeight = rolledUp ? height : 0;
		if (rolledUp) {
			// Setting the height to 0 before making the view visible keeps it from appearing at
			// full height before the first frame.
			setHeight(0);
			mTarget.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Example with a height of 200: dropping down at a time of 0.25 gives 0 + 200 × 0.25 = 50,
		// and rolling up gives 200 − 50 = 150.
		setHeight((int) (mStartHeight + (mEndHeight - mStartHeight) * interpolatedTime));
	}

	private void setHeight(int height) {
		ViewGroup.LayoutParams lp = mTarget.getLayoutParams();
		// A view without layout params, such as one not yet in a parent, is left unchanged.
		if (lp != null) {
			lp.height = height;
			mTarget.requestLayout();
		}
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}

}
