/*
 * Each public method wraps its arguments in a Response, and post() hands it to the single static
 * observer through runOnUiThread. The observer is read once at post time, so a response posted
 * before unregister still reaches the old observer.
 */
package com.eltanix.android.androidiab;

/**
 * Hands the billing service's responses to the registered observer, on its activity's main
 * thread. Responses that arrive while no observer is registered are dropped.
 */
public class BFSResponseHandler
{
	/**
	 * Holds one observer at a time; register replaces any earlier one.
	 */
	private static BFSPurchaseObserver sObserver = null;

	public static synchronized void register(BFSPurchaseObserver observer)
	{
		sObserver = observer;
	}

	public static synchronized void unregister(BFSPurchaseObserver observer)
	{
		// Only the current observer can clear itself, so a late unregister from a replaced
		// observer leaves the new one in place.
		if (sObserver == observer)
			sObserver = null;
	}

	private static synchronized void post(final Response response)
	{
		final BFSPurchaseObserver observer = sObserver;
		if (observer != null)
		{
			// Called from the UI thread this runs at once; from another thread it is queued in
			// posting order.
			observer.m_activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					response.deliver(observer);
				}
			});
		}
	}

	/**
	 * Each response fixes which observer callback receives its captured arguments.
	 */
	private interface Response
	{
		void deliver(BFSPurchaseObserver observer);
	}

	public static void checkBillingSupportedResponse(final boolean supported)
	{
		post(new Response()
		{
			public void deliver(BFSPurchaseObserver observer)
			{
				observer.onBillingSupported(supported);
			}
		});
	}

	/**
	 * A purchase's state has changed: called only with data whose signature was verified.
	 */
	public static void purchaseResponse(final BFSIABConsts.PurchaseState purchaseState, final String productId, final String orderId, final long purchaseTime, final String developerPayload)
	{
		post(new Response()
		{
			public void deliver(BFSPurchaseObserver observer)
			{
				observer.onPurchaseStateChange(purchaseState, productId, orderId, purchaseTime, developerPayload);
			}
		});
	}

	public static void responseCodeReceived(final BFSBillingService.RequestPurchase request, final BFSIABConsts.ResponseCode responseCode)
	{
		post(new Response()
		{
			public void deliver(BFSPurchaseObserver observer)
			{
				observer.onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	public static void responseCodeReceived(final BFSBillingService.RestoreTransactions request, final BFSIABConsts.ResponseCode responseCode)
	{
		post(new Response()
		{
			public void deliver(BFSPurchaseObserver observer)
			{
				observer.onRestoreTransactionsResponse(request, responseCode);
			}
		});
	}
}
