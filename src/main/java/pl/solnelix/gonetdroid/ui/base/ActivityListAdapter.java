/*
 * Renders a DataSet as list rows of three kinds: data rows, group headers and group footers, told
 * apart by the view type the DataSet reports for each position. MappingWithData says which data
 * fields feed each view key, and ListLayoutInfo says which view ids the row layout holds for
 * progress bars, texts, icons and colour dots. Selection lives in the ActivityListController and
 * is changed by row checkboxes, by avatar taps or by header taps, depending on the multi-select
 * mode and on whether the layout has an avatar. Filtering keeps an unfiltered copy in dataorg and
 * searches it, and the shared lock guards every swap of data and dataorg.
 */
package pl.solnelix.gonetdroid.ui.base;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.DataSet;
import pl.solnelix.gonetdroid.entities.GroupInfo;
import pl.solnelix.gonetdroid.entities.MappingWithData;
import pl.solnelix.gonetdroid.entities.Summary;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.entities.Values;
import pl.solnelix.gonetdroid.ui.GradientDrawableFactory;
import pl.solnelix.gonetdroid.ui.IcoHelper;
import pl.solnelix.gonetdroid.ui.ListLayoutHelper;
import pl.solnelix.gonetdroid.ui.ListLayoutInfo;
import pl.solnelix.gonetdroid.views.CircleColorView;

/**
 * Besides adapting rows, the class acts as the checkbox listener for checkbox-mode rows and as the
 * filter source for the list.
 */
public class ActivityListAdapter extends BaseAdapter implements Filterable, CompoundButton.OnCheckedChangeListener {

