/*
 * An activity addon of type Other. Its only work is to send one app-open report to MoPub's
 * conversion tracker when the activity is created. Every other lifecycle callback is left empty.
 */
package com.eltanix.android.mopub;

import android.app.Activity;

import com.eltanix.android.engine.app.BFSActivityAddon;
import com.mopub.mobileads.MoPubConversionTracker;

/**
 * Reports the application's open to MoPub, for its conversion tracking.
 */
public class BFSMoPubConversionTrackerAddon extends BFSActivityAddon
{
	public static final String NAME = "BFSMoPubConversionTrackerAddon";

	public BFSMoPubConversionTrackerAddon(Activity activity)
	{
		super(activity);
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
		// A new tracker is made on each call, so every onCreate of the hosting activity sends its
		// own report.
		new MoPubConversionTracker().reportAppOpen(m_activity);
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
	public void onDestroy() {}
}
