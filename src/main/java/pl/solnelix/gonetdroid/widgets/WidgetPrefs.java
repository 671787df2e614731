/*
 * Reads the widget's settings from the default shared preferences: chosen action buttons per item
 * type, discreet mode, calendar range, reminder length and excluded mailboxes. Invalid stored
 * numbers fall back to their defaults. setup wires a preference screen. It stops multi-select
 * action lists from accepting more than MAX_ACTIONS entries. It fills the mailbox list from the
 * saved widget state and, on change, stores the unchecked mailboxes as a comma-separated exclusion
 * list, then asks existing widgets to refresh.
 */
package pl.solnelix.gonetdroid.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.R;

public final class WidgetPrefs
{
	public static final String DISCREET			= "pref_widget_discreet";
	public static final String CALENDAR_DAYS	= "pref_widget_calendar_days";
	public static final String MAILBOXES		= "pref_widget_mailboxes";
	public static final String MAILBOXES_OFF	= "pref_widget_mb_off";
	public static final String MAIL_ACTIONS		= "pref_widget_mail_actions";
	public static final String MSG_ACTIONS		= "pref_widget_msg_actions";
	public static final String TASK_ACTIONS		= "pref_widget_task_actions";
	public static final String TASK_PREVIEW		= "pref_widget_task_preview";
	public static final String MONO_ICONS		= "pref_widget_mono_icons";
	public static final String REMINDER			= "pref_widget_reminder";
	public static final String DELETE_CONFIRM	= "pref_widget_delete_confirm";

	/**
	 * Caps both the list returned by actions and the selections setup lets the user save.
	 */
	public static final int MAX_ACTIONS = 3;

	public static final String A_REPLY			= "reply";
	public static final String A_POSTPONE		= "postpone";
	public static final String A_DELETE_NOW		= "delete_now";
	public static final String A_DELETE			= "delete";
	public static final String A_READ			= "read";
	public static final String A_SEEN			= "seen";
	public static final String A_START			= "start";
	public static final String A_PROGRESS		= "progress";
	public static final String A_FINISH			= "finish";
	public static final String A_CEDE			= "cede";

	// kolejność wyświetlania akcji
	private static final String[] MAIL_ORDER = {
		A_REPLY, A_SEEN, A_READ, A_DELETE_NOW, A_DELETE
	};
	private static final String[] MSG_ORDER = {
		A_REPLY, A_POSTPONE, A_READ
	};
	private static final String[] TASK_ORDER = {
		A_START, A_PROGRESS, A_FINISH, A_CEDE
	};

	private WidgetPrefs()
	{
	}

