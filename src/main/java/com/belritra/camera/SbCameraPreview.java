/*
 * Shows a live camera preview inside a RelativeLayout and hands each preview frame to registered
 * listeners. startPreview works only once the surface exists, and it starts a background
 * CameraInitThread. That thread opens the camera with retries, picks the display orientation, and
 * sets the preview size, torch, focus and zoom. It then registers one reusable frame buffer and
 * starts the preview. The init thread does no UI work itself: it posts progress and error dialogs,
 * and resizing the surface to the preview's aspect ratio, to a static Handler with the view as the
 * message object. stopPreview, surfaceDestroyed and torch restarts release the camera, and
 * stopPreview first waits for any running init thread to finish.
 */
package com.belritra.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.mirasense.scanditsdk.BelritraSDKDiagnostics;
import com.belritra.camera.focus.SbFocusStrategy;
import com.belritra.camera.focus.SbLegacyFocusStrategy;

import java.util.ArrayList;

/**
 * Acts as its own surface, autofocus and preview callback, so the platform reports surface
 * lifecycle, focus completion and each frame straight to this instance.
 */
public class SbCameraPreview extends RelativeLayout implements SurfaceHolder.Callback, Camera.AutoFocusCallback, Camera.PreviewCallback {

    /**
     * One frame buffer, sized in initCamera. On API 8+ it is handed back to the camera after every
     * frame, so only this single buffer is ever queued.
     */
    private byte[] mPreviewBuffer;
    /**
     * Non-null while an init thread runs. startPreview checks it to avoid starting a second
     * thread, and the thread clears it in its finally block.
     */
    private CameraInitThread mCameraInitThread = null;
    /**
     * Volatile because the init thread writes it while stopPreview polls it from another thread.
     * True means no init is pending; startPreview sets it false before starting the thread.
     */
    private volatile boolean mInitThreadFinished = true;
    private boolean mSurfaceCreated = false;
    /**
     * Set when startPreview is called before the surface exists, so that surfaceCreated can start
     * the preview later. Nothing here clears it, so every later surfaceCreated also calls
     * startPreview.
     */
    private boolean mStartPreviewOnSurfaceCreated = false;
    /**
     * Makes adjustSubviewDimensions run once per preview size. initCamera resets it to
     * mKeepSubviewDimensions whenever the size changes.
     */
    private boolean mAdjustedSubviewDimensions = false;
    private boolean mKeepSubviewDimensions = false;
    private Camera mCamera = null;
    /**
     * True from an autoFocus request until onAutoFocus, so autoFocusIfNeeded never issues
     * overlapping focus requests.
     */
    private boolean mAutoFocusing = false;
    /**
     * Degrees passed to Camera.setDisplayOrientation; the init thread only ever picks 0, 90, 180
     * or 270.
     */
    private int mDisplayOrientation = 0;
    private boolean mTorchOn = false;
    /**
     * True while setTorchEnabled is applying a change. The parameter path clears it at once; after
     * a camera restart, initCamera clears it once the preview runs.
     */
    private boolean mSetTorchActive = false;
    private boolean mEnableAutoFocus = true;
    /**
     * Zoom is held either as a fraction of mMaxZoom here or as an absolute step in mZoom, and each
     * setZoom overload clears the other. mMaxZoom is read in initCamera and stays 0 until a
     * zoom-capable camera has been set up.
     */
    private float mRelativeZoom = 0f;
    private int mZoom = 0;
    private int mMaxZoom = 0;
    /**
     * Message codes for mHandler: show or hide the wait dialog, report an open failure, resize the
     * surface, and report a preview failure.
     */
    private static final int SHOW = 1;
    private static final int HIDE = 2;
    private static final int FAILED = 3;
    private static final int ADJUST = 4;
    private static final int FAILED_PREVIEW = 5;
    /**
     * Static, so all instances share one wait dialog; SHOW creates it only when none is showing.
     */
    private static ProgressDialog mProgressDialog = null;

    /**
     * Frame counter passed to the focus strategy.
     */
    private long mFrame = 0L;

    /**
     * Values for the camera position arguments. supportsCamera and openCamera treat any value
     * other than FRONT_CAMERA as the back camera.
     */
    public static final int FRONT_CAMERA = 1;
    public static final int BACK_CAMERA = 0;

    /**
     * Requested side. openCamera overwrites it with the side it actually opened, so it can differ
     * from what the caller asked for.
     */
    private int mCameraFacingPreference;

