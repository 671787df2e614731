/*
 * Builds a bottom-anchored dialog of actions grouped into titled sections, with a search field
 * above them and optional footer buttons below. Callers register sections, items, collapse rows
 * and footer buttons first; show() then builds the whole view tree once. fillContent() rebuilds
 * only the scrollable part, and it runs on every search keystroke and on refresh(). The shared
 * fields filter, expanded, root and content tie these together: root's onMeasure reads expanded to
 * cap the height, and fillContent reads filter to choose rows. Tapping any row, tile or footer
 * button closes the dialog and then runs that item's Runnable.
 */
package pl.solnelix.gonetdroid.ui.base;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;

import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.ui.IcoHelper;

/**
 * Dolne okno akcji z uchwytem, wewnetrznym szukaniem (skladanie znakow - "lodz"
 * znajduje "Łódź"), sekcjami w postaci listy lub siatki i opcjonalna stopka.
 * Dotkniecie poza arkuszem go zamyka, przewiniecie listy lub dotkniecie
 * uchwytu rozszerza arkusz do pelnej wysokosci.
 */
public class ActionSheet
{
	/**
	 * fillContent only tests kind == GRID, so LIST and any other value are laid out as list rows.
	 */
	public static final int LIST = 2;
	public static final int GRID = 1;

	/** Liczba kolumn siatki. */
	private static final int GRID_COLUMNS = 4;

	/** Start 62% ekranu, rozciagniecie do 92%. */
	private static final float HEIGHT_START = 0.62f;
	/**
	 * Both values are fractions of the screen's heightPixels; on a 2000 px tall screen the sheet
	 * is capped at 1240 px, or 1840 px once expanded.
	 */
	private static final float HEIGHT_FULL = 0.92f;

	private final Activity activity;
	private final float density;

	/**
	 * root and content are created anew by each show(); setExpanded and fillContent use them, so
	 * they only act on a sheet that has been shown.
	 */
	private LinearLayout root;
	private LinearLayout content;
	private Dialog dlg;
	/**
	 * Read by root's onMeasure. It is set to true by scrolling the list or focusing the search
	 * field, and the grip toggles it.
	 */
	private boolean expanded;
	/**
	 * A section's position in this list is the identifier returned by addSection and passed to
	 * add, clear, setLoading and setCollapsed.
	 */
	private final ArrayList<Sekcja> sections = new ArrayList<Sekcja>();
	private final ArrayList<Pozycja> footer = new ArrayList<Pozycja>();
	/**
	 * Holds already folded search text; an empty string means no filtering. show() resets it
	 * because it creates a new, empty search field.
	 */
	private String filter = "";

	public ActionSheet(Activity activity)
	{
		this.activity = activity;
		this.density = activity.getResources().getDisplayMetrics().density;
	}

	/** Dopisuje sekcje i zwraca jej identyfikator do add / setLoading. */
	public int addSection(String title, int kind, boolean add)
	{
		sections.add(new Sekcja(title, kind, add));
		// Sections are only ever appended, so an identifier stays valid; an unknown identifier
		// fails in ArrayList.get with IndexOutOfBoundsException.
		return sections.size() - 1;
	}

	/** Wrzuca akcje do sekcji, z ikona z IcoHelper. */
	public ActionSheet add(int section, int ico, String caption, Runnable run)
	{
		return add(section, ico, null, caption, false, run);
	}

	public ActionSheet add(int section, Drawable icon, String caption, Runnable run)
	{
		return add(section, 0, icon, caption, false, run);
	}

	public ActionSheet addDanger(int section, int ico, String caption, Runnable run)
	{
		return add(section, ico, null, caption, true, run);
	}

	private ActionSheet add(int section, int ico, Drawable icon, String caption, boolean danger,
			Runnable run)
	{
		Pozycja p = new Pozycja();
		p.ico = ico;
		p.icon = icon;
		p.caption = caption;
		p.danger = danger;
		p.run = run;
		// Items keep insertion order, and a grid fills its rows left to right in that order.
		sections.get(section).items.add(p);
		return this;
	}

	public void clear(int section)
	{
		// Keeps the title, kind and add flag, and drops items, loading and collapse settings; the
		// visible sheet changes only after refresh().
		Sekcja s = sections.get(section);
		s.items.clear();
		s.loading = false;
		s.more = null;
		s.collapseOver = -1;
	}

