/*
 * Dialog click and cancel listener whose handlers do nothing and which can be put into a Parcel.
 * Only stringValue is written, and CREATOR always rebuilds the base class, so an overridden
 * handler or extra state of a subclass is lost across parcelling.
 */
package pl.solnelix.gonetdroid.entities;

import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableOnClickListener implements 
		DialogInterface.OnClickListener,
		DialogInterface.OnCancelListener,
		Parcelable {
	String stringValue;
	
	public ParcelableOnClickListener() {
	}

	public void onCancel(DialogInterface dialog) {
	}

	public void onClick(DialogInterface dialog, int which) {
	}
	
	/**
	 * Extra no-op hook outside the DialogInterface listener interfaces, with an arbitrary object
	 * as payload.
	 */
	public void onSetValue(DialogInterface dialog, Object object, int which) {
	}
	
	public ParcelableOnClickListener(Parcel in) {
		readFromParcel(in);
	}
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(stringValue);
	}
	
	private void readFromParcel(Parcel in) {
		stringValue = in.readString();
	}

	public static final Parcelable.Creator<ParcelableOnClickListener> CREATOR = new Parcelable.Creator<ParcelableOnClickListener>() {
		public ParcelableOnClickListener createFromParcel(Parcel in) {
			return new ParcelableOnClickListener(in);
		}

		public ParcelableOnClickListener[] newArray(int size) {
			return new ParcelableOnClickListener[size];
		}
	};


}
