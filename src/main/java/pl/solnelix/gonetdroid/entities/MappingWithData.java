/*
 * Pairs a Mapping with its MappingData, both parsed from one JSON object. The mappingId, layoutId
 * and caption keys feed the Mapping, and the data array feeds the MappingData. Both parts are
 * written to and read back from a Parcel as nested Parcelables.
 */
package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class MappingWithData implements Parcelable {

    private Mapping mapping;
    private MappingData mappingData;

    public MappingWithData(JSONObject mapping) throws JSONException {
        this.mapping = new Mapping(mapping);
        // Throws JSONException when the object has no data array.
        this.mappingData = new MappingData(mapping.getJSONArray("data"));
    }

    public MappingData getMappingData() {
        return mappingData;
    }

    public Mapping getMapping() {
        return mapping;
    }

    /* Stuff do Parcelable */

    public MappingWithData(Parcel p) {
        readFromParcel(p);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mapping, flags);
        dest.writeParcelable(mappingData, flags);
    }

    private void readFromParcel(Parcel in) {
        // Reads must follow the write order, mapping first, and use each class's loader to
        // recreate the nested object.
        mapping = in.readParcelable(Mapping.class.getClassLoader());
        mappingData = in.readParcelable(MappingData.class.getClassLoader());
    }

    public static final Parcelable.Creator<MappingWithData> CREATOR = new Parcelable.Creator<MappingWithData>() {
        @Override
        public MappingWithData createFromParcel(Parcel source) {
            return new MappingWithData(source);
        }

        @Override
        public MappingWithData[] newArray(int size) {
            return new MappingWithData[size];
        }
    };
}
