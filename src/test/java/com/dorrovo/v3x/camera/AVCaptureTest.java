/*
 * Tests AVCapture's static native calls and its AVCaptureAPIImpl backend on Robolectric cameras.
 * Two shadows make this possible: GlDriver reports the external-image extension so the session can
 * make its texture, and FlakyCamera makes startPreview throw on demand. Each test starts the
 * engine first. It then reaches AVCapture's static instance, its backend and the open Camera by
 * reflection to check state that the native calls do not return. The @Before registers a back and
 * a front camera, both with orientation 90.
 */
package com.dorrovo.v3x.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.opengl.GLES20;

import com.dorrovo.aft.AftActivity;
import com.dorrovo.aft.Engine;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AVCaptureTest.GlDriver.class, AVCaptureTest.FlakyCamera.class})
public class AVCaptureTest {

    /** Robolectric's GLES20 makes texture names but answers no glGetString: this GL ES 2 driver has external textures. */
    @Implements(GLES20.class)
    public static class GlDriver extends ShadowGLES20 {
        @Implementation
        protected static String glGetString(int name) {
            // The same extension string is returned whatever name is asked for.
            return "GL_OES_EGL_image_external";
        }
    }

    /** A camera whose preview can fail to start, as a busy or faulty one does. */
    @Implements(Camera.class)
    public static class FlakyCamera extends ShadowCamera {
        /**
         * Set by a test to make startPreview throw; failed keeps the camera that threw, so the
         * test can check that it was released.
         */
        static boolean fail;
        static FlakyCamera failed;

        @Implementation
        protected void startPreview() {
            if (fail) {
                failed = this;
                throw new RuntimeException("startPreview failed");
            }
            // Reached only on success, so the shadow's previewing flag stays false when the start
            // fails.
            super.startPreview();
        }
    }

    @Before
    public void cameras() {
        for (int facing : new int[] { CameraInfo.CAMERA_FACING_BACK, CameraInfo.CAMERA_FACING_FRONT }) {
            CameraInfo info = new CameraInfo();
            info.facing = facing;
            // An orientation of 90 turns the sensor a quarter turn, which swaps width and height
            // when preview sizes are matched to the display.
            info.orientation = 90;
            ShadowCamera.addCameraInfo(facing, info);
        }
    }

    private static AVCapture capture() {
        // AVCapture keeps its running session in a private static field named instance.
        return ReflectionHelpers.getStaticField(AVCapture.class, "instance");
    }

