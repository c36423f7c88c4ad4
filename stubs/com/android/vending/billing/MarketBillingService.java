/*
 * Stand-in for the store's in-app billing service (the store app, not part of this project).
 * It answers as for a user who pays nothing: billing is supported, every purchase request is
 * answered "user cancelled", a restore finds nothing, and no answer carries signed purchase data.
 * Only a test's own call of setPurchaseResponseCode changes the purchase answer. Each call is
 * logged.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.util.Log;

public class MarketBillingService extends IMarketBillingService.Stub
{
	private static final String TAG = "stub_billing";
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;

	private static int s_purchaseResponseCode = RESULT_USER_CANCELED;
	private long m_requestId = 0;

	/** For tests only: the code that purchase requests are answered with. */
	public static void setPurchaseResponseCode(int code)
	{
		s_purchaseResponseCode = code;
	}

	@Override
	public Bundle sendBillingRequest(Bundle request)
	{
		StringBuilder call = new StringBuilder("sendBillingRequest(");
		for (String key : request.keySet())
			call.append(' ').append(key).append('=').append(request.get(key));
		Log.i(TAG, call.append(" )").toString());

		String method = request.getString("BILLING_REQUEST");
		Bundle response = new Bundle();
		// The store's own service also returns a PURCHASE_INTENT for purchases and reports results
		// later by broadcast; this stub returns only these two values.
		response.putInt("RESPONSE_CODE", "REQUEST_PURCHASE".equals(method) ? s_purchaseResponseCode : RESULT_OK);
		response.putLong("REQUEST_ID", ++m_requestId);
		return response;
	}
}
