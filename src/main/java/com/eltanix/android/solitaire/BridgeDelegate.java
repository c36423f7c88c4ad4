/*
 * Static entry points that the game engine calls to reach Android features: exiting, game-ready
 * notice, interstitial and banner ads, the legal screen, leaderboards and achievements, in-app
 * purchases, restore and ad buyout, and Twitter, Facebook and email posts. Most methods fetch the
 * main activity from BFSRuntimeStore, find an addon on it by type or by name, and hand the UI work
 * to runOnMainThread. Engine-facing names for leaderboards, achievements, products, prices and
 * social settings are turned into platform values through BFSThirdPartyRegistry. Asynchronous
 * outcomes go back through sendEngineCallback, keyed by the callback id the engine passed in.
 * Methods that return a value do their work on the calling thread instead.
 */
package com.eltanix.android.solitaire;

import android.content.Intent;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.email.BFSEmailActivityAddon;
import com.eltanix.android.engine.app.BFSActivityAddon;
import com.eltanix.android.engine.app.BFSEngine;
import com.eltanix.android.engine.app.BFSEngineActivity;
import com.eltanix.android.engine.app.BFSRuntimeStore;
import com.eltanix.android.engine.app.addons.BFSAdBuyoutActivityAddon;
import com.eltanix.android.engine.app.addons.BFSBannerAdActivityAddon;
import com.eltanix.android.engine.app.addons.BFSInAppPurchaseActivityAddon;
import com.eltanix.android.engine.app.addons.BFSInterstitialAdActivityAddon;
import com.eltanix.android.engine.bridge.BFSThirdPartyRegistry;
import com.eltanix.android.facebook.BFSFacebookAddon;
import com.eltanix.android.legal.BFSBackflipLegalActivity;
import com.eltanix.android.papaya.BFSPapayaAddon;
import com.eltanix.android.twitter.BFSTwitterAddon;
import com.eltanix.android.util.BFSStringUtilities;

import java.util.ArrayList;

public class BridgeDelegate
{
  /**
   * Runs the task at once when already on the stored main thread, otherwise posts it to the main
   * handler. So the same call may finish before this method returns or only later, and callers
   * must not depend on either ordering.
   */
  private static void runOnMainThread(Runnable runnable)
  {
    if(Thread.currentThread().equals(BFSRuntimeStore.getMainThreadInstance()))
    {
      runnable.run();
    }
    else 
    {
  
      // The posted runnable runs after this method returns, so anything it reads must have been
      // captured in final locals beforehand.
      BFSRuntimeStore.getMainHandlerInstance().post(runnable);
    }
  }
  
  /**
   * Single path for returning an asynchronous result to the engine: callbackId identifies the
   * pending request, while name and data carry the payload. What those two slots mean differs per
   * caller; some put a product or tag name in name, others put a status such as "success" in it.
   */
  private static void sendEngineCallback(String callbackId, String name, String data)
  {
    BFSEngine engine = BFSRuntimeStore.getEngineInstance();
    
    // With no engine there is nobody to answer, so the result is logged and dropped rather than
    // queued.
    if(engine == null)
    {
      BFSDebug.w("solitaire", "BridgeDelegate: Unable to send engine callback, engine is null!");
      return;
    }
    
    engine.onAsyncCallbackEvent(callbackId, name, data);
  }
  
  /**
   * Called by engine when a good time to exit is reached.
   */
  public static void shouldExit()
  {
    // The activity is resolved on the calling thread and captured as final so the posted runnable
    // can finish it later.
    final BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance(); 
    
    if(activity == null)
    {
      BFSDebug.e("solitaire", "BridgeDelegate.shouldExit(): Activity is null!");
      return;
    }
    
    runOnMainThread(new Runnable()
    {
      @Override public void run()
      {
        activity.finish();
      }
      
    });      
  }
  
  /**
   * Called by the engine when the game is ready.
   */
  public static void onGameReady()
  {
    // Same pattern as shouldExit: resolve and null-check on the caller's thread, then forward to
    // the activity on the main thread.
    final BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance(); 
    
    if(activity == null)
    {
      BFSDebug.e("solitaire", "BridgeDelegate.onGameReady(): Activity is null!");
      return;
    }
    
    runOnMainThread(new Runnable()
    {
      @Override public void run()
      {
        activity.onGameReady();
      }
      
    });    
  }
  
