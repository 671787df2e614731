/*
 * Supplies the rows of a home-screen widget list: the service hands each widget a Factory for the
 * item type read from EXTRA_TYPE, and the Factory turns the items loaded by WidgetState into
 * RemoteViews. onDataSetChanged must run first; it rebuilds the row list (for type 14 with a day
 * header row whenever the day key changes) and counts the items left out. getCount and getViewAt
 * then read that shared state, adding one trailing "+N" row when items are left out. The static
 * helpers parse "yyyy-MM-dd HH:mm" strings into captions relative to today, and every clickable
 * view gets a fill-in intent carrying an action name and, for item rows, the item's JSON.
 */
package pl.solnelix.gonetdroid.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.R;

/**
 * Lista elementów widżetu jako {@link RemoteViewsService}: wiadomości, poczta, zadania lub kalendarz
 * (kalendarz = nagłówki dni + zdarzenia). Kliknięcia elementów i akcji trafiają do odbiorcy przez
 * fill-in intent z JSON-em elementu.
 */
public class WidgetListService extends RemoteViewsService {

	/**
	 * Intent extra read by onGetViewFactory to choose which item list the Factory shows; when it
	 * is absent, type 12 is used.
	 */
	public static final String EXTRA_TYPE = "pl.solnelix.gonetdroid.widget.TYPE";

	// Kolory paska wiadomości (RGB, zamieniane przez bgr): dzisiejsze / starsze.
	private static final int MSG_COLOR_TODAY = (0x40 << 16) | (0xFF << 8) | 0x40;
	/**
	 * Both constants are written as RGB and only reach a view through bgr, which swaps red and
	 * blue before use.
	 */
	private static final int MSG_COLOR_OLD   = (0x40 << 16) | (0x40 << 8) | 0xFF;
	// Separator (kropka środkowa) i półpauza w zakresach godzin.
	private static final String DOT  = new String(new byte[]{0x20, (byte)0xc2, (byte)0xb7, 0x20}, java.nio.charset.StandardCharsets.UTF_8);
	private static final String DASH = new String(new byte[]{(byte)0xe2, (byte)0x80, (byte)0x93}, java.nio.charset.StandardCharsets.UTF_8);

	/** Zamienia miejscami składowe czerwoną i niebieską; alfa = 255. */
	static int bgr(int rgb) {
		// Because alpha is forced to 255, the result is never 0 for any input, so stripe always
		// shows a stripe built from this value, even for an input of 0.
		return Color.argb(255, Color.blue(rgb), Color.green(rgb), Color.red(rgb));
	}

	/** Inicjały nadawcy: pierwsze litery najwyżej dwóch wyrazów (podział po odstępach i znakach . @ _ -). */
	static String initials(String from) {
		// A null sender is treated like an empty one, so the method returns "?" instead of
		// throwing.
		if (from == null) from = "";
		from = from.trim();
		if (from.length() == 0) return "?";
		StringBuilder letters = new StringBuilder();
		// Runs of whitespace and the characters . @ _ - count as one separator, so "Jan  Kowalski"
		// gives the parts "Jan" and "Kowalski" and the result "JK".
		String[] parts = from.split("[\\s.@_-]+");
		// The loop stops as soon as two letters are collected, so a three-word name yields only
		// the first two initials.
		for (int i = 0; i < parts.length && letters.length() < 2; i++) {
			// Parts that start with punctuation or are empty (a leading separator produces an
			// empty first part) add no letter.
			if (parts[i].length() > 0 && Character.isLetterOrDigit(parts[i].charAt(0)))
				letters.append(Character.toUpperCase(parts[i].charAt(0)));
			// For any text with '@' after its first character, only the first part is examined:
			// "jan.kowalski@host" gives "J", not "JK".
			if (from.indexOf('@') > 0) break;            // adres e‑mail: tylko pierwsza litera
		}
		// When no part began with a letter or digit, "?" is returned instead of an empty avatar.
		return letters.length() == 0 ? "?" : letters.toString();
	}

	/** Wiersz listy: dzień (nagłówek) albo element. */
	private static final class Row {
		final WidgetItem item; // null → wiersz-dzień
		final String day;      // nagłówek dnia (yyyy-MM-dd do dayCaption)
		Row(WidgetItem it, String d) { item = it; day = d; }
	}

