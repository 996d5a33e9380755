/*
 * Hands the library's events to the app through its adapter.
 */
package com.bytedance.safemode.track;

import android.util.Log;

import com.bytedance.safemode.adapter.SafeModeAdapter;
import com.bytedance.safemode.adapter.SafeModeAdapterManager;

import org.json.JSONObject;

/**
 * Forwards each named event and its JSON params to the adapter that SafeModeAdapterManager
 * returns. With no adapter, the event is logged and dropped. Anything adapter.onTrackEvent throws
 * is caught and logged rather than passed back to the caller.
 */
public class TrackManager {
    private static final String TAG = "TrackManager";

    private static final TrackManager sInstance = new TrackManager();

    public static TrackManager getInstance() {
        return sInstance;
    }

    public void trackEvent(String event) {
        // The short form sends an empty JSONObject rather than null, so the adapter always gets
        // params it can read.
        trackEvent(event, new JSONObject());
    }

    public void trackEvent(String event, JSONObject params) {
        SafeModeAdapter adapter = SafeModeAdapterManager.getInstance();
        if (adapter == null) {
            Log.w(TAG, "no adapter, drop event " + event);
            return;
        }
        try {
            adapter.onTrackEvent(event, params);
        } catch (Throwable e) {
            Log.e(TAG, "track " + event + " error", e);
        }
    }
}
