/*
 * Starts the download service on any received broadcast, but only after Config is set up with the
 * app context and reports itself initialised.
 */
package tv.velrevel.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartupReciver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Config.getInstance().init(context.getApplicationContext());
		if (Config.getInstance().isInitialized()) {
			Intent serviceIntent = new Intent(context, DownloadService.class);
			context.startService(serviceIntent);
		}
	}
	
}
