/*
 * Tests GameUpdateActivity, opened the way the engine opens it: with an intent naming the new
 * version and a download URL. The activity fetches the archive from the local server's /update
 * into install.apk under the external downloads directory. It then compares the archive's
 * signatures with those of the installed app, and on a match starts the package installer and
 * kills the process; otherwise it shows a failure dialog. The update helper seeds the shadow
 * package manager before setup so that this comparison has signatures to read.
 */
package org.elmetra.empireswarTV.ali;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.elmetra.stubs.GameServers;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class GameUpdateActivityTest {
	/**
	 * The content is not a real package; the signatures the activity sees come from
	 * setPackageArchiveInfo, not from these bytes.
	 */
	private final byte[] mApk = "an update archive".getBytes();

	@Before
	public void startServers() throws Exception {
		GameServers.start();
		File apk = File.createTempFile("update", ".apk");
		apk.deleteOnExit();
		Files.write(apk.toPath(), mApk);
		GameServers.serveUpdate(apk);
	}

	@After
	public void stopServers() {
		GameServers.stop();
	}

	/** The update screen as the engine opens it, the archive it fetches signed with archiveCertificate. */
	private static ActivityController<GameUpdateActivity> update(String archiveCertificate) {
		Intent intent = new Intent();
		intent.putExtra("versionCode", 2);
		intent.putExtra("versionName", "2.0");
		intent.putExtra("downloadUrl", "http://127.0.0.1:" + GameServers.PORT + "/update");
		ActivityController<GameUpdateActivity> controller = Robolectric.buildActivity(GameUpdateActivity.class, intent);
		GameUpdateActivity activity = controller.get();
		PackageInfo archive = new PackageInfo();
		archive.signatures = new Signature[] {new Signature(archiveCertificate)};
		// The archive info is registered for the download path, so whatever file lands there
		// reports archiveCertificate as its signature.
		shadowOf(activity.getPackageManager()).setPackageArchiveInfo(path(activity), archive);
		// The installed app is given signature "0a0b", so passing "0a0b" as archiveCertificate
		// makes the certificates match, and any other value makes them differ.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {new Signature("0a0b")};
		return controller.setup();
	}

	private static String path(GameUpdateActivity activity) {
		return activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/install.apk";
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// This polls in the same way as the activity test, about five seconds in 20 ms steps, and
		// then asserts so that a timeout fails the test.
		for(int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void downloadsAndInstallsAnUpdateWithTheAppsOwnCertificates() throws Exception {
		GameUpdateActivity activity = update("0a0b").get();
		// The query is expected to carry the build's channel and the versionCode extra, here ali
		// and 2.
		assertNotNull(GameServers.REQUESTS.await("GET /update?channel=ali&versioncode=2"));
		await(activity::isFinishing);
		assertArrayEquals(mApk, Files.readAllBytes(new File(path(activity)).toPath()));
		assertEquals("2.0", ((TextView) activity.findViewById(R.id.versionView)).getText().toString());
		// The progress text is expected to reach 100% once the whole body has arrived.
		assertTrue(((TextView) activity.findViewById(R.id.progressTextView)).getText().toString().endsWith("100%"));
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + path(activity), install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void otherCertificatesOrAFailedDownloadShowTheFailureDialog() throws Exception {
		// Signature "0c0d" differs from the installed "0a0b", so the download succeeds but the
		// failure dialog appears and the activity keeps running.
		GameUpdateActivity activity = update("0c0d").get();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(activity.getString(R.string.txt_download_fail_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(activity.isFinishing());

		// With no file the server answers 404. The current dialog is saved so that the wait below
		// only ends on a newer dialog.
		GameServers.serveUpdate(null);
		final AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		// The certificates match this time, so the message expected is the one for a failed
		// download, not for a certificate mismatch.
		update("0a0b");
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
		assertEquals(activity.getString(R.string.txt_download_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void backAsksAndLaunchGameOpensTheGame() throws Exception {
		GameUpdateActivity activity = update("0a0b").get();
		// Back does not leave the screen; it raises the exit confirmation.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(activity.getString(R.string.txt_exit_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		activity.launchGame();
		// launchGame is expected to start EmpiresWarActivity.
		assertEquals(EmpiresWarActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
