/*
 * Backs a paged content list fed by ContentParser results. When the first parse says the list is
 * ordered, its items are grouped under letter header items, and the start of each letter is
 * recorded for getLetterPos. Further pages are fetched by downloadContent, which keeps the parsed
 * page aside; the later updateContent call adds it to the list and shows it. Items from later
 * pages are appended without letter headers.
 */
package tv.velrevel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import tv.velrevel.activity.ActivityHelper;
import tv.velrevel.core.ContentManager;
import tv.velrevel.parse.ContentParser;
import tv.velrevel.parse.DataItem;
import tv.velrevel.util.HzToPy;
import tv.velrevel.util.Logger;

public class ContentListAdapter extends BaseAdapter implements ContentEndlessHandler, AdapterSortInfoProvider {
	protected Context mContext;
	protected List<DataItem> mData;
	/**
	 * Maps an uppercase letter to the list position of its header item; filled only in the
	 * constructor.
	 */
	private HashMap<String, Integer> mAlphaIndex = new HashMap<String, Integer>();
	private int mCurrentPage;
	protected ContentParser mContentParser;
	private String mUrl;
	private boolean mMoreContent;
	private boolean mUpdateContentPending;
	private boolean mOrdered;
	protected LayoutInflater mInflater;

	public ContentListAdapter(Context context, ContentParser parser, String subBoardUrl) {
		mUrl = subBoardUrl;
	    mContentParser = parser;
        mContext = context;
		mData = new ArrayList<DataItem>();
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMoreContent = parser.getAttributeBoolean("has_more");
		mOrdered = parser.getAttributeBoolean("has_order");
		if (mOrdered) {
		    List<DataItem> dataList = parser.getDataList();
		    for (int i = 0; i < dataList.size(); i++) {
		        DataItem di = dataList.get(i);
		        String name = di.getTitle();
		        String curLetter = getLetter(name);
		        String prevLetter = "";
		        if (i > 0) {
		        	prevLetter = getLetter(dataList.get(i - 1).getTitle());
		        }
	        	// A header goes in whenever the letter changes: titles Apple, Avocado, Banana give
	        	// A, Apple, Avocado, B, Banana, with A at 0 and B at 3. The first item's previous
	        	// letter is empty, so it gets a header whenever its own letter is known; a null
	        	// letter on either side adds none.
	        	if (curLetter != null && prevLetter != null && !prevLetter.equals(curLetter)) {
		        	DataItem dataItem = new DataItem(curLetter);
		        	mData.add(dataItem);
		        	
		        	// if it is the first one, data list then contains alpha item, so start is 0
		        	mAlphaIndex.put(curLetter, i == 0 ? 0 : mData.size() - 1);
	            }
		        
		        mData.add(di);
		    }
		} else {
	        // Concat list
	        mData.addAll(parser.getDataList());
		}
	    mCurrentPage = 1;
	}

    private String getLetter(String name) {
        String letter = null;
        try {
            // Reads only the first character, so titles must be non-empty; a failed conversion is
            // logged and counts as no letter.
            letter = HzToPy.Char2Py(name.charAt(0));
        } catch (IOException e) {
            Logger.debug(this, "Failed to getLetter");
            e.printStackTrace();
        }
        if (letter == null) {
        	return null;
        }
        letter = letter.substring(0, 1);
        // Keeps one character of the conversion result, uppercased, as the section key.
        return ("" + letter.charAt(0)).toUpperCase();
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
	public long getItemId(int position) {
		return position;
	}

    @Override
    public int getLetterPos(String letter) {
        Integer pos = mAlphaIndex.get(letter);
        // -1 means no header exists for that letter.
        return pos == null ? -1 : pos;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    DataItem dataItem = (DataItem) getItem(position);
	    View view = ActivityHelper.createContentListItemView(mInflater, parent, dataItem, mContentParser);
	    
	    return view;
	}

    @Override
    public boolean downloadContent() {
        if (mMoreContent) {
            // The page number is raised before the fetch, so the first call asks for page 2; once
            // has_more is false, no further requests are made.
            mContentParser = internalDownloadContent(mUrl, ++mCurrentPage);
            mMoreContent = mContentParser.getAttributeBoolean("has_more");
            // Content has been downloaded and
            // update of adapter needs to be delayed until cached data can be appended
            mUpdateContentPending = true;
        }
        return mMoreContent;
    }
    
    protected ContentParser internalDownloadContent(String url, int page) {
        return ContentManager.getInstance().getSubBoard(url, page);
    }
    
    @Override
    public void updateContent() {
        // Does nothing unless a download is pending, so a repeated call cannot append the same
        // page twice.
        if (mUpdateContentPending) {
            // Concat list
            List<DataItem> dataList = mContentParser.getDataList();
            for (DataItem dataItem : dataList) {
                mData.add(dataItem);
            }
            notifyDataSetChanged();
            
            mUpdateContentPending = false;
       }
    }

    @Override
    public boolean isOrdered() {
        return mOrdered;
    }
    
    public List<DataItem> getDataList() {
        return Collections.unmodifiableList(mData);
    }
}
