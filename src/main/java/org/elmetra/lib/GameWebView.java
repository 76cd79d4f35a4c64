/*
 * Implements a WebView overlay that GameView creates and controls by name through the CustomView
 * methods. Setup picks a default zoom from screen density, enables JavaScript, hides zoom controls
 * and installs GameWebViewClient. Key events go first to the linked GL view and then to the
 * WebView itself. The client keeps a failure flag for each load: onPageStarted clears it,
 * onReceivedError sets it and hides the view, and onPageFinished shows the view only when the flag
 * is clear.
 */
package org.elmetra.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressLint("SetJavaScriptEnabled")
public class GameWebView extends WebView implements CustomView {
	private String				mUniqueName	= null;
	private GameGLSurfaceView	mGLView		= null;
	
	public GameWebView(Context tContext) {
		super(tContext);
		
		this.initView(tContext);
	}
	
	public GameWebView(Context tContext, AttributeSet tAttributeSet) {
		super(tContext, tAttributeSet);
		
		this.initView(tContext);
	}
	
	/**
	 * nDefStyle is not passed on, so the default style is used.
	 */
	public GameWebView(Context tContext, AttributeSet tAttributeSet, int nDefStyle) {
		super(tContext, tAttributeSet);
		
		this.initView(tContext);
	}
	
	public void initView(Context tContext) {
		DisplayMetrics metrics = tContext.getResources().getDisplayMetrics();
		// Low density maps to CLOSE, medium to MEDIUM and high to FAR. Any other density, such as
		// xhdpi, falls back to MEDIUM.
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			this.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			this.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			break;
		case DisplayMetrics.DENSITY_HIGH:
			this.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
			break;
		default:
			this.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			break;
		}
		
		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setBuiltInZoomControls(false);
		
		this.setWebViewClient(new GameWebViewClient());
	}
	
	/**
	 * Returns itself, because the WebView is the View that GameView adds, lays out and removes.
	 */
	public View getView() {
		return this;
	}
	
	public String getUniqueName() {
		return mUniqueName;
	}
	
	public void setUniqueName(String name) {
		mUniqueName = name;
	}
	
	public void setProperty(String key, String value) {
		
	}
	
	public void loadURL(String url) {
		this.loadUrl(url);
	}
	
	public void setGLView(GameGLSurfaceView tView) {
		mGLView = tView;
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	/**
	 * The GL view's result is ignored, and the key still reaches WebView handling, whose result is
	 * returned. With no GL view set, only the WebView sees the key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(mGLView != null) {
			mGLView.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(mGLView != null) {
			mGLView.onKeyUp(keyCode, event);
		}
		return super.onKeyUp(keyCode, event);
	}
	
	public class GameWebViewClient extends WebViewClient {
		/**
		 * Set per load, so an error on one page does not keep later successful pages hidden.
		 */
		private boolean mLoadFailed = false;
		
		public void onLoadResource(WebView tView, String url) {
			super.onLoadResource(tView, url);
		}
		
		public void onPageFinished(WebView tView, String url) {
			super.onPageFinished(tView, url);
			
			if(!mLoadFailed) {
				tView.setVisibility(View.VISIBLE);
			}
			// Asks the parent to recompute transparent regions for the GL view after every
			// finished load, including failed ones.
			tView.getParent().requestTransparentRegion(mGLView);
		}
		
		public void onPageStarted(WebView tView, String url, Bitmap tBitmap) {
			super.onPageStarted(tView, url, tBitmap);
			mLoadFailed = false;
		}
		
		public void onReceivedError(WebView tView, int errorCode, String description, String failingUrl) {
			super.onReceivedError(tView, errorCode, description, failingUrl);
			
			// Because the flag is now set, onPageFinished for this load leaves the view hidden.
			tView.setVisibility(View.INVISIBLE);
			mLoadFailed = true;
		}
		
		public boolean shouldOverrideKeyEvent(WebView tView, KeyEvent event) {
			return super.shouldOverrideKeyEvent(tView, event);
		}
		
		public boolean shouldOverrideUrlLoading(WebView tView, String url) {
			return super.shouldOverrideUrlLoading(tView, url);
		}
	}
}
