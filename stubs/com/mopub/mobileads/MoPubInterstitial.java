/*
 * Stand-in for the MoPub ad SDK's interstitial (an ad service, not part of this project): only
 * the members the game calls. A load is filled at once; a show reports the ad shown, then
 * dismissed. Each call is logged.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.util.Log;

public class MoPubInterstitial
{
	private static final String TAG = "stub_mopub";

	/**
	 * MoPub's listener also has callbacks for a failed load and a click; this stub has neither,
	 * and its load never fails.
	 */
	public interface InterstitialAdListener
	{
		void onInterstitialLoaded(MoPubInterstitial interstitial);

		void onInterstitialShown(MoPubInterstitial interstitial);

		void onInterstitialDismissed(MoPubInterstitial interstitial);
	}

	private String m_adUnitId;
	private InterstitialAdListener m_listener = null;
	private boolean m_ready = false;

	public MoPubInterstitial(Activity activity, String adUnitId)
	{
		Log.i(TAG, "MoPubInterstitial(" + adUnitId + ")");
		m_adUnitId = adUnitId;
	}

	public void setInterstitialAdListener(InterstitialAdListener listener)
	{
		m_listener = listener;
	}

	public void load()
	{
		Log.i(TAG, "MoPubInterstitial.load() " + m_adUnitId);
		m_ready = true;
		if (m_listener != null)
			m_listener.onInterstitialLoaded(this);
	}

	public boolean isReady()
	{
		return m_ready;
	}

	public boolean show()
	{
		Log.i(TAG, "MoPubInterstitial.show() " + m_adUnitId + (m_ready ? "" : ": not loaded"));
		if (!m_ready)
			return false;

		m_ready = false;
		if (m_listener != null)
		{
			m_listener.onInterstitialShown(this);
			m_listener.onInterstitialDismissed(this);
		}
		return true;
	}

	public void destroy()
	{
		Log.i(TAG, "MoPubInterstitial.destroy() " + m_adUnitId);
	}
}
