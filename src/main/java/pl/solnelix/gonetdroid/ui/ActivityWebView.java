/*
 * Shows one page in a WebView. The page URL and optional title, subtitle, icon and source action
 * come from the starting intent. Two inner clients decide which links stay in the view and replace
 * JS alert, confirm and geolocation prompts with native dialogs and permissions. A local file page
 * can list the tables it depends on in a meta tag. On resume, if TableChanges reports a change
 * since the page was loaded, the source action is rerun in place. The returned data file is
 * patched into the page through GP.staticUpdate, with a fallback to a plain rerun or a
 * cache-busting reload. Static helpers mark, find, label and close "window" tasks by a gonetwindow
 * URI built from the page URL.
 */
package pl.solnelix.gonetdroid.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.GoNetURL;
import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.TableChanges;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.requests.RequestRunUserAction;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;

public class ActivityWebView extends BaseActivity {

    /**
     * Scheme of the intent data URI that marks a task as a window; windowUri builds such URIs, and
     * findWindowTask and setWindowLabel compare against this scheme.
     */
    private static final String WINDOW_SCHEME = "gonetwindow";

    /**
     * Answers the page's geolocation requests from the runtime permission, shows AlertDialogs for
     * JS alert and confirm, and copies the page title into the action bar and the task label.
     */
    public class GeoWebChromeClient extends WebChromeClient {

