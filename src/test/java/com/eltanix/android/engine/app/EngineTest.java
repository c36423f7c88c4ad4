/*
 * Robolectric tests of the engine's Android layer. They cover how BFSActivity hosts addons and
 * forwards lifecycle calls, keys, results and dialogs to them. They cover what
 * BFSEngineApplication knows of its run count, package, installer and addons, and how BFSDataFile
 * and BFSAssetFile read and write. They also cover BFSThirdPartyRegistry lookups and the order in
 * which BFSNotificationCenter delivers events. The application and the notification center are
 * shared, so the notification test removes every subscriber it adds.
 */
package com.eltanix.android.engine.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;

import com.eltanix.android.engine.app.notification.BFSNotificationCenter;
import com.eltanix.android.engine.app.notification.BFSNotificationSubscriber;
import com.eltanix.android.engine.bridge.BFSThirdPartyRegistry;
import com.eltanix.android.engine.io.BFSAssetFile;
import com.eltanix.android.engine.io.BFSDataFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EngineTest
{
	/** Records the calls it gets; answers keys and dialogs as told. */
	private static class RecordingAddon extends BFSActivityAddon
	{
		/**
		 * Each callback appends one entry, so the tests can compare the exact order of the calls
		 * the activity makes.
		 */
		final List<String> calls = new ArrayList<String>();
		final String name;
		final AddonType type;
		/**
		 * When true, onKeyDown reports the key as handled.
		 */
		boolean handlesKeys = false;
		/**
		 * Returned from onCreateDialog as is. Null means this addon offers no dialog for the id.
		 */
		Dialog dialog = null;

		RecordingAddon(String name, AddonType type)
		{
			// The base gets a null activity, and none of these overrides touches it.
			super(null);
			this.name = name;
			this.type = type;
		}

		public String getName() { return name; }
		public AddonType getType() { return type; }
		public void onCreate() { calls.add("create"); }
		public void onStart() { calls.add("start"); }
		public void onStop() { calls.add("stop"); }
		public void onPause() { calls.add("pause"); }
		public void onResume() { calls.add("resume"); }
		public void onDestroy() { calls.add("destroy"); }
		public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.add("result " + requestCode); }
		public boolean onKeyDown(int keyCode, KeyEvent event) { calls.add("key " + keyCode); return handlesKeys; }
		public Dialog onCreateDialog(int id) { return dialog; }
	}

	@Test
	public void theActivityHostsAddonsByNameAndTypeAndForwardsItsCallbacks()
	{
		ActivityController<BFSActivity> controller = Robolectric.buildActivity(BFSActivity.class).create();
		BFSActivity activity = controller.get();
		RecordingAddon early = new RecordingAddon("early", BFSActivityAddon.AddonType.BannerAds);
		// Registered after create but before start, so it sees create on registration and then
		// start and resume from the activity.
		activity.registerAddon(early);
		controller.start().resume();
		RecordingAddon late = new RecordingAddon("late", BFSActivityAddon.AddonType.BannerAds);
		// Registered while the activity is resumed. As the next asserts show, the activity replays
		// create and start but not resume.
		activity.registerAddon(late);
		assertEquals(List.of("create", "start", "resume"), early.calls);
		assertEquals(List.of("create", "start"), late.calls);

		assertSame(late, activity.getAddonByName("late"));
		// Both addons share BannerAds. A type with no addons answers null, not an empty array.
		assertEquals(2, activity.getAddonsWithType(BFSActivityAddon.AddonType.BannerAds).length);
		assertNull(activity.getAddonsWithType(BFSActivityAddon.AddonType.InAppPurchase));
		assertNull(activity.getFirstAddonWithType(BFSActivityAddon.AddonType.InAppPurchase));

		// every addon sees a key, and one that handles it answers for the activity
		late.handlesKeys = true;
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(early.calls.contains("key " + KeyEvent.KEYCODE_A));
		activity.onActivityResult(7, 0, null);
		assertTrue(early.calls.contains("result 7"));
		// No addon offers a dialog yet, so the activity answers null.
		assertNull(activity.onCreateDialog(1));
		early.dialog = new Dialog(activity);
		// Once early supplies one, that very Dialog object comes back from the activity.
		assertSame(early.dialog, activity.onCreateDialog(1));

		// Unregistering a type sends stop and then destroy to each of its addons and drops them
		// from the name lookup. No pause is sent.
		activity.unregisterAddonsWithType(BFSActivityAddon.AddonType.BannerAds);
		assertNull(activity.getAddonByName("early"));
		// The number in "key 29" must equal KeyEvent.KEYCODE_A, because the test writes it out as
		// a literal.
		assertEquals(List.of("create", "start", "key 29", "result 7", "stop", "destroy"), late.calls);
		activity.unregisterAddon(late);
		// late is already gone, so unregistering it again adds no calls.
		assertEquals(6, late.calls.size());
	}

	@Test
	public void theApplicationCountsRunsAndKnowsItsPackageAndAddons() throws Exception
	{
		BFSEngineApplication app = (BFSEngineApplication)RuntimeEnvironment.getApplication();
		// A freshly set up application has counted exactly one run.
		assertEquals(1, app.getRunCount());
		assertEquals("1.0", app.getApplicationVersion());
		assertEquals(1, app.getApplicationVersionCode());
		assertEquals("com.eltanix.android.solitaire", app.getApplicationPackageName());

		assertEquals(BFSEngineApplication.InstallationSource.Unknown, app.getInstallationSource());
		// Naming the Amazon store package as installer changes the reported source.
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
		assertEquals(BFSEngineApplication.InstallationSource.AmazonAppStore, app.getInstallationSource());
		// Knowing the source does not mean the store is on the device. That becomes true only once
		// a package of that name is installed.
		assertFalse(app.isInstallationSourceInstalled(BFSEngineApplication.InstallationSource.AmazonAppStore));
		PackageInfo store = new PackageInfo();
		store.packageName = "com.amazon.venezia";
		shadowOf(app.getPackageManager()).installPackage(store);
		assertTrue(app.isInstallationSourceInstalled(BFSEngineApplication.InstallationSource.AmazonAppStore));

		final List<String> calls = new ArrayList<String>();
		app.registerAddon(new BFSApplicationAddon()
		{
			public String getName() { return "recording"; }
			public void onCreate() { calls.add("create"); }
			public void onLowMemory() { calls.add("low memory"); }
		});
		// Only onLowMemory is forwarded here. An addon registered after the application was
		// created does not get onCreate.
		app.onLowMemory();
		assertEquals(List.of("low memory"), calls);

		// The delayed runnable is posted first but is due 100 ms later, so the plain post runs
		// before it.
		app.postDelayed(() -> calls.add("later"), 100);
		app.post(() -> calls.add("posted"));
		// idle runs only what is due now. idleFor then moves the clock past the 100 ms delay.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("posted", calls.get(1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("later", calls.get(2));
	}

	@Test
	public void dataFilesLiveUnderTheFilesDirectory() throws Exception
	{
		// Paths begin with a slash but resolve under the app's files directory, not the device
		// root.
		assertTrue(BFSDataFile.createDirectoryAtPath("/saves/slot1"));
		BFSDataFile file = new BFSDataFile();
		file.open("/saves/slot1/game.dat", "rw");
		file.setData("hello world".getBytes(StandardCharsets.UTF_8));
		// setData replaces the whole contents, so "hello world" is gone and only "hi" remains.
		file.setData("hi".getBytes(StandardCharsets.UTF_8));
		// Only the first byte of "!!" is appended, giving "hi!".
		file.appendData("!!".getBytes(StandardCharsets.UTF_8), 1);
		file.close();

		assertEquals("hi!", new String(BFSDataFile.readContentsOfFile("/saves/slot1/game.dat"), StandardCharsets.UTF_8));
		// Scans the process's open file descriptors to prove that reading and closing left no
		// handle on the file.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse("reading left the file open", fd.getCanonicalPath().endsWith("/saves/slot1/game.dat"));
		assertEquals(1, BFSDataFile.getFilesInDirectoryAtPath("/saves").length);
		assertTrue(BFSDataFile.directoryExistsAtPath("/saves"));
		assertFalse("a file is in the way", BFSDataFile.createDirectoryAtPath("/saves/slot1/game.dat"));
		assertFalse("a directory is no file", BFSDataFile.deletFileAtPath("/saves/slot1"));
		assertTrue(BFSDataFile.deletFileAtPath("/saves/slot1/game.dat"));
		// Once the only file under saves is deleted, the listing answers null rather than an empty
		// array.
		assertNull(BFSDataFile.getFilesInDirectoryAtPath("/saves"));
		// Deleting a path that does not exist still reports success.
		assertTrue(BFSDataFile.deletFileAtPath("/saves/missing"));
	}

	@Test
	public void assetsAreReadWholeAndAMissingOneIsNull()
	{
		// thirdparty.json is packaged as an asset, and its whole contents come back as bytes.
		assertTrue(new String(BFSAssetFile.readContentsOfFile("thirdparty.json"), StandardCharsets.UTF_8).contains("\"advertisement\""));
		assertNull(BFSAssetFile.readContentsOfFile("missing.json"));
	}

	@Test
	public void theRegistryAnswersByNameAndByValue()
	{
		BFSThirdPartyRegistry registry = BFSThirdPartyRegistry.getInstance();
		assertEquals("UA-00000000-1", registry.query("analytics.value", "google"));
		// Given a full product id as the third argument, products.name answers the short name
		// card_backs.
		assertEquals("card_backs", registry.query("products.name", "standard", "com.eltanix.android.solitaire.card_backs"));
		assertEquals("placeholder-gameplay-banner", registry.query("advertisement.value", "mopub", "gameplay"));
		assertArrayEquals(new String[] { "leaderboard_klondike", "leaderboard_vegas" }, registry.queryAll("leaderboards.value", "standard"));
		// An unknown name, a path without its dot and an unknown third value all give an empty
		// string rather than null.
		assertEquals("", registry.query("analytics.value", "nosuch"));
		// With the name field, the second argument is matched against values and the matching
		// entry's name is answered.
		assertEquals("past an entry without a value", "iab_public_key", registry.query("platform.name", "PLACEHOLDER-NOT-A-KEY"));
		assertEquals("", registry.query("analyticsvalue", "google"));
		assertEquals("", registry.query("products.value", "standard", "nosuch"));
		// queryAll answers null, not an empty array, when nothing matches.
		assertNull(registry.queryAll("platform.name", "iab_public_key"));
	}

	@Test
	public void notificationsReachTheirSubscribersInOrder()
	{
		final List<String> heard = new ArrayList<String>();
		BFSNotificationSubscriber first = (name, obj, obj1) -> heard.add("first " + name + " " + obj + " " + obj1);
		BFSNotificationSubscriber second = (name, obj, obj1) -> heard.add("second " + name);
		BFSNotificationCenter center = BFSNotificationCenter.getInstance();
		center.subscribe("test.a", first);
		center.subscribe("test.a", second);
		// first now holds two test.a subscriptions, and each one is called in subscription order.
		center.subscribe("test.a", first);
		center.subscribe("test.b", first);

		// Publishing with one object leaves the second null, as the recorded text shows.
		center.publish("test.a", 1);
		assertEquals(List.of("first test.a 1 null", "second test.a", "first test.a 1 null"), heard);

		heard.clear();
		// Unsubscribing by name removes only the earliest of first's two test.a entries, so second
		// now leads.
		center.unsubscribe("test.a", first);
		center.publish("test.a");
		assertEquals(List.of("second test.a", "first test.a null null"), heard);

		heard.clear();
		// Unsubscribing without a name removes first from every event, test.b included.
		center.unsubscribe(first);
		center.publish("test.a");
		center.publish("test.b");
		assertEquals(List.of("second test.a"), heard);
		// Subscriptions live in the shared center, so each one is removed before the test ends.
		center.unsubscribe(second);

		heard.clear();
		center.subscribe("test.c", new BFSNotificationSubscriber()
		{
			// Removes itself during delivery. That publish still reaches second, and the next
			// publish no longer finds this subscriber.
			public void onEvent(String name, Object obj, Object obj1) { center.unsubscribe(this); heard.add("once"); }
		});
		center.subscribe("test.c", second);
		center.publish("test.c");
		center.publish("test.c");
		assertEquals(List.of("once", "second test.c", "second test.c"), heard);
		center.unsubscribe(second);
	}
}
