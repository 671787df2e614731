/*
 * Keeps the look of one form field in step with its state. The focused and error flags, plus the
 * fixed required, locked and background settings, feed apply, which recolors the caption and both
 * icons and, when enabled, rebuilds the box background with a bottom line. setFocused, showError
 * and clearError change state and then call apply. The error message view is created on first use
 * and appended to the box. Static helpers build the background drawable and icons, widen a view's
 * touch area, and provide a row that caps its natural width.
 */
package pl.solnelix.gonetdroid.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.ui.IcoHelper;

/**
 * Wygląd pola formatki: kolor etykiety i ikon, tło z linią dolną
 * oraz komunikat błędu pod polem.
 */
public class PoleFormatki {

    private final LinearLayout box;
    private final TextView caption;
    private final ImageView icon;
    private final ImageView hint;
    private final boolean required;
    private final boolean locked;
    /** Czy pole rysuje własne tło z linią dolną. */
    private final boolean background;
    /**
     * Both flags start false, and error takes priority over focus in apply.
     */
    private boolean focused;
    private boolean error;

    /**
     * Created by the first showError and reused after that; clearError hides it with GONE rather
     * than removing it.
     */
    private TextView errorView;

    /**
     * @param background czy ustawiać tło pola z linią dolną
     */
    public PoleFormatki(LinearLayout box, TextView caption, ImageView icon, ImageView hint,
        boolean required, boolean locked, boolean background) {
        this.box = box;
        this.caption = caption;
        this.icon = icon;
        this.hint = hint;
        this.required = required;
        this.locked = locked;
        this.background = background;
        // The constructor applies the initial look at once, so the box is styled before any state
        // change.
        apply();
    }

    /** Zmienia stan fokusu i odświeża wygląd. */
    public void setFocused(boolean focused) {
        // apply rebuilds the background, so it is skipped when focus did not actually change.
        if (this.focused != focused) {
            this.focused = focused;
            apply();
        }
    }

    /** Pokazuje komunikat błędu pod polem. */
    public void showError(String text) {
        error = true;
        // Only the first call appends the view, so the message lands after whatever children the
        // box has at that moment.
        if (errorView == null) {
            errorView = createErrorView(box.getContext());
            box.addView(errorView);
        }
        errorView.setText(text);
        errorView.setVisibility(View.VISIBLE);
        // apply runs after the view is made visible, so the background includes the inset for the
        // message.
        apply();
    }

    /** Ukrywa komunikat błędu. */
    public void clearError() {
        // Nothing happens when no error is shown. GONE frees the message's space and makes apply
        // drop the bottom inset.
        if (error) {
            error = false;
            if (errorView != null) errorView.setVisibility(View.GONE);
            apply();
        }
    }

    private int dp(float value) {
        return Math.round(value * box.getResources().getDisplayMetrics().density);
    }

    /** Ustawia kolory, pogrubienie i tło wg stanu pola. */
    private void apply() {
        Context ctx = box.getContext();
        boolean bold;
        int color;
        // Priority order: an error gives red bold text; focus gives the accent color, bold only
        // for required fields; a required, editable field gives bold normal text color; anything
        // else is dimmed and not bold.
        if (error) {
            bold = true;
            color = ctx.getColor(R.color.gp_bad);
        } else if (focused) {
            bold = required;
            color = ctx.getColor(R.color.gp_accent);
        } else if (required && !locked) {
            bold = true;
            color = ctx.getColor(R.color.gp_text);
        } else {
            bold = false;
            color = ctx.getColor(R.color.gp_text3);
        }
        if (caption != null) {
            caption.setTextColor(color);
            caption.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
        }
        // The icon and the hint share the caption color.
        ColorStateList tint = ColorStateList.valueOf(color);
        if (icon != null) icon.setImageTintList(tint);
        if (hint != null) hint.setImageTintList(tint);
        if (background) {
            int line;
            int lineWidth;
            if (error) {
                line = ctx.getColor(R.color.gp_bad);
                lineWidth = dp(2);
            } else if (focused) {
                line = ctx.getColor(R.color.gp_accent);
                lineWidth = dp(2);
            } else {
                line = ctx.getColor(R.color.pole_linia);
                lineWidth = dp(1);
            }
            // 30 dp equals the error view's 12 dp top margin plus its 18 dp height, so the field
            // background and line end above the message instead of behind it.
            int below = errorView != null && errorView.getVisibility() == View.VISIBLE ? dp(30) : 0;
            // zmiana tła może nadpisać padding, więc go zachowujemy
            int left = box.getPaddingLeft();
            int top = box.getPaddingTop();
            int right = box.getPaddingRight();
            int bottom = box.getPaddingBottom();
            // Locked fields get fill 0, a fully transparent color, so only the line shows.
            int panel = locked ? 0 : ctx.getColor(R.color.gp_card);
            box.setBackground(createBackground(panel, line, lineWidth, dp(8), below));
            box.setPadding(left, top, right, bottom);
        }
    }

