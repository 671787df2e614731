/*
 * Builds HTTPS connections to the configured server, using a TLS context that trusts a BKS
 * keystore bundled in the app's raw resources. The server URL is picked by number through
 * Const.Pref.Server.getURL. The number is remembered in pref_server_last and the URL is cached in
 * a static field, which getServerUrl restores from preferences when it is empty. Every
 * getConnection call goes through initSsl first, which builds the socket factory and reads the
 * three timeouts until it succeeds once. All public methods are synchronized on the class, so
 * setup and connection creation run one at a time.
 */
package pl.solnelix.gonetdroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import pl.solnelix.gonetdroid.entities.RequestCode;

public class HTTPSUtils{

	private static final String KEY_PREFIX = "G0NetD";

	private static SSLSocketFactory socketFactory;
	private static volatile boolean sslInitialized = false;
	private static volatile SSLContext sslContext = null;
	private static volatile String serverUrl = null;
	/**
	 * Timeouts are in seconds. These static defaults apply only until initSsl overwrites them from
	 * preferences.
	 */
	private static int connectionTimeout, readTimeout, readLongTimeout;

    static {
    	connectionTimeout = 10;
    	readTimeout = 45;
    	readLongTimeout = 180;
    }

    public static synchronized void setServerUrl(final Context context, final int number) throws MalformedURLException {
    	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	final String newServerUrl = Const.Pref.Server.getURL(pref, number); 
    	// new URL throws MalformedURLException for an unparseable address, in which case neither
    	// the saved number nor the cached URL changes.
    	final URL url = new URL(newServerUrl);
    	if (url != null) {
	    	final SharedPreferences.Editor editor = pref.edit();
			editor.putInt("pref_server_last", number);
			editor.commit();
			serverUrl = newServerUrl;
    	}
    }

	public static synchronized String getServerUrl(final Context context) {
		// A null context skips the lookup and returns whatever is cached, possibly null. A
		// malformed stored URL is swallowed and leaves serverUrl as it was.
		if (Utils.isEmpty(serverUrl) && context != null) {
			try {
				final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);	
				// Server number 1 is used when no number has been saved.
				final int number = pref.getInt("pref_server_last", 1);
				setServerUrl(context, number);
			} catch (MalformedURLException e) {
			}
		}
		return serverUrl;
	}

    private static synchronized boolean initSsl(final Context context) throws Exception {
    	boolean result = true;
    	if (!sslInitialized) {
	    	KeyStore keyStore = KeyStore.getInstance("BKS");
	    	InputStream stream = context.getResources().openRawResource(R.raw.cert);
	    	// The resource stream is closed in finally, whether or not the keystore load fails.
	    	try {
	    		keyStore.load(stream, (KEY_PREFIX+"R0ID".toLowerCase()).toCharArray());
	    	} finally {
	    		stream.close();
	    	}
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            sslContext = SSLContext.getInstance("TLS");
            // Only trust managers are supplied: no key managers, and a null SecureRandom, which
            // selects the default source.
            sslContext.init(null,trustManagerFactory.getTrustManagers(),null);
            socketFactory = sslContext.getSocketFactory();
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // Timeouts are read only during this first setup. Nothing in this class resets
            // sslInitialized, so later preference changes are not picked up here.
            connectionTimeout = Utils.strToIntDef(pref.getString("pref_server_connection_timeout", ""), 10);
            readTimeout = Utils.strToIntDef(pref.getString("pref_server_read_timeout", ""), 45);
            readLongTimeout = Utils.strToIntDef(pref.getString("pref_server_read_long_timeout", ""), 180);
            // Set only after every step above has succeeded, so an exception leaves it false and
            // the next call retries the whole setup.
            sslInitialized = true;
            result = sslInitialized;
    	}
    	return result;
    }
	
	public static synchronized HttpsURLConnection getConnection(final Context context, final boolean isLongOperation) throws Exception {
		return getConnection(context, getServerUrl(context), null, isLongOperation);
	}
	
	public static synchronized HttpsURLConnection getConnection(final Context context, final String args, final boolean isLongOperation) throws Exception {
		return getConnection(context, getServerUrl(context), args, isLongOperation);
	}

    public static synchronized HttpsURLConnection getConnection(final Context context, final String baseUrl, final String args, final boolean isLongOperation) throws Exception {
    	HttpsURLConnection result = null;
    	if (initSsl(context)) {
	        // args is appended directly to the base URL, with null treated as empty.
	        URL url = new URL(baseUrl+Utils.ifNull(args,""));
	        result = (HttpsURLConnection) url.openConnection();
	        // Seconds are converted to milliseconds; for example, the default of 10 becomes 10000
	        // ms. Long operations get readLongTimeout, 180 s by default, instead of readTimeout.
	        result.setConnectTimeout(connectionTimeout*1000);
	        if (isLongOperation) {
	        	result.setReadTimeout(readLongTimeout*1000);
	        } else {
	        	result.setReadTimeout(readTimeout*1000);
	        }
	        result.setSSLSocketFactory(socketFactory);
	        result.setHostnameVerifier(org.apache.http.conn.ssl.SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
	        result.setUseCaches(false);
	        result.setRequestProperty("Accept", "application/json");
	        // Without args the connection is prepared to send a JSON request body. With args
	        // neither output nor Content-Type is set.
	        if (Utils.isEmpty(args)) {
	        	result.setDoOutput(true);
	        	result.setRequestProperty("Content-Type", "application/json;charset=utf-8");
	        }
	        // User-Code and X-GoNet-Gzip are set on every connection, with or without args.
	        result.setRequestProperty("User-Code", RequestCode.getCode());
	        result.setRequestProperty("X-GoNet-Gzip", "1");
    	}
        return result;
    }

}
