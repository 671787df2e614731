/*
 * Keeps raw JSON response bodies in a single-table SQLite database, keyed by the key a
 * DBCacheableRequest supplies. One helper instance is created lazily and shared. Every public
 * method is a synchronized static method and opens and closes the database for each call.
 * putResponse stores successful responses. getResponse rebuilds a Response from stored JSON and
 * also hands it to ResponseCache. clear, flushCache and destroy empty the table or drop the
 * helper. Any failure is swallowed, so callers get a no-op or null.
 */
package pl.solnelix.gonetdroid.responses;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.interfaces.DBCacheableRequest;
import pl.solnelix.gonetdroid.requests.Request;

public class ResponseDBCache extends SQLiteOpenHelper
{
	private static ResponseDBCache instance = null;
	
	/**
	 * Creates the helper on first use from the application context; every caller in this class
	 * holds the class lock, so the null check and creation do not interleave.
	 */
	private static ResponseDBCache getInstance()
	{
		if (instance == null)
			instance = new ResponseDBCache(Utils.getApp());
		return instance;
	}

	private static final String DBNAME = "cache";
	private static final int DBVERSION = 1;

	private static final String T_RESPONSERAW_NAME = "responseraw";
	private static final String F_RESPONSERAW_KEY = "key";
	private static final String F_RESPONSERAW_VALUE = "value";
	
	private ResponseDBCache(Context context)
	{
		super(context, DBNAME, null, DBVERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// The key column is the primary key, so there is at most one row per request key;
		// putResponse relies on this to overwrite with CONFLICT_REPLACE.
		db.execSQL("CREATE TABLE " + T_RESPONSERAW_NAME + "(" + F_RESPONSERAW_KEY + " TEXT PRIMARY KEY," + F_RESPONSERAW_VALUE + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// nie używane
	}
	
	public synchronized static void putResponse(Response response, String jsonString)
	{
		// Only OK responses with non-empty JSON whose request can supply a cache key are stored;
		// anything else returns silently.
		if (response == null || !response.isOK() || Utils.isEmpty(jsonString) || !(response.getRequest() instanceof DBCacheableRequest))
			return;
		
		try
		{
			String key = ((DBCacheableRequest)response.getRequest()).getKey();

			if (Utils.isEmpty(key))
				return;
			
			SQLiteDatabase db = getInstance().getWritableDatabase();

			ContentValues data = new ContentValues();
			data.put(F_RESPONSERAW_KEY, key);
			data.put(F_RESPONSERAW_VALUE, jsonString);
			// Storing the same key twice replaces the old value, so the table keeps only the
			// latest body for each key.
			db.insertWithOnConflict(T_RESPONSERAW_NAME, null, data, SQLiteDatabase.CONFLICT_REPLACE);

			db.close();
		}
		catch (Exception e)
		{
			// nie kombinuj - nie powiodlo się i już, cache zaleta a nie wymagane
		}
	}
	
	public synchronized static Response getResponse(Request request)
	{
		if (!(request instanceof DBCacheableRequest))
			return null;

		Response response = null;
		String jsonString = null;
		
		try
		{
			String key = ((DBCacheableRequest)request).getKey();

			if (Utils.isEmpty(key))
				return null;
			
			SQLiteDatabase db = getInstance().getReadableDatabase();
			// Fetches only the value column for an exact key match; the key is bound as an
			// argument, not concatenated into the SQL.
			Cursor c = db.query(T_RESPONSERAW_NAME, new String[] { F_RESPONSERAW_VALUE }, F_RESPONSERAW_KEY + "=?", new String[] { key }, null, null, null, null);
			
			if (c != null && c.moveToFirst())
			{
				jsonString = c.getString(0);
				
				// An empty stored value is treated as a miss, and the method then returns null.
				if (!Utils.isEmpty(jsonString))
				{
					// A fresh Response of the request's type is built and filled through loadJson,
					// the same parsing path a network reply would take.
					response = Response.getResponse(request);
					response.loadJson(jsonString);
				}
			}
			
			c.close();
			db.close();
		}
		catch (Exception e)
		{
			// nie kombinuj - nie powiodlo się i już, cache zaleta a nie wymagane
			return null;
		}

		// Runs only when no exception occurred; the response passed on may be null if the key was
		// absent.
		ResponseCache.putResponse(response, jsonString);
		
		return response;
	}
	
	public synchronized static void clear()
	{
		try
		{
			SQLiteDatabase db = getInstance().getWritableDatabase();
			// The where clause "1" matches every row, so the whole table is emptied.
			db.delete(T_RESPONSERAW_NAME, "1", null);
			db.close();
		}
		catch (Exception e)
		{
			// nie kombinuj - nie powiodlo się i już, cache zaleta a nie wymagane
		}
	}
	
	public synchronized static void destroy()
	{
		try
		{
			if (instance != null)
			{
				getInstance().close();
				// Clearing the field makes the next getInstance build a new helper.
				instance = null;
			}
		}
		catch (Exception e)
		{
		}
	}
	
	public synchronized static void flushCache(int alarmType)
	{
		// alarmType is ignored; every stored response is removed.
		clear();
	}
}
