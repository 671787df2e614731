/*
 * Builds backgrounds for list rows and chips from an integer color code. Every method reads
 * channels from the code with blue and red exchanged, so the byte that Color.blue reads supplies
 * the red component. getRow picks one of three looks: clear or the selection color when there is
 * no code, a flat translucent tint for near-gray colors, and a full-height left stripe over a
 * faint wash for all others. The methods are static and keep no state, and the singleton holds
 * nothing.
 */
package pl.solnelix.gonetdroid.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

import pl.solnelix.gonetdroid.R;

public class GradientDrawableFactory {

    private static GradientDrawableFactory _instance;

    private static int DELTA = 36;

    public static int getDefaultTextColor(Context context) {
        int c = context.getColor(R.color.gp_text);
        // Returns the theme text color with its red and blue channels exchanged, matching how the
        // other methods read color codes.
        return Color.rgb(Color.blue(c), Color.green(c), Color.red(c));
    }

    @SuppressLint("UseSparseArrays")
    private GradientDrawableFactory() {
        super();
    }

    public static GradientDrawableFactory instance() {
        if (_instance == null)
            _instance = new GradientDrawableFactory();
        return _instance;
    }

    public static GradientDrawable get(int color) {
        // Example: a code with blue byte 100, green 200 and red 250 starts at (64,164,214) and
        // ends at (136,236,255), both half transparent; each channel is clamped to 0..255.
        int startColor = Color.argb(128, Math.max(0, Color.blue(color) - DELTA), Math.max(0, Color.green(color) - DELTA), Math.max(0, Color.red(color) - DELTA));
        int endColor = Color.argb(128, Math.min(255, Color.blue(color) + DELTA), Math.min(255, Color.green(color) + DELTA), Math.min(255, Color.red(color) + DELTA));
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{startColor, endColor});
    }

    public static Drawable getRow(Resources resources, int color) {
        return getRow(resources, color, false, 0);
    }

    public static Drawable getRow(Context context, int color, boolean selected) {
        return getRow(context.getResources(), color, selected, selected ? context.getColor(R.color.gp_cmp2) : 0);
    }

    @SuppressLint("RtlHardcoded")
    private static Drawable getRow(Resources resources, int color, boolean selected, int selColor) {

        Drawable result;

        // Any code with the top bit set, such as an opaque ARGB value, is negative and also takes
        // this branch.
        if (color <= 0) {
            if (selected) {
                result = new ColorDrawable(selColor);
            } else {
                result = new ColorDrawable(Color.TRANSPARENT);
            }
        } else {
            int r = Color.blue(color);
            int g = Color.green(color);
            int b = Color.red(color);
            boolean dark = (resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            // Example: channels of 120, 125 and 130 differ by 10, which is under 24, so the row
            // gets a flat tint at alpha 110 in light mode or 34 in dark mode.
            if (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) < 24) {
                if (selected) {
                    result = new ColorDrawable(selColor);
                } else {
                    result = new ColorDrawable(Color.argb(dark ? 34 : 110, r, g, b));
                }
            } else {
                int stripe = Color.rgb(r, g, b);
                int bgAlpha = dark ? 30 : 56;
                float[] hsv = new float[3];
                Color.RGBToHSV(r, g, b, hsv);
                // Pale, bright colors (saturation under 0.4 and value over 0.8) are pushed to 0.6
                // and 0.8 so the stripe stands out against a light row. The wash then gets alpha
                // 36 instead of 56.
                if (hsv[1] < 0.4f && hsv[2] > 0.8f) {
                    hsv[1] = 0.6f;
                    hsv[2] = 0.8f;
                    stripe = Color.HSVToColor(hsv);
                    bgAlpha = dark ? 30 : 36;
                }

                // Selection replaces only the wash; the stripe still shows the item's color.
                Drawable background = selected ? new ColorDrawable(selColor) : new ColorDrawable(Color.argb(bgAlpha, Color.red(stripe), Color.green(stripe), Color.blue(stripe)));
                ColorDrawable colorDrawable = new ColorDrawable(stripe);

                LayerDrawable ld = new LayerDrawable(new Drawable[]{background, colorDrawable});
                // Layer 1, the stripe, hugs the left edge at the list_row_stripe width and fills
                // the height, while layer 0 fills the whole row.
                ld.setLayerGravity(1, Gravity.LEFT | Gravity.FILL_VERTICAL);
                ld.setLayerWidth(1, resources.getDimensionPixelSize(R.dimen.list_row_stripe));

                result = ld;
            }
        }

        return result;
    }

    public static Drawable getChip(int color, float density) {
        int r = Color.blue(color);
        int g = Color.green(color);
        int b = Color.red(color);

        GradientDrawable result = new GradientDrawable();
        result.setShape(GradientDrawable.RECTANGLE);
        // A radius far larger than any chip height rounds both ends fully into a pill.
        result.setCornerRadius(100f * density);
        result.setColor(Color.argb(150, r, g, b));
        // The border is at least one pixel wide and two thirds as bright as the fill in each
        // channel; for example, 90 becomes 60.
        result.setStroke(Math.max(1, Math.round(density)), Color.rgb(r * 2 / 3, g * 2 / 3, b * 2 / 3));

        return result;
    }
}
