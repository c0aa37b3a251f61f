/*
 * Fills the details screen for a movie once its item is fetched: title, actor names, a play button
 * and a download button. The play button opens VideoPlayActivity with the current source, URL,
 * title and id. Download state is looked up by video id. A tap adds a download row and broadcasts
 * a request only when the current source URL is not stored yet.
 */
package tv.velrevel.activity;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;

import java.util.Map;

import tv.velrevel.R;
import tv.velrevel.dao.DownloadDao;

public class MovieDetailsActivity extends BaseDetailsActivity {
	
	@Override
	protected String getSource(Map<String, String> sources) {
		return sources.get("source");
	}

	@Override
	protected String getSourceUrl(Map<String, String> sources, String source) {
		// The URL comes from the "url" key whatever source is asked for.
		return sources.get("url");
	}
	
	@Override
	protected void onItemFetched() {
		super.onItemFetched();

		mCurrentTitle = mDataItem.getTitle();
		
		// 关闭下一条资源链接
		findViewById(R.id.nav_container).setVisibility(View.GONE);
					
		setTextViewText(R.id.people_label, getString(R.string.actor_label));
		setTextViewText(R.id.people_content, subNames(mDataItem.getActorList(), 3));
		
		setClickHandler(R.id.play_video, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MovieDetailsActivity.this, VideoPlayActivity.class);
				intent.putExtra("_type_", 2);
				intent.putExtra("_source_", mCurrentSource);
				intent.putExtra("_url_", mCurrentSourceUrl);
				intent.putExtra("_title_", mDataItem.getTitle());
				intent.putExtra("_id_", mDataItem.getIdInt());
				startActivity(intent);

			}
		});

		// 设置缓存按钮显示情况
		final Cursor c = DownloadDao.getInstance().getByVideoId(mDataItem.getIdInt());
		
		// The cursor is only needed for its row count, so it is closed in finally even if setting
		// up the views throws.
		try {
			// Any stored download for this video id shows the downloaded icon, and this branch
			// sets no click handler.
			if (c != null && c.getCount() > 0) {
				((ImageView) findViewById(R.id.download_video)).setImageResource(R.drawable.downloaded);
			} else {
				((ImageView) findViewById(R.id.download_video)).setImageResource(R.drawable.download_video);

				// These are read now, while mCurrentSource and mCurrentSourceUrl are read at click
				// time.
				final String title = mDataItem.getTitle();
				final String imageUrl = mDataItem.getSmallImage();
				final int videoId = mDataItem.getIdInt();
				final int type = mDataItem.getType();

				setClickHandler(R.id.download_video, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (checkSD()) {
							((ImageView) v).setImageResource(R.drawable.downloaded);
							
							// 查询是否已经存在
							if (!DownloadDao.getInstance().isExisted(mCurrentSourceUrl)) {
								// The returned row id is put in the broadcast to identify the new
								// download.
								long id = DownloadDao.getInstance().add(title, mCurrentSourceUrl, imageUrl,
										-1, videoId, type, mCurrentSource);

								Intent intent = new Intent("tv.velrevel.ACTION_REQUEST_DOWNLOAD");
								intent.putExtra("_id_", id);
								sendBroadcast(intent);
							}
						}
					}
				});
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		// The main content appears only after all the fields above are set.
		findViewById(R.id.main_container).setVisibility(View.VISIBLE);
	}
}
