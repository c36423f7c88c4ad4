/*
 * Connects the Papaya social SDK to the engine's activity addon lifecycle and forwards its events
 * to the engine. onCreate initializes the SDK with PapayaConfig and registers this object as
 * delegate. When achievements are enabled, it also asks for the list, which onListSuccess stores
 * in m_achievements keyed by id for completeAchievement and isAchievementComplete. Score and
 * account callbacks compare the session UID with m_papayaAccountUID and post papaya_change_account
 * and papaya_score_update events, one per id given to setLeaderboardIds. onDestroy removes the
 * delegate so no callbacks arrive afterwards.
 */
package com.eltanix.android.papaya;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.BFSActivityAddon;
import com.eltanix.android.engine.app.BFSEngine;
import com.eltanix.android.engine.app.BFSRuntimeStore;
import com.papaya.achievement.PPYAchievement;
import com.papaya.achievement.PPYAchievementDelegate;
import com.papaya.social.PPYSNSRegion;
import com.papaya.social.PPYSession;
import com.papaya.social.PPYSocial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BFSPapayaAddon extends BFSActivityAddon implements PPYSocial.Delegate, PPYAchievementDelegate
{
	// ------------------------------------------//
	// Static public members
	// ------------------------------------------//

	public static final String NAME = "BFSPapayaAddon";


	// ------------------------------------------//
	// Private classes
	// ------------------------------------------//

	/**
	 * The configuration handed to Papaya on initialization.
	 */
	private class PapayaConfig extends PPYSocial.Config
	{
		@Override
		public String getApiKey()
		{
			// PapayaConfig is an inner, non-static class, so the API key is read from the
			// enclosing addon's m_papayaId each time the SDK asks.
			return m_papayaId;
		}

		@Override
		public boolean isSkipEnabledInRegistration()
		{
			return true;
		}

		@Override
		public String getChinaApiKey()
		{
			return "";
		}

		@Override
		public PPYSNSRegion getSNSRegion()
		{
			return PPYSNSRegion.GLOBAL;
		}

		@Override
		public String getPreferredLanguage()
		{
			return "auto";
		}

		@Override
		public int getBillingChannels()
		{
			return 0;
		}

		@Override
		public int timeToShowRegistration()
		{
			return 3;
		}

		@Override
		public String getAndroidMapsAPIKey()
		{
			return "";
		}
	}


	// ------------------------------------------//
	// Private members
	// ------------------------------------------//

	private String m_papayaId = "";
	/**
	 * Last session UID seen. It starts at 0, so the first check with any nonzero UID reports an
	 * account change, while UID 0 reports none.
	 */
	private int m_papayaAccountUID = 0;
	private boolean m_achievementsEnabled = false;
	/**
	 * Filled only by onListSuccess; until then every achievement lookup finds nothing.
	 */
	private HashMap<Integer, PPYAchievement> m_achievements = null;
	/**
	 * Ids whose scores are read and forwarded on each score update.
	 */
	private ArrayList<String> m_leaderboardIds = null;


	// ------------------------------------------//
	// Constructor
	// ------------------------------------------//

	/**
	 * The constructor.
	 *
	 * @param activity The Activity to which to add this addon.
	 * @param papayaId The ID assigned to your game by the Papaya Dashboard.
	 */
	public BFSPapayaAddon(Activity activity, String papayaId)
	{
		// Delegates with achievements off, so onCreate never requests the list and achievement
		// lookups find nothing.
		this(activity, papayaId, false);

		m_papayaId = papayaId;
	}

	public BFSPapayaAddon(Activity activity, String papayaId, boolean achievementsEnabled)
	{
		super(activity);

		m_papayaId = papayaId;
		m_achievementsEnabled = achievementsEnabled;
		m_achievements = new HashMap<Integer, PPYAchievement>();
		m_leaderboardIds = new ArrayList<String>();
	}


	// ------------------------------------------//
	// BFSActivityAddon Implementation
	// ------------------------------------------//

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
	public void onCreate()
	{
		// The SDK is initialized before the delegate is added and before listAchievements, whose
		// result arrives through onListSuccess or onListFailed.
		PPYSocial.initWithConfig(m_activity, new PapayaConfig());
		PPYSocial.addDelegate(this);

		if (m_achievementsEnabled)
		{
			PPYSocial.listAchievements(this);
		}
	}

	@Override
	public void onStart()
	{
	}

	@Override
	public void onStop()
	{
	}

	@Override
	public void onPause()
	{
	}

	@Override
	public void onResume()
	{
	}

	@Override
	public void onDestroy()
	{
		// Pairs with addDelegate in onCreate.
		PPYSocial.removeDelegate(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return false;
	}


	// ------------------------------------------//
	// Public methods
	// ------------------------------------------//

	public void setLeaderboardIds(String[] leaderboardIds)
	{
		// A null array is ignored. Ids are appended, so calling twice keeps both sets and a
		// repeated id sends its score event twice.
		if (leaderboardIds != null)
		{
			for (int i = 0; i < leaderboardIds.length; i++)
			{
				m_leaderboardIds.add(leaderboardIds[i]);
			}
		}
	}


	// ------------------------------------------//
	// Score and achievement methods
	// ------------------------------------------//

	public void postScore(String leaderboardId, int score)
	{
		PPYSocial.setScore(score, leaderboardId);
	}

	public void completeAchievement(int achievementId)
	{
		// The int id is autoboxed as the map key. An unknown id, or one asked for before the list
		// has loaded, does nothing.
		PPYAchievement achievement = m_achievements.get(achievementId);
		if (achievement != null)
		{
			// Passes this addon as the delegate, so the result comes back through onUnlockSuccess.
			achievement.unlock(this);
		}
	}

	public boolean isAchievementComplete(int achievementId)
	{
		PPYAchievement achievement = m_achievements.get(achievementId);
		// Unknown ids, including all ids before the list loads, count as not complete.
		return (achievement != null) ? achievement.isUnlocked() : false;
	}


	// ------------------------------------------//
	// Platform UI methods
	// ------------------------------------------//

	public void showHomeUI()
	{
		PPYSocial.showSocial(m_activity, 0);
	}

	public void showAchievementUI()
	{
		PPYSocial.showSocial(m_activity, 8);
	}

	public void showLeaderboardUI(String leaderboardId)
	{
		PPYSocial.showLeaderboard(m_activity, leaderboardId, true);
	}


	// ------------------------------------------//
	// Internal methods for event management
	// ------------------------------------------//

	private void checkForAccountChange(int sessionUID)
	{
		// Fires only on a change. The stored UID is updated afterwards, so the same UID never
		// fires twice in a row.
		if (sessionUID != m_papayaAccountUID)
		{
			//
			// Our Account has changed so trigger the appropriate events
			//

			BFSEngine engine = BFSRuntimeStore.getEngineInstance();
			// With no engine instance the event is dropped, but the UID is still recorded below.
			if (engine != null)
			{
				engine.platformEvent("papaya_change_account", Integer.toString(sessionUID), "");
			}

			m_papayaAccountUID = sessionUID;
		}
	}


	// ------------------------------------------//
	// Papaya Achievements Delegate Implementation
	// ------------------------------------------//

	@Override
	public void onUnlockSuccess(Boolean newUnlock)
	{
		BFSDebug.i(BFSPapayaConstants.LOG_TAG, "BFSPapayaAddon.onUnlockSuccess(): Achievemnt unlock success");
	}

	@Override
	public void onLoadSuccess(PPYAchievement achievement)
	{
	}

	@Override
	public void onListSuccess(List<PPYAchievement> achievements)
	{
		// Replaces the whole map; a repeated id keeps the last achievement given for it.
		m_achievements.clear();
		for (PPYAchievement achievement : achievements)
		{
			m_achievements.put(achievement.getId(), achievement);
		}

		BFSDebug.i(BFSPapayaConstants.LOG_TAG, String.format("BFSPapayaAddon.onListSuccess(): Loaded %d achievements", m_achievements.size()));
	}

	@Override
	public void onListFailed()
	{
		BFSDebug.w(BFSPapayaConstants.LOG_TAG, "BFSPapayaAddon.onListFailed(): Failed to load achievements list");
	}

	@Override
	public void onDownloadIconSuccess(Bitmap icon)
	{
	}


	// ------------------------------------------//
	// Papaya Delegate Implementation
	// ------------------------------------------//

	@Override
	public void onAccountChanged(int oldUID, int newUID)
	{
		//
		// Refetch the achievements (if enabled) for the new account and
		//  report the account change.
		//

		if (m_achievementsEnabled)
		{
			// Clearing first makes lookups report nothing until the new account's list arrives.
			m_achievements.clear();
			PPYSocial.listAchievements(this);
		}

		PPYSession session = PPYSession.getInstance();
		// The UIDs passed in are not used; the current session's UID is compared instead.
		checkForAccountChange(session.getUID());
	}

	@Override
	public void onScoreUpdated()
	{
		PPYSession session = PPYSession.getInstance();
		// The account is checked first, so a change event is posted before that session's score
		// events.
		checkForAccountChange(session.getUID());

		for (String leaderboard: m_leaderboardIds)
		{
			// One papaya_score_update event per stored id, with the score as decimal text;
			// leaderboard "x" with score 120 sends ("x", "120").
			int score = session.getScore(leaderboard);

			BFSEngine engine = BFSRuntimeStore.getEngineInstance();
			if (engine != null)
			{
				engine.platformEvent("papaya_score_update", leaderboard, Integer.toString(score));
			}
		}
	}

	@Override
	public void onSessionUpdated()
	{
	}
}
