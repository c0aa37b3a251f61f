/*
 * Shows a small untitled share prompt for a board with a checkbox that starts checked. Pressing
 * the share button shares only while the box is checked, and the prompt closes either way. The
 * name, image URL and video URL arrive as intent extras and reach the base class through the three
 * getter overrides.
 */
package tv.velrevel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import tv.velrevel.R;

public class BoardShareActivity extends BaseActivity {

	private ImageView mShareCheckBox;
	private boolean mChecked = true;

	private String mName;
	private String mImageUrl;
	private String mVideoUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, so this call comes before the
		// layout is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.board_share);

		Intent intent = getIntent();
		mName = intent.getStringExtra("_name_");
		mImageUrl = intent.getStringExtra("_image_url_");
		mVideoUrl = intent.getStringExtra("_video_url_");

		mShareCheckBox = (ImageView) findViewById(R.id.shareCheckBox);
		mShareCheckBox
				.setImageResource(mChecked ? R.drawable.cb_dark_on : R.drawable.cb_dark_off);

		mShareCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mChecked = !mChecked;
				mShareCheckBox
				.setImageResource(mChecked ? R.drawable.cb_dark_on : R.drawable.cb_dark_off);
			}

		});

		Button shareBtn = (Button) findViewById(R.id.shareBtn);
		shareBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mChecked) {
					// The inherited flag is set before sendWx is called.
					mShareToWxGroup=true;
					sendWx();
					logEvent("weibo_share_from_share");
				}
				// The prompt closes whether or not anything was shared.
				finish();
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result that returns to this screen closes it after the base class has handled that
		// result.
		finish();
	}

	@Override
	protected String getVideoTitle() {
		return mName;
	}

	@Override
	protected String getShareImageUrl() {
		return mImageUrl;
	}

	@Override
	protected String getShareVideoUrl() {
		return mVideoUrl;
	}

}
