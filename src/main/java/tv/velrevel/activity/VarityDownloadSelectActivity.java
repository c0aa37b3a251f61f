/*
 * Lists one download button per episode of a variety show, built from the JSON list and show
 * details passed in the intent. When checkSD passes, a tap records the episode in DownloadDao and
 * broadcasts tv.velrevel.ACTION_REQUEST_DOWNLOAD with the new row's id. Episodes already present
 * in the DAO start disabled.
 */
package tv.velrevel.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.List;
import java.util.Map;

import tv.velrevel.R;
import tv.velrevel.dao.DownloadDao;
import tv.velrevel.parse.DataItem;

public class VarityDownloadSelectActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_select);

		String urlList = getIntent().getStringExtra("_url_list_");
		// Missing id or type extras default to -1.
		final int videoId = getIntent().getIntExtra("_id_", -1);
		final int type = getIntent().getIntExtra("_type_", -1);
		final String imageUrl = getIntent().getStringExtra("_image_url_");
		final String source = getIntent().getStringExtra("_source_");

		LinearLayout seriesButtonList = (LinearLayout) findViewById(R.id.series_btn_container);
		seriesButtonList.removeAllViews();

		List<Map<String, String>> list = JSON.parseObject(urlList,
				new TypeReference<List<Map<String, String>>>() {
				});

		for (Map<String, String> map : list) {
			DataItem item = new DataItem(map);
			ViewGroup v = (ViewGroup) getLayoutInflater().inflate(
					R.layout.variity_play_item, null);
			// Each inflated row's button is taken as its first child.
			Button btn = (Button) v.getChildAt(0);
			final String title = item.getTitle();
			btn.setText(title);
			final String url = item.getIdentityUrl();
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (checkSD()) {
						// The button is disabled before the row is added, so further taps on it
						// cannot add the same episode again.
						v.setEnabled(false);
						v.setBackgroundColor(Color.LTGRAY);
						long id = DownloadDao.getInstance().add(title, url,
								imageUrl, -1, videoId, type, source);
						Intent intent = new Intent(
								"tv.velrevel.ACTION_REQUEST_DOWNLOAD");
						intent.putExtra("_id_", id);
						sendBroadcast(intent);
					}
				}
			});

			// disable the button if this episode is already in the download list
			Cursor c = DownloadDao.getInstance().getByVideoUrl(
					item.getIdentityUrl());
			// The cursor is closed in finally even if counting throws; a null cursor counts as not
			// yet added.
			try {
				if (c != null && c.getCount() > 0) {
					btn.setEnabled(false);
					btn.setBackgroundColor(Color.LTGRAY);
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}

			seriesButtonList.addView(v);
		}

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ActivityHelper.hideTitleBarRightButton(this);
		hideAds();
	}
}
