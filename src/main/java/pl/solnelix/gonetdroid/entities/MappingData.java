/*
 * Maps each list-layout slot name to the field keys that fill it. The map is built once from the
 * server's JSON mapping array and then only read through getItem. As a Parcelable it is written as
 * a count followed by one key and string-array pair per slot, and readFromParcel must read the
 * same order back.
 */
package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.responses.ResponseDataSet;

/**
 * Which fields fill each slot of a list layout ("text0", "ico1", "color", ...). Built from an array
 * of {"itemName": slot, "fieldKeys": [field, ...]} objects.
 */
public class MappingData implements Parcelable {

	private HashMap<String, String[]> items;

	/**
	 * A repeated itemName keeps the last fieldKeys.
	 */
	public MappingData(JSONArray data) throws JSONException {
		items = new HashMap<String, String[]>();
		// A missing "itemName" or "fieldKeys", or an element that is not an object, throws
		// JSONException out of the constructor, so no partly filled mapping is returned.
		for (int i = 0; i < data.length(); i++) {
			JSONObject item = data.getJSONObject(i);
			JSONArray fieldKeys = item.getJSONArray(ResponseDataSet.MAPPING_FIELDKEYS);
			String[] keys = new String[fieldKeys.length()];
			for (int j = 0; j < keys.length; j++)
				keys[j] = fieldKeys.getString(j);
			items.put(item.getString(ResponseDataSet.MAPPING_ITEMNAME), keys);
		}
	}

	/**
	 * Null when the slot is not mapped.
	 */
	public String[] getItem(String itemName) {
		return items.get(itemName);
	}

	/* Parcelable */

	public MappingData(Parcel p) {
		readFromParcel(p);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The count goes first so readFromParcel knows how many key/array pairs follow. HashMap
		// order may differ between the two sides, which is harmless because slots are only looked
		// up by name.
		dest.writeInt(items.size());
		for (Map.Entry<String, String[]> item : items.entrySet()) {
			dest.writeString(item.getKey());
			dest.writeStringArray(item.getValue());
		}
	}

	private void readFromParcel(Parcel in) {
		int count = in.readInt();
		// Sized to the count just read, so the map is filled without growing.
		items = new HashMap<String, String[]>(count);
		for (int i = 0; i < count; i++) {
			String key = in.readString();
			items.put(key, in.createStringArray());
		}
	}

	public static final Parcelable.Creator<MappingData> CREATOR = new Parcelable.Creator<MappingData>() {
		@Override
		public MappingData createFromParcel(Parcel source) {
			return new MappingData(source);
		}

		@Override
		public MappingData[] newArray(int size) {
			return new MappingData[size];
		}
	};
}
