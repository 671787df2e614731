package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Field name to Value, passed between forms in an Intent. It wraps a map rather than being one,
 * because a Map is written to a Parcel as a plain map and would not come back as a ValueMap.
 */
public class ValueMap implements Parcelable {
	private HashMap<String, Value> items;

	public ValueMap(int capacity) {
		items = new HashMap<String, Value>(capacity);
	}

	/**
	 * A key added again replaces the earlier value.
	 */
	public void add(String key, Value value) {
		items.put(key, value);
	}

	/**
	 * Null when the key is absent.
	 */
	public Value get(String key) {
		return items.get(key);
	}

	public void clear() {
		items.clear();
	}

	// Parcelable
	public ValueMap(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, Value> item : items.entrySet()) {
			dest.writeString(item.getKey());
			dest.writeParcelable(item.getValue(), flags);
		}
	}

	private void readFromParcel(Parcel in) {
		int count = in.readInt();
		items = new HashMap<String, Value>(count);
		for (int i = 0; i < count; i++) {
			String key = in.readString();
			items.put(key, (Value) in.readParcelable(Value.class.getClassLoader()));
		}
	}

	public static final Parcelable.Creator<ValueMap> CREATOR = new Parcelable.Creator<ValueMap>() {
		public ValueMap createFromParcel(Parcel in) {
			return new ValueMap(in);
		}

		public ValueMap[] newArray(int size) {
			return new ValueMap[size];
		}
	};
}
