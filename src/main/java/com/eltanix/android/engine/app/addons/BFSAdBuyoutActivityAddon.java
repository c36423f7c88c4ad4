/*
 * Lets the user pay once to turn ads off, and remembers that choice. doAdBuyout passes the product
 * identifier to the activity's first in-app purchase addon. On success the callback removes the
 * banner and interstitial ad addons, writes a flag to the grouped secure data store and then
 * notifies the listener. areAdsDisabled reads that flag back, and restoreAdBuyout runs the same
 * disabling steps without a purchase. onCreate must run before any of these, since it creates the
 * store they all use.
 */
package com.eltanix.android.engine.app.addons;

import android.app.Activity;

import com.eltanix.android.data.BFSGroupedSecureDataStore;
import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.BFSActivity;
import com.eltanix.android.engine.app.BFSActivityAddon;

public class BFSAdBuyoutActivityAddon extends BFSActivityAddon
{
    public final static String NAME = "BFSAdBuyoutActivityAddon";

    private final static String ADS_DISABLED_KEY = "__c178";

    private BFSGroupedSecureDataStore m_dataStore = null;

    public interface AdBuyoutListener {
        void adBuyoutSuccessful();
        void adBuyoutFailed();
    }

    public BFSAdBuyoutActivityAddon(Activity activity) {
        super(activity);
    }

    public String getName() {
        return NAME;
    }

    public AddonType getType() {
        return AddonType.Other;
    }

    public void onCreate() {
        m_dataStore = new BFSGroupedSecureDataStore(m_activity, "__a14");
    }
    public void onStart() {}
    public void onStop() {}
    public void onPause() {}
    public void onResume() {}
    public void onDestroy() {}

    public boolean areAdsDisabled() {
        // readInt yields null when no flag was written. The null check avoids unboxing null, and
        // only a stored 1 counts as disabled.
        Integer buyout = m_dataStore.readInt(ADS_DISABLED_KEY);
        return buyout != null && buyout == 1;
    }

    public void restoreAdBuyout() {
        disableAds();
    }

    public boolean doAdBuyout(String adBuyoutIdentifier, final AdBuyoutListener listener) {
        BFSDebug.i("jengine", "BFSAdBuyoutActivityAddon: Ad buyout");

        // Stays false when no purchase addon is registered, and the listener is then never called.
        // Otherwise it is whatever purchaseProductWithId returns.
        boolean retVal = false;

        BFSInAppPurchaseActivityAddon purchaseAddon = (BFSInAppPurchaseActivityAddon) ((BFSActivity)m_activity).getFirstAddonWithType(AddonType.InAppPurchase);
        if (purchaseAddon == null) {
            BFSDebug.w("jengine", "BFSAdBuyoutActivityAddon.doAdBuyout(): Unable to find In-App purchase addon to complete ad buyout.");
        }
        else {
            retVal = purchaseAddon.purchaseProductWithId(adBuyoutIdentifier, true, new BFSInAppPurchaseActivityAddon.PurchaseListener() {
                public void purchaseUnavailable(String productIdentifier) {
                    BFSDebug.i("jengine", "BFSAdBuyoutActivityAddon: Ad buyout failed");

                    // Unavailable and failed purchases both reach the listener as the same
                    // failure, so it cannot tell them apart.
                    listener.adBuyoutFailed();
                }

                public void purchaseFailed(String productIdentifier) {
                    BFSDebug.i("jengine", "BFSAdBuyoutActivityAddon: Ad buyout failed");

                    listener.adBuyoutFailed();
                }

                public void purchaseSuccessful(String productIdentifier) {
                    BFSDebug.i("jengine", "BFSAdBuyoutActivityAddon: Ad buyout successful");

                    // Ads are disabled before the listener runs, so areAdsDisabled already returns
                    // true inside adBuyoutSuccessful.
                    disableAds();
                    listener.adBuyoutSuccessful();
                }
            });
        }

        return retVal;
    }

    /**
     * Unregistering removes the ad addons from this activity right away. The stored flag is what
     * areAdsDisabled reports from then on.
     */
    private void disableAds() {
        ((BFSActivity)m_activity).unregisterAddonsWithType(AddonType.BannerAds);
        ((BFSActivity)m_activity).unregisterAddonsWithType(AddonType.InterstitialAds);

        m_dataStore.writeInt(ADS_DISABLED_KEY, 1);
        // The flush follows the write, so the flag is committed as part of disabling ads rather
        // than left pending.
        m_dataStore.flush();
    }
}
