/*
 * Subclasses supply the schema, upgrade, reset and hash. The constructor opens the database,
 * compares generateHash() with the stored digest and resets the data on a mismatch, then always
 * stores a fresh digest. Callers that change data set m_dirty and call flush() to update the
 * stored digest.
 */
package com.eltanix.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.util.Base64;

/**
 * An SQLite database whose contents are kept with a digest. The digest of the data is kept in the
 * application's private preferences under the store's name each time the store is flushed; a
 * store opened on data that no longer matches its digest is reset.
 */
public abstract class BFSSecureDataStore
{
	private static final String DIGEST_KEY = "digest";

	protected SQLiteDatabase mDb = null;
	/**
	 * When true, the next flush() rehashes the data and stores the digest.
	 */
	protected boolean m_dirty = false;

	private SharedPreferences m_preferences = null;
	private boolean m_created = false;

	public BFSSecureDataStore(Context context, String name)
	{
		SQLiteOpenHelper helper = new SQLiteOpenHelper(context, name, null, getDatabaseVersion())
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				createTables(db);
				// Read just after getWritableDatabase returns, which is where this callback runs
				// for a new database.
				m_created = true;
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
				upgradeDatabase(db, oldVersion);
			}
		};

		mDb = helper.getWritableDatabase();
		m_preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);

		// Only a database made just now may come without a digest.
		String kept = m_preferences.getString(DIGEST_KEY, null);
		// For example, an existing database with no stored digest is reset, while a just-created
		// one passes; a stored digest that differs from the current hash also resets.
		if (kept == null ? !m_created : !kept.equals(Base64.encode(generateHash())))
		{
			BFSDebug.w("jengine", "BFSSecureDataStore: The data of " + name + " does not match its digest and is reset.");
			resetData(mDb);
		}

		// Forced so the digest of the data as opened, or as reset, is stored at once.
		m_dirty = true;
		flush();
	}

	/**
	 * Keeps the digest of the data as it is now, if it has changed since the last flush.
	 */
	public void flush()
	{
		if (m_dirty)
		{
			m_preferences.edit().putString(DIGEST_KEY, Base64.encode(generateHash())).commit();
			m_dirty = false;
		}
	}

	protected abstract int getDatabaseVersion();

	protected abstract byte[] generateHash();

	protected abstract void resetData(SQLiteDatabase db);

	protected abstract void createTables(SQLiteDatabase db);

	protected abstract void upgradeDatabase(SQLiteDatabase db, int version);
}
