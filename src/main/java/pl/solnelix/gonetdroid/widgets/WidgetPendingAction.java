/*
 * Holds at most one pending widget action (table id, record key, action name) in static state
 * guarded by the class lock. set overwrites whatever was stored and stamps the time. take hands
 * the action back once, only for the same table and record and within five minutes; isTaskAction
 * tells whether a name is one of the four task actions.
 */
package pl.solnelix.gonetdroid.widgets;

public final class WidgetPendingAction
{
	/**
	 * Five minutes in milliseconds (300000); an action older than this is never returned by take.
	 */
	private static final long TTL = 5 * 60 * 1000;

	public static final String REPLY	= "reply";
	public static final String REMIND	= "remind";
	public static final String DELETE	= "delete";
	public static final String NEW		= "new";

	private static String action;
	private static int tableId;
	private static String recordKey;
	private static long time;

	public static boolean isTaskAction(String action)
	{
		return WidgetPrefs.A_START.equalsIgnoreCase(action) ||
			WidgetPrefs.A_PROGRESS.equalsIgnoreCase(action) ||
			WidgetPrefs.A_FINISH.equalsIgnoreCase(action) ||
			WidgetPrefs.A_CEDE.equalsIgnoreCase(action);
	}

	private WidgetPendingAction()
	{
	}

	public static synchronized void set(int tableId, String recordKey, String action)
	{
		WidgetPendingAction.tableId = tableId;
		WidgetPendingAction.recordKey = recordKey;
		WidgetPendingAction.action = action;
		time = System.currentTimeMillis();
	}

	public static synchronized String take(int tableId, String recordKey)
	{
		String r = null;
		// A null recordKey argument always yields null. A successful take clears action and key,
		// so a second call for the same record returns null.
		if (action != null && recordKey != null &&
			WidgetPendingAction.tableId == tableId && recordKey.equals(WidgetPendingAction.recordKey) &&
			System.currentTimeMillis() - time <= TTL)
		{
			r = action;
			action = null;
			WidgetPendingAction.recordKey = null;
		}
		return r;
	}
}
