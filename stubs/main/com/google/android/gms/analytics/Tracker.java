/* Stand-in for Google Analytics in Google Play services (no registry serves it): only the members sapp calls; each hit is logged. */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.i("GoogleAnalytics", mTrackingId + " " + params);
    }
}
