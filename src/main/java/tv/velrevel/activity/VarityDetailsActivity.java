/*
 * Shows a variety show's details with its episodes grouped by month. The current source's list is
 * a JSON array of string maps. onUrlListChanged turns it into DataItems, groups them into mItemMap
 * by month and feeds the month tabs, and onMonthSelected fills the episode rows for one month.
 * Rows open VideoPlayActivity through VideoClickListener, and each row's share icon sets the title
 * and URL that getShareVideoUrl hands to the share menu.
 */
package tv.velrevel.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import tv.velrevel.R;
import tv.velrevel.parse.DataItem;
import tv.velrevel.view.NavigationHorizontalScrollView;

public class VarityDetailsActivity extends BaseDetailsActivity {
	private NavigationHorizontalScrollView mHorizontalScrollView;
	/**
	 * Maps each month key (the first seven characters of an item's date string) to that month's
	 * episodes, kept in insertion order so the map and the tabs agree.
	 */
	private LinkedHashMap<String, List<DataItem>> mItemMap;
	private MonthAdapter mAdapter;
	/**
	 * Set only by a row's share icon; it stays null until one is tapped.
	 */
	private String mShareVideoUrl;

	class MonthAdapter extends BaseAdapter {
		private List<String> mMonths;

		public MonthAdapter(List<String> months) {
			mMonths = months;
		}

		@Override
		public int getCount() {
			return mMonths.size();
		}

		@Override
		public Object getItem(int position) {
			return mMonths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = LayoutInflater.from(VarityDetailsActivity.this).inflate(
					R.layout.navigation_item, null);
			String month = (String) getItem(position);
			((TextView) v).setText(month);
			// The first tab starts red to match the onMonthSelected(0) call in onItemFetched.
			if (position == 0) {
				((TextView) v).setTextColor(Color.RED);
			}
			return v;
		}
	}

	@Override
	protected String getShareVideoUrl() {
		return mShareVideoUrl;
	}

	@Override
	protected String getSource(Map<String, String> sourceMap) {
		return ActivityHelper.getSource(sourceMap);
	}

	@Override
	protected String getSourceUrl(Map<String, String> sourceMap, String source) {
		return sourceMap.get(source);
	}

