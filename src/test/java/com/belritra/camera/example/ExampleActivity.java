/*
 * Shows the back camera's preview as the whole screen and logs the byte length of each frame it
 * gets. The camera follows the activity's life: it starts on resume and stops on pause.
 */
package com.belritra.camera.example;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import com.belritra.camera.SbCameraPreview;
import com.belritra.camera.SbCameraPreviewListener;

/**
 * How an app uses the library: the back camera's preview as the content view.
 */
public class ExampleActivity extends Activity {

    SbCameraPreview mPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made once, with the activity; onResume and onPause only start and stop it.
        mPreview = new SbCameraPreview(this, SbCameraPreview.BACK_CAMERA);
        mPreview.addListener(new SbCameraPreviewListener() {
            public void didOpenCamera() { }

            public void didResizePreview(RelativeLayout.LayoutParams params) { }

            public void didDestroyPreview() { }

            public boolean onPreviewFrame(byte[] data, Camera camera) {
                Log.i("Example", "frame of " + data.length + " bytes");
                // Returning true asks for focus on every frame; the preview decides when a focus
                // actually runs.
                return true;
            }
        });
        setContentView(mPreview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPreview.startPreview();
    }

    @Override
    protected void onPause() {
        mPreview.stopPreview();
        super.onPause();
    }
}
