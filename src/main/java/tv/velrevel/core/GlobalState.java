/*
 * Holds the number of running downloads in one shared instance, which the download service sets
 * whenever its running map changes.
 */
package tv.velrevel.core;

public class GlobalState {
	
	private static GlobalState sInstance;
	
	private int mDownloadCount;
	
	private GlobalState() {
		
	}
	
	public static GlobalState getInstance() {
		if (sInstance == null) {
			sInstance = new GlobalState();
		}
		return sInstance;
	}
	
	public int getDownloadCount() {
		return mDownloadCount;
	}
	
	public void setDownloadCount(int mDownloadCount) {
		this.mDownloadCount = mDownloadCount;
	}
}
