package pl.solnelix.gonetdroid;

import pl.solnelix.gonetdroid.entities.DataSet;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.requests.Request;
import pl.solnelix.gonetdroid.requests.RequestGetParams;

/**
 * Klasa pozwalająca na uzyskiwanie dostępu do danych konfiguracyjnych.
 * Parametry konfiguracyjne są zapisane lokalnie w bazie SQLite jako pary klucz-wartość (int, double, String).
 *
 */
public class ParamsCache {

    /**
     * The overload chosen by the literal fixes the type code: 0D gives a double (4), 0 an int (2),
     * a String text (1), true/false boolean (3). Keys must match the server names, and the default
     * is what readParam returns when the row is missing or reading fails.
     */
    public static ParamDef
            C_KNF_MONIT_DOMYSLNA_KWOTA_ZWLOKI = ParamDef.newParam("C_KNF_MONIT_DOMYSLNA_KWOTA_ZWLOKI", 0D),
            C_KNF_MONIT_DOMYSLNA_ZWLOKA = ParamDef.newParam("C_KNF_MONIT_DOMYSLNA_ZWLOKA", 0),
            C_KNF_MONIT_INFO_KONTRAHENT = ParamDef.newParam("C_KNF_MONIT_INFO_KONTRAHENT", 255),
            C_KNF_MONIT_PRZETERMINOWANE_PLATNOSCI = ParamDef.newParam("C_KNF_MONIT_PRZETERMINOWANE_PLATNOSCI", 255),
            C_KNF_ZAMOWIENIA_GRUPA_CENOWA = ParamDef.newParam("C_KNF_ZAMOWIENIA_GRUPA_CENOWA", 5),
            C_KNF_ZAMOWIENIA_USTAW_DOMYSLNA_GRUPE = ParamDef.newParam("C_KNF_ZAMOWIENIA_USTAW_DOMYSLNA_GRUPE", true),
            C_KNF_ZAMOWIENIA_DOMYSLNY_RABAT = ParamDef.newParam("C_KNF_ZAMOWIENIA_DOMYSLNY_RABAT", 1),
            C_KNF_DOMYSLNY_TERMIN_PLATNOSCI = ParamDef.newParam("C_KNF_DOMYSLNY_TERMIN_PLATNOSCI", 14),
            C_KNF_MONIT_UWZGLEDNIJ_LIMITKREDYTU_W_ZWLOCE = ParamDef.newParam("C_KNF_MONIT_UWZGLEDNIJ_LIMITKREDYTU_W_ZWLOCE", false),
            C_KNF_FAKTURY_SPOSOB_OBL_MARZY = ParamDef.newParam("C_KNF_FAKTURY_SPOSOB_OBL_MARZY", 0),
            C_KNF_ZAMOWIENIA_MAX_RABAT = ParamDef.newParam("C_KNF_ZAMOWIENIA_MAX_RABAT", 0),
            C_KNF_ZAMOWIENIA_EDYCJA_NUMERU_ZEWN = ParamDef.newParam("C_KNF_ZAMOWIENIA_EDYCJA_NUMERU_ZEWN", false),
            C_KNF_ZAMOWIENIA_UJEMNA_CENA = ParamDef.newParam("C_KNF_ZAMOWIENIA_UJEMNA_CENA", false),
            C_KNF_ZAMOWIENIA_OSTRZEGAJ_PRZY_DUBLACH = ParamDef.newParam("C_KNF_ZAMOWIENIA_OSTRZEGAJ_PRZY_DUBLACH", false),
            C_KNF_KONTAKTY_IMIONA_MESKIE = ParamDef.newParam("C_KNF_KONTAKTY_IMIONA_MESKIE", Const.Params.C_KNF_KONTAKTY_IMIONA_MESKIE_DEF),
            C_KNF_SERWIS_ZEZWALAJ_NA_ZMIANE_DATYWYMIANY = ParamDef.newParam("C_KNF_SERWIS_ZEZWALAJ_NA_ZMIANE_DATYWYMIANY", true),
            C_KNF_POCZTA_DOMYSLNIE_USUN_SPAM = ParamDef.newParam("C_KNF_POCZTA_DOMYSLNIE_USUN_SPAM", ""),
            C_KNF_ZAMOWIENIA_KOPIUJ_NUMER_ZEWN = ParamDef.newParam("C_KNF_ZAMOWIENIA_KOPIUJ_NUMER_ZEWN", false),
            C_KNF_INWES_WIAZANIE_GRUP_DO_ETAPU = ParamDef.newParam("C_KNF_INWES_WIAZANIE_GRUP_DO_ETAPU", true),
            C_KNF_DOMYSLNY_GRUPA_TOWARU = ParamDef.newParam("C_KNF_DOMYSLNY_GRUPA_TOWARU", -1),
            C_KNF_ZAMOWIENIA_KOPIUJ_NUMER_ZADANIA = ParamDef.newParam("C_KNF_ZAMOWIENIA_KOPIUJ_NUMER_ZADANIA", 0),
            C_KNF_ZADANIA_ROZLTIMER = ParamDef.newParam("C_KNF_ZADANIA_ROZLTIMER", 0),
            C_KNF_ZADANIA_FAKTTIMER = ParamDef.newParam("C_KNF_ZADANIA_FAKTTIMER", 2),
            C_KNF_ZADANIA_WARTOSC = ParamDef.newParam("C_KNF_ZADANIA_WARTOSC", 0),
            C_KNF_ZADANIA_STAWKA = ParamDef.newParam("C_KNF_ZADANIA_STAWKA", 0),
            C_KNF_SERWIS_ZADANIA_INSTALACJE_ODBIORCY = ParamDef.newParam("C_KNF_SERWIS_ZADANIA_INSTALACJE_ODBIORCY", false);



