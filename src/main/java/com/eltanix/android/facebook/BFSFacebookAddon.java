/*
 * Builds the feed dialog URL from the given post fields and opens it with ACTION_VIEW; the
 * lifecycle callbacks do nothing.
 */
package com.eltanix.android.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.eltanix.android.engine.app.BFSActivityAddon;

/**
 * Posts to Facebook through its public web feed dialog, opened in the browser.
 */
public class BFSFacebookAddon extends BFSActivityAddon
{
	public static final String NAME = "BFSFacebookAddon";

	private static final String FEED_DIALOG = "https://www.facebook.com/dialog/feed";

	private String m_appId;

	public BFSFacebookAddon(Activity activity, String appId)
	{
		super(activity);

		m_appId = appId;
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

	public void postToFacebook(String message, String caption, String name, String link, String description, String picture)
	{
		Uri.Builder feed = Uri.parse(FEED_DIALOG).buildUpon();
		String[][] values = { { "app_id", m_appId }, { "message", message }, { "caption", caption }, { "name", name },
				{ "link", link }, { "description", description }, { "picture", picture }, { "redirect_uri", link } };
		for (String[] value : values)
		{
			// Null or empty values are left out; with only a message and a link, the URL carries
			// app_id, message, link and redirect_uri.
			if (value[1] != null && value[1].length() > 0)
				feed.appendQueryParameter(value[0], value[1]);
		}

		// Opens in whatever app handles the https URL, usually the browser.
		m_activity.startActivity(new Intent(Intent.ACTION_VIEW, feed.build()));
	}
}
