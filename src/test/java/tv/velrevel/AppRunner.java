/*
 * Helpers that drive app screens through Robolectric the way a user reaches them. boot resets
 * static state and sets up the content server, a WIFI network and mounted storage. start builds an
 * activity and runs it through its lifecycle. follow starts whatever an activity last started and
 * destroys the old activity if it finished. settle pumps the main looper until it stays idle.
 * CONTROLLERS maps each started activity to its controller so follow can later take a finished one
 * down. Tests should call boot first, directly or through home, because the static fields it
 * clears otherwise carry over between tests.
 */
package tv.velrevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import tv.velrevel.activity.HomeActivity;
import tv.velrevel.parse.DataItem;

import stub.server.ContentServer;

/**
 * Runs the app as Android would inside Robolectric: a fresh process state, the content stand-in, the network
 * broadcast, activities started from their intents and the main thread run until the screen settles.
 */
public final class AppRunner {

	/**
	 * Pairs of class name and static field that boot sets to null by reflection, so each test
	 * starts without instances left by an earlier test. A renamed field makes boot throw
	 * NoSuchFieldException.
	 */
	private static final String[][] SINGLETONS = {
			{ "tv.velrevel.core.Config", "sInstance" }, { "tv.velrevel.core.ContentManager", "sInstance" },
			{ "tv.velrevel.core.GlobalState", "sInstance" }, { "tv.velrevel.dao.BaseDao", "dbHelper" },
			{ "tv.velrevel.dao.BaseDao", "appContext" }, { "tv.velrevel.dao.BoardDao", "sInstance" },
			{ "tv.velrevel.dao.DownloadDao", "sInstance" }, { "tv.velrevel.dao.DownloadRecordDao", "sInstance" },
			{ "tv.velrevel.dao.DownloadSectionDao", "sInstance" }, { "tv.velrevel.dao.LogDao", "sInstance" },
			{ "tv.velrevel.util.HzToPy", "mContext" }, { "tv.velrevel.util.PinyinComparator", "mHz2Py" } };

	/**
	 * Filled by start, read by follow and cleared by boot.
	 */
	private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<Activity, ActivityController<?>>();

	private AppRunner() {
	}

	/** A new process: no singleton of an earlier test, the content stand-in up, the network connected, the SD card in. */
	public static Application boot() throws Exception {
		for (String[] s : SINGLETONS) {
			Field f = Class.forName(s[0]).getDeclaredField(s[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		CONTROLLERS.clear();
		// The ImageLoader singleton outlives a test, so an initialised one is destroyed and the
		// app can initialise it afresh.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
		// Requests recorded by WXAPIFactory in earlier tests are dropped, so a test can read index
		// 0 as its own first request.
		WXAPIFactory.sentRequests().clear();
		ContentServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// the device is on WIFI, and Android says so with a sticky broadcast
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		// Sets each network's type-name field by reflection, so code reading getTypeName sees WIFI
		// for the wifi network and MOBILE for the others.
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the SD card is in
		return app;
	}

	/** Boots and starts the app from its launcher icon, going on from the first-start screen to home. */
	public static HomeActivity home() throws Exception {
		boot();
		// The launcher activity forwards to another screen, so follow starts the one it opened,
		// the first-start screen.
		Activity first = follow(start(launcherIntent()));
		first.findViewById(R.id.rightText).performClick();
		return follow(first);
	}

	/** Home's add button: the content center. */
	public static Activity contentCenter(HomeActivity home) throws Exception {
		home.findViewById(R.id.addBtn).performClick();
		return follow(home);
	}

	/** Taps the row with this title in the list and follows the screen it opens. */
	public static <T extends Activity> T pick(Activity from, int listId, String title) throws Exception {
		ListView rows = (ListView) from.findViewById(listId);
		// Every row whose item is a DataItem with an equal title gets clicked; if titles repeat,
		// follow returns the screen started last.
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			Object row = rows.getAdapter().getItem(i);
			if (row instanceof DataItem && title.equals(((DataItem) row).getTitle())) {
				rows.performItemClick(null, i, i);
			}
		}
		return follow(from);
	}

	/** The activity the launcher icon starts. */
	public static Intent launcherIntent() {
		Application app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** Creates, starts and resumes the activity the intent names, then lets its work finish. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) throws Exception {
		// The class is loaded from the intent's component, so the intent must name an explicit
		// component.
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
		// It is registered before the finishing check, so follow can always find the controller.
		CONTROLLERS.put(controller.get(), controller);
		if (controller.get().isFinishing()) {
			// as on Android, an activity finished in onCreate is destroyed without being shown
			controller.destroy();
		} else {
			// postCreate and visible run too, so the views are attached and laid out for tests to
			// click and measure.
			controller.start().postCreate(null).resume().visible();
		}
		settle();
		return controller.get();
	}

	/** The activity that the given one started last, started in turn, or null; a finished one is destroyed. */
	public static <T extends Activity> T follow(Activity from) throws Exception {
		// getNextStartedActivity consumes the intent, so a second follow on the same activity with
		// nothing new returns null.
		Intent next = shadowOf(from).getNextStartedActivity();
		// The isDestroyed check keeps an activity already destroyed in start from being destroyed
		// twice.
		if (from.isFinishing() && !from.isDestroyed()) {
			CONTROLLERS.get(from).pause().stop().destroy();
		}
		return next == null ? null : AppRunner.<T>start(next);
	}

	/** The top screen closes, the screen it started (if any) comes up, and Android resumes the one below. */
	public static void back(Activity top, Activity below) throws Exception {
		if (!top.isFinishing()) {
			top.finish();
		}
		follow(top);
		// Pausing and then resuming mirrors Android bringing the lower screen back to the front.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(below);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(below);
		settle();
	}

	/** Runs the main thread until background work (content, images) has posted its results. */
	public static void settle() throws InterruptedException {
		// Stops after 6 passes in a row that find the looper idle, or after 200 passes in all.
		// Each pass sleeps 25 ms so other threads can post work. At best that is 6 * 25 = 150 ms;
		// at most 200 * 25 = 5 s.
		for (int quiet = 0, i = 0; quiet < 6 && i < 200; i++) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			quiet = busy ? 0 : quiet + 1;
			Thread.sleep(25);
		}
	}
}
