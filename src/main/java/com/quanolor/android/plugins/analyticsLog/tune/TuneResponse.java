/*
 * Implements the tracker's MATResponse callbacks by writing each one to the debug log under the
 * TuneResponse tag, with the reference id, success data or error object appended; nothing is
 * stored.
 */
package com.quanolor.android.plugins.analyticsLog.tune;

import android.util.Log;

import com.mobileapptracker.MATResponse;

import org.json.JSONObject;

/**
 * Logs each answer of the tracker.
 */
public class TuneResponse implements MATResponse {
    private static final String TAG = "TuneResponse";

    @Override
    public void enqueuedActionWithRefId(String refId) {
        Log.d(TAG, "enqueued action with ref id " + refId);
    }

    @Override
    public void didSucceedWithData(JSONObject data) {
        Log.d(TAG, "succeeded with " + data);
    }

    @Override
    public void didFailWithError(JSONObject error) {
        Log.d(TAG, "failed with " + error);
    }
}
