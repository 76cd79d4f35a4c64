/*
 * Tests GameView's named overlays, which the engine creates by name and type with a position and
 * size, and which are added on the main thread. A web overlay starts invisible, shows once a page
 * finishes without error and hides again on an error. It can be moved with setCoord and removed
 * with destroyView. A "Button" type adds no child.
 */
package org.elmetra.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import org.elmetra.empireswarTV.ali.EmpiresWarActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameViewTest {
	/**
	 * Placement is read from RelativeLayout margins for left and top and from the layout width and
	 * height.
	 */
	private static void assertPlaced(View view, int left, int top, int width, int height) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		assertEquals(left, params.leftMargin);
		assertEquals(top, params.topMargin);
		assertEquals(width, params.width);
		assertEquals(height, params.height);
	}

	@Test
	public void webOverlayLoadsShowsMovesAndGoes() {
		GameView gameView = Robolectric.buildActivity(EmpiresWarActivity.class).setup().get().getGameView();
		gameView.createView("x", "WebView", 10, 20, 300, 200);
		gameView.loadUrl("x", "http://127.0.0.1/page.html");
		shadowOf(Looper.getMainLooper()).idle();
		GameWebView web = (GameWebView) gameView.getChildAt(1);
		// The overlay stays invisible until a page has finished loading.
		assertEquals(View.INVISIBLE, web.getVisibility());
		assertPlaced(web, 10, 20, 300, 200);
		assertEquals("http://127.0.0.1/page.html", shadowOf(web).getLastLoadedUrl());

		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageFinished(web, "http://127.0.0.1/page.html");
		assertEquals(View.VISIBLE, web.getVisibility());
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://127.0.0.1/page.html");
		assertEquals(View.INVISIBLE, web.getVisibility());
		// A page that started, failed and then finished stays hidden: the error outweighs the
		// later finish.
		client.onPageStarted(web, "http://127.0.0.1/none.html", null);
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://127.0.0.1/none.html");
		client.onPageFinished(web, "http://127.0.0.1/none.html");
		assertEquals(View.INVISIBLE, web.getVisibility());

		gameView.setCoord("x", 5, 6, 70, 80);
		shadowOf(Looper.getMainLooper()).idle();
		assertPlaced(web, 5, 6, 70, 80);
		gameView.destroyView("x");
		gameView.createView("y", "Button", 0, 0, 10, 10);
		shadowOf(Looper.getMainLooper()).idle();
		// A count of 1 means only the GL view is left: the web overlay was removed and "Button"
		// added nothing.
		assertEquals(1, gameView.getChildCount());
	}
}
