/*
 * Shows one page of content, either fetched from a URL or parsed from cached JSON passed in the
 * intent. The '_type_' extra picks the adapter, the title bar buttons and the click handling.
 * onCreate reads the extras and either parses the cache directly or fetches through
 * SubboardFetcher. Both paths meet in onFetchFinished, which may store the content in BoardDao and
 * builds the list. For type 13, rows act through the ContentOperationHandler callbacks instead of
 * item clicks, and for types 7 and 9 the whole list can be shared with as many titles as fit in
 * 140 characters.
 */
package tv.velrevel.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import tv.velrevel.R;
import tv.velrevel.adapter.AdapterSortInfoProvider;
import tv.velrevel.adapter.ContentEndlessAdapter;
import tv.velrevel.adapter.ContentListAdapter;
import tv.velrevel.adapter.ContentListWithOperaionAdapter;
import tv.velrevel.adapter.ContentPageInfoAdapter;
import tv.velrevel.core.ContentManager;
import tv.velrevel.core.ContentOperationHandler;
import tv.velrevel.dao.BoardDao;
import tv.velrevel.dao.DownloadDao;
import tv.velrevel.parse.ContentParser;
import tv.velrevel.parse.DataItem;
import tv.velrevel.util.Utils;
import tv.velrevel.view.LetterlistView;

/**
 * Display content list.
 */
public class ContentListActivity extends BaseActivity implements AdapterView.OnItemClickListener, ContentOperationHandler {

    private ListView mContentList;
    private LetterlistView mLetterList;
    /**
     * -1 when the extra is absent, which takes the generic ContentListAdapter branch.
     */
    private int mType;
    private BaseAdapter mAdapter;
    HashMap<String, Integer> alphaIndex;
    /**
     * Set only in the generic adapter branch, so the letter index can appear only there.
     */
    AdapterSortInfoProvider mAdapterInfoProvider;
    private String mUrl;
    
    /**
     * Raw JSON handed in by the caller; when it is non-empty, no network fetch happens.
     */
    private String mCache;
    private boolean mCacheIt;
    private String mMyTitle;
    /**
     * The title, image and video URL of the item being shared are set together by shareVideo. When
     * they are null, the getters fall back to the page title and the intent image.
     */
    private String mCurrentTitle;
    private String mImageUrl;
    private String mCurrentImageUrl;
    private String mShareVideoUrl;
    
