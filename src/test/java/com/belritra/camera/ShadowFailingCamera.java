package com.belritra.camera;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.concurrent.CountDownLatch;

/**
 * Test-only stand-in for a failing device: its camera opens, turns or previews only after
 * failures, and can be held while it is set up.
 */
@Implements(Camera.class)
public class ShadowFailingCamera extends ShadowCamera {

    /**
     * Static, so shared by every camera and thread. Each failure counts down once, and setUp
     * resets them.
     */
    static int sFailedOpens = 0;
    static int sNullOpens = 0;
    static int sFailedPreviews = 0;
    static int sFailedOrientations = 0;
    /** While set, setting the orientation waits for it. */
    static CountDownLatch sHold = null;
    static Camera sOpened = null;

    @Implementation
    protected static Camera open() {
        // Null opens come before throwing ones when both are set.
        if (sNullOpens > 0) {
            sNullOpens--;
            return null;
        }
        if (sFailedOpens > 0) {
            sFailedOpens--;
            throw new RuntimeException("Fail to connect to camera service");
        }
        // Kept so tests can check the camera opened last, even after the preview has dropped it.
        sOpened = ShadowCamera.open();
        return sOpened;
    }

    @Implementation
    protected void startPreview() {
        if (sFailedPreviews > 0) {
            sFailedPreviews--;
            throw new RuntimeException("startPreview failed");
        }
        super.startPreview();
    }

    @Implementation
    protected void setDisplayOrientation(int degrees) {
        // Spins on the calling thread, here the camera start's, until the test counts the latch
        // down.
        while (sHold != null && sHold.getCount() > 0) {
            Thread.yield();
        }
        // Checked after the hold, so a held call can still fail.
        if (sFailedOrientations > 0) {
            sFailedOrientations--;
            throw new RuntimeException("setDisplayOrientation failed");
        }
        super.setDisplayOrientation(degrees);
    }
}
