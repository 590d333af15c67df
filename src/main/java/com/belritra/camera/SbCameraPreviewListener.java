package com.belritra.camera;

import android.hardware.Camera;
import android.widget.RelativeLayout;

/**
 * Told by SbCameraPreview what its camera and surface do, and handed each preview frame.
 */
public interface SbCameraPreviewListener {

    /**
     * Called once a camera is open; not called when opening fails on both tries.
     */
    public void didOpenCamera();

    /**
     * Gets the surface's new layout params each time the preview is sized to a camera.
     */
    public void didResizePreview(RelativeLayout.LayoutParams params);

    public void didDestroyPreview();

    /**
     * Returns true when the camera needs to focus.
     */
    public boolean onPreviewFrame(byte[] data, Camera camera);
}
