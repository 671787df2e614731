// Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks: AES keys from its KeyGenerator are kept in memory by alias.
package pl.solnelix.gonetdroid;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * A JCA provider named AndroidKeyStore that offers two services, a KeyStore of type
 * AndroidKeyStore and an AES KeyGenerator. Both read and write the static KEYS map, so a key
 * generated for an alias can later be fetched from the KeyStore under that same alias.
 */
public final class AndroidKeyStoreStandIn extends Provider {

	/**
	 * Static so that every Generator and Store instance, and every provider that install creates,
	 * sees the same keys.
	 */
	private static final Map<String, SecretKey> KEYS = new HashMap<String, SecretKey>();

	/** Puts a fresh, empty store in place of any earlier one. */
	public static void install() {
		// Clearing first keeps keys from an earlier test out of the next one.
		KEYS.clear();
		// Security.addProvider does nothing when a provider with that name is already registered,
		// so any earlier one is removed first.
		Security.removeProvider("AndroidKeyStore");
		Security.addProvider(new AndroidKeyStoreStandIn());
	}

	/** Leaves the JVM as it was, so tests that come later see no keystore. */
	public static void uninstall() {
		Security.removeProvider("AndroidKeyStore");
	}

	private AndroidKeyStoreStandIn() {
		super("AndroidKeyStore", "1.0", "test stand-in");
		// newInstance is overridden so that Store and Generator are created directly, not by
		// reflection on the class name passed in.
		putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
			@Override
			public Object newInstance(Object p) {
				return new Store();
			}
		});
		putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
			@Override
			public Object newInstance(Object p) {
				return new Generator();
			}
		});
	}

	/**
	 * The alias is set only by the KeyGenParameterSpec form of init. After an init by size alone
	 * it stays null, and the key goes into KEYS under a null key.
	 */
	static final class Generator extends KeyGeneratorSpi {
		private String alias;
		private int size = 256;

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
			// Any other kind of parameter spec fails here with a ClassCastException.
			alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
			size = ((KeyGenParameterSpec) params).getKeySize();
		}

		@Override
		protected void engineInit(SecureRandom random) {
		}

		@Override
		protected void engineInit(int keysize, SecureRandom random) {
			size = keysize;
		}

		@Override
		protected SecretKey engineGenerateKey() {
			// size is in bits, so the default of 256 gives a 32-byte key and 128 gives a 16-byte
			// key.
			final byte[] bytes = new byte[size / 8];
			new SecureRandom().nextBytes(bytes);
			final SecretKey key = new SecretKeySpec(bytes, "AES");
			// Storing the key under its alias is what lets Store find it, and a second key made
			// for the same alias replaces the first.
			KEYS.put(alias, key);
			return key;
		}
	}

	/**
	 * Reads and deletes go straight to KEYS, and every method that sets an entry throws
	 * UnsupportedOperationException, so keys can only come in through Generator.
	 */
	static final class Store extends KeyStoreSpi {
		@Override
		public Key engineGetKey(String alias, char[] password) {
			return KEYS.get(alias);
		}

		@Override
		public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
			// An unknown alias gives null, which is how the KeyStore API reports a missing entry.
			return KEYS.containsKey(alias) ? new KeyStore.SecretKeyEntry(KEYS.get(alias)) : null;
		}

		@Override
		public void engineDeleteEntry(String alias) {
			KEYS.remove(alias);
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return KEYS.containsKey(alias);
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return KEYS.containsKey(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(KEYS.keySet());
		}

		@Override
		public int engineSize() {
			return KEYS.size();
		}

		/**
		 * Nothing is loaded because the keys live only in KEYS; calling KeyStore.load(null) just
		 * marks the store as ready to use.
		 */
		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return null;
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
		}
	}
}
