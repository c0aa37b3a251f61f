/*
 * Drives the home screen end to end under Robolectric: each test walks from the launcher intent or
 * AppRunner.home() to HomeActivity and then checks what its view tree shows. The helpers at the
 * bottom read the PagedView's pages and each page's GridView (grid, cell, cells). They also send
 * taps, finger drags and key presses as real input, and read the page indicator through its
 * private fields. homeWith builds a seven-board home by subscribing the four suggested boards on
 * the first-start screen and extra rows from the 片库大全 board's own list. The class keeps no state
 * between tests besides the constant SUGGESTED.
 */
package tv.velrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import tv.velrevel.activity.ContentCenterActivity;
import tv.velrevel.activity.ContentListActivity;
import tv.velrevel.activity.FirstInstallBoardActivity;
import tv.velrevel.activity.HomeActivity;
import tv.velrevel.activity.LogActivity;
import tv.velrevel.activity.SearchActivity;
import tv.velrevel.dao.BoardDao;
import tv.velrevel.parse.DataItem;
import tv.velrevel.util.Logger;
import tv.velrevel.view.PagedView;

/** Home: first start, the paged board grid, its edit mode and the log reached from its menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeTest {

	/**
	 * The boards the first-start list offers, in list order; the first test expects exactly this
	 * many rows and homeWith subscribes every one of them.
	 */
	private static final String[] SUGGESTED = { "热门电影榜", "热播剧集榜", "趣味短片", "片库大全" };

	/**
	 * Subscribing two of the four suggestions gives home those two boards followed by the two "+"
	 * button cells. A second boot and launcher start must then land on a live HomeActivity with
	 * the same cells, so the subscriptions outlive the first start.
	 */
	@Test
	public void firstStartSubscribesSuggestedBoardsAndLaterStartsGoHome() throws Exception {
		AppRunner.boot();
		Activity first = AppRunner.follow(AppRunner.start(AppRunner.launcherIntent()));
		assertTrue(first instanceof FirstInstallBoardActivity);
		ListView list = (ListView) first.findViewById(R.id.list);
		assertEquals(SUGGESTED.length, list.getCount());
		subscribe(first, list, "热门电影榜");
		subscribe(first, list, "趣味短片");
		// rightText is the first-start screen's go-on button; the follow after it yields the home
		// it starts.
		first.findViewById(R.id.rightText).performClick();
		HomeActivity home = AppRunner.follow(first);
		assertEquals(Arrays.asList("[热门电影榜, 趣味短片, +, +]"), cells(home));

		AppRunner.boot();
		// No follow here: the launcher intent itself has to open home once boards exist.
		Activity again = AppRunner.start(AppRunner.launcherIntent());
		assertTrue(again instanceof HomeActivity && !again.isFinishing());
		assertEquals(Arrays.asList("[热门电影榜, 趣味短片, +, +]"), cells((HomeActivity) again));
	}

	/**
	 * Three extra boards make seven. Home fits four boards plus the two button cells on page 0 and
	 * puts the other three on page 1, so cells gives two page strings and the indicator has two
	 * dots.
	 */
	@Test
	public void sevenBoardsTakeTwoPagesAndSwipesMoveTheIndicator() throws Exception {
		HomeActivity home = homeWith("青瓦人家", "欢乐周末秀", "明月照江湖");
		assertEquals(Arrays.asList("[热门电影榜, 热播剧集榜, 趣味短片, 片库大全, +, +]", "[青瓦人家, 欢乐周末秀, 明月照江湖]"),
				cells(home));
		PagedView paged = (PagedView) home.findViewById(R.id.pagedView);
		assertIndicator(home, 2, 0);
		// Direction -1 drags leftwards, which moves to page 1; direction 1 brings it back to page
		// 0, and the indicator's active dot follows each time.
		swipe(paged, -1);
		assertEquals(1, paged.getCurrentPage());
		assertIndicator(home, 2, 1);
		swipe(paged, 1);
		assertIndicator(home, 2, 0);

		// the two button cells after the fourth board: add board, recommend (search)
		tap(home, 0, 4);
		assertEquals(ContentCenterActivity.class.getName(), nextStarted(home));
		tap(home, 0, 5);
		assertEquals(SearchActivity.class.getName(), nextStarted(home));
	}

	/**
	 * Edit mode swaps the add button for a finish button and shows a delete button on each board
	 * cell; deleting writes through to the board table, counted by boardCount.
	 */
	@Test
	public void editModeDeletesBoardsAndFinishOrBackLeavesIt() throws Exception {
		HomeActivity home = homeWith("青瓦人家");
		PagedView paged = (PagedView) home.findViewById(R.id.pagedView);
		// Editing starts from page 1 so that deleting its only board shows the page collapsing.
		swipe(paged, -1);
		home.findViewById(R.id.editBtn).performClick();
		AppRunner.settle();
		assertEquals(View.GONE, home.findViewById(R.id.addBtn).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.finishBtn).getVisibility());
		// 青瓦人家 is the only board on page 1. Deleting it leaves four boards, which with the two
		// button cells fit on one page, so the PagedView drops to one child and the indicator to
		// one dot.
		cell(home, 1, 0).findViewById(R.id.delete).performClick();
		AppRunner.settle();
		assertEquals(4, boardCount());
		// the emptied second page is gone, and the grid and the indicator are back on the first
		assertEquals(Arrays.asList("[热门电影榜, 热播剧集榜, 趣味短片, 片库大全, +, +]"), cells(home));
		assertIndicator(home, 1, 0);
		assertEquals(View.VISIBLE, cell(home, 0, 0).findViewById(R.id.delete).getVisibility());
		// Deleting the first board shifts the rest forward: three boards and two buttons, five
		// cells.
		cell(home, 0, 0).findViewById(R.id.delete).performClick();
		AppRunner.settle();
		assertEquals(Arrays.asList("[热播剧集榜, 趣味短片, 片库大全, +, +]"), cells(home));
		assertEquals(3, boardCount());

		home.findViewById(R.id.finishBtn).performClick();
		AppRunner.settle();
		assertEquals(View.GONE, cell(home, 0, 0).findViewById(R.id.delete).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.editBtn).getVisibility());

		home.findViewById(R.id.editBtn).performClick();
		AppRunner.settle();
		// The first back only leaves edit mode, hiding delete and finish without finishing the
		// activity; the second back finishes it.
		key(home, KeyEvent.KEYCODE_BACK);
		AppRunner.settle();
		assertFalse(home.isFinishing());
		assertEquals(View.GONE, cell(home, 0, 0).findViewById(R.id.delete).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.finishBtn).getVisibility());
		key(home, KeyEvent.KEYCODE_BACK);
		assertTrue(home.isFinishing());
	}

	@Test
	public void menuOpensTheLogWhichRefreshesAndClears() throws Exception {
		HomeActivity home = AppRunner.home();
		// The menu key makes the activity build its options menu, so the shadow has an item to act
		// on.
		key(home, KeyEvent.KEYCODE_MENU);
		assertTrue(shadowOf(home).getOptionsMenu().performIdentifierAction(R.id.menu_settings, 0));
		LogActivity log = AppRunner.follow(home);
		ListView list = (ListView) log.findViewById(R.id.list);
		// this start's Config.init wrote the entry
		assertEquals("Config init true", logRow(list, 0));

		// The new entry is not shown until leftBtn reloads the list; after the reload it is row 0,
		// so the newest entry comes first. clz shows HomeActivity because home was the context
		// passed in.
		Logger.debug(home, "刷新后可见");
		assertEquals("Config init true", logRow(list, 0));
		log.findViewById(R.id.leftBtn).performClick();
		AppRunner.settle();
		assertEquals("HomeActivity 刷新后可见", logRow(list, 0));
		assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.time)).getText().toString()
				.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		// rightBtn empties the log and the list with it.
		log.findViewById(R.id.rightBtn).performClick();
		AppRunner.settle();
		assertEquals(0, list.getCount());
	}

	/** First start with the four suggested boards, then the given rows of 片库大全 subscribed from its list. */
	private HomeActivity homeWith(String... titles) throws Exception {
		// The seven-board test relies on this fixed path: four suggested boards, then extra rows
		// taken from the fourth board's list.
		AppRunner.boot();
		Activity first = AppRunner.follow(AppRunner.start(AppRunner.launcherIntent()));
		for (String title : SUGGESTED) {
			subscribe(first, (ListView) first.findViewById(R.id.list), title);
		}
		first.findViewById(R.id.rightText).performClick();
		HomeActivity home = AppRunner.follow(first);
		assertEquals(Arrays.asList("[热门电影榜, 热播剧集榜, 趣味短片, 片库大全, +, +]"), cells(home));
		// Cell 3 of page 0 is 片库大全, whose ContentListActivity lists the extra boards that can be
		// subscribed.
		tap(home, 0, 3);
		Activity board = AppRunner.follow(home);
		assertTrue(board instanceof ContentListActivity);
		assertEquals("片库大全", ((TextView) board.findViewById(R.id.title)).getText().toString());
		for (String title : titles) {
			subscribe(board, (ListView) board.findViewById(R.id.list), title);
		}
		// leftBtn closes the board screen; back returns the test to the same home object, which
		// must then show the new boards.
		board.findViewById(R.id.leftBtn).performClick();
		AppRunner.back(board, home);
		return home;
	}

	/** Taps the row's subscribe toggle and leaves the share screen it opens with back. */
	private void subscribe(Activity screen, ListView list, String title) throws Exception {
		// The title must be present: the loop has no end check and only stops on a match.
		int position = 0;
		while (!title.equals(((DataItem) list.getItemAtPosition(position)).getTitle())) {
			position++;
		}
		// ListView keeps views only for visible rows, so the row is scrolled into view first and
		// its child index is the position minus the first visible position.
		list.setSelection(position);
		AppRunner.settle();
		list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.indicator).performClick();
		// The subscribe toggle opens a share screen; it is left with back, and the follow returns
		// to the list screen for the next subscribe.
		Activity share = AppRunner.follow(screen);
		share.onBackPressed();
		AppRunner.follow(share);
	}

	/**
	 * Counts the board table's rows straight from BoardDao; the cursor is closed even when
	 * getCount throws.
	 */
	private static int boardCount() {
		Cursor c = BoardDao.getInstance().getAll();
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/**
	 * PagedView has one child per page, each holding its own GridView, so the page number is the
	 * child index.
	 */
	private static GridView grid(HomeActivity home, int page) {
		return (GridView) ((PagedView) home.findViewById(R.id.pagedView)).getChildAt(page).findViewById(R.id.grid);
	}

	/**
	 * The child index is the adapter position here, because every page's few cells are all laid
	 * out.
	 */
	private static View cell(HomeActivity home, int page, int position) {
		return grid(home, page).getChildAt(position);
	}

	/** The titles each page shows, "+" for a button cell. */
	private static List<String> cells(HomeActivity home) {
		List<String> pages = new ArrayList<String>();
		PagedView paged = (PagedView) home.findViewById(R.id.pagedView);
		for (int p = 0; p < paged.getChildCount(); p++) {
			List<String> titles = new ArrayList<String>();
			for (int i = 0; i < grid(home, p).getChildCount(); i++) {
				TextView title = (TextView) cell(home, p, i).findViewById(R.id.title);
				titles.add(title == null ? "+" : title.getText().toString());
			}
			pages.add(titles.toString());
		}
		return pages;
	}

	private static void tap(HomeActivity home, int page, int position) {
		// Goes through the grid's item click listener, as a touch would, with the position also
		// passed as the id.
		grid(home, page).performItemClick(cell(home, page, position), position, position);
	}

	private static String nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * mDotCount and mActiveDot are private fields of the indicator view read by reflection;
	 * renaming either breaks this helper.
	 */
	private static void assertIndicator(HomeActivity home, int dots, int active) {
		View indicator = home.findViewById(R.id.pageIndicator);
		assertEquals(dots, (int) ReflectionHelpers.<Integer>getField(indicator, "mDotCount"));
		assertEquals(active, (int) ReflectionHelpers.<Integer>getField(indicator, "mActiveDot"));
	}

	/** A finger drag across the pages: direction -1 towards the next page, 1 towards the previous. */
	private static void swipe(PagedView paged, int direction) throws Exception {
		// A drag from the centre: ten moves of 30 px, 20 ms apart, then the finger lifts at 300 px
		// after 220 ms. That is enough distance and speed to change page. The settle after it lets
		// the scroll finish before the page is read.
		long t = SystemClock.uptimeMillis();
		float x = paged.getWidth() / 2f, y = paged.getHeight() / 2f;
		paged.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			paged.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + direction * i * 30, y, 0));
		}
		paged.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + direction * 300, y, 0));
		AppRunner.settle();
	}

	/** A key press as the window delivers it. */
	private static void key(Activity activity, int code) {
		// Sent through the decor view so the activity's own key handling runs. Both down and up
		// are sent because Activity acts on the back key at its up event.
		View decor = activity.getWindow().getDecorView();
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	private static String logRow(ListView list, int position) {
		View row = list.getChildAt(position);
		// A row reads as its clz text, a space, then its content text, for example "Config init
		// true".
		return ((TextView) row.findViewById(R.id.clz)).getText() + " " + ((TextView) row.findViewById(R.id.content)).getText();
	}
}
