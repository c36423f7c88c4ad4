/*
 * The static block runs when the class is loaded, ahead of any instance method. onCreate lets the
 * base application set itself up first, then reads thirdparty.json with the platform key android.
 */
package com.eltanix.android.solitaire;

import com.eltanix.android.engine.app.BFSEngineApplication;
import com.eltanix.android.engine.bridge.BFSThirdPartyRegistry;

/**
 * The game's application: loads the native engine and reads the third-party registry before any
 * activity runs.
 */
public class SolitaireApplication extends BFSEngineApplication
{
	static
	{
		System.loadLibrary("bfsengine");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		BFSThirdPartyRegistry.initialize("thirdparty.json", "android");
	}
}
