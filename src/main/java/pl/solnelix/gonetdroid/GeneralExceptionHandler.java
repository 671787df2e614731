package pl.solnelix.gonetdroid;

/**
 * Shows to the user the failures that end an authentication.
 */
public final class GeneralExceptionHandler
{
	private GeneralExceptionHandler()
	{
	}

	/**
	 * Shows a failure that has a text of its own as a long toast and returns true; an empty one
	 * (a cancel) returns false and is left to the caller.
	 */
	public static boolean renderAuthException(String failure)
	{
		if (Utils.isEmpty(failure) || Utils.getApp() == null) return false;
		Utils.getApp().toastLong(failure);
		return true;
	}
}
