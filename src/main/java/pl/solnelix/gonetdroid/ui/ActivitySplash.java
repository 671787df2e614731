/*
 * Runs the start screen that picks a server, tests it, and then leads to login or to an app
 * update. On a fresh start it re-initializes the application, keeping the session if the screen
 * was opened after a user switch. On the first resume it handles any crash log, then either opens
 * the location picker or tests the last used server. Each server slot has a coloured dot that
 * background TCP probes keep current, repeated every five seconds while the screen is resumed. The
 * connection test response decides between login, a profile request, an update prompt or a block.
 * An update downloads an APK and hands it to the system installer, falling back to a
 * PackageInstaller session whose status returns through onNewIntent. Settings can also be imported
 * from an INI file fetched over HTTP.
 */
package pl.solnelix.gonetdroid.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.ini4j.Wini;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.HTTPSUtils;
import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.ParamsCache;
import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.ErrorGoNet;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.Request;
import pl.solnelix.gonetdroid.requests.RequestCacheFlushed;
import pl.solnelix.gonetdroid.requests.RequestGetApk;
import pl.solnelix.gonetdroid.requests.RequestGetProfiles;
import pl.solnelix.gonetdroid.requests.RequestTestConnection;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseCache;
import pl.solnelix.gonetdroid.responses.ResponseDBCache;
import pl.solnelix.gonetdroid.responses.ResponseGetApk;
import pl.solnelix.gonetdroid.responses.ResponseTestConnection;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;

/**
 * Keeps the start screen's state: the picked location, the last known dot state and the path of
 * the downloaded update. Fields are read and written on the UI thread; probe threads send their
 * results back through runOnUiThread.
 */
public class ActivitySplash extends BaseActivity {

    /**
     * setDot maps SERVER_OK to gp_ok and SERVER_ERROR to gp_bad; any other value, SERVER_UNKNOWN
     * included, gives the neutral gp_text3 dot.
     */
    private static final int SERVER_UNKNOWN = 0;
    private static final int SERVER_OK = 1;
    private static final int SERVER_ERROR = 2;

    /**
     * Delay between probe rounds. Each probe has its own 3000 ms connect timeout, which is shorter
     * than this interval.
     */
    private static final long DOT_REFRESH_MS = 5000L;

    /**
     * Read only on a fresh onCreate, and honoured only when the session already has a positive id.
     */
    public static final String EXTRA_AFTER_SWITCH = "pl.solnelix.gonetdroid.afterSwitch";

    ImageView imgSplash;
    private TextView txvLocation;
    private View vUpdate;
    private TextView txvVersionOld;
    private TextView txvVersionNew;
    private View vLocationDot;
    private View vUpdateAction;

    /**
     * Dot state of the main location row. Only setLocation changes it, and showLocationSheet
     * reuses it for the current row so that row needs no new probe.
     */
    private int serverState = SERVER_UNKNOWN;
    /**
     * Zero means nothing was picked in the sheet. Slots are numbered 1 to 4, so the "> 0" checks
     * fall back to pref_server_last when this is zero.
     */
    private int pickedLocation = 0;
    /**
     * Set by the Connect action. While it is true, update(true, version) goes straight to login
     * even when a newer version is offered.
     */
    private boolean connectAnyway = false;

    /**
     * Created with no arguments while the activity is constructed, so it posts to the main
     * thread's looper, and refreshDots runs there.
     */
    private final Handler dotHandler = new Handler();
    /**
     * Maps the dots of the open location sheet to their host:port strings, so refreshDots can
     * probe them again. It is null while no sheet is open.
     */
    private Map<View, String> sheetDots = null;
    /**
     * True only between onResume and onPause. refreshDots re-posts itself only while this holds,
     * which ends the probe loop once the screen is paused.
     */
    private boolean dotsActive = false;
    private final Runnable dotRefresh = new Runnable() {
        @Override
        public void run() {
            refreshDots();
        }
    };
    /**
     * Consumed once: the first successful update(true, …) clears it and requests profiles instead
     * of starting a login.
     */
    private boolean afterSwitch = false;
    /**
     * Path of the last APK saved by the update request. The system installer path and the failure
     * text both read it.
     */
    private String updateApkFile = null;

    /**
     * Key in activityVars. A fresh onCreate sets it and the next onResume clears it, so the
     * crash-log check and connect() run once per fresh creation, not on every resume.
     */
    private final static String FIRST = "FIRST";
    /**
     * Action set on the intent behind the installer's PendingIntent. onNewIntent recognises status
     * callbacks by this action.
     */
    private static final String PACKAGE_INSTALLED_ACTION = "com.example.android.apis.content.SESSION_API_PACKAGE_INSTALLED";

    @Override
    protected boolean hasWindowsMenu() {
        return false;
    }
    /**
     * The layout listener shows the long title only when its measured width fits the text view;
     * otherwise it shows the short one.
     */
    private static final String APK_MIME = "application/vnd.android.package-archive";
    private static final String UPDATE_TITLE_LONG = "Dostępna nowsza wersja aplikacji";
    private static final String UPDATE_TITLE_SHORT = "Dostępna nowsza wersja";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A null bundle means a fresh start. On recreation the app is not re-initialized and the
        // session is not restored again.
        if(savedInstanceState == null) {
            // Both conditions are needed: the extra alone does not count unless the session
            // already holds a user id above zero.
            afterSwitch = getIntent().getBooleanExtra(EXTRA_AFTER_SWITCH, false) && getSession().getId() > 0;
            // These values are read before getApp().init(). They are written back only when
            // afterSwitch is true; otherwise whatever init() leaves stays in place.
            int switchedId = getSession().getId();
            String login = getSession().getLogin();
            String password = getSession().getPassword();
            int switchUserId = getSession().getSwitchUserId();
            String switchUserName = getSession().getSwitchUserName();
            getApp().init();
            if (afterSwitch) {
                // Po przełączeniu użytkownika przywracamy dane sesji sprzed init()
                getSession().setId(switchedId);
                getSession().setLogin(login);
                getSession().setPassword(password);
                getSession().setService(false, true);
                getSession().setSwitchUser(switchUserId, switchUserName);
            }
            // Marks this creation as first, so onResume runs the startup chain once.
            activityVars().putBoolean(FIRST, true);
        }

