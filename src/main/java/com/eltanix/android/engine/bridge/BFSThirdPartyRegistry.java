/*
 * Loads a JSON manifest of service settings once and keeps, for each top-level category, a list of
 * named entries whose value is the field stored under the chosen target key. initialize must run
 * before getInstance returns anything but null, and any later initialize call is ignored. Queries
 * take a string "category.field" split at the first dot. In the one-argument form the field is an
 * entry name; in the other forms it is "value" or "name" and chooses what is returned. Failed
 * lookups give an empty string, or null from queryAll.
 */
package com.eltanix.android.engine.bridge;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.io.BFSAssetFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BFSThirdPartyRegistry
{
    // / Local Classes ///
    private static class ThirdPartyServiceEntry
    {
	private String				m_name         = null;
	private String				m_value        = null;
	/**
	 * Created only by addChild, so an entry without nested arrays returns null from getChildren.
	 */
	private ArrayList<ThirdPartyServiceEntry>	m_children;

	public ThirdPartyServiceEntry()
	{
	}

	public ArrayList<ThirdPartyServiceEntry> getChildren()
	{
	    return m_children;
	}

	public String getName()
	{
	    return m_name;
	}

	public void setName( String name )
	{
	    m_name = name;
	}

	public String getValue()
	{
	    return m_value;
	}

	public void setValue( String value )
	{
	    m_value = value;
	}

	public void addChild( ThirdPartyServiceEntry child )
	{
	    if( m_children == null )
		m_children = new ArrayList<ThirdPartyServiceEntry>();

	    m_children.add( child );
	}

    }

    // / Local Variables ///
    private static BFSThirdPartyRegistry	       m_instance   = null;
    private String				 m_target     = null;
    /**
     * Holds whatever categories were stored before a missing file or a parse failure stopped
     * loading; with none stored, every query misses.
     */
    private HashMap<String,ArrayList<ThirdPartyServiceEntry>> m_categories = null;

    private BFSThirdPartyRegistry( String manifestName, String target )
    {
	m_target = target;
	m_categories = new HashMap<String,ArrayList<ThirdPartyServiceEntry>>();

	try
	{
	    // A null result leaves the map empty without logging anything.
	    byte[] data = BFSAssetFile.readContentsOfFile( manifestName );
	    if( data != null )
	    {
		JSONTokener jsonTokener = new JSONTokener( new String( data ) );
		// The root must be an object whose every member is an array of objects; otherwise the cast
		// or getJSONArray throws, and the outer catch keeps only the categories already stored.
		JSONObject root = ( JSONObject )jsonTokener.nextValue();

		Iterator< String> rootKeys = root.keys();
		while( rootKeys.hasNext() )
		{
		    String rootKey = rootKeys.next();
		    JSONArray rootObject = root.getJSONArray( rootKey );

		    ArrayList<ThirdPartyServiceEntry> serviceList = new ArrayList<ThirdPartyServiceEntry>();

		    int length = rootObject.length();
		    for( int index = 0; index < length; index++ )
		    {
			// A non-object element gives null here, and the keys() call below then throws, ending
			// the whole load through the outer catch.
			JSONObject level1Item = rootObject.optJSONObject( index );
			ThirdPartyServiceEntry item = new ThirdPartyServiceEntry();

			Iterator< String> level1ItemKeys = level1Item.keys();
			while( level1ItemKeys.hasNext() )
			{
			    String level1ItemKey = level1ItemKeys.next();

			    // Each key is handled one of three ways. With target "t",
			    // {"name":"a","t":"x","k":[{"name":"b","t":"y"}]} becomes entry a with value x and
			    // one child b with value y.
			    if( "name".equals( level1ItemKey ) )
			    {
				item.setName( level1Item.getString( "name" ) );
			    }
			    else if( m_target.equals( level1ItemKey ) )
			    {
				item.setValue( level1Item.optString( m_target ) );
			    }
			    else
			    {
				// A key whose value is not an array, such as a string stored under a different
				// target key, throws here and is skipped, so only array-valued keys add children.
				try
				{
				    JSONArray level1Array = level1Item.getJSONArray( level1ItemKey );
				    int arraySize = level1Array.length();
				    
				    for( int childIndex = 0; childIndex < arraySize; childIndex++ )
				    {
					JSONObject level2Item = level1Array.getJSONObject( childIndex );
					ThirdPartyServiceEntry childitem = new ThirdPartyServiceEntry();

					childitem.setName( level2Item.getString( "name" ) );
					// optString gives an empty string when the child lacks the target key, so
					// child values are never null. An item lacking the target key keeps a null
					// value.
					childitem.setValue( level2Item.optString( m_target ) );

					item.addChild( childitem );
				    }
				}
				catch( JSONException e )
				{
				    // ignored
				}
			    }
			}

			serviceList.add( item );
		    }

		    m_categories.put( rootKey, serviceList );
		}
	    }
	}
	catch( Exception e )
	{
	    BFSDebug.e( "jengine", "BFSThirdPartyRegistry.BFSThirdPartyRegistry", e );
	}
    }

    public static void initialize( String manifestName, String target )
    {
	if( m_instance == null )
	    m_instance = new BFSThirdPartyRegistry( manifestName, target );
    }

    public static BFSThirdPartyRegistry getInstance()
    {
	return m_instance;
    }

    private String[] getCategoryAndField( String query )
    {
	// Splits at the first dot only, so "a.b.c" gives category "a" and field "b.c"; a query without
	// a dot yields null.
	int pos = query.indexOf( '.' );
	if( pos == -1 )
	    return null;

	return new String[] { query.substring( 0, pos ), query.substring( pos + 1 ) };
    }

    public String query( String query )
    {
	String[] qp = getCategoryAndField( query );
	if( qp == null )
	    return "";

	ArrayList<ThirdPartyServiceEntry> cats = m_categories.get( qp[0] );
	if( cats != null )
	{
	    Iterator< ThirdPartyServiceEntry> it = cats.iterator();
	    while( it.hasNext() )
	    {
		ThirdPartyServiceEntry entry = it.next();
		// The field is matched against entry names, so "a.b" returns the value of the first entry
		// named b in category a, which is null if that entry had no target key.
		if( entry.getName().equals(qp[1]) )
		{
		    return entry.getValue();
		}
	    }
	}

	return "";
    }

    public String query( String query, String parameter )
    {
	String[] qp = getCategoryAndField( query );
	if( qp == null )
	    return "";

	ArrayList<ThirdPartyServiceEntry> cats = m_categories.get( qp[0] );
	if( cats != null )
	{
	    Iterator< ThirdPartyServiceEntry> it = cats.iterator();
	    while( it.hasNext() )
	    {
		ThirdPartyServiceEntry entry = it.next();

		// Field "value" maps an entry name to its value, and field "name" maps a value back to the
		// first entry name holding it; any other field never matches.
		if( "value".equals( qp[1] ) && entry.getName().equals( parameter ) )
		{
		    return entry.getValue();
		}
		else if( "name".equals( qp[1] ) && entry.getValue() != null && entry.getValue().equals( parameter ) )
		{
		    return entry.getName();
		}
	    }
	}

	return "";
    }

    public String query( String query, String parentName, String childName )
    {
	String[] qp = getCategoryAndField( query );
	if( qp == null )
	    return "";

	ArrayList<ThirdPartyServiceEntry> cats = m_categories.get( qp[0] );
	if( cats != null )
	{
	    Iterator< ThirdPartyServiceEntry> parentIT = cats.iterator();
	    while( parentIT.hasNext() )
	    {
		ThirdPartyServiceEntry parent = parentIT.next();
		// Only the first parent with the matching name is searched; the break after its children
		// ends the search even when no child matched.
		if( parent.getName().equals( parentName ) )
		{
		    ArrayList<ThirdPartyServiceEntry> children = parent.getChildren();

		    if( children != null )
		    {
			Iterator< ThirdPartyServiceEntry> childIT = children.iterator();
			while( childIT.hasNext() )
			{
			    ThirdPartyServiceEntry child = childIT.next();

			    if( "value".equals( qp[1] ) && child.getName().equals( childName ) )
			    {
				return child.getValue();
			    }
			    else if( "name".equals( qp[1] ) && child.getValue().equals( childName ) )
			    {
				return child.getName();
			    }
			}

			break;
		    }
		}
	    }
	}

	return "";
    }

    public String[] queryAll( String query, String parameter )
    {
	String[] qp = getCategoryAndField( query );
	if( qp == null )
	    return null;

	ArrayList<String> values = new ArrayList<String>();

	ArrayList<ThirdPartyServiceEntry> cats = m_categories.get( qp[0] );
	if( cats != null )
	{
	    Iterator< ThirdPartyServiceEntry> parentIT = cats.iterator();
	    while( parentIT.hasNext() )
	    {
		ThirdPartyServiceEntry parent = parentIT.next();
		if( parent.getName().equals( parameter ) )
		{
		    ArrayList<ThirdPartyServiceEntry> children = parent.getChildren();

		    if( children != null )
		    {
			Iterator< ThirdPartyServiceEntry> childIT = children.iterator();
			while( childIT.hasNext() )
			{
			    ThirdPartyServiceEntry child = childIT.next();

			    // Collects every child's value or name in order; any other field adds nothing, and
			    // the result ends up null.
			    if( "value".equals( qp[1] ) )
			    {
				values.add( child.getValue() );
			    }
			    else if( "name".equals( qp[1] ) )
			    {
				values.add( child.getName() );
			    }
			}
		    }

		    break;
		}
	    }
	}

	String[] retVal = null;
	int size = values.size();
	// An empty result comes back as null rather than a zero-length array, the same as a dotless
	// query.
	if( size > 0 )
	{
	    retVal = new String[size];
	    values.toArray( retVal );
	}

	return retVal;
    }
}
