/*
 * Lists log entries from LogDao in a ListView. The title bar's left button reloads the list; the
 * right button deletes every entry, then reloads. Each reload swaps in a new cursor and adapter.
 */
package tv.velrevel.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import tv.velrevel.R;
import tv.velrevel.adapter.LogAdapter;
import tv.velrevel.dao.LogDao;

public class LogActivity extends BaseActivity {

	private ListView mListView;
	private LogAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.log_list);

		mListView = (ListView) findViewById(R.id.list);

		refresh();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		ActivityHelper.setupTitleBarLeftButton(this, R.drawable.refresh, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		
		ActivityHelper.setupTitleBarRightButton(this, R.drawable.clear, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Deleting before the reload means the fresh cursor no longer holds the cleared
				// rows.
				LogDao.getInstance().deleteAll();
				refresh();
			}
		});
	}

	private void refresh() {
		Cursor c = LogDao.getInstance().getAll();
		// The activity manages this cursor through its lifecycle; the one it replaces is let go
		// and closed.
		startManagingCursor(c);
		// Null on the first call from onCreate, when there is no earlier cursor to release.
		if (mAdapter != null) {
			stopManagingCursor(mAdapter.getCursor());
			mAdapter.getCursor().close();
		}
		mAdapter = new LogAdapter(this, c);
		mListView.setAdapter(mAdapter);
	}

}
