/*
 * Subclasses must name themselves and handle the six lifecycle callbacks; the result, key and
 * dialog callbacks are optional and do nothing by default.
 */
package com.eltanix.android.engine.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * A piece of an activity, registered with BFSActivity by its name, that gets the activity's
 * lifecycle, key, result and dialog callbacks.
 */
public abstract class BFSActivityAddon
{
	/**
	 * The owning activity, available to subclasses for intents and views.
	 */
	protected Activity m_activity;

	public enum AddonType
	{
		Other,
		InAppPurchase,
		BannerAds,
		InterstitialAds
	}

	public BFSActivityAddon(Activity activity)
	{
		m_activity = activity;
	}

	public abstract String getName();

	public abstract AddonType getType();

	public abstract void onCreate();

	public abstract void onStart();

	public abstract void onStop();

	public abstract void onPause();

	public abstract void onResume();

	public abstract void onDestroy();

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// False reports the key as unhandled; onKeyUp does the same.
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return false;
	}

	public Dialog onCreateDialog(int id)
	{
		// Null means this addon makes no dialog for the id.
		return null;
	}
}