  /**
   * Attempt to show interstitial ad.
   */
  private static boolean showNormalInterstitial(final String callbackId, final String name)
  {
    // Returns true only when an ad was actually asked to show; in that case the listener below
    // owns the engine callback. On false the caller must send the callback itself.
    BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance(); 
    
    if(activity == null)
    {
      BFSDebug.e("solitaire", "BridgeDelegate.showNormalInterstitial(): Activity is null!");
      return false;
    }
    
    // Only the first interstitial addon on the activity is used; a missing addon means false and
    // no listener is registered.
    final BFSInterstitialAdActivityAddon intAddon = (BFSInterstitialAdActivityAddon) activity.getFirstAddonWithType(BFSActivityAddon.AddonType.InterstitialAds);
    if(intAddon != null)
    {
      BFSInterstitialAdActivityAddon.ActivityListener listener = new BFSInterstitialAdActivityAddon.ActivityListener()
      {

        // Nothing is reported here; the engine hears back only on adWillNotShow or adDidShow, so
        // each shown ad produces one reply through whichever of those arrives.
        @Override public void adWillShow(String tag)
        {          
        }
        
        @Override public void adWillNotShow(String tag)
        {
          // The listener unregisters itself before answering so it stops receiving later ad
          // events. The reply carries the tag from the event, not the name argument.
          intAddon.removeActivityListener(this);
          BridgeDelegate.sendEngineCallback(callbackId, tag, "");
        }
        
        @Override public void adDidShow(String tag)
        {
          intAddon.removeActivityListener(this);
          BridgeDelegate.sendEngineCallback(callbackId, tag, "");
        }
      };
      
      boolean showed = false;
      // Only precached ads are attempted; an ad that is not loaded yet is not requested, so the
      // engine gets an immediate reply instead of waiting on a load.
      if(intAddon.isAdWithTagPrecached(name))
      {
        // The listener is added before showAdWithTag so events fired during that call are not
        // missed.
        intAddon.addActivityListener(listener);
        intAddon.showAdWithTag(name);
        showed = true;
      }
      
      return showed;    
    }    
  
    return false;
  }
  
  /**
   * Called by the engine when an Ad is to be displayed.
   */
  public static void showInterstitialAdForTag(final String callbackId, final String name)
  {
    // The whole decision runs on the main thread because showNormalInterstitial touches the addon
    // and registers listeners there.
    runOnMainThread(new Runnable()
    {
      @Override public void run()
      {
        boolean displayed = false;
        
        // Try to show the normal interstitial first
        if(showNormalInterstitial(callbackId, name))
        {
          displayed = true;
        }
        
        // If we couldn't show anything, tell the callback we're good.
        if(!displayed)
        {
          // When nothing was shown, the engine gets the reply at once with the original name and
          // empty data, so each request gets an answer whether or not an ad appears.
          BridgeDelegate.sendEngineCallback(callbackId, name, "");
        }        
      }
    });
  }

  /**
   * Called by engine when an Ad is to be hidden. 
   */
  public static void hideAdForTag(String name)
  {
    // The activity and banner addon are looked up on the calling thread; only the addon call
    // itself is posted to the main thread.
    BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
    
    if(activity == null)
    {
      BFSDebug.e("solitaire", "BridgeDelegate.hideAdForTag(): Activity is null!");
      return;
    }
    
    final BFSBannerAdActivityAddon addon = (BFSBannerAdActivityAddon) activity.getFirstAddonWithType(BFSActivityAddon.AddonType.BannerAds);
    // Without a banner addon the request is ignored silently, unlike a missing activity, which is
    // logged.
    if(addon != null)
    {
      runOnMainThread(new Runnable()
      {
        @Override public void run()
        {
          addon.hideAdWithTag(name);
        }
      });
    }   
  }
  
  /**
   * Called by engine when an Ad is to be shown.
   */
  public static void showAdForTag(String name)
  {
    // Mirror of hideAdForTag: same lookup, same silent skip when no banner addon exists.
    BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
    
    if(activity == null)
    {
      BFSDebug.e("solitaire", "BridgeDelegate.showAdForTag(): Activity is null!");
      return;
    }
    
    final BFSBannerAdActivityAddon addon = (BFSBannerAdActivityAddon) activity.getFirstAddonWithType(BFSActivityAddon.AddonType.BannerAds);
    if(addon != null)
    {
      runOnMainThread(new Runnable()
      {
        @Override public void run()
        {
          addon.showAdWithTag(name);
        }
      });
    }    
  }
  
