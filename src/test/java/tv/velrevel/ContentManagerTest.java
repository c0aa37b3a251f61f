/*
 * Calls ContentManager's server methods directly and checks what each sends and returns, how each
 * behaves with the network off, and how page-info JSON and single-row fields parse. Results are
 * checked on the server side through the records ContentServer keeps, reading the last entry of
 * each list. The first two tests go through AppRunner.home so the app has started; the third needs
 * only boot.
 */
package tv.velrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.ContentServer;
import tv.velrevel.core.Config;
import tv.velrevel.core.ContentManager;
import tv.velrevel.parse.ContentParser;
import tv.velrevel.parse.DataItem;
import tv.velrevel.parse.DefaultContentParser;
import tv.velrevel.parse.EmptyContentParser;
import tv.velrevel.parse.SingleDataContentParser;

@RunWith(RobolectricTestRunner.class)
public class ContentManagerTest {

	/** The calls no screen makes reach the content server and get its answers. */
	@Test
	public void callsNoScreenMakesGetTheServersAnswers() throws Exception {
		AppRunner.home();
		ContentManager manager = ContentManager.getInstance();
		// ContentServer.start returns the server whose recorded requests are read below.
		ContentServer server = ContentServer.start();

		// A token unique to this run, so the user id found under it is the one this call
		// registered.
		String token = "device-" + System.nanoTime();
		long userId = manager.sendDeviceToken(token);
		assertTrue(userId > 0);
		assertEquals(Long.valueOf(userId), server.getUserIds().get(token));
		// The stored user id goes with the later calls, as the paid and feedback answers show.
		Config.getInstance().setUserId(userId);

		// getUserPaid returns a JSON string, parsed into a map here to read its fields.
		Map<String, String> paid = JSON.parseObject(manager.getUserPaid(), Map.class);
		assertEquals(String.valueOf(userId), paid.get("user_id"));
		assertEquals("false", paid.get("paid"));

		// Spaces, an ampersand and Chinese text must reach the server unchanged.
		manager.feedback("播放时 偶尔卡顿 & 没声音", "1.2");
		Map<String, String> feedback = last(server.getFeedbacks());
		assertEquals(String.valueOf(userId), feedback.get("user_id"));
		assertEquals("播放时 偶尔卡顿 & 没声音", feedback.get("content"));
		assertEquals("1.2", feedback.get("version"));

		String url = "http://content.example/video/item/android/301/";
		manager.report(301, 3, "青瓦人家", url, "第3集无法播放");
		Map<String, String> report = last(server.getReports());
		assertEquals("301", report.get("id"));
		assertEquals("3", report.get("category"));
		assertEquals("青瓦人家", report.get("title"));
		assertEquals(url, report.get("url"));
		assertEquals("第3集无法播放", report.get("content"));

		// a video address with its own query reaches the server whole
		String page = "http://content.example/video/page/201/youku?part=2&from=list";
		manager.failure(2, 201, 1, "youku", page);
		assertEquals(page, last(server.getFailures()).get("url"));

		// a board's page info (type 2) is a list of rows, paged; an item's is its one row
		ContentParser board = manager.getPageInfo(105, 2);
		assertTrue(board instanceof DefaultContentParser);
		assertEquals("片库大全", board.getAttribute("title"));
		assertFalse(board.getAttributeBoolean("has_more"));
		assertEquals(2, board.getDataList().size());
		assertEquals("山海归途", board.getDataList().get(1).getTitle());
		assertTrue(manager.getPageInfo(105, 1).getAttributeBoolean("has_more"));
		// An item's page info parses to a single-row parser; the unknown id 999 gives an
		// EmptyContentParser.
		ContentParser item = manager.getPageInfo(301, 1);
		assertTrue(item instanceof SingleDataContentParser);
		assertEquals(1, item.getDataList().size());
		assertEquals("青瓦人家", item.getDataList().get(0).getTitle());
		assertEquals(3, item.getDataList().get(0).getType());
		assertTrue(manager.getPageInfo(999, 1) instanceof EmptyContentParser);
	}

	/** Without a network nothing is sent: calls answer null or empty and tell the screens. */
	@Test
	public void noNetworkAnswersEmptyAndBroadcasts() throws Exception {
		Application app = (Application) AppRunner.home().getApplicationContext();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every network is marked disconnected and the active one removed; the connectivity
		// broadcast then tells the app, and Config picks this up once the looper runs.
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppRunner.settle();
		assertFalse(Config.getInstance().isNetworkAvailable());
		// Broadcasts sent so far are cleared, so only those from the calls below are counted.
		shadowOf(app).clearBroadcastIntents();
		ContentServer server = ContentServer.start();
		// The feedback count before the offline call, used to show that none was added.
		int feedbacks = server.getFeedbacks().size();

		ContentManager manager = ContentManager.getInstance();
		ContentParser suggest = manager.getSuggestBoard();
		assertTrue(suggest instanceof EmptyContentParser);
		assertTrue(suggest.getDataList().isEmpty());
		assertNull(suggest.getAttribute("type"));
		assertTrue(manager.getPageInfo(101, 1) instanceof EmptyContentParser);
		assertTrue(manager.getSubBoard("http://content.example/board/list/android/101/", 0) instanceof EmptyContentParser);
		assertNull(manager.getUserPaid());
		assertEquals(-1, manager.sendDeviceToken("offline"));
		manager.feedback("无网络", "1.2");
		assertEquals(feedbacks, server.getFeedbacks().size());
		int told = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			told += "tv.velrevel.ACTION_NO_NETWORK".equals(intent.getAction()) ? 1 : 0;
		}
		// Six calls are made above, each expected to send the no-network broadcast at least once;
		// >= lets extra broadcasts pass.
		assertTrue(told >= 6);
	}

	/** Page info without rows keeps its attributes; row numbers that do not parse read as none. */
	@Test
	public void pageInfoWithoutDataAndRowNumbers() throws Exception {
		AppRunner.boot();
		ContentManager manager = ContentManager.getInstance();
		// A JSON object with no data array still gives a SingleDataContentParser with no rows and
		// its attributes kept; null input gives an EmptyContentParser.
		ContentParser noData = manager.createPageInfoContenParser("{\"type\":\"7\",\"title\":\"空榜单\"}");
		assertTrue(noData instanceof SingleDataContentParser);
		assertTrue(noData.getDataList().isEmpty());
		assertEquals("空榜单", noData.getAttribute("title"));
		assertTrue(manager.createPageInfoContenParser(null) instanceof EmptyContentParser);

		DataItem row = new DataItem();
		// Values that do not parse read as -1 for id and type and 0 for score; group "1" reads as
		// true and "2" as false.
		row.put("id", "");
		row.put("type", "电影");
		row.put("score", "8.6");
		row.put("group", "1");
		assertEquals(-1, row.getIdInt());
		assertEquals(-1, row.getType());
		assertEquals(8.6f, row.getScore(), 0.001f);
		assertTrue(row.isGroup());
		row.put("score", "高");
		row.put("group", "2");
		assertEquals(0f, row.getScore(), 0f);
		assertFalse(row.isGroup());
	}

	private static Map<String, String> last(List<Map<String, String>> records) {
		return records.get(records.size() - 1);
	}
}
