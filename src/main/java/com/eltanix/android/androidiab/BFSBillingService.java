/*
 * Runs as a local service that binds the store's billing service in onCreate and stores its
 * interface in onServiceConnected. Each request method builds a bundle with makeRequestBundle,
 * sends it synchronously through sendRequest and reports the response code through
 * BFSResponseHandler. When an answer carries signed order data, purchaseStateChanged checks it
 * against m_publicKey and reports each order's state. A request made before the connection, after
 * unbind() or on a remote failure gets no answer, so the method returns false or reports
 * unsupported.
 */
package com.eltanix.android.androidiab;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The application's side of the store's in-app billing: binds the store's billing service, sends
 * it requests and reports each answer through BFSResponseHandler. Purchase states come as data
 * signed by the store and count only once the signature verifies with the public key.
 */
public class BFSBillingService extends Service implements ServiceConnection
{
	/**
	 * Returned by onBind so a client in the same process can reach this service object directly.
	 */
	public class LocalBinder extends Binder
	{
		public BFSBillingService getService()
		{
			return BFSBillingService.this;
		}
	}

	/**
	 * A purchase request, reported with the store's answer to it.
	 */
	public static class RequestPurchase
	{
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String developerPayload)
		{
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}
	}

	/**
	 * A request for the purchases of managed products, reported with the store's answer to it.
	 */
	public static class RestoreTransactions
	{
		public final long mNonce;

		public RestoreTransactions(long nonce)
		{
			mNonce = nonce;
		}
	}

	private final IBinder m_binder = new LocalBinder();
	/**
	 * Null until the store connects and again after a disconnect or unbind(); sendRequest returns
	 * null while it is null.
	 */
	private IMarketBillingService m_market = null;
	/**
	 * Base64 text of the store's X.509 RSA key; verify decodes it on every check, so set it before
	 * requests whose answers carry signed data.
	 */
	private String m_publicKey = null;

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Binding is asynchronous: m_market stays null until onServiceConnected runs, so requests
		// sent right after creation get no answer.
		Intent intent = new Intent(BFSIABConsts.MARKET_BILLING_SERVICE_ACTION).setPackage(BFSIABConsts.MARKET_PACKAGE);
		if (!bindService(intent, this, BIND_AUTO_CREATE))
			BFSDebug.w("android_iab", "BFSBillingService: Unable to bind the store's billing service.");
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return m_binder;
	}

	public void onServiceConnected(ComponentName name, IBinder service)
	{
		m_market = IMarketBillingService.Stub.asInterface(service);
	}

	public void onServiceDisconnected(ComponentName name)
	{
		m_market = null;
	}

	public void setPublicKey(String publicKey)
	{
		m_publicKey = publicKey;
	}

	public boolean checkBillingSupported()
	{
		Bundle response = sendRequest(makeRequestBundle(BFSIABConsts.CHECK_BILLING_SUPPORTED));
		// A failed or missing answer counts as unsupported, and the observer hears the same result
		// the caller gets.
		boolean supported = response != null && responseCode(response) == BFSIABConsts.ResponseCode.RESULT_OK;
		BFSResponseHandler.checkBillingSupportedResponse(supported);
		return supported;
	}

	/**
	 * Returns whether the request reached the store; its answer is reported later.
	 */
	public boolean requestPurchase(String productId, String developerPayload)
	{
		Bundle request = makeRequestBundle(BFSIABConsts.REQUEST_PURCHASE);
		request.putString(BFSIABConsts.BILLING_REQUEST_ITEM_ID, productId);
		if (developerPayload != null)
			request.putString(BFSIABConsts.BILLING_REQUEST_DEVELOPER_PAYLOAD, developerPayload);

		Bundle response = sendRequest(request);
		if (response == null)
			return false;

		// The response code is posted before the order states, so the observer receives them in
		// that order.
		BFSResponseHandler.responseCodeReceived(new RequestPurchase(productId, developerPayload), responseCode(response));
		purchaseStateChanged(response);
		return true;
	}

	public boolean restoreTransactions()
	{
		// A new random nonce for each request; it travels in the request and comes back to the
		// observer in RestoreTransactions.
		long nonce = new SecureRandom().nextLong();
		Bundle request = makeRequestBundle(BFSIABConsts.RESTORE_TRANSACTIONS);
		request.putLong(BFSIABConsts.BILLING_REQUEST_NONCE, nonce);

		Bundle response = sendRequest(request);
		if (response == null)
			return false;

		BFSResponseHandler.responseCodeReceived(new RestoreTransactions(nonce), responseCode(response));
		purchaseStateChanged(response);
		return true;
	}

	public void unbind()
	{
		try
		{
			unbindService(this);
		}
		catch (IllegalArgumentException e)
		{
			// not bound
		}
		// Cleared here because an explicit unbind does not call onServiceDisconnected.
		m_market = null;
	}

	private Bundle makeRequestBundle(String method)
	{
		Bundle request = new Bundle();
		request.putString(BFSIABConsts.BILLING_REQUEST_METHOD, method);
		request.putInt(BFSIABConsts.BILLING_REQUEST_API_VERSION, 1);
		request.putString(BFSIABConsts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
		return request;
	}

	private Bundle sendRequest(Bundle request)
	{
		if (m_market == null)
			return null;

		try
		{
			return m_market.sendBillingRequest(request);
		}
		catch (RemoteException e)
		{
			BFSDebug.e("android_iab", "BFSBillingService.sendRequest()", e);
			return null;
		}
	}

	private static BFSIABConsts.ResponseCode responseCode(Bundle response)
	{
		// A missing code falls back to RESULT_ERROR's ordinal, which valueOf maps back to
		// RESULT_ERROR; unknown numbers also give RESULT_ERROR.
		return BFSIABConsts.ResponseCode.valueOf(response.getInt(BFSIABConsts.BILLING_RESPONSE_RESPONSE_CODE, BFSIABConsts.ResponseCode.RESULT_ERROR.ordinal()));
	}

	/**
	 * Reports the purchase states of an answer's signed data, when its signature verifies.
	 */
	private void purchaseStateChanged(Bundle response)
	{
		String signedData = response.getString(BFSIABConsts.INAPP_SIGNED_DATA);
		if (signedData == null)
			return;

		// Orders are reported only when verify returns true; any exception inside verify also
		// yields false, which drops every order in this answer.
		if (!verify(signedData, response.getString(BFSIABConsts.INAPP_SIGNATURE)))
		{
			BFSDebug.w("android_iab", "BFSBillingService: Purchase data whose signature does not verify is ignored.");
			return;
		}

		try
		{
			// Data without an orders array reports nothing.
			JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++)
			{
				JSONObject order = orders.getJSONObject(i);
				// For each order, an unknown purchaseState number becomes CANCELED, orderId
				// defaults to an empty string, purchaseTime to 0 and developerPayload to null; a
				// missing productId throws.
				BFSResponseHandler.purchaseResponse(BFSIABConsts.PurchaseState.valueOf(order.getInt("purchaseState")),
						order.getString("productId"), order.optString("orderId"), order.optLong("purchaseTime"),
						order.optString("developerPayload", null));
			}
		}
		catch (Exception e)
		{
			// An exception stops the loop, so orders before the bad one stay reported and the rest
			// are skipped.
			BFSDebug.e("android_iab", "BFSBillingService.purchaseStateChanged()", e);
		}
	}

	private boolean verify(String signedData, String signature)
	{
		try
		{
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(m_publicKey)));
			// The signature covers the UTF-8 bytes of the exact signed string and is checked with
			// SHA-1 and RSA.
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature));
		}
		catch (Exception e)
		{
			BFSDebug.e("android_iab", "BFSBillingService.verify()", e);
			return false;
		}
	}
}
