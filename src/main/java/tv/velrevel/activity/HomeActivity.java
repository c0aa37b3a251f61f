/*
 * Hosts the home screen: a paged board view with a dot indicator, buttons that open other screens,
 * and an edit mode switched by the edit, finish and back keys. onCreate sets up the image loader,
 * analytics, update check and Config, then either builds the home layout and starts
 * DownloadService or, on a first start, opens FirstInstallBoardActivity and finishes. Each refresh
 * builds a new BoardPagedAdapter from mEditMode and returns to the page kept in mCurrentPage.
 * Refreshes run on every resume and on a refresh-home broadcast received while resumed.
 */
package tv.velrevel.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.adsmogo.adview.AdsMogoLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import tv.velrevel.R;
import tv.velrevel.adapter.BoardPagedAdapter;
import tv.velrevel.core.Config;
import tv.velrevel.core.DownloadService;
import tv.velrevel.dao.BaseDao;
import tv.velrevel.parse.DataItem;
import tv.velrevel.view.PageIndicator;
import tv.velrevel.view.PagedView;

/**
 * 主页面
 * 
 */
public class HomeActivity extends Activity implements View.OnClickListener, BoardPagedAdapter.OnBoardClickListener {

	private PagedView mPagedView;
	private PageIndicator mPageIndicator;
	/**
	 * Last page shown, or -1 before any page is recorded; kept so a rebuilt adapter reopens the
	 * same page.
	 */
	private int mCurrentPage = -1;
	/**
	 * Read by refresh when building the adapter, and used to ignore board clicks while editing.
	 */
	private boolean mEditMode;
	/**
	 * A new instance is created on each resume and unregistered on pause.
	 */
	private RefreshHomeReciver mRefreshHomeReciver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 读取初始化图片配置
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_video_thumb_imager)
				.showImageForEmptyUri(R.drawable.default_video_thumb_imager)
				.showImageOnFail(R.drawable.default_video_thumb_imager).cacheOnDisc().build();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.enableLogging().defaultDisplayImageOptions(options).build();

		// The shared loader is configured here, before any view is created, so later loads use the
		// stub image for loading, empty URI and failure, with disc caching.
		ImageLoader.getInstance().init(config);
		
		MobclickAgent.setAutoLocation(false);
		MobclickAgent.onError(this);
		UmengUpdateAgent.update(this);
		// Config must be initialized before the flag checks below read it.
		Config.getInstance().init(getApplicationContext());

		if (!Config.getInstance().isInitialized()) {
			Config.getInstance().setInitialized(true);
		}

		// 第一次启动显示引导页面
		if (!Config.getInstance().isAppFirstTimeStart()) {
			setContentView(R.layout.home);

			mPageIndicator = (PageIndicator) findViewById(R.id.pageIndicator);
			mPageIndicator.setDotSpacing(10);

			mPagedView = (PagedView) findViewById(R.id.pagedView);
			mPagedView.setOnPageChangeListener(mOnPagedViewChangedListener);

			int[] buttonList = { R.id.finishBtn, R.id.settingsBtn, R.id.addBtn, R.id.offlineDownloadsBtn, R.id.editBtn };
			for (int id : buttonList) {
				findViewById(id).setOnClickListener(this);
			}

			startService(new Intent(this, DownloadService.class));
			
			// 微信注册
			WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WEIXIN_APP_ID").registerApp("YOUR_WEIXIN_APP_ID");
		} else {
			startActivity(new Intent(HomeActivity.this, FirstInstallBoardActivity.class));
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (Config.getInstance().isInitialized()) {
			// This also runs after the first-start redirect finishes, so later launches open the
			// home layout.
			Config.getInstance().setAppFirstTimeStart(false);
		}

		AdsMogoLayout.clear();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.board_share, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		startActivity(new Intent(HomeActivity.this, LogActivity.class));
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back press is only tracked on key down, so onKeyUp can choose between leaving edit
		// mode and the default back behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			event.startTracking();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
			// Outside edit mode the key falls through to the default handling.
			if (mEditMode) {
				mEditMode = false;
				refresh();
				toggleEditMode();
				return true;
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();

		refresh();

		// Paired with the unregister in onPause, so broadcast refreshes arrive only while the
		// screen is in the foreground.
		mRefreshHomeReciver = new RefreshHomeReciver();

		registerReceiver(mRefreshHomeReciver, new IntentFilter("tv.velrevel.ACTION_REFRESH_HOME"));
		
		BaseDao.checkNull(getApplicationContext());
	}

	@Override
	protected void onPause() {
		super.onPause();

		unregisterReceiver(mRefreshHomeReciver);
		
		System.gc();
	}

	private void refresh() {
		BoardPagedAdapter adapter = new BoardPagedAdapter(this, mEditMode);
		adapter.setOnBoardClickListener(this);
		mPageIndicator.setDotCount(adapter.getCount());
		mPagedView.setAdapter(adapter);

		// Clamp when the board now has fewer pages; e.g. mCurrentPage 3 with 3 pages becomes 2.
		if (mCurrentPage >= adapter.getCount()) {
			mCurrentPage = adapter.getCount() - 1;
		}

		if (mCurrentPage != mPagedView.getCurrentPage()) {
			mPagedView.scrollToPage(mCurrentPage);
		}
		
		// The indicator and mCurrentPage follow whatever page the view actually ends on.
		setActivePage(mPagedView.getCurrentPage());
	}

	private void setActivePage(int page) {
		mPageIndicator.setActiveDot(page);
		mCurrentPage = page;
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.finishBtn:
			// The mode is set before refresh so the new adapter is built for it, then the buttons
			// are switched.
			mEditMode = false;
			refresh();
			toggleEditMode();
			break;
		case R.id.addBtn:
			startActivity(new Intent(HomeActivity.this, ContentCenterActivity.class));
			this.overridePendingTransition(R.anim.slide_in_bottom, android.R.anim.fade_out);

			break;
		case R.id.offlineDownloadsBtn:
			startActivity(new Intent(HomeActivity.this, DownloadListActivity.class));
			this.overridePendingTransition(R.anim.slide_in_bottom, android.R.anim.fade_out);
			break;
		case R.id.editBtn:
			mEditMode = true;
			refresh();
			toggleEditMode();
			break;
		case R.id.settingsBtn:
			startActivity(new Intent(HomeActivity.this, SettingsActivity.class));
			this.overridePendingTransition(R.anim.slide_in_bottom, android.R.anim.fade_out);
			break;
		}
	}

	private void toggleEditMode() {
		int[] buttonList = { R.id.settingsBtn, R.id.addBtn, R.id.offlineDownloadsBtn, R.id.editBtn };

		for (int id : buttonList) {
			// Edit mode hides these four and shows only the finish button; leaving it does the
			// reverse.
			findViewById(id).setVisibility(mEditMode ? View.GONE : View.VISIBLE);
		}
		findViewById(R.id.finishBtn).setVisibility(mEditMode ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onBoardClick(DataItem data) {
		// Board clicks are ignored while editing.
		if (!mEditMode) {
			ActivityHelper.handleItemClick(this, data);
		}
	}

	private PagedView.OnPagedViewChangeListener mOnPagedViewChangedListener = new PagedView.OnPagedViewChangeListener() {

		@Override
		public void onStopTracking(PagedView pagedView) {

		}

		@Override
		public void onStartTracking(PagedView pagedView) {

		}

		@Override
		public void onPageChanged(PagedView pagedView, int previousPage, int newPage) {
			// Keeps mCurrentPage in step with swipes so the next refresh returns to this page.
			setActivePage(newPage);
		}
	};

	class RefreshHomeReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Rebuilds the board when another component sends the refresh-home action.
			refresh();
		}

	}
}
