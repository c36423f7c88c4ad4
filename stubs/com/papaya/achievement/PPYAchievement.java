/*
 * Stand-in for the Papaya social SDK (a social and leaderboard service, not part of this
 * project): an achievement, locked until it is unlocked.
 */
package com.papaya.achievement;

import android.util.Log;

public class PPYAchievement
{
	private int m_id;
	private boolean m_unlocked = false;

	public PPYAchievement(int id)
	{
		m_id = id;
	}

	public int getId()
	{
		return m_id;
	}

	public boolean isUnlocked()
	{
		return m_unlocked;
	}

	public void unlock(PPYAchievementDelegate delegate)
	{
		Log.i("stub_papaya", "PPYAchievement.unlock(" + m_id + ")");
		boolean newUnlock = !m_unlocked;
		m_unlocked = true;
		delegate.onUnlockSuccess(newUnlock);
	}
}
