/*
 * First-run screen. onCreate starts SuggestBoardFetcher, which shows a blocking progress dialog,
 * loads the suggested boards from ContentManager off the main thread and fills the list when it
 * finishes. The title bar has no back button; its right-hand text opens HomeActivity and finishes
 * this screen, so the back key does not return here.
 */
package tv.velrevel.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import tv.velrevel.R;
import tv.velrevel.adapter.ContentListAdapter;
import tv.velrevel.core.ContentManager;
import tv.velrevel.parse.ContentParser;

/**
 * 首次启动引导页面: the suggested boards with subscribe toggles, and a title-bar button that goes
 * on to the home screen.
 */
public class FirstInstallBoardActivity extends BaseActivity {

	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.recommend_board);
		setContentView(R.layout.content_list);

		mListView = (ListView) findViewById(R.id.list);
		TextView emptyMsg = (TextView) findViewById(R.id.emptyMessage);
		emptyMsg.setText(R.string.no_video);
		ActivityHelper.setListViewDivider(mListView);

		new SuggestBoardFetcher().execute();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		ActivityHelper.hideTitleBarLeftButton(this);
		ActivityHelper.setupTitleBarRightText(this, getString(R.string.finish), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(FirstInstallBoardActivity.this, HomeActivity.class));
				// Finishing this screen removes it from the back stack below the home screen.
				finish();
			}
		});
	}

	class SuggestBoardFetcher extends AsyncTask<Void, Void, ContentParser> {

		@Override
		protected void onPreExecute() {
			showProgress(getString(R.string.show_in_progress));
		}

		@Override
		protected ContentParser doInBackground(Void... params) {
			// Runs off the main thread; the result goes to onPostExecute unchanged.
			return ContentManager.getInstance().getSuggestBoard();
		}

		@Override
		protected void onPostExecute(ContentParser parser) {
			// Each row's indicator subscribes or unsubscribes through BoardAddListener.
			mListView.setAdapter(new ContentListAdapter(FirstInstallBoardActivity.this, parser, null));
			// The empty view is set only after the result arrives, so the no_video message does
			// not show while loading.
			mListView.setEmptyView(findViewById(R.id.empty));
			hideProgress();
		}
	}
}
