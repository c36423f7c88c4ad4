/*
 * Checks the order of startup (splash, first set of addons, GL view, second set of addons) and the
 * rules for input: touches and keys wait in the engine's queue until a frame, stay there while the
 * game is paused, and back finishes the activity only on key up. The Host is built without
 * launching, so the startup test can step through the splash's timing by hand.
 */
package com.eltanix.android.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.eltanix.android.engine.app.BFSEngineApplication;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	private Host host;

	@Before
	public void setUp() throws Exception
	{
		host = new Host(true);
	}

	@After
	public void tearDown()
	{
		host.close();
	}

	@Test
	public void launchShowsTheSplashThenTheEngineAndRegistersBothSetsOfAddons()
	{
		SolitaireActivity activity = host.start();
		// After the first start the application's run count is 1.
		assertEquals(1, ((BFSEngineApplication)host.app).getRunCount());

		ImageView splash = Host.find((ViewGroup)activity.getWindow().getDecorView(), ImageView.class);
		assertEquals(R.drawable.bfs, shadowOf(splash.getDrawable()).getCreatedFromResId());
		// These addons exist as soon as the activity starts; the email addon does not yet.
		for (String name : new String[] { "BFSFMODAddon", "BFSMoPubConversionTrackerAddon", "BFSGoogleAnalyticsActivityAddon", "BFSAdBuyoutActivityAddon", "BFSMoPubInterstitialAdAddon" })
			assertNotNull(name, activity.getAddonByName(name));
		assertNull(activity.getAddonByName("BFSEmailApplicationAddon"));
		assertTrue(ShadowLog.getLogsForTag("stub_analytics").stream().anyMatch(log -> log.msg.startsWith("trackEvent(SESSION_START")));

		// The splash ends after 3.8 s and by 4.0 s of looper time: then the GL view is in the
		// window and the splash ImageView is gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3800));
		assertNull(host.glView());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertNotNull(host.glView());
		assertNull(Host.find((ViewGroup)activity.getWindow().getDecorView(), ImageView.class));

		// The second set of addons exists only once the engine's surface has been created.
		host.surface();
		for (String name : new String[] { "BFSEmailApplicationAddon", "BFSFacebookAddon", "BFSTwitterAddon", "BFSPapayaAddon", "BFSAndroidIABActivityAddon", "BFSMoPubBannerAdAddon" })
			assertNotNull(name, activity.getAddonByName(name));
	}

	@Test
	public void inputWaitsForTheGLThreadAndNotWhileTheEngineIsSuspended() throws Exception
	{
		host.launch();
		// Down at (10, 20) with event time 10 shows as "TouchEvent(0, 0, 10.0, 20.0, 10)"; no
		// frame has run, so both inputs are still queued.
		host.glView().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_DOWN, 10, 20, 0));
		host.activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(List.of("TouchEvent(0, 0, 10.0, 20.0, 10)", "KeyEvent(0, 1, 0)"), host.queued());

		// While paused a frame leaves both events queued; after resume the next frame delivers
		// them.
		host.pause();
		host.frame();
		assertEquals(2, host.queued().size());
		host.resume();
		host.frame();
		assertTrue(host.queued().isEmpty());

		// Back on key down alone does not finish; the up does, and the GL view leaves the window.
		host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.frame();
		assertFalse(host.activity.isFinishing());
		host.activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.frame();
		assertTrue(host.activity.isFinishing());
		assertNull(host.glView());
	}

	@Test
	public void aSecondPointerGoingDownIsTheOnlyOneSentDownWhileAMoveSendsAll() throws Exception
	{
		host.launch();
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++)
		{
			ids[i].id = i;
			coords[i].x = 100 * (i + 1);
		}
		// ACTION_POINTER_DOWN (5) with pointer index 1 in the index bits (1 << 8) gives 0x105.
		int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		// Two pointers with ids 0 and 1, at x 100 and 200 and y 0.
		host.glView().dispatchTouchEvent(MotionEvent.obtain(0, 5, secondDown, 2, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		host.glView().dispatchTouchEvent(MotionEvent.obtain(0, 6, MotionEvent.ACTION_MOVE, 2, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// The pointer going down gives one event for pointer 1 only, first field 0; the move gives
		// one per pointer, first field 1. The second field is the pointer id and the last the
		// event time.
		assertEquals(List.of("TouchEvent(0, 1, 200.0, 0.0, 5)", "TouchEvent(1, 0, 100.0, 0.0, 6)", "TouchEvent(1, 1, 200.0, 0.0, 6)"), host.queued());
	}
}
