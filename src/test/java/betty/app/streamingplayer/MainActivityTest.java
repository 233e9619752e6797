/*
 * Drives MainActivity under Robolectric through its buttons, menu, sleep spinner, back key, call
 * states, a connectivity broadcast and its service, and checks the screen, the shadow player's
 * state, the started and stopped services, the notifications and the saved station file. Each test
 * opens the activity through launch(), which keeps the controller so tearDown can pause, stop and
 * destroy it. Time moves only when idle() advances the main looper's clock, so delays the app
 * posts, such as the reconnect wait or the sleep countdown, are reached by idling exact spans.
 */
package betty.app.streamingplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The screen, the player, the stations, the timer, calls, network, service, ads. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Application mApp;
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		// A day-long duration of 86400000 ms keeps every started player from reaching its end
		// during any idle span. The 100 is the preparation delay in ms, which is why tests idle
		// 200 ms before expecting STARTED.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(86400000, 100));
	}

	@After
	public void tearDown() {
		// Tests that destroy the activity themselves set the controller to null, so it isn't
		// destroyed a second time here.
		if (mController != null) {
			mController.pause().stop().destroy();
		}
	}

	private void launch(Intent intent) {
		mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
		mActivity = mController.get();
	}

	private void launch() {
		launch(new Intent(mApp, MainActivity.class));
	}

	/**
	 * Advances the looper's fake clock and runs each message due by then; idle(0) runs only what
	 * is already due.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private String text(int id) {
		return ((TextView) mActivity.findViewById(id)).getText().toString();
	}

	private int playImage() {
		ImageButton play = mActivity.findViewById(R.id.button_play);
		// Checks the resource the button's drawable was made from, because the play and pause
		// images take turns on the same button.
		return shadowOf(play.getDrawable()).getCreatedFromResId();
	}

	private ShadowMediaPlayer player() {
		return shadowOf(mActivity.mMediaPlayer);
	}

	private void writeFile(String name, String data) throws Exception {
		// Mode 0 is MODE_PRIVATE, which replaces the file, so each call sets the whole saved
		// content.
		try (FileOutputStream out = mApp.openFileOutput(name, 0)) {
			out.write(data.getBytes());
		}
	}

	private void press(int id) {
		mActivity.findViewById(id).performClick();
		// A click may post work to the looper, and idling zero ms runs it before the test asserts.
		idle(0);
	}

	private void pickSleep(int position) {
		((Spinner) mActivity.findViewById(R.id.spinner_sleep)).setSelection(position);
		idle(0);
	}

	@Test
	public void launchShowsFirstStationAndControls() {
		launch();
		assertEquals("[1] Radio Swiss Classic 128kbps", text(R.id.textView_station));
		assertEquals(R.drawable.play, playImage());
		// Seven sleep choices: the tests use position 0 for off and position 1 for five minutes.
		assertEquals(7, ((Spinner) mActivity.findViewById(R.id.spinner_sleep)).getAdapter().getCount());
		assertEquals("Playlist", text(R.id.button_get_playlist));
		assertEquals("Now playing", text(R.id.button_now_playing));
		assertNotNull(mActivity.findViewById(R.id.button_prev_station));
		assertNotNull(mActivity.findViewById(R.id.button_next_station));
		// Nothing is fetched at launch, so the list has no adapter until the Playlist button is
		// pressed.
		assertNull(((android.widget.ListView) mActivity.findViewById(R.id.playlist)).getAdapter());
	}

	@Test
	public void adBannerRequestedAtLaunchAndReleasedOnDestroy() {
		ShadowLog.clear();
		launch();
		// One loadAd log line means the banner is requested once per launch.
		assertEquals(1, ShadowLog.getLogsForTag("AdView").size());
		assertNotNull(ReflectionHelpers.getField(AdmobControl.getInstance(), "adView"));
		mController.pause().stop().destroy();
		mController = null;
		assertNull(ReflectionHelpers.getField(AdmobControl.getInstance(), "adView"));
	}

	@Test
	public void playStartsPlayerAndServiceAndStopUndoesIt() throws Exception {
		launch();
		press(R.id.button_play);
		assertEquals(DataSource.toDataSource(mApp, Uri.parse("http://streaming.swisstxt.ch/m/rsc_de/mp3_128")),
			player().getDataSource());
		idle(200);
		assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
		assertEquals(R.drawable.pause, playImage());
		assertEquals(DummyService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
		// The file's first byte is the station index as a digit; '0' minus '0' gives 0, the first
		// station.
		assertEquals(0, mActivity.openFileInput("recent_play_info.txt").read() - '0');

		// A notification is posted first, so that the check below shows stopping playback removes
		// it.
		mActivity.sendNotification("x");
		press(R.id.button_play);
		assertEquals(ShadowMediaPlayer.State.IDLE, player().getState());
		assertEquals(R.drawable.play, playImage());
		assertNotNull(shadowOf(mApp).getNextStoppedService());
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void stationButtonsAndMenuWrapAndStopPlayback() {
		launch();
		// Previous from the first station wraps round to the fourth, and next wraps back to the
		// first.
		press(R.id.button_prev_station);
		assertEquals("[4] AVRO Classical", text(R.id.textView_station));
		press(R.id.button_next_station);
		assertEquals("[1] Radio Swiss Classic 128kbps", text(R.id.textView_station));
		press(R.id.button_play);
		// Changing station from the menu while playing must stop the player and bring back the
		// play image.
		shadowOf(mActivity).clickMenuItem(R.id.menu_next_station);
		assertEquals("[2] LINN", text(R.id.textView_station));
		assertEquals(R.drawable.play, playImage());
		assertEquals(ShadowMediaPlayer.State.IDLE, player().getState());
		shadowOf(mActivity).clickMenuItem(R.id.menu_prev_station);
		assertEquals("[1] Radio Swiss Classic 128kbps", text(R.id.textView_station));
	}

	@Test
	public void savedStationIsSelectedAtLaunch() throws Exception {
		// The saved index counts from zero, so 2 selects the third station.
		writeFile("recent_play_info.txt", "2\n");
		launch();
		assertEquals("[3] WQXR", text(R.id.textView_station));
	}

	@Test
	public void savedStationOutOfRangeKeepsFirst() throws Exception {
		// Index 7 is past the four stations, so the first one stays selected.
		writeFile("recent_play_info.txt", "7\n");
		launch();
		assertEquals("[1] Radio Swiss Classic 128kbps", text(R.id.textView_station));
	}

	@Test
	public void sleepTimerCountsDownAndFinishes() {
		launch();
		press(R.id.button_play);
		// The due time is read from the wall clock inside pickSleep, so it must lie 300000 ms
		// (five minutes) after some moment between this read and the one in the assert.
		long before = System.currentTimeMillis();
		pickSleep(1);
		assertEquals("sleep after 5 minutes", ShadowToast.getTextOfLatestToast());
		long due = mActivity.loadSleepTime();
		assertTrue(due >= before + 300000 && due <= System.currentTimeMillis() + 300000);
		idle(5000);
		assertEquals("5 mins left", text(R.id.textView_sleep));
		idle(242000);
		assertEquals("55 secs left", text(R.id.textView_sleep));
		// 55 s more brings the looper clock to 302 s, past the five minutes: the activity finishes
		// and the player and service stop.
		idle(55000);
		assertTrue(mActivity.isFinishing());
		assertFalse(mActivity.mMediaPlayer.isPlaying());
		assertNotNull(shadowOf(mApp).getNextStoppedService());
		mController.pause().stop().destroy();
		mController = null;
		// After destroy no refresh message may remain queued for the dead activity.
		assertFalse(mActivity.mHandler.hasMessages(MainActivity.REFRESH_CURRENT_PLAYING));
	}

	@Test
	public void sleepOffCancelsRunningTimer() {
		launch();
		pickSleep(1);
		// Choosing off clears the saved due time to 0, and the label is blanked to a single space.
		pickSleep(0);
		assertEquals("sleep timer canceled", ShadowToast.getTextOfLatestToast());
		assertEquals(0, mActivity.loadSleepTime());
		idle(5000);
		assertEquals(" ", text(R.id.textView_sleep));
	}

	private AlertDialog backKey() {
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Every back press must bring up the same Exit? dialog.
		assertEquals("Exit?", shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void backKeyAsksToMinimizeCancelOrExit() {
		launch();
		press(R.id.button_play);
		AlertDialog dialog = backKey();
		assertEquals("Minimize", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		// Minimize only moves the task to the back; the activity keeps running.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertTrue(shadowOf(mActivity).isTaskMovedToBack());
		assertFalse(mActivity.isFinishing());

		// Exit finishes the activity, releases the player (END) and stops the service.
		backKey().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(mActivity.isFinishing());
		assertEquals(ShadowMediaPlayer.State.END, player().getState());
		assertNotNull(shadowOf(mApp).getNextStoppedService());
	}

	private void callState(int state) {
		TelephonyManager tm = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(state);
		idle(0);
	}

	@Test
	public void callStopsPlaybackAndIdleResumesIt() {
		launch();
		press(R.id.button_play);
		// Ringing stops playback. Idle after the call starts it again because it was playing
		// before, so the player is preparing once more.
		callState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(R.drawable.play, playImage());
		callState(TelephonyManager.CALL_STATE_OFFHOOK);
		callState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(R.drawable.pause, playImage());
		assertEquals(ShadowMediaPlayer.State.PREPARING, player().getState());
	}

	@Test
	public void callWhileStoppedDoesNotStartPlayback() {
		launch();
		callState(TelephonyManager.CALL_STATE_RINGING);
		callState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(R.drawable.play, playImage());
		assertEquals(ShadowMediaPlayer.State.IDLE, player().getState());
	}

	@Test
	public void reconnectWhilePlayingRestartsStream() {
		launch();
		press(R.id.button_play);
		idle(200);
		// Cleared so that the next started service found is the one the reconnect starts.
		shadowOf(mApp).clearStartedServices();
		mApp.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		// The restart comes 500 ms after the broadcast: nothing has stopped at 499 ms, and at 500
		// ms the service is stopped and started again.
		idle(499);
		assertNull(shadowOf(mApp).getNextStoppedService());
		idle(1);
		assertNotNull(shadowOf(mApp).getNextStoppedService());
		assertNotNull(shadowOf(mApp).getNextStartedService());
		assertEquals(ShadowMediaPlayer.State.PREPARING, player().getState());
		idle(200);
		assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
	}

	@Test
	public void bufferingUpdatesTurnTheSpinner() {
		launch();
		MediaPlayer.OnBufferingUpdateListener l =
			ReflectionHelpers.getField(mActivity.mMediaPlayer, "mOnBufferingUpdateListener");
		// Each buffering update moves the spinner on one character, here from | to /.
		l.onBufferingUpdate(mActivity.mMediaPlayer, 10);
		assertEquals("|", text(R.id.textView_msg));
		l.onBufferingUpdate(mActivity.mMediaPlayer, 20);
		assertEquals("/", text(R.id.textView_msg));
	}

	@Test
	public void serviceCountsAndRelaunchesPlayerWhenRestarted() throws Exception {
		ShadowLog.clear();
		ServiceController<DummyService> service = Robolectric.buildService(DummyService.class).create();
		// The service's thread runs on real time rather than the looper, so the test sleeps; its
		// second log line carries the count 0.
		Thread.sleep(200);
		assertEquals("DummyService 0", ShadowLog.getLogsForTag(DummyService.TAG).get(1).msg);
		// A null intent, as on a restart by the system, must relaunch MainActivity with p_value
		// set to playMusic.
		service.get().onStartCommand(null, 0, 1);
		Intent relaunch = shadowOf(mApp).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
		assertEquals("playMusic", relaunch.getStringExtra("p_value"));
		service.destroy();
		// Destroying the service must end its thread.
		assertFalse(service.get().mThread.isAlive());

		// Launching with that intent starts playback and moves the task to the back.
		launch(relaunch);
		assertEquals(R.drawable.pause, playImage());
		assertTrue(shadowOf(mActivity).isTaskMovedToBack());
	}

	@Test
	public void newPlayIntentTakesUpSavedSleepTime() {
		launch();
		// The extra 2 s keeps the time left above 20 minutes when it is read a moment later.
		mActivity.saveSleepTime(System.currentTimeMillis() + 20 * 60000 + 2000);
		// A new playMusic intent starts playback and takes up the saved due time. Picking five
		// minutes afterwards still reports the saved 20.
		mController.newIntent(new Intent(mApp, MainActivity.class).putExtra("p_value", "playMusic"));
		assertEquals(R.drawable.pause, playImage());
		pickSleep(1);
		assertEquals("sleep after 20 minutes", ShadowToast.getTextOfLatestToast());
	}
}
