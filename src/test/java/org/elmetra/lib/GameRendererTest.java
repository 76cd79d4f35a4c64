/*
 * Calls the GL renderer's surface and frame callbacks directly, with null GL arguments, and checks
 * that each one reaches the engine with the right values. onDrawFrame is also expected to wait out
 * the animation interval.
 */
package org.elmetra.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;

import java.util.Arrays;

import org.elmetra.empireswarTV.ali.EmpiresWarActivity;
import org.elmetra.stubs.ShadowGameRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameRendererTest {
	@Test
	public void surfaceAndFramesReachTheEngine() throws Exception {
		EmpiresWarActivity activity = Robolectric.buildActivity(EmpiresWarActivity.class).setup().get();
		// The renderer is a private field of the GL view, so it is read by reflection.
		GameRenderer renderer = ReflectionHelpers.getField(activity.getGameView().getGLView(), "mRenderer");
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 640, 360);
		// The interval is static, so it is restored to 1/60 straight after the timed frame, before
		// any assertion can fail and leave it at 0.2 for later tests.
		GameRenderer.setAnimationInterval(0.2);
		long start = System.nanoTime();
		renderer.onDrawFrame(null);
		long took = System.nanoTime() - start;
		GameRenderer.setAnimationInterval(1.0 / 60);
		// init is expected with the screen's pixel size, the package name, the APK path and the
		// files directory with a trailing slash.
		assertEquals("init" + Arrays.asList(metrics.widthPixels, metrics.heightPixels, activity.getPackageName(),
				activity.getPackageResourcePath(), activity.getFilesDir().getAbsolutePath() + "/"), ShadowGameRenderer.CALLS.await("init"));
		assertNotNull(ShadowGameRenderer.CALLS.await("resize[640, 360]"));
		assertNotNull(ShadowGameRenderer.CALLS.await("render[]"));
		// A 0.2 s interval is checked against 150 ms, so a frame that waits out most of the
		// interval passes.
		assertTrue(took >= 150000000L);
	}

}
