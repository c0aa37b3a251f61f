/*
 * A paging container that builds one child per PagedAdapter position and sizes each child exactly
 * to this view. It lays the children edge to edge and shows a page by setting scrollX to page *
 * width. onInterceptTouchEvent and then onTouchEvent decide when a horizontal drag starts. While
 * dragging, the scroll follows the finger between the first and last page. On release, endDrag
 * picks the target page and snapToPage animates there with a Scroller stepped by mSnapRunnable.
 * mCurrentPage is the state all of these share, and the listener hears drag start, drag end and
 * every page change.
 */
package tv.velrevel.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import tv.velrevel.adapter.PagedAdapter;

/**
 * Lays the pages of its PagedAdapter side by side, each as wide as this view, and shows one at a
 * time. A horizontal drag past a third of the width, or a fling, moves one page on or back.
 */
public class PagedView extends ViewGroup {

	/**
	 * Fling speed in dp per second above which a release turns the page whatever the distance. The
	 * constructor converts it to pixels in mSnapVelocity.
	 */
	private static final int SNAP_VELOCITY_DIP = 500;

	private PagedAdapter mAdapter;
	private int mCurrentPage;
	private OnPagedViewChangeListener mOnPageChangeListener;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private int mSnapVelocity;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	/**
	 * True from startDrag until endDrag; while it is set, onLayout leaves the scroll position
	 * alone.
	 */
	private boolean mDragging;

