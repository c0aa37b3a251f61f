/*
 * Downloads one file for a download row on its own thread, either as a plain file fetched in three
 * parallel byte ranges or as a playlist whose segments are fetched by up to four threads. run()
 * first resolves a missing URL through ContentManager and picks a save directory, then branches on
 * whether the URL looks like a playlist. Range progress is kept per thread in DownloadRecordDao
 * and as a total in DownloadDao; playlist progress is kept as a JSON state map stored through
 * Config, so a later run for the same URL can resume. Progress, success and failure are announced
 * by broadcast intents, and stopDownload sets a flag that both paths and their worker threads
 * poll.
 */
package tv.velrevel.core;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.velrevel.dao.DownloadDao;
import tv.velrevel.dao.DownloadRecordDao;
import tv.velrevel.util.Logger;
import tv.velrevel.util.Md5Util;

public class Downloader extends Thread {
	/**
	 * Bytes read per chunk; range threads also cap each read to what is left of their range.
	 */
	private static final int BUFFER_SIZE = 65536;
	/**
	 * Connect timeout in milliseconds (30 s), applied to every connection opened here.
	 */
	private static final int CONN_TIME_OUT = 30000;
	private static final boolean MUTL_THREAD_DOWNLOAD = true;

	protected Context mContext;
	protected String mUrl;
	// total downloaded size
	private int mDownloadSize = 0;
	/**
	 * Chosen in run(): the app's external Downloads directory when available, else a folder at the
	 * external storage root.
	 */
	private File mFileSaveDir;
	// store total file size
	private int mFileSize = 0;
	// store downloaded size of each thread
	private Map<Integer, Integer> mRecords = new ConcurrentHashMap<Integer, Integer>();
	// save file to local store
	protected File mSaveFile;
	/**
	 * Written by stopDownload from another thread and read by workers, sometimes without a lock,
	 * so it is volatile to make the write visible.
	 */
	private volatile boolean mStop;
	/**
	 * When true, run() takes the replacement-URL path once even on a good status, then clears it.
	 */
	private boolean mTestFailure = false;

	/**
	 * Row id in DownloadDao, used in every state update and sent as the "_id_" extra.
	 */
	protected long mDownloadId;
	/**
	 * When non-empty it becomes mSaveFile, which lets a playlist download find its earlier
	 * playlist file.
	 */
	protected String mSavePath;
	private String mTitle;
	private int mVideoSerial;
	protected String mVideoUrl;
	private int mId;
	private int mType;
	private String mSource;

	public Downloader(Context c, long downloadId, String savePath, String url,
			int size, int videoSerial, String title, String videoUrl, int id,
			int type, String source) {
		this.mContext = c;
		this.mDownloadId = downloadId;
		this.mSavePath = savePath;
		this.mUrl = url;
		// Bytes for a plain file; for a playlist it grows by one per segment line, starting from
		// this value.
		this.mFileSize = size;
		this.mVideoSerial = videoSerial;
		this.mTitle = title;
		this.mVideoUrl = videoUrl;
		this.mType = type;
		this.mId = id;
		this.mSource = source;
	}

	/**
	 * Bytes for a plain file, segment count once a playlist has been parsed.
	 */
	public int getFileSize() {

		return mFileSize;
	}

	public String getTitle() {
		return mTitle;
	}

	public long getDownloadId() {
		return mDownloadId;
	}

	/*
	 * add to the total downloaded size
	 */
	protected synchronized void append(int size) {
		// Synchronized because up to three range threads add chunk sizes at once and += on an int
		// is not atomic.
		mDownloadSize += size;
	}

	/*
	 * update the downloaded position of a thread
	 */
	protected void update(int threadid, int pos) {
		// The value is bytes done inside that thread's range, not a file offset; the concurrent
		// map lets range threads write their own keys at once.
		mRecords.put(threadid, pos);
	}

	// save download info to database
	protected synchronized void saveDownloadRecord() {
		// Called after every chunk by each range thread; synchronized so one thread at a time
		// writes every thread's offset, keyed by URL and thread id, plus the total.
		for (Map.Entry<Integer, Integer> downloadRecord : mRecords.entrySet()) {
			DownloadRecordDao.getInstance().updateDownloadLength(mUrl,
					downloadRecord.getKey(), downloadRecord.getValue());
		}

		DownloadDao.getInstance().updateDownloadLength(mDownloadId,
				mDownloadSize);
	}

