/*
 * Runs video downloads in the background with one Downloader per download id, up to the task count
 * from Config. Requests and status changes arrive as broadcasts to the inner receiver. Ids over
 * the limit go to a pending list and are stored as state 5. Each finish, failure, stop or pause
 * pulls the next pending id. Rows come from DownloadDao, and every change to the running map is
 * copied into GlobalState's count. A repeating alarm starts the service every 15 minutes with a
 * check flag; that stops all downloaders and rebuilds them from the database.
 */
package tv.velrevel.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tv.velrevel.R;
import tv.velrevel.dao.DownloadDao;
import tv.velrevel.util.Logger;

public class DownloadService extends Service {
	
	private IBinder mBinder = new DownloadBinder();
	
	/**
	 * Running downloaders keyed by download id; LinkedHashMap keeps start order, which decides
	 * which ones stop first when the task count drops.
	 */
	private Map<Long, Downloader> mDownloaders;
	private DownloadReciver mDownloadReciver;
	
	/**
	 * Lets a client bound in the same process reach the service object directly.
	 */
	public class DownloadBinder extends Binder {
		
		public DownloadService getService() {
			return DownloadService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Config is set up here because the service can be started without any activity, by the
		// boot receiver or by the alarm.
		Config.getInstance().init(getApplicationContext());
		mDownloadReciver = new DownloadReciver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("tv.velrevel.ACTION_REQUEST_DOWNLOAD");
		intentFilter.addAction("tv.velrevel.ACTION_REQUEST_PAUSE_DOWNLOAD");
		intentFilter.addAction("tv.velrevel.ACTION_REQUEST_RESUME_DOWNLOAD");
		intentFilter.addAction("tv.velrevel.ACTION_REQUEST_STOP_DOWNLOAD");
		intentFilter.addAction("tv.velrevel.ACTION_REQUEST_STOP_DOWNLOAD_ALL");
		intentFilter.addAction("tv.velrevel.ACTION_DOWNLOAD_FAILED");
		intentFilter.addAction("tv.velrevel.ACTION_DOWNLOAD_SUCCESS");
		intentFilter.addAction("tv.velrevel.ACTION_TASK_COUNT_CHANGED");
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		registerReceiver(mDownloadReciver, intentFilter);
		
		// The alarm is set first, then unfinished rows are resumed.
		startChecking();
		startDownload();
		
	}
	
	private boolean mDownloadCheckingStart;
	
	/**
	 * Sets a wall-clock alarm that wakes the device and starts this service with the _check_
	 * extra; with the same intent and request code 0, a later call reuses the same PendingIntent
	 * and replaces the alarm instead of adding one.
	 */
	private void startChecking() {
		Intent iService = new Intent(this, DownloadService.class);
		iService.putExtra("_check_", true);
		PendingIntent iCheck = PendingIntent.getService(getApplicationContext(), 0, iService, 0);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// step
		long interval = DateUtils.MINUTE_IN_MILLIS * 15;// 15 minutes
		// when to exec
		long firstTrigger = System.currentTimeMillis() + interval;
		am.setRepeating(AlarmManager.RTC_WAKEUP, firstTrigger, interval, iCheck);
		mDownloadCheckingStart = true;
	}
	
	private List<Long> mPendingDownloads;
	
