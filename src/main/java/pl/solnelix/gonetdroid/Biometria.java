/*
 * Login password kept behind the fingerprint: it is encrypted with an AES/GCM key from the Android
 * Keystore that only a successful biometric check unlocks (BiometricPrompt with a CryptoObject), so
 * only the user's finger reads it back. One login and its password are kept at a time.
 */
package pl.solnelix.gonetdroid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class Biometria
{
	private static final String KEYSTORE = "AndroidKeyStore";
	private static final String KEY_ALIAS = "gonet_bio_aes";
	private static final String PREF_LOGIN = "pref_bio_login";
	private static final String PREF_PASSWORD = "pref_bio_password";

	public interface Callback
	{
		void onPassword(String password);

		/** The password was not read; message says why, empty when there is nothing to say. */
		void onFallback(String message);
	}

	public interface SaveCallback
	{
		void onSaved(boolean ok);
	}

	private final Activity activity;

	/**
	 * The store seen from one screen, for callers that only ask for the stored secret.
	 */
	public Biometria(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * Reads the stored password with the finger: gotSecret(null, password) or gotSecret(reason, null).
	 */
	public void secret(final ServerAccess.SecretCallback callback)
	{
		readPassword(activity, pref(activity).getString(PREF_LOGIN, ""), new Callback()
		{
			@Override
			public void onPassword(String password)
			{
				callback.gotSecret(null, password);
			}

			@Override
			public void onFallback(String message)
			{
				callback.gotSecret(message, null);
			}
		});
	}

	/**
	 * A strong biometric sensor with an enrolled finger (Android 10 and later).
	 */
	public static boolean isAvailable(Context context)
	{
		if (Build.VERSION.SDK_INT < 29) return false;
		BiometricManager bm = context.getSystemService(BiometricManager.class);
		return bm != null && bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
	}

	public static boolean isEnabled(Context context)
	{
		return pref(context).getBoolean("pref_bio_enabled", true);
	}

	public static boolean hasPassword(Context context, String login)
	{
		SharedPreferences p = pref(context);
		return !Utils.isEmpty(login) && login.trim().equalsIgnoreCase(p.getString(PREF_LOGIN, ""))
			&& !Utils.isEmpty(p.getString(PREF_PASSWORD, ""));
	}

	public static void clear(Context context)
	{
		pref(context).edit().remove(PREF_LOGIN).remove(PREF_PASSWORD).commit();
		try
		{
			KeyStore ks = KeyStore.getInstance(KEYSTORE);
			ks.load(null);
			ks.deleteEntry(KEY_ALIAS);
		}
		catch (Exception e)
		{
			// no Keystore or no key: nothing to delete
		}
	}

	public static void readPassword(final Activity activity, String login, final Callback callback)
	{
		if (!isAvailable(activity) || !hasPassword(activity, login))
		{
			callback.onFallback("");
			return;
		}
		final byte[] blob = Base64.decode(pref(activity).getString(PREF_PASSWORD, ""), Base64.NO_WRAP);
		final Cipher cipher;
		try
		{
			cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, getKey(false), new GCMParameterSpec(128, blob, 0, 12));
		}
		catch (KeyPermanentlyInvalidatedException e)
		{
			// A finger was added or removed: the key is gone for good and so is the password.
			clear(activity);
			callback.onFallback("Zmieniono odciski palców w telefonie - wpisz hasło.");
			return;
		}
		catch (Exception e)
		{
			callback.onFallback("Nie odczytano hasła spod odcisku palca: " + e.getMessage());
			return;
		}
		authenticate(activity, "Przyłóż palec, aby się zalogować", cipher, new SaveCallback()
		{
			@Override
			public void onSaved(boolean ok)
			{
				String password = null;
				try
				{
					if (ok) password = new String(cipher.doFinal(blob, 12, blob.length - 12), "UTF-8");
				}
				catch (Exception e)
				{
					// the tag did not match: treated as not read
				}
				if (password != null) callback.onPassword(password);
				else callback.onFallback("");
			}
		});
	}

	/**
	 * Encrypts the password with a new key after the finger is checked and keeps it for the login,
	 * in place of what was stored before.
	 */
	public static void savePassword(final Activity activity, final String login, final String password, final SaveCallback callback)
	{
		final Cipher cipher;
		try
		{
			if (!isAvailable(activity) || Utils.isEmpty(login) || Utils.isEmpty(password)) throw new IllegalStateException();
			clear(activity);
			cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, getKey(true));
		}
		catch (Exception e)
		{
			callback.onSaved(false);
			return;
		}
		authenticate(activity, "Przyłóż palec, aby zapamiętać hasło", cipher, new SaveCallback()
		{
			@Override
			public void onSaved(boolean ok)
			{
				try
				{
					if (ok)
					{
						byte[] ct = cipher.doFinal(password.getBytes("UTF-8"));
						byte[] out = new byte[12 + ct.length];
						System.arraycopy(cipher.getIV(), 0, out, 0, 12);
						System.arraycopy(ct, 0, out, 12, ct.length);
						ok = pref(activity).edit().putString(PREF_LOGIN, login.trim())
							.putString(PREF_PASSWORD, Base64.encodeToString(out, Base64.NO_WRAP)).commit();
					}
				}
				catch (Exception e)
				{
					ok = false;
				}
				callback.onSaved(ok);
			}
		});
	}

	/**
	 * Shows the system prompt for the cipher; done gets true once the finger unlocked it. A
	 * rejected finger lets the prompt ask again; an error or cancel gives false.
	 */
	private static void authenticate(Activity activity, String title, Cipher cipher, final SaveCallback callback)
	{
		// The cancel button and the error callback may both report: only the first one counts.
		final SaveCallback done = new SaveCallback()
		{
			private boolean reported;

			@Override
			public void onSaved(boolean ok)
			{
				if (!reported) callback.onSaved(ok);
				reported = true;
			}
		};
		new BiometricPrompt.Builder(activity)
			.setTitle(title)
			.setNegativeButton("Anuluj", activity.getMainExecutor(), new android.content.DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(android.content.DialogInterface dialog, int which)
				{
					done.onSaved(false);
				}
			})
			.build()
			.authenticate(new BiometricPrompt.CryptoObject(cipher), new CancellationSignal(), activity.getMainExecutor(),
				new BiometricPrompt.AuthenticationCallback()
				{
					@Override
					public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result)
					{
						done.onSaved(true);
					}

					@Override
					public void onAuthenticationError(int errorCode, CharSequence errString)
					{
						done.onSaved(false);
					}
				});
	}

	private static SecretKey getKey(boolean create) throws Exception
	{
		KeyStore ks = KeyStore.getInstance(KEYSTORE);
		ks.load(null);
		if (!create) return (SecretKey) ks.getKey(KEY_ALIAS, null);
		KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
		kg.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
			.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
			.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
			.setKeySize(256)
			.setUserAuthenticationRequired(true)
			.setInvalidatedByBiometricEnrollment(true)
			.build());
		return kg.generateKey();
	}

	private static SharedPreferences pref(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
