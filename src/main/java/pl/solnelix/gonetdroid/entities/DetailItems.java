/*
 * Maps detail keys to DetailItem objects built from a JSON array; an element that fails to build
 * is logged and skipped, so the map can hold fewer entries than the array. The parcel form is a
 * count followed by key and item pairs, and exportBlobs and importBlobs forward to every item.
 */
package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

import pl.solnelix.gonetdroid.Log;

public class DetailItems implements Parcelable{
	private HashMap<String, DetailItem> items;
	
	public DetailItems(JSONArray detailsData){
		int lenght = detailsData.length();
		// Sized from the array length; a repeated key replaces the earlier item.
		items = new HashMap<String, DetailItem>(lenght);
		for (int i = 0; i < lenght; i++) {
			String key = null;
			try {
				// The key is read before the item is built so that the log message can name the
				// failing entry; if "key" itself is missing, the message shows null.
				key = detailsData.getJSONObject(i).getString("key");
				items.put(key, new DetailItem(detailsData.getJSONObject(i)));
			} catch (Exception e) {
				Log.logError(this, "W czasie tworzenia kolekcji danych szczegółowych \"" + key + "\"wystąpił błąd \"" + e.getMessage() + "\"");
			}
		}
	}
	
	/**
	 * Returns null for an unknown key.
	 */
	public DetailItem getDetailItem(String key){
		items.entrySet();
		return items.get(key);
	}
	
	public Set<Map.Entry<String, DetailItem>> getEntrySet(){
		return items.entrySet();
	}

	
	// parcelable stuff
	
	public static final Parcelable.Creator<DetailItems> CREATOR = new Parcelable.Creator<DetailItems>() {
		public DetailItems createFromParcel(Parcel in) {
			return new DetailItems(in);
		}

		public DetailItems[] newArray(int size) {
			return new DetailItems[size];
		}
	};

	public DetailItems(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Pairs are written in HashMap iteration order; the reader rebuilds a map, so it does not
		// depend on that order.
		int size = items.size();
		dest.writeInt(size);
		for(String key : items.keySet()) {
			   dest.writeString(key);
			   dest.writeParcelable(items.get(key), flags);
		}
	}

	private void readFromParcel(Parcel in) {
		int size = in.readInt();
		items = new HashMap<String, DetailItem>(size);
		for(int i = 0; i < size; i++){
			String key = in.readString();
			DetailItem value = in.readParcelable(DetailItem.class.getClassLoader());
			items.put(key, value);
		}
	}
	
	public void exportBlobs(){
		for (Map.Entry<String,DetailItem> entry : items.entrySet()){
			entry.getValue().exportBlobs();
		}
	}

	public void importBlobs(){
		for (Map.Entry<String,DetailItem> entry : items.entrySet()){
			entry.getValue().importBlobs();
		}
	}

}
