/*
 * Stand-in for the Papaya social SDK (a social and leaderboard service, not part of this
 * project): what an achievement request reports to.
 */
package com.papaya.achievement;

import android.graphics.Bitmap;

import java.util.List;

public interface PPYAchievementDelegate
{
	void onUnlockSuccess(Boolean newUnlock);

	void onLoadSuccess(PPYAchievement achievement);

	void onListSuccess(List<PPYAchievement> achievements);

	void onListFailed();

	void onDownloadIconSuccess(Bitmap icon);
}
