/*
 * Robolectric tests of in-app billing, run through Host and a stub Market billing service that
 * logs each request under stub_billing. They check how purchases answer the engine when the store
 * refuses, is absent or accepts. They check that verified purchases reach the game service and
 * refunds do not, and that managed purchases are restored from the store only once. recorded reads
 * back what the game service stored for this device.
 */
package com.eltanix.android.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.MarketBillingService;
import com.eltanix.android.androidiab.BFSIABConsts;
import com.eltanix.android.androidiab.BFSResponseHandler;
import com.eltanix.android.overmind.BFSOvermindSimpleRequest;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
	/**
	 * The full product id. The store and the game service use full ids, while the engine passes
	 * short names such as card_backs.
	 */
	private static final String THEMES = "com.eltanix.android.solitaire.themes";

	private static String latestDialog()
	{
		// Joins the newest alert dialog's title and message as "title: message" for a one-line
		// comparison.
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		return dialog.getTitle() + ": " + dialog.getMessage();
	}

	private static long storeRequests(String method)
	{
		// Counts stub billing log lines that name the given BILLING_REQUEST method.
		return ShadowLog.getLogsForTag("stub_billing").stream().filter(log -> log.msg.contains("BILLING_REQUEST=" + method)).count();
	}

	/** What the game service holds for this game and device, as the game's own request reads it. */
	static String recorded() throws Exception
	{
		BFSOvermindSimpleRequest request = new BFSOvermindSimpleRequest("/purchases/restore");
		// Uses the game's package as gameid and the host's device id as userid.
		request.setParameters(Map.of("gameid", "com.eltanix.android.solitaire", "userid", Host.DEVICE_ID));
		JSONObject response = request.synchronousRequest();
		return response.getJSONArray("products").toString();
	}

	@Test
	public void theStoreAnswersUnpaidAndAPendingOrUnknownProductIsUnavailable() throws Exception
	{
		Host host = new Host(true);
		host.launch();
		BridgeDelegate.purchaseProduct("cb1", "card_backs");
		// A second purchase of a product whose first purchase is still pending is answered
		// unavailable at once, ahead of the first purchase's own answer.
		BridgeDelegate.purchaseProduct("cb2", "card_backs");
		BridgeDelegate.purchaseProduct("cb3", "nosuchproduct");
		BridgeDelegate.doAdBuyout("cb4");
		host.idle();

		// The stub refuses purchases here, so card_backs and the buyout both come back failed,
		// after the two unavailable answers.
		assertEquals(List.of("CallbackEvent(cb2, card_backs, unavailable)", "CallbackEvent(cb3, nosuchproduct, unavailable)",
				"CallbackEvent(cb1, card_backs, failed)", "CallbackEvent(cb4, failed, )"), host.queued());
		assertEquals("Purchase Error: Purchase failed. Please try again later.", latestDialog());
		assertFalse(BridgeDelegate.areAdsDisabled());
		host.close();
	}

	@Test
	public void withoutTheStorePurchasingIsUnavailable() throws Exception
	{
		// A host without the billing store answers every purchase unavailable straight away and
		// shows a dialog.
		Host host = new Host(false);
		host.launch();
		BridgeDelegate.purchaseProduct("cb1", "card_backs");
		assertEquals(List.of("CallbackEvent(cb1, card_backs, unavailable)"), host.queued());
		assertEquals("Purchasing Unavailable: Purchasing is currently unavailable. Please try again later.", latestDialog());
		host.close();
	}

	@Test
	public void anAcceptedPurchaseSucceedsAndTheAdBuyoutTurnsTheAdsOff() throws Exception
	{
		Host host = new Host(true);
		host.launch();
		// The stub's purchase answer is set through a static method, so finally sets it back to
		// the refusal, keeping it from reaching other tests.
		MarketBillingService.setPurchaseResponseCode(BFSIABConsts.ResponseCode.RESULT_OK.ordinal());
		try
		{
			BridgeDelegate.doAdBuyout("cb1");
			host.idle();
		}
		finally
		{
			MarketBillingService.setPurchaseResponseCode(BFSIABConsts.ResponseCode.RESULT_USER_CANCELED.ordinal());
		}
		assertEquals(List.of("CallbackEvent(cb1, success, )"), host.queued());
		assertTrue(BridgeDelegate.areAdsDisabled());
		host.close();
	}

	@Test
	public void aVerifiedPurchaseIsRecordedAndReportedButARefundIsNot() throws Exception
	{
		Host host = new Host(true);
		host.launch();
		// Store responses are fed straight into the handler: a refund of card_backs and a purchase
		// of themes.
		BFSResponseHandler.purchaseResponse(BFSIABConsts.PurchaseState.REFUNDED, "com.eltanix.android.solitaire.card_backs", "order-1", 0, null);
		BFSResponseHandler.purchaseResponse(BFSIABConsts.PurchaseState.PURCHASED, THEMES, "order-2", 0, null);
		// The report is not sent synchronously, so the test waits until the stub game service has
		// logged a request.
		assertTrue(host.waitFor(() -> ShadowLog.getLogsForTag("stub_gameservice").size() > 0));
		// Only the purchase was recorded, with count 1. The refund left nothing.
		assertEquals("[{\"product\":\"" + THEMES + "\",\"count\":1}]", recorded());
		host.close();
	}

	@Test
	public void managedPurchasesAreRestoredFromTheStoreOnlyOnce() throws Exception
	{
		Host host = new Host(true);
		host.launch();
		assertEquals(1, storeRequests(BFSIABConsts.RESTORE_TRANSACTIONS));
		host.pause();
		host.resume();
		// The pause and resume connect to the store a second time, yet no second restore request
		// follows.
		assertEquals(2, ShadowLog.getLogsForTag("android_iab").stream().filter(log -> log.msg.contains("Connected")).count());
		assertEquals(1, storeRequests(BFSIABConsts.RESTORE_TRANSACTIONS));
		host.close();
	}
}
