/*
 * Hosts SettingsMainActivity as the only tab of a tab host whose tab strip is hidden, so the
 * screen shows just that activity's content.
 */
package tv.velrevel.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import tv.velrevel.R;

public class SettingsActivity extends TabActivity {
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        getTabHost().addTab(getTabHost().newTabSpec("Main").setIndicator("Main").
                setContent(new Intent(this, SettingsMainActivity.class))
                );

        getTabWidget().setVisibility(View.GONE);
    }

     @Override
    protected void onPostCreate(Bundle icicle) {
        super.onPostCreate(icicle);
        ActivityHelper.initTitleBar(SettingsActivity.this, null);
        ActivityHelper.hideTitleBarRightButton(SettingsActivity.this);
        ActivityHelper.hideAds(this);
    }
}
