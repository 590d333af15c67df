/*
 * Chooses a focus mode for the android.hardware.Camera API and paces autofocus by frame count.
 * Continuous modes are preferred only on device models matched by shouldUseAlternateFocusMode;
 * otherwise macro is tried before auto. shouldManuallyFocus repeats the same continuous-mode
 * tests, so it reports true exactly when getFocusMode picks no continuous mode. shouldAutoFocus
 * keeps per-session frame state, which reset clears.
 */
package com.belritra.camera.focus;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;

import java.util.List;

public class SbLegacyFocusStrategy implements SbFocusStrategy {

	/**
	 * Frame of the last gap-triggered focus; the first focus after reset leaves it at 0, so gaps
	 * are measured from frame 0 until then.
	 */
	private long mLastAutoFocusFrame = 0;

	private boolean mDidFocusSinceCameraStart = false;

	/**
	 * The frame gap must be strictly greater than this value.
	 */
	private static final int AUTOFOCUS_FRAME_TRIGGER_THRESHOLD = 12;

	@Override
	public void reset() {
        // Clearing both fields makes the next shouldAutoFocus call return true whatever its
        // arguments.
        mLastAutoFocusFrame = 0;
        mDidFocusSinceCameraStart = false;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public String getFocusMode(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        List<String> supportedFocusModes = parameters.getSupportedFocusModes();

        // Stays null when none of the four modes is supported, and null is then returned.
        String focusMode = null;

        // Change the focus mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                shouldUseAlternateFocusMode() &&
                supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD &&
                shouldUseAlternateFocusMode() &&
                supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
            focusMode = Camera.Parameters.FOCUS_MODE_MACRO;
        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
        }

        return focusMode;
	}

	@Override
	public boolean shouldAutoFocus(long frameNumber, boolean needsFocus) {
        if (!mDidFocusSinceCameraStart) {
            // Auto focus after camera start
            mDidFocusSinceCameraStart = true;
            return true;
        } else {
            // Auto focus after x frames
            long framesFromLastFocus = frameNumber - mLastAutoFocusFrame;

            // Only refocus when focus is needed and enough frames have passed since the last one.
            if (mDidFocusSinceCameraStart &&
                    (needsFocus && framesFromLastFocus > AUTOFOCUS_FRAME_TRIGGER_THRESHOLD)) {
                // Example: last focus at 0, frame 12 gives gap 12 and is refused, frame 13
                // focuses; the next refocus then needs frame 26 or later.
                mLastAutoFocusFrame = frameNumber;
                return true;
            }
        }

        return false;
	}

	@Override
	public boolean shouldManuallyFocus(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		List<String> supportedFocusModes = parameters.getSupportedFocusModes();
		// These two tests must stay in step with getFocusMode, or manual focus will run alongside
		// a continuous mode.
		return !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
				shouldUseAlternateFocusMode() &&
				supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) &&
			   !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD &&
				shouldUseAlternateFocusMode() &&
				supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO));
	}

    private boolean shouldUseAlternateFocusMode() {
        // Matches model names by substring, prefix or exact equality.
        return Build.MODEL.contains("HTC One") ||
               Build.MODEL.startsWith("HTC_PN071") ||
               Build.MODEL.equals("SAMSUNG-SGH-I547");
    }
}
