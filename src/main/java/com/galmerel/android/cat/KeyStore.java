/*
 * Keeps the OTP keys in one SQLite table and tells the static listeners of each change after it is
 * written. Every public read or write opens the database, runs one statement and closes the helper
 * again, so no connection stays open between calls. A write notifies only when a row was really
 * inserted, changed or deleted, so listeners never hear of a call that changed nothing.
 */
package com.galmerel.android.cat;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SQLite store of the OTP keys. Every change is told to the listeners with its code:
 * 1 inserted, 2 name or settings changed, 3 deleted, 4 key data (password) changed.
 */
public class KeyStore extends SQLiteOpenHelper
{
	/**
	 * Static, so every KeyStore instance notifies the same listeners. The copy-on-write list lets
	 * a listener remove itself while notifyListeners is looping over the list.
	 */
	static final CopyOnWriteArrayList<KeyStoreListener> listeners = new CopyOnWriteArrayList<KeyStoreListener>();

	/**
	 * This order is the index order that queryKeys reads back, from c.getLong(0) to c.getInt(8).
	 * Changing one means changing the other.
	 */
	static final String[] COLUMNS = { "_id", "name", "key_data", "timestamp", "checksum", "challenge", "period", "chars", "digits" };

	final Context context;

	public KeyStore(Context context)
	{
		super(context, "keys.db", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// challenge defaults to 0, so rows stored by insertKey read back as not expecting a
		// challenge. key_data must always be given.
		db.execSQL("CREATE TABLE keys (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, key_data BLOB NOT NULL,"
				+ " timestamp INTEGER, checksum BLOB, challenge INTEGER NOT NULL DEFAULT 0,"
				+ " period INTEGER, chars TEXT, digits INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	static void addListener(KeyStoreListener listener)
	{
		// addIfAbsent registers a listener only once even if it is added twice, so it is never
		// told of one change twice.
		listeners.addIfAbsent(listener);
	}

	static void removeListener(KeyStoreListener listener)
	{
		listeners.remove(listener);
	}

	void notifyListeners(int op, long keyId)
	{
		// Runs on the caller's thread, after the helper has been closed.
		for (KeyStoreListener listener : listeners)
			listener.onKeyChanged(op, keyId);
	}

	static void setCurrentKeyId(SharedPreferences prefs, long keyId)
	{
		// commit writes at once and blocks until the write is done.
		prefs.edit().putLong("current_key_id", keyId).commit();
	}

	/**
	 * Stores a new key with the default OTP settings. Returns its id, or -1 when it was not stored.
	 */
	public long insertKey(String name, byte[] key)
	{
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("key_data", key);
		// Seconds since the epoch, not milliseconds.
		values.put("timestamp", System.currentTimeMillis() / 1000);
		// period, digits and chars are copied from the app defaults at insert time. Later changes
		// to the defaults leave stored keys as they are.
		values.put("period", OtpKey.readDefaultSlice(context));
		values.put("digits", OtpKey.readDefaultDigits(context));
		values.put("chars", OtpKey.readDefaultChars(context));
		long id;
		try {
			// insert returns -1 on failure. The finally block closes the helper even when insert
			// throws.
			id = getWritableDatabase().insert("keys", null, values);
		} finally {
			close();
		}
		if (id != -1) notifyListeners(1, id);
		return id;
	}

	ArrayList<OtpKey> queryKeys(String selection, String[] args, String orderBy, String limit)
	{
		ArrayList<OtpKey> keys = new ArrayList<OtpKey>();
		try {
			Cursor c = getReadableDatabase().query("keys", COLUMNS, selection, args, null, null, orderBy, limit);
			// An empty table or no matching row gives an empty list, never null.
			while (c.moveToNext()) {
				keys.add(new OtpKey(context, c.getLong(0), c.getString(1), c.getBlob(2), c.getLong(3),
						c.isNull(4) ? null : c.getBlob(4), c.getInt(5) != 0, c.getInt(6), c.getString(7), c.getInt(8)));
			}
			c.close();
		} finally {
			close();
		}
		return keys;
	}

	public ArrayList<OtpKey> getAllKeys()
	{
		return queryKeys(null, null, "_id", null);
	}

	public OtpKey getKeyById(long keyId)
	{
		// An unknown id gives an empty list, so the method returns null.
		ArrayList<OtpKey> keys = queryKeys("_id = ?", new String[] { Long.toString(keyId) }, null, null);
		return keys.isEmpty() ? null : keys.get(0);
	}

	/**
	 * The key stored as current by setCurrentKeyId, else the newest key, else null.
	 */
	public OtpKey getCurrentOrLatestKey(SharedPreferences prefs)
	{
		long currentId = prefs.getLong("current_key_id", -1);
		// AUTOINCREMENT ids start at 1, so 0 or the -1 default means no current key was stored. A
		// stored id whose row has been deleted falls through to the newest key.
		OtpKey key = currentId > 0 ? getKeyById(currentId) : null;
		if (key == null) {
			// Sorting by highest _id with a limit of one gives the most recently inserted row.
			ArrayList<OtpKey> keys = queryKeys(null, null, "_id DESC", "1");
			if (!keys.isEmpty()) key = keys.get(0);
		}
		return key;
	}

	boolean update(int op, long keyId, ContentValues values)
	{
		int rows = 0;
		try {
			// An empty set of values skips the database, returns false and notifies nobody.
			if (values.size() > 0)
				rows = getWritableDatabase().update("keys", values, "_id = ?", new String[] { Long.toString(keyId) });
		} finally {
			close();
		}
		// rows is 0 for an unknown id, so no listener is told.
		if (rows > 0) notifyListeners(op, keyId);
		return rows > 0;
	}

	public boolean deleteKey(long keyId)
	{
		int rows;
		try {
			rows = getWritableDatabase().delete("keys", "_id = ?", new String[] { Long.toString(keyId) });
		} finally {
			close();
		}
		if (rows > 0) notifyListeners(3, keyId);
		return rows > 0;
	}

	/**
	 * A null value leaves its column as it is.
	 */
	public boolean updateKeySettings(long keyId, Boolean challenge, Integer digits, Integer period, String chars)
	{
		ContentValues values = new ContentValues();
		// Example: updateKeySettings(5, null, 8, null, null) writes only digits=8 for key 5 and
		// notifies op 2.
		if (challenge != null) values.put("challenge", challenge.booleanValue() ? 1 : 0);
		if (digits != null) values.put("digits", digits);
		if (period != null) values.put("period", period);
		if (chars != null) values.put("chars", chars);
		return update(2, keyId, values);
	}

	public boolean updateKeyName(long keyId, String name)
	{
		ContentValues values = new ContentValues();
		values.put("name", name);
		return update(2, keyId, values);
	}

	public boolean updateKeyData(long keyId, byte[] key, byte[] checksum)
	{
		ContentValues values = new ContentValues();
		values.put("key_data", key);
		if (checksum != null) values.put("checksum", checksum);
		else values.putNull("checksum");
		return update(4, keyId, values);
	}
}
