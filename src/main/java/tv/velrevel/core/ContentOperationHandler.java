package tv.velrevel.core;

public interface ContentOperationHandler {
	
	void playVideo(String title, String url, int id, int dc);
	
	void downloadVideo(String title, String url, String srcUrl, int id, int dc, String source);
	
	void shareVideo(String desc, String srcUrl, String srcWebUrl);
}
