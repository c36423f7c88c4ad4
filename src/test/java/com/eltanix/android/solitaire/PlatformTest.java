/*
 * Checks what the launched game does to its outside libraries, read from the log lines that the
 * stub libraries write under "stub_analytics" and "stub_fmod", the product list passed to the
 * legal screen, and the UTF-32LE conversion that carries prices and text across the bridge. Each
 * test gets its own Host with the store installed and the game already launched, so the first log
 * lines come from startup.
 */
package com.eltanix.android.solitaire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.eltanix.android.analytics.BFSAnalytics;
import com.eltanix.android.legal.BFSBackflipLegalActivity;
import com.eltanix.android.util.BFSStringUtilities;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest
{
	private Host host;

	@Before
	public void setUp() throws Exception
	{
		host = new Host(true);
		host.launch();
	}

	@After
	public void tearDown()
	{
		host.close();
	}

	private static List<String> calls(String tag)
	{
		// Log messages for one tag, oldest first.
		return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).toList();
	}

	@Test
	public void theSessionAndTheAudioFollowTheActivity()
	{
		// containsAll, so other analytics calls and their order do not matter here, unlike the
		// exact list checked for FMOD below.
		assertTrue(calls("stub_analytics").containsAll(List.of("startNewSession(UA-00000000-1)", "trackEvent(SESSION_START, SOURCE, null, 0)",
				"trackEvent(SESSION_START, MODEL, robolectric, 0)", "trackEvent(SESSION_START, BRAND, robolectric, 0)", "trackEvent(SESSION_START, OSVER, 15, 0)")));
		assertEquals(List.of("FMODAudioDevice.start()"), calls("stub_fmod"));

		// pause also stops the activity, which gives both stopSession and the FMOD stop.
		host.pause();
		assertTrue(calls("stub_analytics").contains("stopSession()"));
		assertEquals(List.of("FMODAudioDevice.start()", "FMODAudioDevice.stop()"), calls("stub_fmod"));

		// An event built with only a name is logged with two empty fields and the value 0.
		BFSAnalytics.newEvent("GAME_WON").send();
		assertTrue(calls("stub_analytics").contains("trackEvent(GAME_WON, , , 0)"));
	}

	@Test
	public void theLegalScreenListsTheCreditedProducts()
	{
		BridgeDelegate.showLegalInformation();
		// getNextStartedActivity takes the intent off Robolectric's queue, so each intent is read
		// only once.
		Intent intent = shadowOf(host.activity).getNextStartedActivity();
		List<String> credited = List.of("FMOD", "Papaya Social", "MoPub", "Apache HttpClient");
		// List equality is by element and order, so the extra's list matches whatever List class
		// it was sent as.
		assertEquals(credited, intent.getSerializableExtra("__bfs_extra_legal_product_list"));

		// The legal activity is started with the very intent the game sent, so its list shows what
		// was passed through the extra.
		BFSBackflipLegalActivity legal = Robolectric.buildActivity(BFSBackflipLegalActivity.class, intent).setup().get();
		ListView list = Host.find((android.view.ViewGroup)legal.getWindow().getDecorView(), ListView.class);
		List<Object> shown = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			shown.add(list.getAdapter().getItem(i));
		assertEquals(credited, shown);
	}

	@Test
	public void pricesAndTextTravelAsUtf32()
	{
		assertEquals("$1.99", BFSStringUtilities.stringFromUTF32LEBytes(BridgeDelegate.getPriceForProduct("card_backs")));
		// An unknown product gives an empty array, not null.
		assertEquals(0, BridgeDelegate.getPriceForProduct("nosuch").length);

		String text = "Пасьянс ♠ 🂡";
		byte[] bytes = BFSStringUtilities.getUTF32LEBytes(text);
		// The text holds a character outside the BMP (two UTF-16 chars, one code point), so the
		// length is counted in code points: each becomes exactly four bytes.
		assertEquals(4 * text.codePointCount(0, text.length()), bytes.length);
		// U+1F0A1 in little-endian order is A1 F0 01 00.
		assertArrayEquals(new byte[] { (byte)0xA1, (byte)0xF0, 0x01, 0x00 }, BFSStringUtilities.getUTF32LEBytes("🂡"));
		assertEquals(text, BFSStringUtilities.stringFromUTF32LEBytes(bytes));
		assertNull(BFSStringUtilities.getUTF32LEBytes(null));
		assertNull(BFSStringUtilities.stringFromUTF32LEBytes(null));
	}
}
