/*
 * Stand-in for the store app's in-app billing interface (an AIDL interface of the store, bound
 * with the action com.android.vending.billing.MarketBillingService.BIND): only the members the
 * game calls, for a binder in this process.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface
{
	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	abstract class Stub extends Binder implements IMarketBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		public static IMarketBillingService asInterface(IBinder binder)
		{
			// A binder from another process gives null here, unlike AIDL-generated stubs, which
			// wrap it in a proxy.
			return binder == null ? null : (IMarketBillingService)binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
