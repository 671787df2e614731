/*
 * Keeps the widget's cached counters, item list, rights and status in default SharedPreferences so
 * that the checker service and widget actions can share them. saveResult stores a fresh server
 * result, while hideItem and actionFinished track user actions in a JSON map of hidden item keys.
 * load builds an immutable snapshot that skips hidden items, and items(type) filters that snapshot
 * by type. The static writers that change the hidden map or counters are synchronized on the
 * class, and each writer commits synchronously. The hidden map persists across saves: it is pruned
 * only by saveResult and cleared only by clear.
 */
package pl.solnelix.gonetdroid.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.services.MessageCountChecker;

// Stan widgetu (liczniki + lista pozycji) zapisywany w SharedPreferences.
public final class WidgetState {

    /**
     * Status codes are stored under P_STATE. CHECKING is downgraded to OK by load once
     * CHECKING_TIMEOUT passes, and NO_LOGIN makes items(type) return an empty list.
     */
    public static final int OK = 0;
    public static final int CHECKING = 1;
    public static final int OFFLINE = 2;
    public static final int NO_LOGIN = 3;

    /**
     * The value is in milliseconds, so it equals two minutes.
     */
    private static final long CHECKING_TIMEOUT = 120000;

    private static final String P_MESSAGES = "widget_cnt_messages";
    private static final String P_MAILS = "widget_cnt_mails";
    private static final String P_TASKS = "widget_cnt_tasks";
    private static final String P_RIGHTS = "widget_rights";
    private static final String P_TIME = "widget_cnt_time";
    private static final String P_STATE = "widget_cnt_state";
    private static final String P_STATE_TIME = "widget_cnt_state_time";
    private static final String P_ITEMS = "widget_items";
    private static final String P_LAST_ACTION = "widget_last_action";

    // Pozycje schowane (klucz -> czas): czas < 0 = operacja w trakcie, czas > 0 = operacja potwierdzona.
    private static final String P_HIDDEN = "widget_items_hidden_actions";
    private static final String P_HIDDEN_OLD = "widget_items_hidden";  // historycznie - tylko czyszczone
    // Klucze pozycji w trakcie, ktorych licznik nie zostal zmniejszony (hideItem, saveResult; klucz -> true).
    private static final String P_HIDDEN_NODEC = "widget_items_hidden_nodec";
    /**
     * An entry counts as pending while now minus the hideItem time is below this value. For
     * example, an item hidden at 1000000 is stored as -1000000; at 1030000 the sum is 30000, so it
     * is pending, but at 1070000 the sum is 70000, so it is no longer pending.
     */
    private static final long ACTION_TIMEOUT = 60000L;                 // ~1 min
    private static final String P_ITEMS_SUPPORTED = "widget_items_supported";

    /**
     * Each counter is -1 when it was never saved or was removed by clear; dec and hideItem never
     * push it below zero.
     */
    public final int messages;
    public final int mails;
    public final int tasks;
    public final long time;
    public final int state;
    public final boolean itemsSupported;
    // Pozycje listy (juz bez schowanych) - budowane przez load(); patrz items(type).
    private final List<WidgetItem> items;

    private WidgetState(int messages, int mails, int tasks, long time, int state,
                        boolean itemsSupported, List<WidgetItem> items) {
        this.messages = messages;
        this.mails = mails;
        this.tasks = tasks;
        this.time = time;
        this.state = state;
        this.itemsSupported = itemsSupported;
        this.items = items;
    }

