/*
 * Robolectric tests that walk from home to the content center and its boards. They check the rows
 * each board type shows, the actions on those rows, and the pinyin letter sections and endless
 * paging that ordered lists use. Each test starts through AppRunner, so data comes from the
 * content server set up in boot and static state is fresh. Helpers read rows as text: rowTexts for
 * the views a ListView shows, itemTexts for every adapter item, and shows for whether a text is
 * visible anywhere on a screen.
 */
package tv.velrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import tv.velrevel.activity.BoardShareActivity;
import tv.velrevel.activity.ContentListActivity;
import tv.velrevel.activity.HomeActivity;
import tv.velrevel.activity.MovieDetailsActivity;
import tv.velrevel.activity.VideoPlayActivity;
import tv.velrevel.adapter.ContentEndlessAdapter;
import tv.velrevel.adapter.ContentListAdapter;
import tv.velrevel.dao.BoardDao;
import tv.velrevel.dao.DownloadDao;
import tv.velrevel.parse.DataItem;
import tv.velrevel.parse.DefaultContentParser;

/**
 * The content center and the content lists, followed from home, and the pinyin sections and
 * paging rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContentListTest {

	/**
	 * Prefix of the board URLs; the subscribe tap on center row 1 is checked against board 101
	 * under it.
	 */
	private static final String BOARD_URL = "http://content.example/board/list/android/";

	@Test
	public void contentCenterListsCategoriesAndSubscribesBoardToHome() throws Exception {
		// Before any subscription, home must not show the board's title.
		HomeActivity home = AppRunner.home();
		assertFalse(shows(home.getWindow().getDecorView(), "热门电影榜"));
		Activity center = AppRunner.contentCenter(home);
		ListView list = (ListView) center.findViewById(R.id.content_category_list);
		// The first row is a header, so row 1 is the first board.
		assertEquals("影视榜单 热门电影榜 热播剧集榜 综艺排行榜 精彩视频 趣味短片 专题 片库大全", rowTexts(list));

		ImageView subscribe = (ImageView) list.getChildAt(1).findViewById(R.id.indicator);
		subscribe.performClick();
		assertTrue(BoardDao.getInstance().isBoardAdded(BOARD_URL + "101/"));
		Intent share = shadowOf(center).getNextStartedActivity();
		assertEquals(BoardShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("热门电影榜", share.getStringExtra("_name_"));
		// The second tap unsubscribes and opens nothing. The third tap subscribes again and starts
		// the share screen once more, which back then follows.
		subscribe.performClick();
		assertFalse(BoardDao.getInstance().isBoardAdded(BOARD_URL + "101/"));
		assertNull(shadowOf(center).getNextStartedActivity());
		subscribe.performClick();

		// the content center closes (the share screen it started shows) and Android resumes home
		AppRunner.back(center, home);
		assertTrue(shows(home.getWindow().getDecorView(), "热门电影榜"));
	}

	@Test
	public void boardsShowRowsByListType() throws Exception {
		Activity center = AppRunner.contentCenter(AppRunner.home());
		// 热门电影榜 (type 7), 热播剧集榜 (9), 综艺排行榜 (11): rows with stars, no letter bar
		String[] rows = { "江湖故人 春风十里 山海归途", "青瓦人家 明月照江湖", "欢乐周末秀 歌声里的城 城市夜归人 第二季" };
		ContentListActivity films = null;
		// Center rows 1 to 3 are the three boards; the first one opened is kept as films for the
		// checks below.
		for (int i = 0; i < 3; i++) {
			ContentListActivity board = openBoard(center, i + 1);
			ListView shown = (ListView) board.findViewById(R.id.list);
			assertEquals(rows[i], rowTexts(shown));
			assertEquals(View.GONE, board.findViewById(R.id.letterList).getVisibility());
			assertEquals(View.VISIBLE, shown.getChildAt(0).findViewById(R.id.evaluateView).getVisibility());
			films = films == null ? board : films;
		}
		// 8.2 shows 4 stars (half-star steps), genres and actors below; a tap opens the movie
		ListView list = (ListView) films.findViewById(R.id.list);
		View first = list.getChildAt(0);
		assertEquals(4f, ((RatingBar) first.findViewById(R.id.evaluateView)).getRating(), 0.01f);
		assertEquals("武侠 动作 林子川 苏青 ", text(first, R.id.description));
		list.performItemClick(first, 0, 0);
		Intent movie = shadowOf(films).getNextStartedActivity();
		assertEquals(MovieDetailsActivity.class.getName(), movie.getComponent().getClassName());
		assertEquals("http://content.example/video/item/android/201/", movie.getStringExtra("_url_"));
		// a type 7/9 list shares the list's title, as many titles as fit a Weibo post and the first row's page
		films.findViewById(R.id.rightText).performClick();
		// Item 1 of the share dialog is the choice whose request has the WXSceneTimeline scene, as
		// the next assert checks.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		SendMessageToWX.Req sent = (SendMessageToWX.Req) WXAPIFactory.sentRequests().get(0);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.scene);
		assertEquals("推荐片单《热门电影榜》：江湖故人 春风十里 山海归途 http://content.example/video/page/201/youku",
				sent.message.description);
		assertEquals("http://content.example/video/page/201/youku", ((WXWebpageObject) sent.message.mediaObject).webpageUrl);

		// 趣味短片 (type 13): rows with play, download and share; the row itself opens nothing
		ContentListActivity clips = openBoard(center, 5);
		list = (ListView) clips.findViewById(R.id.list);
		assertEquals("猫咪的早晨 街头魔术一分钟 萌娃学说话 海边的日落", rowTexts(list));
		View clip = list.getChildAt(1);
		// Tapping the clip row itself must start nothing.
		list.performItemClick(clip, 1, 1);
		assertNull(shadowOf(clips).getNextStartedActivity());
		clip.findViewById(R.id.play_video).performClick();
		Intent play = shadowOf(clips).getNextStartedActivity();
		assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("街头魔术一分钟", play.getStringExtra("_title_"));
		clip.findViewById(R.id.download_video).performClick();
		// The download tap stores the clip under the same URL the play intent carried.
		assertTrue(DownloadDao.getInstance().isExisted(play.getStringExtra("_url_")));
		// another clip's recycled row, bound to the downloaded one: its icon downloads nothing
		list.getAdapter().getView(1, list.getChildAt(2), list).findViewById(R.id.download_video).performClick();
		assertEquals(1, DownloadDao.getInstance().getAll().getCount());
	}

	@Test
	@Config(qualifiers = "w360dp-h400dp-xhdpi")
	public void orderedBoardHasLetterSectionsLetterBarAndSecondPage() throws Exception {
		ContentListActivity board = openBoard(AppRunner.contentCenter(AppRunner.home()), 7);
		ListView list = (ListView) board.findViewById(R.id.list);
		ListAdapter rows = list.getAdapter();
		// The first page's sections and titles plus a final null item, the pending row that loads
		// the next page.
		assertEquals(11, rows.getCount());
		assertNull(rows.getItem(10));
		View letters = board.findViewById(R.id.letterList);
		assertEquals(View.VISIBLE, letters.getVisibility());

		// Q is the last section: the pending row at the end shows and page 2 (歌声里的城, 山海归途) is appended
		touchLetter(letters, 17);
		// awaitCount settles until the second page replaces the pending row: 11 - 1 + 2 = 12.
		awaitCount(rows, 12);
		assertEquals("C 春风十里 H 欢乐周末秀 J 江湖故人 M 明月照江湖 Q 青瓦人家 歌声里的城 山海归途", itemTexts(rows));
		touchLetter(letters, 13); // M
		// M's section is at adapter position 6 (C, 春风十里, H, 欢乐周末秀, J, 江湖故人, M), so it becomes the
		// first visible row.
		assertEquals(6, list.getFirstVisiblePosition());
		touchLetter(letters, 26); // Z: no such section
		// A letter with no section leaves the list where it was.
		assertEquals(6, list.getFirstVisiblePosition());
	}

	@Test
	public void pinyinOrderGivesLetterSectionsAndPagingEnds() throws Exception {
		AppRunner.home();
		// has_more set to true makes the wrapping list end with a pending row.
		DefaultContentParser parser = new DefaultContentParser("{\"has_order\":\"true\",\"has_more\":\"true\",\"data\":["
				+ "{\"title\":\"山海归途\"},{\"title\":\"Apple\"},{\"title\":\"2012\"},{\"title\":\"江湖\"},"
				+ "{\"title\":\"金\"},{\"title\":\"春风\"}]}");
		ContentListAdapter base = new ContentListAdapter(RuntimeEnvironment.getApplication(), parser, BOARD_URL + "999/");
		// Each section is named after its titles' first letter; a digit gets its own section, and
		// 江湖 and 金 share J.
		assertEquals("2 2012 A Apple C 春风 J 江湖 金 S 山海归途", itemTexts(base));
		// getLetterPos gives a section row's adapter position: J is at 6, after 2, 2012, A, Apple,
		// C and 春风. An unknown letter gives -1.
		assertEquals(6, base.getLetterPos("J"));
		assertEquals(-1, base.getLetterPos("#"));
		// a title without a first letter sorts first; a character the pinyin table lacks stands for itself
		parser = new DefaultContentParser("{\"has_order\":\"true\",\"data\":[{\"title\":\"凪的假期\"},"
				+ "{\"title\":\"白日梦\"},{\"title\":\"\"},{\"title\":\"安然\"}]}");
		assertEquals(" 安然 白日梦 凪的假期", parser.getDataList().stream().map(DataItem::getTitle).collect(Collectors.joining(" ")));

		// a next page the server does not have ends the paging: the pending row goes and nothing is added
		ContentEndlessAdapter endless = new ContentEndlessAdapter(RuntimeEnvironment.getApplication(), base, base);
		assertEquals(12, endless.getCount());
		assertNull(endless.getItem(11));
		assertFalse(endless.isEnabled(11));
		// Binding the pending row starts loading the next page, which is expected to bring the
		// count back to 11 with no rows added.
		endless.getView(11, null, new ListView(RuntimeEnvironment.getApplication()));
		awaitCount(endless, 11);
		assertEquals(11, base.getCount());
	}

	/**
	 * The child index doubles as the adapter position, which holds only while the center list is
	 * scrolled to the top.
	 */
	private static ContentListActivity openBoard(Activity center, int position) throws Exception {
		ListView list = (ListView) center.findViewById(R.id.content_category_list);
		list.performItemClick(list.getChildAt(position), position, position);
		return AppRunner.follow(center);
	}

	/**
	 * Settles up to 40 times until the count matches; the final assert reports the count if it
	 * never does.
	 */
	private static void awaitCount(ListAdapter adapter, int count) throws Exception {
		for (int i = 0; i < 40 && adapter.getCount() != count; i++) {
			AppRunner.settle();
		}
		assertEquals(count, adapter.getCount());
	}

	private static void touchLetter(View letters, int index) throws Exception {
		// The letter bar is split into 27 equal bands, and the touch lands in the middle of band
		// index. With a 540 px bar, index 17 gives y = 540 * 17.5 / 27 = 350.
		float y = letters.getHeight() * (index + 0.5f) / 27;
		// A down and an up at the same point make a tap.
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0));
		AppRunner.settle();
	}

	/** The shown rows: a header's text or a row's title. */
	private static String rowTexts(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Section headers are plain TextViews; other rows read their title view.
			sb.append(i > 0 ? " " : "").append(row instanceof TextView ? ((TextView) row).getText() : text(row, R.id.title));
		}
		return sb.toString();
	}

	/** Every row of the adapter: a section's letter or an item's title. */
	private static String itemTexts(ListAdapter adapter) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			DataItem item = (DataItem) adapter.getItem(i);
			// Every item must be a DataItem; a null pending row still in the adapter would throw
			// here, so call it only after paging has ended.
			sb.append(i > 0 ? " " : "").append(item.isSortSection() ? item.getLetter() : item.getTitle());
		}
		return sb.toString();
	}

	private static CharSequence text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText();
	}

	private static boolean shows(View view, String text) {
		// A matching view counts only if it and all its ancestors are visible, as isShown checks;
		// a hidden match returns false and the search goes on in other branches.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view.isShown();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
