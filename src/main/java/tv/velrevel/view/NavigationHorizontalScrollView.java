/*
 * Builds a row of clickable tab views from a ListAdapter inside one horizontal LinearLayout, and
 * keeps two optional arrow ImageViews in step with the scroll position. setAdapter fills the
 * container and resets the selection and scroll. Each tab's click listener routes to onItemClick,
 * which updates mSelectedView, restyles the tabs and then notifies the listener. updateArrows runs
 * again after every adapter change, scroll change and layout, because the scrollable range depends
 * on measured widths.
 */
package tv.velrevel.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

/**
 * A horizontal strip of tabs, one view per adapter position. A tap selects the tab: the
 * ViewHighlighter restyles the old and new tab, or, without one, the red text colour moves to the
 * new tab. The first tab starts selected. The arrow views show while the strip can scroll their
 * way.
 */
public class NavigationHorizontalScrollView extends HorizontalScrollView {

	private ListAdapter mAdapter;
	private LinearLayout mContainer;
	/**
	 * The tab last tapped, or the first tab after setAdapter; null when the adapter is null or has
	 * no items. onItemClick passes it on as oldView.
	 */
	private View mSelectedView;
	private ImageView mPreView;
	private ImageView mNextView;
	private OnNavigationItemClickListener mOnNavigationItemClickListener;
	/**
	 * When set, it takes over all restyling and the built-in red-text colouring is skipped.
	 */
	private ViewHighlighter mViewHighlighter;

	public interface OnNavigationItemClickListener {
		public void click(int position);
	}

	public interface ViewHighlighter {
		public void highlightView(View oldView, View newView);
	}

	public NavigationHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
	}

	public void setOnNavigationItemClickListener(OnNavigationItemClickListener listener) {
		mOnNavigationItemClickListener = listener;
	}

	public void setViewHighlighter(ViewHighlighter highlighter) {
		mViewHighlighter = highlighter;
	}

	/**
	 * Either arrow may be null; updateArrows skips a null one.
	 */
	public void setImageView(ImageView preView, ImageView nextView) {
		mPreView = preView;
		mNextView = nextView;
		updateArrows();
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Reuses a LinearLayout that is already the first child, such as one inflated from XML.
	 * Otherwise it drops all children and adds a new horizontal container, as wide as its content
	 * and as tall as this view.
	 */
	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		if (mContainer == null) {
			if (getChildCount() > 0 && getChildAt(0) instanceof LinearLayout) {
				mContainer = (LinearLayout) getChildAt(0);
			} else {
				removeAllViews();
				mContainer = new LinearLayout(getContext());
				mContainer.setOrientation(LinearLayout.HORIZONTAL);
				addView(mContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}
		// Old tabs are removed and the selection cleared before new tabs are built, so
		// mSelectedView never points at a removed tab.
		mContainer.removeAllViews();
		mSelectedView = null;
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				// No convertView is passed, so every tab is a fresh view from the adapter.
				View v = adapter.getView(i, null, mContainer);
				// The anonymous listener needs a final copy to capture this iteration's index.
				final int position = i;
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						onItemClick(view, position);
					}
				});
				mContainer.addView(v);
				// Only the reference is set here; the first tab is not restyled.
				if (i == 0) {
					mSelectedView = v;
				}
			}
		}
		// A new adapter always starts scrolled to the left edge.
		scrollTo(0, 0);
		updateArrows();
	}

	private void onItemClick(View view, int position) {
		View oldView = mSelectedView;
		mSelectedView = view;
		// Tapping the already selected tab skips restyling, but the listener below is still told.
		if (oldView != view) {
			if (mViewHighlighter != null) {
				mViewHighlighter.highlightView(oldView, view);
			} else if (view instanceof TextView) {
				// The new tab still has the plain colour, which the old tab takes back.
				ColorStateList plainColors = ((TextView) view).getTextColors();
				((TextView) view).setTextColor(Color.RED);
				if (oldView instanceof TextView) {
					((TextView) oldView).setTextColor(plainColors);
				}
			}
		}
		if (mOnNavigationItemClickListener != null) {
			mOnNavigationItemClickListener.click(position);
		}
	}

	/**
	 * range is how far the content can scroll: the container's width minus the padded viewport.
	 * For example, tabs 900 px wide in a 400 px view with 20 px padding on each side give 900 -
	 * 360 = 540. The left arrow then shows once scrollX > 0, and the right arrow while scrollX <
	 * 540. With no child, range stays 0 and the right arrow hides.
	 */
	private void updateArrows() {
		int range = 0;
		if (getChildCount() > 0) {
			range = getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight());
		}
		int x = getScrollX();
		if (mPreView != null) {
			mPreView.setVisibility(x > 0 ? View.VISIBLE : View.INVISIBLE);
		}
		if (mNextView != null) {
			mNextView.setVisibility(x < range ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		updateArrows();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Layout sets the widths that range depends on, so the arrows are recomputed after it.
		updateArrows();
	}

}
