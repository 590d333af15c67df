/*
 * Checks SbLegacyFocusStrategy's two choices on a Robolectric camera: which focus mode to set,
 * from the modes the camera lists and the device model, and on which frames to ask for auto focus.
 */
package com.belritra.camera.focus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SbLegacyFocusStrategyTest {

    private final SbLegacyFocusStrategy mStrategy = new SbLegacyFocusStrategy();
    private final Camera mCamera = Camera.open();

    private void supports(String focusModes) {
        // The strategy reads the camera's focus modes from this parameter.
        mCamera.getParameters().set("focus-mode-values", focusModes);
    }

    @Test
    public void continuousModesOnlyOnTheirModelsAndManualFocusOnlyWithoutThem() {
        supports("auto,macro,continuous-video,continuous-picture");
        // On a model the test has not set, the continuous modes are passed over: macro is chosen,
        // and focus is done by hand.
        assertEquals(Camera.Parameters.FOCUS_MODE_MACRO, mStrategy.getFocusMode(mCamera));
        assertTrue(mStrategy.shouldManuallyFocus(mCamera));

        // On this model a continuous mode wins, picture before video, and no manual focus is
        // needed.
        ShadowBuild.setModel("HTC One X");
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, mStrategy.getFocusMode(mCamera));
        assertFalse(mStrategy.shouldManuallyFocus(mCamera));
        supports("auto,macro,continuous-video");
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, mStrategy.getFocusMode(mCamera));
        assertFalse(mStrategy.shouldManuallyFocus(mCamera));
        // Without continuous modes it falls back to auto, then to null when only fixed is listed;
        // manual focus is needed again in both cases.
        supports("fixed,auto");
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, mStrategy.getFocusMode(mCamera));
        assertTrue(mStrategy.shouldManuallyFocus(mCamera));
        supports("fixed");
        assertNull(mStrategy.getFocusMode(mCamera));
        assertTrue(mStrategy.shouldManuallyFocus(mCamera));
    }

    @Test
    public void focusesFirstThenOnlyWhenNeededAndMoreThan12FramesLater() {
        // The first call after start or reset focuses whatever the need. The gap then counts as if
        // from frame 0, not from that first focus, so 12 is refused and 13 accepted.
        assertTrue("first after start", mStrategy.shouldAutoFocus(3, false));
        assertFalse(mStrategy.shouldAutoFocus(12, true));
        assertFalse("not needed", mStrategy.shouldAutoFocus(13, false));
        assertTrue(mStrategy.shouldAutoFocus(13, true));
        // After the focus at 13, frame 25 is 12 later and refused; frame 26 is 13 later and
        // accepted.
        assertFalse(mStrategy.shouldAutoFocus(25, true));
        assertTrue(mStrategy.shouldAutoFocus(26, true));

        mStrategy.reset();
        assertTrue("first after reset", mStrategy.shouldAutoFocus(27, false));
        // After reset the gap again counts from 0, so 28 is accepted just one frame after 27.
        assertTrue(mStrategy.shouldAutoFocus(28, true));
    }
}
