/*
 * Subscribes to the three BFSAnalytics notifications in onCreate and drops them in onDestroy.
 * onEvent turns each notification into calls on the shared GoogleAnalyticsTracker.
 */
package com.eltanix.android.googleanalytics;

import android.app.Activity;

import com.eltanix.android.analytics.BFSAnalytics;
import com.eltanix.android.engine.app.BFSActivityAddon;
import com.eltanix.android.engine.app.notification.BFSNotificationCenter;
import com.eltanix.android.engine.app.notification.BFSNotificationSubscriber;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Map;

/**
 * Hands the analytics sessions and events published through BFSNotificationCenter to the Google
 * Analytics tracker, under the game's tracking id. An event is tracked once per parameter (the
 * event's name as category, the parameter as action and label), or once with neither.
 */
public class BFSGoogleAnalyticsActivityAddon extends BFSActivityAddon implements BFSNotificationSubscriber
{
	public static final String NAME = "BFSGoogleAnalyticsActivityAddon";

	/**
	 * The account id passed to every new tracker session.
	 */
	private String m_trackingId;

	public BFSGoogleAnalyticsActivityAddon(Activity activity, String trackingId)
	{
		super(activity);

		m_trackingId = trackingId;
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	public AddonType getType()
	{
		return AddonType.Other;
	}

	@Override
	public void onCreate()
	{
		BFSNotificationCenter center = BFSNotificationCenter.getInstance();
		center.subscribe(BFSAnalytics.SESSION_START, this);
		center.subscribe(BFSAnalytics.SESSION_END, this);
		center.subscribe(BFSAnalytics.EVENT, this);
	}

	@Override
	public void onDestroy()
	{
		// Undoes the subscriptions made in onCreate.
		BFSNotificationCenter.getInstance().unsubscribe(this);
	}

	@Override
	public void onStart() {}
	@Override
	public void onStop() {}
	@Override
	public void onPause() {}
	@Override
	public void onResume() {}

	@Override
	public void onEvent(String eventName, Object obj, Object obj1)
	{
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();

		if (BFSAnalytics.SESSION_START.equals(eventName))
		{
			// The activity published in obj is not used; the session starts with the addon's own
			// activity.
			tracker.startNewSession(m_trackingId, m_activity);
		}
		else if (BFSAnalytics.SESSION_END.equals(eventName))
		{
			// Dispatches what was tracked before the session stops.
			tracker.dispatch();
			tracker.stopSession();
		}
		else if (BFSAnalytics.EVENT.equals(eventName))
		{
			@SuppressWarnings("unchecked")
			Map<String, String> parameters = (Map<String, String>)obj1;
			if (parameters.isEmpty())
				tracker.trackEvent((String)obj, "", "", 0);
			for (Map.Entry<String, String> parameter : parameters.entrySet())
				tracker.trackEvent((String)obj, parameter.getKey(), parameter.getValue(), 0);
		}
	}
}
