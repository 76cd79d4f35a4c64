/*
 * A GLSurfaceView that owns a GameRenderer, redraws continuously and feeds it input, sensor,
 * lifecycle and payment events. Each forwarding method copies the event data into final locals on
 * the calling thread. It then posts a Runnable with queueEvent, so the renderer's handlers run on
 * the GL thread in the order they were queued. The code-only constructor installs a custom EGL
 * context factory and a chooser that needs an RGB888 config without alpha. The XML constructor
 * uses the same factory but the stock depth-buffer chooser.
 */
package org.elmetra.lib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import org.elmetra.lib.payment.GamePayment;
import org.elmetra.lib.payment.PaymentResult;

public class GameGLSurfaceView extends GLSurfaceView
{
    private GameRenderer mRenderer = null;
    
    public GameGLSurfaceView(Context tContext)
    {
        super(tContext);
        // The context factory and config chooser must be set before setRenderer, which starts the
        // GL thread; GLSurfaceView rejects them afterwards.
        setEGLContextFactory(new ContextFactory());
        setEGLConfigChooser(new ConfigChooser());
        mRenderer = new GameRenderer(tContext);
        setRenderer(mRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        setFocusableInTouchMode(true);
    }
    
    public GameGLSurfaceView(Context tContext, AttributeSet attrSet)
    {
        super(tContext, attrSet);
        setEGLContextFactory(new ContextFactory());
        // The stock chooser picks an RGB888 config with a depth buffer of at least 16 bits instead
        // of the custom ConfigChooser.
        setEGLConfigChooser(true);
        mRenderer = new GameRenderer(tContext);
        setRenderer(mRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        setFocusableInTouchMode(true);
    }
    
    @Override
    public void onPause()
    {
    	// The renderer's pause handler is queued before the GL thread is paused, and the resume
    	// handler below is queued only after it resumes.
    	this.queueEvent(new Runnable()
    	{
    		public void run()
    		{
        		mRenderer.handleOnPause();
    		}
    	});
        super.onPause();
    }

	@Override
    public void onResume()
    {
    	super.onResume();
    	this.queueEvent(new Runnable()
    	{
    		public void run()
    		{
        		mRenderer.handleOnResume();
    		}
    	});
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// The runnables run later on the GL thread, so all pointer ids and positions are copied
		// now instead of keeping the MotionEvent.
		final int[] ids = new int[event.getPointerCount()];
		final float[] xs = new float[event.getPointerCount()];
		final float[] ys = new float[event.getPointerCount()];
		for(int i = 0; i < event.getPointerCount(); i++)
		{
			ids[i] = event.getPointerId(i);
			xs[i] = event.getX(i);
			ys[i] = event.getY(i);
		}
        // Masking strips the pointer-index bits, so a secondary finger's down or up matches its
        // case whatever its index.
        switch (event.getAction() & MotionEvent.ACTION_MASK) 
        {
           case MotionEvent.ACTION_DOWN:
           {
				// The shifted action bits give a pointer index: getX/getY take it, the engine gets
				// that pointer's id.
				final int index = event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				final int id = event.getPointerId(index);
				final float x = event.getX(index);
				final float y = event.getY(index);
           		this.queueEvent(new Runnable()
				{
					public void run()
					{
		           		mRenderer.handleTouchesBegin(id, x, y);
					}
				});
                break;
           }
           case MotionEvent.ACTION_UP:
           {
				// For the single-pointer down and up actions the index bits are 0, so the first
				// pointer is reported.
				final int index = event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				final int id = event.getPointerId(index);
				final float x = event.getX(index);
				final float y = event.getY(index);
				this.queueEvent(new Runnable()
				{
					public void run()
					{
						mRenderer.handleTouchesEnd(id, x, y);
					}
				});
				break;
           }
           case MotionEvent.ACTION_MOVE:
           {
       		// Sends every pointer, since a move event can carry new positions for any finger.
       		this.queueEvent(new Runnable()
       		{
       			public void run()
       			{
               		mRenderer.handleTouchesMove(ids, xs, ys);
       			}
       		});
				break;
           }
           case MotionEvent.ACTION_CANCEL:
           {
           		// Reports every pointer still down, with the last positions known to this event.
           		this.queueEvent(new Runnable()
          		{
           			public void run()
           			{
           				mRenderer.handleTouchesCancel(ids, xs, ys);
           			}
           		});
				break;
           }
           case MotionEvent.ACTION_POINTER_DOWN:
           {
				// Example: a second finger landing gives action 0x0105, and 0x0105 >> 8 = 1
				// selects pointer 1.
				final int index = event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				final int id = event.getPointerId(index);
				final float x = event.getX(index);
				final float y = event.getY(index);
           		this.queueEvent(new Runnable()
				{
					public void run()
					{
		           		mRenderer.handleTouchesBegin(id, x, y);
					}
				});
                break;
           }
           case MotionEvent.ACTION_POINTER_UP:
           {
				final int index = event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				final int id = event.getPointerId(index);
				final float x = event.getX(index);
				final float y = event.getY(index);
				this.queueEvent(new Runnable()
				{
					public void run()
					{
						mRenderer.handleTouchesEnd(id, x, y);
					}
				});
				break;
           }
           default:                
           {
				break;
           }
        }
        // Always true, so the view keeps receiving the rest of each gesture after ACTION_DOWN.
        return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bRet = true;
		// Menu and volume keys go to default handling; every other key is consumed and sent only
		// to the renderer.
		if(keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			final int nKeyCode = keyCode;
			this.queueEvent(new Runnable()
			{
				public void run()
				{
					mRenderer.handleKeyDown(nKeyCode);
				}
			});
		}
		else
		{
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean bRet = true;
		// Uses the same filter as onKeyDown, so the renderer gets a key-up for each key-down it
		// saw.
		if(keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			final int nKeyCode = keyCode;
			this.queueEvent(new Runnable()
			{
				public void run()
				{
					mRenderer.handleKeyUp(nKeyCode);
				}
			});
		}
		else
		{
			bRet = super.onKeyUp(keyCode, event);
		}
		return bRet;
	}


    /**
     * Copies values[0..2] and the timestamp for four sensor types; events from any other type are
     * dropped.
     */
    public void onSensorChanged(SensorEvent event)
    {
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			final float x = event.values[0];
	        final float y = event.values[1];
	        final float z = event.values[2];
	        final long timestamp = event.timestamp;
			this.queueEvent(new Runnable()
			{
				public void run()
				{
					mRenderer.handleAccelerate(x, y, z, timestamp);
				}
			});
		}
		else if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
		{
			final float x = event.values[0];
	        final float y = event.values[1];
	        final float z = event.values[2];
	        final long timestamp = event.timestamp;
			this.queueEvent(new Runnable()
			{
				public void run()
				{
					mRenderer.handleMagnetic(x, y, z, timestamp);
				}
			});	
		}
		else if(event.sensor.getType() == Sensor.TYPE_ORIENTATION)
		{
			final float x = event.values[0];
	        final float y = event.values[1];
	        final float z = event.values[2];
	        final long timestamp = event.timestamp;
			this.queueEvent(new Runnable()
			{
				public void run()
				{
					mRenderer.handleOrientation(x, y, z, timestamp);
				}
			});			
		}
		else if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE)
		{
			final float x = event.values[0];
	        final float y = event.values[1];
	        final float z = event.values[2];
	        final long timestamp = event.timestamp;
			this.queueEvent(new Runnable()
			{
				public void run()
				{
					mRenderer.handleGyro(x, y, z, timestamp);
				}
			});			
		}
    }
    
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		// Only magnetic-field accuracy changes reach the renderer.
		if(sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
		{
			final int finalAccuracy = accuracy; 
			this.queueEvent(new Runnable()
			{
				public void run()
				{
					mRenderer.handleAccuracyChanged(finalAccuracy);
				}
			});
	}
    }
    public void paymentResult(GamePayment tPayment)
    {
    	final int ticketID = tPayment.getTicketID();
    	// The ticket id and the clone() of the result are taken now on the calling thread, before
    	// the GL thread runs the handler.
    	final PaymentResult tResult = (PaymentResult)tPayment.getResult().clone();
    	this.queueEvent(new Runnable()
    	{
    		public void run()
    		{
	    		mRenderer.handlePayment(ticketID, tResult);
    		}
    	});
    }
        
    /**
     * Creates contexts with no shared context and destroys them through the same EGL display.
     */
    private static class ContextFactory implements EGLContextFactory
    {
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
        {
            // EGL attribute lists are key/value pairs closed by EGL_NONE; here one pair requests
            // client version 1.
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 1, EGL10.EGL_NONE };
            EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);            
            return context;
        }
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
        {
            egl.eglDestroyContext(display, context);
        }
    }

    private static class ConfigChooser implements EGLConfigChooser
    {        
    	/**
    	 * eglChooseConfig treats these sizes as minimums, so 8-bit configs also match and are
    	 * filtered for exact 8/8/8 later.
    	 */
    	private static int[] s_configAttribs2 =
        {
            EGL10.EGL_RED_SIZE, 5,
            EGL10.EGL_GREEN_SIZE, 6,
            EGL10.EGL_BLUE_SIZE, 5,
            EGL10.EGL_NONE
        };
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
        {
            int[] num_config = new int[1];
            // A null array only counts the matches; the second call fills an array of that size.
            egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);
            int numConfigs = num_config[0];
            if (numConfigs <= 0)
            {
                throw new IllegalArgumentException("No configs match configSpec");
            }
            EGLConfig[] configs = new EGLConfig[numConfigs];
            egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs, num_config);
            // Returns null when none of the matches is RGB888 without alpha.
            return chooseConfig(egl, display, configs);
        }
        // Picks the RGB888 config without alpha that has the deepest depth buffer.
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs)
        {
            EGLConfig result = null;
            int nDepth = 0;
            for (EGLConfig config : configs)
            {
                int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
                if (r == 8 && g == 8 && b == 8 && a == 0)
                {
                	if(result == null)
                	{
                		result = config;
                		nDepth = d;
                	}
                	else
                	{
                		// Strict comparison keeps the earlier config on ties; depths 16, 24, 24
                		// select the second config.
                		if(d > nDepth)
                		{
                			result = config;
                			nDepth= d;
                		}
                	}
                }
            }
            return result;
        }
        /**
         * Falls back to defaultValue when the query fails; with 0 passed, a failed colour read
         * cannot pass the 8-bit test.
         */
        private int findConfigAttrib(EGL10 egl, EGLDisplay display,
                EGLConfig config, int attribute, int defaultValue)
        {
            int[] value = new int[1];
            if (egl.eglGetConfigAttrib(display, config, attribute, value))
            {
                return value[0];
            }
            return defaultValue;
        }
    }
}
