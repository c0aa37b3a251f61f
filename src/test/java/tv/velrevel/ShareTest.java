/*
 * Drives the app through AppRunner from the home screen into the content center, taps share
 * controls on list rows, on variety episode buttons and on the share page opened by subscribing a
 * board, and then checks the WeChat requests that WXAPIFactory recorded. The helpers find a
 * visible row by its DataItem title, pick a scene in the latest alert dialog, and compare one
 * recorded request field by field. Requests pile up in the order they were sent, so each test
 * expects its first share at index 0 and its second at index 1.
 */
package tv.velrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.velrevel.parse.DataItem;
import tv.velrevel.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/** Job 15: a clip row of a content list and a variety episode share to the WeChat scene picked in the menu. */
	@Test
	public void contentListAndVarietyEpisodeShareToChosenScene() throws Exception {
		Activity center = AppRunner.contentCenter(AppRunner.home());
		Activity clips = AppRunner.pick(center, R.id.content_category_list, "趣味短片");
		// row() only looks at rows attached to the list, so the clip has to be on screen.
		row((ListView) clips.findViewById(R.id.list), "猫咪的早晨").findViewById(R.id.share_video).performClick();
		// choose() settles the app after the click, so the request has been sent before
		// assertShared reads it.
		choose("微信朋友圈");
		// A clip is played straight from its row, so the link it shares is its play page with no
		// episode part, not a details page.
		String clip = "http://content.example/video/page/501/youku";
		assertShared(0, SendMessageToWX.Req.WXSceneTimeline, "猫咪的早晨", "我正在看《猫咪的早晨》，推荐给你：" + clip, clip,
				"http://content.example/img/501.png");
		// Going back returns to the center, which the second part of the test starts from.
		clips.onBackPressed();

		Activity details = AppRunner.pick(AppRunner.pick(center, R.id.content_category_list, "综艺排行榜"), R.id.list, "欢乐周末秀");
		ViewGroup episodes = (ViewGroup) details.findViewById(R.id.btn_container_white);
		// Child 1 of the episode container is expected to share issue 7, which the asserted URL
		// and title show.
		episodes.getChildAt(1).findViewById(R.id.share).performClick();
		choose("微信好友");
		String episode = "http://content.example/video/page/401/qq/7";
		String title = "欢乐周末秀 第7期 2013-06-15";
		assertShared(1, SendMessageToWX.Req.WXSceneSession, title, "我正在看《" + title + "》，推荐给你：" + episode, episode,
				"http://content.example/img/401.png");
	}

	/** Subscribing a board opens the share page, whose button shares to moments only while its box is ticked. */
	@Test
	public void subscribedBoardSharesWhileBoxTicked() throws Exception {
		Activity center = AppRunner.contentCenter(AppRunner.home());
		ListView boards = (ListView) center.findViewById(R.id.content_category_list);
		// Tapping the indicator subscribes the board, and AppRunner.follow then moves to the share
		// page this opens.
		row(boards, "热门电影榜").findViewById(R.id.indicator).performClick();
		Activity share = AppRunner.follow(center);
		share.findViewById(R.id.shareBtn).performClick();
		// The share page closes itself once it has shared.
		assertTrue(share.isFinishing());
		String board = "http://content.example/board/list/android/101/";
		assertShared(0, SendMessageToWX.Req.WXSceneTimeline, "热门电影榜", "我正在看《热门电影榜》，推荐给你：" + board, board,
				"http://content.example/img/101.png");
		AppRunner.follow(share);

		row(boards, "热播剧集榜").findViewById(R.id.indicator).performClick();
		share = AppRunner.follow(center);
		// The first board shared without touching the box, so this click unticks it.
		share.findViewById(R.id.shareCheckBox).performClick();
		share.findViewById(R.id.shareBtn).performClick();
		assertTrue(share.isFinishing());
		// The count stays at one, which proves the unticked box sent no second request.
		assertEquals(1, WXAPIFactory.sentRequests().size());
	}

	/** What the list share text is cut by: a Chinese character counts one, others half, rounded up. */
	@Test
	public void weiboLengthAndDates() throws Exception {
		assertEquals(0, Utils.calculateWeiboLength(""));
		// "abc" is three halves, 1.5, rounded up to 2; "ab中" is 1 + 1 = 2; "江湖 a" is 2 + 0.5 + 0.5
		// = 3, with the space counting as half.
		assertEquals(2, Utils.calculateWeiboLength("abc"));
		assertEquals(2, Utils.calculateWeiboLength("ab中"));
		assertEquals(3, Utils.calculateWeiboLength("江湖 a"));
		assertEquals("2013年06月15日", Utils.dateToString(Utils.stringtoDate("2013-06-15", "yyyy-MM-dd"), "yyyy年MM月dd日"));
	}

	private static View row(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// Child i is counted from the first visible row, so its adapter position is offset by
			// getFirstVisiblePosition.
			Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
			if (item instanceof DataItem && title.equals(((DataItem) item).getTitle())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title);
	}

	private static void choose(String scene) throws Exception {
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < menu.getCount(); i++) {
			if (scene.equals(menu.getItemAtPosition(i))) {
				// The item is clicked with no view; the clicked position also serves as the row
				// id.
				menu.performItemClick(null, i, i);
				AppRunner.settle();
				return;
			}
		}
		throw new AssertionError("no scene " + scene);
	}

	private static void assertShared(int index, int scene, String title, String text, String url, String image) {
		// Throws ClassCastException if the request at this index is not a SendMessageToWX.Req.
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sentRequests().get(index);
		assertEquals(scene, req.scene);
		assertEquals(title, req.message.title);
		assertEquals(text, req.message.description);
		assertEquals(url, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals(image, req.message.thumbUrl);
	}
}