    @Override
    protected String getShareImageUrl() {
        // Falls back to the intent's image URL and keeps it, so later calls return that value
        // until shareVideo replaces it.
        if (mCurrentImageUrl == null) {
            mCurrentImageUrl = mImageUrl;
        }
        return mCurrentImageUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // acquire parameters passed by the intent which starts this activity.
        Intent intent = getIntent();
        mMyTitle = intent.getStringExtra("_title_");
        setTitle(mMyTitle);
        mCacheIt = intent.getBooleanExtra("_cache_it_", false);
        mCache = intent.getStringExtra("_cache_");
        mUrl = intent.getStringExtra("_url_");
        mType = intent.getIntExtra("_type_", -1);
        mImageUrl = intent.getStringExtra("_image_url_");

        setContentView(R.layout.content_list_with_details);
        
        initDefaultTitleBar();
        if (mType == 7 || mType == 9) {
            // a movie or series list is shared whole, with the text buildShareContent makes
            ActivityHelper.setupTitleBarRightText(this, getString(R.string.share_to_wx), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showShareMenu();
                }
            });
        }
        
        showAds();

        // A cached string skips the background fetch, so onFetchFinished runs synchronously inside
        // onCreate.
        if (mCache != null && mCache.length() > 0) {
            onFetchFinished(ContentManager.getInstance().createPageInfoContenParser(mCache));
        } else {
            (new SubboardFetcher()).execute(mUrl);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // Type 13 rows are driven through the operation callbacks, so plain row clicks do nothing.
        if (mType != 13) {
            DataItem item = (DataItem) mAdapter.getItem(position);
            ActivityHelper.handleItemClick(this, item);
        }
    }

    @Override
    protected String buildShareContent() {
        if (mType == 7 || mType == 9) {
            // try to build a share string which includes as many names as possible within 140 characters limiation.
            String s = null;
            // Finds the first item whose share text, built with no titles, fits in 140 characters,
            // and uses its value as the shared video URL. The loop stops as soon as s is set and
            // short enough, so later items are not visited.
            for (int i = 0; i < mAdapter.getCount() && (s == null || s.length()>140);i++) {
                DataItem item = (DataItem) mAdapter.getItem(i);
                if (item != null) {
                    mShareVideoUrl = item.getValue();
                    s = getString(R.string.share_msg_movie_list, getVideoTitle(), "", getShareVideoUrl());
                }
            }
            // The remaining budget for titles, in the units Utils.calculateWeiboLength measures.
            int tLen = 140 - Utils.calculateWeiboLength(s);
            int i = 0;
            String titles = null;
            // Adds titles in list order while each fits, charging one extra unit per title for the
            // space. Example: s weighs 100, leaving 40; titles weighing 15 and 20 leave 24, then
            // 3, and a third of weight 5 ends the loop. The first title that does not fit stops
            // the loop even if a shorter one follows.
            while (i < mAdapter.getCount() && tLen >0) {
                DataItem item = (DataItem) mAdapter.getItem(i);
                String title = item.getTitle();
                if (Utils.calculateWeiboLength(title) <= tLen) {
                    if (titles==null) {
                        titles = title;
                    } else {
                        titles += " " + title;
                    }
                    tLen = tLen - Utils.calculateWeiboLength(title) - 1;
                } else {
                    break;
                }
                i++;
            }
            if (titles == null) {
                titles = "";
            }
            return getString(R.string.share_msg_movie_list, getVideoTitle(), titles, getShareVideoUrl());
        }
        return super.buildShareContent();
    }

    @Override
    protected String getShareVideoUrl() {
        return mShareVideoUrl;
    }

    /**
     * 
     * With the parser that is used to parse remote json string, 
     * complete subsequent initwork.
     * 
     * @param parser
     */
    private void onFetchFinished(ContentParser parser) {
        // Stores the content in BoardDao under mUrl, including when it came from the cache extra.
        if (mCacheIt) {
            BoardDao.getInstance().updateCache(mUrl, parser.getContent());
        }
        
        // Every branch wraps its base adapter in ContentEndlessAdapter, passing the base for both
        // constructor arguments.
        if (mType == 9 || mType == 7 || mType == 11) {
            ContentPageInfoAdapter base = new ContentPageInfoAdapter(getApplicationContext(), parser, mUrl);
            mAdapter = new ContentEndlessAdapter(getApplicationContext(), base, base);
        } else if (mType == 13) {
            ContentListWithOperaionAdapter base = new ContentListWithOperaionAdapter(getApplicationContext(), parser, mUrl);
            // Registers this activity as the ContentOperationHandler; its playVideo, downloadVideo
            // and shareVideo methods follow below.
            base.setContentOpHandler(this);
            mAdapter = new ContentEndlessAdapter(getApplicationContext(), base, base);
        } else {
            ContentListAdapter base = new ContentListAdapter(getApplicationContext(), parser, mUrl);
            mAdapterInfoProvider = base;
            mAdapter = new ContentEndlessAdapter(getApplicationContext(), base, base);
        }

        ActivityHelper.setTitleBarTitle(this, mMyTitle);
        // These types get a button that returns to HomeActivity. CLEAR_TOP closes the activities
        // above an existing HomeActivity instead of stacking a new one.
        if (mType == 2 || mType == 3 
                || mType == 1 || mType == 10) {
            ActivityHelper.setupTitleBarRightButton(this, R.drawable.added, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ContentListActivity.this, HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                
            });
        }
        
        if (mType == 13) {
            ActivityHelper.hideTitleBarRightButton(this);
        }

        mContentList = (ListView) findViewById(R.id.list);
        TextView emptyMsg = (TextView)findViewById(R.id.emptyMessage);
        if (emptyMsg != null) {
            emptyMsg.setText(R.string.no_video);
        }
        mContentList.setEmptyView(findViewById(R.id.empty));
        mContentList.setOnItemClickListener(this);

        mLetterList = (LetterlistView) findViewById(R.id.letterList);

        mContentList.setAdapter(mAdapter);
        // The letter index appears only for ordered generic lists. A letter with a negative
        // position leaves the scroll unchanged.
        if (mAdapterInfoProvider != null && mAdapterInfoProvider.isOrdered()) {
            mLetterList.setVisibility(View.VISIBLE);
            mLetterList.setOnTouchingLetterChangedListener(new LetterlistView.OnTouchingLetterChangedListener() {
                @Override
                public void onTouchingLetterChanged(final String s) {
                    int pos = mAdapterInfoProvider.getLetterPos(s);
                    if (pos >= 0) {
                        mContentList.setSelection(pos);
                    }
                }
            });
        }
        ActivityHelper.setListViewDivider(mContentList);
        hideProgress();
    }

    @Override
    protected void initTitleBar() {
    }

    @Override
    public void playVideo(String title, String url, int id, int type) {
        Intent intent = new Intent(this, VideoPlayActivity.class);
        intent.putExtra("_url_", url);
        intent.putExtra("_title_", title);
        intent.putExtra("_id_", id);
        intent.putExtra("_type_", type);
        startActivity(intent);
    }

    @Override
    public void downloadVideo(String title, String url, String imageUrl, int id, int type, String source) {
        // Does nothing when checkSD fails or the URL is already in the download table, so the same
        // URL is never queued twice.
        if (checkSD() && !DownloadDao.getInstance().isExisted(url)) {
            long downloadId = DownloadDao.getInstance().add(title, url, 
                    imageUrl, -1, id, type, source);
            // The new row id is broadcast so that whatever handles this action can start that
            // download.
            Intent intent = new Intent("tv.velrevel.ACTION_REQUEST_DOWNLOAD");
            intent.putExtra("_id_", downloadId);
            sendBroadcast(intent);
        }
    }

    @Override
    public void shareVideo(String title, String imageUrl, String videoUrl) {
        // Setting these makes the share getters describe this row rather than the whole page.
        mCurrentTitle = title;
        mCurrentImageUrl = imageUrl;
        mShareVideoUrl = videoUrl;
        showShareMenu();
    }


    @Override
    protected String getVideoTitle() {
        if (mCurrentTitle == null) {
            // Falls back to the activity title, which onCreate set from '_title_'.
            mCurrentTitle = getTitle().toString();
        }
        return mCurrentTitle;
    }

    class SubboardFetcher extends AsyncTask<String, Void, ContentParser> {

        @Override
        protected void onPreExecute() {
            showProgress(getString(R.string.show_in_progress));
        }

        @Override
        protected ContentParser doInBackground(String... urls) {
            // Runs off the main thread; onPostExecute then passes the parser to onFetchFinished on
            // the main thread.
            return ContentManager.getInstance().getSubBoard(urls[0], -1);
        }

        @Override
        protected void onPostExecute(ContentParser parser) {
            onFetchFinished(parser);
        }
    }
}
