/*
 * Value holder for one view column. Key, caption, field type and the select, where and order flags
 * change only through a constructor, while group, dictionary, tableId, extra and hint also have
 * setters. It is Parcelable, writing every field in a fixed order with booleans as single bytes.
 */
package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class ViewItem implements Parcelable {
	
	private String key;
	private String caption;
	private int fieldType;
	private boolean select;
	private boolean where;
	private boolean order;
	private boolean group;
	private String dictionary;
	private int tableId;
	private boolean extra;
	private String hint;
	
	public ViewItem(String key, String caption, int fieldType, boolean select,
			boolean where, boolean order, boolean group, String dictionary,
			int tableId, boolean extra, String hint) {
		super();
		this.key = key;
		this.caption = caption;
		this.fieldType = fieldType;
		this.select = select;
		this.where = where;
		this.order = order;
		this.group = group;
		this.dictionary = dictionary;
		this.tableId = tableId;
		this.extra = extra;
		this.hint = hint;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getCaption() {
		return caption;
	}
	
	public int getFieldType() {
		return fieldType;
	}
	
	public boolean isSelect() {
		return select;
	}
	
	public boolean isWhere() {
		return where;
	}
	
	public boolean isOrder() {
		return order;
	}

	@Override
	public String toString() {
		// Covers only key, caption, fieldType and the select, where and order flags.
		return "ViewItem [key=" + key + ", caption=" + caption + ", fieldType="
				+ fieldType + ", select=" + select + ", where=" + where
				+ ", order=" + order + "]";
	}
	
	public boolean isGroup() {
		return group;
	}

	public void setGroup(boolean group) {
		this.group = group;
	}

	public String getDictionary() {
		return dictionary;
	}

	public void setDictionary(String dictionary) {
		this.dictionary = dictionary;
	}

	public int getTableId() {
		return tableId;
	}

	public void setTableId(int tableId) {
		this.tableId = tableId;
	}

	public boolean getExtra() {
		return extra;
	}
	
	public void setExtra(boolean extra) {
		this.extra = extra;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	/**
	 * Rebuilds an item from a Parcel written by writeToParcel; CREATOR calls it.
	 */
	public ViewItem(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * This field order is the wire format. readFromParcel reads the same eleven values in the same
	 * sequence, so adding or moving a field means changing both methods.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(key);
		dest.writeString(caption);
		dest.writeInt(fieldType);

		// Booleans are written as byte 1 or 0 and read back as true only for 1.
		dest.writeByte((byte) ((select) ? 1 : 0));
		dest.writeByte((byte) ((where) ? 1 : 0));
		dest.writeByte((byte) ((order) ? 1 : 0));

		dest.writeByte((byte) ((group) ? 1 : 0));
		dest.writeString(dictionary);
		dest.writeInt(tableId);
		dest.writeByte((byte) ((extra) ? 1 : 0));
		dest.writeString(hint);
	}

	private void readFromParcel(Parcel in) {
		key = in.readString();
		caption = in.readString();
		fieldType = in.readInt();
		select = in.readByte() == 1;
		where = in.readByte() == 1;
		order = in.readByte() == 1;
		group = in.readByte() == 1;
		dictionary = in.readString();
		tableId = in.readInt();
		extra = in.readByte() == 1;
		hint = in.readString();
	}

	public static final Parcelable.Creator<ViewItem> CREATOR = new Parcelable.Creator<ViewItem>() {
		public ViewItem createFromParcel(Parcel in) {
			return new ViewItem(in);
		}

		public ViewItem[] newArray(int size) {
			return new ViewItem[size];
		}
	};
}