    @SuppressLint("HandlerLeak")
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            SbCameraPreview cameraPreview = (SbCameraPreview)msg.obj;
            if (msg.what == SHOW) {
                if (mProgressDialog == null) {
                    // The last two arguments make it indeterminate and not cancelable, so it stays
                    // until a HIDE message arrives.
                    mProgressDialog = ProgressDialog.show(cameraPreview.getContext(),
                            "Waiting for Camera",
                            "Media server died, waiting for it to restart...",
                            true, false);
                }
            } else if (msg.what == HIDE) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            } else if (msg.what == FAILED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(cameraPreview.getContext());
                builder.setTitle("Camera Error");
                builder.setMessage("The device failed to give access to the camera.");
                builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else if (msg.what == ADJUST) {
                // The init thread learns the preview size off the UI thread, so it asks for the
                // resize here instead of changing layout params itself.
                cameraPreview.adjustSubviewDimensions();
            } else if (msg.what == FAILED_PREVIEW) {
               AlertDialog.Builder builder = new AlertDialog.Builder(cameraPreview.getContext());
                builder.setTitle("Camera Error");
                builder.setMessage("The camera failed to start the preview.");
                builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }
    };

    /**
     * Listeners are called in the order they were added. A listener added twice is called twice,
     * and removeListener drops only the first match.
     */
    private ArrayList<SbCameraPreviewListener> mListeners;

    /**
     * Chooses the focus mode, whether manual autofocus is used and when to trigger it. It starts
     * as the legacy strategy and is reset after each camera open.
     */
    private SbFocusStrategy mFocusStrategy;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Preview size chosen in initCamera; both stay 0 until a camera has been set up.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;

    public SbCameraPreview(Context context) {
        this(context, BACK_CAMERA);
    }

    /**
     * cameraPosition is only a preference; no camera is opened until startPreview.
     */
    public SbCameraPreview(Context context, int cameraPosition) {
        super(context);

        mCameraFacingPreference = cameraPosition;
        mListeners = new ArrayList<SbCameraPreviewListener>();
        mFocusStrategy = new SbLegacyFocusStrategy();

        mSurfaceView = new SurfaceView(context);

        mSurfaceHolder = mSurfaceView.getHolder();
        // Older platform versions require the push-buffer type for a camera preview; newer
        // versions ignore this call.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // These callbacks drive the camera lifecycle: surfaceCreated may start the preview, and
        // surfaceDestroyed releases the camera.
        mSurfaceHolder.addCallback(this);

        mPreviewWidth = 0;
        mPreviewHeight = 0;

        // The surface fills the layout until adjustSubviewDimensions replaces its params with
        // preview-shaped ones.
        this.addView(mSurfaceView, new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    public void addListener(SbCameraPreviewListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(SbCameraPreviewListener listener) {
        mListeners.remove(listener);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private boolean hasBackCamera() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            int numberOfCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numberOfCameras; i++) {
                try {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        return true;
                    }
                } catch (RuntimeException e) {
                    // Querying the camera info failed; assume a back camera is present.
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    private boolean hasFrontCamera() {
        return getFirstFrontCamera() >= 0;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private int getFirstFrontCamera() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            int numberOfCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    return i;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Any value other than FRONT_CAMERA is checked as the back camera.
     */
    public boolean supportsCamera(int cameraPosition) {
        if (cameraPosition == FRONT_CAMERA) {
            return hasFrontCamera();
        } else {
            return hasBackCamera();
        }
    }

    /**
     * Restarts only when the requested side differs and is available. stopPreview blocks until any
     * init thread ends and releases the camera. startPreview then opens the new side, or defers
     * until the surface exists. Otherwise it returns false and leaves the camera alone.
     */
    public boolean changeCamera(int cameraPosition) {
        boolean result = false;
        if (mCameraFacingPreference != cameraPosition && supportsCamera(cameraPosition)) {
            stopPreview();
            mCameraFacingPreference = cameraPosition;
            startPreview();
            result = true;
        }
        return result;
    }

    public boolean switchCamera() {
        // Any position other than FRONT_CAMERA counts as back, so the switch goes to the front.
        if (mCameraFacingPreference == FRONT_CAMERA) {
            return changeCamera(BACK_CAMERA);
        } else {
            return changeCamera(FRONT_CAMERA);
        }
    }

    public int getCameraPosition() {
        return mCameraFacingPreference;
    }

    public boolean isManualAutoFocusEnabled() {
        // True only when autofocus is enabled and the strategy says the current camera needs
        // manual focusing.
        return this.mEnableAutoFocus & this.mFocusStrategy.shouldManuallyFocus(this.mCamera);
    }

    public void setAutoFocusEnabled(boolean enabled) {
        this.mEnableAutoFocus = enabled;
    }

    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    public int getDisplayOrientation() {
        return mDisplayOrientation;
    }

    /**
     * Marks the surface as already sized and pins that flag, so later preview-size changes in
     * initCamera never resize it.
     */
    public void dontAdjustSubviewDimensions() {
        mAdjustedSubviewDimensions = true;
        mKeepSubviewDimensions = true;
    }

    /**
     * Runs once for each preview size; the surface keeps the preview's aspect ratio and fits the
     * view's short side. The preview size is taken as landscape, so height is its short side.
     */
    private void adjustSubviewDimensions() {
        // initCamera clears this guard only when the preview size changes, so repeated ADJUST
        // messages for the same size do nothing.
        if (!mAdjustedSubviewDimensions) {
            int this_width = this.getWidth();
            int this_height = this.getHeight();

            // For a few listed device models held in portrait, the surface is sized from the
            // display instead of the preview. It takes the full display width and 18/20 of the
            // display height, with no centring rule and no listener notification.
            if ((Build.MODEL.equals("LT22") || Build.MODEL.equals("LT22i") || Build.MODEL.equals("ST25") || Build.MODEL.equals("ST25i"))
                    && this_height > this_width) {
                WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                RelativeLayout.LayoutParams rParams =
                        new RelativeLayout.LayoutParams(display.getWidth()*20/20,
                                display.getHeight()*18/20);
                mSurfaceView.setLayoutParams(rParams);

                mAdjustedSubviewDimensions = true;
            } else {
                RelativeLayout.LayoutParams rParams;
                // Portrait: the view's width is matched to the preview's short side,
                // mPreviewHeight, and the long side scales to the surface height. For example, a
                // view 720 wide with a 640x480 preview gives scale 1.5 and a height of 960.
                if (this_height > this_width) {
                    float scaleFactor = ((float)this_width) / mPreviewHeight;
                    int height = (int)(mPreviewWidth * scaleFactor);
                    // Rounds down to a multiple of 8, with a floor of 16; for example 1005 becomes
                    // 1000. The result may be larger than the view and is centred by the rule
                    // below.
                    height = Math.max(16, height - (height % 8));
                    rParams = new RelativeLayout.LayoutParams(this_width, height);
                } else {
                    // Landscape: the view's height is matched to the preview's short side. For
                    // example, a view 720 high with a 640x480 preview gives scale 1.5 and a width
                    // of 960.
                    float scaleFactor = ((float)this_height) / mPreviewHeight;
                    int width = (int)(mPreviewWidth * scaleFactor);
                    width = Math.max(16, width - (width % 8));
                    rParams = new RelativeLayout.LayoutParams(width, this_height);
                }
                rParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                mSurfaceView.setLayoutParams(rParams);

                // Listeners receive the same params object that was set on the surface, so they
                // can lay out overlays to match it.
                for (SbCameraPreviewListener listener: mListeners) {
                    listener.didResizePreview(rParams);
                }

                mAdjustedSubviewDimensions = true;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private class CameraInitThread extends Thread {
        public void run() {
            try {
                if (mCamera == null) {
                    this.startCamera();
                    // initCamera runs even when startCamera gave up; with no camera it only clears
                    // mSetTorchActive.
                    this.initCamera();
                }
            } finally {
                mCameraInitThread = null;
                mInitThreadFinished = true;
            }
        }

        private void startCamera() {
            try {
                // Retries once after 500 ms. If both attempts throw, the FAILED dialog is posted
                // and setup stops.
                openCamera();
            } catch (Exception e) {
                BelritraSDKDiagnostics diagnostics = BelritraSDKDiagnostics.getInstance();
                diagnostics.addException("failed to open camera", e);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) { }
                try {
                    openCamera();
                } catch (Exception e2) {
                    diagnostics.addException("failed to open camera again.", e2);
                    mHandler.sendMessage(Message.obtain(mHandler, FAILED, SbCameraPreview.this));
                    mCamera = null;
                    return;
                }
            }

            // Reached when an open did not throw, but Camera.open() can still return null. The
            // loop then keeps trying up to 100 times, 200 ms apart, showing the wait dialog. SHOW
            // is posted on every pass, but the handler creates the dialog only once.
            int i = 0;
            while (mCamera == null && i < 100) {
                mHandler.sendMessage(Message.obtain(mHandler, SHOW, SbCameraPreview.this));
                i += 1;

                try {
                    openCamera();
                } catch (Exception e) { }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) { }
            }
            // Posted even when the loop never ran; the handler ignores HIDE when no dialog exists.
            mHandler.sendMessage(Message.obtain(mHandler, HIDE, SbCameraPreview.this));

            if (mCamera != null) {
            	try {
                    // Devices that cannot show a proper portrait preview always get 0.
                    if (!SbDeviceProperties.canDisplayProperPortraitCameraPreview()) {
                        mDisplayOrientation = 0;
                    } else {
                        WindowManager windowMngr = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
                        Display display = windowMngr.getDefaultDisplay();
                        // A ratio above 1 means the display is currently taller than wide.
                        float display_ratio = (float)display.getHeight() / display.getWidth();

                        // Each rotation maps to an orientation depending on whether the display is
                        // portrait or landscape. For example, rotation 0 with a 16:9 portrait
                        // display (ratio about 1.78) gives 90. Rotation 90 on a landscape display
                        // gives 0, except for one listed model, which gets 180.
                        if (display.getRotation() == Surface.ROTATION_0) {
                            if (display_ratio <= 1.0f) {
                                mDisplayOrientation = 0;
                            } else {
                                mDisplayOrientation = 90;
                            }
                        } else if (display.getRotation() == Surface.ROTATION_90) {
                            if (display_ratio >= 1.0f) {
                                mDisplayOrientation = 270;
                            } else {
                                if (Build.MODEL.equals("Micromax P650")) {
                                    mDisplayOrientation = 180;
                                } else {
                                    mDisplayOrientation = 0;
                                }
                            }
                        } else if (display.getRotation() == Surface.ROTATION_180) {
                            if (display_ratio <= 1.0f) {
                                mDisplayOrientation = 180;
                            } else {
                                mDisplayOrientation = 270;
                            }
                        } else if (display.getRotation() == Surface.ROTATION_270) {
                            if (display_ratio >= 1.0f) {
                                mDisplayOrientation = 90;
                            } else {
                                if (Build.MODEL.equals("Micromax P650")) {
                                    mDisplayOrientation = 0;
                                } else {
                                    mDisplayOrientation = 180;
                                }
                            }
                        }
                    }

            		// Any failure in orientation or display setup releases the camera and returns,
            		// so initCamera sees a null camera.
            		mCamera.setDisplayOrientation(mDisplayOrientation);
            		mCamera.setPreviewDisplay(mSurfaceHolder);
            	} catch (Exception e) {
                    BelritraSDKDiagnostics.getInstance().addException("failed to set camera parameters", e);
            		mCamera.release();
            		mCamera = null;
            		return;
            	}

                // Listeners hear of the open on the init thread, before any parameters are set or
                // the preview runs.
                for (SbCameraPreviewListener listener: mListeners) {
                    listener.didOpenCamera();
                }

                mFocusStrategy.reset();
            }
        }

        /**
         * Opens the first front camera only when front is preferred and present. Otherwise it
         * falls back to back, then front, then the default camera, and records the side it picked.
         * Camera.open() with no argument returns null when there is no back camera, which leaves
         * mCamera null for the retry loop.
         */
        private void openCamera() {
            if (mCameraFacingPreference == FRONT_CAMERA && hasFrontCamera()) {
                mCamera = Camera.open(getFirstFrontCamera());
            } else if (hasBackCamera()) {
                mCamera = Camera.open();
                mCameraFacingPreference = BACK_CAMERA;
            } else if (hasFrontCamera()) {
                mCamera = Camera.open(getFirstFrontCamera());
                mCameraFacingPreference = FRONT_CAMERA;
            } else {
                mCamera = Camera.open();
                mCameraFacingPreference = BACK_CAMERA;
            }
        }

        private void initCamera() {
            if (mCamera == null) {
                mSetTorchActive = false;
            } else {
                WindowManager windowMngr = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = windowMngr.getDefaultDisplay();

                // The array holds width then height, chosen against the display size. A width of 0
                // means no usable preview size; this is logged, but setup continues.
                int[] previewResolution =
                    SbDeviceProperties.determinePreviewResolutionToUse(mCamera,
                    display.getWidth(), display.getHeight());
                if (previewResolution[0] == 0) {
                    Log.e("BelritraSDK", "No images can be recognized, since your device supports no camera preview images.");
                }

                Camera.Parameters parameters = mCamera.getParameters();

                // The frame rate only goes into diagnostics and is not applied to the parameters.
                int frameRate = SbDeviceProperties.determinePreviewFrameRate(mCamera);

                // Device specific overrides of the preview size and frame rate.
                if (android.os.Build.MODEL.equals("VM670")) {
                    previewResolution[0] = 640;
                    previewResolution[1] = 480;
                    frameRate = 5;
                } else if (android.os.Build.MODEL.equals("SAMSUNG-SGH-I717")) {
                    previewResolution[0] = 640;
                    previewResolution[1] = 480;
                }
                // One device family gets a fixed 30 fps; fps range values are in thousandths of a
                // frame per second.
                if (Build.MODEL.startsWith("Glass")) {
                    parameters.setPreviewFpsRange(30000, 30000);
                }

                parameters.setPreviewSize(previewResolution[0], previewResolution[1]);
                // A new size reopens the adjustSubviewDimensions guard unless
                // dontAdjustSubviewDimensions pinned it. The same size leaves the current layout
                // alone.
                if (mPreviewWidth != previewResolution[0] || mPreviewHeight != previewResolution[1]) {
                    mAdjustedSubviewDimensions = mKeepSubviewDimensions;
                }
                mPreviewWidth = previewResolution[0];
                mPreviewHeight = previewResolution[1];
                mHandler.sendMessage(Message.obtain(mHandler, ADJUST, SbCameraPreview.this));

                // Applies the stored torch choice, so a restarted camera comes up in the requested
                // torch state.
                if (hasTorch()) {
                    if (mTorchOn) {
                        parameters.setFlashMode(SbDeviceProperties.getFlashModeForTorch(mCamera));
                    } else {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                }

                BelritraSDKDiagnostics diagnostics = BelritraSDKDiagnostics.getInstance();
                diagnostics.addValue("resolution", new int[]{mPreviewWidth, mPreviewHeight});
                diagnostics.addValue("frame rate", frameRate);
                diagnostics.addValue("torch", SbDeviceProperties.hasTorch(mCamera));

                // A failure is recorded in diagnostics and setup continues with the camera's
                // previous settings.
                try {
                    mCamera.setParameters(parameters);
                } catch (Exception e) {
                    diagnostics.addException("failed to set camera parameters", e);
                    e.printStackTrace();
                }

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    // NV21 has 12 bits per pixel, which this rounds up to 2 bytes. For example,
                    // 640x480 gives a 614,400-byte buffer, more than the 460,800 bytes a frame
                    // needs.
                    int bytesPerPixel = (int)Math.ceil((float)ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8);
                    mPreviewBuffer = new byte[mPreviewWidth * mPreviewHeight * bytesPerPixel];
                    mCamera.addCallbackBuffer(mPreviewBuffer);
                }

                // The focus mode gets its own setParameters call, so a rejected mode fails only
                // this step. A null mode from the strategy leaves the camera's default in place.
                if (mEnableAutoFocus) {
                    try {
                        String focusMode = mFocusStrategy.getFocusMode(mCamera);
                        if (focusMode != null) {
                            parameters.setFocusMode(focusMode);
                            mCamera.setParameters(parameters);
                        }
                        diagnostics.addValue("focus mode", "strategy");
                    } catch (Exception e) {
                        diagnostics.addValue("focus mode", "failed");
                        e.printStackTrace();
                    }
                }

                // A relative zoom, when set, overrides the absolute step; for example 0.5 of a
                // maximum of 60 gives step 30. A target of 0 leaves the zoom untouched, and no
                // clamping happens here.
                if (parameters.isZoomSupported()) {
                    mMaxZoom = parameters.getMaxZoom();

                    int targetZoom = mZoom;
                    if (mRelativeZoom > 0) {
                        targetZoom = (int)(mRelativeZoom * mMaxZoom);
                    }

                    if (targetZoom > 0) {
                        parameters.setZoom(targetZoom);

                        try {
                            mCamera.setParameters(parameters);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The recording hint is enabled only for one listed device model on API 14+.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.MODEL.equals("Nexus 4")) {
                    try {
                        parameters.setRecordingHint(true);
                        mCamera.setParameters(parameters);
                        diagnostics.addValue("recording hint", true);
                    } catch (Exception e) {
                        diagnostics.addValue("recording hint", false);
                        e.printStackTrace();
                    }
                }

                // On API 8+ the buffer-based callback delivers frames only into buffers queued
                // with addCallbackBuffer.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                    mCamera.setPreviewCallback(SbCameraPreview.this);
                } else {
                    mCamera.setPreviewCallbackWithBuffer(SbCameraPreview.this);
                }
                // Clears any focus-in-progress state left from a previous camera.
                mAutoFocusing = false;

                // Retries once after 500 ms. After a second failure it posts FAILED_PREVIEW and
                // releases the camera, leaving mCamera null so a later startPreview can start
                // over.
                try {
                    mCamera.startPreview();
                } catch (Exception e) {
                    diagnostics.addException("failed to start camera preview", e);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) { }
                    try {
                        mCamera.startPreview();
                    } catch (Exception e2) {
                        diagnostics.addException("failed to start camera preview again", e2);
                        mHandler.sendMessage(Message.obtain(mHandler, FAILED_PREVIEW, SbCameraPreview.this));
                        if (mCamera != null) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                                mCamera.setPreviewCallback(null);
                            } else {
                                mCamera.setPreviewCallbackWithBuffer(null);
                            }
                            mCamera.release();
                            mCamera = null;
                        }
                        return;
                    }
                }

                // Cleared only after the preview runs, so setTorchEnabled cannot start another
                // restart while this one is under way.
                mSetTorchActive = false;
            }
        }
    }

    public boolean hasTorch() {
        return SbDeviceProperties.hasTorch(mCamera);
    }

    /**
     * A null strategy is ignored, so mFocusStrategy is never null.
     */
    public void setFocusStrategy(SbFocusStrategy strategy) {
        if (strategy != null) {
            this.mFocusStrategy = strategy;
        }
    }

    public SbFocusStrategy getFocusStrategy() {
        return mFocusStrategy;
    }

    /**
     * Passes the current camera, which is null when none is open.
     */
    public String getFocusMode() {
        return mFocusStrategy.getFocusMode(mCamera);
    }

    /**
     * Called once per listener for each frame. Once a call starts a focus, mAutoFocusing blocks
     * further requests until onAutoFocus. The strategy decides from the frame count and whether
     * the listener asked for focus.
     */
    private void autoFocusIfNeeded(boolean needsFocus) {
        if (this.isManualAutoFocusEnabled() && !this.isAutoFocusing()) {
            if (this.mFocusStrategy.shouldAutoFocus(this.mFrame, needsFocus)) {
                this.mCamera.autoFocus(this);
                this.mAutoFocusing = true;
            }
        }
    }

    public boolean isAutoFocusing() {
        return mAutoFocusing;
    }

    /**
     * relativeZoom is a fraction of the maximum zoom (0 to 1); it replaces any
     * absolute zoom set earlier.
     */
    public void setZoom(float relativeZoom) {
        // The fraction is kept so that initCamera can reapply it against a reopened camera's
        // maximum. For example, 0.25 of a maximum of 40 gives step 10.
        mRelativeZoom = relativeZoom;
        mZoom = 0;

        if (mCamera != null) {
            changeToZoom((int)(mMaxZoom * relativeZoom));
        }
    }

    /**
     * Stored so initCamera reapplies the same step when the camera reopens.
     */
    public void setZoom(int zoom) {
        mZoom = zoom;
        mRelativeZoom = 0;

        if (mCamera != null) {
            changeToZoom(zoom);
        }
    }

    private void changeToZoom(int zoom) {
        if (mCamera != null) {
            // Clamps to the range 0 to mMaxZoom; for example 80 with a maximum of 60 becomes 60,
            // and -5 becomes 0.
            int actualZoom = Math.max(0, Math.min(zoom, this.mMaxZoom));

            Camera.Parameters parameters = this.mCamera.getParameters();
            if (parameters.isZoomSupported()) {
                parameters.setZoom(actualZoom);

                try {
                    this.mCamera.setParameters(parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isTorchBeingSet() {
        return mSetTorchActive;
    }

    /**
     * mSetTorchActive keeps a second call from reopening the camera while a restart is still
     * running, and no call touches a camera the init thread still sets up; mTorchOn is still
     * stored and applied by initCamera.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    public void setTorchEnabled(boolean enabled) {
        this.mTorchOn = enabled;
        if (mInitThreadFinished && this.mCamera != null && !this.mSetTorchActive) {
            this.mSetTorchActive = true;
            // Some devices need a full restart to switch the torch. The camera is released, and
            // the calls below start a new init thread, whose initCamera applies mTorchOn and
            // clears mSetTorchActive.
            if (SbDeviceProperties.shouldRestartCameraOnTorchSwitch()) {
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                    mCamera.setPreviewCallback(null);
                } else {
                    mCamera.setPreviewCallbackWithBuffer(null);
                }
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
                // Calling surfaceCreated directly marks the surface as present and, with this flag
                // set, runs startPreview. Since mCamera is now null, that starts a new init
                // thread.
                mStartPreviewOnSurfaceCreated = true;
                surfaceCreated(this.mSurfaceHolder);
                surfaceChanged(this.mSurfaceHolder, 0, 0, 0);
            } else {
                // Other devices switch the torch by flash mode alone. Without a torch nothing
                // changes, but the flag is still cleared.
                Camera.Parameters parameters = this.mCamera.getParameters();
                if (SbDeviceProperties.hasTorch(this.mCamera)) {
                    if (mTorchOn) {
                        parameters.setFlashMode(SbDeviceProperties.getFlashModeForTorch(this.mCamera));
                    } else {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                    try {
                        this.mCamera.setParameters(parameters);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                this.mSetTorchActive = false;
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // startPreview needs this flag; a call made before the surface exists only sets
        // mStartPreviewOnSurfaceCreated.
        mSurfaceCreated = true;
        if (mStartPreviewOnSurfaceCreated) {
            this.startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Does nothing while an init thread runs or a camera is open, so repeated calls start at most
     * one thread. The flag is cleared before start() so stopPreview waits even if the thread has
     * not begun.
     */
    public void startPreview() {
        if (mSurfaceCreated) {
            if (mCameraInitThread == null && mCamera == null) {
                mCameraInitThread = new CameraInitThread();
                mInitThreadFinished = false;
                mCameraInitThread.start();
            }
        } else {
            mStartPreviewOnSurfaceCreated = true;
        }
    }

    public void stopPreview() {
        // Blocks the caller, polling every 200 ms, until the init thread finishes, so it never
        // releases a camera that thread is still configuring.
        while (!mInitThreadFinished) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }

        }

        // The frame callback is detached before stopping, so no further frames reach listeners.
        if (mCamera != null) {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                mCamera.setPreviewCallback(null);
            } else {
                mCamera.setPreviewCallbackWithBuffer(null);
            }
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        // initCamera allocates a new buffer for the next camera.
        mPreviewBuffer = null;
    }

    public boolean isCameraBeingStarted() {
        return !mInitThreadFinished;
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Unlike stopPreview, this does not wait for an init thread. Later startPreview calls are
        // deferred until the surface exists again.
        mSurfaceCreated = false;
        if (mCamera != null) {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                mCamera.setPreviewCallback(null);
            } else {
                mCamera.setPreviewCallbackWithBuffer(null);
            }

            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }

        for (SbCameraPreviewListener listener: mListeners) {
            listener.didDestroyPreview();
        }
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Wraps to 0 after Long.MAX_VALUE, so the strategy always sees a non-negative frame
        // number.
        mFrame += 1;
        if (mFrame < 0) {
            // force reset on overflow
            mFrame = 0;
        }

        // Each listener gets the same buffer in turn. Any listener asking for focus can trigger
        // one autofocus request, subject to the strategy.
        for (SbCameraPreviewListener listener: mListeners) {
            boolean needsFocus = listener.onPreviewFrame(data, camera);
            this.autoFocusIfNeeded(needsFocus);
        }
        // The single buffer is requeued only after all listeners return, and the camera then
        // overwrites it. Listeners must finish with the data before they return.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && mCamera != null) {
            mCamera.addCallbackBuffer(mPreviewBuffer);
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // Cleared whatever the result, so the strategy may trigger focus again on a later frame.
        mAutoFocusing = false;
    }
}
