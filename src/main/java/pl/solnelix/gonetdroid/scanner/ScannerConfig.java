package pl.solnelix.gonetdroid.scanner;

import android.content.Context;
import android.content.Intent;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Konfiguracja skanera oraz parametry przekazywane przez linki gonet://scan?...
 *
 * Tryby:
 *  - MODE_ASK    - po zeskanowaniu pytaj co zrobić
 *  - MODE_SINGLE - pojedynczy kod
 *  - MODE_LIST   - seryjnie: kolejne kody na listę
 *  - MODE_FIELDS - do pól: kolejne kody do pól o etykietach z labels
 */
public final class ScannerConfig {

    /**
     * Modes are chosen by name in fromParams and stored as these numbers in intent extras.
     */
    public static final int MODE_ASK = 0;
    public static final int MODE_SINGLE = 1;
    public static final int MODE_LIST = 2;
    public static final int MODE_FIELDS = 3;

    /**
     * Duplicate policy; fromParams maps "allow" and "count" and leaves DUP_SKIP for anything else.
     */
    public static final int DUP_SKIP = 0;
    public static final int DUP_ALLOW = 1;
    public static final int DUP_COUNT = 2;

    /**
     * Quantity policy; fromParams maps "each"/"kazdy" and "after"/"po", and QTY_NONE stays for any
     * other value.
     */
    public static final int QTY_NONE = 0;
    public static final int QTY_EACH = 1;
    public static final int QTY_AFTER = 2;

    /** Klucz preferencji z czynnością dla zeskanowanego obiektu. */
    public static final String PREF_OBJECT_ACTION = "pref_other_scan_object_action";

    /** Opóźnienie (ms) w trybach seryjnych. */
    public static final int SERIES_DELAY = 1500;

    /** Prefiks nazw dodatków w intencie. */
    private static final String X = "pl.solnelix.gonetdroid.scanner.";

    // --- tryb pracy i działanie czytnika ---
    public int mode = MODE_ASK;
    /**
     * Default formats value, replaced by CodeReader.parseFormats only when a link or JSON supplies
     * formats.
     */
    public int formats = 127;
    public int duplicates = DUP_SKIP;
    public String separator = ";";
    public boolean beep = true;
    public boolean vibrate = true;
    /**
     * Default pause for MODE_ASK and MODE_SINGLE; list and fields modes raise it to SERIES_DELAY
     * unless a delay parameter overrides it.
     */
    public int delay = 700;

    // --- okno trybu Do pól ---
    public String title;
    public String prompt;
    /**
     * From a link or JSON these come from one string split on '|', e.g. "Kod|Ilość".
     */
    public String[] labels;

    // --- ograniczenia i reguły seryjne ---
    public int maxCount;                 // parametr max=
    public String pattern;
    public String then;                  // parametr then=
    public boolean confirm;              // parametr ask=
    public int qty = QTY_NONE;
    public boolean torch;

    // --- wyszukiwanie obiektu w tabeli po zeskanowanym kodzie ---
    public int table = -1;
    public String field;
    public String doAction;              // parametr do=
    public int run = -1;                 // parametr run=
    public String types;                 // parametr types=
    public String ids;                   // parametr ids=

    public static boolean isRecordLink(String v) {
        return v != null && v.trim().toLowerCase(Locale.US).matches("^gonet://\\d+/\\d+.*")
                && !v.trim().toLowerCase(Locale.US).startsWith("gonet://122/");
    }

    private static String enc(String v) { return android.net.Uri.encode(v == null ? "" : v); }

    /**
     * Null or empty values are skipped; only the value is encoded, and '?' or '&' is chosen by
     * whether the url already has a query.
     */
    private static String add(String url, String name, String value) {
        if (value == null || value.length() == 0) return url;
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + name + "=" + enc(value);
    }

    /** Czynność dla obiektu: do= z konfiguracji albo podana domyślna. */
    public String objectAction(String fallbackAction) {
        // Only a non-empty do= value is lower-cased; the fallback is returned unchanged and may be
        // null.
        return (doAction != null && doAction.length() > 0) ? doAction.toLowerCase(Locale.US) : fallbackAction;
    }

