/*
 * Stand-in for the MoPub ad SDK's conversion tracker (an ad service, not part of this project):
 * it only logs the report.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;

public class MoPubConversionTracker
{
	public void reportAppOpen(Context context)
	{
		Log.i("stub_mopub", "MoPubConversionTracker.reportAppOpen(" + context.getPackageName() + ")");
	}
}
