/*
 * Tests of purchase restore and reporting through the game service. They run against the
 * GameService server that Host starts and against one-off HttpServer fakes. record and
 * BillingTest.recorded talk to the service directly with BFSOvermindSimpleRequest. The fakes
 * return chosen statuses and bodies to show which exception each broken answer raises. fakeService
 * and the resend test repoint the overmind.url system property, which is where requests are sent.
 */
package com.eltanix.android.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.eltanix.android.androidiab.BFSIABConsts;
import com.eltanix.android.androidiab.BFSResponseHandler;
import com.eltanix.android.overmind.BFSOvermindNetworkException;
import com.eltanix.android.overmind.BFSOvermindSecurityException;
import com.eltanix.android.overmind.BFSOvermindServerException;
import com.eltanix.android.overmind.BFSOvermindSimpleRequest;
import com.sun.net.httpserver.HttpServer;

import gameservice.GameService;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameServiceTest
{
	private static String dialogTitled(Host host, String title) throws Exception
	{
		// Waits until the newest alert carries this title, then returns its message.
		host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void record(String product, int count) throws Exception
	{
		BFSOvermindSimpleRequest request = new BFSOvermindSimpleRequest("/purchases/record");
		// Stores a purchase count for the host's device under the game's package, the same pair
		// recorded reads back.
		request.setParameters(Map.of("gameid", "com.eltanix.android.solitaire", "userid", Host.DEVICE_ID, "productid", product, "productcount", Integer.toString(count)));
		request.synchronousRequest();
	}

	@Test
	public void aNewUserRestoresNothingAndIsShownItsKey() throws Exception
	{
		Host host = new Host(true);
		host.launch();
		BridgeDelegate.restorePurchases("cb1");
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog is already up when restorePurchases returns, before the service
		// answers.
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());

		String message = dialogTitled(host, "Purchases Restored");
		// A new user has nothing to restore, and the message ends with an ID of eight word
		// characters.
		assertTrue(message, message.matches("Restored 0 purchases.\n\nID: \\w{8}"));
		assertEquals(List.of("CallbackEvent(cb1, success, )"), host.queued());

		BridgeDelegate.showPurchaseUserId();
		// The purchase ID dialog must end with the same eight characters as the restore message.
		assertTrue(dialogTitled(host, "Purchase Identifer").endsWith(message.substring(message.length() - 8)));
		host.close();
	}

	@Test
	public void restoreFailsWhileTheGameServiceIsDown() throws Exception
	{
		Host host = new Host(true);
		host.launch();
		host.gameService.stop();
		BridgeDelegate.restorePurchases("cb1");
		assertEquals("Unable to restore purchases. Please try again later.", dialogTitled(host, "Restore Error"));
		assertEquals(List.of("CallbackEvent(cb1, failed, )"), host.queued());
	}

	@Test
	public void restoredProductsAreNamedAndARestoredAdBuyoutIsOwned() throws Exception
	{
		Host host = new Host(true);
		// These are recorded before launch, so the restore finds three products with four units in
		// all.
		record("com.eltanix.android.solitaire.card_backs", 1);
		record("com.eltanix.android.solitaire.themes", 2);
		record("com.eltanix.android.solitaire.ad_buyout", 1);
		host.launch();

		BridgeDelegate.restorePurchases("cb1");
		assertTrue(dialogTitled(host, "Purchases Restored").startsWith("Restored 4 purchases."));
		// Short names are listed once per unit, so themes appears twice. The ad buyout is left out
		// of the list and turns ads off instead.
		assertEquals(List.of("CallbackEvent(cb1, success, card_backs;themes;themes)"), host.queued());
		assertTrue(BridgeDelegate.areAdsDisabled());

		host.frame();
		// The buyout is already owned, so buying it again succeeds without any request for its
		// item reaching the store.
		BridgeDelegate.doAdBuyout("cb2");
		host.idle();
		assertEquals(List.of("CallbackEvent(cb2, success, )"), host.queued());
		assertFalse(ShadowLog.getLogsForTag("stub_billing").stream().anyMatch(log -> log.msg.contains("ITEM_ID=com.eltanix.android.solitaire.ad_buyout")));
		host.close();
	}

	@Test
	public void aFailedReportIsSentAgainOnResumeUntilAcknowledged() throws Exception
	{
		Host host = new Host(true);
		host.launch();
		host.gameService.stop();
		// The report fails while the service is down and is kept, and the log shows a
		// RecordOperation.
		BFSResponseHandler.purchaseResponse(BFSIABConsts.PurchaseState.PURCHASED, "com.eltanix.android.solitaire.themes", "order-1", 0, null);
		assertTrue(host.waitFor(() -> ShadowLog.getLogsForTag("jengine").stream().anyMatch(log -> log.msg.contains("RecordOperation"))));

		GameService service = new GameService(0);
		// Points overmind.url at a new service so the resend on resume goes there.
		System.setProperty("overmind.url", service.getUrl());
		host.controller.pause().resume();
		String acknowledged = "[{\"product\":\"com.eltanix.android.solitaire.themes\",\"count\":1}]";
		// The resend reaches the new service, which logs it and stores the themes purchase with
		// count 1.
		assertTrue(host.waitFor(() -> ShadowLog.getLogsForTag("stub_gameservice").size() == 1));
		assertEquals(acknowledged, BillingTest.recorded());

		host.pause();
		host.resume();
		// After another pause and resume the stored count is still 1, so the acknowledged report
		// is not counted again.
		assertTrue(host.waitFor(() -> ShadowLog.getLogsForTag("stub_gameservice").size() == 3));
		assertEquals(acknowledged, BillingTest.recorded());
		service.stop();
	}

	/** Answers every request with the status and the body made from the request's H and N. */
	private static HttpServer fakeService(int status, Function<String[], String> body) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The body is form fields split on &. The first and third fields, minus their first
			// two characters, are passed on as H and N.
			String[] fields = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&");
			byte[] reply = body.apply(new String[] { fields[0].substring(2), fields[2].substring(2) }).getBytes(StandardCharsets.UTF_8);
			// The content length is the UTF-8 byte count, not the character count.
			exchange.sendResponseHeaders(status, reply.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(reply);
			}
		});
		server.start();
		// Points requests at the fake. The property stays set after the server stops, until
		// something sets it again.
		System.setProperty("overmind.url", "http://127.0.0.1:" + server.getAddress().getPort());
		return server;
	}

	private static String signature(String[] request) throws Exception
	{
		// SHA-1 over the decoded H followed by the text of N plus one, in Base64. For N = "41",
		// the digest covers H's bytes and then "42".
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(Base64.getDecoder().decode(request[0]));
		md.update(Long.toString(Long.parseLong(request[1]) + 1).getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(md.digest());
	}

	private static Exception failureOf(HttpServer server)
	{
		BFSOvermindSimpleRequest request = new BFSOvermindSimpleRequest("/purchases/restore");
		request.setParameters(Map.of("gameid", "g", "userid", "u"));
		try
		{
			// An answer that does not throw fails the test, and the server is stopped in every
			// case.
			request.synchronousRequest();
			fail("no exception");
			return null;
		}
		catch (Exception e)
		{
			return e;
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void answersThatBreakTheProtocolAreRefused() throws Exception
	{
		// An errorcode of 0 with a sig that does not match is a security failure.
		assertTrue(failureOf(fakeService(200, request -> "{\"errorcode\":\"0\",\"sig\":\"AAAA\"}")) instanceof BFSOvermindSecurityException);
		Exception server = failureOf(fakeService(200, request -> "{\"errorcode\":\"5\",\"errormsg\":\"no such game\"}"));
		// A nonzero errorcode becomes a server exception whose message ends with the code in
		// parentheses, then the errormsg.
		assertTrue(server instanceof BFSOvermindServerException && server.getMessage().endsWith("(5): no such game"));
		// A non-200 status is a network failure, whatever the body.
		assertTrue(failureOf(fakeService(503, request -> "")) instanceof BFSOvermindNetworkException);

		Host host = new Host(true);
		host.launch();
		HttpServer badCount = fakeService(200, request -> {
			try
			{
				// The answer is correctly signed, but its count is not a number, so the restore
				// must still end in the error dialog and a failed callback.
				return "{\"errorcode\":\"0\",\"products\":[{\"product\":\"p\",\"count\":\"abc\"}],\"sig\":\"" + signature(request) + "\"}";
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		BridgeDelegate.restorePurchases("cb1");
		dialogTitled(host, "Restore Error");
		assertEquals(List.of("CallbackEvent(cb1, failed, )"), host.queued());
		badCount.stop(0);
		host.close();
	}
}
