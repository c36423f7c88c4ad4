/*
 * Abstract base whose subclasses supply a name and handle application creation and low memory.
 */
package com.eltanix.android.engine.app;

/**
 * A piece of the application, registered with BFSEngineApplication by its name.
 */
public abstract class BFSApplicationAddon
{
	public abstract String getName();

	public abstract void onCreate();

	public abstract void onLowMemory();
}
