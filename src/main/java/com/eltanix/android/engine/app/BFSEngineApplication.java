/*
 * Application class that creates the single BFSEngine in its constructor and publishes it, along
 * with itself, through BFSRuntimeStore before any activity starts. onCreate then stores the
 * main-thread Handler and Thread there and increments a launch counter kept in shared preferences.
 * It then lets subclasses register addons and calls each one's onCreate. The remaining methods
 * read package data for this app and others, returning fallbacks on failure, and classify the
 * installer that put the app on the device.
 */
package com.eltanix.android.engine.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.BFSEngineConstants;

import java.util.HashMap;
import java.util.Set;

public class BFSEngineApplication extends Application
{
	/** Preference name */
	private static final String PREFERENCES_NAME = "com.eltanix.android.engine.BFSEngineApplication.PREFS";
	/** Number of times the application has been launched */
	private static final String APP_LAUNCH_COUNT = "pref_launch_count";

	/**
	 * Created in onCreate, so registerAddon and lookups before then would hit null.
	 */
	private HashMap<String, BFSApplicationAddon> m_addons = null;
	private BFSEngine m_engine = null;

	/**
	 * default constructor
	 */
	public BFSEngineApplication()
	{
		// Set static instances
		BFSRuntimeStore.setMainApplicationInstance(this);
		
		// The constructor runs before onCreate, so the engine exists before any activity reads it
		// from the store.
		m_engine = new BFSEngine();
		BFSRuntimeStore.setEngineInstance(m_engine);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		BFSDebug.i(BFSEngineConstants.LOG_TAG, "BFSEngineApplication.onCreate()");

		// Set the MAIN Handler instance.
		Handler mainHandler = new Handler(getMainLooper());
		// post and postDelayed depend on this handler, so they queue work onto the main looper
		// only after onCreate has run.
		BFSRuntimeStore.setMainHandlerInstance(mainHandler);

		// Set the MAIN Thread instance.
		BFSRuntimeStore.setMainThreadInstance(Thread.currentThread());

		// Retrieve a reference to the application's shared preferences object
		int launchCount = 0;
		// getRunCount must use the same name and key.
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		// Acquire the number of times the application has been launched
		launchCount = sp.getInt(APP_LAUNCH_COUNT, 0);
		
		// Increase the application launch count
		launchCount++;
		
		// Store the new application launch value
		SharedPreferences.Editor editor = sp.edit();
		
		// A stored count of 4 is read, becomes 5 and is written back, and with nothing stored the
		// first launch writes 1. commit writes synchronously, so getRunCount sees the new value at
		// once.
		editor.putInt(APP_LAUNCH_COUNT, launchCount);
		editor.commit();
		
		m_addons = new HashMap<>();
		// Addons registered here get onCreate from the loop below, while ones registered later are
		// added to the map but never receive onCreate.
		registerAddons();
		Set<String> keys = m_addons.keySet();
		for (String key : keys)
			m_addons.get(key).onCreate();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		BFSDebug.w(BFSEngineConstants.LOG_TAG, "BFSEngineApplication.onLowMemory()");
		
		Set<String> keys = m_addons.keySet();
		for (String key : keys)
			m_addons.get(key).onLowMemory();
	}
	
	@Override
	public void onTerminate()
	{
		super.onTerminate();
		BFSDebug.i(BFSEngineConstants.LOG_TAG, "BFSEngineApplication.onTerminate()");
	}
	
	public void postDelayed(Runnable r, long delay)
	{
		// Runs r on the main thread after delay milliseconds, whatever thread calls it.
		Handler mainHandler = BFSRuntimeStore.getMainHandlerInstance();
		mainHandler.postDelayed(r, delay);
	}
	
	public void post(Runnable r)
	{
		Handler mainHandler = BFSRuntimeStore.getMainHandlerInstance();
		mainHandler.post(r);
	}
	
	/**
	 * Retrieves the number of times the app has been launched.
	 * @return Number of times the app has been launched.
	 */
	public int getRunCount() 
	{
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		// 0 if no count has been stored yet.
		return sp.getInt(APP_LAUNCH_COUNT, 0);
	}
	
	protected void registerAddons() {}
	
	public BFSApplicationAddon getAddonByName(final String name)
	{
		return m_addons.get(name);
	}
	
	protected void registerAddon(final BFSApplicationAddon addon)
	{
		m_addons.put(addon.getName(), addon);
	}
	
	public String getApplicationVersion()
	{
		// Empty string if the package lookup throws.
		String version = "";
		
		try
		{
			PackageManager manager = this.getPackageManager();
			PackageInfo pinfo = manager.getPackageInfo(this.getPackageName(), 0);
			version = pinfo.versionName;
		}
		catch (Exception e)
		{
			BFSDebug.e(BFSEngineConstants.LOG_TAG, "BFSEngineApplication.getApplicationVersion()", e);
		}
		
		return version;
	}
	
	public int getApplicationVersionCode()
	{
		// -1 signals that the lookup failed.
		int versionCode = -1;
		
		try
		{
			PackageManager manager = this.getPackageManager();
			PackageInfo pinfo = manager.getPackageInfo(this.getPackageName(), 0);
			versionCode = pinfo.versionCode;
		}
		catch (Exception e)
		{
			BFSDebug.e(BFSEngineConstants.LOG_TAG, "BFSEngineApplication.getApplicationVersionCode()", e);
		}
		
		return versionCode;
	}
	
	public String getApplicationPackageName()
	{
		// Empty string on failure. On success this is this app's own package name, the value it
		// was looked up by.
		String packageName = "";
		
		try
		{
			PackageManager manager = this.getPackageManager();
			PackageInfo pinfo = manager.getPackageInfo(this.getPackageName(), 0);
			packageName = pinfo.packageName;
		}
		catch (Exception e)
		{
			BFSDebug.e(BFSEngineConstants.LOG_TAG, "BFSEngineApplication.getApplicationPackageName()", e);
		}
		
		return packageName;
	}
	
	public InstallationSource getInstallationSource()
	{
		InstallationSource retVal = InstallationSource.Unknown;
		
		PackageManager pm = this.getPackageManager();
		String installationSource = pm.getInstallerPackageName(this.getPackageName());
		
		// The marketplace's own installer package, or a prefix match for Amazon. Any other value,
		// including null and the system's package installer, gives Unknown.
		if (installationSource != null && installationSource.equals("com.android.vending") == true)
			retVal = InstallationSource.AndroidMarketplace;
		else if (installationSource != null && installationSource.startsWith("com.amazon") == true)
			retVal = InstallationSource.AmazonAppStore;
		
		return retVal;
	}
	
	public boolean isInstallationSourceInstalled(final InstallationSource source)
	{
		boolean installed = false;
		
		// Checks for the store's own client package, and Unknown always gives false.
		if (source == InstallationSource.AmazonAppStore)
			installed = isApplicationInstalled("com.amazon.venezia");
		else if (source == InstallationSource.AndroidMarketplace)
			installed = isApplicationInstalled("com.android.vending");
		
		return installed;
	}
	
	public boolean isApplicationInstalled(final String packageName)
	{
		boolean installed = false;
		PackageManager pm = this.getPackageManager();
		
		try
		{
			// Only NameNotFoundException is caught, so any other exception from the lookup reaches
			// the caller.
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			installed = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// do nothing
		}
		
		return installed;
	}
	
	/**
	 * Also the input to isInstallationSourceInstalled, where Unknown is never reported as
	 * installed.
	 */
	public static enum InstallationSource
	{
		Unknown,
		AndroidMarketplace,
		AmazonAppStore
	};
}
