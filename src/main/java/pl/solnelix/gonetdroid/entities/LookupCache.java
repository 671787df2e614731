/*
 * Keeps lookup texts grouped by dictionary name and then by integer id, so a (dictionary, id) pair
 * can be turned into a display value. It is filled from a LookupItems list or by single putValue
 * calls and read through getValue. The nested map travels between Android components by being
 * written to and read back from a Parcel.
 */
package pl.solnelix.gonetdroid.entities;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import pl.solnelix.gonetdroid.Utils;

public class LookupCache implements Parcelable {

    /**
     * The outer key is the dictionary name and the inner key is the id; putValue creates an inner
     * map only when it stores a value into it.
     */
    private HashMap<String, HashMap<Integer, String>> items;

    public LookupCache() {
        items = new HashMap<String, HashMap<Integer, String>>();
    }

    /**
     * A null argument is ignored. Entries go through putValue in list order, so a later item with
     * the same dictionary and id replaces an earlier one.
     */
    public void fromLookupItems(LookupItems lookupItems) {
        if (lookupItems != null)
            for (LookupItem i : lookupItems.getItems())
                putValue(i.getDictionary(), i.getId(), i.getValue());

    }

    public String getValue(String dictionary, int id) {
        HashMap<Integer, String> d = items.get(dictionary);
        // An unknown dictionary yields an empty string rather than null.
        if (d == null) return "";
        return Utils.ifNull(d.get(id), "");
    }

    @SuppressLint("UseSparseArrays")
    public void putValue(String dictionary, int id, String value) {
        HashMap<Integer, String> d = items.get(dictionary);
        if (d== null) {
            d = new HashMap<Integer, String>();
            items.put(dictionary, d);
        }
        d.put(id, value);
    }

    /* Stale do Parcelable */

    public LookupCache(Parcel p) {
        readFromParcel(p);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Layout: the dictionary count, then for each dictionary its name, its entry count and its
        // id/value pairs. For example, {"a":{1:"x"}} writes 1, "a", 1, 1, "x", and readFromParcel
        // must consume exactly this order.
        int size = items.size();
        dest.writeInt(size);
        if (size > 0)
            for(Map.Entry<String, HashMap<Integer, String>> e : items.entrySet()) {
                dest.writeString(e.getKey());
                HashMap<Integer, String> elem = e.getValue();
                int elemsize = elem.size();
                dest.writeInt(elemsize);
                if (elemsize > 0)
                    for (Map.Entry<Integer, String> elementry : elem.entrySet()) {
                        dest.writeInt(elementry.getKey());
                        dest.writeString(elementry.getValue());
                    }
            }
    }

    @SuppressLint("UseSparseArrays")
    private void readFromParcel(Parcel in) {
        items = new HashMap<String, HashMap<Integer, String>>();
        int size = in.readInt();
        for(int i=0; i<size; i++) {
            String key = in.readString();
            HashMap<Integer, String> elem = new HashMap<Integer, String>();
            int elemsize = in.readInt();
            for(int j=0; j<elemsize; j++) {
                int id = in.readInt();
                String value = in.readString();
                elem.put(id, value);
            }
            items.put(key, elem);
        }
    }

    public static final Creator<LookupCache> CREATOR = new Creator<LookupCache>() {
        @Override
        public LookupCache createFromParcel(Parcel source) {
            return new LookupCache(source);
        }

        @Override
        public LookupCache[] newArray(int size) {
            return new LookupCache[size];
        }
    };
}