  /**
   * Called by engine when banner ads are to be hidden.
   */
  public static void hideBannerAds()
  {
    // Hides banners as a group rather than by tag; otherwise follows the same lookup-then-post
    // pattern.
    BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();

    if(activity == null)
    {
      BFSDebug.e("solitaire", "BridgeDelegate.hideBannerAds(): Activity is null!");
      return;
    }
    
    final BFSBannerAdActivityAddon addon = (BFSBannerAdActivityAddon) activity.getFirstAddonWithType(BFSActivityAddon.AddonType.BannerAds);
    if(addon != null)
    {
      runOnMainThread(new Runnable()
      {
        @Override public void run()
        {
          addon.hideBannerAds();
        }
      });
    }
  }
  
  /**
   * Called by engine when an Ad is to be paused.
   */
  public static void pauseAdWithTag(String name)
  {
    // Same lookup and posting as the other banner methods; the tag is passed through unchanged.
    BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
 
    if(activity == null)
    {
      BFSDebug.e("solitaire", "BridgeDelegate.pauseAdWithTag(): Activity is null!");
      return;
    }
    
    final BFSBannerAdActivityAddon addon = (BFSBannerAdActivityAddon) activity.getFirstAddonWithType(BFSActivityAddon.AddonType.BannerAds);

    if(addon != null)
    {
      runOnMainThread(new Runnable()
      {
        @Override public void run()
        {
          addon.pauseAdWithTag(name);
        }
      });
    }   
  }
  
  /**
   * Called by engine when an Ad is to be resumed.
   */
  public static void resumeAdWithTag(String name)
  {
    // Counterpart of pauseAdWithTag, dispatched the same way.
    BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();

    if(activity == null)
    {
      BFSDebug.e("solitaire", "BridgeDelegate.resumneAdWithTag(): Activity is null!");
      return;
    }
    
    final BFSBannerAdActivityAddon addon = (BFSBannerAdActivityAddon) activity.getFirstAddonWithType(BFSActivityAddon.AddonType.BannerAds);
    if(addon != null)
    {
      runOnMainThread(new Runnable()
      {
        @Override public void run()
        {
          addon.resumeAdWithTag(name);
        }
      });
    }     
  }
  
  /**
   * Called by engine when Legal information is to be shown.
   */
  public static void showLegalInformation()
  {
    // Activity is captured as final because the Intent is built and started inside the posted
    // runnable.
    final BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance(); 

    if(activity == null)
    {
      BFSDebug.e("solitaire", "BridgeDelegate.showLegalInformation(): Activity is null!");
      return;
    }

    runOnMainThread(new Runnable()
    {
      @Override public void run()
      {
        // Gather information about the 3rd party products
        String[] productNames = BFSThirdPartyRegistry.getInstance().queryAll("platform.name", "license_attribution");
        if(productNames != null)
        {
          // Create our activity and pass these attributions as the extras
          Intent intent = new Intent(activity, BFSBackflipLegalActivity.class);
          // The array is copied into an ArrayList so it can be stored as a serializable list
          // extra. An empty array still launches the screen, just with an empty list.
          ArrayList<String> nameList = new ArrayList<String>();
          for(int i=0;i<productNames.length;i++)
          {
            nameList.add(productNames[i]);
          }
          // The legal activity must read the list back under this exact key.
          intent.putExtra("__bfs_extra_legal_product_list", nameList);
          
          // Launch the activity
          activity.startActivity(intent);
        }            
      }      
    });
  }
  
