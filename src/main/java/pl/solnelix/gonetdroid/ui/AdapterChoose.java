/*
 * Backs a filterable pick list. The adapter shows rows from data, a copy of the item set. On the
 * first filter request it snapshots that set into dataorg, so every later query searches the full,
 * unfiltered items. setData replaces the shown copy and, if a snapshot already exists, refreshes
 * it too; null clears both. ListFilter computes matches on the Filter worker thread and swaps them
 * into data on the UI thread, with lock guarding every read and write of the two lists across
 * those threads. Each row shows an optional icon, a name, optional details and a color-coded
 * background.
 */
package pl.solnelix.gonetdroid.ui;

import android.app.Service;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.ChooseItem;
import pl.solnelix.gonetdroid.entities.ChooseItems;
import pl.solnelix.gonetdroid.ui.base.ActivityChoose;

public class AdapterChoose extends BaseAdapter implements Filterable {

    /**
     * Rows currently shown; after filtering this holds only the matches.
     */
    private ChooseItems data;
    /**
     * Unfiltered snapshot; it stays null until the first filter run, so setData alone never
     * creates it.
     */
    private ChooseItems dataorg;
    private ActivityChoose activityChoose;

    private Object lock = new Object();
    private Filter filter;

    public AdapterChoose(ActivityChoose activityChoose) {
        super();
        this.activityChoose = activityChoose;
    }

    public void setData(ChooseItems data) {
        synchronized (lock) {
            if (data != null) {
                this.data = new ChooseItems(data);
                // Refreshed only once a filter has created it, so later queries search the new
                // items instead of the old snapshot.
                if (dataorg != null)
                    dataorg = new ChooseItems(data);
            } else {
                this.data = null;
                this.dataorg = null;
            }
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.count();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for an empty list rather than asking ChooseItems for a missing position.
        if (data == null || data.count() == 0) return null;
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Falls back to 0 for an empty list or a null item; because hasStableIds reports true,
        // these ids identify rows across refreshes.
        long result = 0;
        if (getCount() != 0) {
            ChooseItem item = data.get(position);
            if (item != null) {
                result = item.getId();
            }
        }
        return result;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activityChoose.getSystemService(Service.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.list_item_13, parent, false);

            ImageView ico0 = (ImageView) convertView.findViewById(R.id.ico0);
            TextView text0 = (TextView) convertView.findViewById(R.id.text0);
            TextView text1 = (TextView) convertView.findViewById(R.id.text1);

            Holder holder = new Holder(ico0, text0, text1);
            convertView.setTag(holder);
        }

        Holder holder = (Holder) convertView.getTag();

        // There is no null check on data here because views are only requested while getCount,
        // which reports 0 for null data, is positive.
        ChooseItem item = data.get(position);
        // Icon codes of zero or less mean no icon; the view is set to GONE so the text moves left.
        if (item.getIco() <= 0) {
            holder.ico0.setVisibility(View.GONE);
        } else {
            int resourceid = IcoHelper.getPngResId(item.getIco());
            holder.ico0.setImageResource(resourceid);
            holder.ico0.setVisibility(View.VISIBLE);
        }

        holder.text0.setText(item.getName());
        if (Utils.isEmpty(item.getDetails())) {
            holder.text1.setVisibility(View.GONE);
        } else {
            holder.text1.setVisibility(View.VISIBLE);
            holder.text1.setText(item.getDetails());
        }

        // A non-positive background code clears any color a recycled row may still carry; other
        // codes get the striped row drawable from GradientDrawableFactory.
        if (item.getBackground() <= 0) {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        } else
            convertView.setBackgroundDrawable(GradientDrawableFactory.getRow(convertView.getResources(), item.getBackground()));

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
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
        if (filter == null)
            filter = new ListFilter();
        return filter;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    static class Holder {
        public ImageView ico0;
        public TextView text0;
        public TextView text1;

        public Holder(ImageView ico0, TextView text0, TextView text1) {
            super();
            this.ico0 = ico0;
            this.text0 = text0;
            this.text1 = text1;
        }

    }

    private class ListFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {

            FilterResults results = new FilterResults();
            ChooseItems org;
            synchronized (lock) {
                if (dataorg == null && data != null) {
                    dataorg = new ChooseItems(data);
                }
                // Works on a copy taken under the lock, so setData can replace dataorg while
                // the filtering runs.
                org = dataorg == null ? null : new ChooseItems(dataorg);
            }
            if (org == null)
                return results;

            // Example: the prefix "kow" becomes "KOW" and keeps an item named "Jan Kowalski", or
            // one whose details contain "kow" in any case. An empty prefix instead returns a copy
            // of the whole snapshot.
            if (!Utils.isEmpty(prefix.toString())) {
                int count = org.count();
                ChooseItems newdata = new ChooseItems(org, true);
                String prefixString = prefix.toString().toUpperCase(Utils.getLocale());
                for (int i = 0; i < count; i++) {
                    ChooseItem item = org.get(i);
                    if (item.getName() != null && item.getName().toUpperCase(Utils.getLocale()).contains(prefixString) ||
                            (item.getDetails() != null && item.getDetails().toUpperCase(Utils.getLocale()).contains(prefixString))) {
                        newdata.add(item);
                    }
                }
                results.values = newdata;
                results.count = newdata.count();
            } else {
                results.values = org;
                results.count = org.count();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            synchronized (lock) {
                // Runs on the UI thread, so the shown list changes only here, right before the
                // refresh.
                data = (ChooseItems) results.values;
            }
            notifyDataSetChanged();
        }

    }

}
