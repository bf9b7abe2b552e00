/*
 * Counts frames for a GLSurfaceView and passes each drawn frame number to
 * AppActivity.instance.renderFrame once the surface has a size. onSurfaceCreated also records the
 * GL renderer and version strings and updates the flags shared through GLESSurfaceView on whether
 * the EGL context survived a pause.
 */
package com.dorrovo.v3x;

import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLESRenderer implements GLSurfaceView.Renderer {

	/**
	 * Set to -1 by both surface callbacks, so the increment in advanceFrame numbers the first
	 * frame after either one 0.
	 */
	public int frameCount;
	public int createCount;
	public boolean surfaceReady;
	public String renderer;
	public String version;
	
	public Boolean advanceFrame(GL10 gl) {
		if (!surfaceReady) {
			return false;
		}
		frameCount++;
		return true;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		frameCount = -1;
		surfaceReady = true;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		frameCount = -1;
		createCount++;
		if (createCount > 1) {
			Log.w("GLESRenderer", "Renderer has been re-created " + createCount
					+ " times ");
		}

		if (GLESSurfaceView.instance == null) {
			Log.w("GLESRenderer", "No GLESSurfaceView!");
			return;
		}
		
		queryGlInfo(gl, config);
		
		// A new creation while contextPreserved is still true means the context was lost despite
		// preservation. contextDestroyed then stays true, since this method never clears it, and
		// later creations skip reading getPreserveEGLContextOnPause.
		if (GLESSurfaceView.instance.contextPreserved) { 
			GLESSurfaceView.contextDestroyed = true;
			GLESSurfaceView.instance.contextPreserved = false;
			Log.w("GLESRenderer", "PreserveEGLContextOnPause failed!");
		} else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && !GLESSurfaceView.contextDestroyed) {
			GLESSurfaceView.instance.contextPreserved = GLESSurfaceView.instance.getPreserveEGLContextOnPause();
		} else {
			GLESSurfaceView.instance.contextPreserved = false;
		}
		
		Log.w("GLESRenderer", "PreserveEGLContextOnPause: " + GLESSurfaceView.instance.contextPreserved);
	}

	private void queryGlInfo(GL10 gl, EGLConfig config) {
		renderer = gl.glGetString(GL10.GL_RENDERER);
		version = gl.glGetString(GL10.GL_VERSION);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (advanceFrame(gl)) {			
			AppActivity.instance.renderFrame(frameCount);
		}
	}
}
