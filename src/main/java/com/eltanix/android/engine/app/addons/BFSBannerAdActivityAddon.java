/*
 * Abstract banner-ad addon that fixes the addon type to BannerAds and declares tag-based
 * operations for providers to implement. The other calls name a banner by the tag given to
 * registerAd.
 */
package com.eltanix.android.engine.app.addons;

import android.app.Activity;

import com.eltanix.android.engine.app.BFSActivityAddon;

/**
 * Base for banner ad providers: banners are registered by tag with their ad id and position.
 */
public abstract class BFSBannerAdActivityAddon extends BFSActivityAddon {

	public enum BannerPosition {
		BannerPositionTop,
		BannerPositionBottom
	}

	public BFSBannerAdActivityAddon(Activity activity)
	{
		super(activity);
	}

	@Override
	public AddonType getType()
	{
		return AddonType.BannerAds;
	}

	/**
	 * The tag given here is how every later call names this banner.
	 */
	public abstract void registerAd(String tag, String adId, BannerPosition position);

	public abstract void prepareAdWithTag(String tag);

	public abstract void showAdWithTag(String tag);

	public abstract void hideAdWithTag(String tag);

	public abstract void hideBannerAds();

	public abstract void pauseAdWithTag(String tag);

	public abstract void resumeAdWithTag(String tag);
}
