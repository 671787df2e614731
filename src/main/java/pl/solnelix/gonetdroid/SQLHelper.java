package pl.solnelix.gonetdroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import pl.solnelix.gonetdroid.entities.Value;

/**
 * Klasa helpera do zapisu i odczytu parametrów konfiguracyjnych z/do bazy danych SQLite.
 *
 */
class SQLHelper extends SQLiteOpenHelper {
    /**
     * Nazwa bazy danych SQLite.
     */
    private final static String DBNAME = "params";
    /**
     * Wersja bazy danych SQLite.
     */
    private final static int DBVERSION = 1;
    /**
     * Nazwa tabeli z danymi w SQLite.
     */
    private static final String T_PARAMS_NAME = "params";
    /**
     * Nazwa pola klucza.
     */
    private static final String F_PARAMS_KEY = "key";
    /**
     * Nazwa pola wartości Integer.
     */
    private static final String F_PARAMS_VALINT = "valint";
    /**
     * Nazwa pola wartości Double.
     */
    private static final String F_PARAMS_VALDBL = "valdbl";
    /**
     * Nazwa pola wartości String.
     */
    private static final String F_PARAMS_VALSTR = "valstr";
    /**
     * Instancja klasy singletona.
     */
    private static SQLHelper instance = null;

    /**
     * Konstruktor prywatny dla singletona.
     * @param context Context aplikacji.
     */
    private SQLHelper(Context context) {
        super(context, DBNAME, null, DBVERSION);
    }

    /**
     * Enkapsulacja Singletona.
     * @return Instancja klasy singletona.
     */
    protected static SQLHelper getInstance() {
        // Created on the first call with the application context; later calls return the same
        // instance.
        if (instance == null) {
            instance = new SQLHelper(Utils.getApp());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds "CREATE TABLE params(key TEXT PRIMARY KEY, valint INTEGER, valdbl REAL, valstr
        // TEXT )". The primary key on key lets writeParam replace rows.
        String cmd = "CREATE TABLE ";
        cmd += T_PARAMS_NAME;
        cmd += "(";
        cmd += F_PARAMS_KEY;
        cmd += " TEXT PRIMARY KEY, ";
        cmd += F_PARAMS_VALINT;
        cmd += " INTEGER, ";
        cmd += F_PARAMS_VALDBL;
        cmd += " REAL, ";
        cmd += F_PARAMS_VALSTR;
        cmd += " TEXT )";
        db.execSQL(cmd);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Istotna metoda zapisująca dane do bazy SQLite.
     * @param key    Nazwa parametru.
     * @param valInt Wartość int.
     * @param valDbl Wartość Double (liczba).
     * @param valStr Wartość String (tekst).
     */
    public void writeParam(String key, int valInt, double valDbl, String valStr) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues data = new ContentValues();
            data.put(F_PARAMS_KEY, key);
            data.put(F_PARAMS_VALINT, valInt);
            data.put(F_PARAMS_VALDBL, valDbl);
            data.put(F_PARAMS_VALSTR, valStr);
            // replace inserts, or deletes and reinserts on a key conflict, so each key holds only
            // its latest values. Failures are logged and not thrown.
            db.replace(T_PARAMS_NAME, null, data);
            db.close();
        } catch (Exception e) {
            Log.logError(instance, "W czasie zapisu danych parametru wystąpił błąd: \"" + e.getMessage() + "\"");
        }
    }

    /**
     * Metoda pobierająca wskazany parametr.
     * @param param Definicja parametru.
     * @return Wartość parametru o podanej nazwie. W przypadku wystąpienia błędu podana jest wartość domyślna.
     */
    public Value readParam(ParamsCache.ParamDef param) {
        // The column is picked by the definition type: 1 reads text, 2 and 3 read the integer
        // column, 4 reads the real column.
        String col = "";
        int type = param.getType();
        try {
            switch (type) {
                case Const.ValueTypes.STRING:
                    col = F_PARAMS_VALSTR;
                    break;
                case Const.ValueTypes.INTEGER:
                case Const.ValueTypes.BOOLEAN:
                    col = F_PARAMS_VALINT;
                    break;
                case Const.ValueTypes.DOUBLE:
                    col = F_PARAMS_VALDBL;
                    break;
            }
            SQLiteDatabase db = SQLHelper.getInstance().getReadableDatabase();
            Cursor cursor = db.query(SQLHelper.T_PARAMS_NAME, new String[]{col}, F_PARAMS_KEY + "=?", new String[]{param.getKey()}, null, null, null, null);
            // When no row exists for the key, execution falls through to the default value.
            try {
            if (cursor != null && cursor.moveToFirst()) {
                switch (param.getType()) {
                    case Const.ValueTypes.STRING:
                        return Value.getValue(cursor.getString(0), param.getType());
                    case Const.ValueTypes.INTEGER:
                        return Value.getValue(Integer.valueOf(cursor.getInt(0)), param.getType());
                    case Const.ValueTypes.BOOLEAN:
                        // Only a stored 1 reads as true; any other integer reads as false.
                        return Value.getValue(Boolean.valueOf(cursor.getInt(0) == 1), param.getType());
                    case Const.ValueTypes.DOUBLE:
                        return Value.getValue(Double.valueOf(cursor.getDouble(0)), param.getType());
                }
            }
            } finally {
                cursor.close();
                db.close();
            }
        } catch (Exception e) {
            Log.logError(instance, "Błąd w czasie pobierania danych parametru \"" + param.getKey() + "\" z bazy: \"" + e.getMessage() + "\"");
        }
        // Reached when the row is missing or an exception occurred.
        return param.getDefValue();
    }

    /**
     * Metoda opróżniająca bazę danych ze wszystkich zapamiętanych parametrów konfiguracyjnych.
     */
    public void clear() {
        try {
            SQLiteDatabase db = SQLHelper.getInstance().getWritableDatabase();
            // A null where-clause deletes every row. Errors are swallowed, so clearing an absent
            // or empty table is silent.
            db.delete(SQLHelper.T_PARAMS_NAME, null, null);
            db.close();
        } catch (Exception e) {
            // brak komunikatów jeżeli nie ma danych.
        }
    }

}
