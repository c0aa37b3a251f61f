/*
 * Tracks download rows in t_download from creation to completion. add inserts a row with state 5
 * and zero downloaded length and returns its id. Later calls fill in the download url, path, total
 * and downloaded lengths and move the state, and each updateState also broadcasts the id and new
 * state. Queries and bulk deletes split rows on state 1, which getFinished and deleteFinished
 * select and the NotFinished variants exclude. Lookups by id return -1 or null through queryLong
 * and queryString when no row matches.
 */
package tv.velrevel.dao;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import tv.velrevel.core.Constant;

public class DownloadDao extends BaseDao {

	private DownloadDao() {
	}

	private static DownloadDao sInstance;

	public static DownloadDao getInstance() {
		if (sInstance == null) {
			sInstance = new DownloadDao();
		}
		return sInstance;
	}

	@Override
	protected String getTableName() {
		return "t_download";
	}

	/**
	 * Returns the new _id, or -1 on failure; that id is the key every update method below takes.
	 * downloadUrl, videoPath, m3u8Path and totalLength stay null until update or the single-field
	 * setters run.
	 */
	public long add(String videoTitle, String videoUrl, String imageUrl, int videoSerial, int videoId, int videoType,
			String videoSource) {
		ContentValues values = new ContentValues();
		values.put("title", videoTitle);
		values.put("videoUrl", videoUrl);
		values.put("imageURL", imageUrl);
		values.put("downloadLength", 0);
		values.put("state", 5);
		values.put("videoSerial", videoSerial);
		values.put("videoId", videoId);
		values.put("videoType", videoType);
		values.put("source", videoSource);
		return insert(values);
	}

	public Cursor getAll() {
		return query(Constant.PROJECTION_DOWNLOAD, null, null, null);
	}

	/**
	 * Only state 1 counts here; any other value, including the initial 5, falls under
	 * getNotFinished.
	 */
	public Cursor getFinished() {
		return query(Constant.PROJECTION_DOWNLOAD, "state=?",
				new String[] { String.valueOf(1) }, null);
	}

	public Cursor getByDownloadUrl(String downloadUrl) {
		return query(Constant.PROJECTION_DOWNLOAD, "downloadUrl=?", new String[] { downloadUrl }, null);
	}

	public Cursor getByVideoUrl(String videoUrl) {
		return query(Constant.PROJECTION_DOWNLOAD, "videoUrl=?", new String[] { videoUrl }, null);
	}

	public Cursor getNotFinished() {
		return query(Constant.PROJECTION_DOWNLOAD, "state<>?",
				new String[] { String.valueOf(1) }, null);
	}

	public void updateTotalLength(long id, int totalLength) {
		SQLiteDatabase db = getDbForUpdate();
		db.execSQL("update " + getTableName() + " set totalLength=? where _id=?",
				new String[] { String.valueOf(totalLength), String.valueOf(id) });
	}

	/**
	 * The only synchronized method, so concurrent state changes on the singleton run one at a
	 * time. The broadcast goes out for every new state under the same action, with "_id_" and
	 * "_state_" extras, and needs appContext to be set.
	 */
	public synchronized void updateState(long id, int state) {
		SQLiteDatabase db = getDbForUpdate();
		db.execSQL("update " + getTableName() + " set state=? where _id=?",
				new String[] { String.valueOf(state), String.valueOf(id) });

		Intent intent = new Intent("tv.velrevel.ACTION_DOWNLOAD_FINISH");
		intent.putExtra("_id_", id);
		intent.putExtra("_state_", state);
		appContext.sendBroadcast(intent);
	}

	public void updateVideoPath(long id, String videoPath) {
		SQLiteDatabase db = getDbForUpdate();
		db.execSQL("update " + getTableName() + " set videoPath=? where _id=?",
				new String[] { videoPath, String.valueOf(id) });
	}

	public void updateDownloadLength(long id, int downloadSize) {
		SQLiteDatabase db = getDbForUpdate();
		db.execSQL("update " + getTableName() + " set downloadLength=? where _id=?",
				new String[] { String.valueOf(downloadSize), String.valueOf(id) });

	}

	/**
	 * A missing id makes queryLong return -1, so the result is -1 rather than a stored state.
	 */
	public int getState(long id) {
		SQLiteDatabase db = getDbForQuery();
		String sql = "select state from " + getTableName() + " where _id=?";
		long value = queryLong(db, sql, new String[] { String.valueOf(id) });
		return (int) value;
	}

	public int getDownloadLength(long id) {
		SQLiteDatabase db = getDbForQuery();
		String sql = "select downloadLength from " + getTableName() + " where _id=?";
		long value = queryLong(db, sql, new String[] { String.valueOf(id) });
		return (int) value;
	}

	public String getVideoPath(long id) {
		SQLiteDatabase db = getDbForQuery();
		String sql = "select videoPath from " + getTableName() + " where _id=?";
		String value = queryString(db, sql, new String[] { String.valueOf(id) });
		return value;
	}

	public void delete(long id) {
		delete("_id=?", new String[] { String.valueOf(id) });
	}

	/**
	 * fileSize goes into totalLength; the overload below also stores the m3u8 path, which this one
	 * leaves as it was.
	 */
	public void update(long id, String downloadUrl, String videoPath, int fileSize) {
		SQLiteDatabase db = getDbForUpdate();
		db.execSQL("update " + getTableName() + " set downloadUrl=?,totalLength=?,videoPath=? where _id=?",
				new String[] { downloadUrl, String.valueOf(fileSize), videoPath, String.valueOf(id) });
	}

	public void update(long id, String downloadUrl, String videoPath, int fileSize, String m3u8Path) {
		SQLiteDatabase db = getDbForUpdate();
		db.execSQL("update " + getTableName() + " set downloadUrl=?,totalLength=?,videoPath=?,m3u8Path=? where _id=?",
				new String[] { downloadUrl, String.valueOf(fileSize), videoPath, m3u8Path, String.valueOf(id) });
	}

	public Cursor getById(long id) {
		return query(Constant.PROJECTION_DOWNLOAD, "_id=?", new String[] { String.valueOf(id) }, null);
	}

	public Cursor getByVideoId(long id) {
		return query(Constant.PROJECTION_DOWNLOAD, "videoId=?", new String[] { String.valueOf(id) }, null);
	}

	public void deleteFinished() {
		delete("state=?", new String[] { String.valueOf(1) });
	}

	public void deleteNotFinished() {
		delete("state<>?", new String[] { String.valueOf(1) });
	}

	/**
	 * Matches on videoUrl, which add already sets, so it works before update has stored a download
	 * url.
	 */
	public boolean isExisted(String videoUrl) {
		SQLiteDatabase db = getDbForQuery();
		String sql = "select count(*) from " + getTableName() + " where videoUrl=?";
		long count = queryLong(db, sql, new String[] { videoUrl });
		return count > 0;
	}

}