  /**
   * Called by engine when a score is posted to a leaderboard
   */
  public static void postScoreToLeaderboard(String name, String score)
  {
    // Only the addon named "BFSPapayaAddon" is used; if it is absent the score is dropped without
    // a log.
    BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
    
    if(activity == null)
    {
      BFSDebug.e("solitaire", "BridgeDelegate.postScoreToLeaderboard(): Activity is null!");
      return;
    }
    
    final BFSPapayaAddon addon = (BFSPapayaAddon) activity.getAddonByName("BFSPapayaAddon");
    
    if(addon != null)
    {
      runOnMainThread(new Runnable()
      {
        @Override public void run()
        {
          // Lookup the platform leaderboard ID
          String leaderboardId = BFSThirdPartyRegistry.getInstance().query("leaderboards.value", "standard", name);
          // Both null and empty ids count as unknown and are logged below; no score is posted for
          // them.
          if(leaderboardId != null && leaderboardId.length() > 0)
          {
            try
            {
              // The engine sends the score as text. "1250" posts 1250, while "12.5" or a value
              // past the int range throws and the score is silently discarded.
              int intScore = Integer.parseInt(score);
              
              // Post the score
              addon.postScore(leaderboardId, intScore);
            }
            catch(NumberFormatException e)
            {
              
            }
          }
          else
          {
            BFSDebug.w("solitaire", "BridgeDelegate.postScoreToLeaderboard: Unknown leaderboard name: "+name);
          }
        }
      });      
    }
  }
  
  /**
   * Called by the engine to check whether an achievement is complete.
   */
  public static boolean isAchievementComplete(String name)
  {
    // Runs synchronously on the caller's thread because the answer is returned directly; every
    // failure path yields false.
    BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
    
    if(activity == null)
    {
      BFSDebug.e("solitaire", "BridgeDelegate.isAchievementCompleted(): Activity is null!");
      return false;
    }
    
    boolean result = false;
    final BFSPapayaAddon addon = (BFSPapayaAddon) activity.getAddonByName("BFSPapayaAddon");
    
    if(addon != null)
    {
      // Lookup the platform achievement ID
      String achievementId = BFSThirdPartyRegistry.getInstance().query("achievements.value", "standard", name);
      if(achievementId != null && achievementId.length() > 0)
      {             
        try
        {
          // A non-numeric id such as "abc" throws here; it is logged and the result stays false.
          int intAchievementId = Integer.parseInt(achievementId);
          result = addon.isAchievementComplete(intAchievementId);
        }
        catch(NumberFormatException e)
        {
          BFSDebug.e("solitaire", "BridgeDelegate.reportAchievement()", e);
        }
      }
      else
      {
        BFSDebug.w("solitaire", "BridgeDelegate.isAchievementCompleted(): Unknown achievement name: "+name);
      }
    }     
 
    return result;
  }
  
  
  /**
   * Called by the engine to report the status of an achievement.
   */
  public static void reportAchievement(String name, String status)
  {
    // Short-circuit for any achievements that we're not completing
    try
    {
      // Status is a percentage-like number. "99.5" returns early and nothing is reported, "100" or
      // "100.0" goes on to complete the achievement, and non-numeric text is logged and dropped.
      // Partial progress is never forwarded.
      double doubleStatus = Double.parseDouble(status);
      if(doubleStatus < 100.0)
      {
        return;
      }
    }
    catch(NumberFormatException e)
    {
      BFSDebug.e("solitaire", "BridgeDelegate.reportAchievement()", e);
      return;
    }
    
    // The status check comes first, so incomplete achievements return without touching the
    // activity.
    BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
    
    if(activity == null)
    {
      BFSDebug.e("solitaire", "BridgeDelegate.reportAchievement(): Activity is null!");
      return;
    }
    
    final BFSPapayaAddon addon = (BFSPapayaAddon) activity.getAddonByName("BFSPapayaAddon");
    
    if(addon != null)
    {
      runOnMainThread(new Runnable()
      {
        @Override public void run()
        {
          // Lookup the platform achievement ID
          String achievementId = BFSThirdPartyRegistry.getInstance().query("achievements.value", "standard", name);
          if(achievementId != null && achievementId.length() > 0)
          {             
            try
            {
              int intAchievementId = Integer.parseInt(achievementId);
              // Completion is the only operation sent to the addon; there is no way to report a
              // lower percentage.
              addon.completeAchievement(intAchievementId);
            }
            catch(NumberFormatException e)
            {
              BFSDebug.e("solitaire", "BridgeDelegate.reportAchievement()", e);
            }
          }
          else
          {
            BFSDebug.w("solitaire", "BridgeDelegate.postScoreToLeaderboard: Unknown achievement name: "+name);
          }
        }
      });      
    } 
  }
  
