/*
 * Classifies the trimmed text of a scanned code into one of the type constants and extracts the
 * values needed to act on it, such as a target uri, addresses, phone, Wi-Fi credentials or contact
 * details. parse first marks formats 1, 2 and 4 as PRODUCT, then tests prefixes and patterns in a
 * fixed order where the first match wins; text matching nothing stays TEXT. The mailto branch
 * delegates to parseMailto, while the MATMSG, WIFI and MECARD branches read their values through
 * field. typeName turns the chosen type into a Polish display label.
 */
package pl.solnelix.gonetdroid.scanner;

import java.util.Locale;

/**
 * Rozpoznanie zawartosci kodu: gonet://, URL, e-mail,
 * telefon, SMS, geolokalizacja, sieć Wi-Fi, wizytówka itd.
 */
public final class ScanContent {

    /**
     * TEXT is the fallback type; parse leaves it when no branch matches.
     */
    public static final int TEXT = 0, GONET = 1, URL = 2, EMAIL = 3, PHONE = 4,
            SMS = 5, GEO = 6, WIFI = 7, CONTACT = 8, PRODUCT = 9;

    public int type = TEXT;
    public final String text;
    public final int format;

    /**
     * Set only for GONET, URL, EMAIL, PHONE, SMS and GEO; it stays null for WIFI, CONTACT, PRODUCT
     * and TEXT.
     */
    public String uri;          // URI do wykonania (otwarcia) zależne od typu
    public String email, subject, body, phone, wifiSsid, wifiPassword, wifiType, org, name, others;

    private ScanContent(String text, int format) {
        this.text = text;
        this.format = format;
    }

    public static ScanContent parse(String raw, int format) {
        String t = (raw == null) ? "" : raw.trim();
        ScanContent c = new ScanContent(t, format);
        // The lower-cased copy is used only for matching; every extracted value is cut from t, so
        // the original letter case is kept.
        String u = t.toLowerCase(Locale.US);

        // Kody w formatach 1, 2 i 4 są traktowane jako kod towaru, bez rozpoznawania treści.
        if (format == 1 || format == 2 || format == 4) {
            c.type = PRODUCT;
            return c;
        }

        if (u.startsWith("gonet://")) {
            c.type = GONET;
            c.uri = t;
        } else if (u.matches("^https?://\\S+$")) {
            c.type = URL;
            c.uri = t;
        } else if (u.matches("^www\\.[^\\s.]+\\.\\S+$")) {
            c.type = URL;
            c.uri = "https://" + t;
        } else if (u.startsWith("mailto:")) {
            c.type = EMAIL;
            c.uri = t;
            // Skips the 7 characters of "mailto:" and parses the address list and query.
            parseMailto(c, t.substring(7));
        } else if (u.startsWith("matmsg:")) {
            // MATMSG:TO:adres;SUB:Temat;BODY:Tresc;;
            c.type = EMAIL;
            c.email = field(t, "TO:");
            c.subject = field(t, "SUB:");
            c.body = field(t, "BODY:");
            // The uri carries only the address; subject and body stay in their own fields.
            c.uri = "mailto:" + (c.email != null ? c.email : "");
        } else if (u.matches("^[^@\\s]+@[^@\\s]+\\.[a-z]{2,}$")) {
            c.type = EMAIL;
            c.email = t;
            c.uri = "mailto:" + t;
        } else if (u.startsWith("tel:")) {
            c.type = PHONE;
            c.phone = t.substring(4);
            c.uri = "tel:" + c.phone;
        } else if (u.startsWith("smsto:") || u.startsWith("sms:")) {
            c.type = SMS;
            // Text after the first colon serves both the "smsto:" and "sms:" prefixes; e.g.
            // "SMSTO:+48123:Hi" gives phone "+48123" and body "Hi", and any later colons remain in
            // the body.
            String rest = t.substring(t.indexOf(':') + 1);
            int q = rest.indexOf(':');
            c.phone = q >= 0 ? rest.substring(0, q) : rest;
            c.body = q >= 0 ? rest.substring(q + 1) : null;
            c.uri = "smsto:" + c.phone;
        } else if (u.startsWith("geo:")) {
            c.type = GEO;
            c.uri = t;
        } else if (u.startsWith("wifi:")) {
            // WIFI:T:WPA;S:SIEC;P:haslo;;
            c.type = WIFI;
            c.wifiSsid = field(t, "S:");
            c.wifiPassword = field(t, "P:");
            c.wifiType = field(t, "T:");
        } else if (u.startsWith("begin:vcard")) {
            c.type = CONTACT;
            // Each line is split at its first colon, the key is upper-cased and stripped of
            // parameters after ';', so "TEL;TYPE=CELL:123" gives TEL and 123. Lines with no colon,
            // or starting with one, are skipped. The first TEL, EMAIL and ORG win, and FN replaces
            // a name taken from N.
            for (String line : t.split("\r?\n")) {
                int ci = line.indexOf(':');
                if (ci <= 0) continue;
                String key = line.substring(0, ci).toUpperCase(Locale.US);
                int sc = key.indexOf(';');
                if (sc >= 0) key = key.substring(0, sc);
                String val = line.substring(ci + 1).trim();
                if (key.equals("FN")) c.name = val;
                else if (key.equals("N") && c.name == null) {
                    String[] p = val.split(";");
                    // N holds "family;given;..." and becomes "given family", e.g. "Doe;John" gives
                    // "John Doe"; with no ';' only the family part is used.
                    c.name = (p.length > 1 ? p[1] + " " : "") + p[0];
                } else if (key.equals("TEL") && c.phone == null) c.phone = val;
                else if (key.equals("EMAIL") && c.email == null) c.email = val;
                else if (key.equals("ORG") && c.org == null) c.org = val.replace(';', ' ').trim();
            }
        } else if (u.startsWith("mecard:")) {
            // MECARD:N:Nazwisko,Imie;TEL:...;EMAIL:...;;
            c.type = CONTACT;
            String n = field(t, "N:");
            if (n != null && n.indexOf(',') > 0) {
                // "Surname,Given" is swapped to "Given Surname"; a comma at position 0 leaves the
                // value as is.
                n = n.substring(n.indexOf(',') + 1) + " " + n.substring(0, n.indexOf(','));
            }
            c.name = n;
            c.phone = field(t, "TEL:");
            c.email = field(t, "EMAIL:");
            c.org = field(t, "ORG:");
        } else if (t.matches("^\\+[0-9][0-9 ()-]{6,}$")) {
            c.type = PHONE;
            c.phone = t;
            c.uri = "tel:" + t.replaceAll("[ ()-]", "");
        }
        return c;
    }

