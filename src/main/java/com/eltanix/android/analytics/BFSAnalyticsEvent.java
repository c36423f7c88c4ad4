/*
 * Collects an event's parameters through chained addParameter calls, then send() publishes the
 * name and the parameter map together under BFSAnalytics.EVENT.
 */
package com.eltanix.android.analytics;

import com.eltanix.android.engine.app.notification.BFSNotificationCenter;

import java.util.LinkedHashMap;

/**
 * A named analytics event with its parameters in the order they were added.
 */
public class BFSAnalyticsEvent
{
	private String m_name;
	private LinkedHashMap<String, String> m_parameters = new LinkedHashMap<String, String>();

	public BFSAnalyticsEvent(String name)
	{
		m_name = name;
	}

	public BFSAnalyticsEvent addParameter(String key, String value)
	{
		// A repeated key replaces the value but keeps its first position.
		m_parameters.put(key, value);
		return this;
	}

	public void send()
	{
		BFSNotificationCenter.getInstance().publish(BFSAnalytics.EVENT, m_name, m_parameters);
	}
}
