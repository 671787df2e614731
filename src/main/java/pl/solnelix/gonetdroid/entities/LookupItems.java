/*
 * Holds a flat list of lookup entries, each with a dictionary name, an id and a value. The list is
 * built one entry at a time with put or from a DataSet result, and it is passed between components
 * as a Parcelable. LookupCache consumes it to build its nested map.
 */
package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class LookupItems implements Parcelable {

    public LookupItems() {
        items = new ArrayList<LookupItem>();
    }

    public LookupItems(DataSet data) {
        items = new ArrayList<LookupItem>(data.count());
        // Walks the DataSet as a cursor from first until eof, reading the dictionary, id and value
        // columns of each row.
        for(data.first(); !data.eof(); data.next())
            items.add(
                    new LookupItem(
                            data.getValue("dictionary").asString(),
                            data.getValue("id").asInteger(),
                            data.getValue("value").asString())
            );
    }

    public void put(LookupItem item) {
        if (items == null)
            items = new ArrayList<LookupItem>();
        items.add(item);
    }

    private List<LookupItem> items;

    /**
     * Returns the internal list itself, so changes the caller makes alter this object.
     */
    public List<LookupItem> getItems() {
        return items;
    }

    /* Parcelable */

    public LookupItems(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeList(items);

    }

    private void readFromParcel(Parcel p) {
        items = new ArrayList<LookupItem>();
        p.readList(items, LookupItem.class.getClassLoader());
    }

    public static final Creator<LookupItems> CREATOR = new Creator<LookupItems>() {
        @Override
        public LookupItems createFromParcel(Parcel source) {
            return new LookupItems(source);
        }

        @Override
        public LookupItems[] newArray(int size) {
            return new LookupItems[size];
        }
    };
}
