/*
 * Collects tile buttons and list rows, each an icon code, a caption and a Runnable, through
 * chained addButton and addRow calls. show then builds the whole dialog layout in code: a title
 * header, tiles grouped three per row, an optional divider, and one clickable row per list entry,
 * all inside a ScrollView. A click on any tile or row dismisses the dialog and then runs that
 * entry's Runnable. Static helpers sort action lists, pick icon codes and shorten captions for
 * tiles.
 */
package pl.solnelix.gonetdroid.ui.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.ui.IcoHelper;

/**
 * Okienko wyboru akcji - kafle przycisków (po trzy w wierszu) i lista wierszy.
 */
public class ActionChooser {

    private final Activity activity;
    private final String title;
    private final String subtitle;
    /**
     * Both lists keep insertion order, and show renders them in that order; an entry added twice
     * appears twice.
     */
    private final ArrayList<Pozycja> buttons = new ArrayList<>();
    private final ArrayList<Pozycja> rows = new ArrayList<>();

    public ActionChooser(Activity activity, String title, String subtitle) {
        this.activity = activity;
        this.title = title;
        this.subtitle = subtitle;
    }

    public ActionChooser addButton(int ico, String caption, Runnable run) {
        buttons.add(new Pozycja(ico, caption, run));
        return this;
    }

    public ActionChooser addRow(int ico, String caption, Runnable run) {
        rows.add(new Pozycja(ico, caption, run));
        return this;
    }

    /**
     * True only when no tile and no row was added; show would then display just the header and the
     * cancel button.
     */
    public boolean isEmpty() {
        return buttons.isEmpty() && rows.isEmpty();
    }

    /**
     * Zwraca {@code true}, gdy typ akcji jest systemowy (0, 1, 2 lub 6).
     */
    public static boolean isSystem(Action action) {
        // Type 0 counts as system here, but sortSystem gives it the same rank as every non-system
        // type.
        int type = action.getActionType();
        return type == 2 || type == 1
            || type == 6 || type == 0;
    }

    /**
     * Sortuje listę akcji wg {@code actionType}: 2, 1, 6, potem
     * pozostałe. W razie remisu zachowuje wcześniejszą kolejność dzięki
     * stabilnemu porządkowi {@link Collections#sort}.
     */
    public static void sortSystem(List<Action> list) {
        Collections.sort(list, new Comparator<Action>() {
            @Override
            public int compare(Action a, Action b) {
                // Ranks run from 0 to 3, so the subtraction cannot overflow. Example: types 5, 6,
                // 2, 1 get ranks 3, 2, 0, 1 and end up ordered 2, 1, 6, 5.
                return rank(a.getActionType()) - rank(b.getActionType());
            }
            private int rank(int type) {
                if (type == 2) return 0;
                if (type == 1) return 1;
                if (type == 6) return 2;
                return 3;
            }
        });
    }

    /**
     * Sortuje listę akcji użytkownika alfabetycznie wg {@code caption} przy użyciu
     * kolejności sortowania polskiej (kolator z locale pl_PL).
     */
    public static void sortUser(List<Action> list) {
        // A new Collator is obtained on each call and captured by the comparator; null captions
        // compare as empty strings, so they sort ahead of non-empty captions.
        final Collator collator = Collator.getInstance(new Locale("pl", "PL"));
        Collections.sort(list, new Comparator<Action>() {
            @Override
            public int compare(Action a, Action b) {
                return collator.compare(Utils.ifNull(a.getCaption(), ""), Utils.ifNull(b.getCaption(), ""));
            }
        });
    }

    /**
     * Kod ikony akcji - dla typów 0, 1 i 6 stała ikona, dla pozostałych
     * ikona wskazana przez akcję.
     */
    public static int systemIco(Action action) {
        // The ADD, EDIT and COPY type constants map to fixed icon codes; any other type falls back
        // to the action's own icon code.
        switch (action.getActionType()) {
            case Const.ActionTypes.ADD: return 265;
            case Const.ActionTypes.EDIT: return 210;
            case Const.ActionTypes.COPY: return 220;
            default: return action.getIco();
        }
    }

    /** Skraca etykietę akcji do jednego słowa na przycisk (bez "..."). */
    public static String buttonCaption(String caption) {
        // Null becomes empty, every "..." is dropped and the text trimmed, then only the part
        // before the first space is kept. Example: "Open file..." becomes "Open file", the space
        // is at index 4, and the result is "Open"; a one-word caption is returned whole.
        String s = Utils.ifNull(caption, "").replace("...", "").trim();
        int space = s.indexOf(' ');
        return space > 0 ? s.substring(0, space) : s;
    }

