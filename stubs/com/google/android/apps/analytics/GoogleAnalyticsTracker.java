/*
 * Stand-in for the Google Analytics tracker (an analytics service, not part of this project):
 * only the members the game calls; it sends nothing and logs each call.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker
{
	private static final String TAG = "stub_analytics";
	private static final GoogleAnalyticsTracker s_instance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance()
	{
		return s_instance;
	}

	public void startNewSession(String accountId, Context context)
	{
		Log.i(TAG, "startNewSession(" + accountId + ")");
	}

	public void trackEvent(String category, String action, String label, int value)
	{
		Log.i(TAG, "trackEvent(" + category + ", " + action + ", " + label + ", " + value + ")");
	}

	public void dispatch()
	{
		Log.i(TAG, "dispatch()");
	}

	public void stopSession()
	{
		Log.i(TAG, "stopSession()");
	}
}
