/*
 * Encrypts preference strings with an AES key held in the Android KeyStore and decrypts them
 * again, converting plain values to the encrypted form when they are read. encrypt returns the
 * prefixed Base64 form or falls back to its input, while encryptStrict turns that fallback into
 * null. getString uses the prefix to choose between decrypting and re-saving a plain value in
 * encrypted form. getKey serves both directions and creates the key under its alias on first use.
 */
package pl.solnelix.gonetdroid;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Bezpieczne przechowywanie tokenów.
 * AES/GCM/NoPadding + klucz w Android KeyStore — bez hand-rolled kryptografii.
 * <p>
 * Format zapisu: {@code ks1:} + Base64(IV_12 || ciphertext || tag).
 */
public final class SecurePref {

    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "gonet_pref_aes";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LEN = 12;
    private static final int TAG_BITS = 128;
    /**
     * getString tells encrypted from plain values by this prefix alone.
     */
    private static final String PREFIX = "ks1:";

    private SecurePref() {
    }

    /** Szyfrowanie; przy błędzie zwracana jest wartość jawna. */
    public static String encrypt(String plain) {
        // Null and empty input both become "", which is stored without the prefix.
        if (plain == null || plain.length() == 0) {
            return "";
        }
        try {
            Cipher c = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed, so the cipher generates a fresh one for each call. getIV retrieves
            // it so it can be stored with the ciphertext.
            c.init(Cipher.ENCRYPT_MODE, getKey());
            byte[] iv = c.getIV();
            byte[] ct = c.doFinal(plain.getBytes("UTF-8"));
            // Layout is the IV followed by ciphertext and tag. For example, 5 UTF-8 bytes of input
            // give 12 + 5 + 16 = 33 bytes before Base64.
            byte[] out = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            return PREFIX + Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return plain;
        }
    }

    /**
     * Szyfrowanie wymagające postaci {@code ks1:}.
     * Zwraca null jeśli nie ma bezpiecznej postaci.
     * Do odczytu po sobie używaj {@link #getString}.
     */
    public static String encryptStrict(String plain) {
        if (plain == null || plain.length() == 0) {
            return "";
        }
        // A missing prefix means encrypt returned the plain input, so null is returned to signal
        // that no encrypted form was produced.
        String encoded = encrypt(plain);
        if (encoded.startsWith(PREFIX)) {
            return encoded;
        }
        return null;
    }

    /**
     * Odczyt wartości z preferencji. Starsze zapisy (bez prefiksu) są szyfrowane
     * i zapisywane ponownie, a zwracana jest ich wartość jawna.
     * Przy błędzie odszyfrowania zwraca "".
     */
    public static String getString(SharedPreferences pref, String name) {
        String val = pref.getString(name, "");
        if (val == null || val.length() == 0) {
            return "";
        }
        if (val.startsWith(PREFIX)) {
            try {
                byte[] blob = Base64.decode(val.substring(PREFIX.length()), Base64.NO_WRAP);
                // A blob of IV_LEN bytes or fewer cannot hold any ciphertext, so it is treated as
                // unreadable and gives "".
                if (blob.length <= IV_LEN) {
                    return "";
                }
                Cipher c = Cipher.getInstance(TRANSFORMATION);
                c.init(Cipher.DECRYPT_MODE, getKey(),
                        new GCMParameterSpec(TAG_BITS, blob, 0, IV_LEN));
                // GCM checks the tag here. An altered value or a different key throws, and the
                // caller gets "".
                byte[] pt = c.doFinal(blob, IV_LEN, blob.length - IV_LEN);
                return new String(pt, "UTF-8");
            } catch (Exception e) {
                return "";
            }
        }
        // A value without the prefix is re-encrypted and written back only if encryption succeeds.
        // The plain value is returned either way.
        String r = encrypt(val);
        if (r.startsWith(PREFIX)) {
            pref.edit().putString(name, r).commit();
        }
        return val;
    }

    private static synchronized SecretKey getKey() throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        // load(null) must run before the AndroidKeyStore can be queried.
        ks.load(null);
        KeyStore.Entry e = ks.getEntry(KEY_ALIAS, null);
        // Reuses the key stored under KEY_ALIAS if there is one. Otherwise a 256-bit GCM key
        // without padding is generated, and the KeyStore keeps it under that alias.
        // Synchronization makes the check and the generation happen in one thread at a time.
        if (e instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) e).getSecretKey();
        }
        KeyGenerator kg =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        kg.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return kg.generateKey();
    }
}
