/*
 * Drives the app's details screens for a movie, a series and a variety show, each reached from
 * home through the content center, a board and a row title. Each test taps views, follows the
 * activity the tap starts, and checks that intent's extras, the views shown and the rows
 * DownloadDao holds. Every download check also compares the ids of the stored rows with the ids
 * carried by the download request broadcasts. That comparison means each queued row was requested
 * once, in the same order. Episode buttons are found by view id, because each button's id is its
 * episode number.
 */
package tv.velrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tv.velrevel.activity.ContentListActivity;
import tv.velrevel.activity.DownloadSelectActivity;
import tv.velrevel.activity.IntroActivity;
import tv.velrevel.activity.VarityDownloadSelectActivity;
import tv.velrevel.activity.VideoPlayActivity;
import tv.velrevel.dao.DownloadDao;
import tv.velrevel.parse.DataItem;

import stub.server.ContentServer;

/**
 * The pixel heights asserted below, such as 96 for the open sources list, hold for this fixed
 * width, height and density.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DetailsTest {

	/**
	 * The details screen shows only the first 59 characters of this text followed by "...". The
	 * intro screen shows it whole.
	 */
	private static final String MOVIE_INTRO = "镖师林远护送一只旧木匣穿过大漠，途中与十年未见的师妹重逢。木匣里藏着当年师门覆灭的真相，"
			+ "追兵一路紧随，两人只得在客栈、古城与风沙之间步步为营，最终在关外做出各自的选择。";

	@Test
	public void movieShowsInfoTagsSourcesBoardsAndStartsPlayAndDownload() throws Exception {
		Activity movie = details("热门电影榜", "江湖故人");
		// Each name is followed by a newline, the last one included.
		assertEquals("林子川\n苏青\n顾明远\n", text(movie, R.id.people_content));
		assertEquals(MOVIE_INTRO.substring(0, 59) + "...", text(movie, R.id.info));

		Activity intro = open(movie, movie.findViewById(R.id.info), IntroActivity.class);
		assertEquals(MOVIE_INTRO, text(intro, R.id.info));
		assertEquals("江湖故人", text(intro, R.id.title));

		// The tags container holds rows, and each row holds cells whose first child is the
		// tappable tag. The first tag opens a list titled with that tag, and the list includes
		// this movie.
		ViewGroup tagRow = (ViewGroup) ((ViewGroup) movie.findViewById(R.id.tags_btn_container)).getChildAt(0);
		Activity tagList = open(movie, ((ViewGroup) tagRow.getChildAt(0)).getChildAt(0), ContentListActivity.class);
		assertEquals("武侠", tagList.getIntent().getStringExtra("_title_"));
		assertTrue(titles((ListView) tagList.findViewById(R.id.list)).contains("江湖故人"));

		ViewGroup boards = (ViewGroup) movie.findViewById(R.id.boards_container);
		// Two boards are shown. The second opens a list whose URL ends in the board's number path.
		assertEquals(2, boards.getChildCount());
		Activity board = open(movie, boards.getChildAt(1), ContentListActivity.class);
		assertEquals("片库大全", board.getIntent().getStringExtra("_title_"));
		assertTrue(board.getIntent().getStringExtra("_url_").endsWith("/board/list/android/105/"));

		// the first source is youku; the dropdown opens, iqiyi is picked and it shuts again
		assertEquals(R.drawable.youku, resId(((ImageView) movie.findViewById(R.id.play_sources_first)).getDrawable()));
		ViewGroup sources = (ViewGroup) movie.findViewById(R.id.play_sources_container);
		animate(movie.findViewById(R.id.play_sources_toggle));
		// 96 is the expanded height once animate has let the 400 ms run. After a source is picked,
		// the height drops back to 0.
		assertEquals(96, sources.getHeight());
		animate(sources.getChildAt(1));
		assertEquals(0, sources.getHeight());
		assertEquals(R.drawable.iqiyi, resId(((ImageView) movie.findViewById(R.id.play_sources_first)).getDrawable()));

		// Playing uses the source picked last in the dropdown, not the one listed first.
		movie.findViewById(R.id.play_video).performClick();
		Intent play = shadowOf(movie).getNextStartedActivity();
		assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("iqiyi", play.getStringExtra("_source_"));
		assertTrue(play.getStringExtra("_url_").contains("iqiyi"));
		// Type 2 with id 201 identifies this movie. The series uses id 301, and the variety show
		// type 4 with id 401.
		assertEquals(2, play.getIntExtra("_type_", -1));
		assertEquals(201, play.getIntExtra("_id_", -1));
		assertEquals("江湖故人", play.getStringExtra("_title_"));

		movie.findViewById(R.id.download_video).performClick();
		// One request broadcast per stored row, in row order, shows that every queued download was
		// handed on exactly once.
		assertEquals(rowIds(), requestedIds());
		// A movie row stores -1 as its episode, the picked source, the video id and the title.
		assertEquals("[-1 iqiyi 201 江湖故人]", rows().toString());
		// The download is looked up by the same URL the play intent carried.
		assertTrue(DownloadDao.getInstance().isExisted(play.getStringExtra("_url_")));
	}

	@Test
	public void seriesPlaysRemembersSwitchesSourceAndQueuesEpisodes() throws Exception {
		Activity series = details("热播剧集榜", "青瓦人家");
		ViewGroup tabs = (ViewGroup) ((ViewGroup) series.findViewById(R.id.horizontal_scrollview)).getChildAt(0);
		// Episodes are split into tabs of 25, so 32 episodes give a 1-25 tab and a 26-32 tab.
		assertEquals("1-25集", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals("26-32集", ((TextView) tabs.getChildAt(1)).getText().toString());
		assertEquals(25, episodes(series).size());
		// Tapping a tab replaces the buttons with that tab's episodes and marks only that tab red.
		tabs.getChildAt(1).performClick();
		assertEquals("[26, 27, 28, 29, 30, 31, 32]", episodes(series).toString());
		assertEquals(Color.RED, ((TextView) tabs.getChildAt(1)).getCurrentTextColor());
		assertFalse(Color.RED == ((TextView) tabs.getChildAt(0)).getCurrentTextColor());
		// Back to the first tab so that a button with id 3 exists again.
		tabs.getChildAt(0).performClick();

		series.findViewById(3).performClick();
		Intent play = shadowOf(series).getNextStartedActivity();
		assertEquals(3, play.getIntExtra("_series_", -1));
		// The save flag asks the player to remember this episode as the last one played.
		assertTrue(play.getBooleanExtra("_save_seriel_", false));
		assertTrue(play.getStringExtra("_url_").endsWith("/video/page/301/youku/3"));
		assertEquals("青瓦人家 第3集", play.getStringExtra("_title_"));
		// the player keeps the episode; back on the details it is the highlighted one
		Activity player = AppRunner.start(play);
		AppRunner.back(player, series);
		// Only the episode the player kept gets the selected background.
		assertEquals(R.drawable.tv_play_selected, resId(series.findViewById(3).getBackground()));
		assertEquals(R.drawable.tv_play, resId(series.findViewById(1).getBackground()));
		// The plain play button replays the last played episode, so its URL matches the one just
		// started.
		series.findViewById(R.id.play_video).performClick();
		assertEquals(play.getStringExtra("_url_"), shadowOf(series).getNextStartedActivity().getStringExtra("_url_"));

		// episode 30 played, then another source, whose list shows 1-25: coming back keeps the screen
		tabs.getChildAt(1).performClick();
		// Button 30 only exists after switching to the second tab.
		series.findViewById(30).performClick();
		assertTrue(shadowOf(series).getNextStartedActivity().getStringExtra("_url_").endsWith("/video/page/301/youku/30"));
		ViewGroup sources = (ViewGroup) series.findViewById(R.id.play_sources_container);
		animate(series.findViewById(R.id.play_sources_toggle));
		animate(sources.getChildAt(1));
		// Settling lets the new source's episode list load before its icon and buttons are
		// checked.
		AppRunner.settle();
		assertEquals(R.drawable.tudou, resId(((ImageView) series.findViewById(R.id.play_sources_first)).getDrawable()));
		// Opening the download screen and coming back must not reset the details, so episode 2 is
		// still reachable and plays from the new source.
		AppRunner.back(open(series, series.findViewById(R.id.download_video), DownloadSelectActivity.class), series);
		series.findViewById(2).performClick();
		assertTrue(shadowOf(series).getNextStartedActivity().getStringExtra("_url_").endsWith("/video/page/301/tudou/2"));

		Activity select = open(series, series.findViewById(R.id.download_video), DownloadSelectActivity.class);
		// The download screen lists all 32 episodes at once rather than in tabs of 25.
		assertEquals(32, episodes(select).size());
		select.findViewById(2).performClick();
		select.findViewById(30).performClick();
		// A queued episode's button is disabled, so it cannot be queued twice.
		assertFalse(select.findViewById(30).isEnabled());
		assertEquals(rowIds(), requestedIds());
		assertEquals("[2 tudou 301 青瓦人家, 30 tudou 301 青瓦人家]", rows().toString());
		// The extra holds one URL per line, indexed by episode minus one: urls[1] is episode 2 and
		// urls[29] is episode 30.
		String[] urls = select.getIntent().getStringExtra("_series_").split("\n");
		assertTrue(DownloadDao.getInstance().isExisted(urls[1]) && DownloadDao.getInstance().isExisted(urls[29]));
	}

	@Test
	public void varietyShowsMonthsPlaysSharesAndQueuesIssues() throws Exception {
		Activity variety = details("综艺排行榜", "欢乐周末秀");
		// The variety show's tabs group issues by month, two of them here, with the first month's
		// label checked.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) variety.findViewById(R.id.horizontal_scrollview)).getChildAt(0);
		assertEquals(2, tabs.getChildCount());
		assertEquals("2013-06", ((TextView) tabs.getChildAt(0)).getText().toString());
		// Each month tab shows its issues as rows in this container. Both months have four.
		ViewGroup issues = (ViewGroup) variety.findViewById(R.id.btn_container_white);
		assertEquals(4, issues.getChildCount());
		tabs.getChildAt(1).performClick();
		assertEquals("欢乐周末秀 第4期 2013-05-25", ((TextView) issues.getChildAt(0).findViewById(R.id.title)).getText().toString());
		assertEquals(4, issues.getChildCount());

		// Tapping an issue row plays it directly, with the issue's full title and the show's
		// source, type and id.
		issues.getChildAt(0).performClick();
		Intent play = shadowOf(variety).getNextStartedActivity();
		assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("欢乐周末秀 第4期 2013-05-25", play.getStringExtra("_title_"));
		assertEquals("qq", play.getStringExtra("_source_"));
		assertEquals(4, play.getIntExtra("_type_", -1));
		assertEquals(401, play.getIntExtra("_id_", -1));

		// The share control on an issue row opens a list dialog with two choices.
		issues.getChildAt(1).findViewById(R.id.share).performClick();
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());

		Activity select = open(variety, variety.findViewById(R.id.download_video), VarityDownloadSelectActivity.class);
		ViewGroup buttons = (ViewGroup) select.findViewById(R.id.series_btn_container);
		// The download screen shows eight rows, and each row's first child is the issue button.
		// Row 7 is the last.
		assertEquals(8, buttons.getChildCount());
		View issue = ((ViewGroup) buttons.getChildAt(7)).getChildAt(0);
		issue.performClick();
		assertFalse(issue.isEnabled());
		assertEquals(rowIds(), requestedIds());
		// Variety rows store -1 as the episode and the issue title in place of the show title.
		assertEquals("[-1 qq 401 欢乐周末秀 第1期 2013-05-04]", rows().toString());
	}

	@Test
	public void queuedVideosAreNotQueuedAgain() throws Exception {
		Activity center = AppRunner.contentCenter(AppRunner.home());
		Activity films = AppRunner.pick(center, R.id.content_category_list, "热门电影榜");
		Activity movie = AppRunner.pick(films, R.id.list, "春风十里");
		movie.findViewById(R.id.download_video).performClick();
		// A second tap on the same movie must not add a row.
		movie.findViewById(R.id.download_video).performClick();
		movie = AppRunner.pick(films, R.id.list, "春风十里");
		// Reopened, the details show the downloaded icon, and a third tap again adds nothing.
		assertEquals(R.drawable.downloaded, resId(((ImageView) movie.findViewById(R.id.download_video)).getDrawable()));
		movie.findViewById(R.id.download_video).performClick();

		Activity series = AppRunner.pick(AppRunner.pick(center, R.id.content_category_list, "热播剧集榜"), R.id.list, "明月照江湖");
		open(series, series.findViewById(R.id.download_video), DownloadSelectActivity.class).findViewById(4).performClick();
		Activity select = open(series, series.findViewById(R.id.download_video), DownloadSelectActivity.class);
		// Reopened, the download screen disables only the episode already queued.
		assertFalse(select.findViewById(4).isEnabled());
		assertTrue(select.findViewById(5).isEnabled());

		Activity variety = AppRunner.pick(AppRunner.pick(center, R.id.content_category_list, "综艺排行榜"), R.id.list, "歌声里的城");
		select = open(variety, variety.findViewById(R.id.download_video), VarityDownloadSelectActivity.class);
		((ViewGroup) ((ViewGroup) select.findViewById(R.id.series_btn_container)).getChildAt(0)).getChildAt(0).performClick();
		select = open(variety, variety.findViewById(R.id.download_video), VarityDownloadSelectActivity.class);
		ViewGroup buttons = (ViewGroup) select.findViewById(R.id.series_btn_container);
		// Likewise, only the first issue button is disabled after it was queued.
		assertFalse(((ViewGroup) buttons.getChildAt(0)).getChildAt(0).isEnabled());
		assertTrue(((ViewGroup) buttons.getChildAt(1)).getChildAt(0).isEnabled());

		// Exactly one row per title shows that none of the repeated taps queued anything again.
		assertEquals("[-1 sohu 202 春风十里, 4 qq 302 明月照江湖, -1 youku 402 歌声里的城 第6期 2013-07-06]", rows().toString());
		assertEquals(rowIds(), requestedIds());
	}

	@Test
	public void seriesEpisodesFollowCountSourceAndLastPlayed() throws Exception {
		Activity list = AppRunner.pick(AppRunner.contentCenter(AppRunner.home()), R.id.content_category_list, "热播剧集榜");
		Activity series = AppRunner.pick(list, R.id.list, "明月照江湖");
		ViewGroup tabs = (ViewGroup) ((ViewGroup) series.findViewById(R.id.horizontal_scrollview)).getChildAt(0);
		// Twelve episodes fit in a single 1-25 tab.
		assertEquals(1, tabs.getChildCount());
		assertEquals("1-12集", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals(12, episodes(series).size());
		series.findViewById(5).performClick();
		// Follows the player the tap started, so the details are picked again as a fresh screen.
		AppRunner.follow(series);
		// opened again, the last played episode is marked
		series = AppRunner.pick(list, R.id.list, "明月照江湖");
		assertEquals(R.drawable.tv_play_selected, resId(series.findViewById(5).getBackground()));

		// to letv and back to qq, whose list is kept from the start
		ViewGroup sources = (ViewGroup) series.findViewById(R.id.play_sources_container);
		animate(series.findViewById(R.id.play_sources_toggle));
		// The second source's list is loaded and settled before episode 2 is tapped.
		animate(sources.getChildAt(1));
		AppRunner.settle();
		series.findViewById(2).performClick();
		assertTrue(shadowOf(series).getNextStartedActivity().getStringExtra("_url_").endsWith("/video/page/302/letv/2"));
		animate(series.findViewById(R.id.play_sources_toggle));
		// Switching back to the first source restores its list, so its URL is used again.
		animate(sources.getChildAt(0));
		series.findViewById(2).performClick();
		assertTrue(shadowOf(series).getNextStartedActivity().getStringExtra("_url_").endsWith("/video/page/302/qq/2"));
	}

	@Test
	public void detailsWithoutIssuesOrAServerStayEmpty() throws Exception {
		Activity center = AppRunner.contentCenter(AppRunner.home());
		// a variety whose issues have not started yet shows no issue
		Activity variety = AppRunner.pick(AppRunner.pick(center, R.id.content_category_list, "综艺排行榜"), R.id.list, "城市夜归人 第二季");
		// With no issue yet, the issue container has no rows.
		assertEquals(0, ((ViewGroup) variety.findViewById(R.id.btn_container_white)).getChildCount());

		Activity films = AppRunner.pick(center, R.id.content_category_list, "热门电影榜");
		// With the server stopped, the details request fails when the movie is picked.
		ContentServer.stop();
		Activity movie = AppRunner.pick(films, R.id.list, "江湖故人");
		// On failure the main content stays hidden, and no dialog is left showing.
		assertEquals(View.GONE, movie.findViewById(R.id.main_container).getVisibility());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The content center, the board, then its row with this title: the details the app opens. */
	private static Activity details(String board, String title) throws Exception {
		return AppRunner.pick(AppRunner.pick(AppRunner.contentCenter(AppRunner.home()), R.id.content_category_list, board), R.id.list, title);
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			// Items that are not DataItem add null, so list positions stay aligned with adapter
			// positions.
			titles.add(o instanceof DataItem ? ((DataItem) o).getTitle() : null);
		}
		return titles;
	}

	/** Taps the view and follows the screen it opens, which must be of this class. */
	private static Activity open(Activity from, View view, Class<?> expected) throws Exception {
		view.performClick();
		Activity next = AppRunner.follow(from);
		assertEquals(expected, next.getClass());
		return next;
	}

	/** Taps the view, lets the sources row's animation run and lays the screen out. */
	private static void animate(View view) throws Exception {
		view.performClick();
		// Advances the main looper's clock by 400 ms, running the animation frames and callbacks
		// due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int resId(android.graphics.drawable.Drawable drawable) {
		// Drawables are compared by the resource they were created from, not by pixels.
		return shadowOf(drawable).getCreatedFromResId();
	}

	/** The numbers of the episode buttons shown. */
	private static List<Integer> episodes(Activity activity) {
		List<Integer> numbers = new ArrayList<Integer>();
		ViewGroup rows = (ViewGroup) activity.findViewById(R.id.series_btn_container);
		for (int r = 0; r < rows.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(r);
			for (int b = 0; b < row.getChildCount(); b++) {
				// Each button is the first child of a cell inside a row. Its id is the episode
				// number.
				numbers.add(((ViewGroup) row.getChildAt(b)).getChildAt(0).getId());
			}
		}
		return numbers;
	}

	/** The download rows as "episode source videoId title". */
	private static List<String> rows() {
		List<String> rows = new ArrayList<String>();
		try (Cursor c = DownloadDao.getInstance().getAll()) {
			while (c.moveToNext()) {
				// Columns 9, 13, 11 and 2 are read by position, so a change to the column order of
				// DownloadDao.getAll breaks these strings.
				rows.add(c.getInt(9) + " " + c.getString(13) + " " + c.getInt(11) + " " + c.getString(2));
			}
		}
		return rows;
	}

	private static List<Long> rowIds() {
		List<Long> ids = new ArrayList<Long>();
		try (Cursor c = DownloadDao.getInstance().getAll()) {
			while (c.moveToNext()) {
				// Column 0 holds the row id that the request broadcasts carry.
				ids.add(c.getLong(0));
			}
		}
		return ids;
	}

	private static List<Long> requestedIds() {
		List<Long> ids = new ArrayList<Long>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// Only download requests are counted. Other broadcasts sent by the app are ignored.
			if ("tv.velrevel.ACTION_REQUEST_DOWNLOAD".equals(i.getAction())) {
				ids.add(i.getLongExtra("_id_", -1));
			}
		}
		return ids;
	}
}