    /**
     * Only definitions listed here are requested from the server and found by getValue. A
     * definition left out of this array makes getValue return null for its key. The array order
     * sets the order of names in the request.
     */
    public static ParamDef[] params = new ParamDef[]{
            C_KNF_MONIT_DOMYSLNA_KWOTA_ZWLOKI, C_KNF_MONIT_DOMYSLNA_ZWLOKA, C_KNF_MONIT_INFO_KONTRAHENT, C_KNF_MONIT_PRZETERMINOWANE_PLATNOSCI, C_KNF_ZAMOWIENIA_GRUPA_CENOWA, C_KNF_ZAMOWIENIA_USTAW_DOMYSLNA_GRUPE, C_KNF_ZAMOWIENIA_DOMYSLNY_RABAT, C_KNF_MONIT_UWZGLEDNIJ_LIMITKREDYTU_W_ZWLOCE, C_KNF_DOMYSLNY_TERMIN_PLATNOSCI, C_KNF_FAKTURY_SPOSOB_OBL_MARZY, C_KNF_ZAMOWIENIA_MAX_RABAT, C_KNF_ZAMOWIENIA_EDYCJA_NUMERU_ZEWN, C_KNF_ZAMOWIENIA_UJEMNA_CENA, C_KNF_ZAMOWIENIA_OSTRZEGAJ_PRZY_DUBLACH, C_KNF_KONTAKTY_IMIONA_MESKIE, C_KNF_SERWIS_ZEZWALAJ_NA_ZMIANE_DATYWYMIANY, C_KNF_POCZTA_DOMYSLNIE_USUN_SPAM, C_KNF_ZAMOWIENIA_KOPIUJ_NUMER_ZEWN, C_KNF_INWES_WIAZANIE_GRUP_DO_ETAPU, C_KNF_DOMYSLNY_GRUPA_TOWARU, C_KNF_ZAMOWIENIA_KOPIUJ_NUMER_ZADANIA, C_KNF_ZADANIA_ROZLTIMER, C_KNF_ZADANIA_FAKTTIMER, C_KNF_ZADANIA_WARTOSC, C_KNF_ZADANIA_STAWKA, C_KNF_SERWIS_ZADANIA_INSTALACJE_ODBIORCY,
    };