  /**
   * Called by the engine when a display of More Games links is requested.
   */
  public static void showMoreGames()
  {
    // No feature behind this call; it only logs a warning so the engine request has a visible
    // trace.
    BFSDebug.w("solitaire", "BridgeDelegate.showMoreGames -- UNSUPPORTED");
  }

  /**
   * Called by the engine to show the leaderboard UI.
   */
  public static void showLeaderboardUI(String name)
  {
    BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
    
    if(activity == null)
    {
      BFSDebug.e("solitaire", "BridgeDelegate.showLeaderboardUI(): Activity is null!");
      return;
    }
    
    final BFSPapayaAddon addon = (BFSPapayaAddon) activity.getAddonByName("BFSPapayaAddon");
    
    if(addon != null)
    {
      runOnMainThread(new Runnable()
      {
        @Override public void run()
        {
          // Lookup the platform leaderboard ID
          String leaderboardId = BFSThirdPartyRegistry.getInstance().query("leaderboards.value", "standard", name);
          // Only null is treated as unknown here; an empty string passes with no warning.
          if(leaderboardId == null)
          {
            BFSDebug.w("solitaire", "BridgeDelegate.showLeaderboardUI: Unknown leaderboard name: "+name);
          }
          
          // Invoke method on addon, even when the ID is null
          addon.showLeaderboardUI(leaderboardId);
        }
      });      
    } 
  }
  
  /**
   * Called by the engine to show the achievements UI.
   */
  public static void showAchievementUI()
  {
    BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
    
    if(activity == null)
    {
      BFSDebug.e("solitaire", "BridgeDelegate.showAchievementUI(): Activity is null!");
      return;
    }
    
    // Needs no registry lookup because the achievement screen takes no id.
    final BFSPapayaAddon addon = (BFSPapayaAddon) activity.getAddonByName("BFSPapayaAddon");
    
    if(addon != null)
    {
      runOnMainThread(new Runnable()
      {
        @Override public void run()
        {
          // Invoke the method on addon
          addon.showAchievementUI();
        }
      });
    } 
  }
  
  /**
   * Called by the engine to purchase the specified product.
   */
  public static void purchaseProduct(final String callbackId, final String productName)
  {
    // Everything, including the registry lookup, runs on the main thread, and the private overload
    // below is called from inside it.
    runOnMainThread(new Runnable()
    {
      @Override public void run()
      {
        boolean purchasing = false;
        
        BFSDebug.i("solitaire", "BridgeDelegate: Attempting to purchase product: "+productName);
        
        // Lookup the product id
        String productId = BFSThirdPartyRegistry.getInstance().query("products.value", "standard", productName);
        // Null or empty product ids skip the purchase attempt, which falls through to the
        // "unavailable" reply.
        if(productId == null || productId.length() == 0)
        {
          BFSDebug.w("solitaire", String.format("BridgeDelegate.purchaseProduct(): Product id not found for product name: %s", productName));
        }
        else
        {
          // Attempt to purchase the product. If we were able to initiate a purchase, we're good.
          if(purchaseProduct(callbackId, productName, productId))
          {
            purchasing = true;
          }
        }
        
        if(purchasing)
        {
          BFSDebug.i("solitaire", "BridgeDelegate: purchasing product...");
        }
        else
        {
          BFSDebug.i("solitaire", "BridgeDelegate: Not purchasing product, sending callback");
          // Sent when the product is unknown, the activity or addon is missing, purchasing is not
          // possible, or the addon refused to start. The reply carries the engine's product name,
          // not the platform id.
          sendEngineCallback(callbackId, productName, "unavailable");
        }        
      }
      
    });
  }
  
