/*
 * Shows search results for a keyword passed in the "_keyword_" intent extra and lets the user
 * search again from the edit box. SearchTask fetches the search response, parses its "data"
 * attribute as JSON groups and flattens them into one DataItem list in which each group opens with
 * a header item. GroupedContentListAdapter renders that list. Tapping a row that is not a header
 * opens ContentListActivity for the item, and a receiver for the board-added action is registered
 * only while the activity is resumed.
 */
package tv.velrevel.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tv.velrevel.R;
import tv.velrevel.adapter.GroupedContentListAdapter;
import tv.velrevel.core.ContentManager;
import tv.velrevel.parse.DataItem;

public class SearchResultActivity extends BaseActivity implements
		TextView.OnEditorActionListener, AdapterView.OnItemClickListener {

	/**
	 * Registered in onResume and unregistered in onPause, so the two calls must stay paired.
	 */
	private BroadcastReceiver mBoardAddedReciver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	private EditText mEditText;

	private String mKeyword;

	/**
	 * Replaced by each finished search; onItemClick reads its rows from it.
	 */
	public GroupedContentListAdapter mAdapter;

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(mBoardAddedReciver, new IntentFilter(
				"tv.velrevel.ACTION_BOARD_ADDED"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mBoardAddedReciver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result);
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
		// Gives initial focus to the cancel button rather than the edit box.
		cancelBtn.requestFocus();
		mEditText = (EditText) findViewById(R.id.searchEditText);
		mEditText.setOnEditorActionListener(this);
		mKeyword = getIntent().getStringExtra("_keyword_");
		mEditText.setText(mKeyword);
		// Runs the first search right away with the keyword from the intent, which also fills the
		// edit box.
		new SearchTask().execute(mKeyword);
	}

	/**
	 * Only reacts to IME_NULL and IME_ACTION_SEARCH; for any other action id it returns false and
	 * leaves the event unhandled. Blank input shows a toast and is still consumed.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		if (actionId == EditorInfo.IME_NULL
				|| actionId == EditorInfo.IME_ACTION_SEARCH) {
			Editable text = mEditText.getText();
			if (text != null) {
				String keyword = text.toString().trim();
				if (keyword.length() > 0) {
					 new SearchTask().execute(keyword);
				     return true;
				}
			}
			Toast.makeText(this, R.string.require_keyword, Toast.LENGTH_SHORT).show();
			handled = true;
		}
		return handled;
	}

	class SearchTask extends AsyncTask<String, Void, List<DataItem>> {

		@Override
		protected void onPreExecute() {
			showProgress(getString(R.string.search_in_progress));
		}

		@Override
		protected List<DataItem> doInBackground(String... params) {
			// Parses the "data" attribute as a JSON array of objects, each mapping group names to
			// arrays of string maps.
			List<Map<String, List<Map<String, String>>>> jsonResult = JSON
					.parseObject(
							ContentManager.getInstance().search(params[0])
									.getAttribute("data"),
							new TypeReference<List<Map<String, List<Map<String, String>>>>>() {
							});
			List<DataItem> dataList = new ArrayList<DataItem>();
			// A null parse result leaves dataList empty, so the empty view is shown.
			if (jsonResult != null) {
				for (Map<String, List<Map<String, String>>> map : jsonResult) {
					Set<String> keySet = map.keySet();
					for (String key : keySet) {
						// Each group key becomes a header row with "group" set to "1" and the key
						// as its name, followed by the group's items. For example, [{A:[a1,a2]}]
						// yields header A, then a1 and a2.
						Map<String, String> data = new LinkedHashMap<String, String>();
						data.put("group", "1");
						data.put("name", key);
						dataList.add(new DataItem(data));
						List<Map<String, String>> list = map.get(key);
						for (Map<String, String> map2 : list) {
							dataList.add(new DataItem(map2));
						}
					}

				}
			}
			return dataList;
		}

		@Override
		protected void onPostExecute(List<DataItem> result) {
			ListView listView = (ListView) findViewById(R.id.list);
			TextView msgView = (TextView) findViewById(R.id.emptyMessage);
			if (msgView != null) {
				msgView.setText(R.string.search_no_video);
			}
			// The empty view, with the no-video message set above, appears only when the list has
			// no rows.
			listView.setEmptyView(findViewById(R.id.empty));
			ActivityHelper.setListViewDivider(listView);
			mAdapter = new GroupedContentListAdapter(
					getApplicationContext(), result);
			listView.setAdapter(mAdapter);
			listView.setOnItemClickListener(SearchResultActivity.this);
			hideProgress();
			
			// Hides the keyboard 300 ms after results appear, using HIDE_NOT_ALWAYS.
			mEditText.postDelayed(new Runnable() {

				public void run() {
					InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}, 300);

		}

	}

	/**
	 * Header rows are ignored. Any other row opens ContentListActivity with the item's url, name,
	 * type and image url as extras.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		DataItem dataItem = (DataItem) mAdapter.getItem(position);
		if (!dataItem.isGroup()) {
			int type = dataItem.getType();
			Intent intent = new Intent(this, ContentListActivity.class);
			intent.putExtra("_url_", dataItem.getUrl());
			intent.putExtra("_title_", dataItem.getName());
			intent.putExtra("_type_", type);
			intent.putExtra("_image_url_", dataItem.getImageUrl());
			startActivity(intent);
		}
	}

}
