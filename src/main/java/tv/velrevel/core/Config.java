/*
 * Process-wide singleton that loads app settings from the default SharedPreferences once in init,
 * keeps them in fields, and writes each change back with commit. It also listens for preference
 * changes to refresh three download settings. A connectivity broadcast receiver keeps a network
 * flag current. Per-URL download state and last played serial are stored with the URL itself as
 * the key. init must run before any member that uses mPreferences without a null check, while the
 * guarded setters only update the field when it has not run.
 */
package tv.velrevel.core;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.weibo.sdk.android.Oauth2AccessToken;

import java.io.File;

import tv.velrevel.R;
import tv.velrevel.dao.BaseDao;
import tv.velrevel.util.Logger;

@SuppressLint("NewApi")
public class Config implements OnSharedPreferenceChangeListener {
	private Context mContext;

	/**
	 * Persisted setting_init flag, separate from mFinishInit, which only records whether init has
	 * run in this process.
	 */
	private boolean mInitialized;
	private SharedPreferences mPreferences;
	/**
	 * Starts false and changes only when the connectivity receiver calls checkConnectivity.
	 */
	private boolean mNetworkAvailable;

	private boolean appFirstTimeStart;

	private static Config sInstance;
	private String mWeiboToken;
	private String mWeiboExpire;
	private boolean mWeiboBinded;

	private boolean mFinishInit;

	/**
	 * Stored as a string preference and parsed by getValueInt, with a default of 5.
	 */
	private int mDownloadTaskCount;

	private boolean mVitamioChecked;
	private boolean mDownloadAudio;
	private int mDownloadResolution;

	/**
	 * Resolved lazily by getCacheDir and then kept for the life of the singleton.
	 */
	private String mCacheDir;

	private long mLastCheckAdsHideTime;
	private int mCurrrentShowAds;

	private boolean mShareBoardDefault;

	private long mUserId;

	private boolean mAppWeiboShared;

	public boolean isDownloadAudio() {
		return mDownloadAudio;
	}

	public String getDownloadResolution() {
		return String.valueOf(mDownloadResolution);
	}

	private Config() {
	}

	public void setUserId(long userId) {
		mUserId = userId;
		// Before init the id is held only in memory and is not persisted; the other guarded
		// setters behave the same way.
		if (mPreferences != null) {
			Editor editor = mPreferences.edit();
			editor.putLong("setting_user_id", userId);
			editor.commit();
		}
	}

	public long getUserId() {
		return mUserId;
	}

	public boolean isShareBoardDefault() {
		return mShareBoardDefault;
	}

	/**
	 * Created lazily on first call; the instance holds no settings until init is called with a
	 * context.
	 */
	public static Config getInstance() {
		if (sInstance == null) {
			sInstance = new Config();
		}
		return sInstance;
	}

	public boolean isAppFirstTimeStart() {
		return appFirstTimeStart;
	}

	public void setAppFirstTimeStart(boolean appFirstTimeStart) {
		this.appFirstTimeStart = appFirstTimeStart;
		if (mPreferences != null) {
			Editor editor = mPreferences.edit();
			editor.putBoolean("setting_app_first_time_start", appFirstTimeStart);
			editor.commit();
		}
	}

