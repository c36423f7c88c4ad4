/*
 * Exercises BridgeDelegate's social calls and checks three outputs: the calls that the Papaya stub
 * logs under "stub_papaya", the events queued for the engine, and the activities started for
 * Twitter, Facebook and email. Each test starts from a freshly launched Host, so the queue and the
 * started-activity list begin with whatever startup left.
 */
package com.eltanix.android.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.eltanix.android.util.BFSStringUtilities;
import com.papaya.social.PPYSocial;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SocialTest
{
	private Host host;

	@Before
	public void setUp() throws Exception
	{
		host = new Host(true);
		host.launch();
	}

	@After
	public void tearDown()
	{
		host.close();
	}

	private static List<String> papaya()
	{
		// Only the Papaya stub's messages, oldest first.
		return ShadowLog.getLogsForTag("stub_papaya").stream().map(log -> log.msg).toList();
	}

	private Intent started()
	{
		return shadowOf(host.activity).getNextStartedActivity();
	}

	@Test
	public void scoresReachTheLeaderboardAndComeBackAsEvents() throws Exception
	{
		// A single score post both reaches Papaya and queues a PlatformEvent naming the board and
		// score.
		BridgeDelegate.postScoreToLeaderboard("klondike", "1200");
		assertTrue(papaya().contains("setScore(1200, leaderboard_klondike)"));
		assertTrue(host.queued().contains("PlatformEvent(papaya_score_update, leaderboard_klondike, 1200)"));
		// The frame empties the queue, so the isEmpty check below shows the two rejected posts
		// queued nothing.
		host.frame();

		// A score that is not a number and a board with no entry are both dropped: the setScore
		// count stays at the one from "1200".
		BridgeDelegate.postScoreToLeaderboard("klondike", "abc");
		BridgeDelegate.postScoreToLeaderboard("nosuchboard", "10");
		assertEquals(1, papaya().stream().filter(call -> call.startsWith("setScore")).count());
		assertTrue(host.queued().isEmpty());

		BridgeDelegate.showLeaderboardUI("vegas");
		BridgeDelegate.showAchievementUI();
		assertTrue(papaya().containsAll(List.of("showLeaderboard(leaderboard_vegas, true)", "showSocial(8)")));
	}

	@Test
	public void anotherUserReachesTheEngine() throws Exception
	{
		// Only the event is checked, and its last field comes through empty.
		PPYSocial.changeAccount(7);
		assertTrue(host.queued().contains("PlatformEvent(papaya_change_account, 7, )"));
		// changeAccount is static, so the test puts account 0 back for what runs after it.
		PPYSocial.changeAccount(0);
	}

	@Test
	public void anAchievementIsCompleteOnlyAtAHundredPercent()
	{
		// At 50 percent the achievement is not complete; only 100 makes isAchievementComplete
		// true.
		BridgeDelegate.reportAchievement("first_win", "50");
		assertFalse(BridgeDelegate.isAchievementComplete("first_win"));
		BridgeDelegate.reportAchievement("first_win", "100");
		assertTrue(BridgeDelegate.isAchievementComplete("first_win"));
		assertFalse(BridgeDelegate.isAchievementComplete("ten_wins"));

		// An unknown name and a percent that is not a number are ignored: the single unlock
		// counted is the one from first_win at 100, and the 50 report unlocked nothing.
		BridgeDelegate.reportAchievement("nosuch", "100");
		BridgeDelegate.reportAchievement("ten_wins", "done");
		assertFalse(BridgeDelegate.isAchievementComplete("nosuch"));
		assertEquals(1, papaya().stream().filter(call -> call.startsWith("PPYAchievement.unlock")).count());
	}

	@Test
	public void tweetsPostsAndEmailsOpenTheirPages()
	{
		// The text goes in as UTF-32LE bytes and must come back whole from the URL's query,
		// Cyrillic and the supplementary card character included.
		BridgeDelegate.postToTwitter(BFSStringUtilities.getUTF32LEBytes("Победа за 3:12 🂡"));
		Uri tweet = started().getData();
		assertEquals("twitter.com", tweet.getHost());
		assertEquals("Победа за 3:12 🂡", tweet.getQueryParameter("text"));

		BridgeDelegate.postToFacebook(BFSStringUtilities.getUTF32LEBytes("I won!"));
		Uri feed = started().getData();
		assertEquals("/dialog/feed", feed.getPath());
		assertEquals("000000000000000", feed.getQueryParameter("app_id"));
		assertEquals("I won!", feed.getQueryParameter("caption"));
		assertEquals("Solitaire", feed.getQueryParameter("name"));
		assertEquals("https://example.com/solitaire/icon.png", feed.getQueryParameter("picture"));

		BridgeDelegate.sendEmail(BFSStringUtilities.getUTF32LEBytes("Hello"), BFSStringUtilities.getUTF32LEBytes("Body text"));
		// The email goes out wrapped in a chooser; the ACTION_SEND intent itself is the chooser's
		// EXTRA_INTENT.
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("Hello", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body text", email.getStringExtra(Intent.EXTRA_TEXT));
	}
}
