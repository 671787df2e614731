/*
 * Robolectric test that sets an apkVersion on the StubServer so the splash shows its update bar,
 * and registers a system package installer that accepts the APK MIME type. It then clicks the
 * update button twice. The first click, with no apkFile on the server, must show an error dialog.
 * The second, with apkFile set, must download the file and start the installer with it.
 */
package pl.solnelix.gonetdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.ComponentName;
import android.content.IntentFilter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import pl.solnelix.gonetdroid.ui.ActivitySplash;
import stubserver.StubServer;

/** The splash's "Aktualizuj" when the server offers a newer app: the file from getApk goes to the system installer. */
public class ApkUpdateTest extends ServerTest {

	@Test
	public void updateDownloadsTheFileForTheInstallerOrShowsWhyNot() throws Exception {
		PrintOutsTest.storage();
		// Setting apkVersion in the server's data is what makes the splash offer an update.
		StubServer.biezacy().dane.serwer().put("apkVersion", "1.5");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The system's package installer takes APK files.
		final ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
		final ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(installer);
		final IntentFilter apks = new IntentFilter(Intent.ACTION_VIEW);
		apks.addCategory(Intent.CATEGORY_DEFAULT);
		apks.addDataType("application/vnd.android.package-archive");
		pm.addIntentFilterForActivity(installer, apks);
		pm.getInternalMutablePackageInfo(installer.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
		final ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// The update bar appears only after the server's answer has arrived, so its visibility is
		// polled rather than checked once.
		waitFor("the update bar", splash.findViewById(R.id.llSplashUpdate)::isShown);

		splash.findViewById(R.id.btnSplashUpdate).performClick();
		final AlertDialog error = ConfigImportTest.shownDialog();
		// The text is searched in all dialog texts gathered together, and the same gathered texts
		// serve as the failure message.
		assertTrue(KSeFTest.dialogTexts(), KSeFTest.dialogTexts().contains("Na serwerze nie ma pliku instalacyjnego aplikacji"));
		error.dismiss();

		StubServer.biezacy().dane.serwer().put("apkFile", "GoNetDroid.apk");
		splash.findViewById(R.id.btnSplashUpdate).performClick();
		// The install intent is addressed by component to the installer registered above, and its
		// data URI names the downloaded file.
		final Intent install = nextStarted(splash);
		assertEquals("com.android.packageinstaller.InstallStart", install.getComponent().getClassName());
		assertTrue(install.getData().toString().endsWith("/GoNetDroid.apk"));
		// The saved file must be exactly 22 bytes, the length of what the server sends for
		// GoNetDroid.apk.
		assertEquals(22, new java.io.File(pl.solnelix.gonetdroid.ui.base.BaseActivity.getExternalFilesDir(), "GoNetDroid.apk").length()); // the server's file
	}
}
