/*
 * Keeps per-thread progress in t_record, one row for each pair of download url and thread id. save
 * checks isExisted and either inserts the pair with its length or overwrites the stored length, so
 * repeated saves update rather than add rows. getRecordByUrl returns all thread rows for one url,
 * and deleteByUrl removes them together.
 */
package tv.velrevel.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import tv.velrevel.core.Constant;

public class DownloadRecordDao extends BaseDao {

	private DownloadRecordDao() {
	}

	private static DownloadRecordDao sInstance;

	public static DownloadRecordDao getInstance() {
		if (sInstance == null) {
			sInstance = new DownloadRecordDao();
		}
		return sInstance;
	}

	@Override
	protected String getTableName() {
		return "t_record";
	}

	public void save(String url, int threadId, int downloadLength) {
		ContentValues values = new ContentValues();
		values.put("threadId", threadId);
		values.put("downloadUrl", url);
		values.put("downloadLength", downloadLength);
		// The existence check and the write are separate statements. isExisted also reports false
		// when its count query fails, and that leads to an insert.
		boolean isExisted = isExisted(url, threadId);
		if (!isExisted) {
			insert(values);
		} else {
			updateDownloadLength(url, threadId, downloadLength);
		}
	}

	public void updateDownloadLength(String downloadUrl, int threadId, int downloadLength) {
		SQLiteDatabase db = getDbForUpdate();
		db.execSQL("update " + getTableName() + " set downloadLength=? where threadId=? and downloadUrl=?",
				new String[] { String.valueOf(downloadLength), String.valueOf(threadId), downloadUrl });
	}

	public boolean isExisted(String downloadUrl, int threadId) {
		boolean isExisted = false;
		String sql = "select count(*)   from " + getTableName() + "  where threadId=? and downloadUrl=?";
		SQLiteDatabase db = getDbForQuery();
		long count = queryLong(db, sql, new String[] { String.valueOf(threadId), downloadUrl });
		if (count > 0) {
			isExisted = true;
		}
		return isExisted;
	}

	public Cursor getAll() {
		return query(Constant.PROJECTION_DOWNLOAD_RECORD, null, null, null);
	}

	public Cursor getRecordByUrl(String downloadUrl) {
		return query(Constant.PROJECTION_DOWNLOAD_RECORD, "downloadUrl=?", new String[] { downloadUrl },
				null);
	}

	public void deleteByUrl(String downloadUrl) {
		delete("downloadUrl=?", new String[] { downloadUrl });
	}

}
