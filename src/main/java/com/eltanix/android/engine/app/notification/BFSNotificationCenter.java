/*
 * Keeps one shared map from event name to an ordered list of subscribers and delivers each
 * published event to the subscribers of that name. Callers reach the single instance through
 * getInstance, register with subscribe, remove with either unsubscribe overload, and fire with
 * publish, whose shorter overloads pass null for the missing arguments. Every map change and every
 * delivery locks the map, so these calls never interleave.
 */
package com.eltanix.android.engine.app.notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Simple pub sub class
 *
 */
public class BFSNotificationCenter
{
    // / Local Variables ///
    private static BFSNotificationCenter		m_instance      = null;
    /**
     * Event name to its listeners in subscription order; a key is dropped once its list becomes
     * empty.
     */
    private HashMap< String,ArrayList<BFSNotificationSubscriber> >	m_listeners	    = null;
    
    private BFSNotificationCenter()
    {
	m_listeners = new HashMap< String, ArrayList<BFSNotificationSubscriber> >();
    }
    
    public static BFSNotificationCenter	getInstance()
    {
	if( m_instance == null )
	    m_instance = new BFSNotificationCenter();
	return m_instance;
    }

    public void subscribe( String eventName, BFSNotificationSubscriber listener )
    {
	synchronized( m_listeners )
	{
	    ArrayList<BFSNotificationSubscriber> list;
	    if( m_listeners.containsKey( eventName ) )
	    {
		list = m_listeners.get( eventName );
	    }
	    else
	    {
		list = new ArrayList<BFSNotificationSubscriber>();
		m_listeners.put( eventName, list );
	    }
	    
	    // Duplicates are not checked, so a listener subscribed twice receives each event twice.
	    list.add( listener );
	}
    }
    
    public void unsubscribe( BFSNotificationSubscriber listener )
    {
	synchronized( m_listeners )
	{
	    Iterator<String> keys = m_listeners.keySet().iterator();
	    while( keys.hasNext() )
	    {
		String key = keys.next();
		ArrayList<BFSNotificationSubscriber> list = m_listeners.get( key );
		
		int count = list.size();
		// Walks backwards so removing index i does not shift the entries still to be checked;
		// every equal entry is removed, not just the first.
		for( int i = count-1; i >= 0; i-- )
		{
		    BFSNotificationSubscriber candidate = list.get( i );
		    if( candidate.equals( listener ) )
		    {
			list.remove(i);
		    }
		}
		
		if( list.size() == 0 )
		{
		    // Removing through the iterator keeps the key-set walk valid while the map shrinks.
		    keys.remove();
		}
	    }
	}
    }
    
    public void unsubscribe( String eventName, BFSNotificationSubscriber listener )
    {
	synchronized( m_listeners )
	{
	    if( m_listeners.containsKey( eventName ) )
	    {
		ArrayList<BFSNotificationSubscriber> list = m_listeners.get( eventName );
		// ArrayList.remove(Object) drops only the first equal entry, so a listener subscribed
		// twice under this name stays subscribed once.
		list.remove( listener );

		if( list.size() == 0 )
		{
		    m_listeners.remove( eventName );
		}
	    }
	}
    }
    
    public void publish( String eventName )
    {
	publish( eventName, null, null );
    }
    
    public void publish( String eventName, Object obj )
    {
	publish( eventName, obj, null );
    }
    
    public void publish( String eventName, Object obj, Object obj1 )
    {
	// Listeners run in subscription order while the lock is held. A copy is walked, so a listener
	// may subscribe or unsubscribe from inside its callback.
	synchronized( m_listeners )
	{
	    if( m_listeners.containsKey( eventName ) )
	    {
		ArrayList<BFSNotificationSubscriber> list = m_listeners.get( eventName );
		for( BFSNotificationSubscriber listener : new ArrayList<BFSNotificationSubscriber>( list ) )
		    listener.onEvent( eventName, obj, obj1 );
	    }
	}
    }
}