    /**
     * Both are keys into the mapping data; the first field mapped under COLOR supplies the primary
     * text colour and the first under BACKGROUND supplies the row background integer.
     */
    public static final String COLOR = "color";
    public static final String BACKGROUND = "background";
    /**
     * The avatar's tag holds the row id and is set again on every bind, so a recycled avatar
     * always toggles the row it shows now. Non-Integer tags and negative ids are ignored.
     * notifyDataSetChanged runs before onSelectionChange so the rows are rebound with the new
     * selection state first.
     */
    private final View.OnClickListener avatarClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() instanceof Integer) {
                int id = (Integer)view.getTag();
                if (id >= 0) {
                    if (getController().isSelected(id)) getController().unselect(id);
                    else getController().select(id);
                    notifyDataSetChanged();
                    activityList.onSelectionChange();
                }
            }
        }
    };
    private ActivityList activityList;
    private MappingWithData mappingWithData;
    /**
     * data is the set on screen, possibly filtered and grouped; dataorg is the unfiltered
     * baseline, null until the first filter pass creates it.
     */
    private DataSet data;
    private DataSet dataorg;
    private ListLayoutInfo layoutInfo;
    private Filter filter;
    /**
     * Guards data and dataorg, which the filter reads on a worker thread and replaces on the UI
     * thread.
     */
    private Object lock = new Object();
    // Per-row defaults so toggling "Spacious" on/off returns to the compact baseline
    // (layout padding + default min-height) instead of stacking on top of itself.
    private final java.util.WeakHashMap<View, int[]> rowDefaults =
            new java.util.WeakHashMap<View, int[]>();

    public ActivityListAdapter(ActivityList activityList) {
        super();
        this.activityList = activityList;
    }

    /**
     * The layout info is looked up again only when the mapping's layout id differs from the cached
     * one; a null mapping leaves layoutInfo as it was.
     */
    public void setMappingWithData(MappingWithData mappingWithData) {
        this.mappingWithData = mappingWithData;
        if (mappingWithData != null)
            if (layoutInfo == null ||
                    mappingWithData.getMapping().getLayoutId() != layoutInfo.getLayoutId())
                layoutInfo = ListLayoutHelper.getListLayoutInfo(mappingWithData.getMapping().getLayoutId());
    }

    /**
     * Both sets are stored as copies of the argument. dataorg is replaced only if a filter pass
     * already created it, so the next search runs over the new rows; until that pass runs, the
     * shown set is the new data, unfiltered. Null clears both.
     */
    public void setDataSet(DataSet data) {
        synchronized (lock) {
            if (data != null) {
                this.data = new DataSet(data);
                if (this.dataorg != null) this.dataorg = new DataSet(data);
            } else {
                this.data = null;
                this.dataorg = null;
            }
        }
        notifyDataSetChanged();
    }

    public DataSet getDataSet() {
        synchronized (lock) {
            return data;
        }
    }

    @Override
    public int getCount() {
        // Positions count display items from the DataSet, while getRealCount returns the DataSet's
        // own count.
        return data == null ? 0 : data.getDisplayCount();
    }

    public int getRealCount() {
        return data == null ? 0 : data.count();
    }

    @Override
    public Object getItem(int i) {
        return data == null || data.count() == 0 ? null : data.getDisplayItem(i);
    }

    /**
     * The numeric "id" column is preferred; a missing or non-numeric id falls back to the
     * position. Group rows return their GroupInfo id, a double[] item returns -1000, and
     * hasStableIds relies on these ids.
     */
    @Override
    public long getItemId(int i) {
        if (getCount() == 0) return 0;
        Object item = getItem(i);
        if (item instanceof Values) {
            int fieldIndex = data.fieldIndex("id");
            Value value = ((Values) item).getItem(fieldIndex);
            if (value == null || !value.isNumber()) return i; else return value.asLong();
        } else if (item instanceof GroupInfo) return ((GroupInfo) item).getId();
        else if (item instanceof double[]) return -1000;
        return (long) i;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Only data rows (type 0) are enabled, which is why headers get an explicit click listener in
     * multi-select mode.
     */
    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == 0;
    }

    @Override
    public int getItemViewType(int position) {
        return data == null ? 0 : data.getViewType(position);
    }

    /**
     * Because getViewTypeCount is 3, the list recycles each type separately, so each builder
     * receives either null or a convertView of its own kind.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        int position = i;
        View it = view;
        ViewGroup parent = viewGroup;
        Object o = data.getDisplayItem(i);
        switch (getItemViewType(i)) {
            case 0:
                Values vs = (Values) o;
                return getDataView(position, it, parent, vs);
            case 1:
                GroupInfo gh = (GroupInfo) o;
                return getGroupHeaderView(position, it, parent, gh);
            case 2:
                GroupInfo gf = (GroupInfo) o;
                return getGroupFooterView(position, it, parent, gf);
        }
        return null;
    }

    /**
     * The header shows the group value and its count, e.g. a value "Open" with 4 rows gives "Open
     * (4)". The listener and enabled state are reset on every bind, because a recycled header may
     * sit at another position or outlive a switch of multi-select mode.
     */
    private View getGroupHeaderView(int i, View view, ViewGroup viewGroup, GroupInfo gh) {
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater)activityList.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.list_group_header_0, viewGroup, false);
            view.setLongClickable(false);
            view.setClickable(false);
            view.setEnabled(false);
        }
        TextView tv_0 = (TextView)view.findViewById(R.id.text0);
        if (tv_0 != null)
            tv_0.setText(String.valueOf(gh.getValue()) + " (" + gh.getCount() + ")");
        if (activityList.listController.getMultiSelect()) {
            final int position = i;
            view.setEnabled(true);
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleGroup(position);
                }
            });
        } else {
            view.setOnClickListener(null);
            view.setClickable(false);
            view.setEnabled(false);
        }
        return view;
    }

    /**
     * Collects the ids of the data rows after the header until the next header. If all of them are
     * selected, all are unselected; otherwise all are selected. E.g. ids 3 and 5 with only 3
     * selected end with both selected, and a second tap unselects both. An empty group leaves all
     * true and changes nothing.
     */
    private void toggleGroup(int headerPosition) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        int idFieldIndex = data.fieldIndex("id");
        // Collect the group's data rows up to the next group header (footers are skipped).
        for (int pos = headerPosition + 1; pos < getCount(); pos++) {
            int type = getItemViewType(pos);
            if (type == 0) {
                Values vs = (Values) data.getDisplayItem(pos);
                ids.add(vs.getItem(idFieldIndex).asInteger());
            } else if (type == 1) break;
        }
        boolean all = true;
        for (Integer id : ids) {
            if (!getController().isSelected(id)) {
                all = false;
                break;
            }
        }
        for (Integer id : ids) {
            if (all) getController().unselect(id);
            else getController().select(id);
        }
        notifyDataSetChanged();
        activityList.onSelectionChange();
    }

    /**
     * Each footer value is formatted with the format of the matching summary item, or "0.00" when
     * there is none, one value per line. The final trim removes the trailing CRLF, so two values
     * give exactly two lines.
     */
    private View getGroupFooterView(int i, View view, ViewGroup viewGroup, GroupInfo gf) {
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater)activityList.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.list_group_footer_0, viewGroup, false);
            view.setLongClickable(false);
            view.setClickable(false);
            view.setEnabled(false);
        }
        TextView tv_0 = (TextView)view.findViewById(R.id.text0);
        TextView tv_1 = (TextView)view.findViewById(R.id.text1);
        if (tv_0 != null && tv_1 != null)
            if (gf == null) {
                tv_0.setText("");
                tv_1.setText("");
            } else {
                Summary summary = activityList.listController.findSummary(gf.getSummaryId());
                if (summary == null) tv_0.setText("");
                else tv_0.setText(summary.getText());
                String text = "";
                if (gf.getValues() != null)
                    for (int i2 = 0; i2 < gf.getValues().length; i2++) {
                        String format = null;
                        if (summary != null) format = summary.get(i2).getFormat();
                        if (Utils.isEmpty(format)) format = "0.00";
                        text += Utils.formatFloat(gf.getValues()[i2], format) + Const.Str.CRLF;
                    }
                text = text.trim();
                tv_1.setText(text);
            }
        return view;
    }

    /**
     * Holder slots are laid out as an optional selector at 0 in multi-select mode, followed by the
     * progress, text, icon and colour views in the iteration order of layoutInfo's maps. The index
     * j walks that same order on every bind, so a holder can only be reused with the same layout
     * and the same mode.
     */
    private View getDataView(int i, View view, ViewGroup viewGroup, Values vs) {
        View it = view;
        ViewGroup parent = viewGroup;
        int idFieldIndex = data.fieldIndex("id");
        int id = vs.getItem(idFieldIndex).asInteger();
        Holder holder;
        boolean reuse = false;
        // After inflation the root id is overwritten with the layout resource id, so a match here
        // means the convertView came from this layout.
        if (it != null && it.getId() == layoutInfo.getResLayoutId()) reuse = true;
        // With an avatar in the layout, the avatar itself toggles selection in multi-select
        // mode, so no separate CheckBox column is added. Without an avatar the plain checkbox is used.
        final boolean useAvatar = activityList.listController.getMultiSelect()
                && layoutInfo.getAvatarId() != 0;
        // Each mode checks the holder shape: avatar mode needs itemCount+1 slots and no CheckBox
        // at slot 0, checkbox mode needs a CheckBox at slot 0, and plain mode needs exactly
        // itemCount slots. A mismatch inflates a fresh row.
        if (reuse) {
            holder = (Holder)it.getTag();
            if (useAvatar) {
                reuse = holder.views.length == layoutInfo.getItemCount() + 1
                        && !(holder.views[0] instanceof CheckBox);
            } else if (activityList.listController.getMultiSelect())
                reuse = holder.views[0] instanceof CheckBox;
            else reuse = holder.views.length == layoutInfo.getItemCount();
        }
        if (reuse) {
            holder = (Holder)it.getTag();
            if (useAvatar)
                holder.views[0].setTag(id);
            else if (activityList.listController.getMultiSelect()) {
                // The tag is updated before setChecked, so if the change fires onCheckedChanged,
                // the callback uses this row's id and only re-applies its stored state.
                CheckBox ch = ((CheckBox)holder.views[0]);
                ch.setTag(id);
                ch.setChecked(activityList.listController.isSelected(id));
            }
        } else {
            LayoutInflater layoutInflater = (LayoutInflater)activityList.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            it = layoutInflater.inflate(layoutInfo.getResLayoutId(), parent, false);
            if (useAvatar) {
                View avatar = it.findViewById(layoutInfo.getAvatarId());
                avatar.setTag(id);
                avatar.setOnClickListener(avatarClick);
                holder = new Holder(layoutInfo.getItemCount() + 1);
                holder.views[0] = avatar;
            } else if (activityList.listController.getMultiSelect()) {
                // Checkbox mode wraps the content in a horizontal row. The checkbox gets a left
                // margin of twice the element margin and a right margin of one. The content gets
                // one margin of left padding and weight 1, so it fills the remaining width. The
                // checkbox is not focusable so that it does not take focus from the list row.
                LinearLayout ll = new LinearLayout(activityList);
                ll.setGravity(Gravity.CENTER_VERTICAL);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                CheckBox ch = new CheckBox(activityList);
                ch.setChecked(activityList.listController.isSelected(id));
                ch.setOnCheckedChangeListener(this);
                ch.setFocusable(false);
                ch.setTag(id);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                lp.setMargins(2 * activityList.getResources().getDimensionPixelSize(R.dimen.list_item_element_margin), 0, activityList.getResources().getDimensionPixelSize(R.dimen.list_item_element_margin), 0);
                ll.addView(ch, lp);
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                it.setPadding(activityList.getResources().getDimensionPixelSize(R.dimen.list_item_element_margin), it.getPaddingTop(), it.getPaddingRight(), it.getPaddingBottom());
                ll.addView(it, lp2);
                it = ll;
                holder = new Holder(layoutInfo.getItemCount() + 1);
                holder.views[0] = ch;
            } else holder = new Holder(layoutInfo.getItemCount());
            // The id and holder go on the outer view (the wrapper in checkbox mode), because that
            // is the view checked for reuse.
            it.setId(layoutInfo.getResLayoutId());
            it.setTag(holder);
        }
        if (mappingWithData.getMapping() != null && vs != null) {
            int j = 0;
            // Slot 0 is reserved in both multi-select modes, matching the holder size of
            // itemCount+1, so bound views start at slot 1.
            if (activityList.listController.getMultiSelect()) j++;
            for (Map.Entry<String, Integer> entry : layoutInfo.getProgresses().entrySet()) {
                ProgressBar progressBar;
                // On the first bind, views are found by id, cached and reset. Later binds read
                // them by slot, which is why the loop order must not change between binds.
                if (reuse) progressBar = (ProgressBar)holder.views[j];
                else {
                    progressBar = (ProgressBar)it.findViewById(entry.getValue());
                    holder.views[j] = progressBar;
                    if (progressBar != null) progressBar.setProgress(0);
                }
                if (progressBar != null) {
                    String[] fields = mappingWithData.getMappingData().getItem(entry.getKey());
                    if (fields == null || fields.length == 0) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        Value value = vs.getItem(data.fieldIndex(fields[0]));
                        if (value == null || !value.isInteger()) progressBar.setProgress(0);
                        else {
                            // Clamped to 0–100, e.g. 150 becomes 100 and -5 becomes 0.
                            int progress = value.asInteger();
                            if (progress < 0) progress = 0;
                            if (progress > 100) progress = 100;
                            progressBar.setProgress(progress);
                        }
                    }
                }
                j++;
            }
            String[] fields = mappingWithData.getMappingData().getItem(ActivityListAdapter.COLOR);
            // Colour of the primary (0) text line, used only when a colour field is mapped.
            int textColor = Color.WHITE;
            // Color.WHITE serves as the marker for "no colour applied". A mapped field first sets
            // the factory default, and a positive integer value then replaces it.
            if (fields != null && fields.length > 0) {
                textColor = GradientDrawableFactory.getDefaultTextColor(activityList);
                Value value = vs.getItem(data.fieldIndex(fields[0]));
                if (value != null && value.isInteger() && value.asInteger() > 0)
                    textColor = value.asInteger();
            }
            for (Map.Entry<String, Integer> entry : layoutInfo.getTexts().entrySet()) {
                TextView textView;
                if (reuse) textView = (TextView)holder.views[j];
                else {
                    textView = (TextView)it.findViewById(entry.getValue());
                    holder.views[j] = textView;
                    if (textView != null) textView.setText("");
                }
                if (textView != null) {
                    // Only text keys ending in "0" are coloured, and red and blue are swapped.
                    // E.g. a stored 0x0000FF becomes opaque 0xFFFF0000.
                    if (textColor != Color.WHITE && entry.getKey().endsWith("0"))
                        textView.setTextColor(Color.argb(255, Color.blue(textColor), Color.green(textColor), Color.red(textColor)));
                    fields = mappingWithData.getMappingData().getItem(entry.getKey());
                    if (fields == null || fields.length == 0) {
                        textView.setText("");
                        textView.setVisibility(View.GONE);
                    } else {
                        String text = "";
                        // The mapped fields are concatenated in order. When getItem yields null
                        // for a field, the field string itself is appended instead of a value.
                        for (int i2 = 0; i2 < fields.length; i2++) {
                            Value value = vs.getItem(data.fieldIndex(fields[i2]));
                            if (value != null) text += value.getText(data.fieldType(fields[i2]));
                            else text += fields[i2];
                        }
                        // A blank line keeps a weight-1 view VISIBLE so it still takes its share
                        // of the line; any other view is set to GONE.
                        if (text.trim().equals("")) {
                            textView.setText("");
                            if (textView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                                if (((LinearLayout.LayoutParams) textView.getLayoutParams()).weight == 1)
                                    textView.setVisibility(View.VISIBLE);
                                else textView.setVisibility(View.GONE);
                            } else textView.setVisibility(View.GONE);
                        } else {
                            textView.setText(text.trim());
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                j++;
            }
            for (Map.Entry<String, Integer> entry : layoutInfo.getIcos().entrySet()) {
                ImageView imageView;
                if (reuse) imageView = (ImageView)holder.views[j];
                else {
                    imageView = (ImageView)it.findViewById(entry.getValue());
                    holder.views[j] = imageView;
                    if (imageView != null) {
                        imageView.setImageResource(R.drawable.ico999);
                        imageView.setVisibility(View.GONE);
                    }
                }
                if (imageView != null) {
                    fields = mappingWithData.getMappingData().getItem(entry.getKey());
                    if (fields == null || fields.length == 0) imageView.setVisibility(View.GONE);
                    else {
                        imageView.setVisibility(View.VISIBLE);
                        Value value = vs.getItem(data.fieldIndex(fields[0]));
                        // A missing or non-integer value hides the icon. When IcoHelper returns
                        // R.drawable.ico999, it is set but hidden, so only other icons are ever
                        // shown.
                        if (value == null || !value.isInteger()) {
                            imageView.setImageResource(R.drawable.ico999);
                            imageView.setVisibility(View.GONE);
                        } else {
                            int icoResId = IcoHelper.getIcoResId(value.asInteger());
                            if (icoResId == R.drawable.ico999) {
                                imageView.setImageResource(icoResId);
                                imageView.setVisibility(View.GONE);
                            } else {
                                imageView.setImageResource(icoResId);
                                imageView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                j++;
            }
            for (Map.Entry<String, Integer> entry : layoutInfo.getColors().entrySet()) {
                CircleColorView colorView;
                if (reuse) colorView = (CircleColorView)holder.views[j];
                else {
                    colorView = (CircleColorView)it.findViewById(entry.getValue());
                    holder.views[j] = colorView;
                    if (colorView != null) {
                        colorView.setColor(0);
                        colorView.setVisibility(View.GONE);
                    }
                }
                if (colorView != null) {
                    fields = mappingWithData.getMappingData().getItem(entry.getKey());
                    if (fields == null || fields.length == 0) colorView.setVisibility(View.GONE);
                    else {
                        // The colour is stored even when the value is zero or negative, but the
                        // dot is shown only for positive values.
                        Value value = vs.getItem(data.fieldIndex(fields[0]));
                        if (value == null || !value.isInteger()) {
                            colorView.setColor(0);
                            colorView.setVisibility(View.GONE);
                        } else {
                            if (value.asInteger() <= 0) {
                                colorView.setColor(value.asInteger());
                                colorView.setVisibility(View.GONE);
                            } else {
                                colorView.setColor(value.asInteger());
                                colorView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                j++;
            }
            // Row background colour.
            //  * With a mapped background field, paint a plate only for a real per-row colour
            //    or a selected row; otherwise the row stays transparent.
            //  * Without one, rows are painted only in avatar-select mode.
            boolean rowSelected = useAvatar &&
                    activityList.listController.isSelected(id);
            // bindAvatar runs after all field binding because it reads the bound text1, text4,
            // ico1, ico2 and color0. It runs before collapseEmptyLines because that pass depends
            // on the visibilities bindAvatar changes.
            if (layoutInfo.getAvatarId() != 0)
                bindAvatar(it, useAvatar, rowSelected);
            fields = mappingWithData.getMappingData().getItem(ActivityListAdapter.BACKGROUND);
            if (fields != null && fields.length > 0) {
                Value value = vs.getItem(data.fieldIndex(fields[0]));
                int color;
                if (value == null || !value.isInteger()) color = 0;
                else color = value.asInteger();
                if (color <= 0 && !rowSelected) it.setBackgroundColor(Color.TRANSPARENT);
                else it.setBackgroundDrawable(GradientDrawableFactory.getRow(activityList, color, rowSelected));
            } else if (useAvatar) {
                it.setBackgroundDrawable(GradientDrawableFactory.getRow(activityList, 0, rowSelected));
            }
            // On the multi-select list the row is a LinearLayout wrapper (checkbox + content);
            // apply the density to the content.
            View rowRoot = it;
            // Detects the checkbox wrapper built above: exactly two children with the CheckBox
            // first; the content is the second child.
            if (it instanceof LinearLayout
                    && ((LinearLayout)it).getChildCount() == 2
                    && ((LinearLayout)it).getChildAt(0) instanceof CheckBox) {
                rowRoot = ((LinearLayout)it).getChildAt(1);
            }
            // Collapse blank (GONE) lines so the row hugs its content instead of
            // reserving empty space for optional fields that are not filled.
            if (rowRoot instanceof ViewGroup) collapseEmptyLines((ViewGroup)rowRoot);
            // Density: "1" (Spacious) sets fixed padding and a taller minimum height;
            // otherwise the row's layout defaults, captured once per row, are restored.
            int[] def = rowDefaults.get(rowRoot);
            // Defaults are captured the first time a row view is seen, before any density change.
            // Weak keys let the entry go along with a view the list drops.
            if (def == null) {
                def = new int[]{ rowRoot.getPaddingTop(), rowRoot.getPaddingBottom(),
                        rowRoot.getMinimumHeight() };
                rowDefaults.put(rowRoot, def);
            }
            // A missing preference reads as "0", meaning compact. For Spacious at density 2.0, the
            // padding becomes 8 px top and bottom and the minimum height becomes 88 px.
            if ("1".equals(activityList.getPref().getString("pref_look_density", "0"))) {
                float d = activityList.getResources().getDisplayMetrics().density;
                rowRoot.setPadding(rowRoot.getPaddingLeft(), Math.round(4 * d),
                        rowRoot.getPaddingRight(), Math.round(4 * d));
                rowRoot.setMinimumHeight(Math.round(44 * d));
            } else {
                rowRoot.setPadding(rowRoot.getPaddingLeft(), def[0],
                        rowRoot.getPaddingRight(), def[1]);
                rowRoot.setMinimumHeight(def[2]);
            }
        }
        return it;
    }

    /**
     * Hide (GONE) every horizontal line inside the row that carries no visible content,
     * so an unfilled optional field does not leave a blank gap inside the row.
     */
    private static void collapseEmptyLines(ViewGroup group) {
        // Only horizontal LinearLayouts are toggled; vertical ones are searched recursively and
        // other children are left alone. Visibility is set both ways on every bind, so a line
        // hidden for one row shows again when the recycled view binds a row with content.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout line = (LinearLayout) child;
                if (line.getOrientation() == LinearLayout.HORIZONTAL)
                    line.setVisibility(hasContent(line) ? View.VISIBLE : View.GONE);
                else
                    collapseEmptyLines(line);
            }
        }
    }

    /**
     * GONE children are skipped. A TextView counts only if its text is non-empty, nested groups
     * are searched, and any other non-GONE view, such as an image, counts as content.
     */
    private static boolean hasContent(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;
            if (child instanceof TextView) {
                if (((TextView) child).getText().length() > 0) return true;
            } else if (child instanceof ViewGroup) {
                if (hasContent((ViewGroup) child)) return true;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Bind the avatar, select-check and meta columns of one row, matching views by id
     * (not position) so it is stable across recycling.
     */
    private void bindAvatar(View row, boolean useAvatar, boolean selected) {
        // The views are found by fixed ids, and the initials come from the sender text already
        // bound into text1 during this bind.
        View avatarView = row.findViewById(layoutInfo.getAvatarId());
        TextView avatarText = (TextView) row.findViewById(R.id.avatar_text);
        View avatarCheck = row.findViewById(R.id.avatar_check);
        View badge = row.findViewById(R.id.ico0);
        TextView sender = (TextView) row.findViewById(R.id.text1);

        // Clickability is reset on every bind to follow the current mode, since the listener
        // attached at inflation stays on the avatar.
        if (avatarView != null) avatarView.setClickable(useAvatar);
        if (avatarText != null) {
            avatarText.setText(
                    senderInitials(sender == null ? null : sender.getText().toString()));
            // The select-check takes the initials' place when the row is selected.
            avatarText.setVisibility(selected ? View.GONE : View.VISIBLE);
        }
        if (avatarCheck != null)
            avatarCheck.setVisibility(selected ? View.VISIBLE : View.GONE);
        // The badge is hidden on a selected row.
        if (badge != null && selected)
            badge.setVisibility(View.GONE);
        // Hide the size when there is no attachment marker.
        View attachment = row.findViewById(R.id.ico1);
        View size = row.findViewById(R.id.text2);
        // The size is only hidden here; it shows again because the text binding resets its
        // visibility on every bind.
        if (attachment != null && size != null
                && attachment.getVisibility() != View.VISIBLE)
            size.setVisibility(View.GONE);
        // Hide a marker column whose marker is not shown.
        showColumn(row, R.id.col0, R.id.ico2);
        showColumn(row, R.id.col2, R.id.color0);
        // An empty subject is replaced by the "no subject" text.
        TextView subject = (TextView) row.findViewById(R.id.text0);
        // A blank subject gets the widget_no_subject string and is forced VISIBLE, undoing the
        // GONE set for blank text.
        if (subject != null && subject.getText().toString().trim().length() == 0) {
            subject.setText(activityList.getString(R.string.widget_no_subject));
            subject.setVisibility(View.VISIBLE);
        }
        // Reformat the existing date text into the short list form.
        TextView date = (TextView) row.findViewById(R.id.text4);
        // This works on text freshly bound into text4 during the same bind, so the formatting is
        // applied once per bind.
        if (date != null)
            date.setText(Utils.shortListDateTime(date.getText().toString()));
    }

    /** Show/hide a right-block column by whether its marker child is actually visible. */
    private static void showColumn(View row, int columnId, int markerId) {
        View column = row.findViewById(columnId);
        View marker = row.findViewById(markerId);
        if (column != null)
            column.setVisibility(marker != null && marker.getVisibility() == View.VISIBLE
                    ? View.VISIBLE : View.GONE);
    }

    /** Initials from a sender line: display-name before '<', else the text inside the brackets. */
    private static String senderInitials(String raw) {
        // A name before '<' wins, with quotes removed: "\"Ab Cd\" <ab>" gives "Ab Cd". With no
        // name, the bracket content is used: "<ab>" gives "ab", and a missing '>' runs to the end,
        // so "<ab" also gives "ab".
        String source = raw == null ? "" : raw.trim();
        int lt = source.indexOf('<');
        if (lt >= 0) {
            String name = source.substring(0, lt)
                    .replace("\"", "").replace("'", "").trim();
            if (name.length() > 0) source = name;
            else {
                int at = source.indexOf('>', lt);
                source = source.substring(lt + 1, at > lt ? at : source.length()).trim();
            }
        }
        return Utils.initials(source);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public Filter getFilter() {
        // Created once and reused, so every filter request goes through the same ListFilter.
        if (filter == null) filter = new ListFilter();
        return filter;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        activityList.doDataSetChanged();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        int id = (Integer)compoundButton.getTag();
        if (id >= 0) {
            if (b) getController().select(id); else getController().unselect(id);
            activityList.onSelectionChange();
        }
    }

    private ActivityListController getController() {
        return activityList.listController;
    }

    /**
     * Regroups the current set in place under the lock and pushes the new totals; with no data it
     * only notifies.
     */
    public void setGroupBy(String field, Summary groupSummary, Summary summary) {
        synchronized (lock) {
            if (data != null) {
                data.setGroupBy(field, groupSummary, summary);
                activityList.updateTotalSummary(data.getTotal());
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Per-row cache of bound views, indexed in the slot order used by getDataView.
     */
    static class Holder {
        public View[] views;

        public Holder(int count) {
            views = new View[count];
        }
    }

    private class ListFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults filterResults = new FilterResults();
            DataSet base;
            synchronized (lock) {
                if (dataorg == null && data != null)
                    dataorg = new DataSet(data);
                base = dataorg;
            }
            if (base == null) return filterResults;
            if (!Utils.isEmpty(charSequence.toString())) {
                DataSet cdata = null;
                synchronized (lock) {
                    cdata = new DataSet(base);
                }
                int counter = cdata.count();
                DataSet newdata = new DataSet(cdata, true);
                String search = charSequence.toString().toUpperCase(Utils.getLocale());
                for (int i = 0; i < counter; i++) {
                    Values vs = cdata.getRow(i);
                    for (Value value : vs) {
                        if (value.isString() && value.asString().toUpperCase(Utils.getLocale()).contains(search)) {
                            newdata.add(vs);
                            break;
                        }
                    }
                }
                filterResults.values = newdata;
                filterResults.count = newdata.count();
            } else {
                // An empty query returns a full copy of the baseline.
                synchronized (lock) {
                    filterResults.values = new DataSet(base);
                    filterResults.count = base.count();
                }
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            synchronized (lock) {
                data = (DataSet)results.values;
                if (data != null) {
                    data.setGroupBy(getController().getGroupBy(), getController().getGroupSummary(), getController().getCurrentSummary());
                    activityList.updateTotalSummary(data.getTotal());
                    activityList.updateStatusBar();
                    getController().invalidateSelection(data);
                }
            }
            notifyDataSetChanged();
        }
    }
}
