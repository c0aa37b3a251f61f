/*
 * Shows a detail screen for one content item. onCreate reads the "_title_" and "_url_" extras and
 * starts ItemFetcher, which loads the item in the background and passes it to onItemFetched on the
 * UI thread. onItemFetched fills the icon, a shortened intro, rows of tag buttons, a drop-down
 * list of play sources and a list of boards, and hides each section whose JSON list is null or
 * empty. The selected source is kept in mCurrentSource and mCurrentSourceUrl; clicking an entry in
 * the drop-down goes through onSourceClick and onSourceUpdated, which redraw the header and toggle
 * the list. Subclasses supply getSource and getSourceUrl and can override the protected hooks,
 * while sub-item URL lists are fetched per source and cached in mSubItemUrlListMap.
 */
package tv.velrevel.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tv.velrevel.R;
import tv.velrevel.adapter.BoardAddListener;
import tv.velrevel.core.Config;
import tv.velrevel.core.ContentManager;
import tv.velrevel.dao.BoardDao;
import tv.velrevel.parse.ContentParser;
import tv.velrevel.parse.DataItem;
import tv.velrevel.util.DisplayUtil;
import tv.velrevel.util.DropDownAnimation;

public class BaseDetailsActivity extends BaseActivity {

	/**
	 * Parsed item set by ItemFetcher; onItemFetched runs only once this is non-null.
	 */
	protected DataItem mDataItem;
	/**
	 * Name and URL of the selected source; first set from the first entry of the sources list,
	 * then by each click on a drop-down entry, and read by getSubItemUrlList and getShareVideoUrl.
	 */
	protected String mCurrentSource;
	protected String mCurrentSourceUrl;
	/**
	 * Sub-item URL list for the selected source, taken either from the cache or from the latest
	 * GetSubItemUrlListTask response.
	 */
	protected String mCurrentSubItemUrlList;
	/**
	 * Starts true; toggleSource passes it to the animation and then flips it, so it alternates
	 * with each toggle.
	 */
	protected boolean mSourceUp = true;
	private ImageView mSourceToggle;
	private ViewGroup mPlaySourcesContainer;
	protected String mCurrentImageUrl;
	protected String mCurrentTitle;

