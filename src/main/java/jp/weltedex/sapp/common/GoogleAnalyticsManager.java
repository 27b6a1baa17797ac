/*
 * Sends caught exceptions to Google Analytics as non-fatal exception hits through one static
 * tracker. initialize must run first; until it does, sendCrashReport does nothing.
 */
package jp.weltedex.sapp.common;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Google Analyticsへの送信を行います。
 */
public class GoogleAnalyticsManager {
	private static final String TRACKING_ID = "UA-00000000-1";
	private static Tracker sTracker;

	public static void initialize(Context context) {
		sTracker = GoogleAnalytics.getInstance(context).newTracker(TRACKING_ID);
	}

	public static void sendCrashReport(Throwable e) {
		if (sTracker == null) {
			return;
		}
		// The description is the exception's toString, that is, the class name plus the message,
		// and no stack trace is included.
		sTracker.send(new HitBuilders.ExceptionBuilder()
				.setDescription(e.toString())
				.setFatal(false)
				.build());
	}
}
