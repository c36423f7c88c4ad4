/*
 * Static helpers; the identifier and network checks read through the main application context from
 * BFSRuntimeStore.
 */
package com.eltanix.android.engine.platform;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.eltanix.android.engine.app.BFSRuntimeStore;

/**
 * Facts about the device: the usable display size, its identifier and its network.
 */
public class BFSDeviceInfo
{
	/**
	 * Static values shared by the whole process, 0 until the setters run.
	 */
	private static int m_usableDisplayWidth = 0;
	private static int m_usableDisplayHeight = 0;

	public static void setUsableDisplayWidth(int width)
	{
		m_usableDisplayWidth = width;
	}

	public static void setUsableDisplayHeight(int height)
	{
		m_usableDisplayHeight = height;
	}

	/**
	 * The device's ANDROID_ID, or null when it has none.
	 */
	public static String getDeviceUniqueIdentifier()
	{
		Context context = BFSRuntimeStore.getMainApplicationInstance();
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static boolean isConnectedToNetwork()
	{
		Context context = BFSRuntimeStore.getMainApplicationInstance();
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and no active network both count as not connected.
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		// A network that exists but is still connecting also returns false.
		return info != null && info.isConnected();
	}
}
