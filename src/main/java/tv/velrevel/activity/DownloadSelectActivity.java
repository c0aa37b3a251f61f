/*
 * Lets the user queue single episodes of a series for download. The intent carries the episode
 * URLs and the series details. ActivityHelper builds one button for each episode and calls back in
 * two places: onButtonInflated greys out episodes that already have a download row, and
 * onSeriesSelected adds a row and asks the download service by broadcast to start it.
 */
package tv.velrevel.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import tv.velrevel.R;
import tv.velrevel.dao.DownloadDao;

/**
 * Episode choice for downloading a series: one numbered button an episode; episodes already in
 * the download table are greyed out.
 */
public class DownloadSelectActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_select);

		// The episode URLs, one a line, as the details screen holds them.
		final String[] urlList = getIntent().getStringExtra("_series_").split("\n");
		// Without _size_, the count passed on is the number of URL lines.
		int size = getIntent().getIntExtra("_size_", urlList.length);
		final String title = getIntent().getStringExtra("_title_");
		final int videoId = getIntent().getIntExtra("_id_", -1);
		final int type = getIntent().getIntExtra("_type_", -1);
		final String imageUrl = getIntent().getStringExtra("_image_url_");
		final String source = getIntent().getStringExtra("_source_");

		ActivityHelper.inflateSeriesButtonList(this, urlList, 1, size, new ActivityHelper.SeriesButtonListener() {

			@Override
			public boolean onSeriesSelected(View v, int index) {
				if (!checkSD()) {
					return true;
				}
				v.setBackgroundColor(Color.LTGRAY);
				// The buttons count from 1, so episode n uses urlList[n - 1]. The id of the new
				// row goes into the broadcast.
				long id = DownloadDao.getInstance().add(title, urlList[index - 1], imageUrl, index, videoId, type,
						source);
				Intent intent = new Intent("tv.velrevel.ACTION_REQUEST_DOWNLOAD");
				intent.putExtra("_id_", id);
				sendBroadcast(intent);
				// The button stays disabled, so the episode is queued once.
				return false;
			}

			@Override
			public void onButtonInflated(Button v, String url) {
				Cursor c = DownloadDao.getInstance().getByVideoUrl(url);
				try {
					// Any row with this video URL disables the button, whatever its state and
					// whichever screen queued it.
					if (c != null && c.getCount() > 0) {
						v.setEnabled(false);
						v.setBackgroundColor(Color.LTGRAY);
					}
				} finally {
					if (c != null) {
						c.close();
					}
				}
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ActivityHelper.hideTitleBarRightButton(this);
		hideAds();
	}
}
