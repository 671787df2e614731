/*
 * Lists the filter values of an ActivityCriteria and lets the user toggle, edit and manage them.
 * Each row pairs a FilterValue from filterValues with the FilterItem describing its field, found
 * by the value's field key. The caption, condition text, value and enabled state are drawn from
 * both objects. The adapter is the single click, long-click and checked-change listener for every
 * row, so each bind stores the row position in the views' tags and the handlers read it back. A
 * popup offers making a value the search entry, showing the field's hint, or removing the value,
 * each only when allowed; changes are made to the activity's lists in place and followed by a
 * refresh.
 */
package pl.solnelix.gonetdroid.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.FilterItem;
import pl.solnelix.gonetdroid.entities.FilterValue;

public class AdapterCriteria extends BaseAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnLongClickListener {

    private ActivityCriteria activityCriteria;

    /**
     * These constants double as menu item ids, which onMenuItemClick switches on.
     */
    private static final int ACTION_SET_SEARCH = 1;
    private static final int ACTION_HINT = 2;
    private static final int ACTION_REMOVE = 3;

    public AdapterCriteria(ActivityCriteria activityCriteria) {
        this.activityCriteria = activityCriteria;
    }

    @Override
    public int getCount() {
        return activityCriteria.filterValues.getItems().size();
    }

    @Override
    public Object getItem(int position) {
        return activityCriteria.filterValues.getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift when a value is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activityCriteria.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.activity_criteria_item, parent, false);
            Holder h = new Holder(
                    (CompoundButton) convertView.findViewById(R.id.chbFilterValue),
                    (TextView) convertView.findViewById(R.id.txvCaption),
                    (TextView) convertView.findViewById(R.id.txvCondition),
                    (EditText) convertView.findViewById(R.id.edtValue),
                    (ImageButton) convertView.findViewById(R.id.imbMore),
                    (ImageView) convertView.findViewById(R.id.imvSearch));

