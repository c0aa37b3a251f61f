/*
 * Writes a debug line tagged "VelreVel" as "[SimpleName]  message" to logcat and, once Config is
 * initialized, also stores it through LogDao with the current time.
 */
package tv.velrevel.util;

import android.util.Log;

import tv.velrevel.core.Config;
import tv.velrevel.dao.LogDao;

public class Logger {
	public final static void debug(Object obj, String message) {
		debug(obj.getClass(), message);
	}

	public final static void debug(Class clz, String message) {
		String name = clz.getSimpleName();
		String log = "[" + name + "]  " + message;
		Log.d("VelreVel", log);
		if (Config.getInstance().isInitialized()) {
			LogDao.getInstance().add(name, message, System.currentTimeMillis());
		}
	}
}