	/**
	 * A connected WIFI network wins first, and otherwise the result is whether the active network
	 * is connected. For example, WIFI down with a connected active mobile network gives true, and
	 * no active network gives false.
	 */
	private void checkConnectivity() {
		mNetworkAvailable = false;
		ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getTypeName().equals("WIFI") && info[i].isConnected()) {
						mNetworkAvailable = true;
						break;
					}
				}
			}
		}
		// Reached with false whenever no connected entry named WIFI was found.
		if (!mNetworkAvailable) {
			NetworkInfo activeNetInfo = connectivity.getActiveNetworkInfo();
			if (activeNetInfo == null) {
				mNetworkAvailable = false;
			} else if (activeNetInfo.isConnected()) {
				mNetworkAvailable = true;
			}
		}
	}

	public void init(Context appContext) {
		Logger.debug(this, "init " + mFinishInit);
		// Repeat calls are ignored, so the first context passed is the one kept, and the receiver
		// and BaseDao are set up only once.
		if (!mFinishInit) {
			mContext = appContext;
			mPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
			// Registering here means this object's own commits also come back through
			// onSharedPreferenceChanged.
			mPreferences.registerOnSharedPreferenceChangeListener(this);

			mInitialized = getValueBoolean(mPreferences, "setting_init", false);
			mShareBoardDefault = getValueBoolean(mPreferences, "setting_share_board_default", true);
			mCurrrentShowAds = mPreferences.getInt("setting_current_show_ads", 1); // 默认是1
			mWeiboBinded = getValueBoolean(mPreferences, "setting_weibo_binded", false);
			appFirstTimeStart = getValueBoolean(mPreferences, "setting_app_first_time_start", true);
			mDownloadAudio = getValueBoolean(mPreferences, "setting_download_audio", true);
			mVitamioChecked = getValueBoolean(mPreferences, "setting_vitamio_checked", false);

			// These two are read as strings through getValueInt, not as int preferences; the
			// defaults are 5 tasks and resolution 1.
			mDownloadTaskCount = getValueInt(mPreferences, "setting_download_task_count", 5);
			mDownloadResolution = getValueInt(mPreferences, "setting_download_resolution", 1);
			mWeiboToken = mPreferences.getString("setting_weibo_token", null);
			mWeiboExpire = mPreferences.getString("setting_weibo_expire", null);
			mLastCheckAdsHideTime = mPreferences.getLong("setting_last_check_ads_time", 0);
			// Defaults to -1 when no user id has been saved.
			mUserId = mPreferences.getLong("setting_user_id", -1);

			// The receiver is registered on the passed context here and stays registered for that
			// context's lifetime.
			appContext.registerReceiver(new ConnectivityUpdateReciver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			BaseDao.init(appContext);
			mFinishInit = true;
		}
	}

	public void setBoardShareDefault(boolean shareBoardDefault) {
		mShareBoardDefault = shareBoardDefault;
		// Unlike the guarded setters, this uses mPreferences directly, as do setInitialized and
		// saveWeibo, so init must have run first.
		Editor editor = mPreferences.edit();
		editor.putBoolean("setting_share_board_default", mShareBoardDefault);
		editor.commit();
	}

	public boolean isWeiboBinded() {
		return mWeiboBinded;
	}

	public String getWeiboToken() {
		return mWeiboToken;
	}

	public String getWeiboExpire() {
		return mWeiboExpire;
	}

	public void setInitialized(boolean initialized) {
		mInitialized = initialized;
		Editor editor = mPreferences.edit();
		editor.putBoolean("setting_init", mInitialized);
		editor.commit();
	}

	/**
	 * Reads the value as a string and parses it, so "3" gives 3, while a missing or empty string
	 * yields defValue. A non-numeric string makes Integer.valueOf throw NumberFormatException.
	 */
	private int getValueInt(SharedPreferences pref, String key, int defValue) {
		int intValue = defValue;
		if (pref != null) {
			String v = pref.getString(key, "");
			if (v != null && !v.equals("")) {
				intValue = Integer.valueOf(v);
			}
		}
		return intValue;
	}

	private boolean getValueBoolean(SharedPreferences pref, String key, boolean defValue) {
		if (pref != null) {
			return pref.getBoolean(key, defValue);
		}
		return defValue;
	}

	public Context getAppContext() {
		return mContext;
	}

	public boolean isInitialized() {
		return mInitialized;
	}

	public boolean isNetworkAvailable() {
		return mNetworkAvailable;
	}

	class ConnectivityUpdateReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			checkConnectivity();
		}

	}

	public int getDownloadTaskCount() {
		return mDownloadTaskCount;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
		// Only three keys are acted on, and they are compared case-insensitively.
		if (key != null) {
			if (key.equalsIgnoreCase("setting_download_task_count")) { // 保存任务数目配置
				mDownloadTaskCount = getValueInt(sharedPrefs, "setting_download_task_count", 5);
				// The field is updated before the broadcast is sent, so receivers that read
				// getDownloadTaskCount see the new count.
				mContext.sendBroadcast(new Intent("tv.velrevel.ACTION_TASK_COUNT_CHANGED"));
				Logger.debug(this, "new task count:" + mDownloadTaskCount);
			}
			if (key.equalsIgnoreCase("setting_download_audio")) { // 保留声音
				mDownloadAudio = getValueBoolean(sharedPrefs, "setting_download_audio", true);
			}
			if (key.equalsIgnoreCase("setting_download_resolution")) {
				mDownloadResolution = getValueInt(sharedPrefs, "setting_download_resolution", 1);
			}
		}
	}
	
	public void saveWeibo(String token, String expire) {
		mWeiboToken = token;
		mWeiboExpire = expire;
		// Setting the bound flag is what lets isWeiboSessionValid go on to check the token.
		mWeiboBinded = true;
		Editor editor = mPreferences.edit();
		editor.putString("setting_weibo_expire", expire);
		editor.putString("setting_weibo_token", token);
		editor.putBoolean("setting_weibo_binded", true);
		editor.commit();
	}

	public boolean isWeiboSessionValid() {
		if (!mWeiboBinded) {
			return false;
		}
		// Validity is decided by the SDK token object built from the stored token and expire
		// strings.
		Oauth2AccessToken acc = new Oauth2AccessToken(mWeiboToken, mWeiboExpire);
		return acc.isSessionValid();
	}

	public int getSDKVersionNumber() {
		int sdkVersion;
		try {
			// Build.VERSION.SDK is a string; a parse failure yields 0, which makes getCacheDir
			// skip the external cache dir branch.
			sdkVersion = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			sdkVersion = 0;
		}
		return sdkVersion;
	}

	/**
	 * The directory is resolved once and cached, so context matters only on the first call. Order
	 * of preference: the app's external cache dir (API 8+ with storage mounted), then VelreVelCache
	 * on external storage, then the internal cache dir.
	 */
	public String getCacheDir(Context context) {
		if (mCacheDir == null) {
			// 如果已安装sdcard并且系统在8以上版本，使用该目录做缓存目录
			if (getSDKVersionNumber() >= Build.VERSION_CODES.FROYO && Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
				mCacheDir = context.getExternalCacheDir().getAbsolutePath();
			}
			// Still null when the SDK or mounted check above failed.
			if (mCacheDir == null) {
				if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
					File sdcard = Environment.getExternalStorageDirectory(); // 如果sdcard已安装就读sdcard，否则读内存
					File dataPath = new File(sdcard.getPath() + "/VelreVelCache/");
					// mkdir creates only this last directory level under the external storage
					// root.
					if (!dataPath.exists()) {
						dataPath.mkdir();
					}
					mCacheDir = dataPath.getAbsolutePath();
				} else {
					mCacheDir = context.getCacheDir().getAbsolutePath();
				}
			}

		}
		return mCacheDir;
	}
	
	public String getSerialTitle(String title, int serial) {
		// Only positive serials with a non-null title get a suffix. Title "Show" with serial 3
		// gives "Show " followed by set_index formatted with 3, while serial 0 returns "Show"
		// unchanged.
		if (serial > 0 && title != null) {
			return title + " "
					+ mContext.getString(R.string.set_index, serial);
		}
		return title;
	}

	/**
	 * synchronized serializes writers on this instance. The URL is the key itself, in the same
	 * preference file as the settings.
	 */
	public synchronized void updateDownloadState(String url, String state) {
		if (mPreferences != null) {
			Editor editor = mPreferences.edit();
			editor.putString(url, state);
			editor.commit();
		}
	}

	public String getDownloadState(String url) {
		// Returns null for a URL with no stored state and needs init to have run.
		return mPreferences.getString(url, null);
	}

	/**
	 * 支持订阅的数据类型
	 */
	public boolean canSubscribeType(int type) {
		// Only types 10, 1, 12 and 2 are excluded; any other value, including 0 or a negative,
		// counts as subscribable.
		return !(type == 10 || type == 1 || type == 12 || type == 2);
		
	}

	public int getLastPlaySeriel(String url) {
		if (mPreferences == null) {
			return 0;
		}
		// Returns 1 for a URL never stored, and 0 when init has not run.
		return mPreferences.getInt(url, 1);
	}

	public void setLastPlaySeriel(String url, int seriel) {
		if (mPreferences != null) {
			Editor editor = mPreferences.edit();
			editor.putInt(url, seriel);
			editor.commit();
		}
	}

	public boolean isAppWeiboShared() {
		return mAppWeiboShared;
	}

	public void setAppWeiboShared(boolean mAppWeiboShared) {
		this.mAppWeiboShared = mAppWeiboShared;
		if (mPreferences != null) {
			Editor editor = mPreferences.edit();
			editor.putBoolean("setting_app_weibo_shared", this.mAppWeiboShared);
			editor.commit();
		}
	}

	public long getLastCheckAdsHideTime() {
		return mLastCheckAdsHideTime;
	}

	/**
	 * Stored as a long under setting_last_check_ads_time; init loads it with a default of 0.
	 */
	public void setLastCheckAdsHideTime(long mLastCheckAdsHideTime) {
		this.mLastCheckAdsHideTime = mLastCheckAdsHideTime;
		if (mPreferences != null) {
			Editor editor = mPreferences.edit();
			editor.putLong("setting_last_check_ads_time", mLastCheckAdsHideTime);
			editor.commit();
		}
	}

	public int getCurrrentShowAds() {
		return mCurrrentShowAds;
	}

	/**
	 * init loads this value with a default of 1 when it was never saved.
	 */
	public void setCurrrentShowAds(int mCurrrentShowAds) {
		this.mCurrrentShowAds = mCurrrentShowAds;
		if (mPreferences != null) {
			Editor editor = mPreferences.edit();
			editor.putInt("setting_current_show_ads", mCurrrentShowAds);
			editor.commit();
		}
	}

	public boolean isVitamioChecked() {
		return mVitamioChecked;
	}

	public void setVitamioChecked(boolean mVitamioChecked) {
		// init loads this flag from setting_vitamio_checked with a default of false.
		this.mVitamioChecked = mVitamioChecked;
		if (mPreferences != null) {
			Editor editor = mPreferences.edit();
			editor.putBoolean("setting_vitamio_checked", mVitamioChecked);
			editor.commit();
		}
	}

}