	/**
	 * Joins two optional texts with the DOT separator, trimming both; when one side is null or
	 * blank, the other is returned alone, and two blank sides give "".
	 */
	static String join(String a, String b) {
		String ta = a == null ? "" : a.trim(), tb = b == null ? "" : b.trim();
		if (ta.length() == 0) return tb;
		if (tb.length() == 0) return ta;
		return ta + DOT + tb;
	}

	/** Krótka data: dziś → godzina "H:mm", wczoraj → "wczoraj", inaczej dd.MM. */
	static String shortDate(String s) {
		Calendar c = parse(s);
		if (c == null) return "";
		long days = daysFromToday(c);
		// A time today is shown without a leading zero, for example "09:05" becomes "9:05" through
		// hm.
		if (days == 0) return hm(s);
		if (days == -1) return "wczoraj";
		return s.substring(8, 10) + "." + s.substring(5, 7);
	}

	/** Termin zadania: "dziś"/godzina, "jutro", "wczoraj" lub dd.MM. */
	static String taskDue(String s) {
		Calendar c = parse(s);
		if (c == null) return "";
		long days = daysFromToday(c);
		// A due time of exactly 00:00 counts as "whole day", so it shows "dziś" instead of "0:00".
		if (days == 0) return "00:00".equals(s.substring(11, 16)) ? "dziś" : hm(s);
		if (days == 1) return "jutro";
		if (days == -1) return "wczoraj";
		return s.substring(8, 10) + "." + s.substring(5, 7);
	}

	/** Czy termin minął; termin o 0:00 obowiązuje do końca tego dnia. */
	static boolean isPast(String s) {
		Calendar c = parse(s);
		if (c == null) return false;
		// Moving a midnight due time forward one day keeps the task not yet past for the whole of
		// its due day; a task due at 00:00 today turns past only at the next midnight.
		if ("00:00".equals(s.substring(11, 16))) c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis() < System.currentTimeMillis();
	}

	/**
	 * Expects a string of at least 16 characters; callers only reach it after parse has accepted
	 * the same string, which guarantees that length.
	 */
	private static String hm(String ymdhm) {
		String h = ymdhm.substring(11, 16);
		return h.startsWith("0") ? h.substring(1) : h;
	}

	/**
	 * Opis godzin/zakresu zdarzenia:
	 *   • ten sam dzień: „H:mm–H:mm”; z 0:00 → „cały dzień” (gdy koniec to koniec dnia) lub „do H”/„od H”.
	 *   • różne dni, początek dziś lub później i nie o 0:00: „H:mm–<termin końca>”; inaczej „do <koniec>”.
	 */
	static String hours(android.content.Context c, String start, String end) {
		// Either end may be missing; each branch below checks null before slicing the string,
		// because substring on a short or null value would throw.
		Calendar s = parse(start), e = parse(end);
		// Without a usable start, only the end is described ("do " plus endCaption), or nothing
		// when the end is missing too.
		if (s == null) return e == null ? "" : "do " + endCaption(end);
		boolean startAllDay = "00:00".equals(start.substring(11, 16));
		if (e == null) return startAllDay ? c.getString(R.string.widget_all_day) : hm(start);
		boolean endDay = isDayEnd(end);                               // 0:00/23:59 → koniec dnia
		// Characters 0-10 are the date part, so equal prefixes mean both ends fall on the same
		// calendar day.
		if (start.substring(0, 10).equals(end.substring(0, 10))) {    // ten sam dzień
			if (startAllDay)
				return endDay ? c.getString(R.string.widget_all_day) : "do " + hm(end);
			// Worked example: start "09:00", end "10:30" on one day gives "9:00", DASH, "10:30";
			// an end of 23:59 instead gives "od 9:00".
			return endDay ? "od " + hm(start) : hm(start) + DASH + hm(end);
		}
		// A multi-day range that starts at a set hour today or later shows its start hour plus the
		// end from taskDue, such as "9:00" DASH "jutro"; ranges that began earlier or start at
		// midnight describe only their end.
		if (!startAllDay && daysFromToday(s) >= 0)
			return hm(start) + DASH + taskDue(end);
		return "do " + endCaption(end);
	}

	/** Koniec dnia: 0:00 lub 23:59. */
	private static boolean isDayEnd(String s) {
		String tm = s.substring(11, 16);
		return "00:00".equals(tm) || "23:59".equals(tm);
	}