	@Override
	protected void onItemFetched() {
		super.onItemFetched();

		if (mDataItem.getHostList() != null
				&& mDataItem.getHostList().length() > 0) {
			setTextViewText(R.id.people_label, getString(R.string.host_label));
			setTextViewText(R.id.people_content,
					subNames(mDataItem.getHostList(), 3));
		} else {
			setTextViewText(R.id.people_label, getString(R.string.type_label));
			setTextViewText(R.id.people_content,
					subNames(mDataItem.getGenreList(), 3));
		}

		setTextViewText(R.id.people_content,
				subNames(mDataItem.getHostList(), 3));
		// The download screen receives the whole JSON list and parses it itself.
		setClickHandler(R.id.download_video, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VarityDetailsActivity.this,
						VarityDownloadSelectActivity.class);
				intent.putExtra("_title_", mDataItem.getTitle());
				intent.putExtra("_id_", mDataItem.getIdInt());
				intent.putExtra("_type_", mDataItem.getType());
				intent.putExtra("_source_", mCurrentSource);
				intent.putExtra("_image_url_", mDataItem.getSmallImage());
				intent.putExtra("_url_list_", mCurrentSubItemUrlList);
				startActivity(intent);
			}
		});

		// Must be found before onUrlListChanged, which sets the month adapter on this view.
		mHorizontalScrollView = (NavigationHorizontalScrollView) findViewById(R.id.horizontal_scrollview);
		mHorizontalScrollView.setImageView((ImageView) findViewById(R.id.iv_pre),
				(ImageView) findViewById(R.id.iv_next));
		mHorizontalScrollView
				.setOnNavigationItemClickListener(new NavigationHorizontalScrollView.OnNavigationItemClickListener() {
					@Override
					public void click(int position) {
						onMonthSelected(position);
					}
				});

		mCurrentSubItemUrlList = mDataItem.getSubItemUrlList();
		// Caches the fetched list under the current source.
		mSubItemUrlListMap.put(mCurrentSource, mCurrentSubItemUrlList);
		onUrlListChanged();

		setTextViewText(R.id.people_label, getString(R.string.host_label));

		findViewById(R.id.main_container).setVisibility(View.VISIBLE);
		// Each row plays its own episode, so the single play button is hidden.
		findViewById(R.id.play_video).setVisibility(View.GONE);
		// Shows the first month's episodes right away.
		onMonthSelected(0);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ActivityHelper.hideTitleBarRightButton(this);
	}

	/**
	 * Rebuilds mItemMap and the month tabs from mCurrentSubItemUrlList; each call replaces the
	 * previous map and adapter.
	 */
	private void onUrlListChanged() {
		List<Map<String, String>> list = JSON
				.parseObject(mCurrentSubItemUrlList,
						new TypeReference<List<Map<String, String>>>() {
						});
		mItemMap = new LinkedHashMap<String, List<DataItem>>();
		List<String> months = new LinkedList<String>();
		String currentMonth = null;
		List<DataItem> dataList = new LinkedList<DataItem>();
		// group episodes by month (first seven characters of the date, e.g. yyyy-MM)
		for (Map<String, String> map : list) {
			DataItem item = new DataItem(map);
			// Each date string needs at least seven characters, or substring throws.
			String month = item.getDateStr().substring(0, 7);
			// Only consecutive items of the same month share a list: three items in one month
			// followed by two in the next give two tabs, with three rows and two rows.
			if (currentMonth == null
					|| !currentMonth.equalsIgnoreCase(month)) {
				dataList = new LinkedList<DataItem>();
				dataList.add(item);
				currentMonth = month;
				mItemMap.put(currentMonth, dataList);
				months.add(month);
			} else {
				dataList.add(item);
			}
		}
		mAdapter = new MonthAdapter(months);
		mHorizontalScrollView.setAdapter(mAdapter);
	}

	/**
	 * Shows the episodes of the month at this tab position. A list without months shows none.
	 */
	private void onMonthSelected(int position) {
		// A position past the last tab looks up a null key, which finds no list, so the container
		// is left empty.
		String month = position < mAdapter.getCount() ? (String) mAdapter.getItem(position) : null;
		List<DataItem> dataList = mItemMap.get(month);
		ViewGroup container = (ViewGroup) findViewById(R.id.btn_container_white);
		container.removeAllViews();
		boolean first = true;
		if (dataList != null) {
			for (DataItem item : dataList) {
				View v = getLayoutInflater().inflate(
						R.layout.suburl_list_item, null);
				TextView titleView = (TextView) v.findViewById(R.id.title);
				final String title = item.getTitle();
				final String url = item.getIdentityUrl();
				titleView.setText(title);
				v.findViewById(R.id.seperator).setVisibility(first ? View.GONE : View.VISIBLE);
				v.setOnClickListener(new VideoClickListener(title, item.getIdentityUrl()));
				ImageView shareView = (ImageView) v.findViewById(R.id.share);
				shareView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stores this row's title and URL before opening the menu, so the share
						// uses the tapped row rather than the show.
						mCurrentTitle = title;
						mShareVideoUrl = url;
						showShareMenu();
					}
				});
				container.addView(v);
				
				first = false;
			}
		}
	}

	@Override
	protected void onSourceClick() {
		getSubItemUrlList();
	}

	@Override
	protected void onSubItemUrlListGet() {
		super.onSubItemUrlListGet();
		// Caches the newly fetched list under the current source, then rebuilds the tabs and
		// returns to the first month.
		mSubItemUrlListMap.put(mCurrentSource, mCurrentSubItemUrlList);
		onUrlListChanged();
		onMonthSelected(0);
	}

	/**
	 * Plays one episode by URL, sending type 4 with the current source and the show's id.
	 */
	class VideoClickListener implements View.OnClickListener {
		private String mUrl;
		private String mTitle;

		public VideoClickListener(String title, String url) {
			mUrl = url;
			mTitle = title;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(VarityDetailsActivity.this, VideoPlayActivity.class);
			intent.putExtra("_type_", 4);
			intent.putExtra("_source_", mCurrentSource);
			intent.putExtra("_id_", mDataItem.getIdInt());
			intent.putExtra("_url_", mUrl);
			intent.putExtra("_title_", mTitle);
			startActivity(intent);
		}
	}
}
