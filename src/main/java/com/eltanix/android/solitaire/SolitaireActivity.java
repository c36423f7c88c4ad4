/*
 * Runs the solitaire game on the engine activity, picking addons from third-party registry values
 * and managing the startup splash and ad. onCreate registers the early addons, and
 * buildUserInterface shows a full-screen splash. onResume either shows the startup interstitial or
 * schedules startGame after four seconds; startGame then swaps the splash for the OpenGL view,
 * once only. onStart and onStop add and remove this activity as interstitial listener, so
 * adWillNotShow can start the game. onGameReady registers the remaining social, billing and ad
 * addons, each guarded against being added twice.
 */
package com.eltanix.android.solitaire;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.eltanix.android.androidiab.BFSAndroidIABActivityAddon;
import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.email.BFSEmailActivityAddon;
import com.eltanix.android.engine.app.BFSActivityAddon;
import com.eltanix.android.engine.app.BFSEngineActivity;
import com.eltanix.android.engine.app.BFSEngineApplication;
import com.eltanix.android.engine.app.BFSRuntimeStore;
import com.eltanix.android.engine.app.addons.BFSAdBuyoutActivityAddon;
import com.eltanix.android.engine.app.addons.BFSBannerAdActivityAddon;
import com.eltanix.android.engine.app.addons.BFSInterstitialAdActivityAddon;
import com.eltanix.android.engine.bridge.BFSThirdPartyRegistry;
import com.eltanix.android.engine.platform.BFSDeviceInfo;
import com.eltanix.android.facebook.BFSFacebookAddon;
import com.eltanix.android.fmod.BFSFMODAddon;
import com.eltanix.android.googleanalytics.BFSGoogleAnalyticsActivityAddon;
import com.eltanix.android.mopub.BFSMoPubBannerAdAddon;
import com.eltanix.android.mopub.BFSMoPubConversionTrackerAddon;
import com.eltanix.android.mopub.BFSMoPubInterstitialAdAddon;
import com.eltanix.android.papaya.BFSPapayaAddon;
import com.eltanix.android.twitter.BFSTwitterAddon;

