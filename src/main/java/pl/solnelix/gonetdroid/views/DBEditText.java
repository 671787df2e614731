/*
 * A text field bound to one metadata item of a DBParent, looked up by key. setValue writes the
 * displayed text, clears any error, and then recomputes the background, the switch icon and the
 * progress bar from the item's type and subtype. When the field is disabled, linkify renders the
 * text so that CRM, web and e-mail addresses become clickable spans; CRM links go back to the
 * parent through GoNetLinkSpan. onDraw paints an optional progress track under the text and an
 * optional lock icon in reserved right padding. The constructor captures the original background
 * and tint before calling setup(), which subclasses override, so restoreBackground always has
 * something to return to.
 */
package pl.solnelix.gonetdroid.views;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.GoNetURL;
import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.TextViewClickMovement;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.ColorCache;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.interfaces.DBControl;
import pl.solnelix.gonetdroid.interfaces.DBParent;
import pl.solnelix.gonetdroid.ui.GradientDrawableFactory;
import pl.solnelix.gonetdroid.ui.IcoHelper;

public abstract class DBEditText extends EditText implements DBControl {
    /**
     * Background and tint as the platform created them, kept so restoreBackground can undo a chip
     * background later.
     */
    Drawable originalDrawable;
    ColorStateList originalTint;

    /**
     * -1 means no progress bar; otherwise a value from 0 to 100, written by updateProgress and
     * read by onDraw.
     */
    private int progressValue = -1;
    /**
     * Reused on every draw, so onDraw does not allocate.
     */
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF progressRect = new RectF();

    protected DBParent parent;
    protected String key;
    /**
     * Set to true by the constructor and updated by setEnabled. setValue reads it to choose
     * between linkified and raw text.
     */
    protected boolean enabled;
    /**
     * When set, errors are shown and cleared on this PoleFormatki instead of through the
     * EditText's own error popup.
     */
    private PoleFormatki pole;
    /**
     * onDraw paints the lock icon only while this is non-null.
     */
    private Drawable lockDrawable;

    public DBEditText(DBParent parent, String key) {
        super(parent.getContext());
        this.parent = parent;
        this.key = key;
        this.enabled = true;
        // Captured before setup() runs, because setup, updateSwitch or setColorBackground may
        // replace the background.
        originalDrawable = getBackground();
        originalTint = getBackgroundTintList();
        // The dimension resource is already converted to pixels, so it is applied as raw pixels to
        // avoid scaling it twice.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_input));
        setup();
    }

    protected void setup() {
        setupGravity();
    }

    protected Spanned linkify(String val) {
        // The stored text is escaped first, so only the anchors and line breaks added below are
        // markup; an escaped "&" in a link is matched as "&amp;".
        val = TextUtils.htmlEncode(val);
        String regEx = "\\b(GONET|gonet|https?):\\/\\/(&amp;|[a-zA-Z0-9\\/?=+-.%$@!#*()_^:])+\\b"; // CRM and web links
        String replaceString = "<a href=\"$0\">$0</a>";
        val = val.replaceAll(regEx, replaceString);

        regEx = "\\b[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+\\b"; // e-mail
        replaceString = "<a href=\"mailto:$0\">$0</a>";
        val = val.replaceAll(regEx, replaceString);

        // A CRLF pair becomes a single <br>, as does a lone LF; a lone CR is left unchanged.
        String newLineRegEx = "(\r\n|\n)";
        String lineBreak = "<br>";
        val = val.replaceAll(newLineRegEx, lineBreak);

        SpannableStringBuilder sb = new SpannableStringBuilder(Html.fromHtml(val));
        URLSpan[] spans = sb.getSpans(0, sb.length(), URLSpan.class);
        // Only anchors whose URL GoNetURL.IsValid accepts are replaced with GoNetLinkSpan, keeping
        // the same range and flags; all other anchors stay plain URLSpans.
        for (int i = 0; i < spans.length; i++) {
            if (GoNetURL.IsValid(spans[i].getURL())) {
                int start = sb.getSpanStart(spans[i]);
                int end = sb.getSpanEnd(spans[i]);
                int flags = sb.getSpanFlags(spans[i]);
                // The old span is removed before the new one is set, so the range never holds two
                // clickable spans.
                sb.removeSpan(spans[i]);
                GoNetLinkSpan myLinkSpan = new GoNetLinkSpan(spans[i].getURL());
                sb.setSpan(myLinkSpan, start, end, flags);
            }
        }
        return sb;
    }

    /**
     * For a disabled field the auto-link mask is cleared first, so setText does not run Linkify
     * over the spans that linkify built. An enabled field gets the raw text for editing. The
     * decorations are refreshed after the text is set.
     */
    public void setValue(Value v, String text) {
        if (!enabled) {
            setAutoLinkMask(0);
            setText(linkify(text));
        } else {
            setText(text);
        }
        setError(null);
        if (pole != null) pole.clearError();
        // updateBackground reads the value from parent by key, not from v; updateSwitch and
        // updateProgress use v.
        updateBackground();
        updateSwitch(v);
        updateProgress(v);
    }

