/*
 * Stores typed values as byte blobs in one SQLite table keyed by a group name and a key name, on
 * top of BFSSecureDataStore, which supplies the open database, the dirty flag and the version,
 * creation and hash hooks. Each write overload turns its value into bytes (big-endian int or
 * float, UTF-8 string, or Java serialization) and passes them to writeBytes, which updates a
 * matching row, inserts one if none matched, or deletes it when the bytes are null. Each read goes
 * through readBytes and reverses the conversion, returning null when no row exists. Overloads
 * without a group use the reserved NULL_GROUP, and generateHash digests all stored blobs in group
 * and key order.
 */
package com.eltanix.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.eltanix.android.debug.BFSDebug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BFSGroupedSecureDataStore extends BFSSecureDataStore
{
	private static final int DATABASE_VERSION = 1;

	/**
	 * Group used by every overload that takes no group; a caller passing this name explicitly
	 * shares those entries.
	 */
	private static final String NULL_GROUP = "_____null";

	private static final String STRING_ENCODING = "UTF-8";

	private static final String TABLE_NAME = "properties";
	private static final String[] COLUMNS =
	{
		"keygroup", "keyname", "data"
	};
	private static final String[] INDECES =
	{
		"group_index", "key_index"
	};

	/**
	 * The table has no unique constraint, so one row per group and key depends on writeBytes
	 * updating before it inserts.
	 */
	private static final String SQL_CREATE_TABLE = String.format("CREATE TABLE %s (%s TEXT, %s TEXT, %s BLOB)", TABLE_NAME, COLUMNS[0], COLUMNS[1], COLUMNS[2]);
	private static final String SQL_DROP_TABLE = String.format("DROP TABLE IF EXISTS %s", TABLE_NAME);

	/**
	 * Separate indexes on the group and key columns serve the group-and-key WHERE clauses below.
	 */
	private static final String SQL_CREATE_GROUP_INDEX = String.format("CREATE INDEX %s ON %s (%s)", INDECES[0], TABLE_NAME, COLUMNS[0]);
	private static final String SQL_CREATE_KEY_INDEX = String.format("CREATE INDEX %s ON %s (%s)", INDECES[1], TABLE_NAME, COLUMNS[1]);

	private static final String SQL_DROP_GROUP_INDEX = String.format("DROP INDEX IF EXISTS %s", INDECES[0]);
	private static final String SQL_DROP_KEY_INDEX = String.format("DROP INDEX IF EXISTS %s", INDECES[1]);

	public BFSGroupedSecureDataStore(Context context, String name)
	{
		super(context, name);
	}

	@Override
	protected int getDatabaseVersion()
	{
		return DATABASE_VERSION;
	}

	//
	// Property interface
	//

	public void writeFloat(String key, Float data)
	{
		writeFloat(key, NULL_GROUP, data);
	}

	public void writeFloat(String key, String group, Float data)
	{
		byte[] bytes = null;

		// A null value leaves bytes null, which makes writeBytes delete the entry.
		if(data != null)
		{
			// Float.SIZE / 8 is 4 bytes in ByteBuffer's default big-endian order, so 1.0f is
			// stored as 3F 80 00 00.
			ByteBuffer buffer = ByteBuffer.allocate(Float.SIZE / 8);
			buffer.putFloat(data.floatValue());
			bytes = buffer.array();
		}

		writeBytes(key, group, bytes);
	}

	public void writeInt(String key, Integer data)
	{
		writeInt(key, NULL_GROUP, data);
	}

	public void writeInt(String key, String group, Integer data)
	{
		byte[] bytes = null;

		if(data != null)
		{
			// Four big-endian bytes, so 7 is stored as 00 00 00 07.
			ByteBuffer buffer = ByteBuffer.allocate(Integer.SIZE / 8);
			buffer.putInt(data.intValue());
			bytes = buffer.array();
		}

		writeBytes(key, group, bytes);
	}

	public void writeString(String key, String data)
	{
		writeString(key, NULL_GROUP, data);
	}

	public void writeString(String key, String group, String data)
	{
		byte[] bytes = null;
		try
		{
			// A null string, or one that fails to encode, leaves bytes null and so deletes the
			// entry.
			if(data != null)
			{
				bytes = data.getBytes(STRING_ENCODING);
			}
		}
		catch(UnsupportedEncodingException e)
		{
		}

		writeBytes(key, group, bytes);
	}

	public void writeData(String key, byte[] data)
	{
		writeData(key, NULL_GROUP, data);
	}

	public void writeData(String key, String group, byte[] data)
	{
		writeBytes(key, group, data);
	}

	public void writeObject(String key, Object object)
	{
		writeObject(key, NULL_GROUP, object);
	}

	public void writeObject(String key, String group, Object object)
	{
		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;

		try
		{
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(object);
			// Flushing pushes any bytes buffered in the object stream into baos before toByteArray
			// reads them.
			oos.flush();

			final byte[] data = baos.toByteArray();
			// Any exception, such as a non-serializable object, is logged and nothing is written,
			// so an older value stays in place.
			writeData(key, group, data);
		}
		catch(Exception e)
		{
			BFSDebug.e("jengine", "BFSGroupedSecureDataStore.writeObject()", e);
		}
		finally
		{
			if(oos != null)
			{
				try
				{
					oos.close();
				}
				catch(Exception e)
				{
				}
			}

			if(baos != null)
			{
				try
				{
					baos.close();
				}
				catch(Exception e)
				{
				}
			}
		}
	}

	public String readString(String key)
	{
		return readString(key, NULL_GROUP);
	}

	public String readString(String key, String group)
	{
		String retVal = null;
		byte[] bytes = readBytes(key, group);
		if(bytes != null)
		{
			try
			{
				retVal = new String(bytes, STRING_ENCODING);
			}
			catch(UnsupportedEncodingException e)
			{
			}
		}

		return retVal;
	}

	public Integer readInt(String key)
	{
		return readInt(key, NULL_GROUP);
	}

	public Integer readInt(String key, String group)
	{
		Integer retVal = null;
		byte[] bytes = readBytes(key, group);
		if(bytes != null)
		{
			// The blob is copied into a fresh 4-byte buffer and read back big-endian, the reverse
			// of writeInt.
			ByteBuffer buffer = ByteBuffer.allocate(Integer.SIZE / 8);
			buffer.put(bytes);
			buffer.rewind();
			retVal = new Integer(buffer.getInt());
		}

		return retVal;
	}

	public Float readFloat(String key)
	{
		return readFloat(key, NULL_GROUP);
	}

	public Float readFloat(String key, String group)
	{
		Float retVal = null;
		byte[] bytes = readBytes(key, group);
		if(bytes != null)
		{
			// Mirrors readInt, reading the 4 bytes written by writeFloat back as a float.
			ByteBuffer buffer = ByteBuffer.allocate(Float.SIZE / 8);
			buffer.put(bytes);
			buffer.rewind();
			retVal = new Float(buffer.getFloat());
		}

		return retVal;
	}

	public byte[] readData(String key)
	{
		return readData(key, NULL_GROUP);
	}

	public byte[] readData(String key, String group)
	{
		return readBytes(key, group);
	}

	public Object readObject(String key)
	{
		return readObject(key, NULL_GROUP);
	}

	/**
	 * Returns null both when the entry is missing and when deserialization throws, so callers
	 * cannot tell the two apart.
	 */
	public Object readObject(String key, String group)
	{
		Object object = null;

		ByteArrayInputStream bais = null;
		ObjectInputStream ois = null;

		try
		{
			final byte[] data = readData(key, group);
			if(data != null)
			{
				bais = new ByteArrayInputStream(data);
				ois = new ObjectInputStream(bais);

				object = ois.readObject();
			}
		}
		catch(Exception e)
		{
			BFSDebug.e("jengine", "BFSGroupedSecureDataStore.readObject()", e);
		}
		finally
		{
			if(ois != null)
			{
				try
				{
					ois.close();
				}
				catch(Exception e)
				{
				}
			}

			if(bais != null)
			{
				try
				{
					bais.close();
				}
				catch(Exception e)
				{
				}
			}
		}

		return object;
	}

	//
	// Secure utility functions
	//

	private void writeBytes(String key, String group, byte[] value)
	{
		if(value != null)
		{
			ContentValues updateValues = new ContentValues();
			updateValues.put(COLUMNS[2], value);

			// Tries to overwrite an existing row first; a positive count means the group and key
			// already existed.
			int updateCount = mDb.update(TABLE_NAME, updateValues, String.format("%s = ? AND %s = ?", COLUMNS[0], COLUMNS[1]), new String[]
			{
				group, key
			});

			// Zero rows updated means no row exists yet, so a new one is inserted with all three
			// columns.
			if(updateCount <= 0)
			{
				ContentValues insertValues = new ContentValues();
				insertValues.put(COLUMNS[0], group);
				insertValues.put(COLUMNS[1], key);
				insertValues.put(COLUMNS[2], value);

				mDb.insert(TABLE_NAME, null, insertValues);
			}
		}
		else
		{
			// A null value removes the row for this group and key.
			mDb.delete(TABLE_NAME, String.format("%s = ? AND %s = ?", COLUMNS[0], COLUMNS[1]), new String[]
			{
				group, key
			});
		}

		// Set after every write or delete, even one that matched no row.
		m_dirty = true;
	}

	private byte[] readBytes(String key, String group)
	{
		byte[] data = null;
		Cursor dbPropCursor = null;
		try
		{
			dbPropCursor = mDb.query(TABLE_NAME, COLUMNS, String.format("%s = ? AND %s = ?", COLUMNS[0], COLUMNS[1]), new String[]
			{
				group, key
			}, null, null, null, null);

			// Only the first matching row is read; index 2 is the data column in COLUMNS order.
			if(dbPropCursor != null && dbPropCursor.moveToNext())
			{
				data = dbPropCursor.getBlob(2);
			}
		}
		finally
		{
			if(dbPropCursor != null)
			{
				dbPropCursor.close();
			}
		}

		return data;
	}

	@Override
	protected byte[] generateHash()
	{
		byte[] result = null;
		Cursor dbPropCursor = null;
		try
		{
			// hash every stored value, ordered by group and key
			MessageDigest md = MessageDigest.getInstance("SHA-1");

			// Ordering by group and then key makes equal contents give an equal digest whatever
			// order rows were inserted in; only the data column is hashed, so renaming a key alone
			// leaves the digest unchanged.
			dbPropCursor = mDb.query(TABLE_NAME, COLUMNS, null, null, null, null, String.format("%s, %s", COLUMNS[0], COLUMNS[1]), null);

			if(dbPropCursor != null)
			{
				while(dbPropCursor.moveToNext())
				{
					byte[] data = dbPropCursor.getBlob(2);
					md.update(data, 0, data.length);
				}
			}

			// With no rows, this is the SHA-1 of empty input rather than null.
			result = md.digest();
		}
		catch(NoSuchAlgorithmException e)
		{
			// The result stays null when SHA-1 is unavailable.
			BFSDebug.e("jengine", "BFSSecureDataStore.updateHash()");
		}
		finally
		{
			if(dbPropCursor != null)
			{
				dbPropCursor.close();
			}
		}

		return result;
	}

	@Override
	protected void resetData(SQLiteDatabase db)
	{
		db.execSQL(SQL_DROP_TABLE);
		// Dropping a SQLite table also drops its indexes, and IF EXISTS keeps these index drops
		// from failing afterwards.
		db.execSQL(SQL_DROP_KEY_INDEX);
		db.execSQL(SQL_DROP_GROUP_INDEX);

		db.execSQL(SQL_CREATE_TABLE);
		db.execSQL(SQL_CREATE_KEY_INDEX);
		db.execSQL(SQL_CREATE_GROUP_INDEX);
	}

	@Override
	protected void createTables(SQLiteDatabase db)
	{
		// Same statements as the second half of resetData, for a database that has no table yet.
		db.execSQL(SQL_CREATE_TABLE);
		db.execSQL(SQL_CREATE_KEY_INDEX);
		db.execSQL(SQL_CREATE_GROUP_INDEX);
	}

	@Override
	protected void upgradeDatabase(SQLiteDatabase db, int version)
	{
	}
}