public class SolitaireActivity extends BFSEngineActivity
	implements BFSInterstitialAdActivityAddon.ActivityListener
{
	// ------------------------------------------//
	// Private member data
	// ------------------------------------------//

	private ImageView m_splashImage = null;
	/**
	 * Root layout holding the splash, later the OpenGL view, and the banner addon's views.
	 */
	private RelativeLayout m_layout = null;

	/**
	 * Set once by startGame; guards every path that starts the game so the engine is prepared only
	 * once.
	 */
	private boolean m_startedGame = false;
	/**
	 * Set on the first resume whichever startup path was taken, so a later resume starts the game
	 * at once.
	 */
	private boolean m_startupAdShown = false;
	/**
	 * Kept so onPause can cancel the delayed start.
	 */
	private Runnable m_startGameTask = null;


	// ------------------------------------------//
	// Overridden base class methods
	// ------------------------------------------//

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		BFSDebug.i("solitaire", "SolitaireActivity.onCreate()");

		super.onCreate(savedInstanceState);

		m_startedGame = false;
		m_startupAdShown = false;

		//
		// Add the addons
		//
		registerAddon(new BFSFMODAddon(this));
		registerAddon(new BFSMoPubConversionTrackerAddon(this));

		// Google Analytics hookup
		String googleanalytics = BFSThirdPartyRegistry.getInstance().query("analytics.value", "google");
		// Analytics is added only for a non-empty tracking id from the registry.
		if ( googleanalytics != null && googleanalytics.length() > 0 )
			registerAddon( new BFSGoogleAnalyticsActivityAddon(this, googleanalytics));		

        //
        // Ad Buyout Addon
        //
        registerAddon(new BFSAdBuyoutActivityAddon(this));

		//
		// 	We do not display ads if they have been purchased.
		//
		if (areAdsDisabled() == false)
		{
			//
			//	Setup ad system
			//
			BFSMoPubInterstitialAdAddon mopubIntAddon = new BFSMoPubInterstitialAdAddon(this, true);
			// This branch depends on the buyout addon registered above. areAdsDisabled looks it up
			// by name and reports false when it is absent.
			registerAddon(mopubIntAddon);
		
			//
			//	Splash/Startup Interstitial
			//
			String startupIntZoneId =  BFSThirdPartyRegistry.getInstance().query("advertisement.value", "mopub", "startup_interstitial");
			if ( startupIntZoneId != null && startupIntZoneId.length() > 0 )
			{
				mopubIntAddon.registerAd("startup_interstitial", startupIntZoneId, BFSInterstitialAdActivityAddon.InterstitialType.StartupInterstitial);
				// Prepared here, before onResume asks to show it.
				mopubIntAddon.prepareAdWithTag("startup_interstitial");
			}
		}
	}

	@Override
	protected void buildUserInterface()
	{
		super.buildUserInterface();

		//
		// Setup the view we will use for the engine
		//
		m_layout = new RelativeLayout(this);
		// The black background shows behind the splash and until the OpenGL view is added.
		m_layout.setBackgroundColor(Color.BLACK);

		m_splashImage = new ImageView(this); 
		m_splashImage.setImageResource(R.drawable.bfs);
		m_splashImage.setScaleType(ImageView.ScaleType.FIT_XY);

		RelativeLayout.LayoutParams layoutParams =
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		m_layout.addView(m_splashImage, layoutParams);
		setContentView(m_layout);			
	}

	@Override
	public void onStart()
	{
		BFSDebug.i("solitaire", "SolitaireActivity.onStart()");

		super.onStart();

		//
		//	Register for interstitial ad callbacks
		//
		BFSInterstitialAdActivityAddon adAddon = (BFSInterstitialAdActivityAddon)getFirstAddonWithType(BFSActivityAddon.AddonType.InterstitialAds);
		// Removed again in onStop, so the listener is registered once per start.
		if ( adAddon != null )
			adAddon.addActivityListener(this);
	}
		
	@Override
	protected void onResume() 
	{
		BFSDebug.i("solitaire", "SolitaireActivity.onResume()");

		super.onResume();

		//
		// Start the game if it hasn't been started yet
		//
		if ( m_startedGame == false )
		{
			//
			// Show the startup ad if we haven't already shown them
			//
			if (m_startupAdShown == false)
			{
				//
				// Grab the run-count to use with the ads
				//
				int runCount = ((BFSEngineApplication)BFSRuntimeStore.getMainApplicationInstance()).getRunCount();
				// Trace: with runCount 2, or no network, this gives false, and the main handler
				// starts the game 4000 ms later. With runCount 3, online and with the interstitial
				// addon, the ad is shown and nothing is scheduled, leaving the start to
				// adWillNotShow or the next onResume.
				if (showStartupInterstitialAd(runCount) == false)
				{
					Handler handler = BFSRuntimeStore.getMainHandlerInstance();
					m_startGameTask = new Runnable() {
						@Override
						public void run() 
						{
							startGame();
						}
					};
					handler.postDelayed(m_startGameTask, 4000);
				}
			
				m_startupAdShown = true;
			}
			else
			{
				//
				//	We are returning from an ad.  Start our game right away.
				//
				startGame();
			}
		}
	}
	
    private boolean showStartupInterstitialAd(int runCount)
    {   
        //
        //  Show if this isn't the first two runs since install, and if we have a network connection.
        //
        if ( BFSDeviceInfo.isConnectedToNetwork() && runCount > 2 )
        {
            // Without an interstitial addon, as when ads are disabled, this returns false and the
            // delayed start is used.
            BFSInterstitialAdActivityAddon intAddon = (BFSInterstitialAdActivityAddon)getFirstAddonWithType(BFSActivityAddon.AddonType.InterstitialAds);
            if ( intAddon != null )
            {
                intAddon.showAdWithTag("startup_interstitial");
                // True means only that the show was requested; whether the ad appears is reported
                // later through the listener.
                return true;
            }           
        }
        
        return false;
    }

	@Override
	protected void onPause() 
	{
		BFSDebug.i("solitaire", "SolitaireActivity.onPause()");

		super.onPause();

		//
		//	A splash still waiting is dropped; the next resume starts the game at once.
		//
		if (m_startGameTask != null)
			BFSRuntimeStore.getMainHandlerInstance().removeCallbacks(m_startGameTask);
	}
	
	@Override
	public void onStop() 
	{
		BFSDebug.i("solitaire", "SolitaireActivity.onStop()");

		super.onStop();

		//
		//	Unregister for interstitial ad callbacks
		//
		BFSInterstitialAdActivityAddon adAddon = (BFSInterstitialAdActivityAddon)getFirstAddonWithType(BFSActivityAddon.AddonType.InterstitialAds);
		if ( adAddon != null )
			adAddon.removeActivityListener(this);
	}

	@Override
	protected void onDestroy() 
	{
		BFSDebug.i("solitaire", "SolitaireActivity.onDestroy()");

		super.onDestroy();
	}

	@Override
	protected boolean useDepthBuffer() 
	{
		return true;
	}

	@Override
	protected boolean useOpenGLESv2()
	{
		// Returning false keeps the engine off OpenGL ES 2.
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)  
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	//
	//	Interstitial ad activity listener
	//
	@Override
	public void adWillShow(String tag) 
	{
		BFSDebug.i("solitaire", "SolitaireActivity.adWillShow()");
	}

	@Override
	public void adDidShow(String tag) 
	{
		BFSDebug.i("solitaire", "ShapeShiftActivity.adDidShow()");
	}

	@Override
	public void adWillNotShow(String tag) 
	{
		BFSDebug.i("solitaire", "SolitaireActivity.adWillNotShow()");

		//
		//	If the startup interstitial fails to show we should kick off our game.
		//
		startGame();
	}



	// ------------------------------------------//
	// BFSEngineActivity Delegate Support
	// ------------------------------------------//

	/**
	 * Registers the remaining addons once the game is ready.
	 */
	@Override
	public void onGameReady()
	{
		super.onGameReady();

		//
		// Add the platform addons that haven't been registered yet.
		//
		if (getAddonByName("BFSEmailApplicationAddon") == null)
		{
			// Each addon is looked up by name before it is created, so a repeated onGameReady
			// leaves one instance of each.
			registerAddon(new BFSEmailActivityAddon(this));
		}
		
		if (getAddonByName("BFSFacebookAddon") == null)
		{
			String facebookid = BFSThirdPartyRegistry.getInstance().query("social.value", "facebook");
			// Facebook and Twitter are registered even when their registry values are null or
			// empty, unlike Papaya and billing below.
			BFSFacebookAddon fbaddon = new BFSFacebookAddon(this, facebookid);
			registerAddon(fbaddon);
		}

		if (getAddonByName("BFSTwitterAddon") == null)
		{
			String twitterKey = BFSThirdPartyRegistry.getInstance().query("social.value", "twitter");
	
			String twitterSecret = BFSThirdPartyRegistry.getInstance().query("social.value", "twitter", "consumer_secret");
			
			BFSTwitterAddon twaddon = new BFSTwitterAddon(this, twitterKey, twitterSecret);
			registerAddon(twaddon);
		}

		if (getAddonByName(BFSPapayaAddon.NAME) == null)
		{
			String papayaid = BFSThirdPartyRegistry.getInstance().query("social.value", "papaya");
			if ( papayaid != null && papayaid.length() > 0 )
			{
				// Achievements are enabled, and every standard leaderboard id from the registry is
				// set before registration, so score updates are forwarded for them.
				BFSPapayaAddon papayaaddon = new BFSPapayaAddon(this, papayaid, true);
	
				papayaaddon.setLeaderboardIds(BFSThirdPartyRegistry.getInstance().queryAll("leaderboards.value", "standard"));
				registerAddon(papayaaddon);
			}
		}
	
		//
		//	Billing System
		//
		if (getAddonByName("BFSAndroidIABActivityAddon") == null)
		{
			String iabPublicKey = BFSThirdPartyRegistry.getInstance().query("platform.value", "iab_public_key");			
			if ( iabPublicKey != null && iabPublicKey.length() > 0 )
			{
				// The game id is the package name of the main application's class.
				String gameid = BFSRuntimeStore.getMainApplicationInstance().getClass().getPackage().getName();	
				BFSAndroidIABActivityAddon billingAddon = new BFSAndroidIABActivityAddon(this, gameid, iabPublicKey, SolitaireBillingService.class);
				registerAddon(billingAddon);
			}
		}

		if (areAdsDisabled() == false)
		{
			//
			// Setup the ad addons
			//
			if (getAddonByName("BFSMoPubBannerAdAddon") == null)
			{
				// Banner views go into m_layout, the same layout that holds the game view.
				BFSMoPubBannerAdAddon bannerAddon = new BFSMoPubBannerAdAddon(this, m_layout, false);
				registerAddon(bannerAddon);

				//
				//	Main menu ad
				//
				String menuZoneId = BFSThirdPartyRegistry.getInstance().query("advertisement.value", "mopub", "main_menu");
				if ( menuZoneId != null && menuZoneId.length() > 0 )
				{
					bannerAddon.registerAd("main_menu", menuZoneId, BFSBannerAdActivityAddon.BannerPosition.BannerPositionBottom);
					bannerAddon.prepareAdWithTag("main_menu");
					// Only the main menu banner is shown at once; the gameplay banner is just
					// prepared.
					bannerAddon.showAdWithTag("main_menu");
				}
	
				//
				//	Gameplay ad
				//
				String gameplayZoneId = BFSThirdPartyRegistry.getInstance().query("advertisement.value", "mopub", "gameplay");
				if ( gameplayZoneId != null && gameplayZoneId.length() > 0 )
				{
					bannerAddon.registerAd("gameplay", gameplayZoneId, BFSBannerAdActivityAddon.BannerPosition.BannerPositionTop);
					bannerAddon.prepareAdWithTag("gameplay");
				}
			}
	
			//
			//	Gameplay Interstitial
			//
			BFSMoPubInterstitialAdAddon intAddon = (BFSMoPubInterstitialAdAddon)getFirstAddonWithType(BFSActivityAddon.AddonType.InterstitialAds);
			// The cast assumes the interstitial addon is the MoPub one registered in onCreate.
			// That addon is absent when ads were disabled then, and the null check skips this
			// block.
			if ( intAddon != null )
			{
				// The tag check keeps a repeated onGameReady from registering the gameplay
				// interstitial again.
				if ( intAddon.isAdRegisteredWithTag("gameplay_interstitial") == false )
				{
					String gameplayIntZoneId = BFSThirdPartyRegistry.getInstance().query("advertisement.value", "mopub", "gameplay_interstitial");
					intAddon.registerAd("gameplay_interstitial", gameplayIntZoneId, BFSInterstitialAdActivityAddon.InterstitialType.GameplayInterstitial);
					intAddon.prepareAdWithTag("gameplay_interstitial");
				}
			}
		}
	}

	private void startGame()
	{		
		// The delayed task, a resume after the ad, or adWillNotShow may each call this; the flag
		// lets only the first one build the engine.
		if ( m_startedGame == false )
		{
			BFSDebug.i("solitaire", "SolitaireActivity.startingGame()");

			//
			//	Reveal the beginnings of the heart of our game!
			//
			m_startedGame = true;

			//
			// Remove the splash image
			//
			if (m_splashImage != null)
			{
				m_layout.removeView(m_splashImage);
				// Nulling the reference keeps the removal from running again.
				m_splashImage = null;
			}

			//
			//	Prepare the engine.
			//
			prepareEngine();

			//	Place the newly available OpenGL surface into the layout.
			RelativeLayout.LayoutParams layoutParams =
					new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

			// Index 0 makes the GL view the first child, so every other child of the layout, such
			// as banners, is drawn over it.
			m_layout.addView(getOpenGLView(), 0, layoutParams);
		}
	}

	public boolean areAdsDisabled()
	{
		// Looked up by name on each call; with no buyout addon, ads count as enabled.
		BFSAdBuyoutActivityAddon bfsAddon = (BFSAdBuyoutActivityAddon)getAddonByName("BFSAdBuyoutActivityAddon");
		if ( bfsAddon != null )
			return bfsAddon.areAdsDisabled();
		return false;
	}
}
