/*
 * Holds process-wide state for the app: a lazily created Session, cached cache-preference flags,
 * traffic baselines taken when logging starts, and a few start-up values set from outside.
 * onCreate sets up demo settings when the asset exists, applies the theme and starts logging. init
 * and reset bracket a working period. Both clear the session, init registers the application with
 * Utils and clears the log, and reset logs traffic totals, saves the log and unregisters.
 * Preference access goes through one lazily fetched SharedPreferences instance, and getReport
 * joins device, display, session and server data into one CRLF-separated text block.
 */
package pl.solnelix.gonetdroid;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

import pl.solnelix.gonetdroid.entities.Session;
import pl.solnelix.gonetdroid.ui.BlobStorage;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;

public class GoNetDroidApplication extends Application {

	private volatile Session session = null;
	/**
	 * Each cache flag stays null until its getter first runs. Null means the preference is read
	 * again, so passing null to a setter forces a fresh read on the next get.
	 */
	private volatile Boolean cacheLookup = null;
	private volatile Boolean cacheLookupItems = null;
	private volatile Boolean cacheResponse = null;
	private volatile Boolean cacheUI = null;
	private SharedPreferences pref = null;
	private SharedPreferences.Editor prefEditor = null;
	/**
	 * Captured once at construction, in milliseconds since the epoch, and returned unchanged by
	 * getStart.
	 */
	private final long start;
	private int uid;
	/**
	 * Baselines taken by initLog so that getTotalRxBytes and getTotalTxBytes count only the
	 * traffic since logging started.
	 */
	private long startRxBytes, startTxBytes;
	private String versionName, revision;
	private int [] startTableIds;
	private String startGoNetURL;

	public GoNetDroidApplication() {
		start = System.currentTimeMillis();
		uid = 0;
		startRxBytes = 0;
		startTxBytes = 0;
		versionName = null;
		revision = null;
		startTableIds = null;
		startGoNetURL = null;
	}

	/**
	 * The log is initialised before Log.clear and the first logInfo call, so the opening message
	 * goes to a ready, empty log.
	 */
	public void init() {
		Utils.setApp(this, false);
		getSession().clear();
		initLog();
		Log.clear();
		Log.logInfo(this, "Inicjalizacja aplikacji "+getVersionName());
		BlobStorage.clear();
	}

	public void initLog() {
		if (!Log.initialized()) {
			// An empty or unparseable pref_log_level falls back to Const.Log.INFO through
			// strToIntDef.
			Log.init(Utils.strToIntDef(getPref().getString("pref_log_level", ""),Const.Log.INFO));
			// uid must be set before the two TrafficStats reads, because getUid returns this
			// field. The whole block runs only while Log reports that it is not initialised.
			uid = getApplicationInfo().uid;
			startRxBytes = TrafficStats.getUidRxBytes(getUid());
			startTxBytes = TrafficStats.getUidTxBytes(getUid());
		}
	}

	/**
	 * Traffic totals are logged before Log.save so they end up in the saved file, and the
	 * application is unregistered from Utils only after that.
	 */
	public void reset() {
		getSession().clear();
		Log.logInfo(this, "Wysłano: "+Utils.formatSize(getTotalTxBytes()));
		Log.logInfo(this, "Odebrano: "+Utils.formatSize(getTotalRxBytes()));
		Log.logInfo(this, "Zapisywanie pliku log ...");
		Log.save();
		Utils.setApp(null,false);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		loadDemo();
		BaseActivity.applyLookTheme(this, this.getTheme());
		// Logging starts here even if init is never called. A later initLog from init skips its
		// body once Log reports it is initialised.
		initLog();
		Log.logInfo(this, "GoNetDroidApplication.onCreate() pid: "+android.os.Process.myPid());
	}

