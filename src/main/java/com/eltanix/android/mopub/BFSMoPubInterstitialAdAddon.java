/*
 * Keeps one MoPubInterstitial per tag in a map. registerAd creates the ad and attaches its
 * listener. prepareAdWithTag and the dismiss callback load it, but only while precaching is on.
 * showAdWithTag shows the ad only once isReady is true, and onDestroy destroys every ad and
 * empties the map. Listeners of the base class hear will-show or will-not-show from showAdWithTag,
 * and did-show from MoPub's shown callback.
 */
package com.eltanix.android.mopub;

import android.app.Activity;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.addons.BFSInterstitialAdActivityAddon;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.HashMap;

/**
 * Interstitial ads from MoPub, registered by tag. With precaching on, an ad is loaded when it is
 * prepared and loaded again once it has been dismissed.
 */
public class BFSMoPubInterstitialAdAddon extends BFSInterstitialAdActivityAddon
{
	public static final String NAME = "BFSMoPubInterstitialAdAddon";

	private boolean m_precaching;
	/**
	 * Keyed by tag. Registering a tag again replaces its entry, and nothing here destroys the
	 * replaced ad.
	 */
	private HashMap<String, MoPubInterstitial> m_ads = new HashMap<String, MoPubInterstitial>();

	public BFSMoPubInterstitialAdAddon(Activity activity, boolean precaching)
	{
		super(activity);

		m_precaching = precaching;
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	public void onCreate() {}
	@Override
	public void onStart() {}
	@Override
	public void onStop() {}
	@Override
	public void onPause() {}
	@Override
	public void onResume() {}

	@Override
	public void onDestroy()
	{
		for (MoPubInterstitial ad : m_ads.values())
			ad.destroy();
		m_ads.clear();
	}

	@Override
	public boolean isAdRegisteredWithTag(String tag)
	{
		return m_ads.containsKey(tag);
	}

	@Override
	public boolean isAdWithTagPrecached(String tag)
	{
		MoPubInterstitial ad = m_ads.get(tag);
		return ad != null && ad.isReady();
	}

	@Override
	public boolean isPrecachingEnabled()
	{
		return m_precaching;
	}

	@Override
	public void prepareAdWithTag(String tag)
	{
		MoPubInterstitial ad = m_ads.get(tag);
		// This is one of only two places that call load, and both require precaching. With
		// precaching off, this class never loads an ad, so showAdWithTag always reports that it
		// will not show.
		if (ad != null && m_precaching)
			ad.load();
	}

	@Override
	public void registerAd(final String tag, String adId, InterstitialType type)
	{
		MoPubInterstitial ad = new MoPubInterstitial(m_activity, adId);
		ad.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener()
		{
			public void onInterstitialLoaded(MoPubInterstitial interstitial)
			{
				BFSDebug.i("jengine", "BFSMoPubInterstitialAdAddon: Loaded " + tag);
			}

			public void onInterstitialShown(MoPubInterstitial interstitial)
			{
				fireAdDidShow(tag);
			}

			public void onInterstitialDismissed(MoPubInterstitial interstitial)
			{
				// Reloads right after a dismissal, so the next show for the same tag can find the
				// ad ready.
				if (m_precaching)
					interstitial.load();
			}
		});
		m_ads.put(tag, ad);
	}

	/**
	 * Shows the tag's ad when it has loaded. Otherwise the listeners hear that it won't show.
	 */
	@Override
	public boolean showAdWithTag(String tag)
	{
		MoPubInterstitial ad = m_ads.get(tag);
		if (ad == null || !ad.isReady())
		{
			BFSDebug.i("jengine", "BFSMoPubInterstitialAdAddon: No ad ready for " + tag);
			fireAdWillNotShow(tag);
			return false;
		}

		fireAdWillShow(tag);
		// The result is MoPub's own answer. Will-show has already been fired by this point, even
		// if show returns false.
		return ad.show();
	}
}
