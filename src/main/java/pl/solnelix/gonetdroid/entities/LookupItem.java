package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

/**
 * One dictionary entry: the dictionary name, the id and the text shown for it.
 */
public class LookupItem implements Parcelable {
	private String dictionary;
	private int id;
	private String value;

	public LookupItem(String dictionary, int id, String value) {
		this.dictionary = dictionary;
		this.id = id;
		this.value = value;
	}

	public String getDictionary() {
		return dictionary;
	}

	public int getId() {
		return id;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The value, so a list of items can serve as dialog labels.
	 */
	@Override
	public String toString() {
		return value;
	}

	/**
	 * Orders items by ascending id.
	 */
	public static class ByIdComparable implements Comparator<LookupItem> {
		@Override
		public int compare(LookupItem lhs, LookupItem rhs) {
			return lhs.getId() < rhs.getId() ? -1 : (lhs.getId() == rhs.getId() ? 0 : 1);
		}
	}

	// Parcelable
	public LookupItem(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(dictionary);
		dest.writeInt(id);
		dest.writeString(value);
	}

	private void readFromParcel(Parcel in) {
		dictionary = in.readString();
		id = in.readInt();
		value = in.readString();
	}

	public static final Parcelable.Creator<LookupItem> CREATOR = new Parcelable.Creator<LookupItem>() {
		public LookupItem createFromParcel(Parcel in) {
			return new LookupItem(in);
		}

		public LookupItem[] newArray(int size) {
			return new LookupItem[size];
		}
	};
}