	/** Opis końca zakresu: dziś → „dziś”/godzina, jutro → „jutra”, inaczej dd.MM; poza dniem dzisiejszym z godziną, jeśli to nie koniec dnia. */
	private static String endCaption(String s) {
		// Callers must pass a string that parse accepts: both calls in hours happen only after the
		// end was parsed successfully, and a null Calendar here would fail in daysFromToday.
		Calendar c = parse(s);
		long days = daysFromToday(c);
		boolean fullDays = isDayEnd(s);
		String date = days == 0 ? (fullDays ? "dziś" : hm(s)) : days == 1 ? "jutra" : s.substring(8, 10) + "." + s.substring(5, 7);
		// Today's end already holds its hour in date, and a day-end time adds nothing, so only
		// other ends get " H:mm" appended, for example "jutra 14:30".
		return days == 0 || fullDays ? date : date + " " + hm(s);
	}

	/** Klucz grupy zdarzenia: dzień początku (yyyy-MM-dd); zdarzenia zaczęte wcześniej lub bez daty trafiają pod dzień dzisiejszy. */
	static String dayKey(String start) {
		Calendar c = parse(start);
		// Items that started before today or have no readable start are all grouped under today's
		// header, so a running multi-day item appears under the first header.
		if (c == null || daysFromToday(c) < 0) {
			Calendar t = Calendar.getInstance();
			return String.format("%04d-%02d-%02d", t.get(Calendar.YEAR), t.get(Calendar.MONTH) + 1, t.get(Calendar.DAY_OF_MONTH));
		}
		return start.substring(0, 10);
	}

	/** Nagłówek dnia: dzisiaj/jutro lub „<dzień tyg.> dd.MM” (np. „sob. 24.05”). */
	static String dayCaption(android.content.Context c, String day) {
		// A day key has no time, so " 00:00" is appended to reach the 16-character layout that
		// parse requires.
		Calendar d = parse(day + " 00:00");
		if (d == null) return day;
		long diff = daysFromToday(d);
		// Keys before today are captioned as today, matching dayKey, which files past items under
		// today.
		if (diff <= 0) return c.getString(R.string.widget_today);           // dziś / przeszłość
		if (diff == 1) return c.getString(R.string.widget_tomorrow);
		String[] weeks = {"nd.", "pon.", "wt.", "\u015Br.", "czw.", "pt.", "sob."};
		// Calendar.DAY_OF_WEEK is 1 for Sunday through 7 for Saturday, hence the index shift by
		// one into an array that starts with Sunday.
		return weeks[d.get(Calendar.DAY_OF_WEEK) - 1] + " " + day.substring(8, 10) + "." + day.substring(5, 7);
	}

	private static Calendar parse(String ymdhm) {
		// Values shorter than 16 characters or beginning with "18" are treated as having no date.
		if (ymdhm == null || ymdhm.length() < 16 || ymdhm.startsWith("18")) return null;
		try {
			Calendar c = Calendar.getInstance();
			// The Calendar month is zero-based, so the month field from the text is reduced by
			// one; seconds are set to 0.
			c.set(Integer.parseInt(ymdhm.substring(0, 4)), Integer.parseInt(ymdhm.substring(5, 7)) - 1,
					Integer.parseInt(ymdhm.substring(8, 10)), Integer.parseInt(ymdhm.substring(11, 13)),
					Integer.parseInt(ymdhm.substring(14, 16)), 0);
			// Clearing milliseconds leaves whole minutes, so two equal strings give equal times
			// and daysFromToday compares exact midnights.
			c.set(Calendar.MILLISECOND, 0);
			return c;
		} catch (Exception e) { return null; }
	}

