/*
 * Base for interstitial ad add-ons: subclasses register, precache and show ads by tag and call the
 * protected fire methods to notify listeners. Adding or removing a listener builds a new set
 * instead of changing the current one, and each fire method loops over the set it read on entry.
 */
package com.eltanix.android.engine.app.addons;

import android.app.Activity;

import com.eltanix.android.engine.app.BFSActivityAddon;

import java.util.HashSet;

public abstract class BFSInterstitialAdActivityAddon extends BFSActivityAddon {

	// Replaced rather than modified on change, so a snapshot can be iterated safely.
	private HashSet<ActivityListener> m_listeners = null;

	public enum InterstitialType {
		StartupInterstitial,
		GameplayInterstitial
	}
	
	public BFSInterstitialAdActivityAddon(Activity activity)
	{
		super(activity);
	}

	@Override
	public AddonType getType()
	{
		return AddonType.InterstitialAds;
	}
	
	/**
	 * The set is created on the first add; adding a listener that is already present does nothing.
	 */
	public void addActivityListener(ActivityListener listener)
	{
		if (m_listeners == null)
		{
			m_listeners = new HashSet<ActivityListener>();
			m_listeners.add(listener);
		}
		else if (!m_listeners.contains(listener))
		{
			m_listeners = new HashSet<ActivityListener>(m_listeners);
			m_listeners.add(listener);
		}
	}
	
	public void removeActivityListener(ActivityListener listener)
	{
		if (m_listeners != null)
		{
			if (m_listeners.contains(listener))
			{
				// Removing the last listener sets the field back to null instead of leaving an
				// empty set.
				if (m_listeners.size() == 1)
				{
					m_listeners = null;
				}
				else
				{
					m_listeners = new HashSet<ActivityListener>(m_listeners);
					m_listeners.remove(listener);
				}
			}
		}
	}
	
	public abstract boolean isAdRegisteredWithTag(String tag);
	
	public abstract boolean isAdWithTagPrecached(String tag);
	
	public abstract boolean isPrecachingEnabled();
	
	public abstract void prepareAdWithTag(String tag);
	
	public abstract void registerAd(String tag, String adId, InterstitialType type);
	
	public abstract boolean showAdWithTag(String tag);
	
	protected void fireAdDidShow(String tag)
	{
		// Local copy: an add or remove made during the callbacks swaps the field and does not
		// change the set this loop walks.
		HashSet<ActivityListener> listeners = m_listeners;
		
		if (listeners != null)
		{
			for (ActivityListener listener : listeners)
			{
				listener.adDidShow(tag);
			}
		}
	}
	
	protected void fireAdWillShow(String tag)
	{
		HashSet<ActivityListener> listeners = m_listeners;
		
		if (listeners != null)
		{
			for (ActivityListener listener : listeners)
			{
				listener.adWillShow(tag);
			}
		}
	}
	
	protected void fireAdWillNotShow(String tag)
	{
		HashSet<ActivityListener> listeners = m_listeners;
		
		if (listeners != null)
		{
			for (ActivityListener listener : listeners)
			{
				listener.adWillNotShow(tag);
			}
		}
	}
	
	public interface ActivityListener {
		public void adDidShow(String tag);
		public void adWillShow(String tag);
		public void adWillNotShow(String tag);
	}

}
