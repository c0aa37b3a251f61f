/*
 * Shared constants: three opaque ARGB list colours and the column arrays for the app's tables.
 * Positions matter here. DownloadListActivity reads t_download columns 8 and 9 by index, and
 * LogAdapter reads t_log columns 1 to 3, so inserting a column in the middle of an array shifts
 * what they read.
 */
package tv.velrevel.core;

/**
 * List colours and the column lists the DAOs query. Readers take the columns by position, so the
 * order of each projection is fixed.
 */
public class Constant {

	/**
	 * Background of the category header rows; the FF alpha makes it fully opaque.
	 */
	public static final int COLOR_LIST_CATEGORY_BK = 0xFFE3E3E3;

	public static final int COLOR_LIST_CATEGORY_TEXT = 0xFF333333;

	public static final int COLOR_LIST_ITEM_BK = 0xFFF7F7F7;

	// t_board: 0 _id, 1 contentId, 2 title, 3 imageURL, 4 data, 5 visitDate, 6 url, 7 type
	public static final String[] PROJECTION_BOARD = { "_id", "contentId", "title", "imageURL", "data", "visitDate",
			"url", "type" };

	// t_download: 0 _id, 1 state, 2 title, 3 imageURL, 4 downloadUrl, 5 totalLength,
	// 6 downloadLength, 7 videoPath, 8 videoUrl, 9 videoSerial, 10 m3u8Path, 11 videoId,
	// 12 videoType, 13 source
	public static final String[] PROJECTION_DOWNLOAD = { "_id", "state", "title", "imageURL", "downloadUrl",
			"totalLength", "downloadLength", "videoPath", "videoUrl", "videoSerial", "m3u8Path", "videoId",
			"videoType", "source" };

	// t_record: 0 _id, 1 downloadUrl, 2 threadId, 3 downloadLength
	public static final String[] PROJECTION_DOWNLOAD_RECORD = { "_id", "downloadUrl", "threadId", "downloadLength" };

	// t_log: 0 _id, 1 logTime, 2 logContent, 3 logClass
	public static final String[] PROJECTION_LOG = { "_id", "logTime", "logContent", "logClass" };

	// t_section: 0 _id, 1 videoPath, 2 downloadId, 3 state, 4 sectionIndex, 5 downloadUrl
	public static final String[] PROJECTION_SECTION = { "_id", "videoPath", "downloadId", "state", "sectionIndex",
			"downloadUrl" };

}