	/**
	 * check downloads and start
	 */
	private void startDownload() {
		// Rebuilds the running map and the pending list from scratch, so any earlier queue in
		// memory is dropped; the order of the rows from the dao decides which downloads start and
		// which wait.
		Cursor c = DownloadDao.getInstance().getNotFinished();
		try {
			mDownloaders = new LinkedHashMap<Long, Downloader>();
			mPendingDownloads = new ArrayList<Long>();
			while (c != null && c.moveToNext()) {
				// Column 1 holds the state.
				int state = c.getInt(1);
				// skip failed (4) and paused (0) downloads
				if (state != 4 && state != 0) {
					// Rows beyond the task limit are queued by the call itself rather than
					// started.
					download(getApplicationContext(), c);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			Logger.debug(this, "Failed to startDownload " + e);
		} finally {
			if (c != null)
				c.close();
		}
	}
	
	private void download(long downloadId) {
		// an id that is running or waiting already is not started a second time
		if (mDownloaders.containsKey(downloadId) || mPendingDownloads.contains(downloadId)) {
			return;
		}
		// May queue the id and mark it waiting instead of starting it.
		if (!checkTaskCount(downloadId)) {
			return;
		}
		// The row is read fresh so the Downloader gets the current path and URL.
		Cursor c = DownloadDao.getInstance().getById(downloadId);
		try {
			if (c != null && c.moveToNext()) {
				download(getApplicationContext(), c);
			}
		} finally {
			if (c != null)
				c.close();
		}
	}
	
	/**
	 * Returns false and queues the id when the running map is at the limit; e.g. with a limit of 2
	 * and two running, a third id is appended to pending and stored as state 5.
	 */
	private boolean checkTaskCount(long downloadId) {
		if (mDownloaders.size() >= Config.getInstance().getDownloadTaskCount()) {
			mPendingDownloads.add(Long.valueOf(downloadId));
			// mark as waiting
			DownloadDao.getInstance().updateState(downloadId, 5);
			return false;
		}
		return true;
	}
	
	private void download(Context context, Cursor c) {
		// Column positions are fixed: 0 id, 2 title, 4 download URL, 5 size, 7 path, 8 page URL, 9
		// serial, 11 video id, 12 type, 13 source.
		long downloadId = c.getLong(0);
		// Checked again because the startup path reaches here without passing through
		// download(long).
		if (!checkTaskCount(downloadId)) {
			return;
		}
		String videoPath = c.getString(7);
		String downloadUrl = c.getString(4);
		int fileSize = c.getInt(5);
		int videoSerial = c.getInt(9);
		String title = c.getString(2);
		String url = c.getString(8);
		int id = c.getInt(11);
		int videoType = c.getInt(12);
		String source = c.getString(13);
		Downloader downloader = new Downloader(getApplicationContext(), downloadId, videoPath, downloadUrl, fileSize, videoSerial, title, url, id, videoType, source);
		
		// Map writes lock on the map itself, the same lock the iterations in the receiver and
		// onDestroy take.
		synchronized (mDownloaders) {
			mDownloaders.put(downloadId, downloader);
		}
		// The count is published before start, so observers see the new task at once.
		updateGlobalDownloadCount();
		
		downloader.start();
		mDownloadStart = true;
	}
	
	private boolean mDownloadStart;
	
	private void updateGlobalDownloadCount() {
		GlobalState.getInstance().setDownloadCount(mDownloaders.size());
	}
	
	@Override
	public void onDestroy() {
		// Unregisters first so no broadcast arrives while the downloaders are being stopped; the
		// map entries stay in place.
		super.onDestroy();
		if (mDownloadReciver != null) {
			unregisterReceiver(mDownloadReciver);
		}
		synchronized (mDownloaders) {
			Iterator<Downloader> iterator = mDownloaders.values().iterator();
			while (iterator.hasNext()) {
				Downloader downloader = iterator.next();
				downloader.stopDownload();
			}
		}
		
	}
	
	class DownloadReciver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every action reads its target from _id_, which is -1 when the extra is missing.
			long downloadId = intent.getLongExtra("_id_", -1);
			if (action.equalsIgnoreCase("tv.velrevel.ACTION_REQUEST_DOWNLOAD")) {
				// A request is accepted only when external storage is mounted; otherwise a short
				// message is shown and nothing is queued.
				if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
					DownloadService.this.download(downloadId);
					
					// The _silent_ extra suppresses the custom confirmation toast.
					if (!intent.getBooleanExtra("_silent_", false)) {
						LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
						Toast toast = new Toast(getApplicationContext());
						toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 80);
						toast.setDuration(Toast.LENGTH_LONG);
						toast.setView(inflater.inflate(R.layout.toast, null));
						toast.show();
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.no_sdcard, Toast.LENGTH_SHORT).show();
				}
			} else if (action.equalsIgnoreCase("tv.velrevel.ACTION_REQUEST_STOP_DOWNLOAD")) {
				DownloadService.this.stopDownload(downloadId);
			} else if (action.equalsIgnoreCase("tv.velrevel.ACTION_REQUEST_STOP_DOWNLOAD_ALL")) {
				// Ids are collected and removed after the loop, because removing through the map
				// while iterating its values view would throw ConcurrentModificationException.
				// These stops do not start pending ids.
				synchronized (mDownloaders) {
					Collection<Downloader> set = mDownloaders.values();
					List<Long> pendingRemove = new ArrayList<Long>();
					for (Downloader downloader : set) {
						pendingRemove.add(Long.valueOf(downloader.getDownloadId()));
						downloader.stopDownload();
					}
					for (Long id : pendingRemove) {
						mDownloaders.remove(id);
					}
				}
				updateGlobalDownloadCount();
			} else if (action.equalsIgnoreCase("tv.velrevel.ACTION_REQUEST_PAUSE_DOWNLOAD")) {
				// mark as paused
				DownloadDao.getInstance().updateState(downloadId, 0);
				// Stopping frees the slot and starts the next pending id; removing the id from
				// pending covers a download that was only waiting.
				DownloadService.this.stopDownload(downloadId);
				mPendingDownloads.remove(Long.valueOf(downloadId));
			} else if (action.equalsIgnoreCase("tv.velrevel.ACTION_REQUEST_RESUME_DOWNLOAD")) {
				// A resume goes through the same duplicate and limit checks as a new request.
				DownloadService.this.download(downloadId);
			} else if (action.equalsIgnoreCase("tv.velrevel.ACTION_DOWNLOAD_FAILED")) {
				// Failure and success both free the slot and start the next waiting id.
				DownloadService.this.removeDownload(downloadId);
				DownloadService.this.downloadNext();
			} else if (action.equalsIgnoreCase("tv.velrevel.ACTION_DOWNLOAD_SUCCESS")) {
				DownloadService.this.removeDownload(downloadId);
				DownloadService.this.downloadNext();
				if (Config.getInstance().isDownloadAudio()) {
					try {
						// The player releases itself on completion, so no reference needs to be
						// kept.
						MediaPlayer mp = new MediaPlayer();
						mp.setDataSource(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/"+ R.raw.download_finished));
						mp.setLooping(false);
						mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							
							@Override
							public void onCompletion(MediaPlayer player) {
								player.release();
							}
						});
						mp.prepare();
						mp.start();
						Logger.debug(this, "Play download finished audio");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (action.equalsIgnoreCase("tv.velrevel.ACTION_TASK_COUNT_CHANGED")) {
				// Compares the running count with the new limit, e.g. one running and a limit of 3
				// calls downloadNext twice, while three running and a limit of 1 stops the first
				// two in map order.
				int oldTask = mDownloaders.size();
				int newTask = Config.getInstance().getDownloadTaskCount();
				Logger.debug(this,
						"Download task changed,old:" + oldTask + "," + newTask);
				if (oldTask == newTask) {
					return;
				}
				if (oldTask < newTask) {
					// Each downloadNext takes one pending id if there is one; with an empty list
					// the extra calls do nothing.
					while (oldTask++ < newTask) {
						DownloadService.this.downloadNext();
					}
					return;
				}
				// stop the surplus downloads and put them back to waiting
				ArrayList<Long> pendingDeleleDownloads = new ArrayList<Long>();
				synchronized (mDownloaders) {
					Collection<Downloader> set = mDownloaders.values();
					for (Downloader downloader : set) {
						if (oldTask-- > newTask) {
							downloader.stopDownload();
							pendingDeleleDownloads.add(Long.valueOf(downloader.getDownloadId()));
							DownloadDao.getInstance().updateState(downloader.getDownloadId(), 5);
						}
					}
				}
				// Removal happens after the synchronized loop so the map is not changed while it
				// is iterated. The stopped ids go to the end of pending, and removeDownload does
				// not call downloadNext.
				for (Long id : pendingDeleleDownloads) {
					DownloadService.this.removeDownload(id);
					mPendingDownloads.add(id);
				}
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// An intent carrying _check_ stops every running downloader and starts them again from the
		// database. START_STICKY asks the system to recreate the service after it is killed.
		if (intent != null) {
			boolean checking = intent.getBooleanExtra("_check_", false);
			if (checking) {
				Logger.debug(this, "Start checing");
				synchronized (mDownloaders) {
					if (mDownloaders != null) {
						Iterator<Downloader> iterator = mDownloaders.values().iterator();
						while (iterator.hasNext()) {
							Downloader downloader = iterator.next();
							downloader.stopDownload();
						}
						mDownloaders.clear();
						// The field is cleared just before startDownload assigns a new map; the
						// lock held is still the old map's.
						mDownloaders = null;
						startDownload();
					}
				}
			}
		}
		return START_STICKY;
	}
	
	private void stopDownload(long downloadId) {
		// Negative ids, such as the -1 default, are ignored, as are ids that are not running.
		if (downloadId >= 0) {
			Downloader downloader = mDownloaders.get(downloadId);
			if (downloader != null) {
				stopDownload(downloader);
			}
		}
	}
	
	/**
	 * Stopping a download always frees its slot and starts the next pending id.
	 */
	private void stopDownload(Downloader downloader) {
		downloader.stopDownload();
		removeDownload(downloader.getDownloadId());
		downloadNext();
	}
	
	/**
	 * An id missing from the map is ignored by the remove, but the count is published either way.
	 */
	private void removeDownload(long id) {
		synchronized (mDownloaders) {
			mDownloaders.remove(Long.valueOf(id));
		}
		updateGlobalDownloadCount();
	}
	
	private void downloadNext() {
		if (mPendingDownloads.size() > 0) {
			// Pending ids leave in first-in order; download(long) may queue the id again at the
			// end if the limit is still reached.
			long downloadId = mPendingDownloads.get(0).longValue();
			mPendingDownloads.remove(0);
			download(downloadId);
		}
	}
}
