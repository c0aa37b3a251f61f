/*
 * Shows a title and a block of text passed in the "_title_" and "_content_" extras, hides the ad
 * container, and hides the title bar's right button once base setup has run.
 */
package tv.velrevel.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import tv.velrevel.R;

public class IntroActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.intro);
        
        TextView infoView = (TextView) findViewById(R.id.info);
        infoView.setText(getIntent().getStringExtra("_content_"));
        setTitle(getIntent().getStringExtra("_title_"));
        
        // 关闭广告
        findViewById(R.id.adsContainer).setVisibility(View.GONE);
        
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		ActivityHelper.hideTitleBarRightButton(this);
	}
}
