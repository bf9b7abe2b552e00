/*
 * Configures a GLSurfaceView for an OpenGL ES 2 renderer supplied by subclasses, choosing the EGL
 * config and context handling per device and forwarding input. The constructor stores the listener
 * and calls setupEglConfig, which picks RGBA8888 with a preserved context or RGB565 without one,
 * installs the context factory and config chooser, then sets the renderer from createRenderer.
 * Touches go to AppActivity.native_onTouchEvent, keys and generic motion go to the listener, and
 * the pause and resume notices are queued to the GL thread. The static contextDestroyed flag is
 * shared: once any context is destroyed, views set up afterwards stop asking for a preserved
 * context.
 */
package com.dorrovo.v3x;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public abstract class GLESSurfaceView extends GLSurfaceView implements SurfaceHolder.Callback {

	/**
	 * Receives key and generic motion events plus the app pause and resume notices; the notices
	 * arrive on the GL thread through queueEvent.
	 */
	public interface SurfaceEventListener {
		public abstract boolean onKeyDown(int keyCode, KeyEvent event);

		public abstract boolean onKeyUp(int keyCode, KeyEvent event);

		public abstract boolean onGenericMotionEvent(MotionEvent event);

        public abstract void onAppPaused();

        public abstract void onAppResumed();
	}
		
	/**
	 * When false, onPause hides the view and onWindowFocusChanged shows it again on focus; when
	 * true, the normal GLSurfaceView pause runs.
	 */
	public boolean contextPreserved;

	public SurfaceEventListener listener;

    public int instanceCount = 0;

	private static class EglContextFactory implements GLSurfaceView.EGLContextFactory {
		private static int eglContextClientVersion = 0x3098;
		public EGLContext createContext(EGL10 egl, EGLDisplay display,
				EGLConfig config) {

            // Key and value pairs ending with EGL_NONE; the value 2 is given under the
            // eglContextClientVersion key.
            int[] attrib_list = new int[] {
                eglContextClientVersion, 2,
                EGL10.EGL_NONE
            };

			EGLContext context;
			context = null;
            // Any failure while creating the context is printed, and null is returned to
            // GLSurfaceView.
            try {
                context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return context;
		}
		
		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            Log.w("GLSurfaceView", "ContextFactory::destroyContext");
            // Setting the shared static flag makes views set up afterwards skip RGBA8888 and
            // context preservation.
            contextDestroyed = true;
			egl.eglDestroyContext(display, context);
		}

	}

	private static class EglConfigChooser implements
			GLSurfaceView.EGLConfigChooser {
		protected int redSize;
		protected int greenSize;
		protected int blueSize;
		protected int alphaSize;
		protected int depthSize;
		protected int stencilSize;

		private static int es2Bit = 4;
		/**
		 * Size attributes are minimums for eglChooseConfig, so this filter admits configs with at
		 * least 4 bits per colour channel; exact sizes are checked in selectConfig.
		 */
		private static int[] configSpec = new int[] { EGL10.EGL_RED_SIZE, 4,
				EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4,
				EGL10.EGL_RENDERABLE_TYPE, es2Bit,
                EGL10.EGL_NONE };

		private int[] attribValue = new int[1];

		public EglConfigChooser(int r, int g, int b, int a, int depth,
				int stencil) {
			redSize = r;
			greenSize = g;
			blueSize = b;
			alphaSize = a;
			depthSize = depth;
			stencilSize = stencil;
		}

		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			int[] num_config = new int[1];
			// The first call passes no array and only counts the matches; the second call fills an
			// array of that size.
			egl.eglChooseConfig(display, configSpec, null, 0,
					num_config);

			int numConfigs = num_config[0];

			if (numConfigs <= 0) {
				throw new IllegalArgumentException(
						"No configs match configSpec");
			}

			EGLConfig[] configs = new EGLConfig[numConfigs];
			egl.eglChooseConfig(display, configSpec, configs,
					numConfigs, num_config);

			return selectConfig(egl, display, configs);
		}

		public EGLConfig selectConfig(EGL10 egl, EGLDisplay display,
				EGLConfig[] configs) {			
			// A config must meet the depth and stencil minimums and match all four colour sizes
			// exactly. If none does and depthSize is 24 or more, depthSize drops to 16 and the
			// scan repeats. For example, depth 24 with no match retries at 16 and then returns
			// null. The lowered depthSize stays on this chooser.
			while (true) {
				for (EGLConfig config : configs) {
					int d = findConfigAttrib(egl, display, config,
							EGL10.EGL_DEPTH_SIZE, 0);
					int s = findConfigAttrib(egl, display, config,
							EGL10.EGL_STENCIL_SIZE, 0);

					if ((d >= depthSize) && (s >= stencilSize)) {
						int r = findConfigAttrib(egl, display, config,
								EGL10.EGL_RED_SIZE, 0);
						int g = findConfigAttrib(egl, display, config,
								EGL10.EGL_GREEN_SIZE, 0);
						int b = findConfigAttrib(egl, display, config,
								EGL10.EGL_BLUE_SIZE, 0);
						int a = findConfigAttrib(egl, display, config,
								EGL10.EGL_ALPHA_SIZE, 0);
						if ((r == redSize) && (g == greenSize)
								&& (b == blueSize) && (a == alphaSize)) {
							return config;
						}
					}
				}
				// retry once with a 16-bit depth buffer
				if (depthSize < 24) {
					return null;
				} else {
					depthSize = 16;
				}
			}
		}

		/**
		 * Returns defaultValue, 0 in every call here, when the attribute query fails. selectConfig
		 * then treats that attribute as having zero bits.
		 */
		private int findConfigAttrib(EGL10 egl, EGLDisplay display,
				EGLConfig config, int attribute, int defaultValue) {

			if (egl.eglGetConfigAttrib(display, config, attribute,
					attribValue)) {
				return attribValue[0];
			}
			return defaultValue;
		}
	}
		
	private boolean isShooterBoard()
	{
		return android.os.Build.BOARD.contains("shooter");
	}
	
	public static boolean contextDestroyed = false;
	public static boolean legacyDevice = false;

	private boolean isProblematicDevice() {
	    String message = "\n" + "System properties\n";
        message += "-------------\n";
	    message += "\n OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
        message += "\n OS API Level: " + android.os.Build.VERSION.SDK_INT;
	    message += "\n Device: " + android.os.Build.DEVICE;
        message += "\n Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";

        Log.v("GLSurfaceView", message);

	    // Case-insensitive match of Build.PRODUCT against four fixed names; the system properties
	    // are logged first on every call.
	    return (android.os.Build.PRODUCT.equalsIgnoreCase("nakasi") || android.os.Build.PRODUCT.equalsIgnoreCase("evitareul")  || android.os.Build.PRODUCT.equalsIgnoreCase("endeavoru") || android.os.Build.PRODUCT.equalsIgnoreCase("p880"));
	}
	
	public static GLESSurfaceView instance;
	
    public static boolean ready;

    public static float widthScale;
    public static float heightScale;
	
	/**
	 * Listed devices mark the context as destroyed, and as legacy up to KITKAT. Other devices on
	 * HONEYCOMB or later get RGBA8888 and a preserved context, unless a context was already
	 * destroyed. On API 16 exactly, translucency and RGBA8888 are then turned off while any
	 * preservation setting stays.
	 */
	private void setupEglConfig(boolean translucent, int depth,	int stencil) {
		instance = this;

		setEGLContextClientVersion(2);
		
		setFocusableInTouchMode(true);

		boolean rgba8888 = false;

		// these devices do not preserve the EGL context on pause
		if (isProblematicDevice() || isShooterBoard())
		{
		    if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT)
            {
                legacyDevice = true;
            }

			contextDestroyed = true;
		}
		else
		{
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && !contextDestroyed)
			{
	            rgba8888 = true;
	            setPreserveEGLContextOnPause(true);
            }
		}

        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN)
        {
            translucent = false;
            rgba8888 = false;
        }

		if (translucent)
		{
			this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}
		
		setEGLContextFactory(new EglContextFactory());
		
		Log.v("GLSurfaceView", "init depth=" + depth + ", stencil=" + stencil);
				
        // With rgba8888 the chooser uses RGBA8888 and the requested depth. Otherwise it uses
        // RGB565 with no alpha. For example, requested depth 24 becomes 16, and requested depth 16
        // becomes 0, which accepts any depth.
        setEGLConfigChooser(rgba8888 ? new EglConfigChooser(8, 8, 8, 8, depth, stencil) : new EglConfigChooser(5, 6, 5, 0, depth <= 16 ? 0 : 16, stencil));
		
		// Must come last, because GLSurfaceView rejects a context factory or config chooser set
		// after setRenderer has started the GL thread.
		setRenderer(createRenderer());
	}
	
	public abstract GLSurfaceView.Renderer createRenderer();

    /**
     * Blocks until pending native rendering and then GL rendering have finished; exceptions are
     * logged with their stack instead of being thrown.
     */
    public static void flipEGL() {
        try {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            egl.eglWaitNative(EGL10.EGL_CORE_NATIVE_ENGINE, null);

            egl.eglWaitGL();
        } catch (Exception e) {
            Log.v("GLSurfaceView", "flipEGL(): " + e);
            for (StackTraceElement s : e.getStackTrace()) {
                Log.v("GLSurfaceView", s.toString());
            }
        }
    }
				
	public GLESSurfaceView(SurfaceEventListener listener, Context context, boolean translucent,	int depth, int stencil, boolean debug) {
		super(context);
		
		this.listener = listener;
		instance = this;

		if (debug)
			setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR | GLSurfaceView.DEBUG_LOG_GL_CALLS);

        instanceCount++;

        setupEglConfig(translucent, depth, stencil);
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent ev) {

		int action = ev.getAction();
		
		int pointerCount = ev.getPointerCount();

		int pointerId = 0;

		// Each pointer is sent separately with the same action value; for pointer down and up
		// events, getAction also carries the pointer index bits. Returning true consumes every
		// touch.
		for (int i = 0; i < pointerCount; i++) {		
			pointerId = ev.getPointerId(i);
            AppActivity.native_onTouchEvent(pointerId, ev.getX(i),
                    ev.getY(i), action, ev.getEventTime());
		}
				
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return listener.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return listener.onKeyUp(keyCode, event);
	}

	public boolean onGenericMotionEvent(MotionEvent event){
		return listener.onGenericMotionEvent(event);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		super.surfaceChanged(holder, format, w, h);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);

		// Restores a view without a preserved context that onPause hid with GONE.
		if (!contextPreserved && hasFocus && getVisibility() == View.GONE)
		{
			setVisibility(VISIBLE);			
		}	
	}
	
	public abstract int getAppNotification();

    @Override
    public void onResume() {
    	super.onResume();

		// Restores the continuous rendering that onPause switched to on-demand.
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

		// queueEvent runs the callback on the GL thread after super.onResume has resumed it.
		queueEvent(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onAppResumed();
				}
			}
		});
	}
    
    /**
     * The pause callback is queued before rendering is switched to on-demand. Views without a
     * preserved context are hidden instead of calling super.onPause(), so their GL thread is not
     * paused.
     */
    public void onPause() {
		queueEvent(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onAppPaused();
				}
			}
		});

		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		
		if (!contextPreserved)
			setVisibility(View.GONE);
		else
			super.onPause();
	}
}
