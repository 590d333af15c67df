/*
 * Runs ExampleActivity under Robolectric with a back camera registered, then plays the surface's
 * creation, so each test begins with the camera previewing. The recording listener is added after
 * the activity is set up and still hears of the open, because the camera opens only when the
 * surface arrives. The tests check size, orientation, frame hand-off and buffer reuse, release on
 * pause, and release and reopening around a destroyed surface.
 */
package com.belritra.camera.example;

import static com.belritra.camera.PreviewHost.addCamera;
import static com.belritra.camera.PreviewHost.camera;
import static com.belritra.camera.PreviewHost.createSurface;
import static com.belritra.camera.PreviewHost.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belritra.camera.PreviewHost.RecordingListener;
import com.belritra.camera.SbCameraPreview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {

    private ActivityController<ExampleActivity> mController;
    private SbCameraPreview mPreview;
    private RecordingListener mListener = new RecordingListener();

    @Before
    public void startExample() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // setup() creates, starts and resumes the activity, so its onResume has already called
        // startPreview.
        mController = Robolectric.buildActivity(ExampleActivity.class).setup();
        mPreview = mController.get().mPreview;
        mPreview.addListener(mListener);
        // The surface's creation opens the camera, and this call waits for that start to end.
        createSurface(mPreview);
    }

    @Test
    public void showsTheBackCameraPreviewAndHandsOnFrames() {
        Camera camera = camera(mPreview);
        ShadowCamera shadowCamera = shadowOf(camera);

        // Robolectric's display is 320x470: of 320x240 and 640x480 only the first fits.
        assertTrue(shadowCamera.isPreviewing());
        assertEquals(320, camera.getParameters().getPreviewSize().width);
        assertEquals(240, camera.getParameters().getPreviewSize().height);
        // The display is portrait, so the preview is turned 90 degrees, on the preview and on the
        // camera itself.
        assertEquals(90, mPreview.getDisplayOrientation());
        assertEquals(90, shadowCamera.getDisplayOrientation());
        assertEquals(1, mListener.opened);
        assertEquals(1, mListener.resized.size());
        assertEquals(mPreview.getWidth(), mListener.resized.get(0).width);
        // The 320x240 preview stands on its side in the 320-wide view: 320 * 320 / 240 = 426,
        // which comes down to 424, a multiple of 8.
        assertEquals(424, mListener.resized.get(0).height);
        assertNotNull(logged("resolution: [320, 240]"));

        // The preview has added a callback buffer, and the frame is delivered in it.
        byte[] buffer = shadowCamera.getAddedCallbackBuffers().get(0);
        shadowCamera.invokePreviewCallback(buffer);
        assertEquals(1, mListener.frames);
        // After the frame the same buffer is added again, so the shadow's list of added buffers
        // holds it twice.
        assertEquals(2, shadowCamera.getAddedCallbackBuffers().size());
        assertSame(buffer, shadowCamera.getAddedCallbackBuffers().get(1));

        // Pausing runs onPause, which stops the preview and releases the camera.
        mController.pause();
        assertTrue(shadowCamera.isReleased());
    }

    @Test
    public void destroyedSurfaceReleasesTheCameraUntilItComesBack() throws Exception {
        Camera first = camera(mPreview);
        SurfaceView surfaceView = (SurfaceView) mPreview.getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            // Destroying the surface also tells the listeners, on top of releasing the camera.
            callback.surfaceDestroyed(surfaceView.getHolder());
        }
        assertTrue(shadowOf(first).isReleased());
        assertNull(camera(mPreview));
        assertEquals(1, mListener.destroyed);

        // Both steps are needed again, startPreview and then a new surface, and a new camera
        // object is opened.
        mPreview.startPreview();
        createSurface(mPreview);
        assertNotSame(first, camera(mPreview));
        assertTrue(shadowOf(camera(mPreview)).isPreviewing());
    }
}
