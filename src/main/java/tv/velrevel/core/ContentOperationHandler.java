/*
 * Callback contract for acting on a chosen video: play it, queue its download, or share it.
 */
package tv.velrevel.core;

public interface ContentOperationHandler {
	
	void playVideo(String title, String url, int id, int type);
	
	void downloadVideo(String title, String url, String imageUrl, int id, int type, String source);
	
	void shareVideo(String title, String imageUrl, String videoUrl);
}
