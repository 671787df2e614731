/*
 * ActivityItem shows an item's fields in a ViewPager, with one page per visible category, using
 * itemController for the mode, the categories, the field metadata and the registered controls.
 * PageAdapter builds each page the first time it is requested and caches it in pages, so later
 * requests reuse the same view tree. Consecutive items that share a nonzero group index go into
 * one FlowLayout, and all other items go straight into the page column. Each field becomes a
 * vertical container holding a caption or icon row and the control produced by onGetDBControl.
 * After layout, hideEmptyFields may hide empty preview-style fields and add a toggle button. pages
 * must exist before the adapter is asked for its count.
 */
package pl.solnelix.gonetdroid.ui.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import org.json.JSONException;
import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.interfaces.DBControl;
import pl.solnelix.gonetdroid.interfaces.DBParent;
import pl.solnelix.gonetdroid.interfaces.OnGetItemAsObject;
import pl.solnelix.gonetdroid.ui.IcoHelper;
import pl.solnelix.gonetdroid.views.DBEditText;
import pl.solnelix.gonetdroid.views.FlowLayout;
import pl.solnelix.gonetdroid.views.PoleFormatki;

/**
 * The activity passes itself to onGetDBControl as the DBParent, so the stepper buttons read and
 * write values through it with getValue and doSetValue.
 */
public class ActivityItem extends BaseBoundedActivity implements DBParent, OnGetItemAsObject {
    /**
     * Supplies the mode, the visible categories, the metadata items and the map of controls keyed
     * by item key that the adapter reads.
     */
    public ActivityItemController itemController;
    /**
     * Page cache indexed by visible position. A null entry means the page has not been built yet,
     * and the array length is the page count.
     */
    View[] pages;

    /** Builds one page of item fields per visible category. */
    private class PageAdapter extends PagerAdapter {
        /**
         * Used as the Context for every view the adapter creates.
         */
        private Context context;

        @Override
        public int getCount() {
            // The cache array fixes the page count, so it must be sized to the number of visible
            // categories.
            return pages.length;
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            // Each page view also serves as the key object that instantiateItem returns.
            return v == o;
        }

