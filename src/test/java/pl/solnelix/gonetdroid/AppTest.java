/*
 * Robolectric tests, run without ServerTest's server, of the application object and its log, of
 * TLS trust, and of the theme settings. The trust test makes a fresh RSA key with the JDK's
 * keytool, serves HTTPS with it from a local HttpsServer, and expects HTTPSUtils.getConnection to
 * fail. The look test writes the theme and mode preferences before each ActivityAbout is built,
 * then reads that screen's colorPrimary and the night bits of its uiMode.
 */
package pl.solnelix.gonetdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pl.solnelix.gonetdroid.ui.ActivityAbout;

/** The application as Android starts it, its trust store, and the look its settings give a screen. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void applicationStartsWithItsLog() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof GoNetDroidApplication);
		assertTrue(Log.initialized());
	}

	/** The trust store of res/raw/cert holds the server's certificate alone: a server with another key is refused. */
	@Test
	public void serverWithAnotherCertificateIsRefused() throws Exception {
		final File store = File.createTempFile("inny", ".p12");
		// createTempFile leaves an empty file, which keytool would try to load as an existing
		// keystore, so it is deleted and only the free name is kept.
		store.delete();
		// Exit code 0 shows that keytool wrote the key pair, and inheritIO sends its output to the
		// test log.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-alias", "inny", "-dname", "CN=127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", "inny123", "-keypass", "inny123").inheritIO().start().waitFor());
		final KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keys.load(in, "inny123".toCharArray());
		}
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "inny123".toCharArray());
		final SSLContext tls = SSLContext.getInstance("TLS");
		// Only key managers are passed, since the server needs to present its own certificate but
		// has nothing of its own to trust.
		tls.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system choose a free port, which is read back through getAddress.
		final HttpsServer other = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.setHttpsConfigurator(new HttpsConfigurator(tls));
		other.start();
		try {
			// connect starts the TLS handshake, so an SSLException is the expected outcome, and
			// reaching fail means the certificate was accepted.
			HTTPSUtils.getConnection(RuntimeEnvironment.getApplication(), "https://127.0.0.1:" + other.getAddress().getPort() + "/", "", false).connect();
			fail("connected to a server outside the trust store");
		} catch (SSLException e) {
			// refused, as it must be
		} finally {
			// Stopping in finally frees the port even when the assertion fails.
			other.stop(0);
		}
	}

	@Test
	public void screenTakesTheLookSettingsAndResumesWithoutAnErrorDialog() {
		// A device has an ANDROID_ID (the about screen shows the id made from it).
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		// commit writes synchronously, so the values are in place before the activity is created
		// and reads them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_look_theme", "szmaragd").putString("pref_look_mode", "2").commit();
		final Activity about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
		assertEquals(0xFF1E8A5F, primary(about));
		// Mode "2" gives night mode, which is read from the UI_MODE_NIGHT_MASK bits of the
		// configuration.
		assertEquals(Configuration.UI_MODE_NIGHT_YES, about.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
		// getControl shows an error dialog for a view missing from the layout.
		assertNull(ShadowDialog.getLatestDialog());
		// An unknown theme name gives the default theme; "1" the light mode.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_look_theme", "nieznany").putString("pref_look_mode", "1").commit();
		final Activity other = Robolectric.buildActivity(ActivityAbout.class).setup().get();
		assertEquals(other.getColor(R.color.gp_accent), primary(other));
		assertEquals(Configuration.UI_MODE_NIGHT_NO, other.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
	}

	/**
	 * resolveAttribute with resolveRefs set to true follows references, so data holds the final
	 * colour value and not a resource id.
	 */
	private static int primary(Activity a) {
		final TypedValue v = new TypedValue();
		a.getTheme().resolveAttribute(android.R.attr.colorPrimary, v, true);
		return v.data;
	}
}
