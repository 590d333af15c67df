package com.belritra.camera;

import android.hardware.Camera;
import android.os.Build;

import java.util.List;

/**
 * Static rules for what the device and its camera can do.
 */
public class SbDeviceProperties {

    /**
     * Camera.setDisplayOrientation exists from API 8 on; before it the preview stays at 0.
     */
    public static boolean canDisplayProperPortraitCameraPreview() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /**
     * Returns {width, height} of the largest supported preview size (taken as landscape) whose
     * width fits the display's long side and whose height fits its short side; {0, 0} if none.
     */
    public static int[] determinePreviewResolutionToUse(Camera camera, int displayWidth, int displayHeight) {
        // Sizes are compared as landscape, so a portrait 800x1280 display takes 1280x720 but not
        // 1920x1080.
        int longSide = Math.max(displayWidth, displayHeight);
        int shortSide = Math.min(displayWidth, displayHeight);
        // {0, 0} stays when no size fits or the camera lists none, so callers get a zero area.
        int[] resolution = new int[]{0, 0};

        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // The area must be strictly larger, so of two sizes with equal area the one listed
                // first is kept.
                if (size.width <= longSide && size.height <= shortSide
                        && size.width * size.height > resolution[0] * resolution[1]) {
                    resolution[0] = size.width;
                    resolution[1] = size.height;
                }
            }
        }
        return resolution;
    }

    /**
     * The highest supported preview frame rate, 0 where the camera lists none.
     */
    public static int determinePreviewFrameRate(Camera camera) {
        int frameRate = 0;
        List<Integer> rates = camera.getParameters().getSupportedPreviewFrameRates();
        if (rates != null) {
            for (Integer rate : rates) {
                frameRate = Math.max(frameRate, rate);
            }
        }
        return frameRate;
    }

    /**
     * False for a null camera, which is never asked for parameters. "on" counts as a torch where
     * "torch" is not listed.
     */
    public static boolean hasTorch(Camera camera) {
        if (camera == null) {
            return false;
        }
        List<String> flashModes = camera.getParameters().getSupportedFlashModes();
        return flashModes != null
                && (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)
                        || flashModes.contains(Camera.Parameters.FLASH_MODE_ON));
    }

    /**
     * Prefers "torch" but returns "on" even when that is not listed either, so check hasTorch
     * first.
     */
    public static String getFlashModeForTorch(Camera camera) {
        List<String> flashModes = camera.getParameters().getSupportedFlashModes();
        if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            return Camera.Parameters.FLASH_MODE_TORCH;
        }
        return Camera.Parameters.FLASH_MODE_ON;
    }

    /**
     * Only on these device models does the flash change when the camera restarts.
     */
    public static boolean shouldRestartCameraOnTorchSwitch() {
        // startsWith covers every model string beginning GT-S5830; GT-I9000 must match exactly.
        return Build.MODEL.startsWith("GT-S5830") ||
               Build.MODEL.equals("GT-I9000");
    }
}
