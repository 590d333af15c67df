package com.belritra.camera.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.belritra.camera.SbCameraPreview;
import com.belritra.camera.SbCameraPreviewListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {

    @Test
    public void showsTheBackCameraPreviewAndHandsOnFrames() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);

        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        SbCameraPreview preview = controller.get().mPreview;
        final List<String> heard = new ArrayList<String>();
        final List<RelativeLayout.LayoutParams> resized = new ArrayList<RelativeLayout.LayoutParams>();
        preview.addListener(new SbCameraPreviewListener() {
            public void didOpenCamera() { heard.add("open"); }
            public void didResizePreview(RelativeLayout.LayoutParams params) { resized.add(params); }
            public void didDestroyPreview() { heard.add("destroy"); }
            public boolean onPreviewFrame(byte[] data, Camera camera) { heard.add("frame " + data.length); return false; }
        });

        createSurface(preview);
        Camera camera = ReflectionHelpers.getField(preview, "mCamera");
        ShadowCamera shadowCamera = shadowOf(camera);

        // Robolectric's display is 320x470: of 320x240 and 640x480 only the first fits.
        assertTrue(shadowCamera.isPreviewing());
        assertEquals(320, camera.getParameters().getPreviewSize().width);
        assertEquals(240, camera.getParameters().getPreviewSize().height);
        assertEquals(90, preview.getDisplayOrientation());
        assertEquals(90, shadowCamera.getDisplayOrientation());
        assertTrue(heard.contains("open"));
        assertEquals(1, resized.size());
        assertEquals(preview.getWidth(), resized.get(0).width);
        assertEquals(424, resized.get(0).height);
        assertTrue(hasLogLine("resolution: [320, 240]"));

        byte[] buffer = shadowCamera.getAddedCallbackBuffers().get(0);
        shadowCamera.invokePreviewCallback(buffer);
        assertTrue(heard.contains("frame " + buffer.length));
        assertEquals(2, shadowCamera.getAddedCallbackBuffers().size());
        assertTrue(shadowCamera.getAddedCallbackBuffers().get(1) == buffer);

        controller.pause();
        assertTrue(shadowCamera.isReleased());
    }

    /** Plays the display system's part: the surface is created, and the camera starts on it. */
    static void createSurface(SbCameraPreview preview) throws InterruptedException {
        SurfaceView surfaceView = (SurfaceView) preview.getChildAt(0);
        SurfaceHolder holder = surfaceView.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        while (preview.isCameraBeingStarted()) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean hasLogLine(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BelritraSDK")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }
}
