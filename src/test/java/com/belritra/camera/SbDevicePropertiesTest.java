/*
 * Checks SbDeviceProperties against preview sizes and flash modes written straight into a
 * Robolectric camera's parameters: which size fits a display, and which flash mode serves as
 * torch.
 */
package com.belritra.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SbDevicePropertiesTest {

    private final Camera mCamera = Camera.open();

    @Test
    public void picksTheLargestPreviewSizeThatFitsTheDisplay() {
        mCamera.getParameters().set("preview-size-values", "176x144,1280x720,800x800,1920x1080,640x480");
        // An 800x1280 display gives long side 1280 and short side 800. 1920x1080 is too wide, and
        // 1280x720 (921600 pixels) beats 800x800 (640000 pixels).
        assertArrayEquals(new int[]{1280, 720}, SbDeviceProperties.determinePreviewResolutionToUse(mCamera, 800, 1280));
        // At 1000x1000, 1280x720 is too wide, which leaves 800x800 as the largest size.
        assertArrayEquals(new int[]{800, 800}, SbDeviceProperties.determinePreviewResolutionToUse(mCamera, 1000, 1000));
        // Nothing fits 100x100, not even 176x144, so the result stays {0, 0}.
        assertArrayEquals(new int[]{0, 0}, SbDeviceProperties.determinePreviewResolutionToUse(mCamera, 100, 100));
    }

    @Test
    public void torchModeIsTorchWhereSupportedElseOn() {
        // A null camera has no torch; "on" alone counts as one, but "torch" is chosen whenever it
        // is listed.
        assertFalse(SbDeviceProperties.hasTorch(null));
        mCamera.getParameters().set("flash-mode-values", "off");
        assertFalse(SbDeviceProperties.hasTorch(mCamera));
        mCamera.getParameters().set("flash-mode-values", "off,on");
        assertTrue(SbDeviceProperties.hasTorch(mCamera));
        assertEquals(Camera.Parameters.FLASH_MODE_ON, SbDeviceProperties.getFlashModeForTorch(mCamera));
        mCamera.getParameters().set("flash-mode-values", "off,torch");
        assertTrue(SbDeviceProperties.hasTorch(mCamera));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, SbDeviceProperties.getFlashModeForTorch(mCamera));
    }
}