    /** Buduje referencję obiektu powstałą ze zeskanowanego / wpisanego tekstu. */
    public String objectLink(String code, String action) {
        action = objectAction(action);
        String u;
        // A record link that already has "action=" anywhere is returned untouched, with no action,
        // run, types or ids appended.
        if (isRecordLink(code)) {
            // Link z własną akcją zostaje bez zmian.
            u = code.trim();
            if (u.toLowerCase(Locale.US).contains("action=")) return u;
        } else if (table > 0) {
            String val = code.trim();
            if (field != null && field.trim().equalsIgnoreCase("id")) {
                u = "gonet://" + table + "/" + enc(val);
            } else {
                u = "gonet://" + table + "/";
                u = add(u, "find", val);
                u = add(u, "field", field);
            }
        } else return null;

        // A null action adds nothing; run is appended only for the "run" action with a positive
        // run id, and types and ids only when non-empty.
        u = add(u, "action", action);
        if ("run".equals(action) && run > 0) u = add(u, "run", String.valueOf(run));
        u = add(u, "types", types);
        u = add(u, "ids", ids);
        return u;
    }

    public boolean withQuantity() {
        // Quantities are asked only in single or list mode, either when qty is set or in list mode
        // when duplicates are counted.
        return (mode == MODE_SINGLE || mode == MODE_LIST)
                && (qty != QTY_NONE || (mode == MODE_LIST && duplicates == DUP_COUNT));
    }

    // --- fabryki trybów ---

    public static ScannerConfig ask() { return new ScannerConfig(); }

    public static ScannerConfig single() {
        ScannerConfig c = new ScannerConfig();
        c.mode = MODE_SINGLE;
        return c;
    }

    public static ScannerConfig list() {
        ScannerConfig c = new ScannerConfig();
        c.mode = MODE_LIST;
        c.delay = SERIES_DELAY;
        return c;
    }

    public static ScannerConfig fields(String[] labels) {
        ScannerConfig c = new ScannerConfig();
        c.mode = MODE_FIELDS;
        c.delay = SERIES_DELAY;
        c.labels = labels;
        return c;
    }

    // --- serializacja do/z intentu ---

    public Intent toIntent(Context ctx) {
        // Every extra uses the X prefix, and fromIntent reads the same keys back.
        Intent i = new Intent(ctx, ScannerActivity.class);
        i.putExtra(X + "mode", mode);
        i.putExtra(X + "formats", formats);
        i.putExtra(X + "title", title);
        i.putExtra(X + "prompt", prompt);
        i.putExtra(X + "labels", labels);
        i.putExtra(X + "max", maxCount);
        i.putExtra(X + "dup", duplicates);
        i.putExtra(X + "sep", separator);
        i.putExtra(X + "pattern", pattern);
        i.putExtra(X + "beep", beep);
        i.putExtra(X + "vibrate", vibrate);
        i.putExtra(X + "torch", torch);
        i.putExtra(X + "delay", delay);
        i.putExtra(X + "then", then);
        i.putExtra(X + "confirm", confirm);
        i.putExtra(X + "qty", qty);
        i.putExtra(X + "table", table);
        i.putExtra(X + "field", field);
        i.putExtra(X + "do", doAction);
        i.putExtra(X + "run", run);
        i.putExtra(X + "types", types);
        i.putExtra(X + "ids", ids);
        return i;
    }

    /**
     * The defaults used here match the field initialisers, so a missing extra leaves the plain
     * default; a missing separator keeps ";".
     */
    public static ScannerConfig fromIntent(Intent in) {
        ScannerConfig c = new ScannerConfig();
        if (in == null) return c;
        c.mode = in.getIntExtra(X + "mode", c.mode);
        c.formats = in.getIntExtra(X + "formats", c.formats);
        c.title = in.getStringExtra(X + "title");
        c.prompt = in.getStringExtra(X + "prompt");
        c.labels = in.getStringArrayExtra(X + "labels");
        c.maxCount = in.getIntExtra(X + "max", 0);
        c.duplicates = in.getIntExtra(X + "dup", c.duplicates);
        String sep = in.getStringExtra(X + "sep");
        if (sep != null) c.separator = sep;
        c.pattern = in.getStringExtra(X + "pattern");
        c.beep = in.getBooleanExtra(X + "beep", true);
        c.vibrate = in.getBooleanExtra(X + "vibrate", true);
        c.torch = in.getBooleanExtra(X + "torch", false);
        c.delay = in.getIntExtra(X + "delay", c.delay);
        c.then = in.getStringExtra(X + "then");
        c.confirm = in.getBooleanExtra(X + "confirm", false);
        c.qty = in.getIntExtra(X + "qty", QTY_NONE);
        c.table = in.getIntExtra(X + "table", -1);
        c.field = in.getStringExtra(X + "field");
        c.doAction = in.getStringExtra(X + "do");
        c.run = in.getIntExtra(X + "run", -1);
        c.types = in.getStringExtra(X + "types");
        c.ids = in.getStringExtra(X + "ids");
        return c;
    }

