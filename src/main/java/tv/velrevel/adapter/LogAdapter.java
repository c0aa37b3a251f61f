/*
 * Shows log rows in a list through CursorAdapter, which inflates new log_item rows with newView
 * and fills both new and recycled rows with bindView.
 */
package tv.velrevel.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.Date;

import tv.velrevel.R;
import tv.velrevel.util.Utils;

/**
 * Rows of t_log as LogDao.getAll returns them (Constant.PROJECTION_LOG): time, class and message.
 */
public class LogAdapter extends CursorAdapter {

	private LayoutInflater mInflater;

	public LogAdapter(Context context, Cursor c) {
		// Flags 0 means no automatic requery and no content observer, so the list changes only
		// when a new cursor is swapped in.
		super(context, c, 0);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.log_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView timeView = (TextView) view.findViewById(R.id.time);
		TextView clzView = (TextView) view.findViewById(R.id.clz);
		TextView contentView = (TextView) view.findViewById(R.id.content);
		// Column 1 is read as milliseconds since the epoch and formatted with the pattern given;
		// column 3 (the class) and column 2 (the message) follow.
		timeView.setText(Utils.dateToString(new Date(cursor.getLong(1)), "yyyy-MM-dd HH:mm:ss"));
		clzView.setText(cursor.getString(3));
		contentView.setText(cursor.getString(2));
	}

}