	/**
	 * Keyed by source name so that returning to a source skips the network call; a key stored with
	 * a null value still counts as cached because the lookup uses containsKey.
	 */
	protected Map<String, String> mSubItemUrlListMap = new LinkedHashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.base_details);

		mSourceToggle = (ImageView) findViewById(R.id.play_sources_toggle);
		mPlaySourcesContainer = (ViewGroup) findViewById(R.id.play_sources_container);

		setTitle(getIntent().getStringExtra("_title_"));
		String url = getIntent().getStringExtra("_url_");

		// Loading is asynchronous, so the detail views stay unfilled until ItemFetcher finishes.
		getItem(url);

		showAds();
	}

	/**
	 * Keeps at most limit non-empty lines, each followed by a newline; for example "a\n\nb\nc"
	 * with limit 2 gives "a\nb\n". Because cnt is incremented before the check, a limit of 0 or
	 * below never matches and every non-empty line is kept.
	 */
	protected String subNames(String names, int limit) {
		if (names == null || names.length() <= 0)
			return "";

		int cnt = 0;
		String[] arr = names.split("\n");
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == null || arr[i].length() == 0) {
				continue;
			}
			builder.append(arr[i]).append("\n");
			cnt++;
			if (cnt == limit) {
				break;
			}
		}
		return builder.toString();
	}

	protected void getItem(String url) {
		new ItemFetcher().execute(url);
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread, so the progress indicator and view
	 * updates happen there, while the content fetch runs in doInBackground off the main thread.
	 */
	class ItemFetcher extends AsyncTask<String, Void, ContentParser> {

		@Override
		protected void onPreExecute() {
			showProgress(getString(R.string.show_in_progress));
		}

		@Override
		protected ContentParser doInBackground(String... params) {
			return ContentManager.getInstance().getItem(params[0]);
		}

		@Override
		protected void onPostExecute(ContentParser parser) {
			hideProgress();

			// When the parser yields no data item, the progress indicator is still hidden but the
			// screen is left unfilled.
			mDataItem = parser.getAttributeData();
			if (mDataItem != null) {
				onItemFetched();
			}
		}
	}

	protected void setTextViewText(int id, String text) {
		TextView view = (TextView) findViewById(id);
		if (view != null) {
			view.setText(text);
		}
	}

	protected void setClickHandler(int id, View.OnClickListener l) {
		View view = findViewById(id);
		if (view != null) {
			view.setOnClickListener(l);
		}
	}

	/**
	 * With isFirst it fills the fixed header (an icon when ActivityHelper has a drawable, text
	 * otherwise) and makes this source current; without isFirst it inflates a new icon or text
	 * item whose click selects the source.
	 */
	private View createSourceView(String source, String sourceUrl,
			boolean isFirst) {
		View v = null;

		int sourceDrawable = ActivityHelper.getSourceDrawable(source);
		// A value of -1 from getSourceDrawable means there is no icon for this source, so a text
		// label is used instead.
		boolean drawableAvailable = sourceDrawable != -1;

		if (isFirst) {
			if (drawableAvailable) {
				ImageView firstSourceView = (ImageView) findViewById(R.id.play_sources_first);
				firstSourceView.setImageResource(sourceDrawable);
				v = firstSourceView;
			} else {
				TextView sourceTextView = (TextView) findViewById(R.id.play_sources_first_text);
				sourceTextView.setText(source);
				sourceTextView.setVisibility(View.VISIBLE);

				v = sourceTextView;
			}
			mCurrentSource = source;
			mCurrentSourceUrl = sourceUrl;
		} else {
			if (drawableAvailable) {
				ImageView sourceIcon = (ImageView) getLayoutInflater().inflate(
						R.layout.source_item, null);
				sourceIcon.setImageResource(sourceDrawable);
				v = sourceIcon;
			} else {
				TextView sourceTextView = (TextView) getLayoutInflater()
						.inflate(R.layout.source_item_text, null);
				sourceTextView.setText(source);
				v = sourceTextView;
			}
		}

		if (!isFirst) {
			// The click copies this entry's source and URL into the current fields before calling
			// onSourceClick, so the later hooks see the new selection.
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mCurrentSource = source;
					mCurrentSourceUrl = sourceUrl;
					onSourceClick();
				}
			});
		}

		// the first source fills the fixed header views, so nothing is returned for it
		return isFirst ? null : v;
	}

	protected void onSourceClick() {
		onSourceUpdated();
	}

	/**
	 * Downloads the JSON for a source URL, reads its "subitem_url_list" value, and stores it under
	 * whichever source is current when the response arrives before calling onSubItemUrlListGet.
	 */
	class GetSubItemUrlListTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			showProgress(getString(R.string.show_in_progress));
		}

		@Override
		protected String doInBackground(String... params) {
			return ContentManager.getInstance().get(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {

			hideProgress();

			Map<String, String> map = JSON.parseObject(result,
					new TypeReference<Map<String, String>>() {
					});
			mCurrentSubItemUrlList = map.get("subitem_url_list");
			mSubItemUrlListMap.put(mCurrentSource, mCurrentSubItemUrlList);
			onSubItemUrlListGet();
		}
	}

	/**
	 * When the value is cached, onSubItemUrlListGet runs immediately; otherwise it runs after the
	 * background request completes.
	 */
	protected void getSubItemUrlList() {
		if (mSubItemUrlListMap.containsKey(mCurrentSource)) {
			mCurrentSubItemUrlList = mSubItemUrlListMap.get(mCurrentSource);
			onSubItemUrlListGet();
		} else {
			new GetSubItemUrlListTask().execute(mCurrentSourceUrl);
		}
	}

	/**
	 * Shows exactly one of the header icon and the header text and hides the other, because the
	 * previous source may have used the other kind; it then toggles the drop-down list.
	 */
	protected void onSourceUpdated() {

		int sourceDrawable = ActivityHelper.getSourceDrawable(mCurrentSource);
		boolean drawableAvailable = sourceDrawable != -1;

		if (drawableAvailable) {
			ImageView firstSourceView = (ImageView) findViewById(R.id.play_sources_first);
			firstSourceView.setImageResource(sourceDrawable);
			firstSourceView.setVisibility(View.VISIBLE);
			findViewById(R.id.play_sources_first_text).setVisibility(View.GONE);
		} else {
			TextView sourceTextView = (TextView) findViewById(R.id.play_sources_first_text);
			sourceTextView.setText(mCurrentSource);
			sourceTextView.setVisibility(View.VISIBLE);
			findViewById(R.id.play_sources_first).setVisibility(View.GONE);
		}
		toggleSource();

	}

	private void toggleSource() {
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay()
				.getMetrics(outMetrics);
		// The animation distance is 48 dp, converted to pixels for this screen's density.
		int height = DisplayUtil.dip2px(48, outMetrics.density);
		DropDownAnimation anim = new DropDownAnimation(mPlaySourcesContainer,
				height, mSourceUp);
		anim.setDuration(300);
		mPlaySourcesContainer.startAnimation(anim);

		// Flipped after the animation starts, so the next toggle animates in the other direction
		// and the arrow icon matches the new state.
		mSourceUp = !mSourceUp;

		mSourceToggle
				.setImageResource(mSourceUp ? R.drawable.sources_up
						: R.drawable.sources_down);
	}

	protected void onSubItemUrlListGet() {
		onSourceUpdated();
	}

	/**
	 * Subclass hooks that read the source name and its URL from one entry of the sources JSON;
	 * both return null here.
	 */
	protected String getSource(Map<String, String> sources) {
		return null;
	}

	protected String getSourceUrl(Map<String, String> sources, String source) {
		return null;
	}

	@Override
	protected String getShareImageUrl() {
		return mCurrentImageUrl;
	}

	@Override
	protected String getVideoTitle() {
		return mCurrentTitle;
	}

	/**
	 * Sharing uses the currently selected source URL, so the shared link changes whenever the user
	 * picks another source.
	 */
	@Override
	protected String getShareVideoUrl() {
		return mCurrentSourceUrl;
	}

	/**
	 * Opens ContentListActivity for a tag and passes its title, URL and type; the "_title_" and
	 * "_url_" keys are the same ones this activity reads in onCreate.
	 */
	class TagClickListener implements View.OnClickListener {

		private String mTitle;
		private String mUrl;
		private int mType;

		public TagClickListener(String title, String url, int type) {
			mTitle = title;
			mUrl = url;
			mType = type;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(BaseDetailsActivity.this,
					ContentListActivity.class);
			intent.putExtra("_title_", mTitle);
			intent.putExtra("_url_", mUrl);
			intent.putExtra("_type_", mType);
			startActivity(intent);
		}
	}

	/**
	 * Each section (tags, sources, boards) is parsed from a JSON string field of the item and
	 * hidden when that string is null or its list is empty.
	 */
	protected void onItemFetched() {
		ActivityHelper.setTitleBarTitle(this, mDataItem.getTitle());

		// image
		mCurrentImageUrl = mDataItem.getSmallImage();
		ImageView iconView = (ImageView) findViewById(R.id.icon);
		ImageLoader.getInstance().displayImage(mCurrentImageUrl, iconView);

		// info
		setTextViewText(R.id.info, extract(mDataItem.getIntro()));
		setClickHandler(R.id.info, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BaseDetailsActivity.this,
						IntroActivity.class);
				intent.putExtra("_content_", mDataItem.getIntro());
				intent.putExtra("_title_", mDataItem.getTitle());
				startActivity(intent);
			}
		});

		// tags
		boolean hideAnyTags = true;
		String tags = mDataItem.getTag();
		if (tags != null) {
			List<Map<String, String>> tagList = JSON.parseObject(tags,
					new TypeReference<List<Map<String, String>>>() {
					});
			if (tagList != null && tagList.size() > 0) {

				hideAnyTags = false;

				LinearLayout tagsButtonList = (LinearLayout) findViewById(R.id.tags_btn_container);
				// Removes any buttons left from an earlier fill before the rows are built.
				tagsButtonList.removeAllViews();

				WindowManager winM = (WindowManager) getSystemService(WINDOW_SERVICE);
				int totalWidth = winM.getDefaultDisplay().getWidth();
				int buttonWidth = getResources().getDimensionPixelSize(
						R.dimen.tag_button_width);

				LinearLayout tagsButtonRow = new LinearLayout(
						getApplicationContext());
				ViewGroup.LayoutParams rowParams = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				tagsButtonList.addView(tagsButtonRow, rowParams);
				// Each button takes its width plus 10 px; for example, a 720 px wide display with
				// 100 px buttons gives 720 / 110 = 6 buttons per row.
				int buttonCountPerRow = totalWidth / (buttonWidth + 10);

				int cnt = 0;
				for (int i = 0; i < tagList.size(); i++) {
					DataItem tagItem = new DataItem(tagList.get(i));
					ViewGroup v = (ViewGroup) getLayoutInflater().inflate(
							R.layout.play_item, null);
					Button btn = (Button) v.getChildAt(0);
					btn.setText(tagItem.getTitle());
					btn.setOnClickListener(new TagClickListener(tagItem
							.getTitle(), tagItem.getIdentityUrl(), tagItem
							.getType()));

					ViewGroup.LayoutParams layoutParams = btn
							.getLayoutParams();
					layoutParams.width = buttonWidth;

					tagsButtonRow.addView(v);
					cnt++;
					// After every buttonCountPerRow buttons, a new empty row is appended and the
					// following buttons go into it.
					if (cnt % buttonCountPerRow == 0) {
						// next row
						tagsButtonRow = new LinearLayout(getApplicationContext());
						ViewGroup.LayoutParams rParams = new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						tagsButtonList.addView(tagsButtonRow, rParams);
					}
				}
			}
		}

		if (hideAnyTags) {
			findViewById(R.id.tags_btn_container).setVisibility(View.GONE);
			findViewById(R.id.tags_label).setVisibility(View.GONE);
		}

		// sources
		String sources = mDataItem.getSources();
		boolean hideAnySources = true;
		if (sources != null) {

			List<Map<String, String>> sourceList = JSON.parseObject(sources,
					new TypeReference<List<Map<String, String>>>() {
					});
			if (sourceList != null && sourceList.size() > 0) {

				hideAnySources = false;

				for (int i = 0; i < sourceList.size(); i++) {
					Map<String, String> map = sourceList.get(i);
					String source = getSource(map);
					String sourceUrl = getSourceUrl(map, source);

					// The first entry goes into the header, which also makes it the current
					// source, and, like every other entry, into the drop-down container as well.
					if (i == 0) {
						createSourceView(source, sourceUrl, true);
					}

					mPlaySourcesContainer.addView(createSourceView(source,
							sourceUrl, false));
				}

				// The toggle arrow gets a click handler only when at least one source exists.
				mSourceToggle.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						toggleSource();
					}
				});
			}
		}
		if (hideAnySources) {
			findViewById(R.id.sources_container).setVisibility(View.GONE);
			findViewById(R.id.play_sources_container).setVisibility(View.GONE);
		}

		String boards = mDataItem.getBoards();
		boolean hideAnyBoard = true;
		if (boards != null) {
			List<Map<String, String>> boardsList = JSON.parseObject(boards,
					new TypeReference<List<Map<String, String>>>() {
					});
			if (boardsList != null && boardsList.size() > 0) {
				hideAnyBoard = false;
				ViewGroup boardsContainer = (ViewGroup) findViewById(R.id.boards_container);
				for (int i = 0; i < boardsList.size(); i++) {
					DataItem item = new DataItem(boardsList.get(i));

					View v = getLayoutInflater().inflate(
							R.layout.content_list_item, null);

					ImageView icon = (ImageView) v.findViewById(R.id.icon);
					ImageLoader.getInstance().displayImage(item.getImageStr(),
							icon);

					TextView titleView = (TextView) v.findViewById(R.id.title);
					titleView.setText(item.getTitle());
					titleView.setPadding(0, 0, 10, 0);

					TextView desView = (TextView) v
							.findViewById(R.id.description);
					desView.setVisibility(View.GONE);

					ImageView indicatorView = (ImageView) v
							.findViewById(R.id.indicator);
					int type = item.getType();
					int indicatorRes = -1;
					boolean isMore = false;
					// Subscribable types show an unsubscribe or subscribe icon depending on
					// whether BoardDao already holds the board; every other type shows the more
					// indicator instead.
					boolean boardAdded = BoardDao.getInstance().isBoardAdded(
							item.getIdentityUrl());
					if (Config.getInstance().canSubscribeType(type)) {
						indicatorRes = boardAdded ? R.drawable.unsubscribe
								: R.drawable.subscribe;
					} else {
						isMore = true;
					}

					// indicatorRes stays -1 for types that cannot be subscribed, so no image is
					// set for them.
					if (indicatorRes > 0) {
						indicatorView.setImageResource(indicatorRes);
					}

					if (Config.getInstance().canSubscribeType(type)) {
						// The listener receives the added state as it was read when this row was
						// built.
						indicatorView.setOnClickListener(new BoardAddListener(
								item.getIdInt(), item.getType(), item
										.getValue(), item.getIdentityUrl(), item
										.getTitle(), item.getImageStr(),
								boardAdded));
					}
					View indicatorMoreView = v
							.findViewById(R.id.indicatorMore);
					if (isMore) {
						indicatorView.setVisibility(View.GONE);
						indicatorMoreView.setVisibility(View.VISIBLE);
					} else {
						indicatorView.setVisibility(View.VISIBLE);
						indicatorMoreView.setVisibility(View.GONE);
					}

					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ActivityHelper
									.handleItemClick(BaseDetailsActivity.this,
											item);
						}
					});
					// Every row except the last shows a separator.
					if (i != boardsList.size() - 1) {
						v.findViewById(R.id.seperator).setVisibility(
								View.VISIBLE);
					}
					boardsContainer.addView(v);
				}
			}
		}

		if (hideAnyBoard) {
			findViewById(R.id.boards_label).setVisibility(View.GONE);
			findViewById(R.id.boards_container).setVisibility(View.GONE);
		}

	}

	/**
	 * Intros longer than 60 characters are cut to their first 59 characters plus "..."; for
	 * example, a 61-character intro becomes 62 characters, while a 60-character intro is left
	 * unchanged.
	 */
	protected String extract(String intro) {
		if (intro != null && intro.length() > 60) {
			intro = intro.substring(0, 59) + "...";
		}

		return intro;
	}
}
