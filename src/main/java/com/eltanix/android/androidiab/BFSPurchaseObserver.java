/*
 * Subclasses register with BFSResponseHandler, which calls these four callbacks on the UI thread
 * of the activity passed here.
 */
package com.eltanix.android.androidiab;

import android.app.Activity;

/**
 * Receives the billing service's responses, on the main thread of its activity.
 */
public abstract class BFSPurchaseObserver
{
	/**
	 * Package-private so BFSResponseHandler can run deliveries on this activity's UI thread.
	 */
	final Activity m_activity;

	public BFSPurchaseObserver(Activity activity)
	{
		m_activity = activity;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(BFSIABConsts.PurchaseState purchaseState, String itemId, String orderId, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BFSBillingService.RequestPurchase request, BFSIABConsts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BFSBillingService.RestoreTransactions request, BFSIABConsts.ResponseCode responseCode);
}