	/**
	 * Any change or invalidation of the adapter's data rebuilds every page.
	 */
	private DataSetObserver mDataSetObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			populate();
		}

		@Override
		public void onInvalidated() {
			populate();
		}
	};

	public interface OnPagedViewChangeListener {
		public void onStartTracking(PagedView pagedView);

		public void onStopTracking(PagedView pagedView);

		public void onPageChanged(PagedView pagedView, int previousPage, int newPage);
	}

	public PagedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mSnapVelocity = (int) (SNAP_VELOCITY_DIP * context.getResources().getDisplayMetrics().density);
	}

	public void setOnPageChangeListener(OnPagedViewChangeListener listener) {
		mOnPageChangeListener = listener;
	}

	/**
	 * The observer moves from the old adapter to the new one, so only the current adapter can
	 * trigger a rebuild.
	 */
	public void setAdapter(PagedAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		populate();
	}

	public int getCurrentPage() {
		return mCurrentPage;
	}

	private int getPageCount() {
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	/**
	 * With no pages, last is -1, so every page clamps to 0.
	 */
	private int clampPage(int page) {
		int last = getPageCount() - 1;
		if (page > last) {
			page = last;
		}
		return page < 0 ? 0 : page;
	}

	/**
	 * Each rebuild asks the adapter for every page with no convertView, so old page views are
	 * never reused. The current page is clamped to the new count and any running snap is stopped
	 * before jumping, so a shrinking adapter cannot leave the view scrolled past its last page.
	 */
	private void populate() {
		removeAllViews();
		int count = getPageCount();
		for (int i = 0; i < count; i++) {
			View page = mAdapter.getView(i, null, this);
			addView(page);
		}
		mCurrentPage = clampPage(mCurrentPage);
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		// Before the first layout getWidth() is 0, so this scrolls to 0; onLayout repeats the jump
		// with the real width.
		scrollTo(mCurrentPage * getWidth(), 0);
		requestLayout();
	}

	/**
	 * Jumps to page without animation. The page is kept within the adapter's pages.
	 */
	public void scrollToPage(int page) {
		int previous = mCurrentPage;
		mCurrentPage = clampPage(page);
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		scrollTo(mCurrentPage * getWidth(), 0);
		// No callback fires when the clamped page equals the previous one.
		if (previous != mCurrentPage && mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageChanged(this, previous, mCurrentPage);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		// Every page is measured to exactly this view's size.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			// Page i sits at x = i * width; for example, width 720 puts page 2 at 1440 to 2160.
			getChildAt(i).layout(i * width, 0, (i + 1) * width, height);
		}
		// The view re-aligns to the current page only when no snap animation or drag is moving the
		// scroll, so a relayout mid-gesture causes no jump.
		if (mScroller.isFinished() && !mDragging) {
			scrollTo(mCurrentPage * width, 0);
		}
	}

	/**
	 * Steps the Scroller once per animation frame and reposts itself until the scroll is done.
	 */
	private Runnable mSnapRunnable = new Runnable() {

		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
				postOnAnimation(this);
			}
		}
	};

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchDown(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging) {
				float dx = Math.abs(ev.getX() - mDownX);
				float dy = Math.abs(ev.getY() - mDownY);
				// A move takes over the gesture only when it passes the touch slop horizontally
				// and is more horizontal than vertical, so vertical scrolling inside a page stays
				// with the child.
				if (dx > mTouchSlop && dx > dy) {
					mLastX = ev.getX();
					startDrag();
				}
			}
			break;
		}
		trackVelocity(ev);
		// Returning true sends the rest of the gesture to onTouchEvent.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no pages, the touch is not consumed.
		if (getPageCount() == 0) {
			return false;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			touchDown(ev);
		}
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			float x = ev.getX();
			// Only horizontal slop is checked here, unlike the intercept path.
			if (!mDragging && Math.abs(x - mDownX) > mTouchSlop) {
				mLastX = x;
				startDrag();
			}
			if (mDragging) {
				int maxScroll = (getPageCount() - 1) * getWidth();
				// A finger moving left (x falling) raises scrollX and brings the next page in. The
				// target is clamped to 0 through (count-1)*width, so a drag cannot pass either
				// end.
				int target = getScrollX() + (int) (mLastX - x);
				target = Math.max(0, Math.min(maxScroll, target));
				scrollTo(target, 0);
				mLastX = x;
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				// Velocity in pixels per second, matching the unit endDrag expects.
				mVelocityTracker.computeCurrentVelocity(1000);
				endDrag((int) mVelocityTracker.getXVelocity());
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				// A cancelled gesture snaps by distance alone.
				endDrag(0);
			}
			return true;
		}
		return true;
	}

	/**
	 * A new touch starts from here; one while the snap still runs takes hold of the pages at once.
	 */
	private void touchDown(MotionEvent ev) {
		if (mVelocityTracker != null) {
			mVelocityTracker.clear();
		}
		mDownX = ev.getX();
		mDownY = ev.getY();
		mLastX = mDownX;
		// A touch during a snap stops the animation where it is and starts a drag at once, without
		// waiting for the slop.
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
			startDrag();
		}
	}

	private void trackVelocity(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}

	/**
	 * Asking the parent not to intercept keeps a scrolling parent from taking the drag away.
	 */
	private void startDrag() {
		mDragging = true;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (mOnPageChangeListener != null) {
			mOnPageChangeListener.onStartTracking(this);
		}
	}

	/**
	 * velocityX is in pixels per second, positive when the finger moved right (towards the
	 * previous page).
	 */
	private void endDrag(int velocityX) {
		mDragging = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
		int width = getWidth();
		int page = mCurrentPage;
		// offset is how far the scroll has moved from the current page; negative means towards the
		// previous page. The fling test runs first and wins over distance. With width 720 the
		// distance threshold is 240: offset -300 goes back one page, while +100 with a slow
		// release stays.
		int offset = getScrollX() - mCurrentPage * width;
		if (velocityX > mSnapVelocity || offset < -width / 3) {
			page--;
		} else if (velocityX < -mSnapVelocity || offset > width / 3) {
			page++;
		}
		// clampPage keeps a fling on the first or last page from leaving the range.
		snapToPage(clampPage(page));
		if (mOnPageChangeListener != null) {
			mOnPageChangeListener.onStopTracking(this);
		}
	}

	private void snapToPage(int page) {
		int previous = mCurrentPage;
		mCurrentPage = page;
		int dx = page * getWidth() - getScrollX();
		// The duration is 100 ms plus 1 ms per pixel, capped at 400 ms; dx 200 gives 300 ms and dx
		// 720 gives 400 ms.
		mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx) + 100, 400));
		// Removing first keeps at most one snap runnable queued.
		removeCallbacks(mSnapRunnable);
		postOnAnimation(mSnapRunnable);
		// mCurrentPage changes when the animation starts, so the listener hears the new page
		// before the scroll reaches it.
		if (previous != page && mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageChanged(this, previous, page);
		}
	}

}
