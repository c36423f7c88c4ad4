/*
 * Reads a whole asset into memory through the main application's AssetManager.
 */
package com.eltanix.android.engine.io;

import android.content.Context;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.BFSRuntimeStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Read-only files from the application's assets.
 */
public final class BFSAssetFile
{
    /**
     * Returns the asset's bytes, or null when it is missing or can't be read.
     */
    public static byte[] readContentsOfFile( String path )
    {
	Context context = BFSRuntimeStore.getMainApplicationInstance();
	// Any failure, including opening the asset or a missing context, is caught below; the stream
	// closes on every path.
	try( InputStream in = context.getAssets().open( path ) )
	{
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    // Copies in 16 KB chunks; an empty asset returns an empty array, not null.
	    byte[] buffer = new byte[ 16384 ];
	    int read;
	    while( ( read = in.read( buffer ) ) != -1 )
		out.write( buffer, 0, read );
	    return out.toByteArray();
	}
	catch( Exception e )
	{
	    BFSDebug.w( "jengine", "BFSAssetFile.readContentsOfFile: Unable to read asset: " + path );
	    return null;
	}
    }
}