        @Override
        @SuppressLint("RtlHardcoded")
        public Object instantiateItem(View container, int position) {
            View page;
            // Builds the page only on its first request; every later request returns the cached
            // view.
            if (pages[position] == null) {
                LinearLayout ll = new LinearLayout(context);
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                // In the modern look, mode 2 keeps the form_side_padding dimension with no top
                // padding; other modes use 16dp sides and a 12dp top. At density 2.0 that gives
                // 32px sides and a 24px top.
                if (!IcoHelper.isClassic()) {
                    int side = getResources().getDimensionPixelSize(R.dimen.form_side_padding);
                    int top = 0;
                    if (itemController.getMode() != 2) {
                        float density = getResources().getDisplayMetrics().density;
                        side = Math.round(16 * density);
                        top = Math.round(12 * density);
                    }
                    ll.setPadding(side, top, side, 0);
                }

                // Positions count only visible categories, so the position is mapped to the real
                // category index that items are compared against below.
                int realPosition = itemController.getCategories().visibleIndexToCategoryIndex(position);
                // A category with a memo element gets the bare column as its page, with no
                // ScrollView; page stays null to signal that at the end.
                if (itemController.getMetadataItems().hasMemoElement(realPosition)) {
                    page = null;
                } else {
                    ScrollView scroll = new ScrollView(context);
                    page = scroll;
                    // The bottom padding is the FAB size plus two FAB margins.
                    scroll.addView(ll);
                    // room below the last field for the floating action button
                    ll.setPadding(
                            ll.getPaddingLeft(),
                            ll.getPaddingTop(),
                            ll.getPaddingRight(),
                            getResources().getDimensionPixelSize(R.dimen.fab_size) + getResources().getDimensionPixelSize(R.dimen.fab_margin) * 2);
                }

                // fl is the flow group currently open. Group index 0 means no group, so the first
                // item with group 0 goes straight into ll.
                FlowLayout fl = null;
                int currentGroupIndex = 0;

                int activity_item_element_padding = getResources().getDimensionPixelSize(R.dimen.activity_item_element_padding);
                final boolean modern = !IcoHelper.isClassic();
                final boolean viewMode = itemController.getMode() == 2;
                // Preview-like text fields; the empty ones get hidden after layout.
                final ArrayList<View> emptyFields = new ArrayList<>();
                // Parallel to emptyFields: the entry at index i is the control of the field at
                // index i.
                final ArrayList<DBEditText> emptyControls = new ArrayList<>();

                // Every metadata item is scanned for each page, and only those of this category
                // that are visible are placed.
                for (final MetadataItem item : itemController.getMetadataItems().getItems()) {
                    if (item.getCategoryIndex() != realPosition || !item.getVisible()) continue;

                    // A change of group index closes the open FlowLayout into ll. Example: indexes
                    // 0,1,1,2,0 put the first item in ll, the next two in one flow, the fourth in
                    // a second flow and the last in ll again.
                    if (currentGroupIndex != item.getGroupIndex()) {
                        if (fl != null) {
                            ll.addView(fl);
                            fl = null;
                        }
                        if (item.getGroupIndex() != 0) {
                            fl = new FlowLayout(context);
                            fl.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            if (modern && viewMode) {
                                fl.setBackgroundResource(R.drawable.formatka_pole_tlo);
                            }
                        }
                    }
                    // Updated for every placed item, so the next item's comparison is made against
                    // the group it follows.
                    currentGroupIndex = item.getGroupIndex();

                    // Preview-like fields are laid out for reading: in mode 2, or for read-only
                    // items when hideEmptyReadOnly() is true.
                    final boolean previewLike = viewMode || (hideEmptyReadOnly() && item.getReadOnly());
                    // A boxed field needs the modern look and must not be preview-like unless
                    // boxedInPreview allows it. It must also not be type 0 or subtype 15, and must
                    // keep its caption unless boxedInPreview.
                    boolean boxed = modern && (!previewLike || boxedInPreview(item))
                            && !item.isType(0) && item.getSubType() != 15
                            && (!hideCaption(item) || boxedInPreview(item));
                    // 8dp converted to pixels; at density 3.0 this is 24px, which is used for box
                    // padding and margins.
                    int dp8 = Math.round(8 * getResources().getDisplayMetrics().density);
                    LinearLayout vl = new LinearLayout(context);
                    vl.setOrientation(LinearLayout.VERTICAL);
                    if (fl != null) {
                        FlowLayout.LayoutParams params;
                        // Inside a flow, boxed fields get dp8 by dp8 params and other fields wrap
                        // content; both carry the stretch priority from getStretchPriority.
                        if (boxed) {
                            params = new FlowLayout.LayoutParams(dp8, dp8);
                        } else {
                            params = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        params.stretchPriority = getStretchPriority(item);
                        vl.setLayoutParams(params);
                    } else {
                        // Types 10 and 13 and subtypes 14, 13 and 15 get zero height with weight
                        // 1, so in the vertical column they share the height left over by the
                        // other fields.
                        if (item.isType(10, 13) || item.isSubType(14, 13, 15)) {
                            LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
                            vlp.bottomMargin = boxed ? dp8 : 0;
                            vl.setLayoutParams(vlp);
                        } else {
                            LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            vlp.bottomMargin = boxed ? dp8 : 0;
                            vl.setLayoutParams(vlp);
                        }
                    }
                    // When the caption is hidden and the field is not boxed, the page column's
                    // side and top padding are cleared too, keeping only the bottom padding. This
                    // affects the whole page, not just this field.
                    if (boxed) {
                        vl.setPadding(dp8, dp8, dp8, dp8);
                    } else if (hideCaption(item)) {
                        vl.setPadding(0, 0, 0, 0);
                        ll.setPadding(0, 0, 0, ll.getPaddingBottom());
                    } else {
                        vl.setPadding(activity_item_element_padding, activity_item_element_padding, activity_item_element_padding, activity_item_element_padding);
                    }
                    // In view mode, fields outside a flow get the field background themselves,
                    // because flows in view mode already got it when they were created.
                    if (modern && viewMode && fl == null && !item.isType(0)
                            && !item.isType(10, 13) && item.getSubType() != 15) {
                        vl.setBackgroundResource(R.drawable.formatka_pole_tlo);
                    }
                    if (boxed && hideCaption(item)) {
                        // Without a caption row the frame is drawn by the field background itself.
                        vl.setBackground(PoleFormatki.createBackground(
                                getColor(R.color.gp_card), getColor(R.color.pole_linia),
                                Math.max(1, dp8 / 8), dp8, 0));
                    }

                    // Modern layout: icon, caption and optional hint in one row above the control.
                    TextView fieldCaption = null;
                    ImageView fieldIcon = null;
                    ImageView fieldHint = null;
                    // The modern caption row holds the field icon, the caption and an optional
                    // hint icon. It is not built for subtype 15, type 0 or fields whose caption is
                    // hidden.
                    final boolean fieldRow = modern && item.getSubType() != 15 && !item.isType(0) && !hideCaption(item);
                    if (fieldRow) {
                        PoleFormatki.WierszOpisu row = new PoleFormatki.WierszOpisu(context);
                        // The icon comes from getFieldIco with the onGetIco result. If that icon
                        // has no vector resource, the vector of icon 130 is used.
                        int icoRes = IcoHelper.getVectorResId(IcoHelper.getFieldIco(item, onGetIco(item, IcoHelper.getIco(item))));
                        if (icoRes == 0) icoRes = IcoHelper.getVectorResId(130);
                        fieldIcon = PoleFormatki.createIcon(context, icoRes, false);
                        row.addView(fieldIcon);
                        View cv = onGetCaption(item, context);
                        cv.setPadding(0, 0, 0, 0);
                        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                        clp.gravity = Gravity.CENTER_VERTICAL;
                        cv.setLayoutParams(clp);
                        if (cv instanceof TextView) {
                            fieldCaption = (TextView) cv;
                            fieldCaption.setSingleLine(false); // caption wraps instead of being ellipsized
                            fieldCaption.setEllipsize(null);
                        }
                        row.addView(cv);
                        // Tapping the hint icon shows the hint as a long toast. enlargeTouch is
                        // given the row and the icon.
                        if (!Utils.isEmpty(item.getHint())) {
                            final String hint = item.getHint();
                            int hintRes = IcoHelper.getVectorResId(71);
                            fieldHint = PoleFormatki.createIcon(context, hintRes != 0 ? hintRes : IcoHelper.getIcoResId(71), true);
                            fieldHint.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getApp().toastLong(hint);
                                }
                            });
                            row.addView(fieldHint);
                            PoleFormatki.enlargeTouch(row, fieldHint);
                        }
                        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        row.setMinimumHeight(Math.round(20 * getResources().getDisplayMetrics().density));
                        vl.addView(row);
                    } else if (item.getSubType() != 15 && !hideCaption(item)) {
                        int ico = !modern && !item.isType(3) ? onGetIco(item, IcoHelper.getIco(item)) : -1;
                        // The plain caption is used when there is no icon, no hint in the modern
                        // look, and the item is editable or in mode 2. In the classic look a hint
                        // alone does not force the row, while a read-only item outside mode 2
                        // does.
                        if (ico < 0 && (!modern || Utils.isEmpty(item.getHint()))
                                && (!item.getReadOnly() || itemController.getMode() == 2)) {
                            vl.addView(onGetCaption(item, context));
                        } else {
                            LinearLayout hl = new LinearLayout(context);
                            hl.setOrientation(LinearLayout.HORIZONTAL);
                            hl.setGravity(Gravity.CENTER_VERTICAL);
                            if (ico >= 0) {
                                ImageView iv = new ImageView(context);
                                iv.setImageResource(IcoHelper.getIcoResId(ico));
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.icon_small), context.getResources().getDimensionPixelSize(R.dimen.icon_small));
                                lp.setMargins(0, 0, 4, 0);
                                iv.setLayoutParams(lp);
                                hl.addView(iv);
                            }
                            View v = onGetCaption(item, context);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); // LayoutParams for text label
                            lp.gravity = Gravity.CENTER_VERTICAL;
                            v.setLayoutParams(lp);
                            // In the modern look, the caption's top padding moves to the row so
                            // the caption and its icons stay aligned inside it.
                            if (modern) {
                                hl.setPadding(0, v.getPaddingTop(), 0, 0);
                                v.setPadding(0, 0, 0, 0);
                            }
                            hl.addView(v);
                            if (!Utils.isEmpty(item.getHint())) {
                                final String hint = item.getHint();
                                ImageView ivH = new ImageView(context);
                                ivH.setImageResource(IcoHelper.getIcoResId(71));
                                LinearLayout.LayoutParams lpH = new LinearLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.icon_small), context.getResources().getDimensionPixelSize(R.dimen.icon_small));
                                lpH.setMargins(4, 0, 0, 0);
                                ivH.setLayoutParams(lpH);
                                ivH.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        getApp().toastLong(hint);
                                    }
                                });
                                hl.addView(ivH);
                            }
                            // The classic lock icon appears only for read-only items outside mode
                            // 2, and only when getShowLockIco allows it for the key.
                            if (!modern && item.getReadOnly() && itemController.getMode() != 2 && getShowLockIco(item.getKey())) {
                                ImageView iv = new ImageView(context);
                                iv.setImageResource(IcoHelper.getIcoResId(382));
                                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.icon_small), context.getResources().getDimensionPixelSize(R.dimen.icon_small));
                                lp1.setMargins(4, 0, 0, 0);
                                iv.setLayoutParams(lp1);
                                hl.addView(iv);
                            }
                            // Type 0 rows span the full width with a 20px top margin, given in raw
                            // pixels rather than dp.
                            if (item.isType(0)) {
                                LinearLayout.LayoutParams lpType = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                lpType.setMargins(0, 20, 0, 0);
                                hl.setLayoutParams(lpType);
                            }

                            vl.addView(hl);
                        }
                    }

                    // Editable type 2 items of subtype 20 or 19 get plus and minus buttons, except
                    // in mode 2.
                    if (!item.getReadOnly() && item.isType(2) && item.isSubType(20, 19) && itemController.getMode() != 2) {
                        // numeric field with +/- buttons
                        LinearLayout sll = new LinearLayout(context);
                        sll.setOrientation(LinearLayout.HORIZONTAL);
                        if (item.getGroupIndex() != 0) {
                            sll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        } else {
                            sll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        }
                        View v = onGetDBControl(item, ActivityItem.this);
                        ImageButton bp = new ImageButton(context);
                        bp.setImageResource(IcoHelper.getCurrentResId(R.drawable.ico812));
                        // Each button carries the control in its tag. The click handler casts the
                        // tag to DBEditText, so onGetDBControl must return one for these items.
                        bp.setTag(v);
                        bp.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                DBEditText e = (DBEditText) arg0.getTag();
                                // The current value is read from the control's DBParent by key,
                                // changed by one, and written back through doSetValue.
                                Value v = e.getDBParent().getValue(e.getKey());
                                try {
                                    v.setValue(v.asInteger() + 1, 2);
                                } catch (JSONException ex) {
                                }
                                e.getDBParent().doSetValue(e, v);
                            }
                        });
                        ImageButton bm = new ImageButton(context);
                        bm.setImageResource(IcoHelper.getCurrentResId(R.drawable.ico021));
                        bm.setTag(v);
                        bm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                DBEditText e = (DBEditText) arg0.getTag();
                                Value v = e.getDBParent().getValue(e.getKey());
                                try {
                                    v.setValue(v.asInteger() - 1, 2);
                                } catch (JSONException ex) {
                                }
                                e.getDBParent().doSetValue(e, v);
                            }
                        });
                        // Subtype 19 puts plus, minus, then the control. Subtype 20 puts the
                        // control first, stretched with weight 1 when ungrouped, followed by minus
                        // and plus.
                        if (item.isSubType(19)) {
                            sll.addView(bp);
                            sll.addView(bm);
                            sll.addView(v);
                        } else {
                            if (item.getGroupIndex() != 0) {
                                sll.addView(v);
                            } else {
                                sll.addView(v, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
                            }
                            sll.addView(bm);
                            sll.addView(bp);
                        }
                        vl.addView(sll);
                    } else {
                        final View v = onGetDBControl(item, ActivityItem.this);
                        vl.addView(v);
                        // Preview-like text controls drop their background and keep only vertical
                        // padding, with subtypes 7 and 8 excluded. In view mode they align
                        // top-left unless the stretch priority is 4.
                        if (modern && previewLike && v instanceof DBEditText && !item.isSubType(7, 8)) {
                            int pad = activity_item_element_padding;
                            v.setBackgroundDrawable(null);
                            v.setPadding(0, pad, 0, pad);
                            if (viewMode && getStretchPriority(item) != 4) {
                                ((DBEditText) v).setGravity(Gravity.TOP | Gravity.LEFT);
                            }
                        } else if (boxed && v instanceof DBEditText && !item.isSubType(7, 8)) {
                            // Frame and focus state are drawn by PoleFormatki, so the control drops its own background.
                            DBEditText e = (DBEditText) v;
                            // A boxed text control gets 2dp top padding, a 24dp minimum height and
                            // 16sp text.
                            float density = getResources().getDisplayMetrics().density;
                            e.setBackgroundDrawable(null);
                            e.setPadding(0, Math.round(2 * density), 0, 0);
                            e.setMinHeight(Math.round(24 * density));
                            e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            // Only fields outside a flow are stretched to full width; inside a
                            // flow the width stays as set.
                            if (fl == null && e.getLayoutParams() != null) {
                                e.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                            }
                            // Read-only boxed controls use the secondary text colour and, when
                            // allowed, a lock icon. The drawable is mutated before tinting so the
                            // tint does not change other users of the same resource.
                            if (item.getReadOnly()) {
                                e.setTextColor(getColor(R.color.gp_text2));
                                int lockRes = IcoHelper.getVectorResId(382);
                                if (getShowLockIco(item.getKey()) && lockRes != 0) {
                                    Drawable lock = getDrawable(lockRes).mutate();
                                    lock.setTint(getColor(R.color.gp_text3));
                                    e.setLockIcon(lock);
                                }
                            }
                        }

                        // Uses the same test as previewLike, limited to text controls that are not
                        // type 0, 10 or 13. Stepper fields never reach this branch, so they are
                        // never hidden.
                        if ((viewMode || (hideEmptyReadOnly() && item.getReadOnly())) && v instanceof DBEditText && !item.isType(0) && !item.isType(10, 13)) {
                            emptyFields.add(vl);
                            emptyControls.add((DBEditText) v);
                        }
                    }
                    if (fieldRow) {
                        // Required marking is shown only outside preview-like layouts. The
                        // read-only flag applies only to boxed fields that are editable-style or
                        // not boxed in preview.
                        PoleFormatki pole = new PoleFormatki(vl, fieldCaption, fieldIcon, fieldHint, item.getRequired() && !previewLike, boxed && item.getReadOnly() && (!previewLike || !boxedInPreview(item)), boxed);
                        // The PoleFormatki is attached to the control registered under the item
                        // key. For editable boxed fields, focus changes are forwarded to
                        // pole.setFocused.
                        DBControl dbc = (DBControl) itemController.getDbControls().get(item.getKey());
                        if (dbc instanceof DBEditText) {
                            ((DBEditText) dbc).setPole(pole);
                            if (boxed && !item.getReadOnly()) {
                                dbc.getView().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View v, boolean hasFocus) {
                                        pole.setFocused(hasFocus);
                                    }
                                });
                            }
                        }
                    }
                    // The field goes into the open flow group if there is one, otherwise directly
                    // into the page column.
                    if (fl != null) {
                        fl.addView(vl);
                    } else {
                        ll.addView(vl);
                    }

                    // Items that start out not showing are hidden through setControlShowing once
                    // their field is already in the page.
                    if (!item.getShowing()) {
                        setControlShowing(item.getKey(), item.getShowing());
                    }
                }

                // Closes the last open flow group, which the loop only adds when a later item
                // changes the group.
                if (fl != null) {
                    ll.addView(fl);
                }

                // Hiding empty fields is on unless the pref_look_hide_empty preference is false.
                if (!emptyFields.isEmpty() && getApp().getPref().getBoolean("pref_look_hide_empty", true)) {
                    hideEmptyFields(ll, emptyFields, emptyControls);
                }

                // Non-memo pages are the ScrollView; memo pages are the column itself. Either way
                // the page is added to the pager and cached.
                if (page != null) {
                    ((ViewPager) container).addView(page);
                    pages[position] = page;
                    return page;
                } else {
                    ((ViewPager) container).addView(ll);
                    pages[position] = ll;
                    return ll;
                }
            } else {
                // A cached page is returned without being added again, because destroyItem never
                // removes pages from the pager, and adding a view that already has a parent would
                // throw.
                page = pages[position];
            }
            return page;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
        }

        /** Whether the group has at least one child that is not GONE. */
        private boolean hasVisibleChild(ViewGroup group) {
            // Only GONE counts as hidden, so an INVISIBLE child still makes the group count as
            // visible.
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getVisibility() != View.GONE) return true;
            }
            return false;
        }

        /**
         * After layout hides the fields whose controls are empty, together with flow groups left
         * without visible children, and adds a button toggling them. A field shows again once its
         * control gets text.
         * @param fields field views that may be hidden
         * @param controls controls of those fields, in the same order
         */
        private void hideEmptyFields(final LinearLayout page, final ArrayList<View> fields, final ArrayList<DBEditText> controls) {
            // The work is posted to the page's message queue, so control text is read when the
            // runnable runs rather than while the page is being built.
            page.post(new Runnable() {
                @Override
                public void run() {
                    ArrayList<View> hidden = new ArrayList<>();
                    int hiddenCount = 0;
                    for (int i = 0; i < fields.size(); i++) {
                        View field = fields.get(i);
                        DBEditText control = controls.get(i);
                        // Fields that are already not VISIBLE, for example hidden by
                        // setControlShowing, and fields with text are left untouched.
                        if (field.getVisibility() != View.VISIBLE || control.getText().length() != 0) continue;
                        field.setVisibility(View.GONE);
                        hidden.add(field);
                        hiddenCount++;
                        View group = (View) field.getParent();
                        // When the hidden field was the last visible child of its flow group, the
                        // group is hidden as well and recorded, so the toggle can restore it.
                        if (group instanceof FlowLayout && group.getVisibility() == View.VISIBLE && !hasVisibleChild((FlowLayout) group)) {
                            group.setVisibility(View.GONE);
                            hidden.add(group);
                        }
                        final View f = field;
                        // Once the control gets text, the field and its parent are shown again.
                        // This listener stays attached and never hides the field again.
                        control.addTextChangedListener(new TextWatcher() {
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                            public void onTextChanged(CharSequence s, int start, int before, int count) {}
                            public void afterTextChanged(Editable s) {
                                if (s.length() > 0) {
                                    f.setVisibility(View.VISIBLE);
                                    ((View) f.getParent()).setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                    // Without any hidden field no toggle button is added.
                    if (hidden.isEmpty()) return;
                    TextView more = new TextView(page.getContext());
                    // The count covers hidden fields only, not groups. Three empty fields, two of
                    // which emptied a flow, give four entries in hidden but a label count of 3.
                    final String showText = "Pokaż puste pola (" + hiddenCount + ")";
                    more.setText(showText);
                    more.setTextColor(getColor(R.color.gp_accent));
                    more.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    int pad = getResources().getDimensionPixelSize(R.dimen.list_item_padding);
                    more.setPadding(pad * 2, pad * 2, pad * 2, pad * 2);
                    more.setOnClickListener(new View.OnClickListener() {
                        // Each toggle button keeps its own state, starting as hidden.
                        private boolean shown = false;
                        @Override
                        public void onClick(View v) {
                            // Showing makes every recorded view visible. Hiding again re-hides
                            // empty flows, and re-hides fields whose child at index 1 is a
                            // TextView with no text, so fields filled in the meantime stay
                            // visible.
                            shown = !shown;
                            for (View field : hidden) {
                                if (shown) {
                                    field.setVisibility(View.VISIBLE);
                                } else if (field instanceof FlowLayout) {
                                    if (!hasVisibleChild((FlowLayout) field)) field.setVisibility(View.GONE);
                                } else if (field instanceof ViewGroup && ((ViewGroup) field).getChildCount() > 1
                                        && ((ViewGroup) field).getChildAt(1) instanceof TextView
                                        && ((TextView) ((ViewGroup) field).getChildAt(1)).getText().length() == 0) {
                                    // only fields that are still empty get hidden again
                                    field.setVisibility(View.GONE);
                                }
                            }
                            // Hiding needs a second pass for flows visited before the rest of
                            // their fields were hidden again in the first pass.
                            if (!shown) {
                                // second pass: groups whose children were all hidden above
                                for (View field : hidden) {
                                    if (field instanceof FlowLayout && !hasVisibleChild((FlowLayout) field)) {
                                        field.setVisibility(View.GONE);
                                    }
                                }
                            }
                            // The label switches between the hide text and the show text with the
                            // original count.
                            more.setText(shown ? "Ukryj puste pola" : showText);
                        }
                    });
                    // The button is appended at the end of the page column, below all fields and
                    // flow groups.
                    page.addView(more);
                }
            });
        }
    }

}