    /**
     * Zmienna sygnalizująca obecność lub brak zestawu danych w cache loklanym.
     */
    private static boolean loaded = false;

    /**
     * Every call drops all stored parameters, whatever defType holds.
     */
    public static void flushCache(int defType) {
        clear();
    }

    /**
     * Czyści lokalny cache danych.
     */
    private static void clear() {
        // The flag is reset so getLoaded reports false until the next load.
        loaded = false;
        SQLHelper.getInstance().clear();
    }

    /**
     * Tworzy zapytanie pobierające dane parametrów ze serwera.
     *
     * @return Zapytanie o parametry konfiguracyjne.
     */
    public static Request getRequest() {
        // The parameter request is marked as not cancellable.
        return new RequestGetParams(getParamNames()).setTaskId(Const.Tasks.POBIERZ_PARAMETRY).setCancellable(false);
    }

    /**
     * Zwraca tablicę nazw zadeklarowanych parametrów.
     *
     * @return Tablica String[] nazw zadeklarowanych parametrów.
     */
    private static String[] getParamNames() {
        String[] result = new String[params.length];
        for (int i = 0; i < params.length; i++) {
            result[i] = params[i].getKey();
        }
        return result;
    }

    /**
     * Metoda zwracająca wartość parametru o podanej nazwie.
     *
     * @param param Nazwa parametru.
     * @return Wartość parametru.
     */
    public static Value getValue(String param) {
        // Returns null for an empty or undeclared name, with an error logged. Callers that chain
        // asInteger() or similar on the result must pass a declared key.
        ParamDef p = check(param);
        return p == null ? null : readParamFromDB(p);
    }

    /**
     * Metoda zwracająca dane zapamiętanego parametru.
     *
     * @param param Wskazanie parametru na który należy uzyskać dostęp.
     * @return Wartość parametru: Value lub wartość domyślna parametru jeżeli wystąpił błąd pobierania danych z cache'u.
     */
    private static Value readParamFromDB(ParamDef param) {
        SQLHelper sh = SQLHelper.getInstance();
        // Never null for a declared parameter: a missing row or a database error yields the
        // definition's default.
        return sh.readParam(param);
    }

    /**
     * Metoda sprawdzająca poprawność parametru i wynikowe przywrócenie definicji parametru.
     *
     * @param param Nazwa parametru do sprawdzenia.
     * @return Obiekt definicji parametru lub null, jeśli nie znaleziono parametru.
     */
    private static ParamDef check(String param) {
        ParamDef def = null;
        if (!Utils.isEmpty(param)) {
            for (ParamDef paramDef : params) {
                // The match ignores case, and the first matching definition wins.
                if (paramDef.getKey().equalsIgnoreCase(param)) {
                    return paramDef;
                }
            }
            Log.logError(null, "Nie znaleziono parametru: \"" + param + "\"");
        } else {
            Log.logError(null, "Pusty parametr!!!");
        }
        return def;
    }

    /**
     * Metoda zwraca status wczytania parametrów z serwera.
     *
     * @return Status wczytania parametrów konfiguracyjnych.
     */
    public static boolean getLoaded() {
        return loaded;
    }

