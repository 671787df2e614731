/*
 * Holds one form tab: its name, its position among the tabs and whether it is shown. Only the
 * visibility can change after the item is built, through setVisible. As a Parcelable it is written
 * as name, index and then the flag as one byte.
 */
package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One tab of a record form: its name, its position among the categories and whether it is shown.
 */
public class MetadataItemCategory implements Parcelable {
	private String name;
	private int index;
	private boolean visible;

	public MetadataItemCategory(String name, int index, boolean visible) {
		this.name = name;
		this.index = index;
		this.visible = visible;
	}

	public String getName() {
		return name;
	}

	public int getIndex() {
		return index;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	// Parcelable
	public MetadataItemCategory(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeInt(index);
		// True is written as 1 and false as 0. readFromParcel counts only 1 as true and reads
		// name, index and byte in this same order, so the two methods must change together.
		dest.writeByte((byte) (visible ? 1 : 0));
	}

	private void readFromParcel(Parcel in) {
		name = in.readString();
		index = in.readInt();
		visible = in.readByte() == 1;
	}

	public static final Parcelable.Creator<MetadataItemCategory> CREATOR = new Parcelable.Creator<MetadataItemCategory>() {
		public MetadataItemCategory createFromParcel(Parcel in) {
			return new MetadataItemCategory(in);
		}

		public MetadataItemCategory[] newArray(int size) {
			return new MetadataItemCategory[size];
		}
	};
}
