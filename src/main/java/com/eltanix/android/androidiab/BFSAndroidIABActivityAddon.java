/*
 * Connects a game's in-app purchase add-on to a locally bound billing service and turns that
 * service's callbacks into per-product purchase results. onCreate builds the observer, onStart
 * registers it with BFSResponseHandler and binds the service class passed to the constructor, and
 * onServiceConnected keeps the service, hands it the public key and starts a restore of
 * transactions until one has succeeded. purchaseProductWithId consults the owned count and the
 * pending-listener state kept by the base class before asking the service. Results come back
 * through PurchaseObserver, which records purchases and reports success or failure for each
 * product. A disconnect clears the service and reports failure for outstanding purchases and the
 * restore.
 */
package com.eltanix.android.androidiab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.KeyEvent;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.BFSRuntimeStore;
import com.eltanix.android.engine.app.addons.BFSInAppPurchaseActivityAddon;

public class BFSAndroidIABActivityAddon extends BFSInAppPurchaseActivityAddon implements ServiceConnection
{
	public static final String NAME = "BFSAndroidIABActivityAddon";
	/**
	 * Property key for a flag that is unset or 0 until a restore succeeds and 1 afterwards.
	 */
	private static final String RESTORE_KEY = "__cx42";
	
	private BFSPurchaseObserver mPurchaseObserver = null;
	/**
	 * Null until onServiceConnected and again after a disconnect or onDestroy; every purchase path
	 * checks it before use.
	 */
	private BFSBillingService mService = null;
	private String m_iabPublicKey = null;
	/**
	 * Must be a service whose binder is a BFSBillingService.LocalBinder, because
	 * onServiceConnected casts to that type.
	 */
	private Class m_serviceClass = null;
	
	public BFSAndroidIABActivityAddon(Activity activity, String gameid, String iabPublicKey, Class serviceClass)
	{
		super(activity, gameid);
		
		m_serviceClass = serviceClass;
		m_iabPublicKey = iabPublicKey;
	}
	
