/*
 * Stand-in for the Papaya social SDK (a social and leaderboard service, not part of this
 * project): the regions of its social networks.
 */
package com.papaya.social;

public enum PPYSNSRegion
{
	GLOBAL
}
