/*
 * A selectable entry with an id, a name, optional details and two ints for icon and background. It
 * is Parcelable, so it can be passed through an Android Parcel. writeToParcel and readFromParcel
 * must handle the five fields in the same order.
 */
package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class ChooseItem implements Parcelable {		
	private int id;
	private String name;
	private String details;
	private int ico;
	private int background;
	
	public ChooseItem(int id, String name, String details, int ico, int background) {
		this.id = id;
		this.name = name;
		this.details = details;
		this.ico = ico;
		this.background = background;
	}
	
	public int getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDetails() {
		return details;
	}
	
	public int getIco() {
		return ico;
	}
	
	public int getBackground() {
		return background;
	}	
	
	// Parcelable
	public static final Parcelable.Creator<ChooseItem> CREATOR = new Parcelable.Creator<ChooseItem>() {
		public ChooseItem createFromParcel(Parcel in) {
		    return new ChooseItem(in); 
		}
		
		public ChooseItem[] newArray(int size) {
		    return new ChooseItem[size];
		}
	};
	
	/**
	 * CREATOR uses this constructor to rebuild an item, reading the fields in the order
	 * writeToParcel wrote them.
	 */
	public ChooseItem(Parcel in) {
	    readFromParcel(in);
	}	
	
	public int describeContents() {
		return 0;
	}

	/**
	 * The order is int, string, string, int, int and must match readFromParcel; changing one side
	 * alone shifts every later field.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(details);
		dest.writeInt(ico);
		dest.writeInt(background);		
	}
	
	private void readFromParcel(Parcel in) {
		id = in.readInt();
		name = in.readString();
		details = in.readString();
		ico = in.readInt();
		background = in.readInt();		
	}	
}