  /**
   * Purchase the product with the given product ID.
   */
  private static boolean purchaseProduct(final String callbackId, final String productName, final String productId)
  {
    BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
    
    if(activity == null)
    {
      BFSDebug.e("solitaire", "BridgeDelegate.purchaseProduct(): Activity is null!");
      return false;
    }
    
    // Only the first in-app purchase addon is used; when there is none the method returns false
    // and the caller reports "unavailable".
    final BFSInAppPurchaseActivityAddon addon = (BFSInAppPurchaseActivityAddon) activity.getFirstAddonWithType(BFSActivityAddon.AddonType.InAppPurchase);
    
    if(addon != null)
    {
      // If we can't purchase, show an error
      if(!addon.canPurchase())
      {
        addon.showPurchasingUnavailableErrorDialog();
        return false;
      }
      
      // If this is ad_buyout, it is consumable, otherwise it is not
      boolean consumable = false;
      // The consumable flag depends only on the engine-side product name, so only "ad_buyout" is
      // bought as consumable.
      if("ad_buyout".equals(productName))
      {
        consumable = true;
      }
      
      // Copied into a final local so the anonymous listener below can capture it.
      final boolean isConsumable = consumable;
      return addon.purchaseProductWithId(productId, isConsumable, new BFSInAppPurchaseActivityAddon.PurchaseListener() {

        // The listener logs the outer productId it captured rather than its own argument; the
        // engine always receives the productName it first asked about.
        @Override public void purchaseUnavailable(String prodcuctId)
        {
          BFSDebug.i("solitaire", "BridgeDelegate: Product unavailable: "+productId);
          sendEngineCallback(callbackId, productName, "unavailable");
        }

        @Override public void purchaseSuccessful(String prodcuctId)
        {
          BFSDebug.i("solitaire", "BridgeDelegate: Purchase successful: "+productId);
          sendEngineCallback(callbackId, productName, "success");
        }

        // Failure shows the addon's error dialog before the engine is told, so the user sees a
        // message whatever the engine does next.
        @Override public void purchaseFailed(String prodcuctId)
        {
          addon.showPurchaseFailedErrorDialog();
          BFSDebug.i("solitaire", "BridgeDelegate: Purchase failed: "+productId);
          sendEngineCallback(callbackId, productName, "failed");
        }
        
      });     
    }
    
    return false;
  }
  
  /**
   * Called by the engine to request the price of the specified product.
   */
  public static byte[] getPriceForProduct(String name)
  {
    // Runs synchronously on the caller's thread. The price text from the registry is encoded with
    // the same string helper family that the post methods use to decode engine text, so both sides
    // share one byte format.
    String priceString = BFSThirdPartyRegistry.getInstance().query("product_prices.value", "standard", name);
    return BFSStringUtilities.getUTF32LEBytes(priceString);
  }
  
  /**
   * Called by the engine to show the user's purchase identifier.
   */
  public static void showPurchaseUserId()
  {
    BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
    
    if(activity == null)
    {
      BFSDebug.e("solitaire", "BridgeDelegate.showPurchaseUserId(): Activity is null!");
      return;
    }
    
    // Uses the first in-app purchase addon; nothing happens when there is none.
    final BFSInAppPurchaseActivityAddon addon = (BFSInAppPurchaseActivityAddon) activity.getFirstAddonWithType(BFSActivityAddon.AddonType.InAppPurchase);
    if(addon != null)
    {
      runOnMainThread(new Runnable()
      {
        @Override public void run()
        {
          addon.showUserIdentifier();
        }
      });
    }  
  }
  
  /**
   * Called by the engine to restore purchases.
   */
  public static void restorePurchases(final String callbackId)
  {
    // The id is also copied to a final local, though the runnable reads callbackId directly for
    // its failure reply.
    final String freeze = callbackId;
    
    runOnMainThread(new Runnable()
    {
      @Override public void run()
      {
        boolean restored = false;
        if(prv_restorePurchases(freeze))
        {
          restored = true;
        }
        if(restored)
        {
          BFSDebug.i("solitaire", "BridgeDelegate: restoring products...");
        }
        else
        {
          BFSDebug.i("solitaire", "BridgeDelegate: restore failed, sending callback");
          // Here the status travels in the name slot, so the engine gets "unavailable" with empty
          // data whenever no restore was started.
          sendEngineCallback(callbackId, "unavailable", "");
        }         
      }
    });   
  }
  
