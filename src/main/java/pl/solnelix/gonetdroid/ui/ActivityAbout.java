/*
 * Builds a read-only information screen. The action bar subtitle shows the version, and the
 * contact rows open a browser, directions, the dialer, a mail composer or an in-app web view when
 * tapped. Licence, server, user session and device or runtime details follow below them. onCreate
 * sets the subtitle and the layout, and only then calls initializeComponents, so the view ids it
 * fills belong to the inflated layout. The options menu adds its own entries on top of an empty
 * menu resource.
 */
package pl.solnelix.gonetdroid.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Date;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.HTTPSUtils;
import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;

public class ActivityAbout extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String rev = getApp().getRevision();
		// The revision suffix is added only when it is non-empty; e.g. version 2.1 with revision
		// 345 gives "wersja 2.1.345", and with an empty revision it gives "wersja 2.1".
		getActionBar().setSubtitle("wersja " + getApp().getVersionName() + (Utils.isEmpty(rev) ? "" : ("." + rev)));
		setContentView(R.layout.activity_about);
		initializeComponents();
	}

	/**
	 * NewApi is suppressed because minSdkVersion is read below, inside a branch guarded by an
	 * SDK_INT check.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void initializeComponents() {
		super.initializeComponents();
		// Each contact row gets its display text and its tap action from separate literals, so
		// changing one does not update the other.
		setTextViewText(R.id.txvVendorName, "Example Vendor Sp. J.");
		setTextViewOnClickListener(R.id.txvVendorName, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.openBrowser(ActivityAbout.this, "http://vendor.example");
			}

		});
		setTextViewText(R.id.txvVendorAddress, "00-000 Miasto, ul. Przykladowa 1");
		setTextViewOnClickListener(R.id.txvVendorAddress, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pokazDojazd("ul. Przykladowa", "1", "", "00-000", "Miasto");
			}

		});
		setTextViewText(R.id.txvVendorTel, "(00) 000-00-00 / 000-00-01");
		setTextViewOnClickListener(R.id.txvVendorTel, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				zadzwon("4800", "000-00-00", "000-00-01", "");
			}

		});
		setTextViewText(R.id.txvVendorMail, "support@vendor.example");
		setTextViewOnClickListener(R.id.txvVendorMail, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The subject carries the running version name, so each feedback mail names the
				// build it came from.
				Utils.composeEmail(ActivityAbout.this, "support@vendor.example", "GoNetDroid " + getApp().getVersionName() + " - uwagi", "");
			}

		});		
		setTextViewText(R.id.txvVendorWww, "http://product.example");
		setTextViewOnClickListener(R.id.txvVendorWww, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.openBrowser(ActivityAbout.this, "http://product.example");
			}

		});
		setTextViewText(R.id.txvVendorChangelog, "https://product.example/changelog");
		setTextViewOnClickListener(R.id.txvVendorChangelog, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The changelog opens inside the app through startWebViewActivity, while the other
				// link rows go to an external browser.
				startWebViewActivity("https://product.example/changelog", "Lista zmian", "", 0);
			}

		});
		setTextViewText(R.id.txvLicenceName, getSession().getLicenceName());
		setTextViewText(R.id.txvLicenceNumber, getSession().getLicenceNumber());
		// The support-date view may be missing from the layout, so it is null-checked; a date
		// already in the past is shown in red.
		TextView txv = (TextView) getControl(R.id.txvSupportDate);
		if (txv != null) {
			// getLicenceSupportDate is used as epoch milliseconds, both for formatting and for the
			// comparison with currentTimeMillis.
			txv.setText(Utils.formatDateTime(new Date(getSession().getLicenceSupportDate()), "yyyy.MM.dd"));
			if (getSession().getLicenceSupportDate() < System.currentTimeMillis()) {
				txv.setTextColor(Color.RED);
			}
		}
		setTextViewText(R.id.txvLicenceModules, Const.Licence.getNames(getSession().getLicence()));

		// Demo builds show a fixed server name and the id "demo" instead of the configured server
		// URL and database id.
		if (Const.DEMO) {
			setTextViewText(R.id.txvServerAddress, Const.Pref.Server.getDemoName());
			setTextViewText(R.id.txvServerDbId, "demo");
			setTextViewText(R.id.txvServerVersion, getSession().getServerVersion());
		} else {
			setTextViewText(R.id.txvServerAddress, HTTPSUtils.getServerUrl(this));
			setTextViewText(R.id.txvServerDbId, Const.Pref.Server.getDBID(getPref()));
			setTextViewText(R.id.txvServerVersion, getSession().getServerVersion());
		}

		setTextViewText(R.id.txvUserName, getSession().getUserName());
		setTextViewText(R.id.txvUserLogin, getSession().getLogin());
		// Concatenating with an empty string turns the session id into text.
		setTextViewText(R.id.txvUserSessionId, "" + getSession().getId());

		setTextViewText(R.id.txvDeviceManufacturer, Build.MANUFACTURER);
		setTextViewText(R.id.txvDeviceModel, Build.MODEL);
		setTextViewText(R.id.txvDeviceID, Utils.getDeviceId(this));
		// Combines the os.version property with the build's incremental number.
		setTextViewText(R.id.txvDeviceOSVersion, System.getProperty("os.version") + " (" + Build.VERSION.INCREMENTAL + ")");
		setTextViewText(R.id.txvDeviceOSAPI, "level " + Build.VERSION.SDK_INT + " (Android " + Build.VERSION.RELEASE + ")");
		// minSdkVersion is only available from API 24
		if (Build.VERSION.SDK_INT >= 24) {
			int api = getApplicationInfo().minSdkVersion;
			setTextViewText(R.id.txvMinAPI, "level " + api + " (" + Utils.getPlatformVersion(api) + ")");
		}
		setTextViewText(R.id.txvTargetAPI, "level " + getApplicationInfo().targetSdkVersion + " (" + Utils.getPlatformVersion(getApplicationInfo().targetSdkVersion) + ")");
		// Display metrics come from the default display of the application's WindowManager and are
		// given in pixels and dpi.
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) Utils.getApp().getSystemService(WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		setTextViewText(R.id.txvDeviceDisplay, metrics.widthPixels + "x" + metrics.heightPixels + " " + metrics.densityDpi + "dpi");
		// maxMemory is the heap limit of this process, not the device's total RAM.
		setTextViewText(R.id.txvDeviceMemory, Utils.formatSize(Runtime.getRuntime().maxMemory()));
		setTextViewText(R.id.txvDeviceNumCores, "" + Utils.getProcNumCores());
		setTextViewText(R.id.txvDeviceProcSpeed, Utils.formatSpeed(Utils.getProcSpeed()));
		// Shows only the external storage state string, not its size.
		setTextViewText(R.id.txvDeviceMemoryExt, Environment.getExternalStorageState());

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The empty menu resource is inflated first, and the items with ids 5 and 19 are added to
		// it, with the log entry left out in demo builds.
		getMenuInflater().inflate(R.menu.empty, menu);
		if (!Const.DEMO) {
			MenuItem mi = menu.add(0, 5, 1, "Logi ...").setIcon(IcoHelper.getIcoResId(468));
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		MenuItem cmd = menu.add(0, 19, 1, "Wy\u015blij raport ...").setIcon(IcoHelper.getIcoResId(850));
		cmd.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
}
