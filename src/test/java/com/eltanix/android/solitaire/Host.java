/*
 * Sets up a Robolectric world in which the game's activity can start: a fixed ANDROID_ID, a
 * GameService whose URL is published in the "overmind.url" system property, achievement ids handed
 * to PPYSocial, and bindings for the billing services. No GL thread runs under Robolectric, so
 * tests drive the renderer themselves through surface, frame and resume. The activity and
 * controller fields are set only by start (or launch), so every method that reads the window or
 * the controller needs one of these first. close must follow each Host to stop its game service.
 */
package com.eltanix.android.solitaire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.MarketBillingService;
import com.eltanix.android.androidiab.BFSIABConsts;
import com.eltanix.android.engine.app.BFSEngine;
import com.eltanix.android.engine.app.BFSRuntimeStore;
import com.eltanix.android.engine.bridge.BFSThirdPartyRegistry;
import com.papaya.social.PPYSocial;

import gameservice.GameService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the host's part for the game under Robolectric, as Android and the device would: the
 * device's ANDROID_ID, the service bindings, the game service on loopback, the splash's time and
 * the GL thread's renderer calls.
 */
public class Host
{
	public static final String DEVICE_ID = "device-0001";

	public final Application app = RuntimeEnvironment.getApplication();
	public final GameService gameService;
	public ActivityController<SolitaireActivity> controller;
	public SolitaireActivity activity;

	public Host(boolean storeInstalled) throws Exception
	{
		// Written before any activity is built, so code that reads ANDROID_ID during startup sees
		// this value.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);

		gameService = new GameService(0);
		// Set in the constructor, before launch, so anything that reads "overmind.url" while the
		// game starts already sees this service's address.
		System.setProperty("overmind.url", gameService.getUrl());

		// Each registry value is parsed with parseInt, so a value that is not a whole number
		// throws NumberFormatException and the Host is never built.
		String[] achievements = BFSThirdPartyRegistry.getInstance().queryAll("achievements.value", "standard");
		int[] ids = new int[achievements.length];
		for (int i = 0; i < ids.length; i++)
			ids[i] = Integer.parseInt(achievements[i]);
		PPYSocial.setAchievements(ids);
		bindBilling(storeInstalled);
	}

	/** Binds the game's billing service and, if installed, the store's, as Android would. */
	private void bindBilling(boolean storeInstalled)
	{
		// The market intent is built in every case, but it gets a binding only when storeInstalled
		// is true.
		Intent market = new Intent(BFSIABConsts.MARKET_BILLING_SERVICE_ACTION).setPackage(BFSIABConsts.MARKET_PACKAGE);
		if (storeInstalled)
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(market,
					new ComponentName(BFSIABConsts.MARKET_PACKAGE, MarketBillingService.class.getName()), new MarketBillingService());

		// setupService runs the service's creation; its onBind binder is registered for the
		// billing intent, so a bindService call from the activity is connected to this same
		// instance.
		SolitaireBillingService service = Robolectric.setupService(SolitaireBillingService.class);
		Intent billing = new Intent(app, SolitaireBillingService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName(app, SolitaireBillingService.class), service.onBind(billing));
	}

	/** Starts the activity, lets the splash's time pass, and makes the engine's first surface. */
	public SolitaireActivity launch()
	{
		start();
		// Four seconds of looper time covers the splash: StartTest shows the GL view is still
		// absent at 3.8 s and present at 4.0 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

		// A startup ad is up: the user closes it and the activity resumes.
		if (glView() == null)
		{
			controller.pause().resume();
			idle();
		}

		surface();
		return activity;
	}

	public SolitaireActivity start()
	{
		controller = Robolectric.buildActivity(SolitaireActivity.class).setup();
		return activity = controller.get();
	}

	/** The GL thread's first surface: the engine is created. */
	public void surface()
	{
		// Both GL arguments are null, and the surface is always 480 by 800.
		engine().onSurfaceCreated(null, null);
		engine().onSurfaceChanged(null, 480, 800);
		// A frame straight after creation hands the engine whatever was queued during launch.
		frame();
	}

	/** The user leaves the game, then comes back to it: the surface is made again. */
	public void pause()
	{
		// pause and stop together, as when the app goes to the background; resume below undoes
		// both.
		controller.pause().stop();
	}

	public void resume()
	{
		controller.restart().resume();
		// Only onSurfaceChanged runs on return, not onSurfaceCreated.
		engine().onSurfaceChanged(null, 480, 800);
		idle();
	}

	public BFSEngine engine()
	{
		return BFSRuntimeStore.getEngineInstance();
	}

	/** The GL thread draws a frame: queued input and events reach the engine. */
	public void frame()
	{
		// Events queue up between frames; StartTest shows they stay queued until this call and,
		// while the engine is paused, even past it.
		engine().onDrawFrame(null);
		idle();
	}

	public void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for up to five seconds. */
	public boolean waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Waits in real time with 20 ms sleeps; if the condition already holds at the first check,
		// it returns after a single idle and without sleeping; after five seconds it gives false.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20))
		{
			idle();
			if (condition.getAsBoolean())
				return true;
		}
		return false;
	}

	public GLSurfaceView glView()
	{
		return find((ViewGroup)activity.getWindow().getDecorView(), GLSurfaceView.class);
	}

	/**
	 * Depth-first and in child order; the first match wins, and a ViewGroup that matches the type
	 * itself is returned before its children are searched. Gives null when nothing matches.
	 */
	public static <T extends View> T find(ViewGroup group, Class<T> type)
	{
		for (int i = 0; i < group.getChildCount(); i++)
		{
			View child = group.getChildAt(i);
			if (type.isInstance(child))
				return type.cast(child);
			T found = child instanceof ViewGroup ? find((ViewGroup)child, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** The events queued for the engine's next frame, as "Type(field, ...)". */
	public List<String> queued() throws Exception
	{
		// Reads the engine's private m_events list by reflection, so renaming that field breaks
		// every test that calls queued.
		Field field = BFSEngine.class.getDeclaredField("m_events");
		field.setAccessible(true);
		List<String> events = new ArrayList<String>();
		for (Object event : (List<?>)field.get(engine()))
		{
			List<String> values = new ArrayList<String>();
			// Each declared field is printed with String.valueOf in reflection order, a null as
			// "null"; a touch down at (10, 20) at time 10 comes out as "TouchEvent(0, 0, 10.0,
			// 20.0, 10)".
			for (Field value : event.getClass().getDeclaredFields())
			{
				value.setAccessible(true);
				values.add(String.valueOf(value.get(event)));
			}
			events.add(event.getClass().getSimpleName() + "(" + String.join(", ", values) + ")");
		}
		return events;
	}

	public void close()
	{
		// Only the game service is stopped; the activity is left as it is.
		gameService.stop();
	}
}
