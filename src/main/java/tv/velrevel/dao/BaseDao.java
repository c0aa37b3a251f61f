/*
 * Shares one SQLite database among table-specific DAO singletons. Each subclass supplies a table
 * name through getTableName and inherits generic query, insert, update and delete calls bound to
 * that table. A static DatabaseHelper owns the schema: it creates the board, record, download and
 * log tables on first open and migrates version 1 to 2. The helper is created by init or
 * checkNull, or lazily by the getDb methods. The static appContext is also used to send broadcasts
 * that carry the row id, and optionally a title, as extras.
 */
package tv.velrevel.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import tv.velrevel.core.Config;

public abstract class BaseDao {

	/**
	 * Static, so every subclass reads and writes through the same helper and the same open
	 * database; init replaces it on each call.
	 */
	private static DatabaseHelper dbHelper;

	/**
	 * Falls back to init with whatever appContext holds; if that is null, init takes the context
	 * from Config instead.
	 */
	protected SQLiteDatabase getDbForQuery() {
		if (dbHelper == null) {
			init(appContext);
		}
		return dbHelper.getReadableDatabase();
	}

	/**
	 * Receivers read the row id under the extra key "_id_"; the overload below adds the title
	 * under "_title_".
	 */
	protected void sendBroadcast(String action, long id) {
		Intent intent = new Intent(action);
		intent.putExtra("_id_", id);
		appContext.sendBroadcast(intent);
	}

	protected void sendBroadcast(String action, long id, String title) {
		Intent intent = new Intent(action);
		intent.putExtra("_id_", id);
		intent.putExtra("_title_", title);
		appContext.sendBroadcast(intent);
	}

	protected void sendBroadcast(String action) {
		Intent intent = new Intent(action);
		appContext.sendBroadcast(intent);
	}

	protected SQLiteDatabase getDbForUpdate() {
		if (dbHelper == null) {
			init(appContext);
		}
		return dbHelper.getWritableDatabase();
	}

	/**
	 * DatabaseUtils.longForQuery throws when no row matches, so -1 is returned both for no row and
	 * for a failed query, as well as for a stored -1.
	 */
	protected static long queryLong(SQLiteDatabase db, String sql, String[] args) {
		long value = -1l;
		try {
			value = DatabaseUtils.longForQuery(db, sql, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Returns null on a failed query or when no row matches, the same value a NULL column yields.
	 */
	protected static String queryString(SQLiteDatabase db, String sql, String[] args) {
		String value = null;
		try {
			value = DatabaseUtils.stringForQuery(db, sql, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * The file name and schema version come from dbName and VERSION at the bottom of the class;
	 * raising VERSION makes existing databases pass through onUpgrade with their old number.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, dbName, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file does not exist yet, so a fresh install gets the
			// version 2 layout directly and never passes through onUpgrade.
			createBoardTable(db);
			createDownloadRecordTable(db);
			createDownloadTable(db);
			createLogTable(db);
		}

		private void createBoardTable(SQLiteDatabase db) {
			String createSql = "Create Table t_board ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "contentId INTEGER,"
					+ "visitDate Long DEFAULT 0,"

					+ "title Text,"

					+ "url Text,"

					+ "type INTEGER,"

					+ "data Text,"

					+ "imageURL Text" + ");";
			db.execSQL(createSql);
		}

		private void createDownloadRecordTable(SQLiteDatabase db) {

			String createSql = "Create Table t_record ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"

					+ "threadId INTEGER,"

					+ "downloadLength INTEGER,"

					+ "downloadUrl Text" + ");";
			db.execSQL(createSql);
		}

		private void createDownloadTable(SQLiteDatabase db) {
			String createSql = "Create Table t_download ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "title Text,"

					+ "videoPath Text,"

					+ "imageURL Text,"

					+ "m3u8Path Text,"

					+ "videoUrl Text,"

					+ "source Text,"

					+ "state INTEGER,"

					+ "videoId INTEGER,"

					+ "videoType INTEGER,"

					+ "videoSerial INTEGER DEFAULT 0,"

					+ "downloadLength INTEGER,"

					+ "totalLength INTEGER,"

					+ "downloadUrl Text" + ");";
			db.execSQL(createSql);
		}

		@SuppressWarnings("unused")
		private void createSectionTable(SQLiteDatabase db) {
			String createSql = "Create Table t_section ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "videoPath Text,"

					+ "downloadId INTEGER,"

					+ "state INTEGER,"

					+ "sectionIndex INTEGER,"

					+ "downloadUrl Text" + ");";
			db.execSQL(createSql);
		}

		private void createLogTable(SQLiteDatabase db) {

			String createSql = "Create Table t_log ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"

					+ "logTime Long,"

					+ "logContent Text,"

					+ "logClass Text" + ");";
			db.execSQL(createSql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only the step from 1 to 2 is handled; any other pair of versions leaves the schema
			// as it is. Columns are added first, then the board, download and record tables are
			// emptied, so no version 1 rows survive the upgrade.
			if (oldVersion == 1 && newVersion == 2) {

				db.execSQL("Alter table t_board Add Column url Text");

				db.execSQL("Alter table t_board Add Column type INTEGER");

				db.execSQL("Alter table t_download Add Column videoType INTEGER");

				db.execSQL("Alter table t_download Add Column videoId INTEGER");

				db.execSQL("Alter table t_download Add Column source Text");

				db.execSQL("delete from t_board");

				db.execSQL("delete from t_download");

				db.execSQL("delete from t_record");

			}
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
		}

	}

	/**
	 * Set by init or checkNull; the broadcast helpers and DownloadDao.updateState use it directly,
	 * so one of those calls has to come first.
	 */
	protected static Context appContext;

	/**
	 * Always builds a new helper, even if one exists; a null context makes it use the context held
	 * by Config.
	 */
	public static void init(Context context) {
		appContext = context;
		if (appContext == null) {
			appContext = Config.getInstance().getAppContext();
		}
		dbHelper = new DatabaseHelper(appContext);
	}

	/**
	 * Unlike init, fills only what is missing, stores the application context rather than the
	 * given one, and does nothing at all for a null context.
	 */
	public static void checkNull(Context context) {
		if (context != null) {
			if (appContext == null) {
				appContext = context.getApplicationContext();
			}
			if (dbHelper == null) {
				dbHelper = new DatabaseHelper(appContext);
			}
		}

	}

	protected abstract String getTableName();

	/**
	 * Passes a null limit, which returns every matching row.
	 */
	public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return query(projection, selection, selectionArgs, sortOrder, null);
	}

	/**
	 * The table comes from the subclass; no grouping or having clause is used, and the returned
	 * cursor is the caller's to close.
	 */
	public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder, String limit) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(getTableName());
		Cursor c = qb.query(getDbForQuery(), projection, selection, selectionArgs, null, null, sortOrder, limit);
		return c;
	}

	/**
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
	 */
	public long insert(ContentValues initialValues) {
		SQLiteDatabase db = getDbForUpdate();
		return db.insert(getTableName(), null, initialValues);
	}

	/**
	 * A null selection matches every row, but only in this subclass's table.
	 */
	public int deleteAll() {
		return delete(null, null);
	}

	public int delete(String selection, String[] selectionArgs) {
		SQLiteDatabase db = getDbForUpdate();
		return db.delete(getTableName(), selection, selectionArgs);
	}

	public int update(ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = getDbForUpdate();
		return db.update(getTableName(), values, where, whereArgs);
	}

	private final static String dbName = "velrevel.db";
	private final static int VERSION = 2;
}