    /**
     * Only items with subtype 1 and a non-null value get a bar. The value is clamped to 0..100, so
     * 150 becomes 100 and -5 becomes 0. A failed integer conversion leaves -1, which hides the
     * bar. invalidate is called only when the value actually changes.
     */
    private void updateProgress(Value v) {
        MetadataItem mItem = parent.getItem(key);
        int val = -1;
        if (mItem != null && mItem.getSubType() == Const.SubTypes.INT_PROGRESS && v != null && !v.isNull()) {
            try {
                val = Math.max(0, Math.min(100, v.asInteger()));
            } catch (Exception e) { }
        }
        if (val != progressValue) {
            progressValue = val;
            invalidate();
        }
    }

    /**
     * The track fills the space to the left of the text: from the left padding up to the measured
     * text width plus a 12dp gap before the right padding. Scroll offsets are added because the
     * canvas is in scrolled content coordinates. Example at density 1: width 300, paddings 10 and
     * text 60 give left 10 and right 218. If the span is under 32dp, nothing is drawn.
     */
    private void drawProgress(Canvas canvas) {
        float textW = getPaint().measureText(getText() == null ? "" : getText().toString());
        float left = getScrollX() + getPaddingLeft();
        float right = getScrollX() + getWidth() - getPaddingRight() - textW - dp(12);
        if (right - left < dp(32)) return;
        float h = dp(8);
        float cy = getScrollY() + getHeight() / 2f;
        progressRect.set(left, cy - h / 2f, right, cy + h / 2f);
        progressPaint.setColor(getContext().getColor(R.color.gp_track));
        canvas.drawRoundRect(progressRect, h / 2f, h / 2f, progressPaint);
        if (progressValue > 0) {
            // The filled part is at least h wide, so a small percentage still shows as a round
            // cap. For example, 2% of 200px is 4px, which is raised to 8dp. A value of 0 draws
            // only the track.
            progressRect.right = left + Math.max(h, (right - left) * progressValue / 100f);
            progressPaint.setColor(getContext().getColor(R.color.gp_accent));
            canvas.drawRoundRect(progressRect, h / 2f, h / 2f, progressPaint);
        }
    }

    // Boolean display mode: cell shows a compact yes/no/empty icon.
    private void updateSwitch(Value v) {
        // Only type 3 items get the icon; a null or missing value gets the przelacznik_brak icon.
        // Other types are left untouched.
        MetadataItem mItem = parent.getItem(key);
        if (mItem != null && mItem.isType(Const.ValueTypes.BOOLEAN)) {
            int ico;
            if (v == null || v.isNull()) ico = R.drawable.przelacznik_brak;
            else ico = v.asBoolean() ? R.drawable.przelacznik_wl : R.drawable.przelacznik_wyl;
            setCompoundDrawablesWithIntrinsicBounds(getContext().getDrawable(ico), null, null, null);
            // Puts a 10dp gap between the icon and the text.
            setCompoundDrawablePadding(Math.round(10 * getResources().getDisplayMetrics().density));
            setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // Replace the field's own background frame with a transparent one, keeping its padding.
            if (!(getBackground() instanceof ColorDrawable)) {
                // Padding is saved and reapplied around the background swap so the text does not
                // shift. The instanceof check stops repeated setValue calls from redoing the swap.
                int l = getPaddingLeft(), t = getPaddingTop(), r = getPaddingRight(), b = getPaddingBottom();
                setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                setPadding(l, t, r, b);
            }
        }
    }

    /**
     * A focusable field takes focus to point at the error and shows a toast only if focus could
     * not be taken. A non-focusable field always shows a toast, using text when toastText is
     * empty. The message then goes to pole if it is set, otherwise to the field's error popup.
     */
    public void showError(String text, String toastText) {
        if (isFocusable()) {
            requestFocus();
            if (!isFocused()) Utils.getApp().toastShort(toastText);
        }
        else Utils.getApp().toastShort(Utils.isEmpty(toastText) ? text : toastText);
        if (pole != null) pole.showError(text);
        else setError(text);
    }

    public void setPole(PoleFormatki value) { pole = value; }

