/*
 * Checks the settings tab: the download task count and resolution preferences, the Weibo binding
 * summary, and the toast shown when the network is down. openSettings reaches the settings host
 * from home, then builds SettingsMainActivity on its own with an ActivityController. click and
 * bindWeibo use that controller to pause and resume the screen around the activity a preference
 * opens. choose and click find a preference's row by comparing the list item with findPreference
 * by identity.
 */
package tv.velrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tv.velrevel.activity.SettingsMainActivity;
import tv.velrevel.core.Config;
import tv.velrevel.core.DownloadService;
import tv.velrevel.dao.LogDao;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** The settings show task count and resolution; a change updates the summary and reaches DownloadService. */
	@Test
	public void taskCountAndResolutionChangeReachDownloadService() throws Exception {
		// The settings list is built by a controller of the test's own, so its lifecycle can be
		// driven by hand.
		ActivityController<SettingsMainActivity> settings = openSettings();
		// Android runs the service home started
		Robolectric.buildService(DownloadService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
		PreferenceActivity main = settings.get();
		// Defaults before any change: five tasks and 标清.
		assertEquals("5", summary(main, "setting_download_task_count"));
		assertEquals("标清", summary(main, "setting_download_resolution"));

		choose(main, "setting_download_task_count", "2");
		choose(main, "setting_download_resolution", "超清");
		assertEquals("2", summary(main, "setting_download_task_count"));
		assertEquals("超清", summary(main, "setting_download_resolution"));
		// the next download asks for it, and the settings opened again show it
		assertEquals("3", Config.getInstance().getDownloadResolution());
		assertEquals("超清", summary(Robolectric.buildActivity(SettingsMainActivity.class).setup().get(), "setting_download_resolution"));
		// DownloadService logs each task count change it receives
		try (Cursor log = LogDao.getInstance().getAll()) {
			while (log.moveToNext() && !log.getString(3).equals("DownloadReciver")) {
			}
			assertEquals("Download task changed,old:0,2", log.getString(2));
		}
	}

	/** Cancelling the Weibo sign-in leaves the summary unbound, allowing makes it bound; bound, no sign-in is asked. */
	@Test
	public void weiboBindingSummary() throws Exception {
		ActivityController<SettingsMainActivity> settings = openSettings();
		assertEquals("未绑定", summary(settings.get(), "setting_bind_sina_weibo"));
		// Cancelling the sign-in dialog leaves the summary at 未绑定; allowing it makes it 已绑定.
		bindWeibo(settings, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("未绑定", summary(settings.get(), "setting_bind_sina_weibo"));
		AlertDialog signIn = bindWeibo(settings, AlertDialog.BUTTON_POSITIVE);
		assertEquals("已绑定", summary(settings.get(), "setting_bind_sina_weibo"));

		// Once bound, the bind screen finishes at once with a 已绑定 toast and asks nothing: the
		// latest dialog is still the sign-in from before.
		Activity bind = click(settings, "setting_bind_sina_weibo");
		assertTrue(bind.isFinishing());
		assertEquals(signIn, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("已绑定", ShadowToast.getTextOfLatestToast());
	}

	/** A screen opened while the network is down toasts that it is down. */
	@Test
	public void screenWithoutNetworkToasts() throws Exception {
		Activity home = AppRunner.home();
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every network is marked disconnected and none is active, so any check the app makes sees
		// no network; the broadcast and settle let its receivers run.
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppRunner.settle();
		// Opening the content center from the add button is what shows the toast.
		home.findViewById(R.id.addBtn).performClick();
		AppRunner.follow(home);
		assertEquals("网络不可用，请检查网络连接", ShadowToast.getTextOfLatestToast());
	}

	private static ActivityController<SettingsMainActivity> openSettings() throws Exception {
		Activity home = AppRunner.home();
		home.findViewById(R.id.settingsBtn).performClick();
		Activity host = AppRunner.follow(home);
		// a TabActivity shows no tab content under Robolectric: the tab's activity runs by itself
		ActivityController<SettingsMainActivity> settings = Robolectric
				.buildActivity(SettingsMainActivity.class, new Intent(host, SettingsMainActivity.class)).setup();
		AppRunner.settle();
		return settings;
	}

	private static String summary(PreferenceActivity settings, String key) {
		return String.valueOf(settings.findPreference(key).getSummary());
	}

	/**
	 * Taps the preference's row, then in the list dialog it opens taps the entry whose text equals
	 * entry; the settle after each tap lets the change reach the summary and the listeners.
	 */
	private static void choose(PreferenceActivity settings, String key, String entry) throws Exception {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == settings.findPreference(key)) {
				list.performItemClick(list.getChildAt(i), i, i);
			}
		}
		AppRunner.settle();
		ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			if (entry.equals(entries.getItemAtPosition(i))) {
				entries.performItemClick(entries.getChildAt(i), i, i);
			}
		}
		AppRunner.settle();
	}

	/** Opens the preference's screen as Android does: this one pauses, the next starts. */
	private static Activity click(ActivityController<SettingsMainActivity> settings, String key) throws Exception {
		settings.pause();
		ListView list = settings.get().getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == settings.get().findPreference(key)) {
				list.performItemClick(list.getChildAt(i), i, i);
			}
		}
		// The follow gives the bind activity the preference click started.
		return AppRunner.follow(settings.get());
	}

	/**
	 * Opens the bind screen, presses the given button on its sign-in dialog and checks that the
	 * screen finishes either way. The settings screen is then resumed, as on return from the bind
	 * screen, before the summary is read.
	 */
	private static AlertDialog bindWeibo(ActivityController<SettingsMainActivity> settings, int button) throws Exception {
		Activity bind = click(settings, "setting_bind_sina_weibo");
		AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
		signIn.getButton(button).performClick();
		AppRunner.settle();
		assertTrue(bind.isFinishing());
		AppRunner.follow(bind);
		settings.resume();
		return signIn;
	}
}
