/*
 * Activity base that keeps named addons in a map and forwards lifecycle callbacks, activity
 * results, key presses and dialog requests to them. Subclasses build their views in
 * buildUserInterface, which onCreate calls before it creates the map, so addons can be registered
 * only after that point. registerAddon calls the addon's onCreate and, if the activity is already
 * between onStart and onStop, its onStart, so late addons catch up. unregisterAddon mirrors this
 * with onStop and onDestroy. Iteration follows HashMap order, so addons are not visited in
 * registration order.
 */
package com.eltanix.android.engine.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class BFSActivity extends Activity
{
	private HashMap<String, BFSActivityAddon> m_addons;
	/**
	 * True from onStart until onStop; registerAddon and unregisterAddon use it to decide whether
	 * the addon must also be started or stopped.
	 */
	private boolean m_started;
	
	public BFSActivity()
	{
		m_addons = null;
		m_started = false;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		buildUserInterface();
		
		m_addons = new HashMap<>();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		Set<String> keys = m_addons.keySet();
		for (String key : keys)
			m_addons.get(key).onStart();
		
		m_started = true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		Set<String> keys = m_addons.keySet();
		for (String key : keys)
			m_addons.get(key).onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		Set<String> keys = m_addons.keySet();
		for (String key : keys)
			m_addons.get(key).onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		Set<String> keys = m_addons.keySet();
		for (String key : keys)
			m_addons.get(key).onStop();
		
		m_started = false;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		Set<String> keys = m_addons.keySet();
		for (String key : keys)
			m_addons.get(key).onDestroy();
	}
	
    @Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        Set<String> keys = m_addons.keySet();
		for (String key : keys)
			m_addons.get(key).onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
    	boolean handled = false;
    	Set<String> keys = m_addons.keySet();
		// Every addon sees the key even after another has handled it, and super runs only when
		// none returned true.
		for (String key : keys)
		{
			if (m_addons.get(key).onKeyDown(keyCode, event) == true)
				handled = true;
		}
		
		return handled ? true : super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event)
    {
    	boolean handled = false;
    	Set<String> keys = m_addons.keySet();
		for (String key : keys)
		{
			if (m_addons.get(key).onKeyUp(keyCode, event) == true)
				handled = true;
		}
		
		return handled ? true : super.onKeyUp(keyCode, event);
    }
    
    @Override
    protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;
		Set<String> keys = m_addons.keySet();
		for (String key : keys)
		{
			// The first addon to return a dialog wins, so when several can answer, map order
			// decides which one. Null comes back without asking super.
			dialog = m_addons.get(key).onCreateDialog(id);
			if (dialog != null)
				break;
		}
		
		return dialog;
	}
    
    public BFSActivityAddon getAddonByName(final String name)
    {
    	return m_addons.get(name);
    }
	
	public BFSActivityAddon[] getAddonsWithType(final BFSActivityAddon.AddonType type)
    {
    	ArrayList<BFSActivityAddon> matches = new ArrayList<>();
    	Set<String> keys = m_addons.keySet();
		for (String key : keys)
		{
			BFSActivityAddon addon = m_addons.get(key);
			if (addon.getType() == type)
				matches.add(addon);
		}
		
		// Null, not an empty array, when no addon has the type, so callers must check for it.
		BFSActivityAddon[] retVal = null;
		int size = matches.size();
		if (size > 0)
		{
			retVal = new BFSActivityAddon[size];
			matches.toArray(retVal);
		}
		
		return retVal;
    }
	
	public BFSActivityAddon getFirstAddonWithType(final BFSActivityAddon.AddonType type)
	{
		// First in map iteration order, not the first registered.
		Set<String> keys = m_addons.keySet();
		for (String key : keys)
		{
			BFSActivityAddon addon = m_addons.get(key);
			if (addon.getType() == type)
				return addon;
		}
		
		return null;
	}
	
	protected void buildUserInterface()
	{
		// do nothing
	}
	
	protected void registerAddon(final BFSActivityAddon addon)
	{
		// An addon whose name is already in the map replaces the old entry, and the old addon gets
		// no onStop or onDestroy.
		m_addons.put(addon.getName(), addon);
		addon.onCreate();
		if (m_started == true)
			addon.onStart();
	}
	
	public void unregisterAddonsWithType(final BFSActivityAddon.AddonType type)
	{
		// iterate over a copy, since unregistering removes entries from the map
		ArrayList<String> keys = new ArrayList<>(m_addons.keySet());
		for (String key : keys)
		{
			BFSActivityAddon addon = m_addons.get(key);
			if (addon.getType() == type)
				unregisterAddon(addon);
		}
		
	}
	
	public void unregisterAddonWithName(final String name)
	{
		if (m_addons.containsKey(name) == true)
		{
			BFSActivityAddon addon = m_addons.get(name);
			unregisterAddon(addon);
		}
	}
	
	public void unregisterAddon(final BFSActivityAddon addon)
	{
		// Membership is checked by name only. The callbacks go to the addon passed in, and the
		// entry is removed by its name.
		if (m_addons.containsKey(addon.getName()) == true)
		{
			if (m_started == true)
				addon.onStop();
			addon.onDestroy();
			m_addons.remove(addon.getName());
		}
	}
}