        getActionBar().setSubtitle("wersja " + getApp().getVersionName());
        setContentView(R.layout.activity_splash);

        // Splash bez paska akcji
        getActionBar().hide();

        // Must follow setContentView, because the ids it resolves belong to activity_splash.
        initializeComponents();
        
        // Runs on every onCreate, recreation included. Table ids and the URL are passed to the app
        // only when present and non-empty, so a launch without them leaves earlier values alone.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            int[] tableIds = bundle.getIntArray("pl.solnelix.gonetdroid.TABLEIDS");
            if(tableIds != null && tableIds.length > 0) {
                getApp().setStartTableIds(tableIds);
            }
            String gonetURL = bundle.getString("pl.solnelix.gonetdroid.GONETURL");
            if(!Utils.isEmpty(gonetURL)) {
                getApp().setStartGoNetURL(gonetURL);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the check, so a later resume, for example after returning
        // from a dialog activity, does not start the chain again.
        if (activityVars().getBoolean(FIRST)) {
            activityVars().putBoolean(FIRST, false);
            checkForCrashLog();
        }
        // Starts the probe loop. The first round runs after DOT_REFRESH_MS, not at once; until
        // then the dots show what setLocation and the probes already set.
        dotsActive = true;
        dotHandler.postDelayed(dotRefresh, DOT_REFRESH_MS);
    }

    @Override
    protected void onPause() {
        // The flag is cleared and the queued callback removed, so no probe round is scheduled
        // while paused.
        dotsActive = false;
        dotHandler.removeCallbacks(dotRefresh);
        super.onPause();
    }

    private void refreshDots() {
        // Removes any other queued run, so at most one refresh is pending even if onResume posted
        // again.
        dotHandler.removeCallbacks(dotRefresh);
        if(dotsActive) {
            // The picked location wins. Otherwise the last used slot is taken, with 1 as the
            // default.
            int current = (pickedLocation > 0) ? pickedLocation : getApp().getPref().getInt("pref_server_last", 1);
            // A slot without a URL is not probed, because getAddress needs that URL.
            if(Const.Pref.Server.hasURL(getPref(), current)) {
                checkAddress(getAddress(current), vLocationDot);
            }
            // Probes every row of the open sheet as well, so all visible dots stay current.
            if(sheetDots != null) {
                for(Map.Entry<View, String> e : sheetDots.entrySet()) {
                    checkAddress(e.getValue(), e.getKey());
                }
            }
            // Re-posts only inside the dotsActive branch; after onPause the chain ends here.
            dotHandler.postDelayed(dotRefresh, DOT_REFRESH_MS);
        }
    }