	/** Pokazuje ladowanie zamiast pustej listy. */
	public void setLoading(int section, boolean loading)
	{
		// fillContent shows the loading row only while the section has no matching items and the
		// search field is empty.
		sections.get(section).loading = loading;
	}

	/**
	 * Gdy sekcja ma wiecej niz "over" akcji (i nic nie wpisano w szukanie),
	 * zamiast nich pokazuje jeden wiersz z liczba akcji.
	 */
	public void setCollapsed(int section, int over, int ico, String caption, Runnable run)
	{
		// With over = 5 and 8 items, an unfiltered sheet shows one row with count "8" instead of
		// the eight actions; a negative over, as after clear(), turns collapsing off.
		Sekcja s = sections.get(section);
		s.collapseOver = over;
		s.more = new Pozycja();
		s.more.ico = ico;
		s.more.caption = caption;
		s.more.run = run;
	}

	/** Przycisk stopki, zawsze na dole arkusza. */
	public void addFooter(Drawable icon, String caption, Runnable run)
	{
		Pozycja p = new Pozycja();
		p.icon = icon;
		p.caption = caption;
		p.run = run;
		// The footer list is read only while show() builds the sheet, so buttons added later
		// appear on the next show().
		footer.add(p);
	}

	public boolean isShowing()
	{
		return dlg != null && dlg.isShowing();
	}

	public void dismiss()
	{
		if (isShowing())
			dlg.dismiss();
	}

	/** Przebudowuje tresc odkrytego arkusza, np. po wczytaniu danych. */
	public void refresh()
	{
		// Rebuilds with the current filter, so typed search text stays applied.
		if (isShowing())
			fillContent();
	}

