package betty.app.streamingplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import replacement.StationServers;

/**
 * The host's part: starts the replacement servers on the files in stubs/, launches MainActivity
 * through the manifest's launcher intent under Robolectric and runs its main looper, prints what
 * the screen shows and saves a picture of it to target/screen.png. -Dclicks=id,id,... presses
 * those views in turn (e.g. button_get_playlist, button_next_station, button_play), running
 * the app for 11 s after each and printing the screen again.
 * Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		StationServers servers = new StationServers(new File("stubs/playlist.txt"), new File("stubs/titles.txt"));
		// the streams never end: a day-long duration keeps the player going once prepared
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(86400000, 100));
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<Activity> main = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		run(1);
		print(activity);
		for (String id : System.getProperty("clicks", "").split(",")) {
			if (id.isEmpty()) {
				continue;
			}
			System.out.println("-- click " + id);
			activity.findViewById(activity.getResources().getIdentifier(id, "id", context.getPackageName())).performClick();
			run(11);
			print(activity);
		}
		View root = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture of the screen: target/screen.png");
		activity.finish();
		servers.stop();
	}

	/** Lets the app's threads and its main looper's clock run together, one second at a time. */
	private static void run(int seconds) throws InterruptedException {
		for (int i = 0; i < seconds; i++) {
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	private static void print(Activity activity) {
		System.out.println("== screen");
		print(activity.findViewById(android.R.id.content));
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
			System.out.println("notification: " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
		}
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
		if (v instanceof TextView) {
			boolean now = v.getParent() instanceof ListView && v.getBackground() != null;
			System.out.println(name + ": " + ((TextView) v).getText().toString().replace("\n", " / ")
				+ (now ? "   <- playing now" : ""));
		} else if (v instanceof ImageButton) {
			int image = shadowOf(((ImageButton) v).getDrawable()).getCreatedFromResId();
			System.out.println(name + ": image " + v.getResources().getResourceEntryName(image));
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
