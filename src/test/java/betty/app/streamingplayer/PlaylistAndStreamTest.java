/*
 * Checks the playlist fetched for the first station, the marking of the broadcast playing now, and
 * the stream title shown while playing. A StationServers instance rebuilds the playlist page and
 * the stream metadata from two temp files on every request, so each test only writes those files
 * before launching, and one pair of servers serves the whole class. Fetches run on the app's own
 * threads, so waitFor alternates real sleeps with idling the main looper. Broadcast times are
 * written in CET and shown in the device's zone, so the expected rows are converted with
 * localHour.
 */
package betty.app.streamingplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import replacement.StationServers;

/** The playlist from the broadcaster's page, the broadcast playing now, the stream title. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAndStreamTest {

	/**
	 * "CET" follows central European daylight saving, like the times in the playlist file.
	 */
	private static final ZoneId CET = ZoneId.of("CET");
	private static File sPlaylist;
	private static File sTitles;
	private static StationServers sServers;

	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;

	@BeforeClass
	public static void startServers() throws Exception {
		// Both files start empty. The servers read them on each request, so a later write changes
		// what the next fetch returns.
		sPlaylist = File.createTempFile("playlist", ".txt");
		sTitles = File.createTempFile("titles", ".txt");
		sServers = new StationServers(sPlaylist, sTitles);
	}

	@AfterClass
	public static void stopServers() {
		sServers.stop();
	}

	@After
	public void tearDown() {
		if (mController != null) {
			mController.pause().stop().destroy();
		}
	}

	private void launch() {
		// Day-long media, so a prepared player keeps playing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(86400000, 100));
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mActivity = mController.get();
	}

	private static void write(File file, List<String> lines) throws Exception {
		Files.write(file.toPath(), lines);
	}

	/** The CET hour now, waiting for the next hour when fewer than two minutes are left. */
	private static int cetHour() throws InterruptedException {
		// From minute 58 onwards the test waits, so the hour it builds rows for can't roll over
		// before the app checks them.
		while (ZonedDateTime.now(CET).getMinute() >= 58) {
			Thread.sleep(1000);
		}
		return ZonedDateTime.now(CET).getHour();
	}

	private static int localHour(int cetHour, int minute) {
		// Uses today's CET date, so today's daylight saving sets the offset. For example, 14:05
		// CET in winter is 13:05 in UTC.
		return ZonedDateTime.of(LocalDate.now(CET), LocalTime.of(cetHour, minute), CET)
			.withZoneSameInstant(ZoneId.systemDefault()).getHour();
	}

	/** Runs the main looper while the app's threads work, until done or 12 s have passed. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 240 rounds of 50 ms give the 12 s bound, and the assert afterwards fails the test if
		// done never held.
		for (int i = 0; i < 240 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private ListView list() {
		return mActivity.findViewById(R.id.playlist);
	}

	private void press(int id) {
		mActivity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void getPlaylist() throws InterruptedException {
		press(R.id.button_get_playlist);
		waitFor(() -> list().getAdapter() != null);
	}

	private String row(int position) {
		// Builds the row view afresh from the adapter, so this works whether or not the row is on
		// screen.
		return ((TextView) list().getAdapter().getView(position, null, list())).getText().toString();
	}

	private String notificationText() {
		NotificationManager nm = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(MainActivity.NOTIFY_ID);
		// Null when no notification with the app's id is showing.
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void playlistButtonListsBroadcastsFromPage() throws Exception {
		int other = 14;
		// Rows with an unreadable or missing time, or with no composer or title span, must be
		// dropped, leaving two rows; the "(CH)" suffixes must be cut off.
		write(sPlaylist, List.of(
			String.format("%02d:05|Arthur Honegger (CH)|Pacific 231 (CH)", other),
			"ab:cd|Bad Time|Left out",
			"|No Time|Left out",
			String.format("%02d:10||No composer", other),
			String.format("%02d:15|No title|", other),
			String.format("%02d:20|Frank Martin|Mass", other)));
		launch();
		TextView button = mActivity.findViewById(R.id.button_get_playlist);
		button.performClick();
		// While the fetch runs, the button shows "..." and is disabled.
		assertEquals("...", button.getText().toString());
		assertFalse(button.isEnabled());
		waitFor(() -> list().getAdapter() != null);
		assertEquals(2, list().getAdapter().getCount());
		assertEquals(String.format("%02d:05 - Arthur Honegger\nPacific 231", localHour(other, 5)), row(0));
		assertEquals(String.format("%02d:20 - Frank Martin\nMass", localHour(other, 20)), row(1));
		assertEquals("Playlist", button.getText().toString());
		assertTrue(button.isEnabled());
	}

	@Test
	public void unreadablePageGivesEmptyListAndRestoresButton() throws Exception {
		// With the file gone, the server can't build the page; finally writes it back empty for
		// the tests after this one.
		sPlaylist.delete();
		try {
			launch();
			getPlaylist();
		} finally {
			write(sPlaylist, List.of());
		}
		assertEquals(0, list().getAdapter().getCount());
		assertEquals("Playlist", ((TextView) mActivity.findViewById(R.id.button_get_playlist)).getText().toString());
	}

	@Test
	public void otherStationClearsPlaylistAndHasNone() throws Exception {
		write(sPlaylist, List.of("10:00|Johannes Brahms|Hungarian Dance No. 5"));
		launch();
		getPlaylist();
		// Only the first station has a playlist, and moving away clears the list.
		press(R.id.button_next_station);
		assertNull(list().getAdapter());
		press(R.id.button_get_playlist);
		assertEquals("no playlist for this station", ShadowToast.getTextOfLatestToast());

		press(R.id.button_prev_station);
		TextView button = mActivity.findViewById(R.id.button_get_playlist);
		button.performClick();
		press(R.id.button_next_station);
		// A fetch still running when the station changes must not fill the list for the new
		// station, but it must still restore the button; one real second lets it finish.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(list().getAdapter());
		assertEquals("Playlist", button.getText().toString());
		assertTrue(button.isEnabled());
	}

	@Test
	public void nowPlayingIsHighlightedScrolledToAndNotified() throws Exception {
		int hour = cetHour();
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < 12; i++) {
			// Twelve rows at an hour twelve away from now, none of them playing, come first, so
			// the broadcast at the top of this hour is row 12, ahead of the one at :59.
			lines.add(String.format("%02d:%02d|Composer %d|Title %d", (hour + 12) % 24, i, i, i));
		}
		lines.add(String.format("%02d:00|Now Composer|Now Title", hour));
		lines.add(String.format("%02d:59|Next Composer|Next Title", hour));
		write(sPlaylist, lines);
		launch();
		press(R.id.button_play);
		getPlaylist();
		// Five seconds of looper time let the refresh mark the current row, highlight it, scroll
		// to it and post its text as the notification.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(12, mActivity.mPlayListAdapter.mCurPlaying);
		View now = list().getAdapter().getView(12, null, list());
		assertEquals(Color.LTGRAY, ((ColorDrawable) now.getBackground()).getColor());
		assertNull(list().getAdapter().getView(11, null, list()).getBackground());
		assertTrue(list().getFirstVisiblePosition() > 0);
		assertEquals("Now Composer - Now Title", notificationText());

		// Once the list is scrolled back to the top, Now playing must bring row 12 into view
		// again.
		list().setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list().getFirstVisiblePosition());
		press(R.id.button_now_playing);
		assertTrue(list().getFirstVisiblePosition() > 0 && list().getLastVisiblePosition() >= 12);
	}

	@Test
	public void fewerThanTwoBroadcastsHaveNoneNowPlaying() throws Exception {
		write(sPlaylist, List.of(String.format("%02d:00|Only Composer|Only Title", cetHour())));
		launch();
		// The adapter is built directly, with no fetch. With a single row the current broadcast is
		// marked -1, meaning none.
		MainActivity.PlayListAdapter adapter = mActivity.new PlayListAdapter(mActivity);
		adapter.updateCurPlaying();
		assertEquals(-1, adapter.mCurPlaying);
	}

	@Test
	public void listedHourIsShownInDeviceTimeZone() {
		TimeZone saved = TimeZone.getDefault();
		// Under another default zone, mHourSwiss keeps the listed hour while mHourLocal follows
		// the device's zone; finally restores the zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
		try {
			PlayListItem item = GetPlayList.makePlayListItem(14, 5, "c", "t");
			assertEquals(14, item.mHourSwiss);
			assertEquals(ZonedDateTime.of(LocalDate.now(CET), LocalTime.of(14, 5), CET)
				.withZoneSameInstant(ZoneId.of("Asia/Seoul")).getHour(), item.mHourLocal);
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void streamTitleShownWhilePlayingAndClearedOnStop() throws Exception {
		// The test relies on the second station's stream having the path /stream.
		write(sTitles, List.of("/stream|Johann Sebastian Bach - Goldberg Variations"));
		launch();
		press(R.id.button_next_station);
		press(R.id.button_play);
		TextView meta = mActivity.findViewById(R.id.textView_meta_stream_title);
		// The title comes from a timer thread, so the test waits for the view to appear.
		waitFor(() -> meta.getVisibility() == View.VISIBLE);
		assertEquals("Johann Sebastian Bach - Goldberg Variations", meta.getText().toString());
		assertEquals("Johann Sebastian Bach - Goldberg Variations", notificationText());
		press(R.id.button_play);
		assertEquals("", meta.getText().toString());
		assertEquals(View.GONE, meta.getVisibility());
		assertNull(notificationText());
		mController.pause().stop().destroy();
		mController = null;
		Timer timer = ReflectionHelpers.getField(mActivity, "mStreamMetaTimer");
		// Destroy must cancel the metadata timer, and scheduling on a cancelled Timer throws
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			public void run() {}
		}, 0));
	}

	@Test
	public void streamWithoutTitleGivesEmptyTitle() throws Exception {
		write(sTitles, List.of("/stream|Some title"));
		// No line names this URL's path, so the server's block is a single zero length byte; no
		// StreamTitle matches and getTitle returns "".
		assertEquals("", new IcyStreamMeta(new URL("http://icecast.omroep.nl/radio4-bb-mp3")).getTitle());
	}
}