    private static SharedPreferences pref(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c);
    }

    public static WidgetState load(Context c) {
        SharedPreferences p = pref(c);
        // Example: CHECKING saved at T and loaded at T+130000 exceeds the 120000 timeout, so state
        // becomes OK.
        int state = p.getInt(P_STATE, OK);
        // Stan "w trakcie sprawdzania" starszy niz timeout traktujemy jako OK.
        if (state == CHECKING && System.currentTimeMillis() - p.getLong(P_STATE_TIME, 0) > CHECKING_TIMEOUT) {
            state = OK;
        }
        // Pozycje schowane sa pomijane przy odczycie.
        JSONObject hidden = hidden(p);
        List<WidgetItem> items = new ArrayList<WidgetItem>();
        try {
            JSONArray a = new JSONArray(p.getString(P_ITEMS, "[]"));
            for (int i = 0; i < a.length(); i++) {
                WidgetItem it = WidgetItem.fromJson(a.getJSONObject(i));
                // Any entry in the map hides the item, including expired pending ones, until the
                // next saveResult prunes the map.
                if (hidden.has(it.key())) continue; // schowana
                items.add(it);
            }
        } catch (Exception e) { /* lista nieodczytana - bez listy */ }
        // Liczniki czytane z preferencji, niezaleznie od listy pozycji.
        return new WidgetState(p.getInt(P_MESSAGES, -1), p.getInt(P_MAILS, -1), p.getInt(P_TASKS, -1),
                p.getLong(P_TIME, 0), state, p.getBoolean(P_ITEMS_SUPPORTED, false), items);
    }

    // Brak zapisanych uprawnien (-1) = wszystko dozwolone.
    public static boolean hasRight(Context c, int bit) {
        int rights = pref(c).getInt(P_RIGHTS, -1);
        // Example: rights 5 with bit 4 gives true, and with bit 2 gives false.
        return rights < 0 || (rights & bit) != 0;
    }

    // Zapisuje wynik sprawdzania. Pozycje wciaz schowane (operacja w trakcie albo schowane nie wczesniej niz
    // poczatek zapytania) zostaja schowane, a ich liczniki sa pomniejszane.
    public static synchronized void saveResult(Context c, MessageCountChecker.Result r, long requestStart) {
        SharedPreferences p = pref(c);
        int messages = r.messages, mails = r.mails, tasks = r.tasks;
        SharedPreferences.Editor e = p.edit().putInt(P_RIGHTS, r.rights)
                .putLong(P_TIME, System.currentTimeMillis()).putInt(P_STATE, OK)
                .putLong(P_STATE_TIME, System.currentTimeMillis());
        // When this is false, the stored list and hidden map stay untouched and the server
        // counters are written without any adjustment for hidden items.
        JSONObject hidden = hidden(p);
        // Pending keys whose counter this save leaves undecremented, so a failed action adds none.
        JSONObject nodec = new JSONObject();
        if (r.itemsSupported || !r.items.isEmpty()) {
            // klucze, ktore dalej maja byc schowane
            JSONObject keep = new JSONObject();
            long now = System.currentTimeMillis();
            JSONArray a = new JSONArray();
            for (WidgetItem it : r.items) {
                try {
                    a.put(it.toJson());
                    String k = it.key();
                    long t = hidden.optLong(k, 0);
                    // An item confirmed at 6000 for a request started at 5000 stays hidden,
                    // because the response may predate the action. One confirmed at 4000 is
                    // dropped, since the server result already reflects it.
                    if (t != 0 && (isPending(t, now) || t >= requestStart)) {
                        keep.put(k, t);
                        int before = it.type == 12 ? mails : it.type == 13 ? tasks : messages;
                        if (t < 0 && before <= 0) nodec.put(k, true);
                        // 12 = maile, 13 = zadania, reszta = wiadomosci
                        if (it.type == 12) mails = dec(mails);
                        else if (it.type == 13) tasks = dec(tasks);
                        else messages = dec(messages);
                    }
                } catch (Exception ignore) { /* pomijamy wadliwa pozycje */ }
            }
            // operacje w trakcie, ktorych pozycji nie ma w odpowiedzi, tez zachowujemy
            java.util.Iterator<String> it = hidden.keys();
            // This second pass keeps pending entries whose items are missing from the response, so
            // that a later actionFinished still finds the key.
            while (it.hasNext()) {
                String k = it.next();
                long t = hidden.optLong(k, 0);
                if (!keep.has(k) && isPending(t, now)) { try { keep.put(k, t); nodec.put(k, true); } catch (Exception ignore) {} }
            }
            // Writing keep replaces the whole map, which discards confirmed entries older than
            // requestStart and expired pending entries.
            e.putString(P_ITEMS, a.toString()).putBoolean(P_ITEMS_SUPPORTED, true)
             .putString(P_HIDDEN, keep.toString()).remove(P_HIDDEN_OLD);
        } else {
            // The server counters are written as they come, so no pending item is taken off them.
            java.util.Iterator<String> it = hidden.keys();
            while (it.hasNext()) {
                String k = it.next();
                if (hidden.optLong(k, 0) < 0) { try { nodec.put(k, true); } catch (Exception ignore) {} }
            }
        }
        e.putString(P_HIDDEN_NODEC, nodec.toString());
        e.putInt(P_MESSAGES, messages).putInt(P_MAILS, mails).putInt(P_TASKS, tasks);
        e.commit();
    }

    private static int dec(int n) { return n > 0 ? n - 1 : n; }
    // operacja w trakcie = czas ujemny i jeszcze w oknie ACTION_TIMEOUT od teraz (patrz hideItem/actionFinished)
    private static boolean isPending(long t, long now) { return t < 0 && now + t < ACTION_TIMEOUT; }

    // Mapa schowanych pozycji (klucz -> czas): < 0 = operacja w trakcie (minus czas hideItem), > 0 = operacja
    // potwierdzona (czas potwierdzenia), bez wpisu = widoczna pozycja.
    private static JSONObject hidden(SharedPreferences p) {
        try { return new JSONObject(p.getString(P_HIDDEN, "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    private static JSONObject nodec(SharedPreferences p) {
        try { return new JSONObject(p.getString(P_HIDDEN_NODEC, "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    public boolean isOlderThan(int minutes) {
        // A time of 0 or below means no result was ever saved, so the state always counts as
        // stale.
        return time <= 0 || System.currentTimeMillis() - time > minutes * 60 * 1000L;
    }

    // Lista pozycji nieobslugiwana - czyscimy liste, liczniki zostaja.
    public static void saveItemsUnsupported(Context c) {
        // The hidden map and counters are left in place.
        pref(c).edit().putBoolean(P_ITEMS_SUPPORTED, false).remove(P_ITEMS).commit();
    }

    public static void saveState(Context c, int state) {
        pref(c).edit().putInt(P_STATE, state).putLong(P_STATE_TIME, System.currentTimeMillis()).commit();
    }

    // 12 = maile, 13 = zadania, reszta = wiadomosci
    private static String counterKey(int type) {
        return type == 12 ? P_MAILS : type == 13 ? P_TASKS : P_MESSAGES;
    }

    // Chowa pozycje od razu po rozpoczeciu operacji, zapisuje czas ostatniej akcji i zmniejsza lokalny licznik.
    public static synchronized void hideItem(Context c, WidgetItem item) {
        SharedPreferences p = pref(c);
        long now = System.currentTimeMillis();
        JSONObject hidden = hidden(p);
        // Storing the negated time marks the entry as pending; see isPending.
        try { hidden.put(item.key(), -now); } catch (Exception ignore) {}
        SharedPreferences.Editor e = p.edit().putString(P_HIDDEN, hidden.toString()).putLong(P_LAST_ACTION, now);
        String key = counterKey(item.type);
        int n = p.getInt(key, -1);
        // Only a positive counter is decremented, so 0 and the unknown value -1 stay as they are.
        JSONObject nodec = nodec(p);
        if (n > 0) { e.putInt(key, n - 1); nodec.remove(item.key()); }
        else try { nodec.put(item.key(), true); } catch (Exception ignore) {}
        e.putString(P_HIDDEN_NODEC, nodec.toString());
        e.commit();
    }

    // Po udanej operacji pozycja zostaje schowana z czasem potwierdzenia; po nieudanej wraca od razu,
    // a licznik zmniejszony w hideItem jest zwiekszany z powrotem.
    public static synchronized void actionFinished(Context c, String key, int type, boolean ok) {
        SharedPreferences p = pref(c);
        JSONObject hidden = hidden(p);
        // A key missing from the map, for example after clear or pruning, is ignored and the
        // counter is left unchanged.
        if (!hidden.has(key)) return;
        SharedPreferences.Editor e = p.edit();
        JSONObject nodec = nodec(p);
        boolean notDecremented = nodec.remove(key) != null;
        e.putString(P_HIDDEN_NODEC, nodec.toString());
        if (ok) {
            // zachowaj (maskuj):
            try { hidden.put(key, System.currentTimeMillis()); } catch (Exception ignore) {}
        } else {
            // cofnij:
            hidden.remove(key);
            String ck = counterKey(type);
            int n = p.getInt(ck, -1);
            // The counter is incremented only when it is known (0 or more) and hideItem decremented
            // it, so -1 stays unknown.
            if (n >= 0 && !notDecremented) e.putInt(ck, n + 1);
        }
        e.putString(P_HIDDEN, hidden.toString()).commit();
    }

    // Czy jakas operacja jest jeszcze w trakcie (czas ujemny w oknie timeoutu)?
    public static synchronized boolean hasPendingActions(Context c) {
        JSONObject hidden = hidden(pref(c));
        long now = System.currentTimeMillis();
        java.util.Iterator<String> it = hidden.keys();
        while (it.hasNext()) {
            // Returns on the first pending entry; confirmed entries (positive values) and expired
            // ones do not count.
            if (isPending(hidden.optLong(it.next(), 0), now)) return true;
        }
        return false;
    }

    // Czas ostatniej akcji wykonanej z widgetu.
    public static long lastActionTime(Context c) {
        return pref(c).getLong(P_LAST_ACTION, 0);
    }

    // Wylogowanie: usuwamy liczniki i pozycje, stan = NO_LOGIN.
    public static synchronized void clear(Context c) {
        pref(c).edit().remove(P_MESSAGES).remove(P_MAILS).remove(P_TASKS).remove(P_RIGHTS)
                .remove(P_TIME).remove(P_ITEMS).remove(P_HIDDEN).remove(P_HIDDEN_OLD).remove(P_HIDDEN_NODEC).remove(P_LAST_ACTION)
                .putInt(P_STATE, NO_LOGIN).putLong(P_STATE_TIME, System.currentTimeMillis()).commit();
    }

    // Pozycje danego rodzaju (item.type).
    public List<WidgetItem> items(int type) {
        List<WidgetItem> r = new ArrayList<WidgetItem>();
        // After clear, any items still cached from an earlier load are not shown.
        if (state == NO_LOGIN) return r; // wylogowany - pusta lista
        for (WidgetItem it : items) if (it.type == type) r.add(it);
        return r;
    }

}
