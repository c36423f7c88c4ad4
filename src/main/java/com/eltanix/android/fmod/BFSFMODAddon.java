/*
 * Ties the FMOD audio device to the activity's start and stop; the other callbacks do nothing.
 */
package com.eltanix.android.fmod;

import android.app.Activity;

import com.eltanix.android.engine.app.BFSActivityAddon;

import org.fmod.FMODAudioDevice;

/**
 * Runs the game's FMOD audio device while the activity is started.
 */
public class BFSFMODAddon extends BFSActivityAddon
{
	public static final String NAME = "BFSFMODAddon";

	/**
	 * Created with the addon, one device per addon.
	 */
	private FMODAudioDevice m_audioDevice = new FMODAudioDevice();

	public BFSFMODAddon(Activity activity)
	{
		super(activity);
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	public AddonType getType()
	{
		return AddonType.Other;
	}

	@Override
	public void onCreate() {}

	@Override
	public void onStart()
	{
		m_audioDevice.start();
	}

	@Override
	public void onStop()
	{
		// Stopping with the activity halts audio while the activity is not visible.
		m_audioDevice.stop();
	}

	@Override
	public void onPause() {}
	@Override
	public void onResume() {}
	@Override
	public void onDestroy() {}
}
