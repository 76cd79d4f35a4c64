/*
 * Lays out a full-size GameGLSurfaceView with named overlay views on top of it, and creates,
 * moves, resizes, configures and removes those overlays by name. Every public operation posts a
 * Runnable to mHandler, so the work and all access to mCustomViews happen on the thread that
 * constructed the view, in the order posted. An operation on a name that was never created, or
 * that was already destroyed, does nothing. createView builds only the "WebView" type.
 */
package org.elmetra.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.HashMap;

public class GameView extends RelativeLayout {
	private Handler						mHandler		= null;
	private GameGLSurfaceView			mGLView			= null;
	
	/**
	 * Maps each overlay's name to its view. It is read and written only inside the posted
	 * Runnables.
	 */
	private HashMap<String, CustomView> mCustomViews	= new HashMap<String, CustomView>();
	
	public GameView(Context tContext) {
		super(tContext);
		// Handler() binds to the Looper of the constructing thread, which is where every posted
		// operation later runs.
		mHandler		= new Handler();
		
		this.initView(tContext);
	}
	
	public GameView(Context tContext, AttributeSet tAttributeSet) {
		super(tContext, tAttributeSet);
		mHandler		= new Handler();
		
		this.initView(tContext);
	}
	
	public GameView(Context tContext, AttributeSet tAttributeSet, int nDefStyle) {
		super(tContext, tAttributeSet, nDefStyle);
		mHandler		= new Handler();
		
		this.initView(tContext);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public void initView(Context tContext) {
		LayoutParams tLayoutParams	= new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		tLayoutParams.setMargins(0, 0, 0, 0);
		
		// The GL view is added first, so views added later by createView sit above it in
		// RelativeLayout's drawing order.
		mGLView = new GameGLSurfaceView(tContext);
		this.addView(mGLView, tLayoutParams);
	}
	
	public GameGLSurfaceView getGLView() {
		return mGLView;
	}
	
	public void createView(final String name, final String type, final int left, final int top, final int width, final int height) {
		mHandler.post(new Runnable() {
			public void run() {
				// A second create with an existing name, or any type other than "WebView", is
				// silently ignored.
				if(type.equals("WebView") && !mCustomViews.containsKey(name)) {
					final GameWebView tView	= new GameWebView(getContext());
					tView.setUniqueName(name);
					tView.setGLView(mGLView);
					tView.setFocusable(false);
					tView.setFocusableInTouchMode(false);
					// Starts hidden, and GameWebViewClient shows it once a page finishes loading
					// without error.
					tView.setVisibility(View.INVISIBLE);
					
					LayoutParams tLayoutParams	= new LayoutParams(width, height);
					tLayoutParams.setMargins(left, top, 0, 0);
					GameView.this.addView(tView, tLayoutParams);
					// Focus goes back to the GL view after the overlay is added.
					mGLView.requestFocus();
					
					mCustomViews.put(name, tView);
				}
			}
		});
    }
	
	public void destroyView(final String name) {
		mHandler.post(new Runnable() {
			public void run() {
				if(mCustomViews.containsKey(name)) {
					View tView	= mCustomViews.get(name).getView();
					GameView.this.removeView(tView);
					mCustomViews.remove(name);
				}
			}
		});
	}
	
	public void setPosition(final String name, final int left, final int top) {
		mHandler.post(new Runnable() {
			public void run() {
				if(mCustomViews.containsKey(name)) {
					View tView					= mCustomViews.get(name).getView();
					// Keeps the view's current measured size. Before the first layout pass,
					// getWidth and getHeight return 0, so the view would get zero size.
					LayoutParams tLayoutParams	= new LayoutParams(tView.getWidth(), tView.getHeight());
					tLayoutParams.setMargins(left, top, 0, 0);
					GameView.this.updateViewLayout(tView, tLayoutParams);
				}
			}
		});
    }
	
	public void setSize(final String name, final int width, final int height) {
		mHandler.post(new Runnable() {
			public void run() {
				if(mCustomViews.containsKey(name)) {
					View tView					= mCustomViews.get(name).getView();
					LayoutParams tLayoutParams	= new LayoutParams(width, height);
					// Reuses the current laid-out left and top as margins, so only the size
					// changes.
					tLayoutParams.setMargins(tView.getLeft(), tView.getTop(), 0, 0);
					GameView.this.updateViewLayout(tView, tLayoutParams);
				}
			}
		});
	}
	
	/**
	 * Applies position and size together in a single layout update, unlike calling setPosition and
	 * then setSize.
	 */
	public void setCoord(final String name, final int left, final int top, final int width, final int height) {
		mHandler.post(new Runnable() {
			public void run() {
				if(mCustomViews.containsKey(name)) {
					View tView					= mCustomViews.get(name).getView();
					LayoutParams tLayoutParams	= new LayoutParams(width, height);
					tLayoutParams.setMargins(left, top, 0, 0);
					GameView.this.updateViewLayout(tView, tLayoutParams);
				}
			}
		});
	}
	
	public void setProperty(final String name, final String key, final String value) {
		mHandler.post(new Runnable() {
			public void run() {
				if(mCustomViews.containsKey(name)) {
					// For a GameWebView, setProperty has an empty body, so this has no effect.
					mCustomViews.get(name).setProperty(key, value);
				}
			}
		});
	}
	
	public void loadUrl(final String name, final String url) {
		mHandler.post(new Runnable() {
			public void run() {
				if(mCustomViews.containsKey(name)) {
					mCustomViews.get(name).loadURL(url);
				}
			}
		});
	}
}
