/*
 * Describes one mapping as an id, a layout id and a caption, read from a JSON object in a response
 * and carried between components as a Parcelable. MappingWithData builds it from the same JSON
 * object that also holds the mapping's data.
 */
package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Mapping implements Parcelable {

    private int mappingId;
    private int layoutId;
    private String caption;

    public Mapping(JSONObject mapping) throws JSONException {
        // All three keys must be present, or a JSONException is thrown before any field is set;
        // getInt still throws if an id is not numeric.
        if (!mapping.has("mappingId") || !mapping.has("layoutId") || !mapping.has("caption"))
            throw new JSONException("Nieprawidłowy format odpowiedzi - niekomplenty element actionLayout");

        this.mappingId = mapping.getInt("mappingId");
        this.layoutId = mapping.getInt("layoutId");
        this.caption = mapping.getString("caption");
    }

    public int getMappingId() {
        return mappingId;
    }

    public String getCaption() {
        return caption;
    }

    public int getLayoutId() {
        return layoutId;
    }

    /* Stre do Parcelable */

    public Mapping(Parcel p) {
        readFromParcel(p);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match readFromParcel: mappingId, then layoutId, then caption.
        dest.writeInt(mappingId);
        dest.writeInt(layoutId);
        dest.writeString(caption);
    }

    private void readFromParcel(Parcel in) {
        mappingId = in.readInt();
        layoutId = in.readInt();
        caption = in.readString();
    }

    public static final Creator<Mapping> CREATOR = new Creator<Mapping>() {
        @Override
        public Mapping createFromParcel(Parcel source) {
            return new Mapping(source);
        }

        @Override
        public Mapping[] newArray(int size) {
            return new Mapping[size];
        }
    };

}
