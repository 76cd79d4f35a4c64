/*
 * Contract for a view wrapper with a unique name, a linked GameGLSurfaceView, URL loading and
 * string properties.
 */
package org.elmetra.lib;

import android.view.View;

public interface CustomView
{
	void setUniqueName(String name);
	String getUniqueName();
	void setGLView(GameGLSurfaceView view);
	void loadURL(final String url);
	void setProperty(final String key, final String value);
	View getView();
}
