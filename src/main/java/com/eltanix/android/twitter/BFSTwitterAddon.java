/*
 * An addon of type Other that keeps no state and ignores every lifecycle callback. Its one action,
 * tweet, builds the tweet page's URL with the text as a query parameter. It then hands that URL to
 * whatever activity handles a view intent.
 */
package com.eltanix.android.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.eltanix.android.engine.app.BFSActivityAddon;

/**
 * Tweets through Twitter's public web tweet page, opened in the browser, where the user signs in
 * and sends it. The consumer key and secret are not needed there.
 */
public class BFSTwitterAddon extends BFSActivityAddon
{
	public static final String NAME = "BFSTwitterAddon";

	private static final String TWEET_PAGE = "https://twitter.com/intent/tweet";

	public BFSTwitterAddon(Activity activity, String consumerKey, String consumerSecret)
	{
		// The consumer key and secret are accepted but never stored or used.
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
	public void onDestroy() {}

	public void tweet(String text)
	{
		// appendQueryParameter percent-encodes the text, so spaces, ampersands and hashes reach
		// the page intact instead of breaking the query.
		Uri page = Uri.parse(TWEET_PAGE).buildUpon().appendQueryParameter("text", text).build();
		m_activity.startActivity(new Intent(Intent.ACTION_VIEW, page));
	}
}