    private static Camera camera() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(capture(), "backend"), "camera");
    }

    @Test
    public void sessionStreamsTheBackCameraIntoOneTexture() throws Exception {
        Engine.start();
        // Argument 0 opens the back camera; a second setup while running returns the same texture
        // instead of opening again.
        int texture = AVCapture.nativeSetupAndStartCaptureSession(0);
        assertNotEquals(0, texture);
        assertEquals(texture, AVCapture.nativeSetupAndStartCaptureSession(0));
        assertEquals(1, AVCapture.nativeIsCapturing());
        assertEquals(CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        Camera camera = camera();
        assertTrue(shadowOf(camera).isPreviewing());

        // Teardown releases the camera, not only its preview.
        AVCapture.nativeStopAndTearDownCaptureSession(texture);
        assertEquals(0, AVCapture.nativeIsCapturing());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void framesAreLatchedOncePerFrameAvailable() throws Exception {
        Engine.start();
        AVCapture.nativeSetupAndStartCaptureSession(0);
        // onFrameAvailable only sets frameReady, and nativeTextureFromCaptureSession clears it, so
        // each new frame is latched once.
        capture().onFrameAvailable(null);
        assertTrue(ReflectionHelpers.<Boolean>getField(capture(), "frameReady"));
        AVCapture.nativeTextureFromCaptureSession();
        assertFalse(ReflectionHelpers.<Boolean>getField(capture(), "frameReady"));
    }

    @Test
    public void previewFactsComeFromTheRunningCamera() throws Exception {
        Engine.start();
        // With no session running, the horizontal angle is a fixed default and the preview size
        // reads 0 by 0.
        assertEquals(Math.toRadians(59.63), AVCapture.nativeGetHorizontalViewAngle(), 1e-6);
        assertEquals(0, AVCapture.nativeGetPreviewWidth());
        assertEquals(0, AVCapture.nativeGetPreviewHeight());
        AVCapture.nativeSetupAndStartCaptureSession(0);
        // the display (320x470, sensor turned 90) allows no 4:3 size at least 470x320: the largest below it
        assertEquals(320, AVCapture.nativeGetPreviewWidth());
        assertEquals(240, AVCapture.nativeGetPreviewHeight());
        Camera.Parameters parameters = camera().getParameters();
        // The view angles are read from the current camera parameters in degrees and returned in
        // radians, so changing the parameters changes the next answer.
        parameters.set("horizontal-view-angle", "60");
        parameters.set("vertical-view-angle", "45");
        camera().setParameters(parameters);
        assertEquals(Math.toRadians(60), AVCapture.nativeGetHorizontalViewAngle(), 1e-6);
        assertEquals(Math.toRadians(45), AVCapture.nativeGetVerticalViewAngle(), 1e-6);
        // With a zoom range of 1 to 1 there is nothing to set, and nativeSetZoom(2) returns 0.
        assertEquals(1.0f, AVCapture.nativeGetMinZoom(), 0);
        assertEquals(1.0f, AVCapture.nativeGetMaxZoom(), 0);
        assertEquals(0, AVCapture.nativeSetZoom(2.0f));
    }

    @Test
    public void devicePositionReopensTheCamera() throws Exception {
        Engine.start();
        AVCapture.nativeSetupAndStartCaptureSession(0);
        // Position 2 reopens with the front camera and 1 with the back; each returns 1 and the
        // session keeps capturing.
        assertEquals(1, AVCapture.nativeSetDevicePosition(2));
        assertEquals(CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, AVCapture.nativeSetDevicePosition(1));
        assertEquals(CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, AVCapture.nativeIsCapturing());

        // a phone with a back camera only
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(CameraInfo.CAMERA_FACING_BACK, new CameraInfo());
        // With no front camera, asking for position 2 returns 0.
        assertEquals(0, AVCapture.nativeSetDevicePosition(2));
    }

    @Test
    public void pictureIsTakenWithTheFlashModeAndBecomesTheCapturedPicture() throws Exception {
        Engine.start();
        AVCapture.nativeSetupAndStartCaptureSession(0);
        // nativeTakePicture(0) sets the flash mode to off before it takes the picture.
        assertEquals(0, AVCapture.nativeTakePicture(0));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());

        // the camera's part: it hands the JPEG to the callback takePicture gave it
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // The JPEG callback that the shadow camera kept from takePicture is read by reflection and
        // called by hand.
        Camera.PictureCallback callback = ReflectionHelpers.getField(camera(), "mJpegCallback");
        camera().stopPreview(); // as a camera does when it takes a picture
        callback.onPictureTaken(jpeg.toByteArray(), camera());
        // The JPEG is decoded into capturedPicture at the 8 by 6 size written above.
        assertEquals(8, AVCapture.capturedPicture.getWidth());
        assertEquals(6, AVCapture.capturedPicture.getHeight());
        assertTrue(shadowOf(camera()).isPreviewing()); // ready for the next picture
    }

    @Test
    public void runningSessionClosesOnPauseAndReopensOnResume() throws Exception {
        ActivityController<AftActivity> activity = Engine.start();
        int texture = AVCapture.nativeSetupAndStartCaptureSession(0);
        Camera camera = camera();
        // Pausing the activity releases the camera and reports not capturing; because a session
        // was running, resuming opens a new Camera.
        activity.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(0, AVCapture.nativeIsCapturing());
        activity.resume();
        assertEquals(1, AVCapture.nativeIsCapturing());
        assertNotSame(camera, camera());

        // After an explicit teardown, pause and resume do not reopen the camera.
        AVCapture.nativeStopAndTearDownCaptureSession(texture);
        activity.pause().resume();
        assertEquals(0, AVCapture.nativeIsCapturing());
    }

    @Test
    public void cameraOpensOnlyWhenClosedAndFailsClosed() throws Exception {
        // Built directly, without AVCapture, to test when the backend opens and closes its camera.
        AVCaptureAPIImpl backend = new AVCaptureAPIImpl(Engine.start().get());
        // stopPreview with nothing open does not throw and leaves the backend not capturing.
        backend.stopPreview();
        assertFalse(backend.isCapturing());
        backend.startPreview(1, 0, null);
        Camera camera = ReflectionHelpers.getField(backend, "camera");
        // resume while a camera is open keeps that same Camera.
        backend.resume();
        assertSame(camera, ReflectionHelpers.getField(backend, "camera"));
        // A second pause on an already closed backend does not throw.
        backend.pause();
        backend.pause();
        assertFalse(backend.isCapturing());

        // When the preview fails, resume releases the camera that threw; the next resume, with the
        // failure off, opens and captures.
        FlakyCamera.fail = true;
        backend.resume();
        FlakyCamera.fail = false;
        assertTrue(FlakyCamera.failed.isReleased());
        backend.resume();
        assertTrue(backend.isCapturing());
        backend.pause();

        // With no camera info left, resume opens nothing and the backend stays not capturing.
        ShadowCamera.clearCameraInfo();
        backend.resume();
        assertFalse(backend.isCapturing());
    }

    @Test
    public void chooseOptimalSizeKeepsTheRatioWithinMax() {
        // The camera serves only to construct Camera.Size objects, which are inner instances.
        Camera camera = Camera.open(0);
        List<Camera.Size> sizes = Arrays.asList(camera.new Size(640, 480), camera.new Size(1920, 1080),
                camera.new Size(1280, 720), camera.new Size(2560, 1440));
        Camera.Size ratio = camera.new Size(1920, 1080);
        // big enough: the smallest
        assertEquals(sizes.get(2), AVCaptureAPIImpl.chooseOptimalSize(sizes, 1280, 720, 1920, 1080, ratio));
        // only smaller: the largest
        assertEquals(sizes.get(1), AVCaptureAPIImpl.chooseOptimalSize(sizes, 2000, 1125, 1920, 1080, ratio));
        // no ratio match: the first choice
        assertEquals(sizes.get(0), AVCaptureAPIImpl.chooseOptimalSize(sizes, 100, 100, 1920, 1080, camera.new Size(1, 1)));
    }
}
