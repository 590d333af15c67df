/*
 * Exercises SbCameraPreview inside an Activity under Robolectric. The tests cover starting on a
 * created surface, handing frames to listeners and asking for focus, switching cameras, zoom and
 * torch, failures while opening or starting, and how the surface is sized. PreviewHost plays the
 * surface and camera side. ShadowFailingCamera is enabled per test through @Config and makes open,
 * startPreview or setDisplayOrientation fail, return null or wait a set number of times.
 */
package com.belritra.camera;

import static com.belritra.camera.PreviewHost.addCamera;
import static com.belritra.camera.PreviewHost.awaitCamera;
import static com.belritra.camera.PreviewHost.camera;
import static com.belritra.camera.PreviewHost.createSurface;
import static com.belritra.camera.PreviewHost.logged;
import static com.belritra.camera.PreviewHost.parametersOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.belritra.camera.PreviewHost.RecordingListener;
import com.belritra.camera.focus.SbFocusStrategy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SbCameraPreviewTest {

    /**
     * A fresh instance for each test, since JUnit builds the class anew per test; newPreview adds
     * it to every preview.
     */
    private final RecordingListener mListener = new RecordingListener();

    @Before
    public void setUp() {
        // Camera 0 faces back in every test; tests that need a front camera add camera 1
        // themselves.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // These counters and the hold are static and outlive a test, so each test resets them and
        // starts with no failures.
        ShadowFailingCamera.sFailedOpens = 0;
        ShadowFailingCamera.sNullOpens = 0;
        ShadowFailingCamera.sFailedPreviews = 0;
        ShadowFailingCamera.sFailedOrientations = 0;
        ShadowFailingCamera.sHold = null;
    }

    /** A preview as an app adds it: the content view of an Activity, with mListener. */
    private SbCameraPreview newPreview(int cameraPosition) {
        // setupActivity takes the Activity through create, start and resume, so the preview is
        // attached to a live window.
        Activity activity = Robolectric.setupActivity(Activity.class);
        SbCameraPreview preview = new SbCameraPreview(activity, cameraPosition);
        preview.addListener(mListener);
        activity.setContentView(preview);
        return preview;
    }

    private SbCameraPreview startedPreview() throws InterruptedException {
        SbCameraPreview preview = newPreview(SbCameraPreview.BACK_CAMERA);
        // startPreview comes before the surface; the camera opens once createSurface reports the
        // surface, and createSurface waits for that start to end.
        preview.startPreview();
        createSurface(preview);
        return preview;
    }

    /** Sends frames; true when any of them made the preview ask the camera to focus. */
    private static boolean framesAskForFocus(SbCameraPreview preview, int frames) {
        Camera camera = camera(preview);
        boolean asked = false;
        for (int i = 0; i < frames; i++) {
            shadowOf(camera).invokePreviewCallback(new byte[16]);
            asked |= shadowOf(camera).hasRequestedAutoFocus();
            // Forgets the request on the shadow only: for the preview the focus still runs.
            camera.cancelAutoFocus();
        }
        return asked;
    }

    @Test
    public void framesReachEveryListenerAndFocusIsAskedAtMostOnceAWhile() throws Exception {
        SbCameraPreview preview = startedPreview();
        RecordingListener second = new RecordingListener();
        preview.addListener(second);
        // From here every frame of mListener asks for focus; second never asks, so one asking
        // listener is enough.
        mListener.needsFocus = true;

        // Frame 1 gets a focus; frames 2 to 15 get none, because that focus has not yet come back
        // through onAutoFocus.
        assertTrue(framesAskForFocus(preview, 1));
        assertEquals(1, mListener.frames);
        assertEquals(1, second.frames);
        assertFalse("not while the focus runs", framesAskForFocus(preview, 14));

        // onAutoFocus ends the running focus. On frame 16 no listener asks; on frame 17 mListener
        // asks again and a focus is started.
        preview.onAutoFocus(true, camera(preview));
        mListener.needsFocus = false;
        assertFalse("not unless a listener asks", framesAskForFocus(preview, 1));
        mListener.needsFocus = true;
        assertTrue(framesAskForFocus(preview, 1));

        preview.onAutoFocus(true, camera(preview));
        // The last focus was at frame 17, so frames 18 to 29 are at most 12 frames later; frame
        // 30, the 13th, is the first to get one.
        assertFalse("not within 12 frames", framesAskForFocus(preview, 12));
        assertTrue(framesAskForFocus(preview, 1));

        preview.onAutoFocus(true, camera(preview));
        preview.setAutoFocusEnabled(false);
        // With auto focus off, none of frames 31 to 50 gets a focus; second saw all 1 + 14 + 1 + 1
        // + 12 + 1 + 20 = 50 frames.
        assertFalse(framesAskForFocus(preview, 20));
        assertEquals(50, second.frames);
    }

    @Test
    public void theGivenFocusStrategyIsAskedAndANullOneIgnored() throws Exception {
        final List<Long> asked = new ArrayList<Long>();
        SbCameraPreview preview = newPreview(SbCameraPreview.BACK_CAMERA);
        // This strategy never asks for focus but records each frame number it is shown.
        preview.setFocusStrategy(new SbFocusStrategy() {
            public void reset() { }
            public String getFocusMode(Camera camera) { return null; }
            public boolean shouldAutoFocus(long frameNumber, boolean needsFocus) {
                asked.add(frameNumber);
                return false;
            }
            public boolean shouldManuallyFocus(Camera camera) { return true; }
        });
        // A null strategy is ignored, so the recording one stays in place.
        preview.setFocusStrategy(null);
        preview.startPreview();
        createSurface(preview);

        assertFalse(framesAskForFocus(preview, 2));
        assertEquals(2, asked.size());
        // Frame numbers start at 1, so the second frame is passed as 2.
        assertEquals(Long.valueOf(2), asked.get(1));
    }

    @Test
    public void switchesToTheFrontCameraAndBack() throws Exception {
        // Camera 1 faces front and gains a 432x240 preview size, which gives a taller surface than
        // the back camera's.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        shadowOf(parametersOf(1)).addSupportedPreviewSize(432, 240);
        SbCameraPreview preview = startedPreview();
        Camera back = camera(preview);

        // Asking for the position already in use changes nothing and returns false.
        assertFalse(preview.changeCamera(SbCameraPreview.BACK_CAMERA));
        assertTrue(preview.switchCamera());
        // The switch restarts the camera on the start thread, so the test waits before it checks.
        awaitCamera(preview);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(SbCameraPreview.FRONT_CAMERA, preview.getCameraPosition());
        assertTrue(shadowOf(back).isReleased());
        assertTrue(shadowOf(camera(preview)).isPreviewing());
        // Its wider 432x240 preview in the 320-wide view: 432 * 320 / 240 = 576.
        assertEquals(2, mListener.resized.size());
        assertEquals(576, mListener.resized.get(1).height);
        assertEquals(576, preview.getChildAt(0).getLayoutParams().height);

        // A second switch goes back to camera 0.
        assertTrue(preview.switchCamera());
        awaitCamera(preview);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void withoutAFrontCameraTheBackOneStays() throws Exception {
        SbCameraPreview preview = startedPreview();
        Camera back = camera(preview);

        // Only camera 0 is registered, so the front position is unsupported and the change is
        // refused without touching the running camera.
        assertFalse(preview.supportsCamera(SbCameraPreview.FRONT_CAMERA));
        assertFalse(preview.changeCamera(SbCameraPreview.FRONT_CAMERA));
        assertSame(back, camera(preview));
        assertEquals(SbCameraPreview.BACK_CAMERA, preview.getCameraPosition());
    }

    @Test
    public void zoomIsRelativeBeforeTheStartAndHeldAtTheMaximum() throws Exception {
        Camera.Parameters parameters = parametersOf(0);
        // Zoom is enabled on camera 0's shadow parameters, with a maximum index of 30.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", 30);
        SbCameraPreview preview = newPreview(SbCameraPreview.BACK_CAMERA);
        // This is set before any camera exists: 0.5 of the maximum 30 gives zoom index 15 once the
        // camera starts.
        preview.setZoom(0.5f);
        preview.startPreview();
        createSurface(preview);
        assertEquals(15, camera(preview).getParameters().getZoom());

        // This is set on the running camera: 100 lies past the maximum, so the index is held at
        // 30.
        preview.setZoom(100);
        assertEquals(30, camera(preview).getParameters().getZoom());
    }

    @Test
    public void torchSwitchesOnARunningCamera() throws Exception {
        // Torch is among the listed flash modes, so hasTorch is true and getFlashModeForTorch
        // picks torch.
        parametersOf(0).set("flash-mode-values", "off,on,torch");
        SbCameraPreview preview = startedPreview();
        Camera camera = camera(preview);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        preview.setTorchEnabled(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        preview.setTorchEnabled(false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        // The model is not one that needs a restart, so the same camera object changes mode in
        // place.
        assertSame(camera, camera(preview));
    }

    @Test
    public void torchRestartsTheCameraOnModelsThatNeedIt() throws Exception {
        // GT-I9000 is one of the models for which SbDeviceProperties asks for a camera restart on
        // a torch switch.
        ShadowBuild.setModel("GT-I9000");
        parametersOf(0).set("flash-mode-values", "off,on,torch");
        SbCameraPreview preview = startedPreview();
        Camera first = camera(preview);

        preview.setTorchEnabled(true);
        awaitCamera(preview);
        Camera second = camera(preview);
        assertNotSame(first, second);
        assertTrue(shadowOf(first).isReleased());
        assertTrue(shadowOf(second).isPreviewing());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, second.getParameters().getFlashMode());
        // No torch change is still pending once the restart has ended.
        assertFalse(preview.isTorchBeingSet());
    }

    @Test
    @Config(shadows = ShadowFailingCamera.class)
    public void torchSetWhileTheCameraIsSetUpIsLeftToThatSetUp() throws Exception {
        ShadowBuild.setModel("GT-I9000");
        parametersOf(0).set("flash-mode-values", "off,on,torch");
        // The hold keeps the first start blocked inside setDisplayOrientation, after the camera is
        // opened and assigned but before its set-up ends.
        ShadowFailingCamera.sHold = new CountDownLatch(1);
        SbCameraPreview preview = newPreview(SbCameraPreview.BACK_CAMERA);
        preview.startPreview();
        // surfaceCreated is called directly, because createSurface would wait for a start that the
        // hold keeps from ending.
        preview.surfaceCreated(((SurfaceView) preview.getChildAt(0)).getHolder());
        while (camera(preview) == null) {
            Thread.sleep(10);
        }

        // Torch is asked for while that start is held; the set-up already under way applies it,
        // and the camera is not restarted.
        preview.setTorchEnabled(true);
        ShadowFailingCamera.sHold.countDown();
        awaitCamera(preview);
        // sOpened is the camera from the last open, so the same object here means there was no
        // second open.
        assertSame(ShadowFailingCamera.sOpened, camera(preview));
        assertTrue(shadowOf(camera(preview)).isPreviewing());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(preview).getParameters().getFlashMode());
    }

    @Test
    @Config(shadows = ShadowFailingCamera.class)
    public void theStartEndsWhenTheCameraFailsWhileWaitedForOrTurned() throws Exception {
        // The first open returns null, the second throws and the third succeeds; one start gets
        // past both, and its waiting dialog is closed by the end.
        ShadowFailingCamera.sNullOpens = 1;
        ShadowFailingCamera.sFailedOpens = 1;
        SbCameraPreview preview = startedPreview();
        assertTrue(shadowOf(camera(preview)).isPreviewing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        preview.stopPreview();
        // Each open now succeeds, but turning the camera fails once.
        ShadowFailingCamera.sFailedOrientations = 1;
        preview.startPreview();
        awaitCamera(preview);
        // That failure ends the start with no camera held, and the opened camera is released.
        assertNull(camera(preview));
        assertTrue(shadowOf(ShadowFailingCamera.sOpened).isReleased());
    }

    @Test
    @Config(shadows = ShadowFailingCamera.class)
    public void aCameraThatCannotBeOpenedTwiceIsShownAsAnError() throws Exception {
        // Both opens throw, so the preview gives up after its second try.
        ShadowFailingCamera.sFailedOpens = 2;
        SbCameraPreview preview = startedPreview();

        assertNull(camera(preview));
        assertEquals(0, mListener.opened);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Camera Error", dialog.getTitle());
        assertEquals("The device failed to give access to the camera.", dialog.getMessage());
        // The second failure is logged through BelritraSDKDiagnostics.addException as a warning
        // carrying the exception.
        ShadowLog.LogItem warning = logged("failed to open camera again.");
        assertEquals(Log.WARN, warning.type);
        assertNotNull(warning.throwable);
    }

    @Test
    @Config(shadows = ShadowFailingCamera.class)
    public void aPreviewThatCannotStartTwiceIsShownAndItsCameraReleased() throws Exception {
        // The camera opens, but its preview fails on both tries.
        ShadowFailingCamera.sFailedPreviews = 2;
        SbCameraPreview preview = startedPreview();

        assertNull(camera(preview));
        assertTrue(shadowOf(ShadowFailingCamera.sOpened).isReleased());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The camera failed to start the preview.", shadowOf(dialog).getMessage());
    }

    @Test
    @Config(shadows = ShadowFailingCamera.class)
    public void aCameraNotThereYetIsWaitedFor() throws Exception {
        // After one null open, the preview shows a waiting dialog, tries again and starts; the
        // dialog is closed by then.
        ShadowFailingCamera.sNullOpens = 1;
        SbCameraPreview preview = startedPreview();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        assertEquals("Waiting for Camera", shadowOf(dialog).getTitle());
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(camera(preview)).isPreviewing());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeDisplayTurnedBy90DegreesGetsItsOrientationAndSurfaceSize() throws Exception {
        // The display is turned by 270 degrees on top of the landscape qualifier.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        SbCameraPreview preview = startedPreview();

        // The test expects 180 for this rotation with a back camera whose CameraInfo orientation
        // is the default 0.
        assertEquals(180, preview.getDisplayOrientation());
        assertEquals(1, mListener.resized.size());
        // A 320x240 preview in a 272-high view: 320 * 272 / 240 = 362, down to a multiple of 8.
        assertEquals(272, mListener.resized.get(0).height);
        assertEquals(360, mListener.resized.get(0).width);
    }

    @Test
    public void dontAdjustSubviewDimensionsKeepsTheFullSizeSurface() throws Exception {
        SbCameraPreview preview = newPreview(SbCameraPreview.BACK_CAMERA);
        // Called before the start, so neither the listener nor the surface's layout sees a resize.
        preview.dontAdjustSubviewDimensions();
        preview.startPreview();
        createSurface(preview);

        assertEquals(0, mListener.resized.size());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, preview.getChildAt(0).getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, preview.getChildAt(0).getLayoutParams().height);
    }
}
