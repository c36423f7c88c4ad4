/*
 * registerAd creates a hidden MoPubView for each tag and adds it to the given RelativeLayout.
 * showAdWithTag hides every banner before revealing one. The precaching flag decides whether
 * loading happens in prepareAdWithTag or at show time. onDestroy removes and destroys all views.
 */
package com.eltanix.android.mopub;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.eltanix.android.engine.app.addons.BFSBannerAdActivityAddon;
import com.mopub.mobileads.MoPubView;

import java.util.HashMap;

/**
 * Banner ads from MoPub: one ad view per tag, placed in the layout at the top or the bottom and
 * hidden until it is shown. One banner shows at a time.
 */
public class BFSMoPubBannerAdAddon extends BFSBannerAdActivityAddon
{
	public static final String NAME = "BFSMoPubBannerAdAddon";

	private RelativeLayout m_layout;
	/**
	 * When true, prepareAdWithTag loads the ad ahead; when false, prepare does nothing and
	 * showAdWithTag loads it.
	 */
	private boolean m_precaching;
	/**
	 * Maps each tag to its ad view; an unknown tag makes every per-tag call a no-op.
	 */
	private HashMap<String, MoPubView> m_ads = new HashMap<String, MoPubView>();

	public BFSMoPubBannerAdAddon(Activity activity, RelativeLayout layout, boolean precaching)
	{
		super(activity);

		m_layout = layout;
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
		for (MoPubView ad : m_ads.values())
		{
			m_layout.removeView(ad);
			ad.destroy();
		}
		// After clearing, tags must be registered again before any other call does anything.
		m_ads.clear();
	}

	@Override
	public void registerAd(String tag, String adId, BannerPosition position)
	{
		MoPubView ad = new MoPubView(m_activity);
		ad.setAdUnitId(adId);
		// Starts hidden; only showAdWithTag makes it visible.
		ad.setVisibility(View.GONE);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Full width, content height, pinned to the layout's top or bottom edge.
		params.addRule(position == BannerPosition.BannerPositionTop ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
		m_layout.addView(ad, params);

		m_ads.put(tag, ad);
	}

	@Override
	public void prepareAdWithTag(String tag)
	{
		MoPubView ad = m_ads.get(tag);
		if (ad != null && m_precaching)
			ad.loadAd();
	}

	@Override
	public void showAdWithTag(String tag)
	{
		MoPubView ad = m_ads.get(tag);
		if (ad != null)
		{
			// Hiding all first keeps at most one banner visible.
			hideBannerAds();
			if (!m_precaching)
				ad.loadAd();
			ad.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void hideAdWithTag(String tag)
	{
		MoPubView ad = m_ads.get(tag);
		if (ad != null)
			ad.setVisibility(View.GONE);
	}

	@Override
	public void hideBannerAds()
	{
		for (MoPubView ad : m_ads.values())
			ad.setVisibility(View.GONE);
	}

	@Override
	public void pauseAdWithTag(String tag)
	{
		MoPubView ad = m_ads.get(tag);
		if (ad != null)
			ad.setAutorefreshEnabled(false);
	}

	@Override
	public void resumeAdWithTag(String tag)
	{
		MoPubView ad = m_ads.get(tag);
		if (ad != null)
			ad.setAutorefreshEnabled(true);
	}
}
