/*
 * Robolectric tests of the game's ads, run through the Host harness and a stub MoPub that logs its
 * calls under the tag stub_mopub. They cover the startup interstitial on the third launch with and
 * without a network, and the one engine callback from showInterstitialAdForTag. They also cover
 * banner placement and visibility, and BFSMoPubInterstitialAdAddon's listener rules. Each test
 * gets a fresh Host and closes it afterwards.
 */
package com.eltanix.android.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.eltanix.android.engine.app.addons.BFSInterstitialAdActivityAddon;
import com.eltanix.android.mopub.BFSMoPubInterstitialAdAddon;
import com.mopub.mobileads.MoPubView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
	private Host host;

	@Before
	public void setUp() throws Exception
	{
		host = new Host(true);
	}

	@After
	public void tearDown()
	{
		host.close();
	}

	private void thirdLaunch()
	{
		// Writes 3 into the engine's preferences before the activity starts, which these tests
		// treat as the third launch.
		host.app.getSharedPreferences("com.eltanix.android.engine.BFSEngineApplication.PREFS", 0).edit().putInt("pref_launch_count", 3).commit();
	}

	private boolean startupAdShown()
	{
		// The stub logs each show together with its ad unit id, so matching the message tells
		// whether the startup unit was shown.
		return ShadowLog.getLogsForTag("stub_mopub").stream().anyMatch(log -> log.msg.equals("MoPubInterstitial.show() placeholder-startup-interstitial"));
	}

	@Test
	public void theThirdLaunchShowsTheStartupAdAndTheGameStartsOnReturn()
	{
		thirdLaunch();
		host.start();
		assertTrue(startupAdShown());
		// Ten seconds pass with the ad up and still no GL view. The game waits for the user to
		// come back, not for a timer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull(host.glView());

		// Pausing and resuming, as happens when the ad closes, is what creates the GL view.
		host.controller.pause().resume();
		assertNotNull(host.glView());
	}

	@Test
	public void withoutANetworkTheStartupAdWaitsAndTheGameStartsAfterTheSplash()
	{
		thirdLaunch();
		ConnectivityManager cm = (ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		host.start();
		// Four seconds are enough for the splash to end and the game to start, without showing the
		// ad.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse(startupAdShown());
		assertNotNull(host.glView());
	}

	@Test
	public void anInterstitialCallsTheEngineBackOnceWhetherOrNotItShows() throws Exception
	{
		host.launch();
		// An unknown tag still produces exactly one callback, with empty data.
		BridgeDelegate.showInterstitialAdForTag("cb2", "nosuchtag");
		assertEquals(List.of("CallbackEvent(cb2, nosuchtag, )"), host.queued());
		host.frame();

		BridgeDelegate.showInterstitialAdForTag("cb1", "gameplay_interstitial");
		// A registered tag gets the same single callback and, as the stub log shows, a real show
		// of its ad unit.
		assertEquals(List.of("CallbackEvent(cb1, gameplay_interstitial, )"), host.queued());
		assertTrue(ShadowLog.getLogsForTag("stub_mopub").stream().anyMatch(log -> log.msg.equals("MoPubInterstitial.show() placeholder-gameplay-interstitial")));
	}

	@Test
	public void bannersShowOneAtATimeAtTheirPlace()
	{
		host.launch();
		// Banners are told apart by layout rule: the menu banner sits at the bottom and the
		// gameplay banner at the top.
		MoPubView menu = banner(RelativeLayout.ALIGN_PARENT_BOTTOM);
		MoPubView gameplay = banner(RelativeLayout.ALIGN_PARENT_TOP);
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertEquals(View.GONE, gameplay.getVisibility());

		// Showing one tag hides the other, so at most one banner is visible at a time.
		BridgeDelegate.showAdForTag("gameplay");
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals(View.VISIBLE, gameplay.getVisibility());
		BridgeDelegate.hideAdForTag("gameplay");
		assertEquals(View.GONE, gameplay.getVisibility());

		// Pausing a banner turns its MoPub autorefresh off, which the stub logs with the unit id.
		BridgeDelegate.pauseAdWithTag("gameplay");
		BridgeDelegate.resumeAdWithTag("gameplay");
		assertTrue(ShadowLog.getLogsForTag("stub_mopub").stream().anyMatch(log -> log.msg.equals("MoPubView.setAutorefreshEnabled(false) placeholder-gameplay-banner")));

		BridgeDelegate.showAdForTag("main_menu");
		// hideBannerAds hides whichever banner is showing.
		BridgeDelegate.hideBannerAds();
		assertEquals(View.GONE, menu.getVisibility());
	}

	private MoPubView banner(int rule)
	{
		// Banners are siblings of the GL view in the same parent. getRule answers 0 for a rule
		// that is not set, so a nonzero value picks the banner anchored that way, and null comes
		// back if none is.
		ViewGroup layout = (ViewGroup)host.glView().getParent();
		for (int i = 0; i < layout.getChildCount(); i++)
		{
			View child = layout.getChildAt(i);
			if (child instanceof MoPubView && ((RelativeLayout.LayoutParams)child.getLayoutParams()).getRule(rule) != 0)
				return (MoPubView)child;
		}
		return null;
	}

	@Test
	public void anAdThatHasNotLoadedWillNotShowAndEachListenerHearsOnce()
	{
		// Precaching is off, so nothing loads the ad and every show of a registered tag fails.
		BFSMoPubInterstitialAdAddon addon = new BFSMoPubInterstitialAdAddon(host.start(), false);
		final List<String> heard = new ArrayList<String>();
		BFSInterstitialAdActivityAddon.ActivityListener listener = new BFSInterstitialAdActivityAddon.ActivityListener()
		{
			public void adDidShow(String tag) { heard.add("did " + tag); }
			public void adWillShow(String tag) { heard.add("will " + tag); }
			public void adWillNotShow(String tag) { heard.add("not " + tag); }
		};
		addon.addActivityListener(listener);
		// Added twice, yet each event is heard once, so the listener list ignores duplicates.
		addon.addActivityListener(listener);

		assertFalse(addon.showAdWithTag("never_registered"));
		addon.registerAd("level_end", "unit", BFSInterstitialAdActivityAddon.InterstitialType.GameplayInterstitial);
		// With precaching off, prepareAdWithTag does nothing, so the ad stays unready.
		addon.prepareAdWithTag("level_end");
		assertFalse(addon.isAdWithTagPrecached("level_end"));
		assertFalse(addon.showAdWithTag("level_end"));
		assertEquals(List.of("not never_registered", "not level_end"), heard);

		// After removal, the failed show adds nothing to heard.
		addon.removeActivityListener(listener);
		addon.showAdWithTag("level_end");
		assertEquals(2, heard.size());
	}
}