	private void loadDemo() {
		InputStream is = null;
		try {
			is = getAssets().open("demo.properties");
			Const.Pref.Server.initDemo();
		} catch (IOException e) {
			// no demo.properties: nothing to set up, Const.DEMO is a constant false
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Unboxes to a primitive boolean, unlike the other three cache getters, which return Boolean.
	 * All four default to true when the preference is absent.
	 */
	public synchronized boolean getCacheLookup() {
		if (cacheLookup == null) {
			cacheLookup = getPref().getBoolean("pref_cache_cache_lookup", true);
		}
		return cacheLookup;
	}

	public synchronized void setCacheLookup(Boolean value) {
		cacheLookup = value;
	}

	public synchronized void setCacheLookupItems(Boolean value) {
		cacheLookupItems = value;
	}

	public synchronized void setCacheResponse(Boolean value) {
		cacheResponse = value;
	}

	public synchronized void setCacheUI(Boolean value) {
		cacheUI = value;
	}

	public synchronized Boolean getCacheLookupItems() {
		if (cacheLookupItems == null) {
			cacheLookupItems = Boolean.valueOf(getPref().getBoolean("pref_cache_cache_lookupitems", true));
		}
		return cacheLookupItems;
	}

	public synchronized Boolean getCacheResponse() {
		if (cacheResponse == null) {
			cacheResponse = Boolean.valueOf(getPref().getBoolean("pref_cache_cache_response", true));
		}
		return cacheResponse;
	}

	public synchronized Boolean getCacheUI() {
		if (cacheUI == null) {
			cacheUI = Boolean.valueOf(getPref().getBoolean("pref_cache_cache_ui", true));
		}
		return cacheUI;
	}

	public long getStart() {
		return start;	
	}

	public int getUid() {
		return uid;	
	}

	public long getTotalBytes() {
		return getTotalRxBytes()+getTotalTxBytes();	
	}

	public long getTotalRxBytes() {
		// Subtracts the baseline from initLog from the current counter. For example, a counter of
		// 5000 against a baseline of 1200 gives 3800.
		return (TrafficStats.getUidRxBytes(getUid())-startRxBytes);	
	}

	public long getTotalTxBytes() {
		return (TrafficStats.getUidTxBytes(getUid())-startTxBytes);	
	}

	public SharedPreferences getPref() {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		}
		return pref;	
	}

	/**
	 * Null until editPref has run. Callers call editPref first, then put values, then commitPref.
	 */
	public SharedPreferences.Editor getPrefEditor() {
		return prefEditor;
	}

	public void editPref() {
		prefEditor = getPref().edit();
	}

	public void commitPref() {
		// commit writes synchronously and blocks until the preferences are stored.
		prefEditor.commit();
	}

	public void writePrefInt(String name, int value) {
		editPref();
		try {
			SharedPreferences.Editor pref = getPrefEditor();
			pref.putInt(name, value);
		} finally {
			// The commit sits in finally, so the editor opened by editPref is committed even if
			// the put throws.
			commitPref();
		}
	}

	public boolean readPrefBoolean(String name, boolean value) {
		return getPref().getBoolean(name, value);
	}

	public int readPrefInt(String name, int value) {
		return getPref().getInt(name, value);
	}

	public String readPrefString(String name, String value) {
		return getPref().getString(name, value);
	}

	public void writePrefString(String name, String value) {
		editPref();
		try {
			SharedPreferences.Editor pref = getPrefEditor();
			pref.putString(name, value);
		} finally {
			commitPref();
		}
	}

	public String getVersionName() {
		// Re-queries the package manager on every call while the name is empty, because an empty
		// or null result is not kept. Failures are swallowed and give an empty string.
		if (Utils.isEmpty(versionName)) {
			try {
			   PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			   versionName = packageInfo.versionName;
			} catch (Exception e) {
			}
		}
		return Utils.ifNull(versionName, "");
	}

	public String getRevision() {
		if (revision == null) {
			// Set to empty before the lookup so that a failed lookup is also cached, and the
			// lookup runs only once.
			revision = "";
			try {
			   ApplicationInfo packageInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			   Bundle bundle = packageInfo.metaData;
			   if (bundle != null) {
				   // Keeps only the digits, so an svn_rev value such as "r1234" becomes "1234".
				   revision = Utils.ifNull(bundle.getString("svn_rev"), "").replaceAll("[^0-9]",""); 
			   }
			} catch (Exception e) {
			}
		}
		return revision;
	}

	private void toast(String msg, int duration) {
		// Toasts appear only when called on the main thread; calls from other threads are dropped.
		// msg must not be null because trim is called on it, and blank messages are skipped.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			if (!Utils.isEmpty(msg.trim())) {
				// The text passes through hideDemoAddress before it is shown.
				Toast.makeText(this, Const.Pref.Server.hideDemoAddress(msg), duration).show();
			}
		}
	}

	public void toastShort(String msg) {
		toast(msg, Toast.LENGTH_SHORT);
	}

	public void toastLong(String msg) {
		toast(msg, Toast.LENGTH_LONG);
	}

	@SuppressLint("InlinedApi")
	public int getScreenSize() {
		// Masks screenLayout down to its size bits, which gives one of the
		// Configuration.SCREENLAYOUT_SIZE_* values.
		return getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	public int [] getStartTableIds( ) {
		return startTableIds;
	}

	public void setStartTableIds( int [] value ) {
		startTableIds = value;
	}

	public String getStartGoNetURL( ) {
		return startGoNetURL;
	}

	public void setStartGoNetURL( String value ) {
		startGoNetURL = value;
	}

	public void runInThread(Runnable runnable) {
	    // Starts a new thread on each call and keeps no reference to it, so the caller cannot join
	    // or interrupt it.
	    Thread thread = new Thread(runnable);
	    thread.start();
	}

	/**
	 * Strips trailing whitespace and ends a non-empty result with CRLF. Null or all-whitespace
	 * input gives "". For example, "a b \n" becomes "a b" followed by CRLF.
	 */
	private static String reportBlock(String block) {
		if (block == null) {
			return "";
		} else {
			int i = block.length();
			while (i > 0 && Character.isWhitespace(block.charAt(i-1))) {
				i--;
			}
			return i == 0 ? "" : block.substring(0,i)+Const.Str.CRLF;
		}
	}

	/**
	 * Synchronized on the application, the same lock used by getSession and the cache accessors.
	 */
	@SuppressLint("NewApi") public synchronized String getReport() {
		final StringBuffer s = new StringBuffer(500);
		s.append("APP.VERSION: "+getVersionName());
		s.append(Const.Str.CRLF);
		if (Const.DEMO) {
			s.append("DEBUG: 0/0/0/"+(Const.DEMO?"1":"0"));
			s.append(Const.Str.CRLF);
		}
		s.append("MANUFACTURER: "+android.os.Build.MANUFACTURER);
		s.append(Const.Str.CRLF);
		s.append("MODEL: "+android.os.Build.MODEL);
		s.append(Const.Str.CRLF);
		s.append("RELEASE: "+android.os.Build.VERSION.RELEASE);
		s.append(Const.Str.CRLF);
		s.append("SDK: "+android.os.Build.VERSION.SDK);
		s.append(Const.Str.CRLF);
		s.append("FINGERPRINT: "+android.os.Build.FINGERPRINT);
		s.append(Const.Str.CRLF);
		s.append("PROC.CORES: "+Utils.getProcNumCores());
		s.append(Const.Str.CRLF);
		// The device and display lines share one try, so any failure there becomes a single
		// DEVICE.INFO line and the report continues with the session data.
		try {
			final Configuration info = getResources().getConfiguration();
			final DisplayMetrics metrics = getResources().getDisplayMetrics();
			s.append("SCREEN: "+metrics.widthPixels+"x"+metrics.heightPixels+" "+metrics.densityDpi+"dpi"+", sw"+info.smallestScreenWidthDp+"dp "+info.screenWidthDp+"x"+info.screenHeightDp+"dp"+" density "+metrics.density+Const.Str.CRLF);
			s.append("ORIENT: "+(info.orientation == Configuration.ORIENTATION_LANDSCAPE ? "L" : "P")+Const.Str.CRLF);
			s.append("FONTSCALE: "+info.fontScale+Const.Str.CRLF);
			s.append("NIGHT: "+((info.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ? "1" : "0")+Const.Str.CRLF);
			s.append("LOOK: "+getPref().getString("pref_look_theme", "domyslny")+"/"+getPref().getString("pref_look_mode", "0")+"/"+getPref().getString("pref_look_size", "0")+Const.Str.CRLF);
			s.append("LOCALE: "+java.util.Locale.getDefault()+" TZ: "+java.util.TimeZone.getDefault().getID()+Const.Str.CRLF);
			final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			s.append("RAM: "+Utils.formatSize(mi.totalMem)+(mi.lowMemory ? " LOW" : "")+Const.Str.CRLF);
			String webViewPkg = "?";
			// getCurrentWebViewPackage exists only from API 26 (O), so older devices report "?".
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				final PackageInfo pi = WebView.getCurrentWebViewPackage();
				if (pi != null) {
					webViewPkg = pi.packageName+" "+pi.versionName;
				}	
			}
			s.append("WEBVIEW: "+webViewPkg+Const.Str.CRLF);
		} catch (Exception e) {
			s.append("DEVICE.INFO: "+e+Const.Str.CRLF);
		}
		// A session id above 0 marks an active session. Otherwise the licence and user blocks come
		// from the preferences saved at the last login.
		final boolean haveSession = getSession().getId() > 0;
		final String reportLicence = reportBlock( haveSession ? getSession().getReportLicence() : getPref().getString("pref_server_report_licence","") );
		final String reportUser = reportBlock( haveSession ? getSession().getReportUser() : getPref().getString("pref_server_report_user","") );	
		if (!Utils.isEmpty(reportLicence) || !Utils.isEmpty(reportUser)) {
			s.append("SESSION: "+(haveSession ? "aktywna" : "ostatnie logowanie"));
			s.append(Const.Str.CRLF);
		}
		s.append(reportLicence);	
		// The X3, X4, X5 and X7 values are written Base64-encoded, each on its own CRLF-terminated
		// line.
		s.append("X3: "+Utils.toBase64(android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID)));
		s.append(Const.Str.CRLF);
		s.append("X4: "+Utils.toBase64(Utils.getDeviceId(this)));
		s.append(Const.Str.CRLF);
		s.append("X5: "+Utils.toBase64(HTTPSUtils.getServerUrl(this)));
		s.append(Const.Str.CRLF);
		s.append("X7: "+Utils.toBase64(Const.Pref.Server.getDBID(getPref())));
		s.append(Const.Str.CRLF);
		if (!Utils.isEmpty(reportUser)) {
			s.append(reportUser);
		}
		return s.toString();
	}

	/**
	 * Created lazily under the application lock, so concurrent callers share one Session instance.
	 */
	public synchronized Session getSession() {
		if (session == null) {
			session = new Session();
		}
		return session;
	}

}
