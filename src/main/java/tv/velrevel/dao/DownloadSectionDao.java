/*
 * Stores numbered sections of a download in t_section, linked to a t_download row through
 * downloadId. add inserts a section with its url, index and state 5, and update later records its
 * state and saved path. Per-download queries and counts treat state 1 as finished and every other
 * value as not finished.
 */
package tv.velrevel.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import tv.velrevel.core.Constant;

public class DownloadSectionDao extends BaseDao {

	private DownloadSectionDao() {
	}

	private static DownloadSectionDao sInstance;

	public static DownloadSectionDao getInstance() {
		if (sInstance == null) {
			sInstance = new DownloadSectionDao();
		}
		return sInstance;
	}

	@Override
	protected String getTableName() {
		return "t_section";
	}

	public Cursor getAll() {
		return query(Constant.PROJECTION_SECTION, null, null, null);
	}

	public long add(long downloadId, String url, int index) {
		ContentValues values = new ContentValues();
		values.put("downloadId", downloadId);
		values.put("downloadUrl", url);
		values.put("sectionIndex", index);
		values.put("state", 5);
		return insert(values);
	}

	public void update(long id, int state, String path) {
		SQLiteDatabase db = getDbForUpdate();
		db.execSQL("update " + getTableName() + " set state=?,videoPath=?  where _id=?",
				new String[] { String.valueOf(state), path, String.valueOf(id) });
	}

	public Cursor getNotFinished(long downloadId) {
		// State 1 is written into the SQL rather than bound like downloadId; getFinished and the
		// count below use the same literal.
		return query(Constant.PROJECTION_SECTION, "downloadId=? and state<>1",
				new String[] { String.valueOf(downloadId) }, null);
	}

	public void deleteFinished() {
		delete("state=?", new String[] { String.valueOf(1) });
	}

	public Cursor getFinished(long downloadId) {
		return query(Constant.PROJECTION_SECTION, "downloadId=? and state=1",
				new String[] { String.valueOf(downloadId) }, null);
	}

	public Cursor getByDownloadId(long downloadId) {
		return query(Constant.PROJECTION_SECTION, "downloadId=? ",
				new String[] { String.valueOf(downloadId) }, null);
	}

	public void deleteByDownloadId(long downloadId) {
		delete("downloadId=? ", new String[] { String.valueOf(downloadId) });
	}

	/**
	 * count(*) always yields a row, so 0 means no finished section and -1 a failed query.
	 */
	public int getFinishedDownloadCount(long downloadId) {
		SQLiteDatabase db = getDbForQuery();
		String sql = "select count(*) from " + getTableName() + " where downloadId=? and state=1";
		long count = queryLong(db, sql, new String[] { String.valueOf(downloadId) });
		return (int) count;
	}

	/**
	 * If several sections share the url, the path of the first row SQLite returns is used; no
	 * match gives null.
	 */
	public String getSavePathByUrl(String url) {
		SQLiteDatabase db = getDbForQuery();
		String sql = "select videoPath from " + getTableName() + " where downloadUrl=?";
		String value = queryString(db, sql, new String[] { url });
		return value;
	}

}
