/*
 * Implements the camera backend with the android.hardware.Camera API. startPreview stores the
 * camera position, focus mode and target SurfaceTexture, and openCamera uses them to pick a camera
 * and a preview size. It then applies the parameters, starts the preview and records the size the
 * camera actually chose. deviceState follows the lifecycle, so openCamera and closeCamera can be
 * called again without harm. pause, resume and setDevicePosition close and reopen the camera with
 * the stored settings. takePicture applies the flash mode and hands the decoded JPEG to AVCapture,
 * and the callback restarts the preview.
 */
package com.dorrovo.v3x.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.view.Display;
import android.view.Surface;

import com.dorrovo.v3x.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Camera backend based on the android.hardware.Camera API.
 */
@SuppressLint({"deprecation", "unused"})
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AVCaptureAPIImpl extends CameraBackend {
	// Must be an Activity, because getActivity casts it; any other Context makes openCamera throw,
	// which its Throwable handler turns into state 0.
	Context context;
	private Camera camera;

	// 0 idle, 1 start scheduled, 2 preview started, 100 stop scheduled
	private int deviceState;
	// 2 selects the first front-facing camera; any other value selects the first back-facing one.
	private int cameraPosition;
	// 0 infinity, 1 auto, 2 continuous video; other values keep the camera's default focus mode.
	private int focusMode;
	@SuppressWarnings("deprecation")
	private SurfaceTexture previewTexture;
	// Null until the first successful openCamera, and not cleared when the camera closes.
	PreviewSize previewSize;
	// Mapped in takePicture as 0 off, 1 on, 2 auto.
	private int flashMode;
	private PictureCallback pictureCallback = new PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			AVCapture.onPictureTaken(BitmapFactory.decodeByteArray(data, 0, data.length));
			// Taking a picture stops the preview; it runs on unless the camera was closed meanwhile.
			synchronized (AVCaptureAPIImpl.this) {
				if (camera == AVCaptureAPIImpl.this.camera)
					camera.startPreview();
			}
		}
	};

	public AVCaptureAPIImpl(Context context) {
		this.context = context;
	}

	private void setDeviceState(int state) {
		Logger.v("AVCaptureImpl", "setDeviceState " + deviceState + " -> " + state);
		deviceState = state;
	}

	// Orders sizes by pixel count, e.g. 1920x1080 (2,073,600) after 1280x720 (921,600).
	static class AreaComparator implements Comparator<Size> {
		@Override
		public int compare(Size o1, Size o2) {
			return compareArea(o1, o2);
		}

		public int compareArea(Size lhs, Size rhs) {
			// We cast here to ensure the multiplications won't overflow
			return Long.signum((long) lhs.width * lhs.height - (long) rhs.width * rhs.height);
		}
	}

	// Keeps only choices within the maximum whose height equals width*h/w in integer math. It
	// returns the smallest kept size that meets the minimum, or else the largest kept size below
	// it. If nothing matches the aspect ratio it returns the first choice, and it throws if
	// choices is empty.
	public static Size chooseOptimalSize(List<Size> choices,
			int minWidth, int minHeight, int maxWidth, int maxHeight, Size aspectRatio) {
		// Collect the supported resolutions that are at least as big as the preview Surface
		List<Size> bigEnough = new ArrayList<Size>();
		List<Size> notEnough = new ArrayList<Size>();

		final int w = aspectRatio.width;
		final int h = aspectRatio.height;
		for (Size option : choices) {
			// must be <= max
			if ((option.width <= maxWidth) && (option.height <= maxHeight)) {
				// keep only sizes with the same aspect ratio
				if (option.height != option.width * h / w) {
					continue;
				}

				if (option.width >= minWidth && option.height >= minHeight) {
					bigEnough.add(option);
				} else {
					notEnough.add(option);
				}
			}
		}

		// Pick the smallest of those, assuming we found any
		if (bigEnough.size() > 0) {
			return Collections.min(bigEnough, new AreaComparator());
		} else if (notEnough.size() > 0) {
			return Collections.max(notEnough, new AreaComparator());
		} else {
			return choices.get(0);
		}
	}

	// Returns the id of the first front-facing camera, or -1 if there is none.
	private int findFrontCamera() {
		int cameraId;
		int cameraCount = Camera.getNumberOfCameras();
		for (cameraId = 0; cameraId < cameraCount; cameraId++) {
			CameraInfo info = new CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			if (info.facing == CameraInfo.CAMERA_FACING_FRONT)
				return cameraId;
		}

		return -1;
	}

	private int findBackCamera() {
		int cameraId;
		int cameraCount = Camera.getNumberOfCameras();
		for (cameraId = 0; cameraId < cameraCount; cameraId++) {
			CameraInfo info = new CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			if (info.facing == CameraInfo.CAMERA_FACING_BACK)
				return cameraId;
		}

		return -1;
	}

	Activity getActivity() {
		return (Activity) context;
	}

	@Override
	public synchronized float getHorizontalViewAngle() {
		// 59.63 degrees is returned unless a preview is running.
		return (camera != null && deviceState == 2) 
				? camera.getParameters().getHorizontalViewAngle() : 59.63f;
	}
	
	@Override
	public synchronized float getVerticalViewAngle() {
		return (camera != null && deviceState == 2) 
				? camera.getParameters().getVerticalViewAngle() : 59.63f;
	}
	
	@Override
	public synchronized void stopPreview() {
		Logger.v("AVCaptureImpl", "stopPreview");
		closeCamera();
	}

	@Override
	public boolean isCapturing() {
		return (camera != null && deviceState == 2);
	}

	private void closeCamera() {
		// If no camera object exists the state stays at 100, which openCamera still treats as
		// openable.
		if (deviceState == 100 || deviceState == 0) {
			return;
		}

		setDeviceState(100);
		Logger.v("AVCaptureImpl", "closeCamera");
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
			setDeviceState(0);
		}
	}

	// Skipped in states 1 and 2; state 1 is set before any work, and every failure releases an
	// opened camera and resets it to 0.
	private void openCamera() {
		if (deviceState == 2 ||
				deviceState == 1) {
			return;
		}

		// Caps the preview search at 1920x1080.
		final int VIDEO_MAX_WIDTH = 1920;
		final int VIDEO_MAX_HEIGHT = 1080;

		Logger.v("AVCaptureImpl", "openCamera");
		setDeviceState(1);

		try {
			int cameraId = (cameraPosition == 2) ? findFrontCamera()
					: findBackCamera();
			if (cameraId == -1) {
				setDeviceState(0);
				return;
			}

			camera = Camera.open(cameraId);

			Camera.Parameters parameters = camera.getParameters();
			parameters.setPictureFormat(ImageFormat.JPEG);
			parameters.setJpegQuality(100);

			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			int displayRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
			int sensorOrientation = info.orientation;
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point displaySize = new Point(display.getWidth(), display.getHeight());

			boolean orientationIsLandscape;
			// Decides whether the sensor is rotated against the display. For example, a portrait
			// screen at ROTATION_0 with a 90-degree sensor counts as landscape, so display size
			// 1080x2340 below becomes width 2340 and height 1080, and the maximum becomes
			// 1920x1080 after the cap.
			switch (displayRotation) {
				case Surface.ROTATION_0:
				case Surface.ROTATION_180:
					orientationIsLandscape = (sensorOrientation == 90 || sensorOrientation == 270);
					break;
				case Surface.ROTATION_90:
				case Surface.ROTATION_270:
					orientationIsLandscape = (sensorOrientation == 0 || sensorOrientation == 180);
					break;
				default:
					Logger.v("AVCaptureImpl", "Display rotation is invalid: " + displayRotation);
					orientationIsLandscape = false;
					break;
			}

			int width = displaySize.x;
			int height = displaySize.y;
			int maxWidth = displaySize.x;
			int maxHeight = displaySize.y;

			if (orientationIsLandscape) {
				width = displaySize.y;
				height = displaySize.x;
				maxWidth = displaySize.y;
				maxHeight = displaySize.x;
			} else {
				maxWidth = displaySize.x;
				maxHeight = displaySize.y;
			}
			maxWidth = (maxWidth <= VIDEO_MAX_WIDTH) ? maxWidth : VIDEO_MAX_WIDTH;
			maxHeight = (maxHeight <= VIDEO_MAX_HEIGHT) ? maxHeight : VIDEO_MAX_HEIGHT;

			List<Size> previewSupportedSizes = camera.getParameters().getSupportedPreviewSizes();
			String previewSupportedSizesList = "{";
			for (int i = 0; i < previewSupportedSizes.size(); i++) {
				previewSupportedSizesList += (previewSupportedSizes.get(i).width +"x"+ previewSupportedSizes.get(i).height +", ");
			}
			previewSupportedSizesList += "}";

			// The largest supported size sets the aspect ratio the chosen preview size must match.
			Size maxPreviewSize = Collections.max(previewSupportedSizes, new AreaComparator());
			Logger.v("AVCaptureImpl", "chooseOptimalSize() for landscape:" + orientationIsLandscape + ": " + previewSupportedSizesList);
			Size previewSize = chooseOptimalSize(previewSupportedSizes, width, height, maxWidth, maxHeight, maxPreviewSize);
			Logger.v("AVCaptureImpl", "maxPreview size: " + width + "x" + height);
			Logger.v("AVCaptureImpl", "Preview size: " + previewSize.width + "x" + previewSize.height);

			parameters.setPreviewSize(previewSize.width, previewSize.height);
			List<String> focusmodes = parameters.getSupportedFocusModes();

			String focusmodesstring = "{";
			for (int i = 0; i < focusmodes.size(); i++) {
				focusmodesstring += (focusmodes.get(i) + ", ");
			}
			focusmodesstring += "}";
			Logger.v("AVCaptureImpl", "focusMode(" + focusMode + ") :" + focusmodesstring);
			// setFocusMode
			switch (focusMode) {
				case 0:
					if (focusmodes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
						parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
					}
					break;
				case 1:
					if (focusmodes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
						parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					}
					break;
				case 2:
					if (focusmodes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
						parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
					}
					break;
				default:
					break;
			}

			// parameters
			parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
			if (parameters.isZoomSupported()) {
				parameters.setZoom(0);
			}

			// API 15
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				if (parameters.isVideoStabilizationSupported()) {
					parameters.setVideoStabilization(true);
				}
			}

			// A rejected parameter set is only logged; the preview still starts.
			try {
				camera.setParameters(parameters);
			} catch (Throwable e) {
				e.printStackTrace();
			}

			camera.setPreviewTexture(previewTexture);
			camera.startPreview();

			// Reads back the size the camera applied rather than the one requested.
			Size size = camera.getParameters().getPreviewSize();
			this.previewSize = new PreviewSize(size.width, size.height);
			setDeviceState(2);
		} catch (IOException e) {
			closeCamera();
			// closeCamera leaves state 100 when no camera was opened (e.g. Camera.open threw), so
			// the state is forced back to 0 here.
			setDeviceState(0);
			Logger.v("AVCaptureImpl", "setPreviewTexture failed");
		} catch (Throwable e) {
			closeCamera();
			setDeviceState(0);
			Logger.v("AVCaptureImpl", e.getMessage());
		}
	}
	
	@Override
	public synchronized void startPreview(int cameraPosition, int focusMode, @SuppressWarnings("deprecation") SurfaceTexture surfaceTexture) {
		Logger.v("AVCaptureImpl", "startPreview");
		this.cameraPosition = cameraPosition;
		this.focusMode = focusMode;
		previewTexture = surfaceTexture;
		openCamera();
	}
	
	@Override
	public void pause() {
		// Every entry point that opens, closes or uses the camera locks on this.
		synchronized (this) {
			closeCamera();
		}
	}
	  
	@Override
	public void resume() {
		synchronized (this) {
			openCamera();
		}
	}

	@Override
	public synchronized void takePicture() {
		// Pictures are only taken while the preview runs; in any other state the call does
		// nothing.
		if (deviceState == 2) {
			String rawFlashMode;
			switch (flashMode) {
				case 0:
					rawFlashMode = Camera.Parameters.FLASH_MODE_OFF;
					break;
				case 1:
					rawFlashMode = Camera.Parameters.FLASH_MODE_ON;
					break;
				case 2:
					rawFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
					break;
				default:
					// An unknown flash mode returns without taking a picture.
					return;
			}

			Camera.Parameters parameters = camera.getParameters();
			List<String> supportedFlashModes = parameters.getSupportedFlashModes();
			// Check if device supports flash mode
			if (supportedFlashModes != null) {
				for (String mode : supportedFlashModes) {
					if (rawFlashMode.equals(mode)) {
						parameters.setFlashMode(mode);
					}
				}
			}

			camera.setParameters(parameters);

			// Only the JPEG callback is set, so pictureCallback receives compressed bytes.
			camera.takePicture(null, null, null, pictureCallback);
		}
	}
	
	@Override
	public PreviewSize getPreviewSize() {
		return previewSize;
	}
	
	@Override
	public float getMinZoom() {
		return 1.0f;
	}

	@Override
	public float getMaxZoom() {
		return 1.0f;
	}

	@Override
	public boolean setZoom(float scale) {
		return false;
	}

	@Override
	synchronized boolean setDevicePosition(int cameraPosition) {
		Logger.v("AVCaptureImpl", "setDevicePosition " + cameraPosition);
		closeCamera();
		this.cameraPosition = (cameraPosition == 1 ? 1 : 2);
		openCamera();
		return (isCapturing() && this.cameraPosition == cameraPosition);
	}
}
