/*
 * Static front for analytics. The session calls publish at once through the shared
 * BFSNotificationCenter, with the activity as payload. Events are built as BFSAnalyticsEvent
 * objects and publish only when sent. Nothing here keeps state; subscribers decide what each
 * notification means.
 */
package com.eltanix.android.analytics;

import android.app.Activity;

import com.eltanix.android.engine.app.notification.BFSNotificationCenter;

/**
 * Analytics sessions and events, published through BFSNotificationCenter for whichever analytics
 * addons subscribe to them.
 */
public class BFSAnalytics
{
	/** Published with the activity whose session starts. */
	public static final String SESSION_START = "BFSAnalytics.sessionStart";
	/** Published with the activity whose session ends. */
	public static final String SESSION_END = "BFSAnalytics.sessionEnd";
	/** Published with the event's name and its parameters (a Map of String to String). */
	public static final String EVENT = "BFSAnalytics.event";

	public static void onSessionStart(Activity activity)
	{
		BFSNotificationCenter.getInstance().publish(SESSION_START, activity);
	}

	public static void onSessionEnded(Activity activity)
	{
		BFSNotificationCenter.getInstance().publish(SESSION_END, activity);
	}

	/**
	 * Publishes nothing by itself; the event reaches subscribers only through send().
	 */
	public static BFSAnalyticsEvent newEvent(String name)
	{
		return new BFSAnalyticsEvent(name);
	}
}
