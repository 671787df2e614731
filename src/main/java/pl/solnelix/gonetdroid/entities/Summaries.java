/*
 * Holds an ordered list of Summary objects built from a JSON array, with lookup by position, a
 * name list for selection and conversion back to JSON. Any element that is not a JSON object makes
 * the constructor throw JSONException, so no partial list is returned. The list can also be sent
 * through a Parcel.
 */
package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Summaries implements Parcelable {
	private ArrayList<Summary> items;

	public Summaries() {
		items = new ArrayList<Summary>();
	}

	public Summaries(JSONArray jsonList) throws JSONException {
		items = new ArrayList<Summary>();
		if (jsonList != null) {
			for (int i = 0; i < jsonList.length(); i++) {
				Summary summary = new Summary(jsonList.getJSONObject(i), i);
				items.add(summary);
			}
		}
	}

	public int size() {
		return items.size();
	}

	public String[] getNames() {
		// Slot 0 holds a fixed placeholder, so the name at position i+1 belongs to get(i); with no
		// summaries the array has length 1.
		String[] result = new String[size() + 1];
		result[0] = "brak";
		for (int i = 0; i < size(); i++) {
			result[i + 1] = get(i).getName();
		}
		return result;
	}

	public Summary get(int index) {
		// Out-of-range indexes such as -1 or size() give null instead of throwing.
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	public void add(Summary summary) {
		items.add(summary);
	}

	// parcel interface implementation
	public Summaries(Parcel in) {
		this();
		readFromParcel(in);
	}

	public static final Parcelable.Creator<Summaries> CREATOR = new Parcelable.Creator<Summaries>() {
		public Summaries createFromParcel(Parcel in) {
			return new Summaries(in);
		}

		public Summaries[] newArray(int size) {
			return new Summaries[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(items);
	}

	private void readFromParcel(Parcel in) {
		// Appends into the list created by this(), using Summary's class loader to rebuild each
		// element.
		in.readList(items, Summary.class.getClassLoader());
	}

	public JSONArray asJSONArray() throws JSONException {
		JSONArray array = new JSONArray();
		for (int i = 0; i < this.size(); i++) {
			// Elements are emitted in list order, one JSON object per summary.
			array.put(get(i).asJSONObject());
		}
		return array;
	}
}
