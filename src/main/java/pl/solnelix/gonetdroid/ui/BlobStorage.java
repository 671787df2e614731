/*
 * Keeps binary blobs in a one-table SQLite database, so callers can store large data and pass
 * around only a row id. A single lazily created helper bound to the application serves all calls.
 * Every public method is static and synchronized, so reads, writes and cleanup never overlap.
 * putBlob returns the new id, getBlob reads the bytes back in pieces, and clear trims the table
 * down to the newest rows.
 */
package pl.solnelix.gonetdroid.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.Utils;

public class BlobStorage extends SQLiteOpenHelper {

    private static final String DBNAME = "blobs";
    private static final int DBVERSION = 1;

    private static final String T_BLOBS_NAME = "blobs";

    private static final String F_BLOBS_ID = "id";
    private static final String F_BLOBS_DATA = "data";

    private static BlobStorage instance = null;

    /*
     * Pobiera (tworzy) instancję obiektu BlobStorage
     */
    private static BlobStorage getInstance() {
        if (instance == null)
            instance = new BlobStorage(Utils.getApp());
        return instance;
    }

    private BlobStorage(Context context) {
        super(context, DBNAME, null, DBVERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE " + T_BLOBS_NAME + "(" +
                        F_BLOBS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        F_BLOBS_DATA + " BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static synchronized long putBlob(byte[] data) {
        // Stays -1 when the insert throws; SQLiteDatabase.insert itself also returns -1 on
        // failure.
        long result = -1;
        try {
            SQLiteDatabase db = getInstance().getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(F_BLOBS_DATA, data);

            result = db.insert(T_BLOBS_NAME, null, values);
        } catch (Exception ex) {
            Log.logError(instance, "W czasie zapisu danych binarnych wystąpił błąd: \"" + ex.getMessage() + "\"");
        }

        return result;
    }

    public static synchronized byte[] getBlob(long id) {
        byte[] result = null;
        // Ids of zero or less are never looked up and return null.
        if (id > 0) {
            try {
                SQLiteDatabase db = getInstance().getReadableDatabase();

                /* odczyt wieloetapowy, po 1000000 bajtów na raz */

                Cursor cursorSize = db.query(T_BLOBS_NAME, new String[]{"length(" + F_BLOBS_DATA + ")"}, F_BLOBS_ID + "=?", new String[]{"" + id}, null, null, null, null);
                int resultSize = 0;
                // A missing row leaves the size at 0, so the result is an empty array rather than
                // null.
                if (cursorSize != null && (cursorSize.moveToFirst()))
                    resultSize = cursorSize.getInt(0);
                cursorSize.close();

                result = new byte[resultSize];

                // Example: 2,500,000 bytes gives cnt 2 and three reads: substr(data,1,1000000),
                // substr(data,1000001,1000000) and substr(data,2000001,500000). SQL substr
                // positions start at 1, hence the +1, and each piece is copied to offset
                // i*1000000.
                int cnt = resultSize / 1000000;
                for (int i = 0; i <= cnt; i++) {
                    String sql = "substr(" + F_BLOBS_DATA + "," + ((i * 1000000) + 1) + "," + (((i + 1) * 1000000 > resultSize ? resultSize - (i * 1000000) : 1000000) + ")");
                    Cursor cursor = db.query(T_BLOBS_NAME, new String[]{sql}, F_BLOBS_ID + "=?", new String[]{"" + id}, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        byte[] buff = cursor.getBlob(0);
                        System.arraycopy(buff, 0, result, (i * 1000000), buff.length);
                    }
                    cursor.close();
                }
            } catch (Exception ex) {
                Log.logError(instance, "Błąd w czasie pobierania danych binarnych z bazy: \"" + ex.getMessage() + "\"");
                // Any error discards the partly filled buffer and returns null.
                result = null;
            }
        }
        return result;
    }

    /**
     * Zachowuje 10 ostatnich (najnowszych) elementów, a pozostałe usuwa
     */
    public static synchronized void clear() {
        try {
            // AUTOINCREMENT ids only grow, so the highest ten are the newest; any failure here is
            // ignored.
            getInstance().getWritableDatabase().delete(T_BLOBS_NAME, F_BLOBS_ID + " not in (select " + F_BLOBS_ID + " from " + T_BLOBS_NAME + " order by " + F_BLOBS_ID + " desc limit 10" + ")", null);
        } catch (Exception ex) {
        }
    }
}
