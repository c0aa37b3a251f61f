/*
 * Stores board rows in t_board and looks them up by url. A board is added with its content id,
 * type, url, title and image, and later updates attach cached data and a visit time to every row
 * whose url matches. Reads by url go through queryLong and queryString, so a missing url gives -1
 * or null.
 */
package tv.velrevel.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import tv.velrevel.core.Constant;

public class BoardDao extends BaseDao {

	private BoardDao() {

	}

	private static BoardDao sInstance;

	public static BoardDao getInstance() {
		if (sInstance == null) {
			sInstance = new BoardDao();
		}
		return sInstance;
	}

	@Override
	protected String getTableName() {
		return "t_board";
	}

	public void add(int contentId, int type, String url, String title, String imageUrl) {
		ContentValues values = new ContentValues();
		values.put("contentId", contentId);
		values.put("title", title);
		values.put("type", type);
		values.put("url", url);
		values.put("imageURL", imageUrl);
		insert(values);
	}

	/**
	 * Writes the current time in milliseconds as visitDate together with the data; every row with
	 * that url is updated, and none if the url is absent.
	 */
	public void updateCache(String url, String data) {
		SQLiteDatabase db = getDbForUpdate();
		db.execSQL("update " + getTableName() + " set data=?,visitDate=? where url=?",
				new String[] { data, String.valueOf(System.currentTimeMillis()), url });
	}

	public void updateVisitDate(String url) {
		SQLiteDatabase db = getDbForUpdate();
		db.execSQL("update " + getTableName() + " set visitDate=? where url=?",
				new String[] { String.valueOf(System.currentTimeMillis()), url });
	}

	public void deleteByUrl(String url) {
		delete("url=?", new String[] { url });
	}

	public Cursor getAll() {
		return query(Constant.PROJECTION_BOARD, null, null, null);
	}

	/**
	 * A count query always returns one row, so false means no match or a failed query.
	 */
	public boolean isBoardAdded(String url) {
		SQLiteDatabase db = getDbForQuery();
		String sql = "select count(_id) from " + getTableName() + " where url=?";
		long count = queryLong(db, sql, new String[] { url });
		return count > 0;
	}

	public long getVisitDate(String url) {
		SQLiteDatabase db = getDbForQuery();
		String sql = "select visitDate from " + getTableName() + " where url=?";
		long value = queryLong(db, sql, new String[] { url });
		return value;
	}

	public String getCache(String url) {
		SQLiteDatabase db = getDbForQuery();
		String sql = "select data from " + getTableName() + " where url=?";
		String value = queryString(db, sql, new String[] { url });
		return value;
	}

}