    // --- parametry linku gonet://scan?... ---

    public static boolean isScanLink(String url) {
        if (url == null) return false;
        String l = url.trim().toLowerCase(Locale.US);
        if (!l.startsWith("gonet://scan")) return false;
        return l.length() == 12 || l.charAt(12) == '?' || l.charAt(12) == '/';
    }

    public static ScannerConfig fromUri(String url) {
        final android.net.Uri uri = android.net.Uri.parse(url.trim());
        return fromParams(new Params() {
            @Override public String get(String name) {
                // Any failure while reading the query is treated the same as a missing parameter.
                try { return uri.getQueryParameter(name); } catch (Exception e) { return null; }
            }
        });
    }

    public static ScannerConfig fromJSON(final JSONObject json) {
        return fromParams(new Params() {
            @Override public String get(String name) {
                // A missing or JSON-null key reads as absent; an array is joined with '|' so a
                // labels array yields the same form as "labels=a|b" in a link, and other values
                // are read through optString.
                if (json == null || !json.has(name) || json.isNull(name)) return null;
                JSONArray a = json.optJSONArray(name);
                if (a != null) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < a.length(); i++) {
                        if (i > 0) sb.append('|');
                        sb.append(a.optString(i));
                    }
                    return sb.toString();
                }
                return json.optString(name);
            }
        });
    }

    private interface Params { String get(String name); }

    /**
     * Unknown or missing mode keeps MODE_ASK; because the mode step sets SERIES_DELAY before delay
     * is read, an explicit delay parameter still wins.
     */
    private static ScannerConfig fromParams(Params p) {
        ScannerConfig c = new ScannerConfig();
        String mode = param(p, "mode");
        if (mode != null) {
            mode = mode.toLowerCase(Locale.US);
            if (mode.equals("single") || mode.equals("jeden")) c.mode = MODE_SINGLE;
            else if (mode.equals("list") || mode.equals("lista")) { c.mode = MODE_LIST; c.delay = SERIES_DELAY; }
            else if (mode.equals("fields") || mode.equals("pola")) { c.mode = MODE_FIELDS; c.delay = SERIES_DELAY; }
        }
        String formats = param(p, "formats");
        if (formats != null) c.formats = CodeReader.parseFormats(formats);
        c.title = param(p, "title");
        c.prompt = param(p, "prompt");
        String labels = param(p, "labels");
        // An empty labels value leaves labels null.
        if (labels != null && labels.length() > 0) c.labels = labels.split("\\|");
        c.maxCount = intParam(p, "max", 0);
        String dup = param(p, "dup");
        if (dup != null) {
            dup = dup.toLowerCase(Locale.US);
            if (dup.equals("allow")) c.duplicates = DUP_ALLOW;
            else if (dup.equals("count")) c.duplicates = DUP_COUNT;
        }
        String sep = param(p, "sep");
        if (sep != null) c.separator = sep;
        c.pattern = param(p, "pattern");
        // Feedback is on unless the parameter reads 0 or "false"; torch and ask are off unless
        // given a non-zero value or "true".
        c.beep = intParam(p, "beep", 1) != 0;
        c.vibrate = intParam(p, "vibrate", 1) != 0;
        c.torch = intParam(p, "torch", 0) != 0;
        c.delay = intParam(p, "delay", c.delay);
        c.then = param(p, "then");
        c.confirm = intParam(p, "ask", 0) != 0;
        String qty = param(p, "qty");
        if (qty != null) {
            qty = qty.toLowerCase(Locale.US);
            if (qty.equals("each") || qty.equals("kazdy")) c.qty = QTY_EACH;
            else if (qty.equals("after") || qty.equals("po")) c.qty = QTY_AFTER;
        }
        c.table = intParam(p, "table", -1);
        c.field = param(p, "field");
        c.doAction = param(p, "do");
        c.run = intParam(p, "run", -1);
        c.types = param(p, "types");
        c.ids = param(p, "ids");
        return c;
    }

    private static String param(Params p, String name) { return p.get(name); }

    /**
     * Accepts "true" and "false" as 1 and 0; a missing or non-numeric value returns def, so
     * "delay=abc" keeps the mode's delay.
     */
    private static int intParam(Params p, String name, int def) {
        String v = param(p, name);
        if (v == null) return def;
        v = v.trim();
        if (v.equalsIgnoreCase("true")) return 1;
        if (v.equalsIgnoreCase("false")) return 0;
        try { return Integer.parseInt(v); } catch (NumberFormatException e) { return def; }
    }
}