    public void show() {
        // No dialog is shown for a finishing activity, because the window it would attach to is
        // going away.
        if (activity.isFinishing()) return;
        final float d = activity.getResources().getDisplayMetrics().density;
        // This one-element holder lets the click listeners, which are built before the dialog
        // exists, reach the dialog later. It is filled before show, so it is set by the time any
        // click can happen.
        final AlertDialog[] dlg = new AlertDialog[1];

        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(0, 0, 0, Math.round(4 * d));

        // nagłówek: tytuł i opcjonalny podtytuł
        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Math.round(22 * d), Math.round(20 * d), Math.round(22 * d), Math.round(14 * d));
        LinearLayout ht = new LinearLayout(activity);
        ht.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 makes the title column take all horizontal space left in the
        // header.
        LinearLayout.LayoutParams htp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        TextView tt = new TextView(activity);
        tt.setTextAppearance(android.R.style.TextAppearance_Material_DialogWindowTitle);
        tt.setText(title);
        ht.addView(tt);
        // The subtitle is added only when it is non-empty, and it is capped at three lines with an
        // ellipsis.
        if (!Utils.isEmpty(subtitle)) {
            TextView st = new TextView(activity);
            st.setText(subtitle);
            st.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            st.setTextColor(activity.getColor(R.color.gp_text2));
            st.setMaxLines(3);
            st.setEllipsize(android.text.TextUtils.TruncateAt.END);
            st.setPadding(0, Math.round(10 * d), 0, 0);
            ht.addView(st);
        }
        head.addView(ht, htp);
        box.addView(head);

        final ArrayList<View> views = new ArrayList<>();
        for (final Pozycja p : buttons) views.add(button(p, d, dlg));
        // Tiles are placed three per row, and missing slots in the last row get blank views with
        // the same weight, so all tiles keep equal widths. Example: 4 tiles give rows [0, 1, 2]
        // and [3, blank, blank].
        for (int i = 0; i < views.size(); i += 3) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(Math.round(18 * d), 0, Math.round(18 * d), Math.round(8 * d));
            for (int k = i; k < i + 3; k++) {
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                bp.leftMargin = Math.round(4 * d);
                bp.rightMargin = Math.round(4 * d);
                if (k < views.size()) row.addView(views.get(k), bp);
                else row.addView(new View(activity), bp);
            }
            box.addView(row);
        }

        // linia rozdzielająca kafle od listy
        if (!views.isEmpty() && !rows.isEmpty()) {
            View line = new View(activity);
            line.setBackgroundColor(activity.getColor(R.color.gp_line));
            // The height is at least one pixel even when rounding the density gives zero.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, Math.round(d)));
            lp.leftMargin = Math.round(22 * d);
            lp.rightMargin = Math.round(22 * d);
            lp.topMargin = Math.round(4 * d);
            lp.bottomMargin = Math.round(4 * d);
            box.addView(line, lp);
        }

        for (final Pozycja p : rows) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Math.round(22 * d), Math.round(10 * d), Math.round(22 * d), Math.round(10 * d));
            // The resolved theme selectable background gives the row touch feedback.
            row.setBackgroundResource(selectableBackground());
            row.addView(icon(p.ico, 22, d));
            TextView tv = new TextView(activity);
            tv.setText(p.caption);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.5f);
            tv.setTextColor(activity.getColor(R.color.gp_text));
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            tp.leftMargin = Math.round(16 * d);
            row.addView(tv, tp);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismiss comes before the action, so the chooser is already closed whatever
                    // the action does, even if it throws.
                    dlg[0].dismiss();
                    p.run.run();
                }
            });
            box.addView(row);
        }

        ScrollView sv = new ScrollView(activity);
        sv.addView(box);
        // The negative button has no listener, so it only closes the dialog.
        dlg[0] = new AlertDialog.Builder(activity)
            .setView(sv)
            .setNegativeButton(R.string.action_cancel, null)
            .create();
        dlg[0].show();
    }

    private ImageView icon(int ico, int sizeDp, float d) {
        // A non-positive code, or a code with no vector resource, leaves the view empty but still
        // reserves the square size, so captions stay aligned.
        int res = ico > 0 ? IcoHelper.getVectorResId(ico) : 0;
        ImageView iv = new ImageView(activity);
        if (res != 0) iv.setImageResource(res);
        iv.setLayoutParams(new LinearLayout.LayoutParams(Math.round(sizeDp * d), Math.round(sizeDp * d)));
        return iv;
    }

    /**
     * Builds one tile with a rounded soft-coloured fill and the theme selectable drawable as
     * foreground, so the press feedback draws over the fill. The caption is limited to two lines.
     */
    private View button(final Pozycja p, float d, final AlertDialog[] dlg) {
        LinearLayout b = new LinearLayout(activity);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setGravity(Gravity.CENTER_HORIZONTAL);
        b.setPadding(Math.round(4 * d), Math.round(10 * d), Math.round(4 * d), Math.round(9 * d));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(activity.getColor(R.color.gp_soft));
        bg.setCornerRadius(14 * d);
        b.setBackground(bg);
        b.setForeground(activity.getDrawable(selectableBackground()));
        b.addView(icon(p.ico, 24, d));
        TextView tv = new TextView(activity);
        tv.setText(p.caption);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        tv.setTextColor(activity.getColor(R.color.gp_text));
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setMaxLines(2);
        tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
        tv.setPadding(0, Math.round(5 * d), 0, 0);
        b.addView(tv);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg[0].dismiss();
                p.run.run();
            }
        });
        return b;
    }

    /**
     * Resolves the theme's selectableItemBackground attribute to a resource id; button loads a
     * fresh drawable from it for each tile.
     */
    private int selectableBackground() {
        TypedValue tv = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
        return tv.resourceId;
    }

    /**
     * Immutable entry holding an icon code, a caption and the action to run.
     */
    private static class Pozycja {
        final int ico;
        final String caption;
        final Runnable run;
        Pozycja(int ico, String caption, Runnable run) {
            this.ico = ico;
            this.caption = caption;
            this.run = run;
        }
    }

}
