/*
 * Stand-in for FMOD's Android audio device (the FMOD audio library, not part of this project):
 * only the members the game calls; it plays nothing and logs each call.
 */
package org.fmod;

import android.util.Log;

public class FMODAudioDevice
{
	public void start()
	{
		Log.i("stub_fmod", "FMODAudioDevice.start()");
	}

	public void stop()
	{
		Log.i("stub_fmod", "FMODAudioDevice.stop()");
	}
}
