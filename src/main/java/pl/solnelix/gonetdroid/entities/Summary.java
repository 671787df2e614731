/*
 * Parses one summary definition and its aggregated items from server JSON, and writes them back
 * out with asJSONObject. It also travels between components as a Parcelable. The summary id is not
 * in the JSON: it is the index the caller passes, and it is kept only in the parcel form. Items
 * keep their JSON order, and that order is what get(i), getKeys and size expose.
 */
package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One summary definition: {"name", "text", "items": [{"key", "type", "format"}, ...]}. name is what
 * the user picks (and matches a mapping caption), text is the label shown next to the totals.
 * The summary id is its index in Summaries.
 */
public class Summary implements Parcelable {
	private String name;
	private String text;
	private int summaryId;
	private ArrayList<Item> items;

	/**
	 * One aggregated field. type: 0 sum, 1 average, 2 minimum, 3 maximum; format is a DecimalFormat
	 * pattern, empty for the default.
	 */
	public static class Item implements Parcelable {
		private String key;
		private int type;
		private String format;

		public Item(JSONObject item) throws JSONException {
			key = item.getString("key");
			// "key" and "type" are required and throw JSONException when missing. A missing
			// "format" becomes an empty string, never null.
			type = item.getInt("type");
			format = item.optString("format", "");
		}

		public String getKey() {
			return key;
		}

		public int getType() {
			return type;
		}

		public String getFormat() {
			return format;
		}

		public void setFormat(String format) {
			this.format = format;
		}

		public JSONObject asJSONObject() throws JSONException {
			return new JSONObject().put("key", key).put("type", type).put("format", format);
		}

		public Item(Parcel in) {
			key = in.readString();
			type = in.readInt();
			format = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(key);
			dest.writeInt(type);
			dest.writeString(format);
		}

		public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
			public Item createFromParcel(Parcel in) {
				return new Item(in);
			}

			public Item[] newArray(int size) {
				return new Item[size];
			}
		};
	}

	public Summary(JSONObject summary, int index) throws JSONException {
		name = summary.getString("name");
		text = summary.optString("text", "");
		// The id comes from the caller's index, not from the JSON. asJSONObject does not write it,
		// so a summary rebuilt from that JSON needs the same index passed again.
		summaryId = index;
		items = new ArrayList<Item>();
		// With no "items" key the list stays empty rather than null, so size() returns 0 and
		// getKeys() returns an empty list.
		JSONArray array = summary.optJSONArray("items");
		if (array != null)
			for (int i = 0; i < array.length(); i++)
				items.add(new Item(array.getJSONObject(i)));
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	public int getSummaryId() {
		return summaryId;
	}

	public int size() {
		return items.size();
	}

	public Item get(int index) {
		return items.get(index);
	}

	public List<String> getKeys() {
		// Keys are added in item order, so keys.get(i) belongs to get(i).
		List<String> keys = new ArrayList<String>(items.size());
		for (Item item : items)
			keys.add(item.getKey());
		return keys;
	}

	public JSONObject asJSONObject() throws JSONException {
		JSONArray array = new JSONArray();
		for (Item item : items)
			array.put(item.asJSONObject());
		return new JSONObject().put("name", name).put("text", text).put("items", array);
	}

	// Parcelable
	public Summary(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(text);
		dest.writeInt(summaryId);
		// The items go as a list of Parcelables after the three plain fields. readFromParcel reads
		// them back with Item's class loader so each Item can be recreated.
		dest.writeList(items);
	}

	private void readFromParcel(Parcel in) {
		name = in.readString();
		text = in.readString();
		summaryId = in.readInt();
		// readList adds to the list it is given, so a new empty list is made first.
		items = new ArrayList<Item>();
		in.readList(items, Item.class.getClassLoader());
	}

	public static final Parcelable.Creator<Summary> CREATOR = new Parcelable.Creator<Summary>() {
		public Summary createFromParcel(Parcel in) {
			return new Summary(in);
		}

		public Summary[] newArray(int size) {
			return new Summary[size];
		}
	};
}
