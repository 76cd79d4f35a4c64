/*
 * Connects a GLSurfaceView renderer to a native library, with nearly every method passing its
 * arguments straight to a matching static native function. When the surface is created, nativeInit
 * receives the full display size, the package name, the resource path and the files directory path
 * ending in "/". Each frame runs nativeRender and then sleeps for whatever is left of the frame
 * interval. The handle methods relay touch, key, lifecycle, payment and sensor events to native
 * code. The frame interval is a static field that setAnimationInterval changes for every renderer
 * at once.
 */
package org.elmetra.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.elmetra.lib.payment.PaymentResult;

public class GameRenderer implements GLSurfaceView.Renderer {
	private static final long		NANOSECONDSPERMILLISECOND 	= 1000000;
	private static final long		NANOSECONDSPERSECOND	 	= 1000000000;
	/**
	 * Holds nanoseconds even though the name starts with "ms": the default 1.0 / 60 *
	 * 1,000,000,000 truncates to 16,666,666 ns per frame.
	 */
	private static long				msAnimationInterval			= (long) (1.0 / 60 * NANOSECONDSPERSECOND);
	/**
	 * atan(1) is π/4, so 45 / atan(1) equals 180/π, about 57.2958 degrees per radian.
	 */
	private static float			RAD_TO_DEG					= (float) (45 / Math.atan(1));
	
	private Context					mContext					= null;
	private long					mAnimationTime				= 0;
	
	/**
	 * Each native method needs an implementation in the loaded native library with a matching
	 * signature, or the first call throws UnsatisfiedLinkError.
	 */
	private static native void nativeInit(int nWidth, int nHeight, String sPackageName, String sPackagePath, String sCachePath);
	private static native void nativeResize(int nWidth, int nHeight);
	private static native void nativeRender();
	private static native void nativeTouchesBegin(int id, float x, float y);
	private static native void nativeTouchesEnd(int id, float x, float y);
	/**
	 * Cancel and move take arrays, so one call can carry several touches, while begin and end take
	 * a single touch.
	 */
	private static native void nativeTouchesCancel(int[] id, float[] x, float[] y);
	private static native void nativeTouchesMove(int[] id, float[] x, float[] y);
	/**
	 * The key methods return a boolean, but handleKeyDown and handleKeyUp discard it.
	 */
	private static native boolean nativeKeyDown(int nKeyCode);
	private static native boolean nativeKeyUp(int nKeyCode);
	private static native void nativeOnPause();
	private static native void nativeOnResume();
	private static native void nativePayment(int id, PaymentResult tResult);
	private static native void nativeAccelerate(float x, float y, float z, long timestamp);
	private static native void nativeMagnetic(float x, float y, float z, long timestamp);
	private static native void nativeOrientation(float x, float y, float z, long timestamp);
	private static native void nativeGyro(float x, float y, float z, long timestamp);
	private static native void nativeAccuracyChanged(int nAccuracy);
	
	
	public GameRenderer(Context tContext) {
		mContext	= tContext;
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Reads the full display size rather than the surface size, and GLSurfaceView follows this
		// with onSurfaceChanged, which reports the actual surface size to nativeResize.
		DisplayMetrics tDisplayMetrics	= new DisplayMetrics();
		WindowManager tWindowManager	= (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		tWindowManager.getDefaultDisplay().getMetrics(tDisplayMetrics);
		this.nativeInit(tDisplayMetrics.widthPixels, tDisplayMetrics.heightPixels, mContext.getPackageName(), mContext.getPackageResourcePath(), mContext.getFilesDir().getAbsolutePath() + "/");
		
		mAnimationTime = 0;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.nativeResize(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// The start time is taken just before rendering, so nInterval measures only the time
		// nativeRender took.
		long nAnimationTime = System.nanoTime();
		
		this.nativeRender();
		
		long nInterval = System.nanoTime() - nAnimationTime;
		
		// Sleep off the rest of the frame interval to cap the frame rate
		if(nInterval < msAnimationInterval) {
    		try {
    			Thread.sleep((msAnimationInterval - nInterval) / NANOSECONDSPERMILLISECOND);
    		} catch(Exception e) {
    			Log.e("GameRenderer", e.getMessage(), e);
    		}
    	}
	}
	
	public void handleTouchesBegin(int id, float x, float y) {
		this.nativeTouchesBegin(id, x, y);
	}
	
	public void handleTouchesEnd(int id, float x, float y) {
		this.nativeTouchesEnd(id, x, y);
	}
	
	public void handleTouchesCancel(int[] id, float[] x, float[] y) {
		this.nativeTouchesCancel(id, x, y);
	}
	
	public void handleTouchesMove(int[] id, float[] x, float[] y) {
		this.nativeTouchesMove(id, x, y);
	}
	
	public void handleKeyDown(int nKeyCode) {
		this.nativeKeyDown(nKeyCode);
	}
	
	public void handleKeyUp(int nKeyCode) {
		this.nativeKeyUp(nKeyCode);
	}
	
	public void handleOnPause() {
		this.nativeOnPause();
	}
	
	public void handleOnResume() {
		this.nativeOnResume();
	}
	
	public void handlePayment(int id, PaymentResult tResult) {
		this.nativePayment(id, tResult);
	}
	
	/**
	 * dValue is seconds per frame, so 1.0 / 30 gives 33,333,333 ns. The next onDrawFrame uses the
	 * new value.
	 */
	public static void setAnimationInterval(double dValue) {
		msAnimationInterval	= (long)(dValue * NANOSECONDSPERSECOND);
    }
	
	public void handleAccelerate(float x, float y, float z, long timestamp) {
		this.nativeAccelerate(x, y, z, timestamp);
	}
	
	public void handleMagnetic(float x, float y, float z, long timestamp) {
		this.nativeMagnetic(x, y, z, timestamp);
	}
	
	public void handleOrientation(float x, float y, float z, long timestamp) {
		this.nativeOrientation(x, y, z, timestamp);
	}
	
	public void handleGyro(float x, float y, float z, long timestamp) {
		this.nativeGyro(x, y, z, timestamp);
	}
	
	public void handleAccuracyChanged(int nAccuracy) {
		this.nativeAccuracyChanged(nAccuracy);
	}
}
