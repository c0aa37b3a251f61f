/*
 * Exercises search: suggestions while typing, tabs per content type after a search, the play,
 * download and share actions on a video row, an empty keyword, no match, the voice dialog, and
 * SearchResultActivity's grouped list. Every SearchActivity test enters through the home cell of
 * board type 3 that openSearchFromHome finds. submit fires the search the way the keyboard's
 * search key does. rowTitles reads only laid-out children, so the result lists are short enough to
 * be shown whole.
 */
package tv.velrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tv.velrevel.activity.ContentListActivity;
import tv.velrevel.activity.HomeActivity;
import tv.velrevel.activity.MovieDetailsActivity;
import tv.velrevel.activity.SearchActivity;
import tv.velrevel.activity.SearchResultActivity;
import tv.velrevel.activity.TvSeriesDetailsActivity;
import tv.velrevel.activity.VideoPlayActivity;
import tv.velrevel.dao.DownloadDao;
import tv.velrevel.parse.DataItem;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchTest {

	@Test
	public void typingSuggestsAndTappingASuggestionSearches() throws Exception {
		SearchActivity search = openSearchFromHome();
		((EditText) search.findViewById(R.id.searchEditText)).setText("江湖");
		// Settling lets the suggestions for the typed text arrive; both titles containing 江湖 are
		// listed, in the server's order.
		AppRunner.settle();
		ListView list = (ListView) search.findViewById(R.id.list);
		assertEquals(Arrays.asList("江湖故人", "明月照江湖"), rowTitles(list));

		// Tapping a suggestion searches for it: one tab, one row, and that series row has no
		// evaluateView, which the film row in the next test does have.
		clickRow(list, 1);
		assertEquals(Arrays.asList("电视剧"), tabTitles(search));
		assertEquals(Arrays.asList("明月照江湖"), rowTitles(list));
		assertNull(list.getChildAt(0).findViewById(R.id.evaluateView));
		clickRow(list, 0);
		assertStarted(search, TvSeriesDetailsActivity.class);
	}

	@Test
	public void aSearchShowsATabPerTypeWithThatTypesRows() throws Exception {
		SearchActivity search = openSearchFromHome();
		ListView list = (ListView) search.findViewById(R.id.list);
		submit(search, "海");
		assertEquals(Arrays.asList("电影", "视频"), tabTitles(search));
		assertEquals(Arrays.asList("山海归途"), rowTitles(list));
		assertNotNull(list.getChildAt(0).findViewById(R.id.evaluateView));
		clickRow(list, 0);
		assertStarted(search, MovieDetailsActivity.class);

		// Tab 1 holds the 视频 results; a video row carries play, download and share buttons of its
		// own.
		tabs(search).getChildAt(1).performClick();
		AppRunner.settle();
		assertEquals(Arrays.asList("海边的日落"), rowTitles(list));
		View row = list.getChildAt(0);
		row.findViewById(R.id.play_video).performClick();
		// Play starts VideoPlayActivity with the row's title in the _title_ extra.
		assertEquals("海边的日落", assertStarted(search, VideoPlayActivity.class).getStringExtra("_title_"));
		row.findViewById(R.id.download_video).performClick();
		// The row's item is a map, and its "url" is the key DownloadDao stores the download under.
		assertTrue(DownloadDao.getInstance().isExisted((String) ((Map<?, ?>) list.getItemAtPosition(0)).get("url")));
		row.findViewById(R.id.share_video).performClick();
		// Share opens a list dialog; item 1 sends a WeChat request to the timeline scene with the
		// row's title.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		SendMessageToWX.Req sent = (SendMessageToWX.Req) WXAPIFactory.sentRequests().get(0);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.scene);
		assertEquals("海边的日落", sent.message.title);

		// a keyword with a space reaches the server whole
		submit(search, "夜归人 第二季");
		assertEquals(Arrays.asList("综艺"), tabTitles(search));
		assertEquals(Arrays.asList("城市夜归人 第二季"), rowTitles(list));
	}

	@Test
	public void anEmptyKeywordAsksForOneAndNoMatchShowsTheEmptyView() throws Exception {
		SearchActivity search = openSearchFromHome();
		// A lone space counts as empty: the search is refused with the require_keyword toast.
		submit(search, " ");
		assertEquals(search.getString(R.string.require_keyword), ShadowToast.getTextOfLatestToast());
		submit(search, "火星");
		// A keyword with no match shows the empty view and hides the list.
		assertEquals(View.VISIBLE, search.findViewById(R.id.empty).getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.list).getVisibility());
	}

	@Test
	public void theVoiceDialogFillsTheBoxAndSuggestionsFollow() throws Exception {
		SearchActivity search = openSearchFromHome();
		search.findViewById(R.id.voice_tip).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// spoken in two batches, the last one final
		find(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("江 湖");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.settle();
		// Confirming the dialog puts the heard text into the search box without the space, and
		// suggestions for 江湖 follow as if typed.
		assertEquals("江湖", ((EditText) search.findViewById(R.id.searchEditText)).getText().toString());
		assertEquals(Arrays.asList("江湖故人", "明月照江湖"), rowTitles((ListView) search.findViewById(R.id.list)));
	}

	@Test
	public void theResultScreenGroupsResultsAndARowOpensItsContentList() throws Exception {
		HomeActivity home = AppRunner.home();
		// Started directly with the _keyword_ extra. Group rows are marked "#" and each group's
		// rows follow it.
		SearchResultActivity result = AppRunner.start(
				new Intent(home, SearchResultActivity.class).putExtra("_keyword_", "江湖"));
		ListView list = (ListView) result.findViewById(R.id.list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			DataItem item = (DataItem) list.getItemAtPosition(i);
			rows.add((item.isGroup() ? "#" : "") + item.getName());
		}
		assertEquals(Arrays.asList("#影视榜单", "热门电影榜", "热播剧集榜", "#专题", "片库大全"), rows);
		// Row 1 is the first board under 影视榜单; it opens that board's ContentListActivity, titled
		// through the _title_ extra.
		clickRow(list, 1);
		ContentListActivity content = AppRunner.follow(result);
		assertEquals("热门电影榜", content.getIntent().getStringExtra("_title_"));
		assertEquals(3, ((ListView) content.findViewById(R.id.list)).getCount());
	}

	private static SearchActivity openSearchFromHome() throws Exception {
		HomeActivity home = AppRunner.home();
		// Looks through every GridView on home for the cell whose item has board type 3 and taps
		// it. With no such cell the search fails with an AssertionError rather than a null
		// activity.
		for (GridView grid : find(home.getWindow().getDecorView(), GridView.class)) {
			for (int i = 0; i < grid.getCount(); i++) {
				if (((DataItem) grid.getItemAtPosition(i)).getBoardType() == 3) {
					grid.performItemClick(grid.getChildAt(i), i, i);
					return AppRunner.follow(home);
				}
			}
		}
		throw new AssertionError("no recommend button on home");
	}

	private static void submit(SearchActivity search, String keyword) throws Exception {
		EditText box = (EditText) search.findViewById(R.id.searchEditText);
		box.setText(keyword);
		// onEditorAction with IME_ACTION_SEARCH runs the box's editor listener as the keyboard's
		// search key would.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppRunner.settle();
	}

	private static void clickRow(ListView list, int position) throws Exception {
		// The child index is the position minus the first visible position, since only visible
		// rows have views.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		AppRunner.settle();
	}

	private static Intent assertStarted(Activity from, Class<?> cls) {
		// Robolectric removes the intent it returns, so successive calls check the started
		// activities in start order.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return next;
	}

	private static List<String> rowTitles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Suggestion rows are themselves TextViews; result rows hold their title in a child.
			titles.add(((TextView) (row instanceof TextView ? row : row.findViewById(R.id.title))).getText().toString());
		}
		return titles;
	}

	private static ViewGroup tabs(SearchActivity search) {
		// The tabs are the children of the scroll view's only child.
		return (ViewGroup) ((HorizontalScrollView) search.findViewById(R.id.horizontal_scrollview)).getChildAt(0);
	}

	private static List<String> tabTitles(SearchActivity search) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs(search).getChildCount(); i++) {
			titles.add(((TextView) tabs(search).getChildAt(i)).getText().toString());
		}
		return titles;
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> List<T> find(View view, Class<T> cls) {
		List<T> found = new ArrayList<T>();
		if (cls.isInstance(view)) {
			found.add((T) view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found.addAll(find(((ViewGroup) view).getChildAt(i), cls));
		}
		return found;
	}
}
