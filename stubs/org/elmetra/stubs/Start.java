package org.elmetra.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.elmetra.empireswarTV.ali.GameUpdateActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, not a test: runs the app in its Robolectric host as a device would, with the
 * stand-ins of stubs/, and prints what the screen shows and what reached the engine and the
 * server. Plain, it launches the manifest's launcher activity and then leaves it; with
 * -Dupdate=FILE it opens the update screen on the server stand-in, which serves FILE.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		GameServers.start();
		try {
			String sUpdate = System.getProperty("update");
			if(sUpdate == null)
				launchGame();
			else
				openUpdate(new File(sUpdate));
		} finally {
			GameServers.stop();
		}
	}

	private static void launchGame() throws Exception {
		Intent tIntent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<? extends Activity> tController = Robolectric.buildActivity(
				Class.forName(tIntent.getComponent().getClassName()).asSubclass(Activity.class), tIntent).setup();
		play(4000);
		show(tController.get());
		System.out.println("leaving the game");
		tController.pause().stop();
		play(2000);
	}

	private static void openUpdate(File tFile) throws Exception {
		GameServers.serveUpdate(tFile);
		Intent tIntent = new Intent(RuntimeEnvironment.getApplication(), GameUpdateActivity.class);
		tIntent.putExtra("versionCode", 2);
		tIntent.putExtra("versionName", "2.0");
		tIntent.putExtra("downloadUrl", "http://127.0.0.1:" + GameServers.PORT + "/update");
		ActivityController<GameUpdateActivity> tController = Robolectric.buildActivity(GameUpdateActivity.class, tIntent).setup();
		play(4000);
		show(tController.get());
	}

	/** Lets background work and the messages it posts to the main thread run for a while. */
	private static void play(long ms) throws InterruptedException {
		long nEnd = System.currentTimeMillis() + ms;
		while(System.currentTimeMillis() < nEnd) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private static void show(Activity activity) {
		System.out.println("screen: " + activity.getClass().getName());
		System.out.println("content: " + describe(((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0)));
		AlertDialog tDialog = ShadowAlertDialog.getLatestAlertDialog();
		if(tDialog != null && tDialog.isShowing())
			System.out.println("dialog: " + shadowOf(tDialog).getTitle() + ": " + shadowOf(tDialog).getMessage());
	}

	private static String describe(View tView) {
		String s = tView.getClass().getSimpleName();
		if(tView instanceof TextView)
			s += " \"" + ((TextView)tView).getText() + "\"";
		if(tView instanceof ViewGroup) {
			ViewGroup tGroup = (ViewGroup)tView;
			for(int i = 0; i < tGroup.getChildCount(); i++)
				s += (i == 0 ? " [" : ", ") + describe(tGroup.getChildAt(i));
			s += tGroup.getChildCount() > 0 ? "]" : "";
		}
		return s;
	}
}
