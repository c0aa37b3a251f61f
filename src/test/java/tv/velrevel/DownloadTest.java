/*
 * Runs downloads end to end against ContentServer. A film's file and its playlist are queued from
 * the details screen, and DownloadService is built from the start intent the app recorded. The
 * tests then poll DownloadDao states while settling the main looper. Other tests run one
 * Downloader thread directly over prepared files, DownloadRecordDao ranges or saved playlist
 * state. Those cover resuming, failing, and a server that ignores ranges. Files are checked byte
 * for byte against ContentServer.mediaByte. States used: 2 running, 1 finished, 5 waiting, 4
 * failed, and -1 after a delete.
 */
package tv.velrevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import tv.velrevel.activity.HomeActivity;
import tv.velrevel.activity.VideoPlayActivity;
import tv.velrevel.core.DownloadService;
import tv.velrevel.core.Downloader;
import tv.velrevel.core.GlobalState;
import tv.velrevel.dao.DownloadDao;
import tv.velrevel.dao.DownloadRecordDao;

import stub.server.ContentServer;

/** Downloads requested from a film's details, run by DownloadService and Downloader, and their list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DownloadTest {

	private static final String MP4 = "/media/201/youku/0/1.mp4";

	@Test
	public void detailsDownloadFetchesThreeRangesAndPlaylistByteForByte() throws Exception {
		List<ShadowMediaPlayer> sounds = new ArrayList<ShadowMediaPlayer>();
		// Gives every data source empty media info so the app's players can be set up under
		// Robolectric. The listener collects each player created, so finish sounds can be counted.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		HomeActivity home = AppRunner.home();
		// Robolectric does not run started services, so the service the app asked for is built
		// here by hand.
		service();
		queueFilmAndPlaylist(home);
		Set<Integer> ranges = new TreeSet<Integer>();
		// Polls until rows 1 and 2 are both finished, failing after 20 s. Range records exist only
		// while a range is unfinished, so they are sampled on every pass.
		for (long end = System.currentTimeMillis() + 20000; DownloadDao.getInstance().getState(1) != 1
				|| DownloadDao.getInstance().getState(2) != 1;) {
			assertTrue(System.currentTimeMillis() < end);
			AppRunner.settle();
			try (Cursor c = DownloadRecordDao.getInstance().getRecordByUrl("http://content.example" + MP4)) {
				while (c.moveToNext()) {
					ranges.add(c.getInt(2));
				}
			}
		}
		// the finished broadcasts follow the state
		AppRunner.settle();
		// The film was fetched as three ranges numbered 1 to 3.
		assertEquals("[1, 2, 3]", ranges.toString());
		File folder = home.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		File film = new File(DownloadDao.getInstance().getVideoPath(1));
		assertEquals(folder, film.getParentFile());
		assertMedia(MP4, film);

		// The saved playlist keeps its header, and its non-comment lines are local segment paths.
		List<String> lines = Files.readAllLines(new File(DownloadDao.getInstance().getVideoPath(2)).toPath());
		assertEquals("#EXTM3U", lines.get(0));
		List<String> segments = new ArrayList<String>();
		for (String line : lines) {
			if (!line.startsWith("#")) {
				segments.add(line);
			}
		}
		assertEquals(4, segments.size());
		for (int i = 0; i < 4; i++) {
			assertEquals(folder, new File(segments.get(i)).getParentFile());
			// Segment i is saved beside the film and equals the server's segment i.
			assertMedia("/media/201/iqiyi/0/1/" + i + ".ts", new File(segments.get(i)));
		}

		// One finish sound per download, built from the raw resource and started.
		assertEquals(2, sounds.size());
		for (ShadowMediaPlayer sound : sounds) {
			assertEquals("android.resource://tv.velrevel/" + R.raw.download_finished, sound.getSourceUri().toString());
			assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
		}
	}

	@Test
	public void listPausesResumesPlaysFromDiskDeletesAndClearsAll() throws Exception {
		HomeActivity home = AppRunner.home();
		service();
		queueFilmAndPlaylist(home);
		home.findViewById(R.id.offlineDownloadsBtn).performClick();
		Activity list = AppRunner.follow(home);
		ListView rows = (ListView) list.findViewById(R.id.list);
		// Position 0 is a tips row, followed by one row per download, so download 1 sits at
		// position 1.
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals(list.getString(R.string.download_tips), text(rows, 0, R.id.tips));

		// Waits until the film is running, because a tap on a running row pauses it.
		until(1, 2);
		rows.performItemClick(null, 1, 1);
		AppRunner.settle();
		assertEquals("已暂停", text(rows, 1, R.id.description));
		// A second tap resumes the download, which then runs to the end.
		rows.performItemClick(null, 1, 1);
		until(1, 1);
		until(2, 1);
		assertEquals("下载完成", text(rows, 1, R.id.description));
		ProgressBar bar = (ProgressBar) rows.getAdapter().getView(1, null, rows).findViewById(R.id.progressView);
		// The progress bar counts bytes, so when finished both its max and its progress equal the
		// file length.
		assertEquals(ContentServer.mediaLength(MP4), bar.getMax());
		assertEquals(bar.getMax(), bar.getProgress());

		// Tapping a finished row plays the local file, which the player's surface view holds as
		// its path.
		rows.performItemClick(null, 1, 1);
		VideoPlayActivity player = AppRunner.follow(list);
		assertEquals(DownloadDao.getInstance().getVideoPath(1), ReflectionHelpers.getField(player.findViewById(R.id.surface_view), "mPath"));
		player.finish();
		AppRunner.follow(player);

		File folder = list.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		// Six files: the film, the playlist and its four segments.
		assertEquals(6, folder.list().length);
		list.findViewById(R.id.rightBtn).performClick();
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.delete).performClick();
		AppRunner.follow(list);
		// Deleting marks the row -1 and removes the film's file from the folder.
		assertEquals(-1, DownloadDao.getInstance().getState(1));
		assertEquals(5, folder.list().length);

		list.findViewById(R.id.rightText).performClick();
		Activity clear = AppRunner.follow(list);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.settle();
		// The clear screen's result is handed back to the list by hand, so the list reacts as it
		// would on return.
		shadowOf(list).receiveResult(clear.getIntent(), shadowOf(clear).getResultCode(), null);
		AppRunner.back(clear, list);
		// Clearing removes every file and every row, the tips row included.
		assertEquals(0, folder.list().length);
		assertEquals(0, rows.getAdapter().getCount());
	}

	@Test
	public void bootStartsServiceOnceSetUpAndTaskCountHoldsTheRestWaiting() throws Exception {
		Application app = AppRunner.boot();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppRunner.settle();
		// Before setup, a boot broadcast starts no service.
		assertNull(shadowOf(app).getNextStartedService());

		// set up, one download at a time, two films queued; the phone restarts before the service ran
		HomeActivity home = AppRunner.home();
		// The task count is stored as a string preference.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("setting_download_task_count", "1").commit();
		Activity films = PlayTest.films(home);
		AppRunner.pick(films, R.id.list, "江湖故人").findViewById(R.id.download_video).performClick();
		AppRunner.pick(films, R.id.list, "山海归途").findViewById(R.id.download_video).performClick();
		// Clears earlier start requests, so service() picks up the one the boot broadcast makes.
		shadowOf(app).clearStartedServices();
		AppRunner.boot();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppRunner.settle();
		service();
		assertEquals(1, GlobalState.getInstance().getDownloadCount());
		// With a limit of 1, the second film stays waiting (5).
		assertEquals(5, DownloadDao.getInstance().getState(2));
		// a resume request for the waiting film leaves it waiting once: it is fetched once
		app.sendBroadcast(new Intent("tv.velrevel.ACTION_REQUEST_RESUME_DOWNLOAD").putExtra("_id_", 2L));
		AppRunner.settle();

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("setting_download_task_count", "2").commit();
		// Idling lets the app react to the changed preference and raise the limit to 2, which
		// starts the waiting film.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, GlobalState.getInstance().getDownloadCount());
		until(1, 1);
		until(2, 1);
		assertMedia(MP4, new File(DownloadDao.getInstance().getVideoPath(1)));
		// ku6's first download URL is not served: the failure answer is fetched
		assertMedia("/media/203/ku6/0/1.mp4", new File(DownloadDao.getInstance().getVideoPath(2)));
		List<Map<String, String>> failures = ContentServer.start().getFailures();
		assertEquals("203", failures.get(failures.size() - 1).get("id"));
		// Joins every Downloader thread, so no success broadcast arrives after the count below.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof Downloader) {
				thread.join(20000);
			}
		}
		AppRunner.settle();
		int fetched = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			fetched += "tv.velrevel.ACTION_DOWNLOAD_SUCCESS".equals(intent.getAction()) && intent.getLongExtra("_id_", -1) == 2 ? 1 : 0;
		}
		// Exactly one success for film 2 shows the resume request did not start a second fetch.
		assertEquals(1, fetched);
	}

	@Test
	public void aPlaylistOrSegmentThatCannotBeFetchedFailsTheDownload() throws Exception {
		HomeActivity home = AppRunner.home();
		// the playlist is not served
		assertEquals(4, runToEnd(home, null, "http://content.example/media/201/iqiyi/0/9.m3u8", 0));
		// a stopped run left a segment that is not served
		File playlist = new File(home.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "film.m3u8");
		Files.write(playlist.toPath(), "#EXTM3U\n".getBytes());
		String url = "http://content.example/media/201/iqiyi/0/1.m3u8";
		// Saved state maps the segment URL to its local file with finished "0", so the run resumes
		// with that segment and fails on it.
		tv.velrevel.core.Config.getInstance().updateDownloadState(url, "{\"http://content.example/missing.ts\":{\"file\":\""
				+ new File(playlist.getParent(), "0.ts") + "\",\"finished\":\"0\"}}");
		assertEquals(4, runToEnd(home, playlist.getPath(), url, 1));
	}

	@Test
	public void rangesResumeFromRecordsAndSkipFinishedOnes() throws Exception {
		HomeActivity home = AppRunner.home();
		String url = "http://content.example" + MP4;
		int size = ContentServer.mediaLength(MP4);
		// Block size rounds up: a size of 10 gives block 4 and ranges of 4, 4 and 2.
		int block = (size + 2) / 3;
		// a stopped run left range 1 with 1000 bytes and ranges 2 and 3 complete (the size is not a multiple of
		// three, so range 3 is shorter); what it wrote differs from what the stand-in serves, so a range fetched again shows
		int[] done = { 1000, block, size - 2 * block };
		byte[] partial = new byte[size];
		byte[] expected = new byte[size];
		byte[] served = new byte[size];
		for (int i = 0; i < size; i++) {
			served[i] = ContentServer.mediaByte(MP4, i);
			expected[i] = served[i];
			// For byte i, range i/block and offset i%block. Bytes already recorded as done are
			// flipped in the file and kept flipped in expected, so any byte fetched again would
			// differ.
			if (i % block < done[i / block]) {
				partial[i] = (byte) ~expected[i];
				expected[i] = partial[i];
			}
		}
		File file = new File(home.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "film.mp4");
		Files.write(file.toPath(), partial);
		for (int r = 0; r < 3; r++) {
			// Range records are numbered 1 to 3 and hold the bytes each already has.
			DownloadRecordDao.getInstance().save(url, r + 1, done[r]);
		}
		assertEquals(1, runToEnd(home, file.getPath(), url, size));
		assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
		try (Cursor c = DownloadRecordDao.getInstance().getRecordByUrl(url)) {
			// A finished download leaves no range records.
			assertFalse(c.moveToNext());
		}

		// a server that ignores the ranges and answers each with the whole file
		HttpServer whole = HttpServer.create(new InetSocketAddress(InetAddress.getByName("content.example"), 0), 0);
		whole.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, size);
			exchange.getResponseBody().write(served);
			exchange.close();
		});
		whole.start();
		try {
			url = "http://content.example:" + whole.getAddress().getPort() + MP4;
			// Deleted so that the whole-file answers alone must rebuild the file.
			file.delete();
			assertEquals(1, runToEnd(home, file.getPath(), url, size));
			assertMedia(MP4, file);
		} finally {
			whole.stop(0);
		}
	}

	/** A download of this file run by its own Downloader, as the service starts it: its end state. */
	private static int runToEnd(Activity context, String path, String url, int size) throws Exception {
		long id = DownloadDao.getInstance().add("江湖故人", "http://content.example/video/page/201/youku", null, -1, 201, 2, "youku");
		DownloadDao.getInstance().update(id, url, path, size);
		// The row, its file path, URL and size are set up first, as the service would do before
		// starting the thread.
		Downloader downloader = new Downloader(context, id, path, url, size, -1, "江湖故人", null, 201, 2, "youku");
		downloader.start();
		downloader.join(20000);
		// stopDownload is called whether or not the thread ended within 20 s, and only then is the
		// state read.
		downloader.stopDownload();
		return DownloadDao.getInstance().getState(id);
	}

	/** The film's details: its youku file, then (sources dropdown) its iqiyi playlist queued for download. */
	private static void queueFilmAndPlaylist(HomeActivity home) throws Exception {
		Activity movie = AppRunner.pick(PlayTest.films(home), R.id.list, "江湖故人");
		movie.findViewById(R.id.download_video).performClick();
		// The dropdown needs the 400 ms run to open before the second source is tapped, and again
		// to close before download is tapped.
		movie.findViewById(R.id.play_sources_toggle).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		((ViewGroup) movie.findViewById(R.id.play_sources_container)).getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		movie.findViewById(R.id.download_video).performClick();
	}

	/** Creates and starts the service the app asked Android to start last. */
	private static void service() {
		// Fails unless the last start request is for DownloadService. startCommand then runs with
		// flags 0 and start id 1.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
		Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
	}

	private static void until(long id, int state) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; DownloadDao.getInstance().getState(id) != state;) {
			// The failure message shows the last state seen.
			assertTrue("state " + DownloadDao.getInstance().getState(id), System.currentTimeMillis() < end);
			AppRunner.settle();
		}
		// One more settle lets broadcasts that follow the state change be handled.
		AppRunner.settle();
	}

	private static String text(ListView rows, int position, int id) {
		return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(id)).getText().toString();
	}

	private static void assertMedia(String path, File file) throws Exception {
		byte[] expected = new byte[ContentServer.mediaLength(path)];
		for (int i = 0; i < expected.length; i++) {
			expected[i] = ContentServer.mediaByte(path, i);
		}
		// The path is the failure message, naming the file that differs.
		assertArrayEquals(path, expected, Files.readAllBytes(file.toPath()));
	}
}
