/*
 * Appends log rows to t_log with a class name, a message and a caller-given time, and returns them
 * newest first by _id, so the order follows insertion rather than logTime.
 */
package tv.velrevel.dao;

import android.content.ContentValues;
import android.database.Cursor;

import tv.velrevel.core.Constant;

public class LogDao extends BaseDao {

	private LogDao() {
	}

	private static LogDao sInstance;

	public static LogDao getInstance() {
		if (sInstance == null) {
			sInstance = new LogDao();
		}
		return sInstance;
	}

	@Override
	protected String getTableName() {
		return "t_log";
	}

	public void add(String detailClass, String errorMessage, long logTime) {
		ContentValues values = new ContentValues();
		values.put("logClass", detailClass);
		values.put("logContent", errorMessage);
		values.put("logTime", logTime);
		insert(values);
	}

	public Cursor getAll() {
		return query(Constant.PROJECTION_LOG, null, null, "_id desc");
	}

}
