/*
 * Plays the device's side for SbCameraPreview in Robolectric tests. It registers cameras with
 * ShadowCamera, fires the surface callbacks, waits for the camera start to end, and reads back the
 * preview's camera and its log lines. Tests call createSurface after startPreview, or awaitCamera
 * after anything that restarts the camera, before they assert.
 */
package com.belritra.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Plays the device's and the display system's parts for a preview under test. */
public class PreviewHost {

    /**
     * ShadowCamera reports only the cameras added here, so a test that adds no front camera has
     * none.
     */
    public static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** ShadowCamera keeps one parameters object per camera id; the preview's camera gets it. */
    public static Camera.Parameters parametersOf(int id) {
        return Camera.open(id).getParameters();
    }

    /** The surface is created, and the camera starts on it. */
    public static void createSurface(SbCameraPreview preview) throws InterruptedException {
        SurfaceView surfaceView = (SurfaceView) preview.getChildAt(0);
        SurfaceHolder holder = surfaceView.getHolder();
        // Every callback registered on the fake holder is called with the view's holder, the
        // preview's own callback among them.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        awaitCamera(preview);
    }

    public static void awaitCamera(SbCameraPreview preview) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        // The start runs on another thread, so this polls every 10 ms and fails the test after 30
        // seconds.
        while (preview.isCameraBeingStarted()) {
            assertTrue("the camera start never ends", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        // Then runs what is queued on the main looper, so work the start handed to the UI thread
        // has run before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Camera camera(SbCameraPreview preview) {
        // Read by reflection; null while the preview holds no camera.
        return ReflectionHelpers.getField(preview, "mCamera");
    }

    /** The diagnostics' log line with this message, or null. */
    public static ShadowLog.LogItem logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BelritraSDK")) {
            if (item.msg.equals(message)) {
                return item;
            }
        }
        return null;
    }

    public static class RecordingListener implements SbCameraPreviewListener {
        public int opened = 0;
        public int destroyed = 0;
        public int frames = 0;
        public boolean needsFocus = false;
        public final List<RelativeLayout.LayoutParams> resized = new ArrayList<RelativeLayout.LayoutParams>();

        public void didOpenCamera() { opened++; }

        public void didResizePreview(RelativeLayout.LayoutParams params) { resized.add(params); }

        public void didDestroyPreview() { destroyed++; }

        public boolean onPreviewFrame(byte[] data, Camera camera) {
            frames++;
            return needsFocus;
        }
    }
}
