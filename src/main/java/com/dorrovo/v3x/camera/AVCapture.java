/*
 * Lets native code run one camera preview that is drawn into a GL external texture. The static
 * native entry points forward to the most recently constructed instance, and each returns 0 while
 * there is none or it has no backend. Setup runs on the caller's GL thread: it makes a texture,
 * wraps it in a SurfaceTexture and starts the backend preview into it. The SurfaceTexture frame
 * callback only raises a flag. The native frame call then latches the newest image and refreshes
 * the shared static transform matrix. Activity pause and resume are passed to the backend only
 * while a session is open.
 */
package com.dorrovo.v3x.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;

import com.dorrovo.v3x.Logger;

/**
 * Static entry points for native code to drive the camera preview, which is
 * rendered into an external OES texture through a SurfaceTexture.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AVCapture implements Application.ActivityLifecycleCallbacks, SurfaceTexture.OnFrameAvailableListener {
	// only one camera supported
	private static AVCapture instance;
	/**
	 * Makes repeated setup and stop calls no-ops, and limits pause/resume forwarding to open
	 * sessions.
	 */
	boolean capturing;
	private CameraBackend backend;
	private SurfaceTexture surfaceTexture;
	private int textureId;
	private volatile boolean frameReady;
	/**
	 * Filled by updateFrame with the SurfaceTexture's 4x4 texture transform; nativeGeTransform
	 * hands out this same array, so callers see later updates in place.
	 */
	static float[] transformMatrix = new float[16];
	/**
	 * Replaced by each picture delivered through onPictureTaken.
	 */
	static Bitmap capturedPicture;

	/**
	 * Registers itself as the single static instance, so constructing another replaces the one the
	 * native calls reach.
	 */
	public AVCapture(CameraBackend backend) {
		this.backend = backend;
		instance = this;
	}

	/**
	 * The picture arrives later through onPictureTaken; the return value is 0 whether or not a
	 * request was made.
	 */
	public static int nativeTakePicture(int picture) { 
		if (instance != null && instance.backend != null)
			instance.backend.takePicture();
		return 0;
	}

	public static int nativeGetPreviewWidth() {
		// Every native getter returns 0 while there is no instance or backend, and these two also
		// while no preview has started.
		return (instance != null && instance.backend != null && instance.backend.getPreviewSize() != null) ? instance.backend.getPreviewSize().getWidth() : 0;
	}

	public static int nativeGetPreviewHeight() {
		return (instance != null && instance.backend != null && instance.backend.getPreviewSize() != null) ? instance.backend.getPreviewSize().getHeight() : 0;
	}

	/**
	 * For example, the backend's fallback of 59.63 degrees becomes about 1.0407 radians.
	 */
	public static float nativeGetHorizontalViewAngle() {
		// degrees to radians
		return (instance != null && instance.backend != null) ? ((float) Math.toRadians(instance.backend.getHorizontalViewAngle())) : 0.0f;
	}

	public static float nativeGetVerticalViewAngle() {
		// degrees to radians
		return (instance != null && instance.backend != null) ? ((float) Math.toRadians(instance.backend.getVerticalViewAngle())) : 0.0f;
	}

	public static float nativeGetMinZoom() {
		return (instance != null && instance.backend != null) ? instance.backend.getMinZoom() : 0;
	}

	public static float nativeGetMaxZoom() {
		return (instance != null && instance.backend != null) ? instance.backend.getMaxZoom() : 0;
	}

	public static int nativeSetZoom(float zoom) {
		// 1 only when the backend accepts the zoom value.
		return (instance != null && instance.backend != null && instance.backend.setZoom(zoom)) ? 1 : 0;
	}

	public static int nativeSetupAndStartCaptureSession(int camera) {
		// Returns the external texture id from setupSession, or 0 without a backend.
		return (instance != null && instance.backend != null) ? instance.setupSession(camera) : 0;
	}

	public static int nativeIsCapturing() {
		return (instance != null && instance.backend != null && instance.backend.isCapturing()) ? 1 : 0;
	}

	public static int nativeStopAndTearDownCaptureSession(int texture) {
		// Deletes the texture id the caller passes in.
		if (instance != null && instance.backend != null)
			instance.stopSession(texture);
		return 0;
	}

	/**
	 * Latches the newest camera frame into the texture if one is pending; must run on the thread
	 * owning the GL context.
	 */
	public static int nativeTextureFromCaptureSession() {
		if (instance != null && instance.backend != null)
			instance.updateFrame();
		return 0;
	}

	public static int nativeSetDevicePosition(int devicePosition) {
		return (instance != null && instance.backend != null && instance.backend.setDevicePosition(devicePosition)) ? 1 : 0;
	}

	public static float[] nativeGeTransform() {
		return transformMatrix;
	}

	public static void onPictureTaken(Bitmap picture) {
		capturedPicture = picture;
	}

	/**
	 * Needs a current GL context; selecting unit 0 here means the bind in setupSession attaches
	 * the texture to unit 0.
	 */
	private static int createTexture() {
		int[] textureIds = new int[1];
		GLES20.glGenTextures(1, textureIds, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		return textureIds[0];
	}

	public int setupSession(int camera) {
		// A second call while capturing returns the existing texture id without restarting the
		// preview.
		if (!capturing) {
			Logger.v("AVCapture", "setupAndStartCaptureSession");
			capturing = true;
			textureId = createTexture();
			String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
			Logger.i("AVCapture", "GL extensions: " + extensions);
			// Setup continues even when the extension is not listed; the case is only logged.
			if (!extensions.contains("OES_EGL_image_external")) {
				Logger.e("AVCapture", "Unsupported!");
			}
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
			GLES20.glEnable(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
			// The SurfaceTexture consumes into textureId, so it must be created after the bind
			// above.
			surfaceTexture = new SurfaceTexture(textureId);
			surfaceTexture.setOnFrameAvailableListener(this);
			// back camera, infinity focus
			backend.startPreview(1, 0, surfaceTexture);
			return textureId;
		}
		return textureId;
	}

	public void stopSession(int texture) {
		// The backend preview is stopped before the SurfaceTexture it was given is released.
		if (capturing) {
			capturing = false;
			backend.stopPreview();
			GLES20.glDeleteTextures(1, new int[] { texture }, 0);
			textureId = 0;
			surfaceTexture.release();
			surfaceTexture = null;
		}
	}

	public void updateFrame() {
		if (surfaceTexture != null && frameReady) {
			// Cleared before the update, so a frame arriving meanwhile raises it again; cleared
			// even when the update throws, so nothing is retried until the next frame arrives.
			frameReady = false;
			try {
				surfaceTexture.updateTexImage();
				surfaceTexture.getTransformMatrix(transformMatrix);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		Logger.v("AVCapture", "onFrameAvailable");
		// The callback can come from a thread other than the GL thread, so the flag is volatile
		// and read in updateFrame.
		frameReady = true;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// Reopens the camera only if a session was open when the activity resumed.
		if (capturing && backend != null)
			backend.resume();
	}

	@Override
	public void onActivityPaused(Activity activity) {
		if (capturing && backend != null)
			backend.pause();
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