    /**
     * Metoda wczytująca dane parametrów do cache'u lokalnego.
     *
     * @param ds Dataset z danymi parametrów.
     */
    public static void load(DataSet ds) {
        // The flag is set even for a null or empty data set. Rows from earlier loads are not
        // deleted here, only overwritten per key.
        loaded = true;
        if (ds != null && ds.count() != 0) {
            SQLHelper sh = SQLHelper.getInstance();
            ds.first();
            while (!ds.eof()) {
                boolean supported = true;
                String key = ds.getValue("name").asString();
                String valstr = "";
                int valint = 0;
                double valdbl = 0D;
                // Server type codes map onto the three columns: 1, 10, 11 and 13 are text, 2 is
                // integer, 3 is boolean, 4 and 5 are double. Other codes are skipped. The two
                // unused columns are written as 0, 0.0 or "".
                switch (ds.getValue("type").asInteger()) {
                    case 1:
                    case 10:
                    case 11:
                    case 13:
                        valstr = ds.getValue("value").asString();
                        break;
                    case 2:
                        valint = ds.getValue("value").asInteger();
                        break;
                    case 3:
                        // Booleans are stored as 1/0 in the integer column. readParam treats only
                        // 1 as true.
                        valint = ds.getValue("value").asBoolean() ? 1 : 0;
                        break;
                    case 4:
                    case 5:
                        valdbl = ds.getValue("value").asDouble();
                        break;
                    default:
                        supported = false;
                }
                if (supported) {
                    // Rows are replaced by key, so if the data set repeats a name, its last row
                    // wins.
                    sh.writeParam(key, valint, valdbl, valstr);
                }
                ds.next();
            }
        }
    }

    /**
     * Klasa definiująca parametr.
     */
    public static class ParamDef {
        /**
         * Wartość domyślna parametru.
         */
        private Value defValue;
        /**
         * Nazwa parametru: musi być identyczna z nazwą zdefiniowaną na serwerze.
         */
        private final String key;
        /**
         * Rodzaj (ew. typ) danej parametru.
         */
        private final int type;

        /**
         * Konstruktor. Tworzy nowy parametr o podanej nazwie i rodzaju.
         *
         * @param key  Nazwa parametru.
         * @param type Rodzaj (typ) parametru.
         */
        public ParamDef(String key, int type) {
            // The type must be one of 1 to 4, which readParam understands. defValue stays null
            // until setDefValue is called; the factories always set it.
            this.key = key;
            this.type = type;
        }

        /**
         * Fabryka tworząca nowy parametr liczbowy: Double.
         *
         * @param key          Nazwa parametru.
         * @param defaultValue Domyślna wartość parametru.
         * @return Nowy parametr.
         */
        public static ParamDef newParam(String key, double defaultValue) {
            // For example, newParam("X", 0D) gives type 4 with a Double 0.0 default.
            return new ParamDef(key, 4).setDefValue(Value.getValue(Double.valueOf(defaultValue), 4));
        }

        /**
         * Fabryka tworząca nowy parametr liczbowy: Int.
         *
         * @param key          Nazwa parametru.
         * @param defaultValue Domyślna wartość parametru.
         * @return Nowy parametr.
         */
        public static ParamDef newParam(String key, int defaultValue) {
            return new ParamDef(key, 2).setDefValue(Value.getValue(Integer.valueOf(defaultValue), 2));
        }

        /**
         * Fabryka tworząca nowy parametr tekstowy.
         *
         * @param key          Nazwa parametru.
         * @param defaultValue Domyślna wartość parametru.
         * @return Nowy parametr.
         */
        public static ParamDef newParam(String key, String defaultValue) {
            return new ParamDef(key, 1).setDefValue(Value.getValue(defaultValue, 1));
        }

        /**
         * Fabryka tworząca nowy parametr logiczny.
         *
         * @param key          Nazwa parametru.
         * @param defaultValue Domyślna wartość parametru.
         * @return Nowy parametr.
         */
        public static ParamDef newParam(String key, boolean defaultValue) {
            return new ParamDef(key, 3).setDefValue(Value.getValue(Boolean.valueOf(defaultValue), 3));
        }

        public ParamDef setDefValue(Value defValue) {
            this.defValue = defValue;
            return this;
        }

        /**
         * Metoda zwracająca domyślną wartość lokalnie zadeklarowanego parametru.
         *
         * @return Domyślna wartość parametru.
         */
        public Value getDefValue() {
            return defValue;
        }

        /**
         * Metoda zwracająca tekst identyfikujący parametr.
         *
         * @return Nazwa parametru.
         */
        public String getKey() {
            return key;
        }

        /**
         * Metoda zwracająca rodzaj (ew. typ) danej parametru.
         *
         * @return Rodzaj (ew. typ) danych parametru.
         */
        public int getType() {
            return type;
        }
    }

}
