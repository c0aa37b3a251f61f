/*
 * Base adapter for a flat list of DataItem entries in which some entries are group headers.
 * getView checks isGroup on each item and renders headers itself as a styled TextView, while every
 * other item goes to the subclass's getChildView. Counts, items and ids come straight from the
 * list given to the constructor.
 */
package tv.velrevel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import tv.velrevel.core.Constant;
import tv.velrevel.parse.DataItem;

public abstract class GroupedListAdapter extends BaseAdapter {

    protected Context mContext;
    protected LayoutInflater mLayoutInflater;
    /**
     * Kept by reference, not copied, so the caller's list is what getCount and getItem read.
     */
    private List<DataItem> mDataList;

    public GroupedListAdapter(Context context, List<DataItem> dataList) {
        mContext = context;
        mDataList = dataList;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so an item's id changes when entries before it are added or
        // removed.
        return position;
    }

    /**
     * Builds a new header view on every call; the padding is in pixels and setTextSize(20) is in
     * sp.
     */
    protected View getGroupView(String name) {
        TextView textView = new TextView(mContext);
        textView.setText(name);
        textView.setTextColor(Constant.COLOR_LIST_CATEGORY_TEXT);
        textView.setBackgroundColor(Constant.COLOR_LIST_CATEGORY_BK);
        textView.setPadding(20, 10, 20, 10);
        textView.setTextSize(20);
        return textView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DataItem data = (DataItem) getItem(position);
        // convertView is passed only to child rows; headers are rebuilt from the item's name each
        // time.
        return data.isGroup() ? getGroupView(data.getName()) : getChildView(parent, convertView, data);
    }

    protected abstract View getChildView(ViewGroup parent, View convertView, DataItem data);

}
