/*
 * Shows the app's settings screens in an Android PreferenceActivity. It inflates the preference
 * tree from XML, fills summaries from stored values, and reacts to each stored change through a
 * shared-preferences listener that is registered only between onResume and onPause. The same
 * activity can be started with an Intent whose action is a preference key, and onCreate then shows
 * only that sub-screen; this is how a search hit is opened. On the full screen it builds an
 * in-memory index of sub-screen settings, which the options-menu search filters by normalized
 * words. Start-action and password-mode choices have custom pickers that write several keys
 * together and refresh their own summaries.
 */
package pl.solnelix.gonetdroid.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import pl.solnelix.gonetdroid.Biometria;
import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.GoNetDroidApplication;
import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.responses.ResponseCache;
import pl.solnelix.gonetdroid.responses.ResponseDBCache;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;
import pl.solnelix.gonetdroid.ui.base.MailtoGoNet;

/**
 * The activity is its own change listener, so the instance itself is what onResume registers and
 * onPause removes.
 */
public class ActivityPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Taken from the application in onCreate. Every read, write and listener registration in the
     * class goes through it, so it must be set before loadSummary and the setup helpers run.
     */
    SharedPreferences preferences;
    /**
     * Cast from getApplication in onCreate. It is used for session state, toasts and the four
     * cache flags pushed after each change.
     */
    protected GoNetDroidApplication app = null;

    /**
     * Shown values as they were in onPause, compared in onResume to spot changes made elsewhere.
     */
    private Map<String, Object> pausedValues = null;

    /**
     * The look-mode configuration is applied here, before any resources are resolved. When
     * lookConfiguration returns null, the base context is left unchanged.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        android.content.res.Configuration c =
                pl.solnelix.gonetdroid.ui.base.BaseActivity.lookConfiguration(newBase, pl.solnelix.gonetdroid.ui.base.BaseActivity.getLookMode(newBase));
        if (c != null) applyOverrideConfiguration(c);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        // wybrany motyw trzeba nalozyc przed super.onCreate()
        pl.solnelix.gonetdroid.ui.base.BaseActivity.applyLookTheme(this, getTheme());
        super.onCreate(savedInstanceState);

        MailtoGoNet.przeniesUstawienie(this);

        // Inflation must come before every findPreference call below. Each setup helper returns
        // quietly if its key is missing from the XML.
        addPreferencesFromResource(R.xml.preferences);

        pl.solnelix.gonetdroid.ui.base.BaseActivity.setBarIconFromManifest(this);

        app = ((GoNetDroidApplication) getApplication());
        preferences = app.getPref();

        // Summaries are filled before demo removal and intent filtering, so preferences that are
        // moved into a filtered view already carry their summaries.
        loadSummary();

        // In demo builds the server sub-screen is dropped from the root, so it is neither shown
        // nor indexed for search.
        if (Const.DEMO) {

           Preference preference = findPreference("screen_pref_server");
            if (preference != null) {
                getPreferenceScreen().removePreference(preference);
            }

        }

        setupStartUrl();
        setupPasswordMode();
        pl.solnelix.gonetdroid.widgets.WidgetPrefs.setup(this);

        // On API 26 and later, the lights, vibration and sound items are removed from the
        // notification screen. This runs before the intent filtering, so a filtered launch hides
        // them as well.
        if (Build.VERSION.SDK_INT >= 26) {
            Preference preference = findPreference("screen_pref_notification");
            if (preference != null && preference instanceof PreferenceGroup) {
                PreferenceGroup group = (PreferenceGroup) preference;

                preference = findPreference("pref_notification_lights");
                if (preference != null) {
                    group.removePreference(preference);
                }

                preference = findPreference("pref_notification_vibrate");
                if (preference != null) {
                    group.removePreference(preference);
                }

                preference = findPreference("pref_notification_sound");
                if (preference != null) {
                    group.removePreference(preference);
                }
            }
        }

        // The intent action is used as a preference key. For example, the search dialog starts
        // this class with action "screen_pref_notification" to show just that screen.
        String screenPreference = getIntent().getAction();

        if (!Utils.isEmpty(screenPreference)) {
            Preference preference = findPreference(screenPreference);
            if (preference != null) {
                // The root is emptied and the target group's children are re-added directly, so
                // one sub-screen becomes the top level. A key that is not a group is shown alone.
                // A key that is not found leaves the full tree as it was.
                getPreferenceScreen().removeAll();
                if (preference instanceof PreferenceGroup) {
                    PreferenceGroup group = (PreferenceGroup) preference;
                    for (int i = 0; i < group.getPreferenceCount(); i++) {
                        Preference subpref = group.getPreference(i);
                        if (subpref != null) {
                            getPreferenceScreen().addPreference(subpref);
                        }
                    }
                } else {
                    getPreferenceScreen().addPreference(preference);
                }
            }
        } else {
            // This branch runs only for the full tree, so a filtered launch builds no search index.
            // The walk starts with no screen key and an empty path, so only items under a keyed
            // sub-screen get indexed. It runs after the removals above, so removed items cannot be
            // found by search.
            buildSearchIndex(getPreferenceScreen(), null, "");
        }

    }

    // Klikniecie ustawienia "pref_other_start_url" otwiera karte wyboru akcji otwieranej po zalogowaniu
    private void setupStartUrl() {
        Preference p = findPreference("pref_other_start_url");
        if (p != null) {
            p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showStartUrlChooser();
                    return true;
                }
            });
            // The summary is set once here. Later changes to either start key refresh it through
            // onSharedPreferenceChanged.
            updateStartUrlSummary();
        }
    }

    // Karta "Po zalogowaniu otwieraj": nic albo pozycja z ekranu glownego
    private void showStartUrlChooser() {
        // The caption falls back to the stored URL when no caption was saved. It is only used in
        // the second row's subtitle.
        final String cur = preferences.getString("pref_other_start_url", "");
        String curCap = preferences.getString("pref_other_start_caption", cur);
        java.util.ArrayList<pl.solnelix.gonetdroid.ui.base.BaseActivity.ChooserRow> rows = new java.util.ArrayList<pl.solnelix.gonetdroid.ui.base.BaseActivity.ChooserRow>();

        // A session-level start URL takes precedence, so a header row warns about it first. The
        // rows below stay selectable and still store the user's own choice.
        if (!Utils.isEmpty(app.getSession().getStartURL())) {
            rows.add(pl.solnelix.gonetdroid.ui.base.BaseActivity.ChooserRow.header("Administrator ustawił akcję startową dla wszystkich - ma pierwszeństwo"));
        }

        pl.solnelix.gonetdroid.ui.base.BaseActivity.ChooserRow none = new pl.solnelix.gonetdroid.ui.base.BaseActivity.ChooserRow();
        none.text = "Nic - zostań na ekranie głównym";
        // The "none" row is marked as current only when no URL is stored.
        none.sub = Utils.isEmpty(cur) ? "Ustawione teraz" : "";
        none.iconRes = R.drawable.ic_okno;
        none.onClick = new Runnable() { public void run() { saveStartUrl("", ""); } };
        rows.add(none);

        pl.solnelix.gonetdroid.ui.base.BaseActivity.ChooserRow pick = new pl.solnelix.gonetdroid.ui.base.BaseActivity.ChooserRow();
        pick.text = "Pozycja z ekranu głównego";
        pick.sub = Utils.isEmpty(cur) ? "Lista albo akcja, np. pulpit" : "Ustawione teraz: " + curCap;
        pick.iconRes = R.drawable.ic_okno;
        pick.more = true;
        pick.onClick = new Runnable() {
            @Override
            public void run() {
                // Without the launcher actions the picker is refused with a toast instead of
                // opening. The toast ties their presence to logging in.
                if (pl.solnelix.gonetdroid.ui.base.BaseActivity.launcherActions == null) {
                    app.toastLong("Pozycje do wyboru pojawią się po zalogowaniu.");
                    return;
                }
                pl.solnelix.gonetdroid.ui.base.BaseActivity.showLauncherChooser(ActivityPreferences.this, -1, "Po zalogowaniu otwieraj", new pl.solnelix.gonetdroid.ui.base.BaseActivity.OnLauncherPick() {
                    @Override
                    public void onPick(Action a) {
                        // startURLFor returns null for entries that cannot serve as a start
                        // target. Those are rejected with a toast and nothing is saved.
                        String url = ActivityMain.startURLFor(a);
                        if (url == null) {
                            app.toastLong("Tej pozycji nie da się otwierać po zalogowaniu - wybierz listę albo akcję.");
                            return;
                        }
                        saveStartUrl(url, a.getCaption());
                    }
                });
            }
        };
        rows.add(pick);

        pl.solnelix.gonetdroid.ui.base.BaseActivity.showCardChooser(this, "Po zalogowaniu otwieraj", 0, rows);
    }

    /**
     * Writes URL and caption in one commit, so both values are stored before listeners run for
     * either key. An empty pair means stay on the main screen.
     */
    private void saveStartUrl(String url, String caption) {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString("pref_other_start_url", url);
        ed.putString("pref_other_start_caption", caption);
        ed.commit();
    }

    /**
     * Example: an empty URL gives "Ekran główny". A stored URL with caption "Pulpit" gives
     * "Pulpit". An admin session URL appends the precedence note; otherwise a missing launcher
     * list appends the login hint.
     */
    private void updateStartUrlSummary() {
        Preference p = findPreference("pref_other_start_url");
        if (p != null) {
            String url = preferences.getString("pref_other_start_url", "");
            String s = Utils.isEmpty(url) ? "Ekran główny" : preferences.getString("pref_other_start_caption", url);
            if (!Utils.isEmpty(app.getSession().getStartURL())) {
                s += " (administrator ustawił akcję dla wszystkich - ma pierwszeństwo)";
            } else if (pl.solnelix.gonetdroid.ui.base.BaseActivity.launcherActions == null) {
                s += " (pozycje do wyboru pojawią się po zalogowaniu)";
            }
            p.setSummary(s);
        }
    }

    /**
     * Only keys that already have a stored value are walked, so a never-saved EditTextPreference
     * keeps its XML summary. A key with no preference yields null, which the helper ignores
     * because instanceof is false for null.
     */
    public void loadSummary() {
        Map<String, ?> map = preferences.getAll();

        for (String key : map.keySet()) {
            Preference preference = findPreference(key);
            loadSummaryPreference(preference);
        }
    }

    public void loadSummaryPreference(Preference preference) {
        if (preference instanceof EditTextPreference) {
            // Any EditTextPreference whose key contains "password" and holds a non-empty value
            // shows a fixed mask. Otherwise the raw value, possibly empty, becomes the summary.
            // Other preference types keep their summaries.
            if (preference.getKey().contains("password") && !preferences.getString(preference.getKey(), "").equals("")) {
                ((EditTextPreference) preference).setSummary("**********");
            } else {
                ((EditTextPreference) preference).setSummary("" + preferences.getString(preference.getKey(), ""));
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onResume() {
        super.onResume();
        // Values changed elsewhere while paused rebuild the activity, so the shown controls match
        // storage again.
        if (pausedValues != null && !pausedValues.equals(shownValues())) {
            pausedValues = null;
            recreate();
            return;
        }
        // The listener is registered only while the activity is visible, so changes stored while
        // paused cause no dialogs or side effects here. The unregister in onPause balances this
        // call.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPause() {
        super.onPause();
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        pausedValues = shownValues();
    }

    /**
     * The stored values of the keys that the shown tree has a preference for. The widget and
     * notification state that background checks store is left out.
     */
    @SuppressWarnings("deprecation")
    private Map<String, Object> shownValues() {
        Map<String, Object> values = new HashMap<String, Object>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet())
            if (findPreference(entry.getKey()) != null)
                values.put(entry.getKey(), entry.getValue());
        return values;
    }

    @Override
    @SuppressWarnings({"deprecation","ObsoleteSdkInt"})
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // For a sub-screen with an open dialog, the dialog gets a fresh copy of the main window's
        // background. newDrawable gives the dialog its own drawable instance instead of sharing
        // the window's. The dialog's bar also gets the manifest icon.
        super.onPreferenceTreeClick(preferenceScreen, preference);
        if (preference != null && preference instanceof PreferenceScreen) {
                if (((PreferenceScreen) preference).getDialog() != null) {
                    ((PreferenceScreen) preference).getDialog().getWindow().getDecorView().setBackgroundDrawable(this.getWindow()
                        .getDecorView().getBackground().getConstantState()
                        .newDrawable());
                // okno podekranu dostaje to samo tlo i te sama ikone paska co glowne okno
                    pl.solnelix.gonetdroid.ui.base.BaseActivity.setBarIcon(((PreferenceScreen) preference).getDialog().getActionBar(), getResources(), pl.solnelix.gonetdroid.ui.base.BaseActivity.getBarIconFromManifest(this));
                }
        }

        // Returns false, so the click is reported as not consumed here.
        return false;
    }

    /**
     * Runs after every committed change, including the commits this method makes itself. Each such
     * write comes back here with the same key and a value that is now accepted, so no second write
     * happens. For example, a clamped "1000" is not above 1000.
     */
    @Override
    @SuppressWarnings({"deprecation","ObsoleteSdkInt"})
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {

        // Looked up in the current, possibly filtered, tree. It is null for stored keys that have
        // no preference here, such as the start caption.
        final Preference preference = findPreference(key);

        // Any key starting with pref_widget_ re-renders all widgets, and the checks below still
        // run.
        if (key != null && key.startsWith("pref_widget_")) pl.solnelix.gonetdroid.widgets.WidgetRenderer.updateAll(getApplicationContext());

        // A theme change applies the look to the application context and rebuilds the activity, so
        // attachBaseContext and onCreate pick up the new look. Returning skips the rest, because
        // the new instance reloads its summaries.
        if ("pref_look_theme".equals(key)) {
            pl.solnelix.gonetdroid.ui.base.BaseActivity.applyLookTheme(getApplicationContext(), getApplicationContext().getTheme());
            recreate();

            return;
        }

        // zmiana akcji startowej - odswiezamy tylko jej podpis
        if ("pref_other_start_url".equals(key) || "pref_other_start_caption".equals(key)) {
            updateStartUrlSummary();
            return;
        }

        // Only switching a data option on raises the warning. Answering "Nie" stores false and
        // unchecks the box. That write returns here with false, so no second dialog appears.
        if (key.equals("pref_data_use_mobile") || key.equals("pref_data_use_roaming")) {

            if (sharedPreferences.getBoolean(key, false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("Uwaga");
                String msg = "";
                if (key.equals("pref_data_use_roaming"))
                    msg = "Zezwolić na roaming danych ?! Opłaty za roaming mogą być wysokie!" + Const.Str.CRLF2 + "Kontynuować ?";
                if (key.equals("pref_data_use_mobile"))
                    msg = "Połączenie przez sieć może spowodować naliczenie dodatkowych opłat!" + Const.Str.CRLF2 + "Kontynuować ?";

                builder.setMessage(msg);
                builder.setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("Nie", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean(key, false);
                        editor.commit();

                        CheckBoxPreference cp = (CheckBoxPreference) preference;
                        cp.setChecked(false);
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }


        if (key.equals("pref_lists_default_rec_count")) {
            // Non-numeric input falls back to 25 through strToIntDef. Only values above 1000 are
            // clamped; for example, "5000" becomes "1000" in storage, in the field text and in the
            // summary.
            int count = Utils.strToIntDef(sharedPreferences.getString(key, Const.Default.REC_COUNT_STRING), Const.Default.REC_COUNT);
            if (count > Const.Max.REC_COUNT) {
                Utils.getApp().toastShort("Maksymalna wartość wynosi 1000");
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(key, Const.Max.REC_COUNT_STRING);
                editor.commit();

                EditTextPreference et = (EditTextPreference) preference;
                et.setText(Const.Max.REC_COUNT_STRING);
                et.setSummary(Const.Max.REC_COUNT_STRING);
            }
        }

        if (key.equals("pref_korespondencja_default_mail_count")) {
            // Non-numeric input falls back to 50. The cap of 1000 works as it does for list rows.
            int count = Utils.strToIntDef(sharedPreferences.getString(key, Const.Default.MAIL_COUNT_STRING), Const.Default.MAIL_COUNT);
            if (count > Const.Max.MAIL_COUNT) {
                Utils.getApp().toastShort("Maksymalna wartość wynosi 1000");
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(key, Const.Max.MAIL_COUNT_STRING);
                editor.commit();

                EditTextPreference et = (EditTextPreference) preference;
                et.setText(Const.Max.MAIL_COUNT_STRING);
                et.setSummary(Const.Max.MAIL_COUNT_STRING);
                // count is set to the clamped value so that the above-100 warning below still
                // fires after clamping.
                count = Const.Max.MAIL_COUNT;
            }

            if (count > Const.Default.OPTIMAL_MAIL_COUNT) {
                Utils.getApp().toastLong("Jeśli ilość wiadomości na skrzynce jest większa niż 100 serwer nie będzie stosował buforowania nagłówków wiadomości co znacznie wydłuży czas ich pobierania");
            }
        }

        if (key.equals("pref_notification_check2")) {
            // Any value other than "0" means background checking is on. The warning adds a login
            // requirement when the session id is not positive.
            if (!sharedPreferences.getString(key, "0").equals("0")) {

                if (app.getSession().getId() <= 0) {
                    Utils.getApp().toastLong("Sprawdzanie wiadomości w tle może zwiększyć zużycie baterii, a transmisja danych przez sieć może spowodować naliczenie dodatkowych opłat!"
                        + Const.Str.CRLF + "Włączenie sprawdzania wiadomości wymaga zalogowania się do systemu.");
                } else {
                    Utils.getApp().toastLong("Sprawdzanie wiadomości w tle może zwiększyć zużycie baterii, a transmisja danych przez sieć może spowodować naliczenie dodatkowych opłat!");
                }
            }
        }

        if (key.equals("pref_notification_check2") || key.equals("pref_notification_time")) {
            // Both the check mode and the interval reschedule the service, passing whether a
            // session id is present.
            BaseActivity.setupNotificationService(this, sharedPreferences, app.getSession().getId() > 0);
        }

        if (key.equals("pref_notification_time")) {
            int minutes = Utils.strToIntDef(sharedPreferences.getString(key, "60"), 60);
            // Intervals under 20 minutes ask for confirmation. Answering "Nie" sets the list to
            // "30", which stores that value and comes back here with 30, so the dialog does not
            // appear again.
            if (minutes < 20) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("Uwaga");
                String msg = "Częste sprawdzanie nowych wiadomości może zwiększyć zużycie baterii, a transmisja danych przez sieć może spowodować naliczenie dodatkowych opłat!" + Const.Str.CRLF2 + "Kontynuować ?";

                builder.setMessage(msg);
                builder.setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("Nie", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ListPreference) preference).setValue("30");
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        // zakres walidowany + domyślny wspólny z pl.solnelix.gonetdroid.ui.base.PhotoAttachments.getIntPref
        if (key.equals("pref_zdjecia_max_count")) clampIntPreference(sharedPreferences, preference, key, 10, 1, 30);
        // Each photo setting is checked with its default and an inclusive min and max. The check
        // and its defaults are shared with PhotoAttachments.getIntPref.
        if (key.equals("pref_zdjecia_size")) clampIntPreference(sharedPreferences, preference, key, 1536, 480, 4096);
        if (key.equals("pref_zdjecia_quality")) clampIntPreference(sharedPreferences, preference, key, 85, 30, 100);

        // A blank or whitespace-only name mask is reset to "{nazwa}". That write comes back here
        // with a non-blank value and is left alone.
        if (key.equals("pref_zdjecia_name_mask") && sharedPreferences.getString(key, "").trim().length() == 0) {
            setStringPreference(sharedPreferences, preference, key, "{nazwa}");
        }

        // Switching a cache off empties that cache. Switching it on clears nothing; only the flag
        // below changes.
        if (key.equals("pref_cache_cache_lookup") && !sharedPreferences.getBoolean(key, false)) ResponseCache.clearLookup();
        if (key.equals("pref_cache_cache_lookupitems") && !sharedPreferences.getBoolean(key, false)) ResponseCache.clearLookupItems();
        if (key.equals("pref_cache_cache_response") && !sharedPreferences.getBoolean(key, false)) ResponseCache.clearResponse();
        if (key.equals("pref_cache_cache_ui") && !sharedPreferences.getBoolean(key, false)) ResponseDBCache.clear();

        // Refreshes the summary of the changed preference. The early returns above skip this step.
        loadSummaryPreference(preference);

        // The four cache flags are pushed to the application on every change that reaches this
        // point, whatever the key. A key that was never stored counts as true.
        app.setCacheLookup(sharedPreferences.getBoolean("pref_cache_cache_lookup", true));
        app.setCacheLookupItems(sharedPreferences.getBoolean("pref_cache_cache_lookupitems", true));
        app.setCacheResponse(sharedPreferences.getBoolean("pref_cache_cache_response", true));
        app.setCacheUI(sharedPreferences.getBoolean("pref_cache_cache_ui", true));

    }

    /**
     * getIntPref gives the value to keep from the typed text, default and range. The compare is on
     * text, so a typed "085" counts as different from "85" and is rewritten. A mismatch shows a
     * toast with the range and stores the result.
     */
    private void clampIntPreference(SharedPreferences sharedPreferences, Preference preference, String key, int def, int min, int max) {
        String typed = sharedPreferences.getString(key, "").trim();
        int value = pl.solnelix.gonetdroid.ui.base.PhotoAttachments.getIntPref(sharedPreferences, key, def, min, max);
        if (!typed.equals(String.valueOf(value))) {
            Utils.getApp().toastShort("Dozwolone wartości: od " + min + " do " + max + " - ustawiono " + value);
            setStringPreference(sharedPreferences, preference, key, String.valueOf(value));
        }
    }

    /**
     * Commits the value first, then mirrors it into an EditTextPreference's text and summary. For
     * any other preference type only the stored value changes.
     */
    private void setStringPreference(SharedPreferences sharedPreferences, Preference preference, String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();

        if (preference instanceof EditTextPreference) {
            ((EditTextPreference) preference).setText(value);
            preference.setSummary(value);
        }
    }

    // tryb hasla: 0 - nie zapamietuj, 1 - odcisk palca, 2 - haslo w telefonie bez odcisku
    private int passwordMode() {
        // The mode is not read from the list. It is rebuilt each time from the allow-store flag,
        // which defaults to true, and from the current biometric state, so the list shows the real
        // state whenever it is opened.
        if (!preferences.getBoolean("pref_other_allow_store_password", true)) return 0;
        if (Biometria.isAvailable(this) && Biometria.isEnabled(this)) return 1;
        return 2;
    }

    private static String passwordModeSummary(int mode) {
        // Any value other than 0 or 1 falls through to the risk text, so mode 2 and unknown values
        // read the same.
        switch (mode) {
            case 0: return "Najbezpieczniej: hasło wpisujesz przy każdym logowaniu.";
            case 1: return "Zalecane: zamiast wpisywać hasło przykładasz palec. Bez Twojego palca nikt go nie odczyta.";
            default: return "Ryzykowne: każdy, kto weźmie Twój odblokowany telefon, zaloguje się na Twoje konto.";
        }
    }

    private void setupPasswordMode() {
        final ListPreference p = (ListPreference) findPreference("pref_security_password_mode");
        if (p == null) return;
        // Only the entries at positions 0 and 2 are kept, and each keeps its own stored value. A
        // selected "2" therefore still maps to mode 2.
        if (!Biometria.isAvailable(this)) {
            // bez biometrii na urzadzeniu zostaja tylko pozycje 0 i 2 (bez odcisku palca)
            CharSequence[] e = p.getEntries();
            CharSequence[] v = p.getEntryValues();
            p.setEntries(new CharSequence[]{e[0], e[2]});
            p.setEntryValues(new CharSequence[]{v[0], v[2]});
        }
        int mode = passwordMode();
        // setValue stores the derived mode under the list's key, so the list stays in step with
        // the flags even if they were changed elsewhere.
        p.setValue(String.valueOf(mode));
        p.setSummary(passwordModeSummary(mode));
        p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // An unparsable value counts as 0. changePasswordMode runs only when the mode
                // really differs, so picking the current choice again clears nothing. Returning
                // true lets the list store the new value.
                int m = Utils.strToIntDef(String.valueOf(newValue), 0);
                if (m != passwordMode()) changePasswordMode(m);
                p.setSummary(passwordModeSummary(m));
                return true;
            }
        });
    }

    private void changePasswordMode(int mode) {
        // Both checks are read before the editor changes anything, so the dialog can say what was
        // removed.
        final boolean hadStored = !Utils.isEmpty(preferences.getString("pref_other_default_password", ""));
        final boolean hadBio = Biometria.hasPassword(this, preferences.getString("pref_other_default_login", ""));
        SharedPreferences.Editor ed = preferences.edit();
        // Each mode maps to two flags: 0 means storing off and biometrics off, 1 means storing on
        // and biometrics on, and 2 means storing on and biometrics off.
        ed.putBoolean("pref_other_allow_store_password", mode != 0);
        ed.putBoolean("pref_bio_enabled", mode == 1);
        String title, msg;
        if (mode == 0) {
            // Mode 0 wipes the plain stored password, inside the same commit, and also the
            // biometric entry.
            ed.putString("pref_other_default_password", "");
            Biometria.clear(this);
            title = "Hasło nie będzie zapamiętane";
            msg = "Przy każdym logowaniu wpisujesz hasło. To najbezpieczniejsze ustawienie.";
            if (hadStored || hadBio) msg += "\n\nZapamiętane hasło zostało usunięte z telefonu.";
        } else if (mode == 1) {
            title = "Logowanie odciskiem palca";
            // In mode 1 the message depends on whether a plain password is already stored, which
            // decides what the user must do at the next login.
            if (hadStored) {
                msg = "Przy następnym uruchomieniu aplikacji przyłóż palec - zapamiętane hasło zostanie nim zabezpieczone. Potem zamiast wpisywać hasło przykładasz palec.";
            } else {
                msg = "Przy najbliższym logowaniu wpisz hasło i zaznacz „Zapamiętaj hasło”, a potem przyłóż palec. Od następnego razu zamiast wpisywać hasło przykładasz palec.";
            }
        } else {
            Biometria.clear(this); // zmiana trybu kasuje hasło zapisane pod odciskiem palca
            title = "Uwaga";
            msg = "Hasło będzie zapamiętane w telefonie bez odcisku palca. Każdy, kto weźmie Twój odblokowany telefon, zaloguje się do GoNet CRM na Twoje konto i zobaczy dane firmy.";
            if (Biometria.isAvailable(this)) msg += "\n\nBezpieczniej: „Tak, z odciskiem palca”.";
            if (hadBio) msg += "\n\nHasło zapisane pod odciskiem zostało usunięte - przy następnym logowaniu wpisz je raz.";
        }
        // One commit applies both flags and any cleared password together, before the dialog
        // explains the result.
        ed.commit();
        new AlertDialog.Builder(this)
            .setTitle(title)
            .setIcon(R.drawable.ico387)
            .setMessage(msg)
            .setPositiveButton("OK", null)
            .show();
    }

    // ---- wyszukiwarka ustawien -------------------------------------------------------
    private static final int MENU_SEARCH = 1;

    /**
     * Filled once by buildSearchIndex in onCreate, and only for the full tree. It stays empty on a
     * filtered launch, which hides the search menu item.
     */
    private final java.util.ArrayList<SearchItem> searchItems = new java.util.ArrayList<SearchItem>();

    /**
     * norm holds the lowercase, mark-free text the search matches against. screenKey is the
     * sub-screen key later sent as the intent action.
     */
    private static final class SearchItem {
        String title, summary, path, screenKey, norm;
    }

    // Rekurencyjnie przechodzi drzewo preferencji i indeksuje ustawienia wewnatrz podekranow (PreferenceScreen z kluczem).
    // Kategorie (PreferenceGroup) dokladaja swoj tytul do sciezki; ustawienia poza podekranem nie sa indeksowane.
    private void buildSearchIndex(PreferenceGroup group, String screenKey, String path) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p == null) continue;
            if (p instanceof PreferenceScreen && !p.isEnabled()) continue; // pomijamy wylaczone podekrany
            String title = p.getTitle() == null ? "" : p.getTitle().toString();
            // Example: a category "Dźwięk" inside screen "Powiadomienia" gives its items the path
            // "Powiadomienia › Dźwięk". A nested keyed screen restarts the path at its own title
            // and key.
            if (p instanceof PreferenceScreen) {
                // podekranu bez klucza nie da sie otworzyc - pomijamy go razem z zawartoscia
                if (Utils.isEmpty(p.getKey())) continue;
                addSearchItem(p, title, "", p.getKey()); // sam wpis ekranu ("Powiadomienia") -> otworz to
                buildSearchIndex((PreferenceGroup) p, p.getKey(), title);
            } else if (p instanceof PreferenceGroup) {
                // kategoria: jej tytul staje sie kolejnym segmentem sciezki
                buildSearchIndex((PreferenceGroup) p, screenKey, Utils.isEmpty(title) ? path : path + " \u203a " + title);
            } else if (screenKey != null) {
                // Leaves outside any keyed screen have a null screenKey and are skipped, because
                // there would be nothing to open.
                addSearchItem(p, title, path, screenKey);
            }
        }
    }

    private void addSearchItem(Preference p, String title, String path, String screenKey) {
        SearchItem it = new SearchItem();
        it.title = title;
        CharSequence sum = null;
        // An exception from getSummary is swallowed, and the item is kept with an empty summary
        // instead of breaking the indexing.
        try { sum = p.getSummary(); } catch (Exception ignored) { }
        it.summary = sum == null ? "" : sum.toString();
        it.path = path;
        it.screenKey = screenKey;
        it.norm = normalize(title + " " + it.summary + " " + path); // przeszukiwany tekst: tytul + podpis + sciezka
        searchItems.add(it);
    }

    // Male litery, bez znakow diakrytycznych (NFD); 'ł' nie rozklada sie w NFD, wiec zamieniane jest na 'l'
    private static String normalize(String s) {
        // Example: "Hasło Łódź" lowercases to "hasło łódź". NFD plus mark removal gives "hasło
        // lodz", and the final replace gives "haslo lodz". The index and the query both pass
        // through this, so typing with or without Polish letters matches.
        return java.text.Normalizer.normalize(s.toLowerCase(), java.text.Normalizer.Form.NFD)
            .replaceAll("\\p{M}", "").replace('\u0142', 'l');
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // The item is added only when the index has entries, which happens only on the full
        // settings tree.
        if (!searchItems.isEmpty()) {
            menu.add(0, MENU_SEARCH, 0, "Szukaj w ustawieniach")
                .setIcon(IcoHelper.getIcoResId(168))
                .setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == MENU_SEARCH) {
            showSearch();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Okienko wyszukiwania: pole tekstowe nad filtrowana lista. Dotkniecie wiersza zamyka okienko
    // i otwiera podekran z tym ustawieniem.
    private void showSearch() {
        // 16 dp converted to pixels; for example, density 2.0 gives 32 px. Half of it is used for
        // vertical spacing.
        final int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad / 2, pad, 0);

        final EditText edt = new EditText(this);
        edt.setSingleLine(true);
        edt.setHint("np. hasło, odcisk, motyw, widget");
        box.addView(edt);

        final TextView empty = new TextView(this);
        empty.setPadding(0, pad / 2, 0, pad / 2);
        box.addView(empty);

        final java.util.ArrayList<SearchItem> shown = new java.util.ArrayList<SearchItem>();
        // The adapter wraps the mutable list shown. Clearing and refilling that list and then
        // calling notifyDataSetChanged updates the view without a new adapter.
        final ArrayAdapter<SearchItem> adapter = new ArrayAdapter<SearchItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1, shown) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                SearchItem it = getItem(position);
                ((TextView) v.findViewById(android.R.id.text1)).setText(it.title);
                // The second line joins path and summary with a newline, or uses whichever one is
                // non-empty. It is hidden when both are empty, up to three lines are shown, and
                // longer text is ellipsized.
                String sub = it.path;
                if (!Utils.isEmpty(it.summary)) sub = Utils.isEmpty(sub) ? it.summary : sub + "\n" + it.summary;
                TextView t2 = ((TextView) v.findViewById(android.R.id.text2));
                t2.setText(sub);
                t2.setMaxLines(3);
                t2.setEllipsize(android.text.TextUtils.TruncateAt.END);
                t2.setVisibility(Utils.isEmpty(sub) ? View.GONE : View.VISIBLE);
                return v;
            }
        };
        final ListView list = new ListView(this);
        list.setAdapter(adapter);
        // The list gets half the screen height in pixels, so the field and hint stay visible above
        // it.
        box.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (getResources().getDisplayMetrics().heightPixels * 0.5)));

        final AlertDialog d = new AlertDialog.Builder(this)
            .setTitle("Szukaj w ustawieniach")
            .setView(box)
            .setNegativeButton("Zamknij", null)
            .create();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // shown is the adapter's backing list, so the clicked position indexes it
                // directly.
                SearchItem it = shown.get(position);
                d.dismiss();
                // Starts a new instance with the sub-screen key as the action, which onCreate uses
                // to show only that screen. This instance stays underneath.
                Intent i = new Intent(it.screenKey);
                i.setClass(ActivityPreferences.this, ActivityPreferences.class);
                startActivity(i);
            }
        });

        edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                shown.clear();
                // Matching is a substring test per word. For example, "odcisk palca" matches any
                // item whose norm contains both words, in any order. An empty or blank query
                // leaves the list empty.
                String q = normalize(s.toString().trim());
                if (q.length() > 0) {
                    // wieloslowne zapytanie: kazde slowo musi sie znalezc (w dowolnej kolejnosci) - w tytule, podpisie lub sciezce
                    String[] words = q.split("\\s+");
                    for (SearchItem it : searchItems) {
                        boolean all = true;
                        for (String w : words) {
                            if (it.norm.indexOf(w) < 0) { all = false; break; }
                        }
                        if (all) shown.add(it);
                    }
                }
                adapter.notifyDataSetChanged();
                empty.setText(q.length() == 0
                    ? "Wpisz, czego szukasz - pokażą się pasujące ustawienia."
                    : (shown.isEmpty() ? "Nic nie pasuje - spróbuj innego słowa." : "Dotknij, żeby otworzyć."));
            }
        });
        // Sets the initial hint directly, because afterTextChanged has not run yet when the dialog
        // opens.
        empty.setText("Wpisz, czego szukasz - pokażą się pasujące ustawienia.");
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE); // klawiatura od razu po otwarciu
        d.show();
        // Focus is requested after show so the cursor lands in the search field as the keyboard
        // opens.
        edt.requestFocus(); // kursor w polu wyszukiwania
    }
}
