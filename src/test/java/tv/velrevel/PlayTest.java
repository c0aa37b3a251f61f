/*
 * Plays films from the film board against the stub ContentServer and checks what VideoPlayActivity
 * makes of each source's answer. That covers the path handed to VideoView, the resolution popup, a
 * second answer after a reported failure, a web page when no play URL is given, and finishing when
 * the network is down. films and play walk home, content center, film board, details screen and
 * player through AppRunner.pick and follow. The player's state is read by reflection from its
 * private fields mPath and mResolutionWindow.
 */
package tv.velrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.vov.vitamio.widget.VideoView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tv.velrevel.activity.HomeActivity;
import tv.velrevel.activity.VideoPlayActivity;

import stub.server.ContentServer;

/** Playback from a film's details: checked play URLs, the resolution popup, the retry, the web page, no network. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayTest {

	/**
	 * The stub's media URLs continue with id/source/0/ and a file whose name follows the
	 * resolution: 1.mp4 at the start and 2.mp4 once 高清 is chosen.
	 */
	private static final String MEDIA = "http://content.example/media/";

	@Test
	public void moviePlaysCheckedUrlAndResolutionSwitchesPath() throws Exception {
		VideoPlayActivity player = play(films(AppRunner.home()), "江湖故人");
		VideoView video = (VideoView) player.findViewById(R.id.surface_view);
		assertEquals(MEDIA + "201/youku/0/1.mp4", ReflectionHelpers.getField(video, "mPath"));
		assertTrue(video.isPlaying());

		// rightText in the player's title bar opens the resolution popup and shows the resolution
		// chosen.
		player.findViewById(R.id.rightText).performClick();
		PopupWindow popup = ReflectionHelpers.getField(player, "mResolutionWindow");
		assertTrue(popup.isShowing());
		// Picking 高清 must relabel the button, close the popup and restart playback on the 2.mp4
		// path.
		popup.getContentView().findViewById(R.id.resolution_high).performClick();
		AppRunner.settle();
		assertEquals("高清", ((TextView) player.findViewById(R.id.rightText)).getText().toString());
		assertEquals(MEDIA + "201/youku/0/2.mp4", ReflectionHelpers.getField(video, "mPath"));
		assertTrue(video.isPlaying() && !popup.isShowing());
	}

	@Test
	public void playRetriesOnceThroughFailureOpensPageWithoutUrlAndClosesOffline() throws Exception {
		Activity films = films(AppRunner.home());
		// ku6's first answer is not served: the failure is reported and its answer plays
		VideoPlayActivity player = play(films, "山海归途");
		assertEquals(MEDIA + "203/ku6/0/1.mp4", ReflectionHelpers.getField(player.findViewById(R.id.surface_view), "mPath"));
		// The server keeps the failures the app reports; the first one names the film's id and
		// source, 203 and ku6.
		Map<String, String> failure = ContentServer.start().getFailures().get(0);
		assertEquals("203 ku6", failure.get("id") + " " + failure.get("source"));
		leave(player);

		// sohu gives no play URL: its page opens in a web view
		player = play(films, "春风十里");
		assertEquals("http://content.example/video/page/202/sohu", shadowOf((WebView) player.findViewById(R.id.webview)).getLastLoadedUrl());
		leave(player);

		ConnectivityManager cm = (ConnectivityManager) films.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marking the active network disconnected and broadcasting CONNECTIVITY_ACTION lets the
		// app learn of the change. A film that played before now closes its player at once with a
		// toast.
		shadowOf(cm.getActiveNetworkInfo()).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		films.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		player = play(films, "江湖故人");
		assertTrue(player.isFinishing());
		assertEquals("网络不可用，请检查网络连接", ShadowToast.getTextOfLatestToast());
	}

	private static VideoPlayActivity play(Activity films, String title) throws Exception {
		Activity movie = AppRunner.pick(films, R.id.list, title);
		movie.findViewById(R.id.play_video).performClick();
		return AppRunner.follow(movie);
	}

	/**
	 * Finishes the player and follows back, so the next play starts again from the film board.
	 */
	private static void leave(Activity activity) throws Exception {
		activity.finish();
		AppRunner.follow(activity);
	}

	/** From home's add button: the content center, then the film board. */
	static Activity films(HomeActivity home) throws Exception {
		return AppRunner.pick(AppRunner.contentCenter(home), R.id.content_category_list, "热门电影榜");
	}
}
