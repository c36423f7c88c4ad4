/*
 * Robolectric tests of BFSGroupedSecureDataStore and of the ad buyout. Values written under a
 * name, with or without a group key, must survive a flush and a reopen. Rows altered outside the
 * store must read back as missing. A restored buyout must keep ads off on the next launch.
 */
package com.eltanix.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.eltanix.android.engine.app.BFSActivityAddon;
import com.eltanix.android.engine.app.addons.BFSAdBuyoutActivityAddon;
import com.eltanix.android.solitaire.BridgeDelegate;
import com.eltanix.android.solitaire.Host;
import com.eltanix.android.solitaire.SolitaireActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureDataStoreTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void valuesAreKeptByGroupAndKey()
	{
		BFSGroupedSecureDataStore store = new BFSGroupedSecureDataStore(app, "test");
		store.writeInt("score", "alice", 5);
		store.writeString("name", "Alice");
		store.writeObject("list", new ArrayList<String>(List.of("a", "b")));
		// The reopened store below relies on flush having written the values to the database named
		// test.
		store.flush();

		BFSGroupedSecureDataStore reopened = new BFSGroupedSecureDataStore(app, "test");
		assertEquals(Integer.valueOf(5), reopened.readInt("score", "alice"));
		assertNull(reopened.readInt("score", "bob"));
		// A value stored under a group key is not found by the ungrouped read of the same name.
		assertNull(reopened.readInt("score"));
		assertEquals("Alice", reopened.readString("name"));
		assertEquals(List.of("a", "b"), reopened.readObject("list"));

		// Writing null removes the value, so the read answers null again.
		reopened.writeInt("score", "alice", null);
		assertNull(reopened.readInt("score", "alice"));
	}

	@Test
	public void dataChangedBehindTheStoreIsReset()
	{
		BFSGroupedSecureDataStore store = new BFSGroupedSecureDataStore(app, "test");
		store.writeInt("coins", 10);
		store.flush();
		assertEquals(Integer.valueOf(10), new BFSGroupedSecureDataStore(app, "test").readInt("coins"));

		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("test").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Rewrites the data column of every properties row directly, bypassing the store. The next
		// store opened on the same name must then answer null for the value.
		db.execSQL("UPDATE properties SET data = x'000003E7'");
		db.close();

		assertNull(new BFSGroupedSecureDataStore(app, "test").readInt("coins"));
	}

	@Test
	public void boughtAdsStayOffAfterARestart() throws Exception
	{
		Host host = new Host(true);
		SolitaireActivity first = host.launch();
		assertFalse(BridgeDelegate.areAdsDisabled());
		((BFSAdBuyoutActivityAddon)first.getAddonByName("BFSAdBuyoutActivityAddon")).restoreAdBuyout();
		// Restoring the buyout removes the banner addon from the running activity at once.
		assertNull(first.getFirstAddonWithType(BFSActivityAddon.AddonType.BannerAds));

		SolitaireActivity second = host.launch();
		// A fresh launch on the same host reads the buyout back, so neither ad addon is registered
		// at all.
		assertTrue(BridgeDelegate.areAdsDisabled());
		assertNull(second.getFirstAddonWithType(BFSActivityAddon.AddonType.InterstitialAds));
		assertNull(second.getFirstAddonWithType(BFSActivityAddon.AddonType.BannerAds));
		host.close();
	}
}
