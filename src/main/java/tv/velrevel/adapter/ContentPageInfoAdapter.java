/*
 * Reuses ContentListAdapter's letter grouping and paging but builds each row with the page-info
 * item view, passing convertView along.
 */
package tv.velrevel.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import tv.velrevel.activity.ActivityHelper;
import tv.velrevel.core.ContentManager;
import tv.velrevel.parse.ContentParser;
import tv.velrevel.parse.DataItem;

public class ContentPageInfoAdapter extends ContentListAdapter {
	
	public ContentPageInfoAdapter(Context context, ContentParser parser,
			String subBoardUrl) {
		super(context, parser, subBoardUrl);
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
	    DataItem data = (DataItem) getItem(position);
	    
	    View view = ActivityHelper.createContentPageInfoItemView(mInflater, parent, convertView, data);
    	return view;
    }
	
	/**
	 * Fetches one page of page info for a numeric id through ContentManager.
	 */
	protected ContentParser internalDownloadContent(int id, int page) {
	    return ContentManager.getInstance().getPageInfo(id, page);
	}

}
