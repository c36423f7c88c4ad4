/*
 * Stand-in for the MoPub ad SDK's banner view (an ad service, not part of this project): only the
 * members the game calls. Every ad request is filled at once with a plain placeholder, a blue
 * strip with the word "Ad". Each call is logged.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class MoPubView extends TextView
{
	private static final String TAG = "stub_mopub";

	private String m_adUnitId = null;

	public MoPubView(Context context)
	{
		super(context);
	}

	public void setAdUnitId(String adUnitId)
	{
		Log.i(TAG, "MoPubView.setAdUnitId(" + adUnitId + ")");
		m_adUnitId = adUnitId;
	}

	public void loadAd()
	{
		Log.i(TAG, "MoPubView.loadAd() " + m_adUnitId);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(0xFF1565C0);
	}

	@Override
	public void setVisibility(int visibility)
	{
		Log.i(TAG, "MoPubView.setVisibility(" + (visibility == VISIBLE ? "VISIBLE" : "GONE") + ") " + m_adUnitId);
		super.setVisibility(visibility);
	}

	/**
	 * The flag is ignored in this stub; in MoPub it turns the banner's timed reload of new ads on
	 * or off.
	 */
	public void setAutorefreshEnabled(boolean enabled)
	{
		Log.i(TAG, "MoPubView.setAutorefreshEnabled(" + enabled + ") " + m_adUnitId);
	}

	public void destroy()
	{
		Log.i(TAG, "MoPubView.destroy() " + m_adUnitId);
	}
}
