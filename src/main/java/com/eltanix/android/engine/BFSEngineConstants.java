/*
 * Holds the log tag the engine classes pass to BFSDebug.
 */
package com.eltanix.android.engine;

public class BFSEngineConstants {

	public static final String	LOG_TAG = "jengine";
	
}