	private static long daysFromToday(Calendar c) {
		Calendar dt = Calendar.getInstance();
		// Today's midnight in the device time zone serves as the reference point.
		dt.set(Calendar.HOUR_OF_DAY, 0); dt.set(Calendar.MINUTE, 0); dt.set(Calendar.SECOND, 0); dt.set(Calendar.MILLISECOND, 0);
		Calendar d = (Calendar) c.clone();
		d.set(Calendar.HOUR_OF_DAY, 0); d.set(Calendar.MINUTE, 0); d.set(Calendar.SECOND, 0);
		// Rounding, not truncation, absorbs daylight-saving days: a 23-hour gap gives 0.958, which
		// rounds to 1 day, and a 25-hour gap gives 1.04, which also rounds to 1.
		return Math.round((d.getTimeInMillis() - dt.getTimeInMillis()) / 86400000.0);
	}

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// The application context outlives the service call, and the Factory keeps it for all
		// later rendering.
		return new Factory(getApplicationContext(), intent.getIntExtra(EXTRA_TYPE, 12));
	}

	private static final class Factory implements RemoteViewsFactory {
		private final Context context;
		private final int type;
		/**
		 * Replaced wholesale in onDataSetChanged and read by getCount and getViewAt; header rows
		 * and item rows are interleaved here in display order.
		 */
		private List<Row> rows = new ArrayList<>();
		private int more;                       // liczba elementów poza listą („+N więcej”)

		Factory(Context ctx, int type) { context = ctx; this.type = type; }

		@Override public void onCreate() { }
		@Override public void onDestroy() { }

		@Override
		public void onDataSetChanged() {
			// The widget state is loaded again on every refresh, so each update reflects the
			// current stored items and counters.
			WidgetState st = WidgetState.load(context);
			List<WidgetItem> items = st.items(type);
			rows = new ArrayList<>();
			String lastDay = null;
			for (WidgetItem it : items) {
				if (type == 14) {
					String d = dayKey(it.start);            // kalendarz: nagłówek przy zmianie dnia
					// A header is added whenever the key differs from the previous item's key, so
					// headers come out one per day only when items arrive ordered by day.
					if (!d.equals(lastDay)) { rows.add(new Row(null, d)); lastDay = d; }
				}
				rows.add(new Row(it, null));
			}
			// Only types 11, 12 and 13 have a total counter; every other type gets total 0 and
			// therefore no "+N" row.
			int total = type == 12 ? st.mails : (type == 11 ? st.messages : (type == 13 ? st.tasks : 0));
			// With state 3 no "+N" row is shown; otherwise the count is the difference between the
			// counter and the loaded items, clamped at 0 when more items are loaded than counted.
			more = st.state == 3 ? 0 : Math.max(0, total - items.size());
		}

		@Override public int getCount() { return rows.size() + (more > 0 ? 1 : 0); }

		@Override
		public RemoteViews getViewAt(int position) {
			WidgetRenderer.Palette pal = WidgetRenderer.Palette.get(context);
			SharedPreferences pref =
					PreferenceManager.getDefaultSharedPreferences(context);
			// Positions past the real rows can only be the single extra row that getCount adds
			// when more is above 0.
			if (position >= rows.size()) {
				RemoteViews more = new RemoteViews(context.getPackageName(), R.layout.widget_list_more);
				// Any type other than 12 or 11 falls back to the task plural and table.
				int typ = type == 12 ? R.plurals.widget_more_mail
						: type == 11 ? R.plurals.widget_more_messages
						: R.plurals.widget_more_tasks;
				int src = type == 12 ? Const.TableId.T_POCZTAHEAD
						: type == 11 ? Const.TableId.T_WIADOMOSCHEAD_OK
						: Const.TableId.T_ZADANIA;
				// The count is passed twice: once to pick the plural form and once as the format
				// argument, for example more = 5 gives the plural form for 5 with "5" filled in.
				more.setTextViewText(R.id.wMore, context.getResources().getQuantityString(typ, this.more, this.more));
				pal.apply(more, R.id.wMore, "setTextColor", pal.onvL, pal.onvD);
				Intent fi = new Intent();
					// This row carries a "list" action with a table id instead of item JSON, so
					// the receiver opens the whole list.
					fi.putExtra("pl.solnelix.gonetdroid.widget.ACTION", "list");
					fi.putExtra("pl.solnelix.gonetdroid.widget.TABLE", src);
				more.setOnClickFillInIntent(R.id.wMore, fi);
				return more;
			}
			Row row = rows.get(position);
			if (row.item == null) {
				RemoteViews day = new RemoteViews(context.getPackageName(), R.layout.widget_list_day);
				day.setTextViewText(R.id.wDay, dayCaption(context, row.day));
				pal.apply(day, R.id.wDay, "setTextColor", pal.onL, pal.onD);
				return day;
			}
			WidgetItem it = row.item;
			// Discreet mode hides subjects and descriptions in both bind methods, while senders
			// and times stay visible.
			boolean discreet = WidgetPrefs.discreet(context);     // tryb dyskretny: treść ukryta
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_list_item);
			// Both bind methods set every view whose state depends on the item, so values left
			// over from an earlier item do not carry over.
			if (it.isTask()) bindTask(rv, it, pref, discreet);
			else bindMessage(rv, it, pref, discreet);
			pal.apply(rv, R.id.wItemBg, "setColorFilter", pal.itemL, pal.itemD);
			// Tło awatara i tekst inicjałów na nim.
			pal.apply(rv, R.id.wAvatarBg, "setColorFilter", pal.contL, pal.contD);
			pal.apply(rv, R.id.wAvatar, "setTextColor", pal.onContL, pal.onContD);
			pal.apply(rv, R.id.wFrom, "setTextColor", pal.onL, pal.onD);
			pal.apply(rv, R.id.wSubject, "setTextColor", pal.onvL, pal.onvD);
			pal.apply(rv, R.id.wAct1, "setColorFilter", pal.onvL, pal.onvD);
			pal.apply(rv, R.id.wAct2, "setColorFilter", pal.onvL, pal.onvD);
			pal.apply(rv, R.id.wAct3, "setColorFilter", pal.onvL, pal.onvD);
			pal.apply(rv, R.id.wAttach, "setColorFilter", pal.onvL, pal.onvD);
			String json = "{}";                                   // kliknięcie wiersza → akcja „open” z JSON-em elementu
			// If the item cannot be serialized, the row still opens with an empty JSON object
			// instead of failing to render.
			try { json = it.toJson().toString(); } catch (Exception ignored) { }
			rv.setOnClickFillInIntent(R.id.wItem, fill("open", json));

			// Akcje z ustawień, przefiltrowane wg praw i stanu elementu; najwyżej trzy przyciski.
			List<String> actions = new ArrayList<>();
			// Tasks read the action list stored for type 13 whatever their own type; other items
			// use their own type.
			for (String a : WidgetPrefs.actions(context, it.isTask() ? 13 : it.type)) {
				if (available(context, it, a)) actions.add(a);
			}
			int[] acts = {R.id.wAct1, R.id.wAct2, R.id.wAct3};
			final float density = context.getResources().getDisplayMetrics().density;
			// Only three button views exist, so any filtered actions beyond the third are dropped.
			for (int i = 0; i < acts.length; i++) {
				if (i < actions.size()) {
					String action = actions.get(i);
					rv.setViewVisibility(acts[i], View.VISIBLE);
					rv.setImageViewResource(acts[i], actionIcon(it, action));
					int tintRes = actionTint(action);
					// Actions without their own tint keep the palette filter applied to the
					// buttons just above.
					if (tintRes != 0) rv.setInt(acts[i], "setColorFilter", context.getColor(tintRes));
					rv.setContentDescription(acts[i], context.getString(actionText(it, action)));
					rv.setOnClickFillInIntent(acts[i], fill(receiverAction(it, action), json));
				} else {
					rv.setViewVisibility(acts[i], View.GONE);
				}
			}
			// With no buttons, the text gets a 12 dp right padding converted to pixels, for
			// example 24 px at density 2.0; otherwise the buttons provide the spacing.
			rv.setViewPadding(R.id.wText, 0, 0, actions.isEmpty() ? Math.round(12.0F * density) : 0, 0);
			return rv;
		}

		/** Wiadomość: nadawca, temat, czas, stan, pasek i podgląd treści. */
		private void bindMessage(RemoteViews rv, WidgetItem it, SharedPreferences pref, boolean discreet) {
			// An empty or missing sender marks a system message, shown under a fixed name with the
			// avatar "G".
			boolean system = it.from == null || it.from.length() == 0;      // brak nadawcy → wiadomość systemowa
			String sender = system ? context.getString(R.string.widget_sender_system) : it.from;
			rv.setTextViewText(R.id.wFrom, sender);
			rv.setTextViewText(R.id.wSubject, discreet ? context.getString(R.string.widget_hidden)
					: (it.subject != null && it.subject.length() != 0 ? it.subject : context.getString(R.string.widget_no_subject)));
			rv.setTextViewText(R.id.wTime, shortDate(it.date));
			WidgetRenderer.Palette pal = WidgetRenderer.Palette.get(context);
			pal.apply(rv, R.id.wTime, "setTextColor", pal.onvL, pal.onvD);
			rv.setTextViewText(R.id.wAvatar, system ? "G" : initials(sender));
			int esi = 0;                                   // 0 = bez paska
			// Type 12 uses the item's own colour when it is not negative; type 11 is coloured by
			// whether its date is before today; other cases get 0, which hides the stripe.
			if (it.type == 12 && it.color >= 0) esi = bgr(it.color);
			else if (it.type == 11) {
				Calendar dt = parse(it.date);
				if (dt != null) esi = bgr(daysFromToday(dt) < 0 ? MSG_COLOR_OLD : MSG_COLOR_TODAY);
			}
			stripe(rv, esi);
			// Ikona stanu poczty.
			int stateIco = 0, stateMono = 0, stateTint = 0;   // tint 0 = kolor z palety
			if (it.type == 12) {
				// Each of the states 0, 1 and 2 picks a mono and a colour drawable; state 2 has no
				// tint and takes the palette colour, and any other state hides the icon.
				if (it.state == 0) { stateIco = R.drawable.ico221; stateMono = R.drawable.ic_w_unknown; stateTint = R.color.widget_icon_navy; }
				else if (it.state == 1) { stateIco = R.drawable.ico261; stateMono = R.drawable.ic_w_known; stateTint = R.color.widget_icon_green; }
				else if (it.state == 2) { stateIco = R.drawable.ico071; stateMono = R.drawable.ic_w_people; }
			}
			if (stateIco != 0) { rv.setViewVisibility(R.id.wState, View.VISIBLE); icon(rv, R.id.wState, stateMono, stateIco, stateTint, pref); }
			else rv.setViewVisibility(R.id.wState, View.GONE);
			priorityIcon(rv, it.priority == 1, pref);
			// Messages never show the attachment or group icons; both views are reset here.
			rv.setViewVisibility(R.id.wAttach, View.GONE);
			rv.setViewVisibility(R.id.wGroup, View.GONE);
			// Podgląd treści – tylko dla wiadomości.
			preview(rv, it.type == 11 && !discreet && pref.getBoolean("pref_widget_msg_preview", true) ? it.preview : null);
		}

		/** Zadanie/zdarzenie: temat, czas lub termin, opis z postępem, osoba, ikony i pasek. */
		private void bindTask(RemoteViews rv, WidgetItem it, SharedPreferences pref, boolean discreet) {
			WidgetRenderer.Palette pal = WidgetRenderer.Palette.get(context);
			rv.setTextViewText(R.id.wFrom, it.subject != null && it.subject.length() != 0 ? it.subject : context.getString(R.string.widget_no_subject));
			// Po terminie (poza kalendarzem): termin w kolorze ostrzegawczym; inaczej zakres godzin.
			boolean overdue = it.type != 14 && isPast(it.date);
			String time = overdue ? taskDue(it.date) : hours(context, it.start, it.date);
			if (overdue && time.length() == 0) time = context.getString(R.string.widget_task_overdue);
			rv.setTextViewText(R.id.wTime, time);
			if (overdue) rv.setTextColor(R.id.wTime, context.getColor(R.color.gp_warnf));
			else pal.apply(rv, R.id.wTime, "setTextColor", pal.onvL, pal.onvD);
			String sub = join(it.kh, it.info);
			// The sender is used as the description only when both kh and info are blank.
			if (sub.length() == 0) sub = it.from == null ? "" : it.from;
			// While status is 1 with progress above 0, the percentage is prefixed: progress 40 and
			// description "X" give "40%" DOT "X".
			if (it.status == 1 && it.progress > 0) sub = join(it.progress + "%", sub);
			if (discreet) sub = context.getString(R.string.widget_hidden);
			rv.setTextViewText(R.id.wSubject, sub);
			boolean system = it.from == null || it.from.length() == 0;
			rv.setTextViewText(R.id.wAvatar, system ? "G" : initials(it.from));
			rv.setContentDescription(R.id.wAvatar, it.from);
			rv.setViewVisibility(R.id.wState, View.GONE);
			priorityIcon(rv, it.priority == 1, pref);
			// number above 0 shows the attachment icon, and bit value 2 in flags shows the group
			// icon.
			rv.setViewVisibility(R.id.wAttach, it.number > 0 ? View.VISIBLE : View.GONE);
			if ((it.flags & 2) != 0) {
				rv.setViewVisibility(R.id.wGroup, View.VISIBLE);
				pal.apply(rv, R.id.wGroup, "setColorFilter", pal.onvL, pal.onvD);
			} else rv.setViewVisibility(R.id.wGroup, View.GONE);
			// The item's own colour takes precedence; without one, priorityColor may still return
			// 0 and hide the stripe.
			stripe(rv, it.color >= 0 ? bgr(it.color) : priorityColor(it.priority));
			preview(rv, discreet || !pref.getBoolean("pref_widget_task_preview", true) ? null : it.preview);
		}

		/** Ikona wysokiego priorytetu: widoczna tylko dla wysokiego. */
		private void priorityIcon(RemoteViews rv, boolean high, SharedPreferences pref) {
			// Visibility is always set, so a high-priority icon from an earlier item is hidden
			// when this item is not high priority.
			rv.setViewVisibility(R.id.wPrio, high ? View.VISIBLE : View.GONE);
			if (high) icon(rv, R.id.wPrio, R.drawable.ic_w_prio, R.drawable.ico201, R.color.widget_icon_orange, pref);
		}

		/** Ikona jednobarwna (z odcieniem lub kolorem palety) albo kolorowa, wg ustawienia pref_widget_mono_icons. */
		private void icon(RemoteViews rv, int viewId, int mono, int ico, int orangeRes, SharedPreferences pref) {
			// Mono icons are the default when the preference was never stored.
			if (pref.getBoolean("pref_widget_mono_icons", true)) {
				rv.setImageViewResource(viewId, mono);
				// A non-zero colour resource tints the mono icon with that fixed colour; with 0, a
				// base colour is set first and the palette is then applied on top.
				if (orangeRes != 0) rv.setInt(viewId, "setColorFilter", context.getColor(orangeRes));
				else {
					WidgetRenderer.Palette pl = WidgetRenderer.Palette.get(context);
					rv.setInt(viewId, "setColorFilter", context.getColor(R.color.widget_on_variant));
					pl.apply(rv, viewId, "setColorFilter", pl.onvL, pl.onvD);
				}
			} else {
				rv.setImageViewResource(viewId, ico);
				// Resetting the filter keeps a full-colour drawable from being drawn with a tint
				// set on this view before.
				rv.setInt(viewId, "setColorFilter", 0);
			}
		}

		/** Wiersz podglądu pod treścią: ukryty, gdy brak tekstu. */
		private void preview(RemoteViews rv, String text) {
			if (text == null || text.length() <= 0) { rv.setViewVisibility(R.id.wPreview, View.GONE); return; }
			WidgetRenderer.Palette pl = WidgetRenderer.Palette.get(context);
			rv.setViewVisibility(R.id.wPreview, View.VISIBLE);
			rv.setTextViewText(R.id.wPreview, text);
			pl.apply(rv, R.id.wPreview, "setTextColor", pl.onvL, pl.onvD);
		}

		/** Pionowy pasek w podanym kolorze; 0 = ukryty. */
		private static void stripe(RemoteViews rv, int bgr) {
			// INVISIBLE rather than GONE keeps the stripe's space, so rows with and without a
			// stripe line up.
			if (bgr != 0) { rv.setViewVisibility(R.id.wStripe, View.VISIBLE); rv.setInt(R.id.wStripe, "setColorFilter", bgr); }
			else rv.setViewVisibility(R.id.wStripe, View.INVISIBLE);
		}

		/** Kolor paska wg priorytetu: 1 → ostrzegawczy, 2 → zielony, inaczej 0 (bez paska). */
		private int priorityColor(int priority) {
			if (priority == 1) return context.getColor(R.color.gp_warnf);
			return priority == 2
					? context.getColor(R.color.gp_okf) : 0;
		}

		/**
		 * Czy akcja jest dostępna: usuwanie tylko dla poczty z prawem usunięcia; zakończenie i przekazanie
		 * wymagają praw; zadania zakończone nie mają akcji, a „start” tylko dla nierozpoczętych.
		 */
		private static boolean available(Context context, WidgetItem it, String a) {
			// Delete actions are decided here alone: they exist only for type 12 with canDelete,
			// and rights checks and task status are not consulted for them.
			if ("delete".equals(a) || "delete_now".equals(a)) return it.type == 12 && it.canDelete();
			// The right checks for finish and cede apply to every item kind, not only tasks.
			if ("finish".equals(a) && !WidgetState.hasRight(context, 1)) return false;
			if ("cede".equals(a) && !WidgetState.hasRight(context, 2)) return false;
			if (!it.isTask()) return true;
			// Tasks with status 2 get no buttons at all; start is offered only while status is 0.
			if (it.status == 2) return false;
			return !"start".equals(a) || it.status == 0;
		}

		/** Akcja przekazywana odbiorcy; dla wiadomości nieznane akcje stają się „read”. */
		private static String receiverAction(WidgetItem it, String a) {
			if (it.isTask()) return a;
			if ("reply".equals(a)) return "reply";
			if ("delete_now".equals(a)) return "delete_now";
			if ("delete".equals(a)) return "delete";
			if ("postpone".equals(a)) return "postpone";
			if ("seen".equals(a)) return "seen";
			// Any other action for a non-task, for example "progress", is sent as "read".
			return "read";
		}

		private static int actionIcon(WidgetItem it, String action) {
			if ("reply".equals(action)) return R.drawable.ic_w_reply;
			if ("seen".equals(action)) return R.drawable.ic_w_seen;
			// "read" shows a different icon for type 12 than for other types, matching actionText.
			if ("read".equals(action)) return it.type == 12 ? R.drawable.ic_w_read : R.drawable.ic_w_check;
			if ("delete_now".equals(action)) return R.drawable.ic_w_delete;
			if ("delete".equals(action)) return R.drawable.ic_w_delete_app;
			if ("postpone".equals(action)) return R.drawable.ic_w_postpone;
			if ("start".equals(action)) return R.drawable.ic_w_start;
			if ("progress".equals(action)) return R.drawable.ic_w_progress;
			if ("finish".equals(action)) return R.drawable.ic_w_done;
			// Any action not listed above, including "cede", gets the cede icon.
			return R.drawable.ic_w_cede;
		}

		private static int actionTint(String action) {
			// Return values are colour resource ids that getViewAt resolves with getColor; 0 means
			// no own tint.
			if ("read".equals(action) || "finish".equals(action)) return R.color.widget_icon_green;
			if ("start".equals(action)) return R.color.widget_icon_navy;
			return 0; // kolor z palety
		}

		private static int actionText(WidgetItem it, String action) {
			if ("reply".equals(action)) return R.string.widget_reply;
			if ("seen".equals(action)) return R.string.widget_mark_seen_mail;
			if ("read".equals(action)) return it.type == 12 ? R.string.widget_mark_read_mail : R.string.widget_mark_read;
			if ("delete_now".equals(action)) return R.string.widget_delete;
			if ("delete".equals(action)) return R.string.widget_delete_app;
			if ("postpone".equals(action)) return R.string.widget_postpone;
			if ("start".equals(action)) return R.string.widget_task_start;
			if ("progress".equals(action)) return R.string.widget_task_progress;
			if ("finish".equals(action)) return R.string.widget_task_finish;
			// Unknown actions fall back to the cede text, matching the icon fallback in
			// actionIcon.
			return R.string.widget_task_cede;
		}

		/** Fill-in intent: akcja i JSON elementu. */
		private static Intent fill(String action, String json) {
			Intent fi = new Intent();
			// Both extras are merged by the system into the list's click template intent, so the
			// receiver sees the action and the item together.
			fi.putExtra("pl.solnelix.gonetdroid.widget.ACTION", action);
			fi.putExtra("pl.solnelix.gonetdroid.widget.ITEM", json);
			return fi;
		}

		@Override public RemoteViews getLoadingView() { return null; } // systemowa
		/**
		 * Must match the number of distinct layouts getViewAt inflates: item, day header and the
		 * "+N" row.
		 */
		@Override public int getViewTypeCount() { return 3; }          // element / dzień / „+N więcej”
		@Override public long getItemId(int position) { return position; }
		/**
		 * Ids are just positions and change whenever rows are inserted, so they are declared
		 * unstable.
		 */
		@Override public boolean hasStableIds() { return false; }
	}
}
