/*
 * Drives EmpiresWarActivity through Robolectric, using the local HTTP server as its network side
 * and ShadowGameRenderer's CALLS record as its engine side. Each test builds an activity and
 * checks what the activity did: requests the server recorded, alert dialogs, whether it is
 * finishing and whether the process was killed, and calls that reached the engine. awaitDialog
 * polls the main looper for a dialog raised from a background reply. md5 and between rebuild the
 * check code of the device report from the recorded request text. The server is stopped after each
 * test, and tests that never start it run with nothing listening.
 */
package org.elmetra.empireswarTV.ali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;

import org.elmetra.lib.GameActivity;
import org.elmetra.lib.GameGLSurfaceView;
import org.elmetra.lib.GameView;
import org.elmetra.lib.payment.GamePayment;
import org.elmetra.stubs.GameServers;
import org.elmetra.stubs.ShadowGameRenderer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class EmpiresWarActivityTest {
	@After
	public void stopServers() {
		// Stopping is harmless when the test never started the server.
		GameServers.stop();
	}

	/** The game started with no active network, so that version authorization asks nothing. */
	private static ActivityController<EmpiresWarActivity> startOffline() {
		ActivityController<EmpiresWarActivity> controller = Robolectric.buildActivity(EmpiresWarActivity.class);
		// The network state must be set before setup() so that the activity's startup already sees
		// no active network.
		shadowOf((ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		return controller.setup();
	}

	private static AlertDialog awaitDialog() throws InterruptedException {
		// This makes up to 250 tries 20 ms apart, about five seconds, idling the main looper each
		// time so that dialogs posted from worker threads get shown; it returns null if none
		// appears.
		for(int i = 0; i < 250 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String md5(String s) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1));
		// BigInteger(1, ...) reads the digest as positive, and %032x keeps leading zeros, so a
		// digest starting with byte 0x0f gives "0f...".
		return String.format("%032x", new BigInteger(1, digest));
	}

	private static String between(String s, String from, String to) {
		// Returns the text after the first "from" up to the next "to": between("<a>x</a>", "<a>",
		// "</a>") gives begin 3 and end 4, so "x". A missing "to" makes substring throw.
		int begin = s.indexOf(from) + from.length();
		return s.substring(begin, s.indexOf(to, begin));
	}

	@Test
	public void startsTheGame() throws Exception {
		EmpiresWarActivity activity = Robolectric.buildActivity(EmpiresWarActivity.class).setup().get();
		assertSame(activity, GameActivity.getSingleton());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		GameView gameView = (GameView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(gameView.getChildAt(0) instanceof GameGLSurfaceView);
		// A recorded onResume shows that the GL view was resumed along with the activity.
		assertNotNull(ShadowGameRenderer.CALLS.await("onResume"));
	}

	@Test
	public void refusedAuthorizationShowsAccessDeniedAndEndsTenSecondsLater() throws Exception {
		GameServers.start();
		EmpiresWarActivity activity = Robolectric.buildActivity(EmpiresWarActivity.class).setup().get();
		// The server always answers /versionauth with status 1, and the dialog that follows shows
		// that the activity takes this as a refusal.
		assertNotNull(GameServers.REQUESTS.await("GET /versionauth?device_model="));
		AlertDialog dialog = awaitDialog();
		assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.txt_access_denied), shadowOf(dialog).getMessage());
		assertEquals(activity.getString(R.string.txt_exit_game), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		// Idling 9 seconds and then 1 more pins the exit to between nine and ten seconds after the
		// dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void withoutNetworkTheGameGoesOnUnasked() throws Exception {
		GameServers.start();
		EmpiresWarActivity activity = startOffline().get();
		// The login still reaches the loopback server even though the shadow reports no network,
		// so waiting for it orders this test after startup's requests.
		assertNotNull(GameServers.REQUESTS.await("action=\"login\""));
		shadowOf(Looper.getMainLooper()).idle();
		// Record.await only returns null after its full five seconds, so this line holds the test
		// that long.
		assertNull(GameServers.REQUESTS.await("/versionauth"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void exitAsksOnlyWhenToldTo() throws Exception {
		EmpiresWarActivity activity = Robolectric.buildActivity(EmpiresWarActivity.class).setup().get();
		activity.exit(true);
		AlertDialog dialog = awaitDialog();
		assertEquals(activity.getString(R.string.txt_exit_title), shadowOf(dialog).getTitle());
		// Pressing the negative button closes the dialog and leaves the activity running.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		activity.exit(true);
		shadowOf(Looper.getMainLooper()).idle();
		// A second exit(true) raises a new dialog, and its positive button both finishes the
		// activity and kills the process.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		// A fresh activity is built because the first one is already finishing; exit(false) must
		// finish without any dialog.
		EmpiresWarActivity other = Robolectric.buildActivity(EmpiresWarActivity.class).setup().get();
		other.exit(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(other.isFinishing());
	}

	@Test
	public void startReportsTheDeviceAndLogsIn() throws Exception {
		GameServers.start();
		ActivityController<EmpiresWarActivity> controller = Robolectric.buildActivity(EmpiresWarActivity.class);
		// NR is set before setup; the report is expected to name it "UNKNOWN", as asserted below.
		shadowOf((TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_NR);
		EmpiresWarActivity activity = controller.setup().get();
		String device = GameServers.REQUESTS.await("action=\"devicetv\"");
		assertNotNull(GameServers.REQUESTS.await("<request op=\"user\" action=\"login\">"));
		Bundle meta = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
		String xml = between(device, "action=\"devicetv\">\n", "</request>");
		String deviceId = between(device, "<mac>", "</mac>");
		// The check code recomputed here is md5 of three parts joined: md5(appkey + xml), then
		// md5(xml + appid) in upper case, then the reported device id. The xml is the request body
		// between the devicetv line and </request>.
		String checkCode = md5(md5(meta.getString("appkey") + xml) + md5(xml + meta.getString("appid")).toUpperCase() + deviceId);
		assertEquals(checkCode, between(device, "<checkCode>", "</checkCode>"));
		assertEquals(meta.getString("appid"), between(device, "<clientId>", "</clientId>"));
		assertEquals("UNKNOWN", between(xml, "<network_type>", "</network_type>"));
		String kernel = between(xml, "<kernel_version>", "</kernel_version>");
		assertFalse(kernel.isEmpty());
		// This reads the host's /proc/version, so it needs a Linux host; the reported kernel must
		// be the token right after "Linux version ".
		try(BufferedReader reader = new BufferedReader(new FileReader("/proc/version"))) {
			assertTrue(reader.readLine().startsWith("Linux version " + kernel + " "));
		}
	}

	@Test
	public void pauseAndResumeReachTheEngineAndStopLogsOutAndEnds() throws Exception {
		GameServers.start();
		ActivityController<EmpiresWarActivity> controller = startOffline();
		controller.pause();
		assertNotNull(ShadowGameRenderer.CALLS.await("onPause"));
		// Clearing drops the onResume from setup, so the next await can only match the one that
		// follows this resume.
		ShadowGameRenderer.CALLS.clear();
		controller.resume();
		assertNotNull(ShadowGameRenderer.CALLS.await("onResume"));
		// items() takes a snapshot without waiting, so the logout must already be recorded when
		// stop() returns.
		controller.pause().stop();
		// The logout has reached the server by the time the process is killed.
		assertTrue(GameServers.REQUESTS.items().stream().anyMatch(r -> r.contains("<request op=\"user\" action=\"logout\">")));
		assertTrue(controller.get().isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void paymentResultReachesTheEngineOnceOnResume() throws Exception {
		ActivityController<EmpiresWarActivity> controller = Robolectric.buildActivity(EmpiresWarActivity.class).setup();
		GamePayment payment = controller.get().newPayment();
		payment.setTicketID(7);
		payment.setProductID("gems");
		payment.setPrice(6);
		// The payment is committed with no server started; it is expected to reach the engine on
		// the next resume as ticket 7 with result false.
		payment.commit();
		controller.pause().resume();
		assertNotNull(ShadowGameRenderer.CALLS.await("payment[7, false]"));
		// A second pause and resume must not deliver the payment again.
		controller.pause().resume();
		// The key press is sent after the second resume and awaited before counting, so calls made
		// on that resume are on record when payments are counted.
		controller.get().getGameView().getGLView().onKeyDown(23, null);
		assertNotNull(ShadowGameRenderer.CALLS.await("keyDown"));
		assertEquals(1, ShadowGameRenderer.CALLS.items().stream().filter(c -> c.startsWith("payment")).count());
	}

	@Test
	public void givesTheEngineVersionAndDeviceFacts() throws Exception {
		EmpiresWarActivity activity = Robolectric.buildActivity(EmpiresWarActivity.class).setup().get();
		// The version facts expected here are code "1", name "1.0" and channel "ali" for this
		// build.
		assertEquals("1", activity.getVersionCode());
		assertEquals("1.0", activity.getVersionName());
		assertEquals("ali", activity.getVersionChannel());
		assertEquals("5d41402abc4b2a76b9719d911017c592", activity.MD5("hello"));
		// With no phone type, the device ID is expected to come from Settings.Secure.ANDROID_ID.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "tv-0042");
		assertEquals("tv-0042", activity.getDeviceID());
	}
}