    private static void parseMailto(ScanContent c, String rest) {
        // Addresses before '?' come first, then any from to= and cc= in query order; subject and
        // body are URI-decoded, keys compare case-insensitively, and parameters with no key before
        // '=' are ignored.
        int q = rest.indexOf('?');
        java.util.ArrayList<String> addrs = new java.util.ArrayList<>();
        addAddresses(addrs, q >= 0 ? rest.substring(0, q) : rest);
        if (q >= 0) {
            String[] params = rest.substring(q + 1).split("&");
            for (int i = 0; i < params.length; i++) {
                int eq = params[i].indexOf('=');
                if (eq <= 0) continue;
                String key = params[i].substring(0, eq).toLowerCase(Locale.US);
                String val = android.net.Uri.decode(params[i].substring(eq + 1));
                if (key.equals("subject")) c.subject = val;
                else if (key.equals("body")) c.body = val;
                else if (key.equals("to") || key.equals("cc")) addAddresses(addrs, val);
            }
        }
        // The first collected address becomes email and the rest are joined with ", " into others.
        if (!addrs.isEmpty()) c.email = addrs.remove(0);
        if (!addrs.isEmpty()) c.others = android.text.TextUtils.join(", ", addrs);
    }

    private static void addAddresses(java.util.ArrayList<String> out, String s) {
        // Decodes before splitting on commas, so an encoded "%2C" also separates addresses; blank
        // entries are dropped.
        String[] parts = android.net.Uri.decode(s).split(",");
        for (int i = 0; i < parts.length; i++) {
            String a = parts[i].trim();
            if (a.length() > 0) out.add(a);
        }
    }

    /** Wartość pola np. "S:" w kodzie (znak '\' poprzedza znak dosłowny). */
    private static String field(String t, String key) {
        int start = -1;
        // Searches after the first colon, case-insensitively, and accepts the key only where ';'
        // or ':' precedes it, so "N:" is not found inside "FN:".
        for (int i = t.indexOf(':') + 1; i < t.length(); i++) {
            if (!t.regionMatches(true, i, key, 0, key.length())) continue;
            int at = i;
            char prev = at > 0 ? t.charAt(at - 1) : ':';
            if (prev == ';' || prev == ':') { start = at + key.length(); break; }
        }
        // A missing key gives null, while a key with no value gives an empty string.
        if (start < 0) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < t.length(); i++) {
            char ch = t.charAt(i);
            // A backslash copies the next character literally, so "\;" stays in the value; the
            // value ends at the first unescaped ';' or the end of the text.
            if (ch == '\\' && i + 1 < t.length()) { sb.append(t.charAt(++i)); continue; }
            if (ch == ';') break;
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Any type outside the named constants, including TEXT, is shown as "Tekst".
     */
    public String typeName() {
        switch (type) {
            case GONET: return "Link GoNet";
            case URL: return "Strona internetowa";
            case EMAIL: return "Adres e-mail";
            case PHONE: return "Numer telefonu";
            case SMS: return "SMS";
            case GEO: return "Miejsce na mapie";
            case WIFI: return "Sieć Wi-Fi";
            case CONTACT: return "Wizytówka";
            case PRODUCT: return "Kod towaru";
            default: return "Tekst";
        }
    }
}
