/*
 * Contract for choosing a camera focus mode and deciding when autofocus or manual focus should
 * run.
 */
package com.belritra.camera.focus;

import android.hardware.Camera;

public interface SbFocusStrategy {

    public void reset();

    public String getFocusMode(Camera camera);

    public boolean shouldAutoFocus(long frameNumber, boolean needsFocus);

    public boolean shouldManuallyFocus(Camera camera);
}