	/** Buduje arkusz i pokazuje go przy dolnej krawedzi ekranu. */
	public void show()
	{
		// A finishing activity gets no dialog, and no field is changed.
		if (activity.isFinishing())
			return;
		final int screenH = activity.getResources().getDisplayMetrics().heightPixels;
		filter = "";

		root = new LinearLayout(activity)
		{
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
			{
				// AT_MOST lets a short list make the sheet shorter than the cap; a long one is
				// limited to 62% or 92% of the screen height taken at show() time.
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(
						Math.round(screenH * (expanded ? HEIGHT_FULL : HEIGHT_START)), MeasureSpec.AT_MOST);
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		};
		root.setOrientation(LinearLayout.VERTICAL);

		GradientDrawable bg = new GradientDrawable();
		bg.setColor(activity.getColor(R.color.gp_card));
		float r = 22 * density;
		// Radii come as x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
		// the two top corners are rounded.
		bg.setCornerRadii(new float[] { r, r, r, r, 0, 0, 0, 0 });
		root.setBackground(bg);

		FrameLayout grip = new FrameLayout(activity);
		View handle = new View(activity);
		GradientDrawable hb = new GradientDrawable();
		hb.setColor(activity.getColor(R.color.gp_text3));
		hb.setCornerRadius(2 * density);
		handle.setBackground(hb);
		handle.setAlpha(0.5f);
		grip.addView(handle, new FrameLayout.LayoutParams(dp(40), dp(4), Gravity.CENTER));
		grip.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Unlike scrolling and search focus, the grip can also collapse the sheet back to
				// 62%.
				setExpanded(!expanded);
			}
		});
		root.addView(grip, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				dp(22)));

		root.addView(searchField());

		content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(0, 0, 0, dp(6));
		// Focus na tresci, zeby pole szukania nie dostalo go na starcie i nie rozciagalo arkusza.
		content.setFocusableInTouchMode(true);

		// Przewiniecie listy rozciaga arkusz do pelnej wysokosci.
		final ScrollView sv = new ScrollView(activity);
		sv.addView(content);
		sv.setOnScrollChangeListener(new View.OnScrollChangeListener()
		{
			@Override
			public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
			{
				if (scrollY > 0 && !expanded)
					setExpanded(true);
			}
		});
		// Zero height with weight 1 gives the scroll view only the space left after the grip,
		// search field and footer, so the footer stays visible when the content is taller than the
		// cap.
		root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		if (!footer.isEmpty())
		{
			View line = new View(activity);
			line.setBackgroundColor(activity.getColor(R.color.gp_line));
			root.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					Math.max(1, dp(1))));
			LinearLayout fr = new LinearLayout(activity);
			fr.setOrientation(LinearLayout.HORIZONTAL);
			for (Pozycja p : footer)
				fr.addView(footerButton(p), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			root.addView(fr);
		}

		// Content is filled before the dialog exists, so the first layout already measures the
		// real rows.
		fillContent();

		content.requestFocus();

		dlg = new Dialog(activity, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
		dlg.setContentView(root, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dlg.setCanceledOnTouchOutside(true);
		Window w = dlg.getWindow();
		if (w != null)
		{
			w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// Full width plus bottom gravity makes the window span the screen edge to edge at the
			// bottom; WRAP_CONTENT height lets root's onMeasure set the actual height.
			w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			w.setGravity(Gravity.BOTTOM);
			w.setWindowAnimations(android.R.style.Animation_InputMethod);
			// Klawiatura zmniejsza okno, a na starcie jest ukryta.
			w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
					| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		dlg.show();
	}

	private void setExpanded(boolean value)
	{
		if (expanded != value)
		{
			expanded = value;
			// requestLayout makes onMeasure run again with the new cap; a call with the current
			// value does nothing.
			root.requestLayout();
		}
	}

	private View searchField()
	{
		EditText et = new EditText(activity);
		et.setHint("Szukaj akcji…");
		et.setSingleLine(true);
		et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		et.setTextColor(activity.getColor(R.color.gp_text));
		et.setHintTextColor(activity.getColor(R.color.gp_text3));
		GradientDrawable sb = new GradientDrawable();
		sb.setColor(activity.getColor(R.color.gp_soft));
		sb.setCornerRadius(21 * density);
		et.setBackground(sb);
		// Clearing the tint list stops the theme's tint from recolouring the rounded background.
		et.setBackgroundTintList(null);
		et.setPadding(dp(16), 0, dp(16), 0);
		Drawable lupa = activity.getDrawable(android.R.drawable.ic_menu_search);
		if (lupa != null)
		{
			// mutate() gives this field its own copy, so the tint does not change other users of
			// the same system icon.
			lupa = lupa.mutate();
			lupa.setTint(activity.getColor(R.color.gp_text3));
			// setCompoundDrawablesRelative uses the drawable's existing bounds, so they must be
			// set to 20dp beforehand.
			lupa.setBounds(0, 0, dp(20), dp(20));
			et.setCompoundDrawablesRelative(lupa, null, null, null);
			et.setCompoundDrawablePadding(dp(10));
		}
		// Wejscie w pole szukania rozciaga arkusz.
		et.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
					setExpanded(true);
			}
		});
		et.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Every edit folds the text once and rebuilds all visible rows.
				filter = fold(s.toString());
				fillContent();
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, dp(44));
		lp.leftMargin = dp(14);
		lp.rightMargin = dp(14);
		lp.bottomMargin = dp(4);
		et.setLayoutParams(lp);
		return et;
	}

	/** Male litery bez ogonkow; NFD nie rozklada "ł", wiec zamieniane osobno, zeby "lodz" znalazlo "Łódź". */
	private static String fold(String s)
	{
		// Trace for " Łódź ": trim gives "Łódź", Polish lowercase gives "łódź", NFD splits ó and ź
		// into a base letter plus a combining mark, and the regex removes the marks, leaving
		// "łodz"; the next line turns it into "lodz".
		String f = Normalizer.normalize(s.trim().toLowerCase(new Locale("pl", "PL")),
				Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
		return f.replace('ł', 'l');
	}

	private boolean matches(Pozycja p)
	{
		// The caption is folded the same way as the filter, and matching is by substring, so "dz"
		// also matches "Łódź".
		return filter.length() == 0 || fold(p.caption).contains(filter);
	}

	private void fillContent()
	{
		content.removeAllViews();
		boolean any = false;
		for (Sekcja s : sections)
		{
			ArrayList<Pozycja> vis = new ArrayList<Pozycja>();
			for (Pozycja p : s.items)
				if (matches(p))
					vis.add(p);
			// While the user is searching, a loading section with no matches is hidden instead of
			// showing a spinner.
			boolean waiting = s.loading && filter.length() == 0;
			// A section with no visible items that is not waiting is skipped entirely, header
			// included.
			if (vis.isEmpty() && !waiting)
				continue;
			any = true;
			content.addView(header(s.title));

			// Reached only when waiting is true, so the header is followed by the loading row.
			if (vis.isEmpty())
			{
				content.addView(loadingRow());
				continue;
			}

			// Collapse compares the total item count, not the visible one, and applies only
			// without search text, so a search always shows the individual matching actions.
			if (filter.length() == 0 && s.more != null && s.collapseOver >= 0
					&& s.items.size() > s.collapseOver)
			{
				// The count is rewritten on each rebuild, so it follows items added or cleared
				// since the last pass.
				s.more.count = String.valueOf(s.items.size());
				content.addView(row(s.more));
			}
			else if (s.kind == GRID)
				addGrid(vis, s.add);
			else
				for (Pozycja p : vis)
					content.addView(row(p));
		}
		// When no section produced anything, one message says whether the search or an empty sheet
		// is the cause.
		if (!any)
		{
			TextView tv = new TextView(activity);
			tv.setText(filter.length() > 0 ? "Brak akcji pasujących do wpisanego tekstu" : "Brak akcji");
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setTextColor(activity.getColor(R.color.gp_text3));
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setPadding(dp(18), dp(24), dp(18), dp(24));
			content.addView(tv);
		}
	}

	/** Naglowek sekcji wielkimi literami. */
	private View header(String title)
	{
		TextView tv = new TextView(activity);
		tv.setText(title.toUpperCase(new Locale("pl", "PL")));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		tv.setLetterSpacing(0.07f);
		tv.setTextColor(activity.getColor(R.color.gp_text3));
		tv.setPadding(dp(18), dp(12), dp(18), dp(6));
		return tv;
	}

	private View loadingRow()
	{
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(dp(20), dp(10), dp(18), dp(10));
		ProgressBar pb = new ProgressBar(activity);
		pb.setIndeterminate(true);
		row.addView(pb, new LinearLayout.LayoutParams(dp(20), dp(20)));
		TextView tv = new TextView(activity);
		tv.setText("Wczytywanie…");
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tv.setTextColor(activity.getColor(R.color.gp_text3));
		LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tp.leftMargin = dp(16);
		row.addView(tv, tp);
		return row;
	}

	private void addGrid(ArrayList<Pozycja> items, boolean add)
	{
		// Six items give two rows: four tiles, then two tiles followed by two Space views.
		for (int i = 0; i < items.size(); i += GRID_COLUMNS)
		{
			LinearLayout row = new LinearLayout(activity);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setPadding(dp(6), 0, dp(6), 0);
			for (int k = i; k < i + GRID_COLUMNS; k++)
			{
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
				if (k < items.size())
					row.addView(tile(items.get(k), add), lp);
				else
					row.addView(new Space(activity), lp); // pusta kolumna domyka rzad
			}
			content.addView(row);
		}
	}

	/** Kafelek siatki: ikona w zaokraglonym polu, pod nia nazwa akcji. */
	private View tile(Pozycja p, boolean add)
	{
		LinearLayout t = new LinearLayout(activity);
		t.setOrientation(LinearLayout.VERTICAL);
		t.setGravity(Gravity.CENTER_HORIZONTAL);
		t.setPadding(dp(2), dp(8), dp(2), dp(8));
		t.setBackgroundResource(selectableBackground());

		FrameLayout box = new FrameLayout(activity);
		GradientDrawable bg = new GradientDrawable();
		// The section's add flag chooses the icon box colour, and it applies to every tile of that
		// section.
		bg.setColor(activity.getColor(add ? R.color.gp_ok_bg : R.color.gp_soft));
		bg.setCornerRadius(15 * density);
		box.setBackground(bg);
		box.addView(icon(p), new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
		t.addView(box, new LinearLayout.LayoutParams(dp(46), dp(46)));

		TextView tv = new TextView(activity);
		tv.setText(p.caption);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		fitLongestWord(tv, p.caption);
		tv.setTextColor(activity.getColor(p.danger ? R.color.gp_bad : R.color.gp_text));
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setMaxLines(2);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setPadding(0, dp(6), 0, 0);
		t.addView(tv);

		t.setOnClickListener(click(p));
		return t;
	}

	/**
	 * Zmniejsza podpis (najwyzej do 9sp), gdy samo najdluzsze slowo
	 * nie miesci sie w kolumnie.
	 */
	private void fitLongestWord(TextView tv, String caption)
	{
		int screenW = activity.getResources().getDisplayMetrics().widthPixels;
		// Column width minus tile padding. For a 1080 px screen at density 3: (1080 − 36) / 4 − 18
		// = 243 px.
		float avail = (screenW - dp(12)) / (float) GRID_COLUMNS - dp(6);
		float widest = 0;
		// Words are split on single spaces and measured with the paint already set to 12sp.
		for (String word : caption.split(" "))
			widest = Math.max(widest, tv.getPaint().measureText(word));
		if (widest > avail)
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(9f, 12f * avail / widest));
	}

	/** Wiersz listy: ikona, nazwa i opcjonalny licznik. */
	private View row(Pozycja p)
	{
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(dp(18), dp(11), dp(18), dp(11));
		row.setBackgroundResource(selectableBackground());

		row.addView(icon(p), new LinearLayout.LayoutParams(dp(22), dp(22)));

		TextView tv = new TextView(activity);
		tv.setText(p.caption);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.5f);
		tv.setTextColor(activity.getColor(p.danger ? R.color.gp_bad : R.color.gp_text));
		tv.setSingleLine(true);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		tp.leftMargin = dp(16);
		row.addView(tv, tp);

		// Only the collapse row built in fillContent has a count.
		if (p.count != null)
		{
			TextView cv = new TextView(activity);
			cv.setText(p.count + "  ›");
			cv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			cv.setTextColor(activity.getColor(R.color.gp_text3));
			row.addView(cv);
		}

		row.setOnClickListener(click(p));
		return row;
	}

	/** Przycisk stopki: ikona obok etykiety. */
	private View footerButton(Pozycja p)
	{
		LinearLayout b = new LinearLayout(activity);
		b.setOrientation(LinearLayout.HORIZONTAL);
		b.setGravity(Gravity.CENTER);
		b.setPadding(dp(8), dp(12), dp(8), dp(14));
		b.setBackgroundResource(selectableBackground());
		b.addView(icon(p), new LinearLayout.LayoutParams(dp(18), dp(18)));
		TextView tv = new TextView(activity);
		tv.setText(p.caption);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
		tv.setTextColor(activity.getColor(R.color.gp_text2));
		tv.setSingleLine(true);
		LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tp.leftMargin = dp(8);
		b.addView(tv, tp);
		b.setOnClickListener(click(p));
		return b;
	}

	private ImageView icon(Pozycja p)
	{
		ImageView iv = new ImageView(activity);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// A Drawable takes precedence over an IcoHelper number, and an ico of 0 or less leaves the
		// image empty.
		if (p.icon != null)
			iv.setImageDrawable(p.icon);
		else if (p.ico > 0)
			iv.setImageResource(IcoHelper.getIcoResId(p.ico));
		return iv;
	}

	private View.OnClickListener click(final Pozycja p)
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The sheet closes first and the action runs afterwards; a null run only closes
				// it.
				dismiss();
				if (p.run != null)
					p.run.run();
			}
		};
	}

	private int selectableBackground()
	{
		TypedValue tv = new TypedValue();
		activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
		// resourceId stays 0 if the theme does not resolve the attribute, and
		// setBackgroundResource(0) then leaves the view without a background.
		return tv.resourceId;
	}

	private int dp(float v)
	{
		// Rounds to the nearest pixel, for example dp(22) at density 2.625 is 57.75, which becomes
		// 58.
		return Math.round(v * density);
	}

	/**
	 * title, kind and add are fixed at creation; items, more, loading and collapseOver change
	 * through the ActionSheet methods.
	 */
	private static class Sekcja
	{
		final String title;
		final int kind;
		final boolean add;
		final ArrayList<Pozycja> items = new ArrayList<Pozycja>();
		Pozycja more;
		boolean loading;
		int collapseOver = -1;

		Sekcja(String title, int kind, boolean add)
		{
			this.title = title;
			this.kind = kind;
			this.add = add;
		}
	}

	/**
	 * The fields are set directly by the add methods, setCollapsed and addFooter; count is filled
	 * only by fillContent for a collapse row.
	 */
	private static class Pozycja
	{
		int ico;
		Drawable icon;
		String caption;
		String count;
		boolean danger;
		Runnable run;
	}
}
