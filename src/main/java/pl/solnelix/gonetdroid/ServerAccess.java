package pl.solnelix.gonetdroid;

/**
 * Access to the secret that signs the user in to the server without typing it (the password kept
 * behind the fingerprint, read through BaseActivity.getBiometrics()).
 */
public final class ServerAccess
{
	private ServerAccess()
	{
	}

	public interface SecretCallback
	{
		/**
		 * password is null when it was not read, and failure then says why (empty when the user
		 * only cancelled).
		 */
		void gotSecret(String failure, String password);
	}
}
