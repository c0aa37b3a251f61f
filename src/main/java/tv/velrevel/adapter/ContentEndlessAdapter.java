package tv.velrevel.adapter;

import android.content.Context;
import android.widget.ListAdapter;

import tv.velrevel.R;

/**
 * Connects EndlessAdapter to a ContentEndlessHandler: the handler fetches the next page, then
 * appends it to the list.
 */
public class ContentEndlessAdapter extends EndlessAdapter {
    private ContentEndlessHandler mContentEndLessHandler;
    
    public ContentEndlessAdapter(Context context, ListAdapter base, ContentEndlessHandler endlessHandler) {
		super(context, base, R.layout.pending_item);
		mContentEndLessHandler = endlessHandler;
	}

	@Override
	protected boolean cacheInBackground() throws Exception {
		// Returns the handler's answer, which decides whether more loading follows.
		return mContentEndLessHandler.downloadContent();
	}

	@Override
	protected void appendCachedData() {
	    mContentEndLessHandler.updateContent();
	}

}
