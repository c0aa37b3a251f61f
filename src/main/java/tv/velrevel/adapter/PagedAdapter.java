/*
 * Minimal adapter contract for a paged view, which also keeps the observer list. The view
 * registers a DataSetObserver, and subclasses call notifyDataSetChanged after their data changes.
 */
package tv.velrevel.adapter;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter of a PagedView: one item and one view per page.
 */
public abstract class PagedAdapter {

	private final DataSetObservable mDataSetObservable = new DataSetObservable();

	/**
	 * Number of pages.
	 */
	public abstract int getCount();

	public abstract Object getItem(int position);

	public abstract long getItemId(int position);

	/**
	 * The whole view of page position.
	 */
	public abstract View getView(int position, View convertView, ViewGroup parent);

	public void registerDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.unregisterObserver(observer);
	}

	public void notifyDataSetChanged() {
		// Calls onChanged on every registered observer. There is no invalidated notice.
		mDataSetObservable.notifyChanged();
	}

}
