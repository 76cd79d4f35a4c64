/*
 * Checks that input reaching the game's GL view is passed on to the engine, read from
 * ShadowGameRenderer's CALLS. Key presses are forwarded except volume, and so are keys pressed
 * inside a web overlay. Back handled by the activity leaves the game. Touches are reported by
 * pointer id rather than by index, and sensor events arrive only while the activity is resumed.
 * pointers builds multi-pointer MotionEvents with chosen ids, which the single-pointer obtain
 * cannot give.
 */
package org.elmetra.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.elmetra.empireswarTV.ali.EmpiresWarActivity;
import org.elmetra.stubs.ShadowGameRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class GameGLSurfaceViewTest {
	/**
	 * The ids, xs and ys arrays must have the same length; action may carry a pointer index in its
	 * upper bits.
	 */
	private static MotionEvent pointers(int action, int[] ids, float[] xs, float[] ys) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for(int i = 0; i < ids.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = ys[i];
		}
		// The arguments after coords are meta state 0, button state 0, x and y precision 1, device
		// 0, edge flags 0, source 0 and flags 0.
		return MotionEvent.obtain(0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void keysButMenuAndVolumeReachTheEngine() throws Exception {
		EmpiresWarActivity activity = Robolectric.buildActivity(EmpiresWarActivity.class).setup().get();
		// Volume up goes first, and since Record.await returns the earliest match, the
		// "keyDown[23]" check below shows that no keyDown was recorded for volume.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		// Waiting for the key-up first ensures that both center-key calls are recorded before the
		// key-down is checked.
		assertNotNull(ShadowGameRenderer.CALLS.await("keyUp[23]"));
		assertEquals("keyDown[23]", ShadowGameRenderer.CALLS.await("keyDown"));

		// createView runs on the main thread, hence the idle; the web view becomes child 1, after
		// the GL view at 0.
		activity.getGameView().createView("web", "WebView", 0, 0, 100, 100);
		shadowOf(Looper.getMainLooper()).idle();
		GameWebView web = (GameWebView) activity.getGameView().getChildAt(1);
		web.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		assertNotNull(ShadowGameRenderer.CALLS.await("keyDown[21]"));

		// Back that reaches the activity itself is handled on its release: the game is left.
		KeyEvent.DispatcherState state = new KeyEvent.DispatcherState();
		// Sharing one DispatcherState lets the up event be matched with its tracked down event,
		// which a release needs in order to count as a back press.
		new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(activity, state, activity);
		new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(activity, state, activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void touchesReachTheEngineWithPointerIds() throws Exception {
		EmpiresWarActivity activity = Robolectric.buildActivity(EmpiresWarActivity.class).setup().get();
		GameGLSurfaceView view = activity.getGameView().getGLView();
		// A MotionEvent made by the single-pointer obtain has pointer id 0, hence the 0 in the
		// expected calls.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 15, 25, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 15, 25, 0));
		assertNotNull(ShadowGameRenderer.CALLS.await("touchesBegin[0, 10.0, 20.0]"));
		// Moves pass every pointer as parallel arrays, which Arrays.deepToString prints as nested
		// lists.
		assertNotNull(ShadowGameRenderer.CALLS.await("touchesMove[[0], [15.0], [25.0]]"));
		assertNotNull(ShadowGameRenderer.CALLS.await("touchesEnd[0, 15.0, 25.0]"));

		// Pointer 1 has gone: the second pointer left has index 1 but id 2.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// The down is expected as touchesBegin for id 2 at 30, 40, which shows that the index is
		// turned into the pointer's id.
		view.dispatchTouchEvent(pointers(MotionEvent.ACTION_POINTER_DOWN | second, new int[] {0, 2}, new float[] {1, 30}, new float[] {2, 40}));
		view.dispatchTouchEvent(pointers(MotionEvent.ACTION_POINTER_UP | second, new int[] {0, 2}, new float[] {1, 31}, new float[] {2, 41}));
		// The last pointer left, id 2, lifts at index 0.
		view.dispatchTouchEvent(pointers(MotionEvent.ACTION_UP, new int[] {2}, new float[] {32}, new float[] {42}));
		// Cancel reports all remaining pointers at once, in array form like moves.
		view.dispatchTouchEvent(pointers(MotionEvent.ACTION_CANCEL, new int[] {0}, new float[] {1}, new float[] {2}));
		assertNotNull(ShadowGameRenderer.CALLS.await("touchesBegin[2, 30.0, 40.0]"));
		assertNotNull(ShadowGameRenderer.CALLS.await("touchesEnd[2, 31.0, 41.0]"));
		assertNotNull(ShadowGameRenderer.CALLS.await("touchesEnd[2, 32.0, 42.0]"));
		assertNotNull(ShadowGameRenderer.CALLS.await("touchesCancel[[0], [1.0], [2.0]]"));
	}

	@Test
	public void sensorsReachTheEngineWhileResumed() throws Exception {
		ActivityController<EmpiresWarActivity> controller = Robolectric.buildActivity(EmpiresWarActivity.class);
		SensorManager manager = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowManager = shadowOf(manager);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// The sensors are added before setup so that the activity finds them when it registers as
		// a listener.
		shadowManager.addSensor(accelerometer);
		shadowManager.addSensor(magnetic);
		controller.setup();

		// The values and the timestamp pass through unchanged, giving "accelerate[1.0, 2.0, 3.0,
		// 123]".
		shadowManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {1, 2, 3}).setTimestamp(123).build());
		// SENSOR_STATUS_ACCURACY_LOW is 1, hence "accuracyChanged[1]".
		controller.get().onAccuracyChanged(magnetic, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
		assertNotNull(ShadowGameRenderer.CALLS.await("accelerate[1.0, 2.0, 3.0, 123]"));
		assertNotNull(ShadowGameRenderer.CALLS.await("accuracyChanged[1]"));

		controller.pause();
		// The activity itself is the listener: pause unregisters it from every sensor, and resume
		// registers it again for both.
		assertFalse(shadowManager.hasListener(controller.get()));
		controller.resume();
		assertTrue(shadowManager.hasListener(controller.get(), accelerometer));
		assertTrue(shadowManager.hasListener(controller.get(), magnetic));
	}
}
