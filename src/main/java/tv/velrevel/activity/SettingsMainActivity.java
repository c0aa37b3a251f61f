/*
 * Shows the app's preference screen from R.xml.preference and keeps three summaries in step with
 * Config: download task count, download resolution and Sina Weibo binding. The first two get
 * change listeners when the screen is created, and the binding summary is refreshed in onResume.
 */
package tv.velrevel.activity;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import tv.velrevel.R;
import tv.velrevel.core.Config;

public class SettingsMainActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);

		ListPreference taskCount = (ListPreference) findPreference("setting_download_task_count");
		taskCount.setSummary(Config.getInstance().getDownloadTaskCount() + "");
		taskCount
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						taskCount.setSummary(newValue + "");
						// Returning true accepts the new value, so the framework stores it.
						return true;
					}
				});

		// Stored resolution values are 1-based positions in resolution_labels, so a stored value
		// of 2 shows labels[1].
		ListPreference resolution = (ListPreference) findPreference("setting_download_resolution");
		resolution.setSummary(getResources().getStringArray(
				R.array.resolution_labels)[Integer.valueOf(Config.getInstance()
				.getDownloadResolution()) - 1]);
		resolution
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						resolution.setSummary(getResources().getStringArray(
								R.array.resolution_labels)[Integer
								.valueOf((String) newValue) - 1]);
						return true;
					}
				});

	}

	@Override
	protected void onResume() {
		super.onResume();
		Preference weibo = findPreference("setting_bind_sina_weibo");
		// Runs on every resume, so the summary shows the current session state each time this
		// screen comes back into view.
		weibo.setSummary(Config.getInstance().isWeiboSessionValid() ? R.string.sina_weibo_bind
				: R.string.sina_weibo_unbind);
	}
}
