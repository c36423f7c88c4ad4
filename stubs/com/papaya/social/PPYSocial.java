/*
 * Stand-in for the Papaya social SDK (a social and leaderboard service, not part of this
 * project): only the members the game calls, in memory, each call logged. Scores are kept per
 * leaderboard for the session's user; the achievements are those given to setAchievements, and
 * changeAccount switches the session's user. Those two calls are the stand-in's own, for the
 * host that runs the game.
 */
package com.papaya.social;

import android.content.Context;
import android.util.Log;

import com.papaya.achievement.PPYAchievement;
import com.papaya.achievement.PPYAchievementDelegate;

import java.util.ArrayList;
import java.util.List;

public class PPYSocial
{
	private static final String TAG = "stub_papaya";

	public static abstract class Config
	{
		public abstract String getApiKey();

		public abstract boolean isSkipEnabledInRegistration();

		public abstract String getChinaApiKey();

		public abstract PPYSNSRegion getSNSRegion();

		public abstract String getPreferredLanguage();

		public abstract int getBillingChannels();

		public abstract int timeToShowRegistration();

		public abstract String getAndroidMapsAPIKey();
	}

	public interface Delegate
	{
		void onAccountChanged(int oldUID, int newUID);

		void onScoreUpdated();

		void onSessionUpdated();
	}

	private static ArrayList<Delegate> s_delegates = new ArrayList<Delegate>();
	private static List<PPYAchievement> s_achievements = new ArrayList<PPYAchievement>();

	public static void initWithConfig(Context context, Config config)
	{
		Log.i(TAG, "initWithConfig(" + config.getApiKey() + ")");
	}

	public static void addDelegate(Delegate delegate)
	{
		Log.i(TAG, "addDelegate()");
		s_delegates.add(delegate);
	}

	public static void removeDelegate(Delegate delegate)
	{
		Log.i(TAG, "removeDelegate()");
		s_delegates.remove(delegate);
	}

	public static void listAchievements(PPYAchievementDelegate delegate)
	{
		Log.i(TAG, "listAchievements()");
		delegate.onListSuccess(new ArrayList<PPYAchievement>(s_achievements));
	}

	public static void setScore(int score, String leaderboard)
	{
		Log.i(TAG, "setScore(" + score + ", " + leaderboard + ")");
		PPYSession.getInstance().setScore(leaderboard, score);
		for (Delegate delegate : new ArrayList<Delegate>(s_delegates))
			delegate.onScoreUpdated();
	}

	public static void showSocial(Context context, int tab)
	{
		Log.i(TAG, "showSocial(" + tab + ")");
	}

	public static void showLeaderboard(Context context, String leaderboard, boolean global)
	{
		Log.i(TAG, "showLeaderboard(" + leaderboard + ", " + global + ")");
	}

	/** The stand-in's own: the achievements that listAchievements hands out. */
	public static void setAchievements(int... ids)
	{
		s_achievements = new ArrayList<PPYAchievement>();
		for (int id : ids)
			s_achievements.add(new PPYAchievement(id));
	}

	/** The stand-in's own: another user signs in to the session. */
	public static void changeAccount(int uid)
	{
		Log.i(TAG, "changeAccount(" + uid + ")");
		int old = PPYSession.getInstance().m_uid;
		PPYSession.getInstance().m_uid = uid;
		for (Delegate delegate : new ArrayList<Delegate>(s_delegates))
			delegate.onAccountChanged(old, uid);
	}
}