  /**
   * Restore purchases. 
   */
  private static boolean prv_restorePurchases(final String callbackId)
  {
    BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
    
    if(activity == null)
    {
      BFSDebug.e("solitaire", "BridgeDelegate.prv_restorePurchases(): Activity is null!");
      return false;
    }
    
    // With no purchase addon the method returns false and the caller answers "unavailable".
    BFSInAppPurchaseActivityAddon addon = (BFSInAppPurchaseActivityAddon) activity.getFirstAddonWithType(BFSActivityAddon.AddonType.InAppPurchase);
    if(addon != null)
    {
      final BFSInAppPurchaseActivityAddon purchaseAddon = addon;
      final BFSEngineActivity freezeActivity = activity;
      return purchaseAddon.restoreProducts(new BFSInAppPurchaseActivityAddon.RestoreListener()
      {
        // Turns the restored platform ids back into engine product names and returns them in a
        // single "success" reply.
        @Override public void restoredProducts(ArrayList<String> ids)
        {
          BFSDebug.i("solitaire", "BridgeDelegate: product restore successful");
          
          int restoreCount = 0;
          StringBuilder buffer = new StringBuilder();
          for(String productid : ids)
          {
            BFSDebug.i("solitaire", "BridgeDelegate: restored product id: "+productid);
            // Reverse lookup from platform id to engine name; ids without a name are logged and
            // skipped.
            String name = BFSThirdPartyRegistry.getInstance().query("products.name", "standard", productid);
            if(name == null || name.length() == 0)
            {
              BFSDebug.w("solitaire", "BridgeDelegate: Unknown product id: "+productid);
              continue;
            }
            
            // Handle ad buyout case differently
            if("ad_buyout".equals(name))
            {
              BFSDebug.i("solitaire", "BridgeDelegate: Attempting to restore ad buyout");
              // The buyout addon is fetched from the activity captured when the restore started;
              // if it is missing the buyout is skipped quietly.
              BFSAdBuyoutActivityAddon buyoutAddon = (BFSAdBuyoutActivityAddon) freezeActivity.getAddonByName("BFSAdBuyoutActivityAddon");
              if(buyoutAddon != null)
              {
                buyoutAddon.restoreAdBuyout();
              } 
              continue;
            }
            
            // Build up the string of products to restore
            if(restoreCount > 0)
            {
              buffer.append(";");
            }
            buffer.append(name);
            ++restoreCount;
          }
     
          sendEngineCallback(callbackId, "success", buffer.toString());
        }
        
        @Override public void restoreFailed()
        {
          BFSDebug.i("solitaire", "BridgeDelegate: product restore failed");
          // Failure uses the same status-in-name convention as success, with empty data.
          sendEngineCallback(callbackId, "failed", "");
        } 
      });     
    }
    
    return false;
  }
  
  /**
   * Called by the engine to perform ad buyout.
   */
  public static void doAdBuyout(final String callbackId)
  {
    runOnMainThread(new Runnable()
    {
      @Override public void run()
      {
        boolean buyout = false;
        // A false result means nothing was started, so the engine gets "failed" here; otherwise
        // the AdBuyoutListener replies later.
        if(prv_doAdBuyout(callbackId))
        {
          buyout = true; 
        }
        
        if(!buyout)
        {
          sendEngineCallback(callbackId, "failed", "");
        } 
      }
    });
  }
  
  /**
   * Perform an ad buyout.
   */
  private static boolean prv_doAdBuyout(final String callbackId)
  {
    BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
    
    if(activity == null)
    {
      BFSDebug.e("solitaire", "BridgeDelegate.prv_doAdBuyout(): Activity is null!");
      return false;
    }
    
    // This is looked up by name, not by the InAppPurchase type used for ordinary purchases.
    BFSAdBuyoutActivityAddon addon = (BFSAdBuyoutActivityAddon) activity.getAddonByName("BFSAdBuyoutActivityAddon");
    if(addon != null)
    {
      final BFSAdBuyoutActivityAddon purchaseAddon = addon;
      
      // The buyout's platform product id comes from the registry entry for the fixed engine name
      // "ad_buyout".
      String productId = BFSThirdPartyRegistry.getInstance().query("products.value", "standard", "ad_buyout");
      if(productId == null || productId.length() == 0)
      {
        BFSDebug.e("solitaire", "BridgeDelegate.prv_doAdBuyout(): Unable to find ad buyout product id");
        return false;
      }
      
      // The listener reports "success" or "failed" in the name slot with empty data, matching the
      // restore replies.
      return purchaseAddon.doAdBuyout(productId, new BFSAdBuyoutActivityAddon.AdBuyoutListener()
      {
        @Override public void adBuyoutSuccessful()
        {
          BFSDebug.i("solitaire", "BridgeDelegate: ad buyout successful");
          sendEngineCallback(callbackId, "success", "");
        }
        
        @Override public void adBuyoutFailed()
        {
          BFSDebug.i("solitaire", "BridgeDelegate: ad buyout failed");
          sendEngineCallback(callbackId, "failed", "");
        }
        
      });      
    }
    
    return false;    
  }
  
