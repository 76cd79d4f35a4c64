/*
 * Each native GameRenderer method here only records its name and arguments in CALLS and does no
 * engine work. nativeKeyDown and nativeKeyUp always give false, whatever the key. The @Resetter
 * empties CALLS when Robolectric resets shadows between tests.
 */
package org.elmetra.stubs;

import java.util.Arrays;

import org.elmetra.lib.GameRenderer;
import org.elmetra.lib.payment.PaymentResult;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the game's native engine, which is not rebuilt here: a Robolectric shadow of
 * GameRenderer's native methods that records and logs each call with its arguments, so that a
 * run or a test can see what reached the engine.
 */
@Implements(GameRenderer.class)
public class ShadowGameRenderer {
	public static final Record CALLS = new Record("engine");

	private static boolean record(String name, Object... args) {
		CALLS.add(name + Arrays.deepToString(args));
		return false;
	}

	@Resetter
	public static void reset() {
		CALLS.clear();
	}

	@Implementation
	protected static void nativeInit(int nWidth, int nHeight, String sPackageName, String sPackagePath, String sCachePath) {
		record("init", nWidth, nHeight, sPackageName, sPackagePath, sCachePath);
	}

	@Implementation
	protected static void nativeResize(int nWidth, int nHeight) {
		record("resize", nWidth, nHeight);
	}

	@Implementation
	protected static void nativeRender() {
		record("render");
	}

	@Implementation
	protected static void nativeTouchesBegin(int id, float x, float y) {
		record("touchesBegin", id, x, y);
	}

	@Implementation
	protected static void nativeTouchesEnd(int id, float x, float y) {
		record("touchesEnd", id, x, y);
	}

	@Implementation
	protected static void nativeTouchesCancel(int[] id, float[] x, float[] y) {
		record("touchesCancel", id, x, y);
	}

	@Implementation
	protected static void nativeTouchesMove(int[] id, float[] x, float[] y) {
		record("touchesMove", id, x, y);
	}

	@Implementation
	protected static boolean nativeKeyDown(int nKeyCode) {
		return record("keyDown", nKeyCode);
	}

	@Implementation
	protected static boolean nativeKeyUp(int nKeyCode) {
		return record("keyUp", nKeyCode);
	}

	@Implementation
	protected static void nativeOnPause() {
		record("onPause");
	}

	@Implementation
	protected static void nativeOnResume() {
		record("onResume");
	}

	@Implementation
	protected static void nativePayment(int id, PaymentResult tResult) {
		record("payment", id, tResult.getResult());
	}

	@Implementation
	protected static void nativeAccelerate(float x, float y, float z, long timestamp) {
		record("accelerate", x, y, z, timestamp);
	}

	@Implementation
	protected static void nativeMagnetic(float x, float y, float z, long timestamp) {
		record("magnetic", x, y, z, timestamp);
	}

	@Implementation
	protected static void nativeOrientation(float x, float y, float z, long timestamp) {
		record("orientation", x, y, z, timestamp);
	}

	@Implementation
	protected static void nativeGyro(float x, float y, float z, long timestamp) {
		record("gyro", x, y, z, timestamp);
	}

	@Implementation
	protected static void nativeAccuracyChanged(int nAccuracy) {
		record("accuracyChanged", nAccuracy);
	}
}
