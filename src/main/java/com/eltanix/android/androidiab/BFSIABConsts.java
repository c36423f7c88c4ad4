/*
 * Constants shared by BFSBillingService: the intent target for binding, the bundle keys for
 * requests and answers, and the method names. Two enums turn the store's integer codes into values
 * by position.
 */
package com.eltanix.android.androidiab;

/**
 * The store's in-app billing protocol: its request and answer keys and its codes.
 */
public class BFSIABConsts
{
	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String MARKET_PACKAGE = "com.android.vending";

	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String BILLING_REQUEST_NONCE = "NONCE";

	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";

	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_SIGNATURE = "inapp_signature";

	public static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	public static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
	public static final String RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";

	/**
	 * The state of a purchase, by its number in the store's signed data.
	 */
	public enum PurchaseState
	{
		/**
		 * Order matters: PURCHASED is 0, CANCELED 1 and REFUNDED 2 in the signed data.
		 */
		PURCHASED,
		CANCELED,
		REFUNDED;

		/**
		 * Overloads the enum's valueOf(String) to look up by ordinal; numbers outside 0 to 2, such
		 * as 7 or -1, give CANCELED.
		 */
		public static PurchaseState valueOf(int index)
		{
			PurchaseState[] values = values();
			return (index >= 0 && index < values.length) ? values[index] : CANCELED;
		}
	}

	/**
	 * The store's answer to a request, by its number in the answer.
	 */
	public enum ResponseCode
	{
		/**
		 * Constants are matched by ordinal, so their order has to follow the store's numbering:
		 * RESULT_OK is 0 and RESULT_ERROR is 6.
		 */
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		public static ResponseCode valueOf(int index)
		{
			ResponseCode[] values = values();
			// Numbers outside 0 to 6 give RESULT_ERROR, the same value a missing code produces.
			return (index >= 0 && index < values.length) ? values[index] : RESULT_ERROR;
		}
	}
}
