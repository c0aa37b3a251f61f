/*
 * Shows the offline download queue and talks to the download service only through broadcasts. Taps
 * send pause, resume or stop requests, and the service's progress and state broadcasts update the
 * matching row in place. Rows are DownloadListItemView objects that refresh builds from
 * DownloadDao and keeps in mItemViews, and the adapter hands those views to the list directly.
 * Edit mode is a flag that changes the title bar and is passed to each row on the next rebuild.
 * Single delete and clear-all both go through ClearDownloadContentActivity.
 */
package tv.velrevel.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.velrevel.R;
import tv.velrevel.core.Config;
import tv.velrevel.dao.DownloadDao;
import tv.velrevel.parse.DataItem;
import tv.velrevel.view.DownloadListItemView;

/**
 * 离线缓存列表: one row a download with its progress and state. A tap pauses, resumes or plays;
 * edit mode shows the delete marks and the clear-all button.
 */
public class DownloadListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		DownloadListItemView.onDeleteDownloadListener {

	/**
	 * Request code for the clear-all confirmation screen; onActivityResult matches on it.
	 */
	private static final int REQUEST_CLEAR_ALL = 1;

	private ListView mListView;
	private DownloadAdapter mAdapter;
	/**
	 * Whenever the list is not empty, index 0 is the tips row and the download rows follow in
	 * cursor order. A list position therefore maps straight to its view.
	 */
	private List<DownloadListItemView> mItemViews = new ArrayList<DownloadListItemView>();
	private boolean mEditMode;
	private DownloadReciver mDownloadReciver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.download);
		setContentView(R.layout.download_list);

		mListView = (ListView) findViewById(R.id.list);
		TextView emptyMsg = (TextView) findViewById(R.id.emptyMessage);
		emptyMsg.setText(R.string.no_downloaded);
		// The empty view appears only when the table has no downloads, because in that case
		// refresh does not add the tips row either.
		mListView.setEmptyView(findViewById(R.id.empty));
		mListView.setOnItemClickListener(this);
		ActivityHelper.setListViewDivider(mListView);

		mAdapter = new DownloadAdapter();
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Replaces the default title bar that BaseActivity sets up in its onPostCreate, so it must
		// run after super.
		updateTitleBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is reloaded on every return because the receiver is not registered while
		// paused, so changes made in that time arrived as no broadcast.
		refresh();

		mDownloadReciver = new DownloadReciver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("tv.velrevel.ACTION_DOWNLOAD_PROGRESS");
		filter.addAction("tv.velrevel.ACTION_DOWNLOAD_FINISH");
		// A new receiver is made on each resume, paired with the unregister in onPause.
		registerReceiver(mDownloadReciver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mDownloadReciver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The rows are gone: stop what still runs. onResume rebuilds the list.
		if (requestCode == REQUEST_CLEAR_ALL && resultCode == RESULT_OK) {
			// Sent only on RESULT_OK, so a cancelled confirmation changes nothing.
			sendBroadcast(new Intent("tv.velrevel.ACTION_REQUEST_STOP_DOWNLOAD_ALL"));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves edit mode first.
		if (keyCode == KeyEvent.KEYCODE_BACK && mEditMode) {
			setEditMode(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setEditMode(boolean editMode) {
		mEditMode = editMode;
		// refresh rebuilds every row so that each view gets the new edit flag. Updating only the
		// title bar would leave the old rows in the previous mode.
		updateTitleBar();
		refresh();
	}

	/**
	 * Normal: back, and the clear icon for edit mode. Edit mode: back leaves it, and the right
	 * text clears every download.
	 */
	private void updateTitleBar() {
		if (mEditMode) {
			ActivityHelper.setupTitleBarLeftButton(this, R.drawable.back, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setEditMode(false);
				}
			});
			ActivityHelper.setupTitleBarRightText(this, getString(R.string.clear_all), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DownloadListActivity.this, ClearDownloadContentActivity.class);
					// Clear-all passes _flags_ 0 and no _id_. onDelete passes 2 together with _id_
					// and _silent_.
					intent.putExtra("_flags_", 0);
					// Started for a result so that onActivityResult can stop the running downloads
					// once the user confirms.
					startActivityForResult(intent, REQUEST_CLEAR_ALL);
				}
			});
		} else {
			ActivityHelper.setupTitleBarLeftButton(this, R.drawable.back, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			ActivityHelper.setupTitleBarRightButton(this, R.drawable.clear, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setEditMode(true);
				}
			});
		}
	}

	/**
	 * Rebuilds the rows from t_download: the tips row first, then one row a download.
	 */
	private void refresh() {
		// Drops the old views. The notify call at the end makes the list pick up the new ones.
		mItemViews.clear();
		Cursor c = DownloadDao.getInstance().getAll();
		try {
			while (c != null && c.moveToNext()) {
				// Added only before the first download row, so an empty table gives an empty list
				// and the empty view shows.
				if (mItemViews.isEmpty()) {
					DataItem tips = new DataItem();
					tips.put("isTips", 1);
					// The tips row gets no listener and no edit mode, and the adapter keeps it
					// disabled.
					tips.put("id", -1);
					tips.put("name", getString(R.string.download_tips));
					DownloadListItemView tipsView = new DownloadListItemView(this);
					tipsView.init(tips, false, null);
					mItemViews.add(tipsView);
				}
				DataItem data = new DataItem();
				// Columns are read by position in t_download order: 0 is the id, 1 the state, 2
				// the title, 3 the image, 4 the download URL, 5 and 6 the total and downloaded
				// lengths, and 9 the episode number.
				data.put("id", c.getLong(0));
				data.put("state", c.getInt(1));
				data.put("name", c.getString(2));
				data.put("imageURL", c.getString(3));
				data.put("download_url", c.getString(4));
				data.put("totalLength", c.getInt(5));
				data.put("downloadLength", c.getInt(6));
				data.put("serial", c.getInt(9));
				DownloadListItemView view = new DownloadListItemView(this);
				view.init(data, mEditMode, this);
				mItemViews.add(view);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// Runs after the cursor is closed; each row keeps the values in its own DataItem.
		mAdapter.notifyDataSetChanged();
	}

	private DownloadListItemView findItemView(long id) {
		// The tips row (position 0) has no download behind it.
		for (int i = 1; i < mItemViews.size(); i++) {
			DownloadListItemView view = mItemViews.get(i);
			// A linear search. It returns null for an id with no row, such as a download added
			// since the last refresh.
			if (view.getDownloadId() == id) {
				return view;
			}
		}
		return null;
	}

	/**
	 * Stops the download, then clears its files and rows without asking.
	 */
	@Override
	public void onDelete(long id) {
		Intent stopIntent = new Intent("tv.velrevel.ACTION_REQUEST_STOP_DOWNLOAD");
		stopIntent.putExtra("_id_", id);
		sendBroadcast(stopIntent);

		Intent intent = new Intent(this, ClearDownloadContentActivity.class);
		// _flags_ 2 together with _id_ selects a single download. The next onResume calls refresh,
		// which drops the deleted row.
		intent.putExtra("_flags_", 2);
		intent.putExtra("_id_", id);
		intent.putExtra("_silent_", true);
		startActivity(intent);
	}

	/**
	 * Running or waiting: pause. Paused or failed: resume. Finished: play from disk.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long rowId) {
		// In edit mode, taps on a row are ignored because deletion goes through the row's
		// listener. Position 0 is the tips row.
		if (mEditMode || position == 0) {
			return;
		}
		long id = mItemViews.get(position).getDownloadId();
		// The state is read from the table rather than from the row view, so it is current even if
		// a broadcast was missed. A state other than 0, 1, 2, 4 or 5 leaves the tap with no
		// effect.
		int state = DownloadDao.getInstance().getState(id);
		if (state == 2 || state == 5) {
			Intent intent = new Intent("tv.velrevel.ACTION_REQUEST_PAUSE_DOWNLOAD");
			intent.putExtra("_id_", id);
			sendBroadcast(intent);
		} else if (state == 0 || state == 4) {
			// Resuming needs mounted external storage; otherwise checkSD shows a toast and no
			// request is sent.
			if (checkSD()) {
				Intent intent = new Intent("tv.velrevel.ACTION_REQUEST_RESUME_DOWNLOAD");
				intent.putExtra("_id_", id);
				sendBroadcast(intent);
			}
		} else if (state == 1) {
			Cursor c = DownloadDao.getInstance().getById(id);
			try {
				if (c != null && c.moveToNext()) {
					Intent intent = new Intent(this, VideoPlayActivity.class);
					// Column 8 holds videoUrl. The title is built from column 2 (the title) and
					// column 9 (the episode number) through getSerialTitle.
					intent.putExtra("_url_", c.getString(8));
					intent.putExtra("_title_", Config.getInstance().getSerialTitle(c.getString(2), c.getInt(9)));
					startActivity(intent);
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
	}

	class DownloadAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mItemViews.size();
		}

		@Override
		public Object getItem(int position) {
			return mItemViews.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Disables the tips row, so it neither highlights nor reaches onItemClick.
			return position != 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are built ahead of time in refresh, so convertView is ignored and each position
			// returns its own view.
			return mItemViews.get(position);
		}
	}

	/**
	 * Progress carries _id_, _size_ and _total_; a state change (ACTION_DOWNLOAD_FINISH) carries
	 * _id_ and _state_.
	 */
	class DownloadReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for ids that have no row are dropped, and so are broadcasts without _id_,
			// which default to -1.
			DownloadListItemView view = findItemView(intent.getLongExtra("_id_", -1));
			if (view == null) {
				return;
			}
			if ("tv.velrevel.ACTION_DOWNLOAD_PROGRESS".equals(intent.getAction())) {
				view.onReciveProgressUpdated(intent.getIntExtra("_size_", 0), intent.getIntExtra("_total_", 0));
			} else {
				// Any action other than progress is treated as a state change. A missing _state_
				// passes -1.
				view.updateState(intent.getIntExtra("_state_", -1));
			}
		}
	}
}