	@Override
	public String getName()
	{
		return NAME;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		mPurchaseObserver = new PurchaseObserver(m_activity);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		// The observer is registered before binding, so it is in place before the service can be
		// used.
		BFSResponseHandler.register(mPurchaseObserver);
		
		Intent intent = new Intent(m_activity, m_serviceClass);
		m_activity.bindService(intent, this, Activity.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop()
	{
		// Only the observer is unregistered here; the service binding stays until onDestroy.
		BFSResponseHandler.unregister(mPurchaseObserver);
	}

	@Override
	public void onPause()
	{
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		// The service is unbound only if a connection was made, since mService stays null until
		// then.
		if(mService != null)
		{
			mService.unbind();
			m_activity.unbindService(this);
			mService = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return false;
	}

	@Override
	public boolean purchaseProductWithId(final String productId, final boolean isConsumableProduct, final PurchaseListener listener)
	{
		BFSDebug.d("android_iab", "BFSAndroidIABActivityAddon: Purchasing product: " + productId);

		// False is returned only when a request for the same product is already pending; every
		// other outcome returns true and reaches the listener later.
		boolean retVal = true;
		
		// don't allow purchase of already owned managed products
		if(isConsumableProduct && getPurchaseCountForProduct(productId) > 0)
		{
			BFSDebug.d("android_iab", "BFSAndroidIABActivityAddon: Managed product already purchased");
			// Posting to the main handler calls the listener after this method returns rather than
			// from inside it, and no billing request is sent.
			BFSRuntimeStore.getMainHandlerInstance().post(new Runnable()
			{
				public void run()
				{
					listener.purchaseSuccessful(productId);
				}
			});
		}
		// don't allow multiple requests for the same purchase
		else if(!setPurchaseListenerForProduct(productId, listener))
		{
			BFSDebug.w("android_iab", "BFSAndroidIABActivityAddon: Purchase for product already pending");
			retVal = false;
		}
		// if the purchase request can't be made then notify with purchase failed
		else if(mService == null || !mService.requestPurchase(productId, null))
		{
			// Reached when the service is not connected or refuses the request; the listener was
			// already stored by setPurchaseListenerForProduct, so purchaseFailedForProduct can
			// find it.
			BFSRuntimeStore.getMainHandlerInstance().post(new Runnable()
			{
				public void run()
				{
					purchaseFailedForProduct(productId);
				}
			});
		}
		
		
		
		return retVal;
	}
	
	public boolean canPurchase()
	{
		// False while disconnected, otherwise whatever the service reports about billing support.
		return mService != null && mService.checkBillingSupported();
	}

	//
	// ServiceConnection interface
	//
	
	public void onServiceConnected(ComponentName className, IBinder service)
	{
		BFSDebug.i("android_iab", "BFSAndroidIABActivityAddon: Connected to billing service.");
		
		// This is called when the connection with the service has been
		// established, giving us the service object we can use to
		// interact with the service. The service is local, so its
		// IBinder can be cast to a concrete class and accessed directly.
		mService = ((BFSBillingService.LocalBinder)service).getService();
		// pass the public key to the service
		mService.setPublicKey(m_iabPublicKey);
		
		
		if(canPurchase())
		{
			BFSDebug.i("android_iab", "BFSAndroidIABActivityAddon: Purchasing is available.");
		}
		
		
		if(mService != null) 
		{
			// attempt to restore any managed purchases if we haven't already done so
			Integer restored = getIntProperty(RESTORE_KEY);
			// A missing flag and 0 both mean no restore has succeeded yet, so each new connection
			// retries until onRestoreTransactionsResponse stores 1.
			if(restored == null || restored == 0) 
			{
				BFSDebug.i("android_iab", "BFSAndroidIABActivityAddon: Attempting to restore managed purchases.");
				mService.restoreTransactions();
			}
		}
	}

	public void onServiceDisconnected(ComponentName className)
	{
		BFSDebug.w("android_iab", "BFSAndroidIABActivityAddon: Disconnected billing service.");
		
		// This is called when the connection with the service has been
		// unexpectedly disconnected.
		
		mService = null;
		// No responses can arrive once the service is gone, so outstanding purchases and the
		// restore are reported as failed.
		allPurchasesFailed();
		productRestoreFailed();
	}
	
	private class PurchaseObserver extends BFSPurchaseObserver
	{
		public PurchaseObserver(Activity activity)
		{
			super(activity);
		}

		@Override
		public void onBillingSupported(boolean supported)
		{
			BFSDebug.d("android_iab", "BFSAndroidIABActivityAddon: (SUPPORTED) supported=" + supported);
		}

		@Override
		public void onPurchaseStateChange(BFSIABConsts.PurchaseState purchaseState, String itemId, String orderId, long purchaseTime, String developerPayload)
		{
			BFSDebug.d("android_iab", "BFSAndroidIABActivityAddon: (PURCHASE STATE CHANGE) itemId=" + itemId + " purchaseState=" + purchaseState);
			
			// Only PURCHASED records anything; CANCELED and REFUNDED are just logged and leave
			// recorded purchases unchanged.
			if(purchaseState == BFSIABConsts.PurchaseState.PURCHASED)
			{
				BFSDebug.i("android_iab", "BFSAndroidIABActivityAddon: The item was purchased");
				recordPurchase(itemId);
			}
			else if(purchaseState == BFSIABConsts.PurchaseState.CANCELED)
			{
				BFSDebug.i("android_iab", "BFSAndroidIABActivityAddon: The item was cancelled.");
			}
			else if(purchaseState == BFSIABConsts.PurchaseState.REFUNDED)
			{
				BFSDebug.i("android_iab", "BFSAndroidIABActivityAddon: The item was refunded.");
			}
		}

		@Override
		public void onRequestPurchaseResponse(BFSBillingService.RequestPurchase request, BFSIABConsts.ResponseCode responseCode)
		{
			BFSDebug.d("android_iab", "BFSAndroidIABActivityAddon: (REQUEST PURCHASE RESPONSE) = request=" + request.mProductId + " responseCode=" + responseCode);
			
			// Any response code other than RESULT_OK fails the product.
			if(responseCode == BFSIABConsts.ResponseCode.RESULT_OK)
			{
				purchaseSuccessfulForProduct(request.mProductId);
			}
			else
			{
				purchaseFailedForProduct(request.mProductId);
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BFSBillingService.RestoreTransactions request, BFSIABConsts.ResponseCode responseCode)
		{
			BFSDebug.d("android_iab", "BFSAndroidIABActivityAddon: (RESTORE) responseCode=" + responseCode);
			
			// A failed restore leaves the flag unset, so the next connection tries again.
			if(responseCode == BFSIABConsts.ResponseCode.RESULT_OK)
			{
				// mark that we have restored transactions so we don't try again every time
				setIntProperty(RESTORE_KEY, new Integer(1));
			}
		}		
	}	
}