    private void checkForCrashLog() {
        // The crash log is a fixed file name inside getCrashDir().
        if(Utils.fileExists(getCrashDir() + "crash.log")) {
            // The answer decides only what happens to the log: positive sends it, any other button
            // deletes it. connect() runs in both cases, so startup always continues.
            executeDialog(4, getDialogQuestionArgs("Poprzednia sesja aplikacji zakończyła działanie w sposób nieprawidłowy - czy chcesz "
                    + "wysłać raport BŁĘDU do producenta oprogramowania ?", "Aby wysłać raport musisz posiadać dostęp do internetu", new ParcelableOnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    super.onClick(dialog, which);
                    if(which == DialogInterface.BUTTON_POSITIVE) {
                        sendCrashLog();
                    } else {
                        Utils.deleteFile(getCrashDir() + "crash.log");
                    }
                    connect();
                }
            })); 
        } else {
            // No crash log, so startup goes straight on.
            connect();
        }
    }
    
    private void connect() {
        // With pref_server_pick on, the user chooses a slot in the sheet first. Otherwise the last
        // used slot, default 1, is tested at once.
        if(getPref().getBoolean("pref_server_pick", false)) {
            pickLocalization();
        } else {
            doTest(getApp().getPref().getInt("pref_server_last", 1));
        }
    }
    
    @Override
    protected void initializeComponents() {
        super.initializeComponents();
        
        imgSplash = (ImageView)getControl(R.id.imgSplash);

        txvLocation = (TextView)getControl(R.id.txvSplashLocation);
        vUpdate = getControl(R.id.llSplashUpdate);
        txvVersionOld = (TextView)getControl(R.id.txvSplashVersionOld);
        txvVersionNew = (TextView)getControl(R.id.txvSplashVersionNew);

        // W wąskim ekranie tytuł "Dostępna nowsza wersja aplikacji" zostałby
        // ucięty ("..."). Przy każdym layoucie sprawdzamy, czy pełny tytuł
        // zmieści się w dostępnej szerokości i dobieramy krótszy wariant.
        final TextView txvUpdateTitle = (TextView)getControl(R.id.txvSplashUpdateTitle);
        txvUpdateTitle.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Usable width is the view width minus horizontal padding. For example, a width of
                // 300 px with 16 px padding on each side leaves 268 px, and the long title is used
                // only if it measures at most 268 px.
                int available = txvUpdateTitle.getWidth() - txvUpdateTitle.getPaddingLeft() - txvUpdateTitle.getPaddingRight();
                // Before the first layout the width is zero, so nothing is measured and the
                // layout's own text stays.
                if(available <= 0) return;
                final String title = txvUpdateTitle.getPaint().measureText(UPDATE_TITLE_LONG) <= available
                        ? UPDATE_TITLE_LONG : UPDATE_TITLE_SHORT;
                // setText is skipped when the text already matches. This stops a loop of setText,
                // relayout and listener call.
                if(!title.contentEquals(txvUpdateTitle.getText())) {
                    // The text is changed in a posted runnable, not inside the layout callback
                    // that is still running.
                    txvUpdateTitle.post(new Runnable() {
                        @Override
                        public void run() {
                            txvUpdateTitle.setText(title);
                        }
                    });
                }
            }
        });
        
        vLocationDot = getControl(R.id.vSplashDot);
        updateVersionInfo();
        
        getControl(R.id.btnSplashConnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExtrasClick(R.id.action_connect, 0);
            }
        });
        // The location row opens the picker only in builds where R.bool.production is true.
        if(getResources().getBoolean(R.bool.production)) {
            getControl(R.id.llSplashLocation).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onExtrasClick(R.id.action_pick, 0);
                }
            });
        }
        getControl(R.id.btnSplashUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExtrasClick(R.id.action_update, 0);
            }
        });
        
        // The initial label shows the last used slot with a neutral dot; a probe or test colours
        // it later.
        setLocation(getApp().getPref().getInt("pref_server_last", 1), SERVER_UNKNOWN);

        // Akcje jako okrągłe przyciski (ikona + opis) w jednym rzędzie
        LinearLayout row = (LinearLayout)getControl(R.id.llSplashActions);
        // Clears the row so it holds only the buttons added below.
        row.removeAllViews();
        addCircleAction(row, 941, "Ustawienia", new Runnable() { @Override public void run() { onExtrasClick(R.id.action_settings, 0); } });
        // The returned view is kept so onResponse can badge it when a newer version exists.
        vUpdateAction = addCircleAction(row, 76, "Aktualizuj", new Runnable() { @Override public void run() { onExtrasClick(R.id.action_update, 0); } });
        // Import is added only in production builds that are not DEMO.
        if(getResources().getBoolean(R.bool.production) && !Const.DEMO) {
            addCircleAction(row, 218, "Importuj", new Runnable() { @Override public void run() { onExtrasClick(R.id.action_import, 0); } });
        }
        // The finish button is tinted with the gp_bad colour.
        View finish = addCircleAction(row, 852, "Zakończ", new Runnable() { @Override public void run() { onExtrasClick(R.id.action_finish, 0); } });
        setCircleTint(finish, getColor(R.color.gp_bad));
    }
    
    private void setLocation(int number, int state) {
        if(txvLocation != null) {
            // A slot without a URL shows a "no server configuration" text in place of a name.
            String s = Const.Pref.Server.hasURL(getPref(), number) ? Const.Pref.Server.getName(getPref(), number) : "Brak konfiguracji serwera";
            txvLocation.setText(s);
            // Every label change also sets the state and repaints the main dot, so the two cannot
            // disagree.
            serverState = state;
            setDot(vLocationDot, state);
        }
    }

    private void setDot(View view, int state) {
        if(view != null) {
            // Builds a new GradientDrawable for each call, so no two dots share one drawable.
            int color = state == SERVER_OK ? getColor(R.color.gp_ok)
                    : state == SERVER_ERROR ? getColor(R.color.gp_bad)
                    : getColor(R.color.gp_text3);
            // Wskaźnik statusu = jednolita kropka w kolorze stanu
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(color);
            view.setBackgroundDrawable(dot);
        }
    }

    private int dp(float dp) {
        // Converts dp to pixels with rounding. For example, at density 2.75, 10 dp is 27.5, which
        // rounds to 28 px.
        return Math.round(getResources().getDisplayMetrics().density * dp);
    }

    /**
     * names and numbers are parallel arrays of equal length, as pickLocalization builds them.
     */
    private void showLocationSheet(String[] names, final int[] numbers) {
        final Dialog sheet = new Dialog(this);
        LinearLayout root = createSheet(sheet, R.drawable.gi_ico305, "Wybierz lokalizację");

        // Uses the same "current" rule as refreshDots, so the checked row matches the main label.
        final int current = (pickedLocation > 0) ? pickedLocation : getApp().getPref().getInt("pref_server_last", 1);
        final Map<View, String> dots = new LinkedHashMap<View, String>();
        // The sheet's map is registered for refreshDots while the sheet is open.
        sheetDots = dots;
        sheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                // Clears the field only if it still holds this sheet's map, so a newer sheet's map
                // is not dropped.
                if(sheetDots == dots) sheetDots = null;
            }
        });

        for(int i = 0 ; i < numbers.length ; i ++) {
            final int number = numbers[i];
            // A 1 px divider goes before every row except the first.
            if(i > 0) {
                View divider = new View(this);
                divider.setBackgroundColor(getColor(R.color.gp_line));
                root.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
            }

            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(10), 0, dp(10));

            RadioButton rb = new RadioButton(this);
            rb.setChecked(number == current);
            // The radio button is display only; the whole row takes the click.
            rb.setClickable(false);
            rb.setFocusable(false);
            row.addView(rb);

            LinearLayout texts = new LinearLayout(this);
            texts.setOrientation(LinearLayout.VERTICAL);
            TextView name = new TextView(this);
            name.setText(names[i]);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            name.setTextColor(getColor(R.color.gp_text));
            if(number == current) {
                name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            }
            texts.addView(name);
            final String address = getAddress(number);
            TextView addr = new TextView(this);
            addr.setText(Const.DEMO ? "" : address.replace(":", " : "));
            addr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            addr.setTextColor(getColor(R.color.gp_text3));
            texts.addView(addr);
            row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            View dot = new View(this);
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(dp(10), dp(10));
            dlp.leftMargin = dp(8);
            row.addView(dot, dlp);
            // The current row reuses the known serverState; other rows start neutral until their
            // probe returns.
            setDot(dot, (number == current) ? serverState : SERVER_UNKNOWN);
            dots.put(dot, address);

            // Non-current rows are always probed. The current row is probed only when its state is
            // unknown, and then the main dot is probed too. For example, with current slot 2
            // already OK, slot 2 turns green without a probe while slots 1 and 3 are probed.
            if(number != current || serverState == SERVER_UNKNOWN) {
                checkAddress(address, dot);
                if(number == current) {
                    checkAddress(address, vLocationDot);
                }
            }

            // A pick only dismisses the sheet, remembers the slot and re-probes the main dot. It
            // does not start a connection test; the Connect action later uses pickedLocation.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sheet.dismiss();
                    pickedLocation = number;
                    setLocation(number, SERVER_UNKNOWN);
                    checkAddress(getAddress(number), vLocationDot);
                }
            });
            root.addView(row);
        }

        sheet.show();
    }

    private String getAddress(int number) {
        String url = Const.Pref.Server.getURL(getPref(), number);
        int p = url.indexOf("://");
        return (p >= 0) ? url.substring(p + 3) : url;
    }

    private void checkAddress(final String address, final View dot) {
        // Each probe runs on its own new thread, so network I/O stays off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = new Socket();
                boolean ok = false;
                try {
                    // The last colon splits host and port. For example, "srv.local:8443" gives
                    // host srv.local and port 8443. With no colon, or a colon at index 0, the
                    // whole string is the host and the port is 443.
                    int p = address.lastIndexOf(':');
                    String host = (p > 0) ? address.substring(0, p) : address;
                    int port = (p > 0) ? Integer.parseInt(address.substring(p + 1).trim()) : 443;
                    // Opens a plain TCP connection with a 3000 ms timeout; no data is sent.
                    socket.connect(new InetSocketAddress(host, port), 3000);
                    ok = true;
                } catch(Exception e) {
                    ok = false;
                } finally {
                    // The socket is closed whether or not the connect worked; errors on close are
                    // ignored.
                    try { socket.close(); } catch(Exception e) { }
                }
                final boolean result = ok;
                // setDot touches a view, so the result goes back to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setDot(dot, result ? SERVER_OK : SERVER_ERROR);
                    }
                });
            }
        }).start();
    }

    private void updateVersionInfo() {
        // The server part is added only once the session holds a server version, which onResponse
        // stores after a successful test.
        String server = getSession().getServerVersion();
        ((TextView)getControl(R.id.txvSplashVersion)).setText("GoNet CRM " + getApp().getVersionName()
                + (Utils.isEmpty(server) ? "" : " (serwer " + server + ")"));
    }
    
    private void setServerState(int state) {
        // Always labels the slot in pref_server_last, even when another slot was picked in the
        // sheet.
        setLocation(getApp().getPref().getInt("pref_server_last", 1), state);
    }
    
    private void doTest(int number) {
        // Goes on when the slot has a URL or the build is not DEMO. In a DEMO build with no URL
        // nothing happens.
        if(Const.Pref.Server.hasURL(getPref(), number) || !Const.DEMO) {
            // No URL: asks first about importing from a server. Only if that is declined does it
            // ask about entering settings by hand in the server preferences screen.
            if(!Const.Pref.Server.hasURL(getPref(), number)) {
                executeDialog(4, getDialogQuestionArgs("Brak konfiguracji połączenia!\n\nCzy chcesz zaimportować ustawienia z serwera ?", new ParcelableOnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        super.onClick(dialog, which);
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            removeDialog(4);
                            importSettings();
                        }
                        if(which == DialogInterface.BUTTON_NEGATIVE) {
                            removeDialog(4);
                            executeDialog(4, getDialogQuestionArgs("Brak konfiguracji połączenia!\n\nCzy chcesz wprowadzić ustawienia ręcznie ?", new ParcelableOnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    super.onClick(dialog, which);
                                    if(which == DialogInterface.BUTTON_POSITIVE) {
                                        Intent i = new Intent("screen_pref_server");
                                        i.setClass(ActivitySplash.this, ActivityPreferences.class);
                                        startActivity(i);
                                    }
                                }
                            }));
                        }
                    }
                }));
            } else {
                // A null result means the network check passed; otherwise the error code picks the
                // follow-up dialog.
                ErrorGoNet error = Utils.checkNetwork(this);
                if(error == null) {
                    try {
                        // A malformed slot URL shows an alert and stops here, before any request
                        // is sent.
                        HTTPSUtils.setServerUrl(this, number);
                    } catch(MalformedURLException e) {
                        executeDialog(3, getDialogAlertArgs("Nieprawidłowy podstawowy adres serwera!" + Const.Str.CRLF + e.getMessage()));
                        return;
                    }

                    // Resets the dot to neutral while the test is running; onResponse sets the
                    // final state.
                    setLocation(number, SERVER_UNKNOWN);
                    // Sends the device id, app version, database id and location name. The answer
                    // arrives in onResponse as a ResponseTestConnection.
                    RequestTestConnection request = new RequestTestConnection(Utils.getDeviceId(this), getApp().getVersionName(),
                            Const.Pref.Server.getDBID(getPref()), Const.Pref.Server.getName(getPref(), number));
                    executeRequest(request.setCancellable(true));
                } else {
                    // Codes 2013 and 2014 share the data-preferences prompt, and 2012 opens the
                    // system wireless settings. Other codes show nothing.
                    switch(error.getCode()) {
                    case 2012 :
                        executeDialog(4, getDialogQuestionArgs(error.getMessage() + Const.Str.CRLF2 + "Czy chcesz wyświetlić ustawienia transmisji ?", new ParcelableOnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    super.onClick(dialog, which);
                                    if(which == DialogInterface.BUTTON_POSITIVE) {
                                        startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                                    }
                                }
                            })); 
                        break;
                    case 2013 :
                    case 2014 :
                        executeDialog(4, getDialogQuestionArgs(error.getMessage() + Const.Str.CRLF2 + "Czy chcesz wyświetlić ustawienia transmisji ?", new ParcelableOnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    super.onClick(dialog, which);
                                    if(which == DialogInterface.BUTTON_POSITIVE) {
                                        Intent i = new Intent("screen_pref_data");
                                        i.setClass(ActivitySplash.this, ActivityPreferences.class);
                                        startActivity(i);
                                    }
                                }
                            })); 
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_splash, menu);
        MenuItem item;
        // Only slot 1 decides the layout. If it is configured, Import moves to the overflow and
        // Update is shown when there is room; if not, Import is always shown and Update is hidden
        // in the overflow.
        if(Const.Pref.Server.hasURL(getPref(), 1)) { 
            item = menu.findItem(R.id.action_import);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            item = menu.findItem(R.id.action_update);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else {
            item = menu.findItem(R.id.action_import);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item = menu.findItem(R.id.action_update);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        // DEMO builds remove Import whatever the slot state.
        if(Const.DEMO) {
            item = menu.findItem(R.id.action_import);
            item.setEnabled(false);
            item.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onExtrasClick(int actionID, int from) {
        boolean result;
        
        if(actionID == R.id.action_connect) {
            // Set before doTest, so the update() call from the test response logs in even if a new
            // version is offered.
            connectAnyway = true;
            // Tests the picked slot if there is one; otherwise the last used slot, default 1.
            doTest((pickedLocation > 0) ? pickedLocation : getApp().getPref().getInt("pref_server_last", 1));
            result = true;
        } else if(actionID == R.id.action_pick) {
            pickLocalization();
            result = true;
        } else if(actionID == R.id.action_update) {
            update();
            result = true;
        } else if(actionID == R.id.action_import) {
            importSettings();
            result = true;
        } else {
            // Other actions, settings and finish among them, go to the base class.
            result = super.onExtrasClick(actionID, from);
        }
        
        return result;
    }

    private void importSettings() {
        // The dialog is prefilled with the last host that was entered.
        final String installHost = getPref().getString("pref_server_install_host", "");
        executeDialog(10, getDialogInputTextArgs("Podaj adres serwera\nWcześniej włącz tryb instalacji na serwerze",
                installHost,
                "np: 192.168.1.10:17849",
                InputType.TYPE_CLASS_TEXT,
                0,
                new ParcelableOnClickListener() {
                    @Override
                    public void onSetValue(DialogInterface dialog, Object value, int which) {
                        super.onSetValue(dialog, value, which);
                        // Blank input after trimming gives an alert and closes the input dialog.
                        String host = ((String)value).trim();
                        if(Utils.isEmpty(host)) {
                            removeDialog(10);
                            executeDialog(3, getDialogAlertArgs("Podałeś nieprawidłowy adres serwera!"));
                        } else {
                            getApp().editPref();
                            // The preference stores the value as entered, while the task gets the
                            // trimmed host.
                            getApp().getPrefEditor().putString("pref_server_install_host", (String)value);
                            getApp().commitPref();
                            new ImportSettingsTask().execute(host);
                        }
                    }
                }));
    }
    
    /**
     * doInBackground returns either a Wini or the Exception it caught, so nothing is thrown across
     * threads and onPostExecute branches on the type.
     */
    private class ImportSettingsTask extends AsyncTask<String, Void, Object> {
        @Override
        protected void onPreExecute() {
            executeDialog(0, getDialogWaitArgs(false, "Importowanie ustawień z serwera ..."));
        }
        
        @Override
        protected Object doInBackground(String... params) {
            Object result;
            try {
                Wini ini;
                if(params[0].startsWith("http")) {
                    ini = new Wini(new URL(params[0] + "/config"));
                } else {
                    ini = new Wini(new URL("http://" + params[0] + "/config"));
                }
                result = ini;
            } catch(Exception e) {
                result = e;
            }
            return result;
        }
        
        @Override
        protected void onPostExecute(Object result) {
            // The wait dialog is hidden before either result dialog is shown.
            hideDialog(0);
            if(result instanceof Exception) {
                Exception e = (Exception)result;
                executeDialog(3, getDialogAlertArgs("W czasie importowania ustawień wystąpił błąd:", e.getMessage()));
            } else if(result instanceof Wini) {
                Wini ini = (Wini)result;
                getApp().editPref();
                int locCnt = 0;
                boolean dbId = false;
                // A DBID value is imported only when it is non-empty.
                String dbIdValue = ini.get("DBID", "DBID");
                if(!Utils.isEmpty(dbIdValue)) {
                    dbId = true;
                    Const.Pref.Server.setDBID(getPref(), dbIdValue);
                }
                // Reads slots 1 to 4. A slot counts only when its Name is non-empty, and then its
                // Host and Port are copied as read.
                for(int i = 1 ; i < 5 ; i ++) {
                    String name = ini.get(Const.Pref.Server.INILocalization(i), "Name");
                    if(!Utils.isEmpty(name)) {
                        Const.Pref.Server.setName(getPref(), name, i);
                        String host = ini.get(Const.Pref.Server.INILocalization(i), "Host");
                        Const.Pref.Server.setHost(getPref(), host, i);
                        String port = ini.get(Const.Pref.Server.INILocalization(i), "Port");
                        Const.Pref.Server.setPort(getPref(), port, i);
                        locCnt ++;
                    }
                }
                // One commit after all writes, paired with the editPref above.
                getApp().commitPref();
                // Succeeds if at least one location or the DBID was imported. For example, DBID
                // plus two named slots gives a message for 2 locations, and OK on it starts
                // connect().
                if(locCnt > 0 || dbId) {
                    executeDialog(1, getDialogAlertArgs("Zaimportowano " +
                            (dbId ? "identyfikator bazy danych oraz " : "") +
                            "ustawienia dla " + locCnt + " lokalizacji.", "", new ParcelableOnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            super.onClick(dialog, which);
                            connect();
                        }
                    }));
                } else {
                    executeDialog(3, getDialogAlertArgs("Nie udało się zaimportować ustawień"));
                }
            }
        }
    }

    @Override
    public void onResponse(Response response) {
        // The base class sees the response first; only responses it left unprocessed are handled
        // here.
        super.onResponse(response);
        
        if(!response.isProcessed()) {
            if(response.getRequest() instanceof RequestTestConnection) {
                // The state is applied to the slot in pref_server_last.
                setServerState(response.isOK() ? SERVER_OK : SERVER_ERROR);
                if(response.isOK()) {
                    ResponseTestConnection rp = (ResponseTestConnection)response;

                    // wersja serwera
                    String serverVersion = rp.getValue().optString("serverVersion", "");
                    if(!Utils.isEmpty(serverVersion)) {
                        getSession().setServerVersion(serverVersion);
                        updateVersionInfo();
                    }

                    // update widoczny tylko gdy jest nowa wersja
                    String newVersion = rp.getString("version", "");
                    // The update panel is shown only when the server sends a non-empty version,
                    // and the button badge follows the same rule.
                    vUpdate.setVisibility(Utils.isEmpty(newVersion) ? View.GONE : View.VISIBLE);
                    txvVersionOld.setText(getApp().getVersionName());
                    txvVersionNew.setText(newVersion);
                    setCircleBadge(vUpdateAction, !Utils.isEmpty(newVersion));

                    // A positive flushCache value is passed to all three caches, and then a quiet
                    // request reports the flush to the server.
                    int flushCache = rp.getInt("flushCache", 0);
                    if(flushCache > 0) {
                        ResponseCache.flushCache(flushCache);
                        ResponseDBCache.flushCache(flushCache);
                        ParamsCache.flushCache(flushCache);
                        executeRequest(new RequestCacheFlushed(Utils.getDeviceId(this)).asQuiet());
                    }
                    
                    // Hands the server's "correct" flag and the offered version to update(), which
                    // chooses between login, profiles, a prompt or a block.
                    update(rp.getBoolean("correct", false), rp.getString("version", ""));
                } else {
                    // Error codes below 2001 go to the generic error handling. Codes of 2001 and
                    // above open the location picker so another server can be chosen.
                    if(response.getErrorCode() < 2001) {
                        processResponseError(response);
                    } else {
                        pickLocalization();
                    }
                }
            }
        }
    }
    
    private int getLocalizationCount() {
        int result = 0;
        // Counts the configured slots, which are numbered 1 to 4.
        for(int i = 1 ; i < 5 ; i ++) {
            if(Const.Pref.Server.hasURL(getPref(), i)) {
                result ++;
            }
        }
        return result;
    }
    
    private void pickLocalization() {
        // Counts first so the arrays match exactly, then fills them in slot order. For example,
        // with slots 1 and 3 configured, numbers is [1, 3].
        int cnt = getLocalizationCount();
        String[] localizations = new String[cnt];
        int[] locNumbers = new int[cnt];
        int j = 0;
        for(int i = 1 ; i < 5 ; i ++) {
            if(Const.Pref.Server.hasURL(getPref(), i)) {
                localizations[j] = Const.Pref.Server.getName(getPref(), i);
                locNumbers[j] = i;
                j ++;
            }
        }
        
        // With no configured slot, it offers to open the server preferences screen in place of the
        // sheet.
        if(cnt > 0) {
            showLocationSheet(localizations, locNumbers);
        } else {
            executeDialog(4, getDialogQuestionArgs("Brak konfiguracji połączenia z serwerem!" + Const.Str.CRLF2
                    + "Czy chcesz wyświetlić ustawienia połączenia ?", new ParcelableOnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            super.onClick(dialog, which);
                            if(which == DialogInterface.BUTTON_POSITIVE) {
                                Intent i = new Intent("screen_pref_server");
                                i.setClass(ActivitySplash.this, ActivityPreferences.class);
                                startActivity(i);
                            }
                        }
                    })); 
        }
    }

    private void update(boolean canContinue, String version) {
        // First successful test after a user switch: the flag is cleared so this branch runs only
        // once, and profiles are requested instead of a login.
        if(canContinue && afterSwitch) {
            afterSwitch = false;
            executeRequest(new RequestGetProfiles().setCancellable(true));
        } else if(canContinue) {
            // No newer version means login at once.
            if(Utils.isEmpty(version)) {
                doLogin(true);
            } else {
                // With a newer version: Connect logs in anyway. If there is no update panel, a
                // dialog offers the update. When the panel exists nothing happens here; the panel
                // and its buttons are left to the user.
                if(connectAnyway) {
                    doLogin(true);
                } else if(vUpdate == null) {
                    executeDialog(4, getDialogQuestionArgs("Dostępna jest nowa (" + version + ") wersja aplikacji, czy chcesz dokonać aktualizacji ?",
                            "Aktualizacja aplikacji do najnowszej wersji jest zalecana", new ParcelableOnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            super.onClick(dialog, which);
                            if(which == DialogInterface.BUTTON_POSITIVE) {
                                update();
                            } else {
                                doLogin(true);
                            }
                        }
                    })); 
                }
            }
        } else {
            // canContinue is false: without a version on offer only an alert is shown; with one,
            // the user must update or the activity finishes.
            if(Utils.isEmpty(version)) {
                executeDialog(3, getDialogAlertArgs("Twoja wersja aplikacji (" + getApp().getVersionName() + ") jest nieaktualna.",
                    "Skontaktuj się z administratorem systemu."));
            } else {
                executeDialog(4, getDialogQuestionArgs("Twoja wersja aplikacji (" + getApp().getVersionName() + ") jest nieaktualna. Dostępna jest nowa wersja aplikacji (" + version + "), czy chcesz dokonać aktualizacji ?",
                        "Aktualizacja jest konieczna aby praca z systemem była możliwa.", new ParcelableOnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        super.onClick(dialog, which);
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            update();
                        } else {
                            finish();
                        }
                    }
                })); 
            }
        }
    }
    
    private void update() {
        // Passed to both permission checks so that update() can be entered again after the user
        // answers.
        Runnable again = new Runnable() {
            @Override
            public void run() {
                update();
            }
        };
        // Both storage permissions must pass, checked read first, before the APK is requested.
        if(checkPermission("android.permission.READ_EXTERNAL_STORAGE",
                "Dostęp do plików jest potrzebny do pobrania aktualizacji.", again)
                && checkPermission("android.permission.WRITE_EXTERNAL_STORAGE",
                "Dostęp do plików jest potrzebny do pobrania aktualizacji.", again)) {
            // Sends the device id, database id and current version. The response goes to the
            // callback below, not to onResponse.
            Request request = new RequestGetApk(Utils.getDeviceId(this), Const.Pref.Server.getDBID(getPref()), getApp().getVersionName());
            request.setCancellable(true);
            request.setOnResponseCallback(new OnResponseCallback() {
                @Override
                @SuppressLint("NewApi")
                public void onResponse(Response response) {
                    if(response.isOK()) {
                        ResponseGetApk rp = (ResponseGetApk)response;
                        // The APK is saved under getExternalFilesDir(), and its path is kept for
                        // the installer and for failure messages.
                        if(rp.saveToFile(getExternalFilesDir())) {
                            updateApkFile = rp.getSavedFile();
                            // Najpierw instalator systemowy; gdy się nie uda - PackageInstaller
                            if(!installApkBySystem()) {
                                PackageInstaller.Session session = null;
                                try {
                                    PackageInstaller pi = getPackageManager().getPackageInstaller();

                                    // Fallback path: a full-install session with the whole APK
                                    // written as one entry named "package", length -1 meaning
                                    // unknown.
                                    PackageInstaller.SessionParams params =
                                            new PackageInstaller.SessionParams(
                                                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                                    
                                    int sessionId = pi.createSession(params);
                                    session = pi.openSession(sessionId);

                                    OutputStream packageInSession = session.openWrite("package", 0, -1);
                                    try {
                                        // Reads the entire APK into memory and writes it in one
                                        // call; fsync runs before the stream is closed.
                                        byte[] apkBytes = Utils.readFileAsBytes(rp.getSavedFile());
                                        packageInSession.write(apkBytes);
                                        session.fsync(packageInSession);
                                    } finally {
                                        packageInSession.close();
                                    }

                                    Context context = ActivitySplash.this;
                                    // The installer reports status by starting this activity with
                                    // PACKAGE_INSTALLED_ACTION, which onNewIntent handles.
                                    Intent intent = new Intent(context, ActivitySplash.class);
                                    intent.setAction(PACKAGE_INSTALLED_ACTION);
                                    PendingIntent pendingIntent
                                            = PendingIntent.getActivity(context, 0, intent, 0);
                                    IntentSender statusReceiver = pendingIntent.getIntentSender();

                                    session.commit(statusReceiver);
                                } catch (IOException e) {
                                    // An I/O failure abandons the session and shows the failure
                                    // dialog with STATUS_FAILURE.
                                    if(session != null) session.abandon();
                                    showUpdateFailed(PackageInstaller.STATUS_FAILURE, e.getMessage());
                                } catch (RuntimeException e) {
                                    // Runtime errors also abandon the session, then are rethrown.
                                    if(session != null) session.abandon();
                                    throw e;
                                } finally {
                                    // The session handle is closed on every path, after commit or
                                    // after abandon.
                                    if(session != null) session.close();
                                }
                            }
                        } else {
                            // The download worked but saving failed; the alert names the target
                            // directory.
                            executeDialog(3, getDialogAlertArgs("Nie udało się zapisać pobranego pliku do: \"" + getExternalFilesDir() + "\""));
                        }
                    } else {
                        processResponseError(response);
                    }
                }
            });
            executeRequest(request);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        final Bundle extras = intent.getExtras();
        // Only installer status intents are handled; any other new intent is ignored.
        if(PACKAGE_INSTALLED_ACTION.equals(intent.getAction())) {
            int status = extras.getInt(PackageInstaller.EXTRA_STATUS);
            String message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
            switch (status) {
                case PackageInstaller.STATUS_PENDING_USER_ACTION : {
                    // Wymagane zatwierdzenie przez użytkownika - prosimy o nie
                    Intent confirmIntent = (Intent) extras.get(Intent.EXTRA_INTENT);
                    startActivity(confirmIntent);
                    break;
                }
                case PackageInstaller.STATUS_SUCCESS : {
                    Toast.makeText(this, "Aktualizacja zainstalowana.", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Plain failure statuses all lead to the same failure dialog.
                case PackageInstaller.STATUS_FAILURE
                        : case PackageInstaller.STATUS_FAILURE_INVALID
                        : case PackageInstaller.STATUS_FAILURE_CONFLICT
                        : case PackageInstaller.STATUS_FAILURE_STORAGE
                        : case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE : {
                    showUpdateFailed(status, message);
                    break;
                }
                case PackageInstaller.STATUS_FAILURE_BLOCKED
                        : case PackageInstaller.STATUS_FAILURE_ABORTED : {
                    // BLOCKED, or ABORTED with a self-update message, is logged and explained in
                    // the failure dialog; any other abort shows only a short toast.
                    if(isSelfUpdateBlocked(status, message)) {
                        Log.logError(this, "Samoaktualizacja zablokowana: " + message);
                        showUpdateFailed(status, message);
                        break;
                    }
                    Toast.makeText(this, "Aktualizacja anulowana.", Toast.LENGTH_SHORT).show();
                    break;
                }
                default: {
                    showUpdateFailed(status, message);
                    break;
                }
            }
        }
    }

    // Rozpoznanie blokady samoaktualizacji po statusie lub treści komunikatu
    private static boolean isSelfUpdateBlocked(int status, String message) {
        // BLOCKED always counts. Otherwise the lowercase message is searched; for example, ABORTED
        // with "Self update not allowed" matches "self update" and returns true.
        if(status == PackageInstaller.STATUS_FAILURE_BLOCKED) return true;
        if(message == null) return false;
        String m = message.toLowerCase(Locale.US);
        return m.contains("self update") || m.contains("unknown source");
    }

    // Przekazuje pobrany plik APK aktualizacji do instalatora systemu.
    // Zwraca true gdy instalator został uruchomiony.
    private boolean installApkBySystem() {
        // A missing file returns false, so the caller tries the PackageInstaller session.
        if(updateApkFile == null || !Utils.fileExists(updateApkFile)) return false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // ACTION_VIEW with the APK MIME type and a URI from getFileUri, plus read permission,
            // so the receiving app can open the file.
            intent.setDataAndType(getFileUri(this, new File(updateApkFile)), APK_MIME);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // If no activity handles the intent, it returns false and the caller falls back to the
            // session.
            if(intent.resolveActivity(getPackageManager()) == null) return false;
            // Jeśli jest dostępny, wskazujemy wprost instalator będący aplikacją systemową
            ComponentName installer = findSystemInstaller(intent);
            // When no system installer is found, the component stays unset and the system resolves
            // the intent.
            if(installer != null) {
                intent.setComponent(installer);
            }
            startActivity(intent);
            return true;
        } catch(Exception e) {
            // Any exception is logged and reported as false, which sends the caller to the session
            // fallback.
            Log.logError(this, "Błąd przekazania aktualizacji do instalatora systemu: " + e.getMessage());
            return false;
        }
    }

    // Szuka aplikacji systemowej obsługującej instalację plików APK
    private ComponentName findSystemInstaller(Intent intent) {
        List<ResolveInfo> list =
                getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if(list == null) return null;
        // Returns the first match whose application has FLAG_SYSTEM, in list order; null if none
        // has it.
        for(int i = 0 ; i < list.size() ; i ++) {
            ActivityInfo ai = list.get(i).activityInfo;
            if(ai != null && ai.applicationInfo != null
                    && (ai.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return new ComponentName(ai.packageName, ai.name);
            }
        }
        return null;
    }

    private void showUpdateFailed(int status, String message) {
        String text = "Nie udało się zainstalować aktualizacji."
                + Const.Str.CRLF + Const.Str.CRLF
                + "Spróbuj ponownie przyciskiem \"Aktualizuj\". Jeśli błąd się powtórzy, zainstaluj aktualizację ręcznie";
        // If the downloaded file still exists, the text gives its path for a manual install;
        // otherwise it gives download instructions.
        if(updateApkFile != null && Utils.fileExists(updateApkFile)) {
            // Plik APK jest już pobrany - prowadzimy do ręcznej instalacji
            // przez menedżer plików.
            text = text + " - otwórz w menedżerze plików plik:" + Const.Str.CRLF + updateApkFile;
        } else {
            text = text + " - pobierz plik GoNetDroid.apk ze strony crm-vendor.example i otwórz go.";
        }
        // A blocked self-update adds a note about a device security setting that can also block
        // it.
        if(isSelfUpdateBlocked(status, message)) {
            text = text + Const.Str.CRLF + Const.Str.CRLF
                    + "Na telefonach Samsung aktualizację blokuje też „Automatyczna "
                    + "blokada” (Ustawienia > Zabezpieczenia i prywatność).";
        }
        // The detail line shows the status and any message. For example, status 1 with a null
        // message gives "Kod 1".
        executeDialog(3, getDialogAlertArgs(text,
                "Kod " + status + (message != null ? ": " + message : "")));
    }

    @Override
    protected void onDestroy() {
        // Resets the app only when the activity is really finishing and no user is logged in (id
        // of 0 or less). Destruction for recreation keeps state.
        if(isFinishing() && getSession().getId() <= 0) {
            getApp().reset();
        }
        super.onDestroy();
    }
}
