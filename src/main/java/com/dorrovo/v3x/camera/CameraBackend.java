/*
 * Abstract camera device that AVCapture drives: it starts and stops a preview into a
 * SurfaceTexture, pauses, resumes, takes pictures, and reports preview size, view angles and zoom
 * range.
 */
package com.dorrovo.v3x.camera;

import android.graphics.SurfaceTexture;

/**
 * The camera device behind AVCapture.
 */
public abstract class CameraBackend {

	public abstract void startPreview(int cameraPosition, int focusMode, SurfaceTexture surfaceTexture);

	public abstract void stopPreview();

	public abstract boolean isCapturing();

	public abstract void pause();

	public abstract void resume();

	public abstract void takePicture();

	public abstract PreviewSize getPreviewSize();

	public abstract float getHorizontalViewAngle();

	public abstract float getVerticalViewAngle();

	public abstract float getMinZoom();

	public abstract float getMaxZoom();

	public abstract boolean setZoom(float scale);

	/**
	 * Package-private, so only code in the camera package can switch the device position.
	 */
	abstract boolean setDevicePosition(int cameraPosition);
}
