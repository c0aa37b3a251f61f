/*
 * Provides a search screen. Typing fetches suggestions in the background. A full search runs when
 * the user submits a keyword from the keyboard, taps a suggestion, or dictates words into the box
 * and then submits them. A full search returns a list of maps from group name to item maps. These
 * are merged into mSearchResult and mTypeNamesMap, the group names fill the horizontal navigation
 * strip, and choosing a group swaps the list's adapter to that group's items. Suggestions and
 * results share one ListView, so each task replaces its adapter and click listener. Rows of type
 * 13 get this activity as their ContentOperationHandler, whose download, share and play methods
 * are implemented at the end of the class.
 */
package tv.velrevel.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tv.velrevel.R;
import tv.velrevel.core.ContentManager;
import tv.velrevel.core.ContentOperationHandler;
import tv.velrevel.dao.BaseDao;
import tv.velrevel.dao.DownloadDao;
import tv.velrevel.parse.DataItem;
import tv.velrevel.util.DisplayUtil;
import tv.velrevel.util.Logger;
import tv.velrevel.view.NavigationHorizontalScrollView;

public class SearchActivity extends BaseActivity implements
		TextView.OnEditorActionListener, RecognizerDialogListener,
        ContentOperationHandler {

	/**
	 * When true, the text watcher skips suggestion requests; SearchTask sets it back to false
	 * after every search.
	 */
	protected boolean mIgnoreTextChanged;

	private NavigationHorizontalScrollView mNvScrollView;

	private EditText mEditText;

	private ListView mListView;

	private View mEmptyView;

	/**
	 * The oldText* colour and size style unselected navigation tabs and the newText* pair styles
	 * the selected tab. Both the highlighter and SearchResultTypeAdapter use them, so the first
	 * tab matches the selected look before any click.
	 */
	final int oldTextColor = Color.parseColor("#C1C1C1");

	final int oldTextSize = 20;

	final int newTextColor = Color.parseColor("#7C7C7C");

	final int newTextSize = 25;

	// Type name -> videos
	public Map<String, List<Map<String, String>>> mSearchResult = new LinkedHashMap<String, List<Map<String, String>>>();

	/**
	 * Maps each group name to the integer parsed from the "type" value of that group's first item.
	 * onTypeSelected uses it to pick the row layout and whether list clicks open items. Rebuilt on
	 * every successful search.
	 */
	public LinkedHashMap<String, Integer> mTypeNamesMap;

	/**
	 * Type of the group currently shown in the list; set by onTypeSelected and read by the list
	 * click listener.
	 */
	private Integer mCurrentType;

	private RecognizerDialog isrDialog = null;

    /**
     * mCurrentTitle, mCurrentImageUrl and mVideoShareUrl are captured by shareVideo and returned
     * by the share getters near the end of the class.
     */
    private String mCurrentTitle;

    private String mCurrentImageUrl;

    private String mVideoShareUrl;


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		Button cancelBtn = (Button) findViewById(R.id.cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ImageView clearView = (ImageView) findViewById(R.id.clear_text);
		clearView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mEditText.setText("");
			}
		});

		mEditText = (EditText) findViewById(R.id.searchEditText);
		// Every edit that leaves non-blank text starts a new SearchSuggestTask on the trimmed
		// text; text that is empty or only whitespace brings back the tips panel instead.
		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!mIgnoreTextChanged) {
					Logger.debug(this, "Search text changed to " + s);
					String q = s.toString();
					if (q.trim().length() > 0) {
						new SearchSuggestTask().execute(q.trim());
					} else {
						showTipsContainer();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mEditText.setOnEditorActionListener(this);
		// Forces the soft keyboard open 500 ms after creation, so the user can type straight away.
		mEditText.postDelayed(new Runnable() {

			public void run() {

				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

				im.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);

			}
		}, 500);

		mListView = (ListView) findViewById(R.id.list);
		ActivityHelper.setListViewDivider(mListView);

		mNvScrollView = (NavigationHorizontalScrollView) findViewById(R.id.horizontal_scrollview);
		mNvScrollView.setImageView((ImageView) findViewById(R.id.iv_pre),
				(ImageView) findViewById(R.id.iv_next));
		// Restyles the previously selected tab with the unselected size and colour and the new tab
		// with the selected ones, then scrolls the strip toward centring the new tab. Either view
		// may be null and is then skipped.
		mNvScrollView
				.setViewHighlighter(new NavigationHorizontalScrollView.ViewHighlighter() {

					@Override
					public void highlightView(View oldView, View newView) {
						if (oldView != null) {
							TextView oldTextView = (TextView) oldView;
							oldTextView.setTextSize(oldTextSize);
							oldTextView.setTextColor(oldTextColor);
						}

						if (newView != null) {
							TextView newTextView = (TextView) newView;
							newTextView.setTextSize(newTextSize);
							newTextView.setTextColor(newTextColor);
							// Scroll so that the selected type ends up centered
							int width = getWindowManager().getDefaultDisplay()
									.getWidth() - 2 * 10;
							int padding = 20;
							float density = getResources()
									.getDisplayMetrics().density;
							int halfViewWidth = (newTextView.getWidth() - DisplayUtil
									.dip2px(2 * padding, density)) / 2;
							int[] location = new int[2];
							newView.getLocationInWindow(location);
							// Worked example: a 480 px screen gives width 460. Take a 200 px tab
							// at density 1.5, and suppose dip2px(40, 1.5) returns 60; then
							// halfViewWidth is (200 - 60) / 2 = 70. With the tab's left edge at x
							// = 300, offset = 230 - 300 - 70 = -140, so smoothScrollBy(140) shifts
							// the strip content 140 px to the left.
							int offset = width / 2 - location[0]
									- halfViewWidth;
							Logger.debug(this, offset + " Location " + location[0] + "," + location[1] + "  width:" + width + ", viewWidth:" + newTextView.getWidth());
							mNvScrollView.smoothScrollBy(-offset, 0);
						}
					}

				});
		mEmptyView = findViewById(R.id.empty);

		Button voiceView = (Button) findViewById(R.id.voice_tip);
		// Hides the keyboard and opens the speech dialog. isrDialog is only assigned further down
		// in onCreate, which is fine because a click can arrive only after onCreate has returned.
		voiceView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                isrDialog.show();
			}
		});

        // The speech dialog reports back to this activity through onResults and onEnd and records
        // at a 16 kHz sample rate.
        isrDialog = new RecognizerDialog(this, "appid=YOUR_IFLYTEK_APPID");
        isrDialog.setListener(this);
        isrDialog.setSampleRate(SpeechConfig.RATE.rate16k);
	}

	@Override
	protected void onResume() {
		super.onResume();
        BaseDao.checkNull(this.getApplicationContext());
	}

	/**
	 * Reacts to every editor action whatever its actionId. A non-blank trimmed keyword starts a
	 * SearchTask; otherwise a toast asks for a keyword. It returns true either way, so the event
	 * is always consumed.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		Editable text = mEditText.getText();
		if (text != null) {
			String keyword = text.toString().trim();
			if (keyword.length() > 0) {
				new SearchTask().execute(keyword);
				return true;
			}
		}
		Toast.makeText(this, R.string.require_keyword, Toast.LENGTH_SHORT)
				.show();
		return true;
	}

	/**
	 * Posts the keyboard hide on the edit box with a 300 ms delay, so it runs on the UI thread
	 * after the current work finishes.
	 */
	private void hideIME() {
		mEditText.postDelayed(new Runnable() {

			public void run() {
				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			}
		}, 300);
	}

	/**
	 * Runs the full search off the UI thread. The result is a list of maps, and each map ties one
	 * or more group names to that group's item maps.
	 */
	class SearchTask extends
			AsyncTask<String, Void, List<Map<String, List<Map<String, String>>>>> {

		@Override
		protected void onPreExecute() {
			showProgress(getString(R.string.search_in_progress));
		}

		@Override
		protected List<Map<String, List<Map<String, String>>>> doInBackground(
				String... params) {
			return ContentManager.getInstance().searchAll(params[0]);
		}

		@Override
		protected void onPostExecute(
				List<Map<String, List<Map<String, String>>>> result) {
			hideProgress();
			hideIME();

			// Turns suggestions back on and switches from the tips panel to the result area.
			mIgnoreTextChanged = false;
			findViewById(R.id.tip_container).setVisibility(View.GONE);
			findViewById(R.id.result_container).setVisibility(View.VISIBLE);

			if (result != null && result.size() != 0) {
				mTypeNamesMap = new LinkedHashMap<String, Integer>();
				List<String> types = new ArrayList<String>();
				String defaultSelectType = null;

				// Flattens the maps in order. For example, [{A:[a1]}, {B:[b1,b2]}] makes types [A,
				// B] and stores both groups in mSearchResult. Each group's type is parsed from its
				// first item's "type" string, so a non-numeric value throws NumberFormatException.
				// The first key seen becomes the default selection.
				for (Map<String, List<Map<String, String>>> map : result) {
					Set<String> keySet = map.keySet();
					for (String key : keySet) {
						types.add(key);
						List<Map<String, String>> list = map.get(key);
						mSearchResult.put(key, list);
						Map<String, String> item = list.get(0);
						mTypeNamesMap.put(key,
								Integer.valueOf(item.get("type")));
						if (defaultSelectType == null) {
							defaultSelectType = key;
						}
					}
				}
				findViewById(R.id.nav_container).setVisibility(View.VISIBLE);

				// A tapped tab is turned back into its group name through the adapter and then
				// shown.
				mNvScrollView.setAdapter(new SearchResultTypeAdapter(types));
				mNvScrollView
						.setOnNavigationItemClickListener(new NavigationHorizontalScrollView.OnNavigationItemClickListener() {

							@Override
							public void click(int position) {
								String typeName = (String) mNvScrollView
										.getAdapter().getItem(position);
								onTypeSelected(typeName);
							}
						});

				// Shows the first group at once; SearchResultTypeAdapter already draws position 0
				// in the selected style to match.
				onTypeSelected(defaultSelectType);
			} else {
				// No groups were returned, so the empty view is shown and the list and tabs are hidden.
				findViewById(R.id.nav_container).setVisibility(View.GONE);
				findViewById(R.id.empty).setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Shows one group: it takes the items from mSearchResult and the type from mTypeNamesMap, then
	 * installs a SearchResultAdapter and a click listener. For type 13 list clicks do nothing,
	 * because those rows are built by createContentListWithOperationItemView instead.
	 */
	private void onTypeSelected(String typeName) {
		List<Map<String, String>> list = mSearchResult.get(typeName);
		showResultList();
		mCurrentType = mTypeNamesMap.get(typeName);
		mListView
				.setAdapter(new SearchResultAdapter(mCurrentType, list));
		mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
                        if (mCurrentType != 13) {
                            @SuppressWarnings("unchecked")
                            Map<String, String> map = (Map<String, String>) parent.getAdapter().getItem(position);
                            DataItem data = new DataItem(map);
                            ActivityHelper.handleItemClick(SearchActivity.this, data);
                        }
					}
				});
	}

	/**
	 * Makes mEmptyView the list's empty view. onTypeSelected calls setAdapter right after, and
	 * from then on the ListView chooses between itself and mEmptyView according to whether the
	 * adapter is empty.
	 */
	private void showResultList() {
		mListView.setEmptyView(mEmptyView);
		mListView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns to the tips panel when the box is blank, hiding the list, the result area and the
	 * tabs.
	 */
	private void showTipsContainer() {
		mListView.setVisibility(View.GONE);
		findViewById(R.id.tip_container).setVisibility(View.VISIBLE);
		findViewById(R.id.result_container).setVisibility(View.GONE);
		findViewById(R.id.nav_container).setVisibility(View.GONE);
	}

	class SearchResultTypeAdapter extends BaseAdapter {

		private List<String> mTypes;

		public SearchResultTypeAdapter(List<String> result) {
			this.mTypes = result;
		}

		@Override
		public int getCount() {
			return mTypes.size();
		}

		@Override
		public Object getItem(int position) {
			return mTypes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a new view on every call without reusing convertView. Position 0 gets the
		 * selected style because onTypeSelected shows the first group by default.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = (TextView) getLayoutInflater().inflate(
					R.layout.search_result_item, null);
			tv.setText((String) getItem(position));
			if (position == 0) {
				tv.setTextSize(newTextSize);
				tv.setTextColor(newTextColor);
			} else {
				tv.setTextSize(oldTextSize);
				tv.setTextColor(oldTextColor);
			}
			return tv;
		}

	}

	class SearchResultAdapter extends BaseAdapter {

		private List<Map<String, String>> mResult;

		private int mType;

		public SearchResultAdapter(int type, List<Map<String, String>> result) {
			this.mResult = result;
			this.mType = type;
		}

		@Override
		public int getCount() {
			return mResult.size();
		}

		@Override
		public Object getItem(int position) {
			return mResult.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Chooses the row builder by group type. Types 9, 7, 11 and 2 use the page-info row. Type
		 * 13 uses the row with operations and passes this activity as handler. Every other type
		 * uses the plain content row, with mType passed on.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Map<String, String> map = (Map<String, String>) getItem(position);
			DataItem data = new DataItem(map);
            if (mType == 9 || mType == 7 ||
                    mType == 11 || mType == 2) {
                return ActivityHelper.createContentPageInfoItemView(
                        SearchActivity.this.getLayoutInflater(), parent, convertView, data);
            } else if (mType == 13) {
                return ActivityHelper.createContentListWithOperationItemView(
                        SearchActivity.this.getLayoutInflater(), parent, convertView, data, SearchActivity.this);
            }
            return ActivityHelper.createContentListItemView(
                    SearchActivity.this.getLayoutInflater(), parent, data, true,
                    false, mType);
		}
	}

	/**
	 * Fetches suggestions for the typed text. A null or empty result leaves the screen as it was.
	 * Otherwise the shared list shows the suggestions, and tapping one runs a full SearchTask with
	 * that text.
	 */
	class SearchSuggestTask extends AsyncTask<String, Void, List<String>> {

		@Override
		protected List<String> doInBackground(String... params) {
			return ContentManager.getInstance().getSearchSuggest(params[0]);
		}

		@Override
		protected void onPostExecute(List<String> result) {
			if (result == null || result.size() == 0) {
				return;
			}
			findViewById(R.id.tip_container).setVisibility(View.GONE);
			findViewById(R.id.result_container).setVisibility(View.VISIBLE);
			mListView.setVisibility(View.VISIBLE);

			SearchSuggestAdapter adapter = new SearchSuggestAdapter(result);
			mListView.setAdapter(adapter);
			mListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@SuppressWarnings("unchecked")
						@Override
						public void onItemClick(AdapterView<?> parent, View v,
								int position, long id) {
							String q = (String) parent.getAdapter().getItem(
									position);
							new SearchTask().execute(q);
						}
					});
			// Hides the tabs and the empty view, so only suggestions are visible.
			findViewById(R.id.nav_container).setVisibility(View.GONE);
			mEmptyView.setVisibility(View.GONE);
		}

	}

	class SearchSuggestAdapter extends BaseAdapter {
		private List<String> mSuggests;

		public SearchSuggestAdapter(List<String> result) {
			this.mSuggests = result;
		}

		@Override
		public int getCount() {
			return mSuggests.size();
		}

		@Override
		public Object getItem(int position) {
			return mSuggests.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row view on every call; convertView is not reused.
			TextView tv = (TextView) getLayoutInflater().inflate(
					R.layout.suggest_item, null);
			tv.setText((String) getItem(position));
			return tv;
		}
	}

    /**
     * Recognition end and errors are ignored; only onResults changes the screen.
     */
    @Override
    public void onEnd(SpeechError error) {
    }

    /**
     * Each batch, the final one too, adds its first result to the box. The change fires the text
     * watcher, which requests suggestions.
     */
    @Override
    public void onResults(ArrayList<RecognizerResult> result, boolean isLast) {
        if (null != result && result.size() > 0) {
            mEditText.append(result.get(0).text);
        }
    }

    /**
     * Does nothing unless checkSD passes and DownloadDao has no record for the url. Otherwise it
     * stores a new record and broadcasts the returned row id as "_id_" with the
     * tv.velrevel.ACTION_REQUEST_DOWNLOAD action.
     */
    @Override
    public void downloadVideo(String title, String url, String imageUrl,
            int id, int type, String source) {
        if (checkSD() && !DownloadDao.getInstance().isExisted(url)) {
            long downloadId = DownloadDao.getInstance().add(title, url,
                    imageUrl, -1, id, type, source);
            Intent requestIntent = new Intent(
                    "tv.velrevel.ACTION_REQUEST_DOWNLOAD");
            requestIntent.putExtra("_id_", downloadId);
            sendBroadcast(requestIntent);
        }

    }

    /**
     * Stores the item's details before showShareMenu, so that getVideoTitle, getShareImageUrl and
     * getShareVideoUrl return this item's values.
     */
    @Override
    public void shareVideo(String title, String imageUrl, String videoUrl) {
        mCurrentTitle = title;
        mCurrentImageUrl = imageUrl;
        mVideoShareUrl = videoUrl;
        showShareMenu();
    }

    /**
     * When nothing has been shared yet, falls back to the activity title and keeps it in
     * mCurrentTitle.
     */
    protected String getVideoTitle() {
        if (mCurrentTitle == null) {
            mCurrentTitle = getTitle().toString();
        }
        return mCurrentTitle;
    }

    protected String getShareImageUrl() {
        return mCurrentImageUrl;
    }

    protected String getShareVideoUrl() {
        return mVideoShareUrl;
    }

    /**
     * Opens VideoPlayActivity with the url, title, id and type as extras.
     */
    @Override
    public void playVideo(String title, String url, int id,
            int type) {
        Intent intent = new Intent(this, VideoPlayActivity.class);
        intent.putExtra("_url_", url);
        intent.putExtra("_title_", title);
        intent.putExtra("_id_", id);
        intent.putExtra("_type_", type);
        startActivity(intent);

    }
}
