/*
 * Callback taking a published event's name and its two payload objects.
 */
package com.eltanix.android.engine.app.notification;

/**
 * Receives the events it subscribed to in BFSNotificationCenter.
 */
public interface BFSNotificationSubscriber
{
    public void onEvent( String eventName, Object obj, Object obj1 );
}