            convertView.setTag(h);
        }

        Holder h = (Holder) convertView.getTag();
        // Recycled rows carry an old position, so the tags are rewritten on every bind before any
        // listener can read them.
        h.imbMore.setTag(position);
        h.chbFilterValue.setTag(position);
        h.edtValue.setTag(position);

        // The field is not focusable but is clickable, so a tap opens the editor through onClick
        // instead of raising the keyboard.
        h.edtValue.setFocusable(false);
        h.edtValue.setClickable(true);

        h.imbMore.setOnClickListener(this);
        h.edtValue.setOnClickListener(this);
        h.edtValue.setOnLongClickListener(this);
        // The listener is detached during the setChecked call below and attached again at the end
        // of the bind, so binding a row does not run onCheckedChanged.
        h.chbFilterValue.setOnCheckedChangeListener(null);

        FilterValue fv = (FilterValue) this.getItem(position);
        FilterItem fi = activityCriteria.filterItems.getItems().get(fv.getFieldKey());

        if (fv != null && fi != null) {

            h.txvCaption.setText(fi.getCaption());
            h.chbFilterValue.setChecked(fv.getActive());
            setActiveLook(h.txvCaption, h.txvCondition, h.edtValue, fv.getActive());

            // Fields flagged as extra have no condition text, so the view is hidden entirely
            // rather than left blank.
            if (fi.getExtra()) {
                h.txvCondition.setText("");
                h.txvCondition.setVisibility(View.GONE);
            } else {
                h.txvCondition.setVisibility(View.VISIBLE);
                h.txvCondition.setText(Const.FilterCondition.CONDITION[fv.getCondition()]);
            }

            String displayValue = fv.getDisplayValue();
            h.edtValue.setText(displayValue);
            h.edtValue.setHint("dotknij, aby wpisać wartość");

            // warunki 10 i 11 nie wymagają wartości
            if (fv.getCondition() == 10 || fv.getCondition() == 11) {
                h.edtValue.setVisibility(View.GONE);
            } else {
                h.edtValue.setVisibility(View.VISIBLE);
            }

            // Read-only values can be neither toggled nor edited. The else branch re-enables the
            // views because the row may be recycled from a read-only one.
            if (fv.getReadOnly()) {
                h.chbFilterValue.setEnabled(false);
                h.edtValue.setEnabled(false);
            } else {
                h.chbFilterValue.setEnabled(true);
                h.edtValue.setEnabled(true);
            }

            // The search icon marks the value currently used as the search entry.
            if (Utils.isEmpty(fv.getSearch()))
                h.imvSearch.setVisibility(View.GONE);
            else
                h.imvSearch.setVisibility(View.VISIBLE);

            // INVISIBLE rather than GONE keeps the button's space, so rows stay aligned when no
            // action applies.
            h.imbMore.setVisibility(canSetSearch(fv, fi) || hasHint(fi) || canRemove(fv) ? View.VISIBLE : View.INVISIBLE);

        } else {
            // When a lookup fails, the row keeps whatever the recycled view showed, and only the
            // failed lookup is logged.
            if (fi == null)
                Log.logError(this, "Nie odnaleziono obiektu FilterItem" + ((fv == null) ? "" : " (wg klucza" + fv.getFieldKey() + ")"));

            if (fv == null)
                Log.logError(this, "Nie odnaleziono obiektu FilterValue");
        }
        h.chbFilterValue.setOnCheckedChangeListener(this);
        return convertView;
    }

    private boolean canSetSearch(FilterValue fv, FilterItem fi) {
        // Only the listed field types may serve as the search entry, and only for a value not
        // already marked as search.
        return Utils.in(fi.getFieldType(), new int[]{1, 11, 10, 13}) &&
                Utils.isEmpty(fv.getSearch());
    }

    private boolean hasHint(FilterItem fi) {
        return !Utils.isEmpty(fi.getHint());
    }

    private boolean canRemove(FilterValue fv) {
        // A value that is read-only or is currently the search entry cannot be removed.
        return !fv.getReadOnly() && Utils.isEmpty(fv.getSearch());
    }

    private void editFilterValue(FilterValue filterValue, FilterItem filterItem, int position) {
        activityCriteria.editFilterValue(filterValue, filterItem, position);
    }

    /**
     * Builds the popup from the same three checks that decide the row's more button, so it only
     * offers actions the row advertises. When no action is allowed, no popup is shown.
     */
    private void showActions(View anchor, final int position) {

        FilterValue filterValue = activityCriteria.filterValues.getItems().get(position);
        FilterItem filterItem = activityCriteria.filterItems.getItems().get(filterValue.getFieldKey());

        if (filterItem != null) {
            PopupMenu popup = new PopupMenu(activityCriteria, anchor);

            Menu menu = popup.getMenu();
            if (canSetSearch(filterValue, filterItem)) {
                menu.add(Menu.NONE, ACTION_SET_SEARCH, 0, "Ustaw jako wyszukiwanie");
            }

            if (hasHint(filterItem)) {
                menu.add(Menu.NONE, ACTION_HINT, 1, "Podpowiedź");
            }

            if (canRemove(filterValue)) {
                menu.add(Menu.NONE, ACTION_REMOVE, 2, "Usuń filtr");
            }

            if (menu.size() != 0) {
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // Returns true for the three known actions and false for any other id.
                        switch (item.getItemId()) {
                            case ACTION_SET_SEARCH:
                                setSearch(position);
                                return true;
                            case ACTION_HINT:
                                showHint(position);
                                return true;
                            case ACTION_REMOVE:
                                removeFilterValue(position);
                                return true;
                        }
                        return false;
                    }
                });
                popup.show();
            }
        }
    }

    private void removeFilterValue(int position) {
        FilterValue filterValue = activityCriteria.filterValues.getItems().get(position);

        // Repeats the canRemove check at click time. A read-only value without a search is left
        // alone silently, while a search value produces a toast instead.
        if (!filterValue.getReadOnly() && Utils.isEmpty(filterValue.getSearch())) {
            activityCriteria.filterValues.getItems().remove(position);
            this.notifyDataSetChanged();
        } else if (!Utils.isEmpty(filterValue.getSearch())) {
            activityCriteria.getApp().toastShort("Nie można usunąć domyślnego filtra");
        }
    }

    private void showHint(int position) {

        FilterValue filterValue = activityCriteria.filterValues.getItems().get(position);
        FilterItem filterItem = activityCriteria.filterItems.getItems().get(filterValue.getFieldKey());

        // Shows the field's hint text in an alert dialog through the activity.
        activityCriteria.executeDialog(1, activityCriteria.getDialogAlertArgs(filterItem.getHint()));
    }

    private void setSearch(int position) {

        // At most one value is the search entry. The previous entry is deactivated and its search
        // label and value are cleared before the new one is marked.
        FilterValue sfv = activityCriteria.filterValues.getSearchFilterValue();
        if (sfv != null) {
            sfv.setActive(false);
            sfv.setSearch("");
            sfv.setValue("", 1);
        }

        FilterValue filterValue = activityCriteria.filterValues.getItems().get(position);
        FilterItem filterItem = activityCriteria.filterItems.getItems().get(filterValue.getFieldKey());

        // The search label is the field caption plus the condition text, trimmed so an empty
        // condition leaves no trailing space.
        filterValue.setSearch((filterItem.getCaption() + " " + Const.FilterCondition.CONDITION[filterValue.getCondition()]).trim());
        filterValue.setActive(true);

        this.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.imbMore:
                showActions(v, (int) v.getTag());
                break;
            case R.id.edtValue:
                int position = (int) v.getTag();

                FilterValue filterValue = activityCriteria.filterValues.getItems().get(position);
                FilterItem filterItem = activityCriteria.filterItems.getItems().get(filterValue.getFieldKey());

                // Taps on read-only values are ignored; other taps open the activity's editor for
                // this position.
                if (!filterValue.getReadOnly()) {
                    editFilterValue(filterValue, filterItem, position);
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton check, boolean checked) {
        FilterValue v = (FilterValue) getItem((int) check.getTag());
        v.setActive(checked);

        View row = check;
        // Climbs from the checkbox to the topmost view below the list, which is the row root. This
        // lets the row's sibling views be restyled without a Holder.
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView<?>)) {
            row = (View) row.getParent();
        }

        if (checked) {
            FilterItem fi = activityCriteria.filterItems.getItems().get(v.getFieldKey());
            // For field type 3, checking a value that has no values, or whose first value is not
            // boolean, sets it to true with type 3. The shown text is updated at once instead of
            // waiting for a refresh.
            if (fi != null && fi.getFieldType() == 3 && v.getValues() != null) {
                if (v.getValues().size() == 0 || !v.getValues().getItem(0).isBoolean()) {
                    v.setValue(true, 3);
                    View edt = row.findViewById(R.id.edtValue);
                    if (edt instanceof TextView)
                        ((TextView) edt).setText(v.getDisplayValue());
                }
            }
        }

        setActiveLook(row.findViewById(R.id.txvCaption), row.findViewById(R.id.txvCondition), row.findViewById(R.id.edtValue), checked);
    }

    private static void setActiveLook(View caption, View condition, View value, boolean active) {
        // Inactive rows are dimmed to 40% opacity; null views are skipped because findViewById on
        // the row may find none.
        float alpha = active ? 1f : 0.4f;
        if (caption != null) {
            caption.setAlpha(alpha);
        }
        if (condition != null) {
            condition.setAlpha(alpha);
        }
        if (value != null) {
            value.setAlpha(alpha);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.edtValue) {
            showActions(v, (int) v.getTag());
        }
        // Always consumes the long press, so the click listener does not fire as well.
        return true;
    }

    static class Holder {
        CompoundButton chbFilterValue;
        TextView txvCaption;
        TextView txvCondition;
        EditText edtValue;
        ImageButton imbMore;
        ImageView imvSearch;

        public Holder(CompoundButton chbFilterValue, TextView txvCaption, TextView txvCondition, EditText edtValue, ImageButton imbMore, ImageView imvSearch) {
            super();
            this.chbFilterValue = chbFilterValue;
            this.txvCaption = txvCaption;
            this.txvCondition = txvCondition;
            this.edtValue = edtValue;
            this.imbMore = imbMore;
            this.imvSearch = imvSearch;
        }

    }
}
