/*
 * GL surface for the game, whose renderer sends each advanced frame to AftActivity and reports
 * surface size, rotation, density, screen size class and context preservation to native code.
 */
package com.dorrovo.aft;

import android.content.Context;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;

import com.dorrovo.v3x.AppActivity;
import com.dorrovo.v3x.GLESRenderer;
import com.dorrovo.v3x.GLESSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class AftSurfaceView extends GLESSurfaceView {

    boolean drawEnabled = true;
    @Override
    public GLSurfaceView.Renderer createRenderer() {
            return newRenderer();
    }

    public AftSurfaceView(Context context) {
        // The event listener is AftActivity.instance, so that field must be set before the view is
        // constructed.
        super((SurfaceEventListener) AftActivity.instance, context, true, 16, 0, false);
    }

    @Override
    public int getAppNotification() {
        return 0;
    }

    public Renderer newRenderer() {
        return new Renderer();
    }

    private static class Renderer extends GLESRenderer {
        @Override
        public void onDrawFrame(GL10 gl) {
            // The activity is told about a frame only when advanceFrame reports that one was
            // drawn, and it gets the renderer's frame count.
            if (advanceFrame(gl)) {
                getActivity().onDrawFrame(frameCount);
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // Save screen info
            int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
            // Native code gets the new size, rotation and density before the superclass handles
            // the change.
            rlxApplication.onSurfaceChanged(width, height, rotation, getActivity().getResources().getDisplayMetrics().densityDpi);
            super.onSurfaceChanged(gl, width, height);

            // Until the surface view is ready, the scale fields hold the raw pixel size.
            if (!GLESSurfaceView.ready) {
                widthScale = width;
                heightScale = height;
            }
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            super.onSurfaceCreated(gl, config);
            // Pass the screen size class and the contextPreserved flag to native code
            AppActivity.native_onSurfaceCreated((0x00020000 | ((getActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) << 8)) | (!GLESSurfaceView.instance.contextPreserved ? 0 : 1));
            // From here on, onAppPaused and onAppResumed forward to native code.
            rlxApplication.setValid();
        }

        public AftActivity getActivity() {
            return (AftActivity) AppActivity.instance;
        }
    }
}