    /**
     * The extra 26dp of right padding is added only on the change from no icon to an icon, so
     * repeated calls do not keep growing it. Passing null after an icon removes that padding again.
     */
    public void setLockIcon(Drawable icon) {
        if (lockDrawable == null && icon != null) {
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight() + dp(26), getPaddingBottom());
        } else if (lockDrawable != null && icon == null) {
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight() - dp(26), getPaddingBottom());
        }
        lockDrawable = icon;
        invalidate();
    }

    /**
     * Converts dp to whole pixels with rounding; for example, 26dp at density 2.75 is 71.5, which
     * rounds to 72.
     */
    private int dp(float value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bar is drawn before super.onDraw so the text paints over it; the lock icon is drawn
        // afterwards, on top.
        if (progressValue >= 0) drawProgress(canvas);
        super.onDraw(canvas);
        if (lockDrawable == null) return;
        int size = dp(20);
        // Puts the icon's right edge inside the 26dp reserved by setLockIcon. Example at density
        // 1: width 300 and right padding 36 give 290, so the icon spans 272..288.
        int left = getScrollX() + getWidth() - (getPaddingRight() - dp(26));
        int top;
        // Single-line fields centre the icon vertically; multi-line fields align it with the first
        // text line.
        if (getLineCount() <= 1 && (getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {
            top = getScrollY() + (getHeight() - size) / 2;
        } else {
            top = getScrollY() + getExtendedPaddingTop() + (getLineHeight() - size) / 2;
        }
        int pad = dp(2);
        // Each side of the 20dp box is inset by 2dp.
        lockDrawable.setBounds(left - size + pad, top + pad, left - pad, top + size - pad);
        lockDrawable.draw(canvas);
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        enabled = b;
        if (!b) {
            setAutoLinkMask(Linkify.WEB_URLS);
            setLinksClickable(true);
            setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            setAutoLinkMask(0);
            setMovementMethod(getDefaultMovementMethod());
        }
    }

    @Override
    public View getView() { return this; }
    public String getKey() {return key; }

    /**
     * Sets alignment from the item type. Types 4 and 5 align right. Types 3, 6, 7 and 8 are
     * centred in classic icon mode and left-aligned, vertically centred otherwise. Type 2 aligns
     * right for subtypes 1, 10 and 11; for other subtypes it aligns left-top only when the item
     * has a dictionary or a table id of 0 or more, and right otherwise. All other types align
     * left-top. Requires parent.getItem(key) to be non-null.
     */
    @SuppressLint("RtlHardcoded")
    protected void setupGravity() {
        switch (parent.getItem(key).getType()) {
            case Const.ValueTypes.DOUBLE:
            case Const.ValueTypes.CURRENCY:
                setGravity(Gravity.RIGHT);
                break;
            case Const.ValueTypes.BOOLEAN:
            case Const.ValueTypes.DATE:
            case Const.ValueTypes.TIME:
            case Const.ValueTypes.DATETIME:
                setGravity(IcoHelper.isClassic() ? Gravity.CENTER : Gravity.CENTER_VERTICAL | Gravity.LEFT);
                break;
            case Const.ValueTypes.INTEGER:
                MetadataItem item = parent.getItem(key);
                switch (item.getSubType()) {
                    case Const.SubTypes.INT_PROGRESS:
                    case Const.SubTypes.INT_TIMER:
                    case Const.SubTypes.INT_FILESIZE:
                        setGravity(Gravity.RIGHT);
                        break;

                    default:
                        if (!Utils.isEmpty(item.getDictionary()) || item.getTableId() >= 0) setGravity(Gravity.LEFT | Gravity.TOP);
                        else setGravity(Gravity.RIGHT);
                    break;
                }
                break;
            default:
                setGravity(Gravity.LEFT | Gravity.TOP);
                break;
        }
    }

    /**
     * For subtype 7, the stored integer is an id looked up in ColorCache, and a result of 0 means
     * no colour. For subtype 8, the integer is itself the colour, and a negative value means none.
     * In both cases the original background comes back when there is no colour.
     */
    protected void updateBackground() {
        MetadataItem mItem = parent.getItem(key);
        int id;
        if (mItem.getSubType() == Const.SubTypes.INT_COLOR) {
            id = parent.getValue(key).asInteger();
            int col = ColorCache.getColor(id);
            if (col == 0) restoreBackground();
            else setColorBackground(col);
        }
        if (mItem.getSubType() == Const.SubTypes.INT_COLOR_PICKER) {
            id = parent.getValue(key).asInteger();
            if (id < 0) restoreBackground();
            else setColorBackground(id);
        }
    }

    /**
     * Turns the field into a chip: the chip drawable, no tint (so the original tint cannot
     * recolour it), 14dp horizontal and 6dp vertical padding, and a single line ellipsized at the
     * end.
     */
    private void setColorBackground(int color) {
        float d = getResources().getDisplayMetrics().density;
        setBackgroundDrawable(GradientDrawableFactory.getChip(color, d));
        setBackgroundTintList(null);
        // set chip sizes
        int h = Math.round(14 * d);
        int v = Math.round(6 * d);
        setPadding(h, v, h, v);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        requestLayout();
    }

    private void restoreBackground() {
        setBackgroundDrawable(originalDrawable);
        setBackgroundTintList(originalTint);
    }

    public DBParent getDBParent() { return this.parent; }

    /**
     * Inner class, so clicks reach this field's parent and pass the URL as a GONET_URL link
     * instead of the default URLSpan handling.
     */
    private class GoNetLinkSpan extends URLSpan {
        public GoNetLinkSpan(String url) { super(url); }
        @Override
        public void onClick(View view) {
            parent.onLinkClicked(getURL(), TextViewClickMovement.LinkType.GONET_URL);
        }
    }
}
