/*
 * Keeps one text filter per action id in a single-table SQLite database, reached through one
 * lazily created shared helper built on the application context. Each read, write and delete opens
 * the database, runs one statement and closes it again. Write and read failures are logged rather
 * than thrown, while clear ignores them.
 */
package pl.solnelix.gonetdroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class FiltersSQLHelper extends SQLiteOpenHelper {

	private static FiltersSQLHelper instance = null;

	private static final String T_PARAMS_NAME = "filters";
	private static final String F_PARAMS_ACTIONID = "actionid";
	private static final String F_PARAMS_FILTER = "filter";

	private static final String DBNAME = "filters";
	private static final int DBVERSION = 1;

	/**
	 * Utils.getApp() must already return a Context on the first call, because the helper is built
	 * from it then and reused afterwards.
	 */
	protected static FiltersSQLHelper getInstance() {
		if (instance == null) {
			instance = new FiltersSQLHelper(Utils.getApp());
		}
		return instance;
	}

	private FiltersSQLHelper(Context context) {
		super(context, DBNAME, null, DBVERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Because actionid is the primary key, each action holds at most one filter row.
		String createTabString = "CREATE TABLE " + T_PARAMS_NAME + "("
				+ F_PARAMS_ACTIONID + " INT PRIMARY KEY, " + F_PARAMS_FILTER
				+ " TEXT )";
		db.execSQL(createTabString);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void writeFilterValues(int actionId, String strFilter) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(F_PARAMS_ACTIONID, actionId);
			values.put(F_PARAMS_FILTER, strFilter);
			// replace removes any row with the same actionid before inserting, so a second write
			// for id 5 overwrites the first instead of failing on the key.
			db.replace(T_PARAMS_NAME, null, values);
			db.close();
		} catch (Exception e) {
			Log.logError(instance, "W czasie zapisu danych parametru wystąpił błąd: \"" + e.getMessage() + "\"");
		}
	}

	public String readFilterValues(int actionId) {
		try {
			SQLiteDatabase db = getInstance().getReadableDatabase();
			// Only the filter column is read, and the id is bound as a string argument, so 5
			// becomes "5".
			Cursor c = db.query(T_PARAMS_NAME, new String[] { F_PARAMS_FILTER }, F_PARAMS_ACTIONID + "=?",
					new String[] { "" + actionId }, null, null, null, null);
			if (c != null && c.moveToFirst()) {
				String result = c.getString(0);
				c.close();
				db.close();
				return result;
			}
			c.close();
			db.close();
		} catch (Exception e) {
			Log.logError(instance, "Błąd w czasie pobierania danych parametru \"" + actionId + "\" z bazy: \"" + e.getMessage() + "\"");
		}
		// Null means either that no row exists for the id or that the query failed.
		return null;
	}

	public void clear(int actionId) {
		try {
			SQLiteDatabase db = getInstance().getWritableDatabase();
			db.delete(T_PARAMS_NAME, F_PARAMS_ACTIONID + "=?", new String[] { "" + actionId });
			db.close();
		} catch (Exception e) {
		}
	}
}
