/*
 * Forwards counts, items, ids, view types and views to the wrapped adapter and adds one extra row
 * at the index equal to the wrapped count. Showing that row is the trigger: getView starts an
 * AppendTask, and mLoading allows only one at a time. The task's result decides whether the extra
 * row stays. The wrapped adapter's own change notices are relayed, so the list also sees the rows
 * that appendCachedData adds.
 */
package tv.velrevel.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import tv.velrevel.util.Logger;

/**
 * Wraps a ListAdapter and adds a pending row at the end while more may come. When the pending row
 * is shown, cacheInBackground() runs off the main thread, then appendCachedData() runs on it. The
 * pending row goes once cacheInBackground() answers false or throws.
 */
public abstract class EndlessAdapter extends BaseAdapter {

	private ListAdapter mWrapped;
	private LayoutInflater mInflater;
	private int mPendingResource;
	/**
	 * Whether the pending row exists. It is set from each load result and nothing here sets it
	 * back to true.
	 */
	private boolean mKeepOnAppending = true;
	/**
	 * True from the start of a task until its onPostExecute, so a pending row drawn again during a
	 * load starts no second task.
	 */
	private boolean mLoading;

	public EndlessAdapter(Context context, ListAdapter wrapped, int pendingResource) {
		mWrapped = wrapped;
		mPendingResource = pendingResource;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Relays the wrapped adapter's notices, so the list redraws when appendCachedData changes
		// the wrapped data.
		mWrapped.registerDataSetObserver(new DataSetObserver() {

			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	/**
	 * Fetches more data off the main thread. Returns true if still more may follow.
	 */
	protected abstract boolean cacheInBackground() throws Exception;

	/**
	 * Adds what cacheInBackground fetched to the wrapped adapter, on the main thread.
	 */
	protected abstract void appendCachedData();

	private boolean isPending(int position) {
		// Example: with 20 wrapped rows the pending row is position 20, the last of the 21 rows
		// that getCount reports.
		return mKeepOnAppending && position == mWrapped.getCount();
	}

	@Override
	public int getCount() {
		return mWrapped.getCount() + (mKeepOnAppending ? 1 : 0);
	}

	/**
	 * The pending row has no item and answers null.
	 */
	@Override
	public Object getItem(int position) {
		if (position >= mWrapped.getCount()) {
			return null;
		}
		return mWrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		if (position >= mWrapped.getCount()) {
			return -1;
		}
		return mWrapped.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return mWrapped.hasStableIds();
	}

	/**
	 * The pending row has a view type of its own, after the wrapped adapter's types.
	 */
	@Override
	public int getViewTypeCount() {
		return mWrapped.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		if (isPending(position)) {
			// Example: a wrapped adapter with 2 types uses types 0 and 1, so the pending row is
			// type 2. The list then passes only an old pending view as convertView for this row,
			// which is why getView can reuse it as is.
			return mWrapped.getViewTypeCount();
		}
		return mWrapped.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False because the pending row is disabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Covers the pending row, which cannot be clicked.
		if (position >= mWrapped.getCount()) {
			return false;
		}
		return mWrapped.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isPending(position)) {
			View pendingView = convertView;
			if (pendingView == null) {
				pendingView = mInflater.inflate(mPendingResource, parent, false);
			}
			if (!mLoading) {
				mLoading = true;
				new AppendTask().execute();
			}
			return pendingView;
		}
		return mWrapped.getView(position, convertView, parent);
	}

	class AppendTask extends AsyncTask<Void, Void, Boolean> {

		private Exception mError;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return cacheInBackground();
			} catch (Exception e) {
				// A failure counts as the end of the data: returning false removes the pending
				// row, and the stored error makes onPostExecute skip appendCachedData.
				mError = e;
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean more) {
			// Runs on the main thread, as getView does, so mLoading and mKeepOnAppending are only
			// changed there.
			mLoading = false;
			mKeepOnAppending = more;
			if (mError == null) {
				appendCachedData();
			} else {
				Logger.debug(EndlessAdapter.this, "Failed to load more: " + mError);
			}
			// Needed even after a success, because getCount shrinks by one when mKeepOnAppending
			// turns false.
			notifyDataSetChanged();
		}
	}

}