        /**
         * Kept per client instance, so repeated location requests from the page open the settings
         * dialog at most once.
         */
        private boolean geoSettingsShown = false;

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            // When fine location is already granted, the origin is allowed at once; otherwise
            // requestPermissionOnce gets three runnables: the first grants, and the other two
            // deny, with the third also showing the settings dialog once.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // The last argument (retain) is false, so WebView does not store the decision, and
                // the next request from the page reaches this method again.
                callback.invoke(origin, true, false);
            } else {
                requestPermissionOnce(Manifest.permission.ACCESS_FINE_LOCATION,
                        new Runnable() {
                            @Override
                            public void run() {
                                callback.invoke(origin, true, false);
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                callback.invoke(origin, false, false);
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                callback.invoke(origin, false, false);
                                if (!geoSettingsShown) {
                                    geoSettingsShown = true;
                                    showPermissionSettingsDialog(
                                            "Mapa potrzebuje lokalizacji, żeby pokazać, gdzie jesteś.");
                                }
                            }
                        });
            }
        }

        /**
         * Returning true tells WebView the dialog is handled here. The JsResult is confirmed both
         * by OK and by cancelling the dialog, so the page's script never stays blocked.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(ActivityWebView.this).setTitle(R.string.app_name)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            result.confirm();
                        }
                    }).show();
            return true;
        }
        /**
         * OK confirms (confirm() returns true in the page); the Cancel button and dismissing the
         * dialog both cancel, so the script sees false.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(ActivityWebView.this).setTitle(R.string.app_name)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            result.cancel();
                        }
                    }).show();
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String htmltitle) {
            super.onReceivedTitle(view, htmltitle);

            // hideDemoAddress is applied before the title is shown anywhere. The page title is
            // used only when the intent gave no title of its own, so an explicit title always
            // wins.
            htmltitle = Const.Pref.Server.hideDemoAddress(htmltitle);

            if (getActionBar() != null && title.isEmpty())
                getActionBar().setTitle(htmltitle);

            // tytuł strony jako etykieta okna/karty, gdy nie podano własnego tytułu
            if (title.isEmpty())
                setWindowLabel(htmltitle);
        }
    }

    /**
     * Decides per navigation whether the WebView loads the URL itself (false) or the app handles
     * it (true).
     */
    public class GoNetWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean ret = false;
            if (url != null) {
                // URLs accepted by GoNetURL are passed to GoNetURL.Parse and never loaded in the
                // view.
                if (GoNetURL.IsValid(url)) {
                    GoNetURL.Parse(ActivityWebView.this, url);
                    ret = true;
                } else {
                    Uri uri = Uri.parse(url);
                    String schema = uri.getScheme();
                    // A missing scheme becomes an empty string. It matches none of the in-view
                    // schemes, so such a URL falls into the external-intent branch.
                    if (schema == null) schema = "";
                    else schema = schema.toLowerCase(Utils.getLocale());

                    /*
                     * lokalne schematy zostają w WebView; http(s) tylko wtedy, gdy
                     * nawigujemy ze zwykłej strony WWW - reszta idzie do zewnętrznej aplikacji
                     */
                    if (schema.equals("file") || schema.equals("about")
                            || schema.equals("data") || schema.equals("blob")
                            || schema.equals("javascript")
                            || ((schema.equals("http") || schema.equals("https"))
                            && isWebPage(view.getUrl()))) {
                        ret = false;
                    } else {
                        ret = true;
                        try {
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                            // CATEGORY_BROWSABLE limits the match to activities that declare they
                            // can be opened from links.
                            intent.addCategory(android.content.Intent.CATEGORY_BROWSABLE);
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // Even when no app matches, ret stays true, so the WebView does not
                            // try to load the unknown scheme itself.
                            getApp().toastLong("Brak aplikacji do otwarcia linku:\n" + url);
                        } catch (Exception e) {
                            getApp().toastLong("Nie udało się otworzyć linku:\n" + url + "\n" + e.getMessage());
                        }
                    }
                }
            }
            return ret;
        }

        /**
         * Tests the view's current URL case-insensitively. A null URL, meaning nothing has loaded
         * yet, counts as a web page, so http(s) links load inline.
         */
        private boolean isWebPage(String url) {
            boolean ret = true;
            if (url != null) {
                url = url.toLowerCase(Utils.getLocale());
                ret = url.startsWith("http://") || url.startsWith("https://");
            }
            return ret;
        }
    }

    /**
     * Set only in onCreate and never updated by in-view navigation. Every file read (meta tag,
     * static block, dark marker) and the same-address check in startWebViewActivity use this
     * original URL, without the look parameters.
     */
    private String url;
    private String title = "";
    private String subTitle = "";
    /**
     * 0 means no icon; onCreate only sets a bar icon when the value is greater than 0.
     */
    private int ico = 0;
    private boolean hideTitleBar = false;
    private WebView webView;
    /**
     * Toggled by the full-screen menu item and by the first back press, which only leaves full
     * screen.
     */
    private boolean fullScreen = false;
    // źródło odświeżenia dashboardu: akcja, rekordy i jej parametry;
    // null dla innych źródeł
    private Action sourceAction;
    private int[] sourceRecordsId;
    /**
     * JSON text, parsed again on every reload; parse errors are ignored.
     */
    private String sourceParams;

    // odświeżanie dashboardu po zmianach kartotek – patrz TableChanges.
    // Strona deklaruje, od których kartotek zależy (meta gonet-refresh-tables).
    private static final Pattern REFRESH_META = Pattern.compile(
            "<meta name=\"gonet-refresh-tables\" content=\"([0-9,]+)\"");
    // rozszerzenie pliku z danymi do odświeżenia
    private static final String DATA_EXT = ".gpdata.json";
    // blok <script id="gp-static"> i jego podpis
    private static final String STATIC_BLOCK = "<script type=\"application/json\" id=\"gp-static\">";
    /**
     * Takes the first "sig" string field. It allows no whitespace around the colon and no escaped
     * quotes inside the value.
     */
    private static final Pattern STATIC_SIG = Pattern.compile("\"sig\":\"([^\"]*)\"");
    private static final String DATA_SIG_PARAM = "GP_DATA_SIG";
    /**
     * null means the page declared no tables and is never refreshed automatically.
     */
    private int[] refreshTables;
    // seria zmian widoczna w ostatnio załadowanych danych
    private long loadedSeq = 0;
    // czas ostatniego reloada
    private long reloadingAt = 0;
    /**
     * 200000 ms is 200 s. A reload at t=0 blocks another at t=150000, while one at t=200000 goes
     * through, unless the first has completed and reset reloadingAt.
     */
    private static final long RELOAD_LIMIT_MS = 200000; // minimalny odstęp między przeładunkami

    @SuppressLint("InlinedApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        // odbierz dane przekazane przez Intent

        Intent intent = getIntent();
        // getExtras() is used directly, so the intent must carry extras. The URL itself may be
        // missing; withLook and the file readers return early on null.
        url = intent.getExtras().getString("pl.solnelix.gonetdroid.URL");
        title = intent.getExtras().getString("pl.solnelix.gonetdroid.TITLE", "");
        subTitle = intent.getExtras().getString("pl.solnelix.gonetdroid.SUBTITLE", "");
        ico = intent.getExtras().getInt("pl.solnelix.gonetdroid.ICO", 0);
        hideTitleBar = intent.getExtras().getBoolean("pl.solnelix.gonetdroid.HIDETITLEBAR", false);
        // źródło (opcjonalne) do odświeżenia dashboardu
        sourceAction = intent.getParcelableExtra("pl.solnelix.gonetdroid.SOURCEACTION");
        sourceRecordsId = intent.getIntArrayExtra("pl.solnelix.gonetdroid.SOURCERECORDSID");
        sourceParams = intent.getStringExtra("pl.solnelix.gonetdroid.SOURCEPARAMS");

        // Loads the page, so the url field must already be set at this point.
        initializeComponents();

        // titles on action bar

        if (!title.isEmpty()) setTitle(title);
        if (getActionBar() != null) {
            if (!subTitle.isEmpty()) getActionBar().setSubtitle(subTitle);
            if (ico > 0) setBarIcon(IcoHelper.getIcoResId(ico));
            if (hideTitleBar) getActionBar().hide();
        }

        // An empty title is ignored by setWindowLabel; the page title labels the task once it
        // arrives.
        setWindowLabel(title);
    }

    /*
     * URI identyfikujący okno: ten sam url = ten sam URI.
     */
    public static Uri windowUri(String url) {
        // The whole page URL is the scheme-specific part, so two calls with the same url give
        // equal Uris, which is how closeWindow finds the task.
        return Uri.fromParts(WINDOW_SCHEME, url, null);
    }

    /*
     * Czy ta aktywność jest korzeniem zadania-okna (zadania o URI gonetwindow).
     */
    public static boolean isWindowTask(Activity a) {
        // Matches by the activity's own task id, and only among tasks whose base intent carries a
        // gonetwindow URI.
        return findWindowTask(a, a.getTaskId(), null) != null;
    }

    /*
     * Domknij okno: zamyka zadanie-okno o podanym URI wraz z jego aktywnościami.
     */
    public static void closeWindow(Activity a, Uri data) {
        // A taskId of -1 makes findWindowTask match by URI. The first matching task is finished
        // with all its activities; nothing happens when none matches.
        ActivityManager.AppTask task = findWindowTask(a, -1, data);
        if (task != null) task.finishAndRemoveTask();
    }

    // szuka zadania-okna (AppTask) bieżącej aplikacji po id zadania (>= 0) albo po URI
    private static ActivityManager.AppTask findWindowTask(Activity a, int taskId, Uri data) {
        ActivityManager am = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return null;
        // Tasks without intent data, or with another scheme, are skipped. A taskId of 0 or more
        // compares task ids; otherwise the base intent URI must equal data. The first match is
        // returned.
        for (ActivityManager.AppTask t : am.getAppTasks()) {
            try {
                ActivityManager.RecentTaskInfo info = t.getTaskInfo();
                Uri td = info.baseIntent != null ? info.baseIntent.getData() : null;
                if (td == null || !WINDOW_SCHEME.equals(td.getScheme())) continue;
                if (taskId >= 0 ? info.id == taskId : td.equals(data)) return t;
            } catch (IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    /*
     * Nazwa karty = nazwa okna (opis zadania). Tylko dla zadań-okien (URI gonetwindow)
     * i gdy etykieta nie jest pusta.
     */
    private void setWindowLabel(String label) {
        // Only this activity's own intent data counts. Activities not started as a window never
        // change the task description.
        Uri d = getIntent().getData();
        if (d != null && WINDOW_SCHEME.equals(d.getScheme())
                && label != null && !label.isEmpty())
            setTaskDescription(new ActivityManager.TaskDescription(label));
    }

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void initializeComponents() {
        super.initializeComponents();

        // get web view

        webView = (WebView) getControl(R.id.webView);
        // Without a WebView in the layout, nothing is loaded and canReload stays false, so all
        // reload paths are off.
        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setGeolocationEnabled(true);
            // DOM storage = localStorage/sessionStorage
            webView.getSettings().setDomStorageEnabled(true);

            // Both clients are set before loadUrl, so the very first navigation already goes
            // through them.
            webView.setWebChromeClient(new GeoWebChromeClient());
            webView.setWebViewClient(new GoNetWebViewClient());

            /*
             * Po zmianie rozmiaru widoku wymuś ponowne zastosowanie insetów okna.
             */
            webView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Only a change in width or height counts, not a move. The post runs after the
                    // current layout pass, and then the current root insets are applied again.
                    if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                WindowInsets insets = webView.getRootWindowInsets();
                                if (insets != null) webView.dispatchApplyWindowInsets(insets);
                            }
                        });
                }
            });

            // Runs before loadUrl, so the dark background is set before the first paint.
            applyForceDark();

            webView.loadUrl(withLook(url));
            // Records the tables and sequence when the load starts, not when it ends, because
            // loadUrl returns before the page has loaded.
            pageLoaded();
        }
    }

    /*
     * Wymuszenie ciemnego WebView (Android 10+, ciemny motyw) dla stron lokalnych (file://),
     * których treść zaczyna się znacznikiem <!-- gonet-force-dark -->: ustawia tło gp_bg
     * i przez refleksję wywołuje WebSettings.setForceDark(2).
     */
    private void applyForceDark() {
        // Returns early unless night mode is on, the API level is 29 or higher, and the URL is a
        // local file.
        boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        if (!dark || Build.VERSION.SDK_INT < 29 || url == null || !url.startsWith("file://")) return;
        FileInputStream in = null;
        try {
            in = new FileInputStream(url.substring("file://".length()));
            byte[] buf = new byte[64];
            int n = in.read(buf);
            // The marker must be at the very start of the file, within the first 64 bytes, with
            // nothing before it.
            if (n <= 0 || !new String(buf, 0, n, "UTF-8")
                    .startsWith("<!-- gonet-force-dark -->")) return; // nie opt-in
            // The background is set before the reflective call. If the method lookup then fails,
            // the exception is caught and the background stays while force-dark is not applied.
            webView.setBackgroundColor(getColor(R.color.gp_bg));
            Method m = WebSettings.class.getMethod("setForceDark", int.class);
            m.invoke(webView.getSettings(), 2); // FORCE_DARK_ON
        } catch (Exception e) {
            // brak pliku lub metody - widok zostaje bez wymuszenia
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
        }
    }

    // Dopina ?gp_theme=<motyw>&gp_dark=<1|0> do lokalnego URL-a bez parametrów
    private String withLook(String u) {
        if (u == null || !u.startsWith("file://")) return u; // zewnętrzne (http(s)://) – nie ruszaj
        // A URL that already has a query gets no look parameters at all.
        if (u.indexOf('?') >= 0) return u; // już ma parametry
        boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        return u + "?gp_theme=" + android.net.Uri.encode(getLookTheme(this))
                + "&gp_dark=" + (dark ? "1" : "0");
    }

    // po załadowaniu (pierwszym lub reloadzie) zapamiętaj, jaką serią danych widok
    // jest zasilony – od niej liczona jest zmiana do odświeżenia przy powrocie
    private void pageLoaded() {
        // Reads the meta tag again each time, since a reload can bring a rewritten file with a
        // different table list.
        refreshTables = readRefreshTables(url);
        loadedSeq = TableChanges.current();
    }

    // czyta z pliku widoku identyfikatory kartotek, od których zależy strona.
    // Strony bez metadanych (null) nie są odświeżane po zmianach.
    private static int[] readRefreshTables(String url) {
        // Only the first 4096 bytes of the first read are searched, so the meta tag must appear
        // near the top. Any read or parse failure gives null, meaning no automatic refresh.
        if (url == null || !url.startsWith("file://")) return null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(url.substring("file://".length()));
            byte[] buf = new byte[4096];
            int n = in.read(buf);
            if (n <= 0) return null;
            Matcher m = REFRESH_META.matcher(new String(buf, 0, n, "UTF-8"));
            if (!m.find()) return null;
            String[] parts = m.group(1).split(",");
            int[] ret = new int[parts.length];
            for (int i = 0; i < parts.length; i++)
                ret[i] = Utils.strToIntDef(parts[i], -1);
            return ret;
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    protected void onResume() {
        // Also runs right after onCreate, but pageLoaded has just stored the current sequence, so
        // a change is reported only if tables changed in between.
        super.onResume();
        // kartotki, od których zależy strona, zmieniły się od załadowania - odśwież
        if (refreshTables != null && TableChanges.changedSince(refreshTables, loadedSeq))
            reloadDashboard();
    }

    // okno ma skąd odświeżyć dane (akcja źródłowa)
    private boolean canReload() {
        // True only when there is a source action to rerun and a view to show the result.
        return sourceAction != null && webView != null;
    }

    private void reloadDashboard() {
        // The menu item and onResume always send the static block's signature.
        reloadDashboard(true);
    }

    private void reloadDashboard(boolean resendSig) {
        // Throttled: within RELOAD_LIMIT_MS of the last start, the call returns without doing
        // anything.
        if (!canReload() || System.currentTimeMillis() - reloadingAt < RELOAD_LIMIT_MS)
            return;
        reloadingAt = System.currentTimeMillis();
        // Moved forward before the request finishes. Changes made while it runs are still newer
        // than loadedSeq and trigger the next resume.
        loadedSeq = TableChanges.current(); // przyszłe odświeżenia liczone od teraz
        JSONObject actionParams = null;
        if (sourceParams != null) try { actionParams = new JSONObject(sourceParams); } catch (Exception ignored) {}
        // podpis aktualnie załadowanego bloku statycznego przekazywany w parametrach akcji
        String sig = resendSig ? readStaticSig(url) : null;
        if (sig != null && sig.length() > 0) {
            if (actionParams == null) actionParams = new JSONObject();
            try { actionParams.put(DATA_SIG_PARAM, sig); } catch (Exception ignored) {}
        }
        // wykonanie "w miejscu" - wynik odświeża ten sam widok
        RequestRunUserAction req = new RequestRunUserAction(
                sourceAction, sourceRecordsId, actionParams).setReloadInPlace(true);
        req.setTaskId(Const.Tasks.USERACTION);
        req.setCancellable(true);
        executeRequest(req);
    }

    @Override
    protected void onTaskComplete(Response response) {
        super.onTaskComplete(response);
        // Only completed in-place RequestRunUserAction requests clear the throttle; all other
        // responses are left to the base class.
        if (response == null || !(response.getRequest() instanceof RequestRunUserAction)
                || !((RequestRunUserAction) response.getRequest()).isReloadInPlace())
            return;
        reloadingAt = 0;
    }

    @Override
    public void startWebViewActivity(String url, String title, String subTitle, int ico,
                                     boolean hideTitleBar, boolean forceNewWindow) {
        // The same URL as the shown page counts as a refresh of this window: the content is
        // patched in place instead of opening a new activity.
        if (webView != null && url != null && url.equals(this.url)) {
            // ten sam adres = odświeżenie tej samej zawartości: patch danych w miejscu,
            // a gdy się nie uda – reload z cache-busterem
            if (binarySource != null) {
                // The base class's binarySource becomes the new source for later reloads and is
                // then cleared together with binarySourceFile.
                sourceAction = binarySource.getAction();
                sourceRecordsId = binarySource.getRecordsId();
                sourceParams = binarySource.actionParams() != null ? binarySource.actionParams().toString() : null;
            }
            binarySource = null;
            binarySourceFile = null;
            final String reloadUrl = url;
            // The static block is read from the freshly written file. If it is missing or the page
            // rejects it, the page reloads with look parameters, a timestamp query r=<millis> to
            // bypass the cache, and the #gp-reload fragment.
            applyStaticData(readStaticBlock(url), new Runnable() {
                @Override
                public void run() {
                    // patch nie poszedł -> reload z cache-busterem
                    String u = withLook(reloadUrl);
                    webView.loadUrl(u + (u.indexOf('?') >= 0 ? "&" : "?") + "r="
                            + System.currentTimeMillis() + "#gp-reload");
                }
            });
            // Runs at once, without waiting for the asynchronous patch result.
            pageLoaded();
            return;
        }
        super.startWebViewActivity(url, title, subTitle, ico, hideTitleBar, forceNewWindow);
    }

    @Override
    public void processBinaryResponse(String fileName, int fileActions, String title, String subTitle, int ico) {
        // Only data files are intercepted here, and only while a WebView exists. The file is read
        // into memory, then deleted before the patch result is known.
        if (webView != null && fileName != null && fileName.endsWith(DATA_EXT)) {
            // plik z danymi do odświeżenia - wgraj je do otwartej strony i usuń plik
            binarySource = null;
            binarySourceFile = null;
            String json = Utils.readFileAsString(fileName);
            new File(fileName).delete();
            applyStaticData(json, new Runnable() {
                @Override
                public void run() {
                    // patch nie poszedł -> ponowne wykonanie akcji bez podpisu
                    reloadingAt = 0;
                    // reloadingAt is cleared first, because otherwise the throttle from the
                    // current reload would block this rerun.
                    reloadDashboard(false);
                }
            });
            return;
        }
        super.processBinaryResponse(fileName, fileActions, title, subTitle, ico);
    }

    /*
     * Wgraj dane statyczne do otwartej strony przez GP.staticUpdate, bez przeładunku.
     * Brak danych lub nieudany patch -> fallback.
     */
    private void applyStaticData(String json, final Runnable fallback) {
        // Callers ensure webView is non-null. A cheap check that the text starts with '{' stops
        // null, empty or other text, including JSON with leading whitespace; in all those cases
        // the fallback runs at once.
        if (json == null || json.length() == 0 || json.charAt(0) != '{') { fallback.run(); return; }
        // wynik (true = patch się udał) wraca z JS asynchronicznie
        webView.evaluateJavascript(
                "(function(){try{return !!(window.GP&&GP.staticUpdate&&GP.staticUpdate(JSON.parse("
                        + JSONObject.quote(json) + ")));}catch(e){return false;}})()",
                new android.webkit.ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String ret) {
                        // The callback receives the JS result serialized as JSON, so only the
                        // exact text "true" counts as success.
                        if (!"true".equals(ret)) fallback.run();
                    }
                });
    }

    // treść bloku <script id="gp-static"> z lokalnego pliku strony
    private static String readStaticBlock(String url) {
        // Reads the whole file. Returns the text between the opening tag and the next </script>;
        // an empty block (j equal to i) gives null.
        if (url == null || !url.startsWith("file://")) return null;
        String body = Utils.readFileAsString(url.substring("file://".length()));
        if (body == null) return null;
        int i = body.indexOf(STATIC_BLOCK);
        if (i < 0) return null;
        i += STATIC_BLOCK.length();
        int j = body.indexOf("</script>", i);
        if (j <= i) return null;
        return body.substring(i, j);
    }

    // podpis bloku statycznego - w JSON bloku jako pole "sig"
    private static String readStaticSig(String url) {
        // Example: the block {"sig":"ab12","rows":[]} gives ab12. A block without a sig field
        // gives null, and no signature is sent.
        String block = readStaticBlock(url);
        if (block == null) return null;
        Matcher m = STATIC_SIG.matcher(block);
        return m.find() ? m.group(1) : null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With the title bar hidden, no items are added at all. Reload is offered only when
        // canReload is true. The ids 37 and 38 must match onOptionsItemSelected.
        if (!hideTitleBar) {
            if (canReload()) {
                MenuItem reload = menu.add(0, 38, 0, "Odśwież");
                reload.setIcon(IcoHelper.getIcoResId(13));
                reload.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            MenuItem fullscreen = menu.add(0, 37, 0, "Pełny ekran");
            fullscreen.setIcon(IcoHelper.getIcoResId(153));
            fullscreen.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 37) {

            setFullScreen(true);

        } else if (item.getItemId() == 38) {

            // The manual reload passes through the same throttle as the automatic one, so a second
            // tap within the limit does nothing.
            reloadDashboard();

        } else return super.onOptionsItemSelected(item);

        return true;
    }

    /*
     * Cofanie: pełny ekran najpierw zdejmuje pełny ekran; w przeciwnym razie
     * prosi stronę (GP.back), a dopiero gdy ta zwróci coś innego niż "true",
     * kończy aktywność.
     */
    @Override
	public void onBackPressed() {
        if (fullScreen) {
            setFullScreen(false);
        } else if (webView == null) {
            super.onBackPressed();
        } else {
            // The answer from the page arrives asynchronously. The activity finishes only if
            // GP.back did not return true.
            webView.evaluateJavascript(
                "(function(){try{return !!(window.GP&&GP.back&&GP.back());}catch(e){return false;}})()",
                new ValueCallback<String>() {
                    @Override public void onReceiveValue(String ret) {
                        // Several quick back presses each queue a callback; the isFinishing check
                        // keeps super.onBackPressed from running more than once.
                        if (!"true".equals(ret) && !isFinishing()) ActivityWebView.super.onBackPressed();
                    }
                });
        }
    }

    /**
     * Full screen here only hides or shows the action bar. The stored flag is what makes the next
     * back press leave full screen.
     */
    private void setFullScreen(boolean fullScreen) {

        this.fullScreen = fullScreen;

        if (getActionBar() != null) {
            if (fullScreen)
                getActionBar().hide();
            else
                getActionBar().show();
        }
    }

    @Override
    protected int onGetUiOptions() {
        return 0;
    }

    public WebView getWebView() {
        return webView;
    }

    @Override
    protected boolean isLocationActivity() {
        // True exactly when fine location is granted, the same permission GeoWebChromeClient asks
        // for.
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