    /**
     * Tło pola z zaokrąglonymi górnymi rogami i linią przy dolnej krawędzi,
     * podniesione o <code>bottomInset</code>.
     */
    public static Drawable createBackground(int fill, int line, int lineWidth, int radius, int bottomInset) {
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(fill);
        // Radii come in x,y pairs per corner, starting top-left and going clockwise, so only the
        // two top corners are rounded.
        panel.setCornerRadii(new float[] { radius, radius, radius, radius, 0, 0, 0, 0 });
        GradientDrawable lineD = new GradientDrawable();
        lineD.setColor(line);
        LayerDrawable layered = new LayerDrawable(new Drawable[] { panel, lineD });
        // Both layers end bottomInset above the bottom of the box. The line layer is pinned to the
        // bottom of that area, full width and lineWidth tall, and draws over the panel.
        layered.setLayerInset(0, 0, 0, 0, bottomInset);
        layered.setLayerInset(1, 0, 0, 0, bottomInset);
        layered.setLayerGravity(1, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
        layered.setLayerHeight(1, lineWidth);
        return layered;
    }

    private TextView createErrorView(Context ctx) {
        TextView view = new TextView(ctx);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        view.setTextColor(ctx.getColor(R.color.gp_bad));
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setGravity(Gravity.CENTER_VERTICAL);
        int errIco = IcoHelper.getVectorResId(201);
        if (errIco != 0) {
            // mutate gives this view its own drawable state, so the red tint does not affect other
            // uses of the same icon. Explicit bounds are needed because setCompoundDrawables does
            // not size drawables itself.
            Drawable d = ctx.getDrawable(errIco).mutate();
            d.setTint(ctx.getColor(R.color.gp_bad));
            d.setBounds(0, 0, dp(14), dp(14));
            view.setCompoundDrawables(d, null, null, null);
            view.setCompoundDrawablePadding(dp(5));
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(18));
        lp.topMargin = dp(12);
        view.setLayoutParams(lp);
        return view;
    }

    /**
     * Ikona pola: przed etykietą (16 dp) lub jako podpowiedź za polem (20 dp).
     */
    public static ImageView createIcon(Context ctx, int icon, boolean trailing) {
        float d = ctx.getResources().getDisplayMetrics().density;
        ImageView view = new ImageView(ctx);
        view.setImageResource(icon);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Trailing hint icons are 20 dp with 1 dp padding and sit 6 dp after the field; leading
        // icons are 16 dp and leave 6 dp before the caption.
        int size = Math.round((trailing ? 20 : 16) * d);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        if (trailing) {
            int inset = Math.round(1 * d);
            view.setPadding(inset, inset, inset, inset);
            lp.leftMargin = Math.round(6 * d);
        } else {
            lp.rightMargin = Math.round(6 * d);
        }
        view.setLayoutParams(lp);
        return view;
    }

    /** Powiększa obszar dotyku widoku o 10 dp z każdej strony. */
    public static void enlargeTouch(View parent, final View target) {
        // Posting defers the work until after layout, when the hit rectangle has real bounds.
        // getHitRect uses the coordinates of the target's parent, so parent should be the target's
        // direct parent. A parent holds one delegate, so a later call replaces an earlier one.
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect hit = new Rect();
                target.getHitRect(hit);
                int slop = Math.round(10 * parent.getResources().getDisplayMetrics().density);
                hit.inset(-slop, -slop);
                parent.setTouchDelegate(new TouchDelegate(hit, target));
            }
        });
    }

    /**
     * Poziomy wiersz, który bez dokładnej szerokości nie rośnie ponad 160 dp.
     */
    public static class WierszOpisu extends LinearLayout {

        /**
         * 160 dp converted to pixels, fixed at construction from the density.
         */
        private final int maxNatural;

        public WierszOpisu(Context ctx) {
            super(ctx);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            float d = ctx.getResources().getDisplayMetrics().density;
            maxNatural = Math.round(160 * d);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            // Only UNSPECIFIED or AT_MOST widths are capped. Example: density 2 gives 320 px;
            // under AT_MOST 1000, a row measuring 500 px is measured again at exactly 320, while
            // an EXACTLY 500 spec is kept.
            if (mode != MeasureSpec.EXACTLY && getMeasuredWidth() > maxNatural) {
                // ponowny pomiar z szerokością ograniczoną do maxNatural
                super.onMeasure(MeasureSpec.makeMeasureSpec(maxNatural, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        }

    }

}
