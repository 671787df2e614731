/*
 * Keeps an ordered list of MappingWithData parsed from a JSON array and gives index-based access
 * to each mapping, its data, layout id, id and caption. getCaptions returns the captions in list
 * order, so a position chosen from them can be passed back to the index getters. Out-of-range
 * indexes give null or 0 instead of throwing.
 */
package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MappingsWithData implements Parcelable {

    private List<MappingWithData> items;

    public MappingsWithData(JSONArray data) throws JSONException {
        this.items = new ArrayList<MappingWithData>();
        // A null or empty array leaves an empty list; a bad element throws JSONException and
        // aborts construction.
        if (data == null || data.length() == 0) return;
        for (int i=0; i<data.length(); i++)
            items.add(new MappingWithData(data.getJSONObject(i)));
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public String[] getCaptions() {
        if (items == null)
            return null;
        String result[] = new String[items.size()];
        for (int i=0; i<items.size(); i++)
            result[i] = items.get(i).getMapping().getCaption();
        return result;
    }

    public MappingWithData get(int index) {
        // Valid indexes run from 0 to size-1; with three items, index 3 or -1 returns null.
        if (items == null || index < 0 || index > items.size() -1) return null;
        return items.get(index);
    }

    public MappingData getMappingData(int index) {
        MappingWithData m = get(index);
        return m == null ? null : m.getMappingData();
    }

    public Mapping getMapping(int index) {
        MappingWithData m = get(index);
        return m == null ? null : m.getMapping();
    }

    public int getLayoutId(int index) {
        MappingWithData m = get(index);
        // Returns 0 both for a missing index and for a stored layout id of 0, so callers cannot
        // tell the two apart.
        return m == null ? 0 : m.getMapping().getLayoutId();
    }

    public int getDefaultMappingId() {
        // The first entry acts as the default; an empty list gives 0.
        MappingWithData m = get(0);
        return m!=null ? m.getMapping().getMappingId() : 0;
    }

    public int getMappingId(int index) {
        MappingWithData m = get(index);
        return m == null ? 0 : m.getMapping().getMappingId();
    }


    /* Stuff do Parcelable */

    public MappingsWithData(Parcel p) {
        readFromParcel(p);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(items);
    }

    private void readFromParcel(Parcel in) {
        items = new ArrayList<MappingWithData>();
        in.readList(items, MappingWithData.class.getClassLoader());
    }

    public static final Creator<MappingsWithData> CREATOR = new Creator<MappingsWithData>() {
        @Override
        public MappingsWithData createFromParcel(Parcel source) {
            return new MappingsWithData(source);
        }

        @Override
        public MappingsWithData[] newArray(int size) {
            return new MappingsWithData[size];
        }
    };
}