	private static SharedPreferences pref(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Wybrane przyciski (max 3) dla danego typu elementu, w stałej kolejności.
	 */
	public static List<String> actions(Context context, int type)
	{
		SharedPreferences p = pref(context);
		String key;
		String[] order;
		Set<String> def;
		// Type 12 selects the mail key and order, 11 the message ones, and any other value the
		// task ones.
		if (type == 12)
		{
			key = MAIL_ACTIONS;
			order = MAIL_ORDER;
			def = new HashSet<String>();
			def.add(A_REPLY);
			// With the mail check preference unset and mail delete left at its default true, the
			// default is {reply, seen, delete_now}.
			def.add(A_READ.equals(p.getString("pref_widget_mail_check", "")) ? A_READ : A_SEEN);
			if (p.getBoolean("pref_widget_mail_delete", true))
				def.add(A_DELETE_NOW);
		}
		else if (type == 11)
		{
			key = MSG_ACTIONS;
			order = MSG_ORDER;
			def = new HashSet<String>(Arrays.asList(MSG_ORDER));
		}
		else
		{
			key = TASK_ACTIONS;
			order = TASK_ORDER;
			def = new HashSet<String>(Arrays.asList(A_START, A_PROGRESS, A_FINISH));
		}
		// The default applies only when the key was never stored; a saved set, even an empty one,
		// is used as is.
		Set<String> chosen = p.getStringSet(key, def);
		List<String> r = new ArrayList<String>();
		// Walking the fixed order array makes button order independent of the set's iteration
		// order. If all five mail actions were stored, the result is reply, seen, read.
		for (String a : order)
		{
			if (chosen.contains(a) && r.size() < MAX_ACTIONS)
				r.add(a);
		}
		return r;
	}

	/**
	 * Tryb dyskretny: "on" zawsze, "system" wg ustawień powiadomień na ekranie blokady.
	 */
	public static boolean discreet(Context context)
	{
		// Any value other than "on" or "system", including an absent one, means off.
		String v = pref(context).getString(DISCREET, "off");
		if ("on".equals(v))
			return true;
		if ("system".equals(v))
		{
			try
			{
				// Both settings default to 1 when missing, so discreet mode applies only when one
				// is explicitly 0; any exception counts as not discreet.
				if (Settings.Secure.getInt(
					context.getContentResolver(), "lock_screen_allow_private_notifications", 1) == 0)
					return true;
				return Settings.Secure.getInt(
					context.getContentResolver(), "lock_screen_show_notifications", 1) == 0;
			}
			catch (Exception ex)
			{
				return false;
			}
		}
		return false;
	}

	public static int calendarDays(Context context)
	{
		try
		{
			// Clamped to 1..14, so "20" gives 14 and "0" gives 1; non-numeric text gives 7.
			return Math.max(1, Math.min(14, Integer.parseInt(pref(context).getString(CALENDAR_DAYS, "7"))));
		}
		catch (NumberFormatException ex)
		{
			return 7;
		}
	}

	public static int reminderMinutes(Context context)
	{
		try
		{
			// Not clamped; any parsable integer is returned unchanged.
			return Integer.parseInt(pref(context).getString(REMINDER, "60"));
		}
		catch (NumberFormatException ex)
		{
			return 60;
		}
	}

	/**
	 * Indeks opcji "Przypomnij za" (tablica Const) odpowiadający ustawieniu
	 * widżetu, albo -1 (wartość spoza tablicy).
	 */
	public static int reminderChoice(Context context)
	{
		// Multiplying by a long literal avoids int overflow; 60 minutes becomes 3600000 ms, which
		// is then matched exactly against the array entries.
		long ms = reminderMinutes(context) * 60000L;
		for (int i=0; i<Const.FieldValues.WIADOMOSCHEAD_PRZYPOMNIJ_ZA_VALUES.length; ++i)
		{
			if (Const.FieldValues.WIADOMOSCHEAD_PRZYPOMNIJ_ZA_VALUES[i] == ms)
				return i;
		}
		return -1;
	}

	/**
	 * Identyfikatory skrzynek wyłączonych z widżetu (lista po przecinku).
	 */
	public static String mailboxesOff(Context context)
	{
		return pref(context).getString(MAILBOXES_OFF, "");
	}

	public static void setup(final PreferenceActivity activity)
	{
		// max. 3 zaznaczone akcje
		Preference.OnPreferenceChangeListener max3 = new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// Returning false keeps the previously stored set, so an over-limit choice is
				// rejected with a toast rather than trimmed.
				if (newValue instanceof Set && ((Set<?>) newValue).size() > MAX_ACTIONS)
				{
					Toast.makeText(activity, R.string.widget_actions_max, Toast.LENGTH_LONG).show();
					return false;
				}
				return true;
			}
		};
		for (String key : new String[]{MAIL_ACTIONS, MSG_ACTIONS, TASK_ACTIONS})
		{
			Preference p = activity.findPreference(key);
			// Keys absent from this screen are skipped.
			if (p != null)
				p.setOnPreferenceChangeListener(max3);
		}

		Preference mb = activity.findPreference(MAILBOXES);
		if (mb instanceof MultiSelectListPreference)
			setupMailboxes(activity, (MultiSelectListPreference) mb);
	}

	private static void setupMailboxes(final Context context, final MultiSelectListPreference mb)
	{
		// Without any known mailboxes the list is disabled and no change listener is attached.
		final List<WidgetItem> boxes = WidgetState.load(context).items(15);
		if (boxes.isEmpty())
		{
			mb.setEnabled(false);
			mb.setSummary(R.string.widget_mailboxes_unknown);
			return;
		}
		String[] names = new String[boxes.size()];
		String[] ids = new String[boxes.size()];
		Set<String> off = new HashSet<String>(Arrays.asList(mailboxesOff(context).split(",")));
		Set<String> on = new HashSet<String>();
		for (int i=0; i<boxes.size(); ++i)
		{
			names[i] = boxes.get(i).from;
			ids[i] = String.valueOf(boxes.get(i).id);
			// Every mailbox whose id is not in the stored exclusion list starts checked.
			if (!off.contains(ids[i]))
				on.add(ids[i]);
		}
		mb.setEntries(names);
		mb.setEntryValues(ids);
		mb.setValues(on);
		mb.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// Stores the inverse of the selection. With boxes 3, 5 and 8 and only 5 checked,
				// the stored value is "3,8". Ids excluded earlier but missing from the loaded list
				// are dropped.
				Set<?> chosen = (Set<?>) newValue;
				StringBuilder s = new StringBuilder();
				for (WidgetItem b : boxes)
				{
					if (!chosen.contains(String.valueOf(b.id)))
					{
						if (s.length() > 0)
							s.append(',');
						s.append(b.id);
					}
				}
				// Returning true afterwards lets the preference also persist its own chosen set
				// under MAILBOXES; refresh is requested only when widgets exist.
				pref(context).edit().putString(MAILBOXES_OFF, s.toString()).commit();
				if (WidgetRenderer.hasWidgets(context))
					WidgetRenderer.requestRefresh(context);
				return true;
			}
		});
	}
}