	@Override
	public void run() {
		// No URL was given, so ContentManager returns a JSON map of resolution key to URL.
		if (mUrl == null || mUrl.length() == 0) {
			String jsonVideos = ContentManager.getInstance().getDownloadUrl(
					mType, mId, mVideoSerial, mSource, mVideoUrl);
			Map<String, String> downloadMap = JSON.parseObject(jsonVideos,
					new TypeReference<Map<String, String>>() {
					});
			if (downloadMap != null) {
				// The configured resolution is preferred, falling back to key "1"; if neither
				// exists mUrl stays null and the download fails.
				mUrl = downloadMap.get(Config.getInstance()
						.getDownloadResolution());
				if (mUrl == null) {
					mUrl = downloadMap.get("1");
				}

				if (mUrl != null) {
					// Any status outside 200–399 (or a forced test failure) asks failure() for a
					// replacement map, picked the same way; if that map can't be parsed, mUrl
					// keeps the URL that failed the check.
					int httpStatus = ContentManager.getInstance().httpStatus(
							mUrl);
					if (mTestFailure || httpStatus < 200 || httpStatus >= 400) {
						mTestFailure = false;
						jsonVideos = ContentManager.getInstance().failure(mType,
								mId, mVideoSerial, mSource, mUrl);
						downloadMap = JSON
								.parseObject(
										jsonVideos,
										new TypeReference<Map<String, String>>() {
										});
						if (downloadMap != null) {
							mUrl = downloadMap.get(Config.getInstance()
									.getDownloadResolution());
							if (mUrl == null) {
								mUrl = downloadMap.get("1");
							}
						}
					}
				}
			}
		}

		if (mUrl == null) {
			fail();
			return;
		}

		// For a range download this path is replaced whenever the size must be fetched; the
		// playlist path uses it to look for an existing playlist.
		if (mSavePath != null && mSavePath.length() > 0) {
			mSaveFile = new File(mSavePath);
		}
		try {
			// getExternalFilesDir exists from API 8 on; any exception just leaves the directory
			// null for the fallback below.
			if (Config.getInstance().getSDKVersionNumber() >= Build.VERSION_CODES.FROYO) {
				mFileSaveDir = mContext
						.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The mkdir result is only passed to print, whose body is empty, so a failure here shows
		// up later when files are opened.
		if (mFileSaveDir == null || !mFileSaveDir.exists()) {
			File sd = Environment.getExternalStorageDirectory();
			mFileSaveDir = new File(sd.getPath() + "/VelreVelDownloads/");
			boolean result = mFileSaveDir.mkdir();

			print("save dir created success?" + result);
		}

		// Matches names ending in "m3u" or "m3u8", and ".m3u" further in, which catches query
		// strings such as "a/b.m3u8?t=1".
		if (mUrl.endsWith("m3u") || mUrl.endsWith("m3u8")
				|| mUrl.indexOf(".m3u") > 0){
			m3u8Download();
		}
		else{
			normalDownload();
		}
	}

	/*
	 * handle download failure
	 */
	private void fail() {
		// State 4 is the value written on every failure path in this class.
		DownloadDao.getInstance().updateState(mDownloadId, 4);
		Intent intent = new Intent("tv.velrevel.ACTION_DOWNLOAD_FAILED");
		intent.putExtra("_id_", mDownloadId);
		mContext.sendBroadcast(intent);
	}

	private void normalDownload() {
		// Fixed at three ranges; saved records are reused only when exactly three are found.
		int threadsize = 3;
		/*
		 * A array to save all download threads
		 */
		RecordableDownloadThread[] threads = new RecordableDownloadThread[threadsize];
		try {

			// State 2 is written when either path starts downloading.
			DownloadDao.getInstance().updateState(mDownloadId, 2);

			URL url = new URL(mUrl);
			printF("start download,total:" + mFileSize);

			// Size unknown: a GET is opened only to read Content-Length, whose body is never read.
			// A missing length (-1), zero, or any non-200 status fails the download.
			if (mFileSize <= 0) {
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setConnectTimeout(CONN_TIME_OUT);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Accept-Language", "zh-CN");
				conn.setRequestProperty("Referer", mUrl);
				conn.setRequestProperty("Charset", "UTF-8");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.connect();

				int code = conn.getResponseCode();
				print("get file size and name,response code:" + code);
				if (code == HttpURLConnection.HTTP_OK) {
					mFileSize = conn.getContentLength();
					printF("get file length " + mFileSize);
					if (mFileSize <= 0) {
						fail();
						return;
					}
					if (mFileSize > 0) {

						// get file name from http connection response
						String filename = getFileName(conn);
						// the row id keeps two downloads of the same file name, started in the same
						// millisecond, out of one file
						mSaveFile = new File(mFileSaveDir,
								mDownloadId + "-" + System.currentTimeMillis() + filename);
						print("saved file name is "
								+ mSaveFile.getAbsolutePath());

						// Persists URL, path and size so a later run starts with a known size and
						// this file.
						DownloadDao.getInstance().update(mDownloadId, mUrl,
								mSaveFile.getAbsolutePath(), mFileSize);
					}
					conn.disconnect();
				} else {
					fail();
					return;
				}
			}

			/*
			 * retrieve current downloaded size for each thread from database
			 */
			if (mFileSize > 0) {
				// Cursor columns 2 and 3 are read as thread id and bytes done; the loop keeps the
				// last row seen per thread id.
				Map<Integer, Integer> dbRecords = new LinkedHashMap<Integer, Integer>();
				Cursor c = DownloadRecordDao.getInstance().getRecordByUrl(mUrl);
				try {
					while (c != null && c.moveToNext()) {
						dbRecords.put(c.getInt(2), c.getInt(3));
					}
				} finally {
					if (c != null) {
						c.close();
					}
				}
				if (dbRecords.size() > 0) {
					for (Map.Entry<Integer, Integer> dbRecord : dbRecords
							.entrySet()) {
						mRecords.put(dbRecord.getKey(), dbRecord.getValue());
					}
				}
				/*
				 * if mRecord's size is equal to threadsize, then we recover
				 * from last time's download state,else reset
				 */
				if (mRecords.size() == threadsize) {
					// Restores the total from the saved offsets, e.g. {1:100, 2:50, 3:0} gives
					// mDownloadSize 150.
					for (int i = 0; i < threadsize; i++) {
						this.mDownloadSize += mRecords.get(i + 1);

					}

					printF(" last downloaded size is " + this.mDownloadSize);
				}

				/*
				 * calculate each thread need download size.
				 */
				mBlock = (mFileSize % threadsize) == 0 ? mFileSize / threadsize
						: mFileSize / threadsize + 1;
				// mBlock above is the ceiling of size/3: a 10-byte file gives 4, so ranges 0–3,
				// 4–7 and 8–11; the server can only send 8–9 for the last, and that thread
				// finishes when the stream ends.
				printF("total block is " + mBlock);
				// On a first run or a mismatched record count every offset restarts at 0;
				// mDownloadSize is still 0 here because it is only summed when three records
				// exist.
				if (mRecords.size() != threadsize) {
					mRecords.clear();
					for (int i = 0; i < threadsize; i++) {
						mRecords.put(i + 1, 0);
					}
				}

				for (int i = 0; i < threadsize; i++) {
					int downLength = mRecords.get(i + 1);
					// A finished range keeps a null slot, and the polling loop below skips it.
					// The last range can be shorter than mBlock: it is done once its start reaches the file's end.
					if (downLength < mBlock && mBlock * i + downLength < mFileSize && mDownloadSize < mFileSize) {// 该线程未完成下载时,继续下载
						threads[i] = new RecordableDownloadThread(url,
								mSaveFile, mBlock, mRecords.get(i + 1), i + 1);
						// Priority 7 is above the default of 5 for new threads.
						threads[i].setPriority(7);
						threads[i].start();
					} else {
						threads[i] = null;
					}
				}
				// Writes each thread's starting offset under the URL; during the download
				// saveDownloadRecord only calls updateDownloadLength.
				for (Map.Entry<Integer, Integer> rd : mRecords.entrySet()) {
					DownloadRecordDao.getInstance().save(mUrl, rd.getKey(),
							rd.getValue());
				}
				/*
				 * loop test all threads if all finish then progress is 100%
				 */
				boolean notFinished = true;
				while (notFinished) {// 循环判断所有线程是否完成下载
					// On stop the loop breaks with notFinished still true, so neither success nor
					// failure is recorded; range threads leave on their own at their next chunk.
					synchronized (this) {
						if (mStop) {
							printF("Download stop!");
							break;
						}
					}
					Thread.sleep(900);
					notFinished = false;// 假定全部线程下载完成
					for (int i = 0; i < threadsize; i++) {
						if (threads[i] != null && !threads[i].isFinish()) {// 如果发现线程未完成下载
							notFinished = true;// 设置标志为下载没有完成
							if (threads[i].getDownLength() == -1) {// 如果下载失败,再重新下载
								// A thread that threw reported -1; its replacement resumes from
								// the offset update() last stored for that id.
								threads[i] = new RecordableDownloadThread(url,
										mSaveFile, mBlock, mRecords.get(i + 1),
										i + 1);
								threads[i].setPriority(7);
								threads[i].start();
							}
						}
					}
					// send an broadcast for update download progress
					Intent intent = new Intent(
							"tv.velrevel.ACTION_DOWNLOAD_PROGRESS");
					// "_size_" is the byte total built by append, "_total_" the file size; this is
					// sent every cycle, about every 900 ms.
					intent.putExtra("_url_", mUrl);
					intent.putExtra("_size_", mDownloadSize);
					intent.putExtra("_id_", mDownloadId);
					intent.putExtra("_total_", mFileSize);
					mContext.sendBroadcast(intent);
				}

				/*
				 * finish, delete download records and notify
				 */
				if (!notFinished) {
					// Deleting the per-thread records means a later download of the same URL
					// starts from zero.
					DownloadRecordDao.getInstance().deleteByUrl(mUrl);

					DownloadDao.getInstance().updateState(mDownloadId, 1);
					Intent intent = new Intent(
							"tv.velrevel.ACTION_DOWNLOAD_SUCCESS");

					intent.putExtra("_id_", mDownloadId);
					mContext.sendBroadcast(intent);
					print("download state update to finish");
				}
			}
		} catch (IOException e) {
			// Any I/O error while sizing or waiting, and any interrupt of the sleep, ends in
			// fail().
			e.printStackTrace();
			print(e.toString());
			fail();
		} catch (InterruptedException e) {
			print(e.toString());
			e.printStackTrace();
			fail();

		}

	}

	/*
	 * download thread
	 */
	class RecordableDownloadThread extends Thread {

		/*
		 * file saved name
		 */

		private File mSaveFile;
		/**
		 * Length of every range; only the last one can run past the end of the file.
		 */
		private int mBlock;
		/**
		 * 1-based, so the range starts at mBlock * (id - 1).
		 */
		private int mThreadId = -1;
		private URL mDownloadUrl;

		/**
		 * Bytes done inside this range; -1 marks a failure for the polling loop to restart.
		 */
		private int mDownloadLength;
		/**
		 * Set only when the stream ends or the range fills without a stop.
		 */
		private boolean mFinished = false;

		public RecordableDownloadThread(URL downUrl, File saveFile, int block,
				int downLength, int threadId) {
			this.mDownloadUrl = downUrl;
			this.mSaveFile = saveFile;
			this.mBlock = block;

			this.mThreadId = threadId;
			this.mDownloadLength = downLength;
		}

		@Override
		public void run() {
			// A range that is already full does nothing and never becomes finished; normalDownload
			// does not start one.
			if (this.mDownloadLength < this.mBlock) {// 未下载完成
				try {
					HttpURLConnection http = (HttpURLConnection) this.mDownloadUrl
							.openConnection();
					http.setConnectTimeout(CONN_TIME_OUT);
					http.setRequestMethod("GET");
					http.setRequestProperty("Accept-Language", "zh-CN");
					http.setRequestProperty("Referer",
							this.mDownloadUrl.toString());
					http.setRequestProperty("Charset", "UTF-8");
					// start pos for current thread
					int startPos = mBlock * (mThreadId - 1) + mDownloadLength;
					// end pos for current thread
					int endPos = mBlock * mThreadId - 1;
					Logger.debug(this, this.mDownloadUrl + "," + startPos + ","
							+ endPos);
					// For mBlock 4, thread 2 with 1 byte done: startPos 5, endPos 7, header
					// "bytes=5-7".
					http.setRequestProperty("Range", "bytes=" + startPos + "-"
							+ endPos);
					http.setRequestProperty("Connection", "Keep-Alive");

					InputStream inStream = http.getInputStream();
					byte[] buffer = new byte[BUFFER_SIZE];
					int bytesRead = 0;
					// A server that ignores the range answers 200 with the whole file: the bytes
					// before this range are read past, and no more than the range is written.
					int skip = http.getResponseCode() == HttpURLConnection.HTTP_OK ? startPos : 0;
					// Reads at most a buffer at a time and never past startPos; an early end of
					// stream leaves skip positive and the copy loop then reads nothing.
					while (skip > 0 && (bytesRead = inStream.read(buffer, 0, Math.min(buffer.length, skip))) != -1) {
						skip -= bytesRead;
					}
					// All three threads open the same file in "rw" and seek to their own offset,
					// so their writes don't overlap.
					RandomAccessFile threadfile = new RandomAccessFile(
							this.mSaveFile, "rw");
					threadfile.seek(startPos);
					// Each read is capped to what is left of the range, so no bytes spill into the
					// next thread's range.
					while (mDownloadLength < mBlock && (bytesRead = inStream.read(buffer, 0, Math.min(buffer.length, mBlock - mDownloadLength))) != -1) {
						threadfile.write(buffer, 0, bytesRead);
						mDownloadLength += bytesRead;
						// The offset is stored and saved before the total grows, so a resume never
						// restarts behind data already counted as written.
						update(this.mThreadId, this.mDownloadLength);
						saveDownloadRecord();
						append(bytesRead);
						synchronized (Downloader.this) {
							// Breaking here keeps the saved offset, so the next run continues from
							// this chunk.
							if (mStop) {
								break;
							}
						}
					}
					threadfile.close();
					inStream.close();
					synchronized (Downloader.this) {
						if (!mStop) {
							print("Thread " + mThreadId + " download finish");
							this.mFinished = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception, including a failed connect or open, reports -1 so the polling
					// loop starts a new thread.
					this.mDownloadLength = -1;
					print("Thread " + this.mThreadId + ":" + e);
				}
			}
		}

		public boolean isFinish() {
			return mFinished;
		}

		public long getDownLength() {
			return mDownloadLength;
		}
	}

	public static interface DownloadProgressListener {
		public void onDownloadSize(int size);
	}

	/**
	 * Workers see the flag at their next chunk or poll; no state change or broadcast is made for a
	 * stop.
	 */
	public void stopDownload() {
		synchronized (this) {
			mStop = true;
		}
	}

	/**
	 * Walks header fields by index until a null value; HttpURLConnection gives index 0 as the
	 * status line with a null key, which the LinkedHashMap accepts.
	 */
	public static Map<String, String> getHttpResponseHeader(
			HttpURLConnection http) {
		Map<String, String> header = new LinkedHashMap<String, String>();
		for (int i = 0;; i++) {
			String headerValue = http.getHeaderField(i);
			if (headerValue == null)
				break;
			header.put(http.getHeaderFieldKey(i), headerValue);
		}
		return header;
	}

	protected String getFileName(HttpURLConnection conn) {
		String filename = mUrl.substring(mUrl.lastIndexOf('/') + 1);

		int queryStart = mUrl.lastIndexOf("?");
		if (queryStart > 0) {
			int start = Math.max(mUrl.lastIndexOf('/') + 1, 0);
			if (queryStart > start)
				filename = mUrl.substring(start, queryStart);
		}
		// An empty name, as for a URL ending in '/', falls back to Content-Disposition.
		if (filename == null || "".equals(filename.trim())) {
			// 如果获取不到文件名称
			for (int i = 0;; i++) {
				String headerValue = conn.getHeaderField(i);
				if (headerValue == null)
					break;
				String headerFieldKey = conn.getHeaderFieldKey(i);
				if (headerFieldKey == null) {
					continue;
				}

				if ("content-disposition".equalsIgnoreCase(headerFieldKey)) {
					// The header value is lowercased first, so the returned name is lowercase;
					// group(1) keeps everything after "filename=", quotes included.
					Matcher m = Pattern.compile(".*filename=(.*)").matcher(
							headerValue.toLowerCase());
					if (m.find()) {
						// getName() keeps only the last path part, and ".." is rejected, so the
						// name can't point outside the save directory.
						String name = new File(m.group(1)).getName();
						if (name.length() > 0 && !"..".equals(name)) {
							return name;
						}
					}
				}
			}
			// if can not get filename, then use a UUID as the file name
			filename = UUID.randomUUID() + ".tmp";
		}
		return filename;
	}

	public void printResponseHeader(HttpURLConnection http) {
		Map<String, String> header = getHttpResponseHeader(http);
		for (Map.Entry<String, String> entry : header.entrySet()) {
			// The status line has a null key and is printed without a prefix.
			String key = entry.getKey() != null ? entry.getKey() + ":" : "";

			print(key + entry.getValue());
		}
	}

	/**
	 * Empty body: every print message is dropped, and only printF reaches Logger.
	 */
	protected void print(String msg) {
	}

	protected void printF(String msg) {
		Logger.debug(this, this.mTitle + " " + msg);

	}

	/**
	 * 获取md5值 of the text followed by the current time
	 */
	private String md5(String text) {
		// The current time is appended, so each call gives a new name even for the same text; the
		// playlist and each segment get separate names.
		return Md5Util.md5(text + System.currentTimeMillis());
	}

	// Map </url,<key,value>>
	private Map<String, Map<String, String>> mStateMap;
	/**
	 * Length of each range in normalDownload.
	 */
	private int mBlock;

	private void m3u8Download() {

		try {
			DownloadDao.getInstance().updateState(mDownloadId, 2);
			// JSON state saved under this playlist URL by an earlier run, or null.
			String jsonStr = Config.getInstance().getDownloadState(mUrl);
			print("m3u8 start download, save file:" + mSaveFile + ",state:"
					+ jsonStr);
			// no saved playlist or state, download the playlist itself first
			if (mSaveFile == null || !mSaveFile.exists()
					|| jsonStr == null) {

				// A fresh start: the playlist is fetched again under a new name.
				mSaveFile = new File(mFileSaveDir, md5(Config.getInstance()
						.getSerialTitle(mTitle, mVideoSerial)) + ".m3u8");

				DownloadThread downloadThread = new DownloadThread(mUrl,
						mSaveFile);
				downloadThread.start();
				// block the main which is this
				synchronized (downloadThread) {
					// Waits on the thread object until the playlist body is fully written, or the
					// thread ends without it (a failed request or a stop).
					while (!downloadThread.mFinished.get() && downloadThread.isAlive()) {
						try {
							downloadThread.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// Throws if the thread ended without a stop or a full body, so the outer catch
				// calls fail(); a stop just returns below.
				failIfEnded(downloadThread);
				if (!downloadThread.mFinished.get()) {
					return;
				}
				print("m3u8 download m3u8 file success!");
				BufferedReader bufferedReader = new BufferedReader(
						new FileReader(mSaveFile));

				mStateMap = new LinkedHashMap<String, Map<String, String>>();

				String downloadUrl = null;
				for (String dataline = bufferedReader.readLine(); dataline != null; dataline = bufferedReader
						.readLine()) {
					// Every line not starting with '#' is taken as a segment URL.
					if (dataline.startsWith("#")) {
						continue;
					}

					downloadUrl = dataline;
					// Segment path is the save directory, an md5 name, and the running count in
					// parentheses, e.g. "…(0).ts" for the first segment when the count starts at
					// 0.
					String saveFile = mFileSaveDir.getAbsolutePath()
							+ "/"
							+ md5(Config.getInstance().getSerialTitle(mTitle,
									mVideoSerial)) + "(" + mFileSize + ").ts";
					Map<String, String> value = new LinkedHashMap<String, String>();
					value.put("file", saveFile);
					// 0 not finished,1 finished
					value.put("finished", "0");

					// A URL repeated in the playlist overwrites its entry but still adds to the
					// count.
					mStateMap.put(downloadUrl, value);

					mFileSize++;
				}
				bufferedReader.close();
				String jsonSate = JSON.toJSONString(mStateMap);
				// State is saved before any segment is fetched, so a restart can resume from it.
				Config.getInstance().updateDownloadState(mUrl, jsonSate);

				// Also stores "<playlist>.wk", the work file written once every segment is done.
				DownloadDao.getInstance().update(mDownloadId, mUrl,
						mSaveFile.getAbsolutePath(), mFileSize,
						mSaveFile.getAbsolutePath() + ".wk");
				print("m3u8  video count " + mFileSize + ", initial state:"
						+ jsonSate);
			}
			/*
			 * mStateMap is empty when the download is resumed, so recover its
			 * state from setting
			 */
			if (mStateMap == null) {
				mStateMap = JSON
						.parseObject(
								jsonStr,
								new TypeReference<Map<String, Map<String, String>>>() {
								});
			}
			// In playlist mode the stored length is the number of finished segments.
			mDownloadSize = DownloadDao.getInstance().getDownloadLength(
					mDownloadId);
			print("start to download all unfinished videos,total:" + mFileSize
					+ ",download size:" + mDownloadSize + ",mStateMap size:"
					+ mStateMap.keySet().size());
			// At most four segments download at once; each slot holds a DownloadThread or null.
			final int NUM_THREADS = 4;
			DownloadThread[] threads = new DownloadThread[NUM_THREADS];
			for (String key : mStateMap.keySet()) {
				if (mStop) {
					print("stop download");
					return;
				}
				print("start to handle item " + key);
				Map<String, String> value = mStateMap.get(key);
				// Finished segments from an earlier run are skipped.
				if ("1".equalsIgnoreCase(value.get("finished"))) {
					print(key + " is finished");
					continue;
				}
				File saveFile = new File(value.get("file"));
				// A segment always restarts from byte 0, and DownloadThread overwrites without
				// truncating, so a stale file would keep old trailing bytes.
				if (saveFile.exists()) {
					saveFile.delete();
				}
				print("find thread to handle " + key + ",and save to "
						+ saveFile.getAbsolutePath());
				boolean threadAvabile = false;
				while (true) {
					threadAvabile = false;
					// Slot search: an empty slot starts the segment; a running one is checked for
					// failure and passed over; a finished one is recorded and reused.
					for (int i = 0; i < threads.length; i++) {
						if (threads[i] == null) {
							threads[i] = new DownloadThread(key, saveFile);
							threads[i].start();
							threadAvabile = true;
							print("got new  thread to handle " + key);
							break;
						}
						if (!threads[i].mFinished.get()) {
							failIfEnded(threads[i]);
							continue;
						}
						print(threads[i].mFileToSave.getAbsolutePath()
								+ " finish download,update state");

						Map<String, String> currentState = mStateMap
								.get(threads[i].mDownloadUrl);
						currentState.put("finished", "1");
						String jsonSate = JSON.toJSONString(mStateMap);
						Config.getInstance().updateDownloadState(mUrl,
								jsonSate);
						print("got finished thread to handle " + key);
						threads[i] = new DownloadThread(key, saveFile);
						threads[i].start();
						threadAvabile = true;

						// Each finished segment adds one to the count and is saved and broadcast
						// right away.
						mDownloadSize++;
						DownloadDao.getInstance().updateDownloadLength(
								mDownloadId, mDownloadSize);
						print("1 update download size to " + mDownloadSize);
						Intent intent = new Intent(
								"tv.velrevel.ACTION_DOWNLOAD_PROGRESS");
						intent.putExtra("_url_", mUrl);
						intent.putExtra("_size_", mDownloadSize);
						intent.putExtra("_id_", mDownloadId);
						intent.putExtra("_total_", mFileSize);
						mContext.sendBroadcast(intent);
						break;
					}
					if (threadAvabile) {
						print("thread availabe, handle next one");
						break;
					}
					// No slot was free; waits a second, then checks for a stop before scanning
					// again.
					sleep(1000);

					if (mStop) {
						print("stop download whe waiting");
						return;
					}
				}
			}
			print("All items are handled");

			// Drains the last threads; each pass stops at the first unfinished one, so later
			// finished slots are recorded on a later pass.
			while (!mStop) {
				boolean finished = true;
				for (int i = 0; i < threads.length; i++) {
					if (threads[i] == null) {
						continue;
					}
					if (!threads[i].mFinished.get()) {
						failIfEnded(threads[i]);
						print(threads[i].mDownloadUrl
								+ " not finished,wait it");
						finished = false;
						break;
					}
					print(threads[i].mFileToSave.getAbsolutePath()
							+ " finish download,update state");

					Map<String, String> currentState = mStateMap
							.get(threads[i].mDownloadUrl);

					currentState.put("finished", "1");
					String jsonSate = JSON.toJSONString(mStateMap);
					Config.getInstance().updateDownloadState(mUrl, jsonSate);

					mDownloadSize++;
					DownloadDao.getInstance().updateDownloadLength(mDownloadId,
							mDownloadSize);
					print("2 update download size to " + mDownloadSize);

					Intent intent = new Intent(
							"tv.velrevel.ACTION_DOWNLOAD_PROGRESS");
					intent.putExtra("_url_", mUrl);
					intent.putExtra("_size_", mDownloadSize);
					intent.putExtra("_id_", mDownloadId);
					intent.putExtra("_total_", mFileSize);
					mContext.sendBroadcast(intent);
					// Clearing the slot keeps this segment from being counted twice.
					threads[i] = null;
				}
				if (finished) {
					print("finish download all items");
					// write m3u8 string to file(change it's url to local url,
					// just path is ok)
					StringBuilder playlist = new StringBuilder();

					// Copies '#' lines as they are and replaces each segment URL with its local
					// path; lines missing from the map are dropped.
					File file = new File(mSaveFile.getAbsolutePath() + ".wk");
					BufferedWriter fileWriter = new BufferedWriter(new FileWriter(file));
					BufferedReader bufferedReader = new BufferedReader(new FileReader(
							mSaveFile));
					String dataline = bufferedReader.readLine();

					while (dataline != null) {
						if (dataline.startsWith("#")) {
							playlist.append(dataline).append("\n");
						} else {
							Map<String, String> value = mStateMap.get(dataline);
							if (value != null) {

								playlist.append(value.get("file")).append("\n");
							}
						}
						dataline = bufferedReader.readLine();
					}

					bufferedReader.close();
					fileWriter.write(playlist.toString());
					fileWriter.close();
					// Renaming the work file over the playlist replaces it in one step; the result
					// is only logged.
					boolean resultRename = file.renameTo(new File(mSaveFile
							.getAbsolutePath()));
					print("finish write modified m3u8 file,success?" + resultRename);
					DownloadDao.getInstance().updateState(mDownloadId, 1);
					Intent intent = new Intent(
							"tv.velrevel.ACTION_DOWNLOAD_SUCCESS");

					intent.putExtra("_id_", mDownloadId);
					mContext.sendBroadcast(intent);
					return;
				}
				sleep(1000);

				if (mStop) {
					print("stop download when wait final downloading");
					return;
				}

			}
			print("stop download 2");
		} catch (Throwable e) {
			Logger.debug(this, "Failed to download m3u8 " + e);
			e.printStackTrace();
			fail();
		}
	}

	/*
	 * A playlist or segment thread that ended unfinished and not stopped failed, and so does the
	 * download.
	 */
	private void failIfEnded(DownloadThread thread) throws IOException {
		// isAlive is read first: a thread sets mFinished before it ends, so once it is seen dead
		// its flag is final.
		if (!thread.isAlive() && !thread.mFinished.get() && !mStop) {
			throw new IOException("segment failed: " + thread.mDownloadUrl);
		}
	}

	/**
	 * Fetches a whole URL into a file with no range, then notifies anyone waiting on the thread
	 * object.
	 */
	class DownloadThread extends Thread {

		public String mDownloadUrl;

		public File mFileToSave;

		/**
		 * Read by the coordinating thread while this one runs; it is set only after the whole body
		 * is written.
		 */
		public AtomicBoolean mFinished;

		public DownloadThread(String downUrl, File saveFile) {
			this.mDownloadUrl = downUrl;
			this.mFileToSave = saveFile;
			mFinished = new AtomicBoolean(false);
		}

		@Override
		public void run() {
			try {
				mFinished = new AtomicBoolean(false);
				URL url = new URL(this.mDownloadUrl);
				HttpURLConnection http = (HttpURLConnection) url
						.openConnection();
				http.setConnectTimeout(CONN_TIME_OUT);
				http.setRequestMethod("GET");
				http.setRequestProperty("Accept-Language", "zh-CN");
				http.setRequestProperty("Referer", this.mDownloadUrl);
				http.setRequestProperty("Charset", "UTF-8");

				http.setRequestProperty("Connection", "Keep-Alive");

				InputStream inStream = http.getInputStream();
				byte[] buffer = new byte[BUFFER_SIZE];
				int bytesRead = 0;
				// "rwd" writes each update of the file content to storage synchronously.
				RandomAccessFile threadfile = new RandomAccessFile(
						this.mFileToSave, "rwd");
				while ((bytesRead = inStream.read(buffer, 0, buffer.length)) != -1) {
					// stopped: release the waiter without marking as finished
					if (mStop) {
						threadfile.close();
						inStream.close();
						synchronized (this) {
							notify();
						}
						return;
					}
					threadfile.write(buffer, 0, bytesRead);
				}
				threadfile.close();
				inStream.close();

				// The flag is set and notify sent under the thread's own lock, where m3u8Download
				// checks it before wait, so the wake-up can't be missed.
				synchronized (this) {
					mFinished.set(true);
					notify();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Failure wakes the waiter without marking finished, so it then sees the thread
				// end unfinished.
				synchronized (this) {
					notify();
				}
			}
		}
	}

}
