/*
 * Writes camera set-up values and failures to the Android log under one tag, through one lazily
 * made shared instance; nothing is kept.
 */
package com.mirasense.scanditsdk;

import android.util.Log;

import java.util.Arrays;

/**
 * Records what the camera set-up did, one line each in the Android log.
 */
public class BelritraSDKDiagnostics {

    private static final String TAG = "BelritraSDK";

    private static BelritraSDKDiagnostics mInstance = null;

    public static synchronized BelritraSDKDiagnostics getInstance() {
        if (mInstance == null) {
            mInstance = new BelritraSDKDiagnostics();
        }
        return mInstance;
    }

    public void addValue(String name, Object value) {
        // An int[] prints by element, so {320, 240} becomes "[320, 240]"; any other value, null
        // included, goes through String.valueOf.
        String text = (value instanceof int[]) ? Arrays.toString((int[]) value) : String.valueOf(value);
        Log.i(TAG, name + ": " + text);
    }

    public void addException(String description, Exception e) {
        Log.w(TAG, description, e);
    }
}
