/*
 * Holds the log tag shared by the Papaya addon's log calls, for filtering.
 */
package com.eltanix.android.papaya;

/**
 * Common constant values for the Papaya addon, including a shared log tag
 *  so information can easily be filtered in LogCat.
 */
public class BFSPapayaConstants
{
	public static final String LOG_TAG = "bfs_papaya";
}
