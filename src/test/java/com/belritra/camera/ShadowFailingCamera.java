package com.belritra.camera;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** Test-only stand-in for a failing device: its camera opens or previews only after failures. */
@Implements(Camera.class)
public class ShadowFailingCamera extends ShadowCamera {

    static int sFailedOpens = 0;
    static int sNullOpens = 0;
    static int sFailedPreviews = 0;
    static Camera sOpened = null;

    @Implementation
    protected static Camera open() {
        if (sFailedOpens > 0) {
            sFailedOpens--;
            throw new RuntimeException("Fail to connect to camera service");
        }
        if (sNullOpens > 0) {
            sNullOpens--;
            return null;
        }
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
}
