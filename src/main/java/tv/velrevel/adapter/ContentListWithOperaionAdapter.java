/*
 * Backs a paged list whose rows carry operation controls, passing the handler set by
 * setContentOpHandler into each row built by ActivityHelper. Paging takes two steps:
 * downloadContent fetches the next page and keeps its parser, and updateContent then appends that
 * page's items to mData.
 */
package tv.velrevel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import tv.velrevel.activity.ActivityHelper;
import tv.velrevel.core.ContentManager;
import tv.velrevel.core.ContentOperationHandler;
import tv.velrevel.parse.ContentParser;
import tv.velrevel.parse.DataItem;

public class ContentListWithOperaionAdapter extends BaseAdapter implements ContentEndlessHandler {
	protected Context mContext;
	protected List<DataItem> mData;
	private int mCurrentPage;
	private ContentParser mContentParser;
	private String mUrl;
	private boolean mMoreContent;
	private boolean mUpdateContentPending;
	private ContentOperationHandler mContenOpHandler;
	protected LayoutInflater mInflater;

	public ContentListWithOperaionAdapter(Context context, ContentParser parser, String subBoardUrl) {
		mUrl = subBoardUrl;
	    mContentParser = parser;
        mContext = context;
		// Later pages are appended to whatever list this call returns.
		mData = parser.getDataList();
		mMoreContent = parser.getAttributeBoolean("has_more");
	    mCurrentPage = 1;
	    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    @Override
    public boolean downloadContent() {
        if (mMoreContent) {
            // The page counter goes up first, so the first fetch asks for page 2; the new parser
            // replaces the old one until updateContent reads it.
            mContentParser = internalDownloadContent(mUrl, ++mCurrentPage);
            mMoreContent = mContentParser.getAttributeBoolean("has_more");
            // Content has been downloaded and
            // update of adapter needs to be delayed until cached data can be appended
            mUpdateContentPending = true;
        }
        return mMoreContent;
    }
    
    @Override
    public void updateContent() {
        // Appends only after a pending download, so a repeated call does not add the same page
        // again.
        if (mUpdateContentPending) {
            // Concat list
            List<DataItem> dataList = mContentParser.getDataList();
            for (DataItem dataItem : dataList) {
                mData.add(dataItem);
            }
            
            mUpdateContentPending = false;
       }
    }
    
    protected ContentParser internalDownloadContent(String url, int page) {
        return ContentManager.getInstance().getSubBoard(url, page);
    }

	@Override
	public int getCount() {
	    return mData.size();
	}

	@Override
	public Object getItem(int pos) {
		return mData.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    DataItem data = (DataItem) getItem(position);
	    
	    // convertView is passed on; rows built before setContentOpHandler is called get a null
	    // handler.
	    View itemView = ActivityHelper.createContentListWithOperationItemView(mInflater, 
	    		parent, convertView, data, mContenOpHandler);
	    
	    return itemView;
	}
	
	public void setContentOpHandler(ContentOperationHandler contentOpHandler) {
	    mContenOpHandler = contentOpHandler;
	}
}
