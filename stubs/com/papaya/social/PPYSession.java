/*
 * Stand-in for the Papaya social SDK (a social and leaderboard service, not part of this
 * project): the session's user and its scores, kept in memory.
 */
package com.papaya.social;

import java.util.HashMap;

public class PPYSession
{
	private static final PPYSession s_instance = new PPYSession();

	int m_uid = 0;
	private HashMap<String, Integer> m_scores = new HashMap<String, Integer>();

	public static PPYSession getInstance()
	{
		return s_instance;
	}

	public int getUID()
	{
		return m_uid;
	}

	public int getScore(String leaderboard)
	{
		Integer score = m_scores.get(m_uid + "/" + leaderboard);
		return score != null ? score : 0;
	}

	void setScore(String leaderboard, int score)
	{
		m_scores.put(m_uid + "/" + leaderboard, score);
	}
}