  /**
   * Called by the engine to determine if ads are disabled.
   */
  public static boolean areAdsDisabled()
  {
    // Synchronous because the value is returned directly; a missing activity counts as ads
    // enabled.
    BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
    
    if(activity == null)
    {
      BFSDebug.e("solitaire", "BridgeDelegate.areAdsDisabled(): Activity is null!");
      return false;
    }
    
    // The stored activity is cast to SolitaireActivity, the type that exposes areAdsDisabled.
    SolitaireActivity solActivity = (SolitaireActivity) activity;
    return solActivity.areAdsDisabled();      
  }
  
  /**
   * Called by the engine to post an update to Twitter.
   */
  public static void postToTwitter(byte[] message)
  {
    BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
    
    if(activity == null)
    {
      BFSDebug.e("solitaire", "BridgeDelegate.postToTwitter(): Activity is null!");
      return;
    }
    
    final BFSTwitterAddon addon = (BFSTwitterAddon) activity.getAddonByName("BFSTwitterAddon");
    if(addon != null)
    {
      // The engine passes text as encoded bytes; it is decoded on the calling thread before
      // posting.
      String tweetString = BFSStringUtilities.stringFromUTF32LEBytes(message);
      // A message that cannot be decoded is logged and nothing is tweeted, whereas Facebook and
      // email fall back to an empty string.
      if(tweetString == null)
      {
        BFSDebug.e("solitaire", "BridgeDelegate.postToTwitter(): tweetString is null");
        return;
      }
      
      runOnMainThread(new Runnable()
      {
        @Override public void run()
        {
          addon.tweet(tweetString);
        }
      });      
    }    
  }
  
  /**
   * Called by the engine to post an update to Facebook.
   */
  public static void postToFacebook(byte[] caption)
  {
    BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
    
    if(activity == null)
    {
      BFSDebug.e("solitaire", "BridgeDelegate.postToFacebook(): Activity is null!");
      return;
    }
    
    final BFSFacebookAddon addon = (BFSFacebookAddon) activity.getAddonByName("BFSFacebookAddon");
    if(addon != null)
    {
      // The caption is decoded before posting; a null result becomes an empty caption inside the
      // runnable.
      final String captionString = BFSStringUtilities.stringFromUTF32LEBytes(caption);
      
      runOnMainThread(new Runnable()
      {
        @Override public void run()
        {
          // Feed name, link and picture come from registry settings, not from the engine, so only
          // the caption varies per call.
          String name = BFSThirdPartyRegistry.getInstance().query("social.value", "facebook", "feed_name");
          String link = BFSThirdPartyRegistry.getInstance().query("social.value", "facebook", "feed_link");
          String picture = BFSThirdPartyRegistry.getInstance().query("social.value", "facebook", "feed_picture_url");
          
          // The first and fifth arguments are always empty strings; only the caption and the three
          // registry values carry content.
          addon.postToFacebook("",
                                captionString != null ? captionString : "",
                                name,
                                link,
                                "",
                                picture);
        }
      });      
    }
  }
  
  /**
   * Called by the engine to send an email.
   */
  public static void sendEmail(byte[] subject, byte[] body)
  {
    BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
    
    if(activity == null)
    {
      BFSDebug.e("solitaire", "BridgeDelegate.sendEmail(): Activity is null!");
      return;
    }
    
    // The addon is found by this exact registered name, so a different registration name means no
    // email is sent.
    final BFSEmailActivityAddon addon = (BFSEmailActivityAddon) activity.getAddonByName("BFSEmailApplicationAddon");
    if(addon != null)
    {
      // Both fields are decoded on the caller's thread; a null from either becomes an empty string
      // when the Email is built on the main thread.
      final String sString = BFSStringUtilities.stringFromUTF32LEBytes(subject);
      final String bString = BFSStringUtilities.stringFromUTF32LEBytes(body);
      
      runOnMainThread(new Runnable()
      {
        @Override public void run()
        {
          BFSEmailActivityAddon.Email email = new BFSEmailActivityAddon.Email();
          email.setSubject(sString != null ? sString : "");
          email.setPlainTextBody(bString != null ? bString : "");
          
          addon.sendEmail(email);
        }
      });      
    }
  }
  
}
