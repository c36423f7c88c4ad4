/*
 * Wraps a RandomAccessFile for files under the app's internal files directory, along with static
 * helpers that check, create, list and delete paths there. getAbsolutePathInDataDirectory appends
 * each given path directly to that directory, so a path needs its own leading separator. An
 * instance is used as open, then reads or writes, then close. The instance methods report I/O
 * errors through the debug log and their return values rather than throwing.
 */
package com.eltanix.android.engine.io;

import android.content.Context;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.BFSRuntimeStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public final class BFSDataFile
{
    // / Static Variables///
    private static String   m_dataLocation = null;
    /**
     * Chunk size for readAllOfFile; a larger file takes several reads.
     */
    private static final int READ_BUFFER_SIZE = 16384;
    
    // / Local Variables ///
    private String	    m_path	   = null;
    private String	    m_mode	   = "r";
    private RandomAccessFile m_rFile	   = null;

    // / Java Interface ///
    public BFSDataFile()
    {
    }

    public static byte[] readContentsOfFile( String path )
    {
	BFSDataFile file = new BFSDataFile();
	// If opening fails, m_rFile stays null, getData catches the resulting error and returns null,
	// and this method returns that null.
	file.open( path, "r" );

	byte[] bytes = file.getData();
	file.close();

	return bytes;
    }
    
    public static boolean directoryExistsAtPath( String path )
    {
	boolean retVal = false;
	
	// check if the directory exists
	File file = new File( BFSDataFile.getAbsolutePathInDataDirectory( path ) );
	if( file.exists() && file.isDirectory() )
	{
	    retVal = true;
	}
	
	return retVal;
    }
    
    public static boolean createDirectoryAtPath( String path )
    {
	boolean retVal;
	
	// first, check that it doesn't already exist, and if not then recursively create it
	File file = new File( BFSDataFile.getAbsolutePathInDataDirectory( path ) );
	
	// Returns true when the directory already exists, false when a regular file holds the name,
	// and otherwise the mkdirs result, which also creates missing parents.
	if( file.exists() && file.isDirectory() )
	{
	    // already created
	    retVal = true;
	}
	else if( file.exists() && !file.isDirectory() )
	{
	    // conflict!
	    BFSDebug.w( "jengine", "BFSDataFile.createDirectoryAtPath: Unable to create directory, a file already exists with the same name: " + path );
	    retVal = false;
	}
	else
	{
	    retVal = file.mkdirs();
	}
	
	return retVal;
    }
    
    public static String[] getFilesInDirectoryAtPath( String path )
    {
	String[] retVal = null;
	ArrayList<String> files = new ArrayList<String>();
	
	File file = new File( BFSDataFile.getAbsolutePathInDataDirectory( path ) );
	if( file.exists() )
	{
	    // Recurses through subdirectories and collects only regular files, as full paths rather
	    // than paths relative to the data directory; a missing or empty directory yields null.
	    listAllFiles( file, files );
	}
	
	int size = files.size();
	if( size > 0 )
	{
	    retVal = new String[size];
	    files.toArray( retVal );
	}
	
	return retVal;
    }
    
    public static boolean deletFileAtPath( String path )
    {
	boolean retVal;
	File file = new File( BFSDataFile.getAbsolutePathInDataDirectory( path ) );
	
	// if the file exists, then delete it
	if( !file.exists() )
	{
	    // no need to delete as it doesnt exist
	    retVal = true;
	}
	else if( file.exists() && file.isDirectory() )
	{
	    // could not delete as the path refers to a directory
	    BFSDebug.w( "jengine", "BFSFiles.deletFileAtPath: Unable to delete file, the provided path is a directory: " + path );
	    retVal = false;
	}
	else
	{
	    // A missing file counts as deleted and returns true; a directory is refused with false, so
	    // this never removes directories.
	    retVal = file.delete();
	}
	
	return retVal;
    }
    
    private static void listAllFiles( File sdir, ArrayList<String> files )
    {
	File[] dir = sdir.listFiles();
	// Null for a regular file or an unreadable directory, which then adds nothing.
	if( dir == null )
	    return;
	
	int count = dir.length;
	for( int i = 0; i < count; i++ )
	{
	    if( dir[i].isDirectory() )
	    {
		listAllFiles( dir[i], files );
	    }
	    else
	    {
		// Report full path and file name to all files
		files.add( dir[i].getPath() );
	    }
	}
    }

    public void open( String path, String mode )
    {
	m_path = path;
	m_mode = mode;

	try
	{
	    // see if the file exists or not in our data directory
	    File file = new File( BFSDataFile.getAbsolutePathInDataDirectory( m_path ) );
	    if( !file.exists() )
	    {
		// A mode containing "w" creates a missing file first. In read mode the warning is logged,
		// the constructor below throws, and m_rFile stays null.
		if( m_mode.contains( "w" ) )
		{
		    file.createNewFile();
		}
		else
		{
		    BFSDebug.w( "jengine", "BFSDataFile.open: Unable to open file, file not found." );
		}
	    }
	    
	    // The mode must be one RandomAccessFile accepts ("r", "rw", "rws" or "rwd"); any other
	    // mode throws here and is only logged.
	    m_rFile = new RandomAccessFile( file, m_mode );
	}
	catch( Exception e )
	{
	    BFSDebug.e( "jengine", "BFSDataFile.open", e );
	}
    }

    public void close()
    {
	if( m_rFile != null )
	{
	    try
	    {
		m_rFile.close();
	    }
	    catch( Exception e )
	    {
	    }

	    m_rFile = null;
	}
    }

    public boolean seek( int pos )
    {
	boolean retVal = false;
	
	try
	{
	    m_rFile.seek( pos );
	    retVal = true;
	}
	catch( Exception e )
	{
	    BFSDebug.e( "jengine", "BFSDataFile.seek", e );
	}
	
	return retVal;
    }

    public byte[] read( int length )
    {
	byte[] bytes = null;
	
	try
	{
	    bytes = new byte[length];
	    // Reads from the current position into a buffer of exactly length bytes; bytes past end of
	    // file stay zero, and a negative length returns null.
	    m_rFile.read( bytes, 0, length );
	}
	catch( Exception e )
	{
	    BFSDebug.e( "jengine", "BFSDataFile.read", e );
	}
	
	return bytes;
    }

    public byte[] getData()
    {
	byte[] bytes = null;
	
	try
	{
	    // Rewinds so the whole file is returned regardless of earlier reads; afterwards the
	    // position is at end of file.
	    m_rFile.seek( 0 );
	    bytes = BFSDataFile.readAllOfFile( m_rFile );
	}
	catch( Exception e )
	{
	    BFSDebug.e( "jengine", "BFSDataFile.getData", e );
	}

	return bytes;
    }

    public int getSize()
    {
	int size = 0;
	
	try
	{
	    // The long length is cast to int, so a length of 2^31 bytes or more does not survive the
	    // cast.
	    if( m_rFile != null )
		size = (int)m_rFile.length();
	}
	catch( Exception e )
	{
	    BFSDebug.e( "jengine", "BFSDataFile.getSize", e );
	}
	
	return size;
    }

    public void setData( byte[] data )
    {
	try
	{
	    // Truncating first ensures no old bytes remain past the new data's length.
	    m_rFile.setLength( 0L );
	    m_rFile.seek( 0L );
	    m_rFile.write( data, 0, data.length );
	}
	catch( Exception e )
	{
	    BFSDebug.e( "jengine", "BFSDataFile.setData", e );
	}
    }

    public void appendData( byte[] data, int size )
    {
	try
	{
	    // Seeking to the current length puts the write at the end; only the first size bytes of
	    // data are written.
	    m_rFile.seek( m_rFile.length() );
	    m_rFile.write( data, 0, size );
	}
	catch( Exception e )
	{
	    BFSDebug.e( "jengine", "BFSDataFile.appendData", e );
	}
    }

    public void flush()
    {
    }

    public void truncate()
    {
	try
	{
	    m_rFile.setLength( 0L );
	}
	catch( Exception e )
	{
	    BFSDebug.e( "jengine", "BFSDataFile", e );
	}
    }

    // / Static Methods ///
    public static String getAbsolutePathInDataDirectory( String path )
    {
	// The directory is looked up once and cached, so the first call needs the application instance
	// from BFSRuntimeStore.
	if( m_dataLocation == null )
	{
	    Context context = BFSRuntimeStore.getMainApplicationInstance();
	    m_dataLocation = context.getFilesDir().getAbsolutePath();
	}

	String newpath = m_dataLocation.concat( path );

	return newpath;
    }
    
    private static byte[] readAllOfFile( RandomAccessFile file ) throws IOException
    {
	long available =  file.length();
	byte[] bytes = null;
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	byte[] buffer = new byte[ READ_BUFFER_SIZE ];
	int read = 0;
	
	// Counts down the reported length by the bytes actually read, so short reads just loop again;
	// a -1 from read ends the loop early.
	while( available > 0 )
	{
	    if( available > 0 )
	    {
		read = file.read( buffer );
		if( read > 0 )
		{
		    baos.write( buffer, 0, read );
		    available -= read;
		}
	    }
	    
	    if( read == -1 )
		break;
	}

	bytes = baos.toByteArray();
	
	try
	{
	    baos.close();
	}
	catch( Exception e)
	{
	    
	}

	return bytes;
    }
}
