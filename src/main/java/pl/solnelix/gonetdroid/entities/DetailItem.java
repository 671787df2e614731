/*
 * Holds one detail data set built from JSON, together with its mappings and summaries, and tracks
 * which mapping and summary are current, which row ids are selected or modified, and whether
 * multiple selection is on. The data set can be parked in BlobStorage by exportBlobs, which stores
 * it as serialised JSON bytes and drops it from memory. importBlobs brings it back, and
 * getDataSet, selectAll and toggleSelect call it before they touch rows. Choosing a summary pushes
 * it into the data set's total summary, and every import recomputes the total. The parcel writer
 * and reader must keep the same field order.
 */
package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.ui.BlobStorage;

public class DetailItem implements Parcelable {
	private String key;
	private DataSet dataSet;
	private MappingsWithData mappings;
	/**
	 * Index into mappings; setCurrentMapping stores it without a range check.
	 */
	private int currentMappingIndex = 0;
	private Summaries summaries;
	private int currentSummary = 0;
	/**
	 * Set through setMultiSelectMode: mode 0 prevents turning multiple selection on, and mode 3
	 * prevents turning it off.
	 */
	private int multiSelectMode = 0;
	private boolean multiSelect = false;
	
	/**
	 * Row ids taken from the data set's "id" field. Both lists are created lazily by their
	 * getters, and select and setModified keep each id at most once.
	 */
	private ArrayList<Integer> selected;
	private ArrayList<Integer> modified;
	
	/**
	 * -1 means the data set is held in memory; any other value is the BlobStorage key of the
	 * parked copy.
	 */
	private long blobId = -1;

	/**
	 * Expects the keys "key", "mapping", "summary" and "data", where "data" holds "data", "fields"
	 * and "fieldsType" arrays; a missing key makes the JSON getters throw. The total summary is
	 * set before calculateTotal, so the first total uses summary 0.
	 */
	public DetailItem(JSONObject detailItem) throws Exception {
		key = detailItem.getString("key");
		JSONObject data = detailItem.getJSONObject("data");
		dataSet = new DataSet(data.getJSONArray("data"), data.getJSONArray("fields"), data.getJSONArray("fieldsType"));
		mappings = new MappingsWithData(detailItem.getJSONArray("mapping"));
		summaries = new Summaries(detailItem.getJSONArray("summary"));
		dataSet.setTotalSummary(getSummary());
		dataSet.calculateTotal();
	}
	
	/**
	 * Throws on the first summary key that is not a field of the data set, naming both the summary
	 * and the field; summaries with null keys are skipped.
	 */
	private void validate() throws Exception {
		for (int i =0; i < summaries.size(); i++) {
			Summary s = summaries.get(i);
			List<String> summaryKeys = s.getKeys();
			if (summaryKeys != null) {
				for (int j = 0; j < summaryKeys.size(); j++) {
					if (!dataSet.hasField(summaryKeys.get(j))) {
						throw new Exception("Nieprawidłowa definicja podsumowania \"" + s.getName() + "\" pole \"" + summaryKeys.get(j) + "\" nie występuje w zbiorze danych!");
					}
				}
			}
		}
	}
	
	public ArrayList<Integer> getModified(){
		if (modified == null){
			modified = new ArrayList<Integer>();
		}
		return modified;
	}

	/**
	 * Uses a linear indexOf check, so calling setModified(5) twice still leaves one entry.
	 */
	public void setModified(int id){
		if (getModified().indexOf(id) < 0){
			getModified().add(id);
		}
	}

	public boolean isModified(int id){
		return getModified().indexOf(id) >= 0;
	}

	public int modifiedCount(){
		return getModified().size();
	}
		
	
	public ArrayList<Integer> getSelected(){
		if (selected == null){
			selected = new ArrayList<Integer>();
		}
		return selected;
	}

	public boolean isSelected(int id){
		return getSelected().indexOf(id) >= 0;
	}

	public int selectedCount(){
		return getSelected().size();
	}
	
	public void select(int id){
		if (getSelected().indexOf(id) < 0){
			getSelected().add(id);
		}
	}
	
	/**
	 * Adds the id if it is absent, otherwise removes it.
	 */
	public void toggleSelect(int id){
		if (getSelected().indexOf(id) < 0){
			getSelected().add(id);
		} else {
			unselect(id);
		}
	}

	/**
	 * Inverts the selection of every row and leaves the data set cursor at eof. A parked data set
	 * is imported first.
	 */
	public void toggleSelect(){
		importBlobs();
		dataSet.first();
		while (!dataSet.eof()){
			toggleSelect(dataSet.getValue("id").asInteger());
			dataSet.next();
		}
	}
	
	/**
	 * Integer.valueOf makes this call remove(Object), which removes the id itself; remove(int)
	 * would remove the element at that position.
	 */
	public void unselect(int id){
		getSelected().remove(Integer.valueOf(id));
	}
	
	/**
	 * Clears the list first, so the result holds exactly the ids present in the data set; the
	 * cursor is left at eof.
	 */
	public void selectAll(){
		importBlobs();
		getSelected().clear();
		dataSet.first();
		while (!dataSet.eof()){
			select(dataSet.getValue("id").asInteger());
			dataSet.next();
		}
	}

	public void unselectAll(){
		getSelected().clear();
	}

	/**
	 * Walks backwards so that removing entry i does not shift entries that have not been checked
	 * yet; ids that the given data cannot locate are dropped.
	 */
	public void invalidateSelection(DataSet data){
		for (int i = getSelected().size() - 1; i >= 0; i--){
			if (!data.locate("id", getSelected().get(i).intValue())){
				getSelected().remove(i);
			}
		}
	}
	
	public String getKey() {
		return key;
	}

	/**
	 * Imports a parked data set first; if the import fails after an export, the result is null.
	 */
	public DataSet getDataSet() {
		importBlobs();
		return dataSet;
	}

	/**
	 * Unlike getCurrentMappingName, this does no null or size check on mappings.
	 */
	public MappingData getMappingData() {
		return mappings.getMappingData(currentMappingIndex);
	}

	public String getCurrentMappingName() {
		String s = null;
		if ((mappings != null) && (mappings.size() != 0)) {
			MappingWithData md = mappings.get(currentMappingIndex);
			if (md != null) {
				s = md.getMapping().getCaption();
			}
		}
		return s;
	}

	public Summaries getSummaries() {
		return summaries;
	}
	
	public MappingsWithData getMappingsWithData() {
		return mappings;
	}

	/**
	 * Returns null when the index is out of range, for example currentSummary 3 with three
	 * summaries.
	 */
	public Summary getSummary() {
		return ((summaries != null) && (summaries.size() != 0) && (currentSummary >= 0)
				&& (currentSummary <= summaries.size() - 1)) ? summaries.get(currentSummary) : null;
	}
	
	public int getLayoutId() {
		return mappings.getLayoutId(currentMappingIndex);
	}
	
	public int getCurrentMapping() {
		return currentMappingIndex;
	}

	public void setCurrentMapping(int currentMapping) {
		this.currentMappingIndex = currentMapping;
	}

	
	/**
	 * Picks the first caption that matches without regard to case; an empty or unknown name leaves
	 * the index unchanged.
	 */
	public void setCurrentMappingByName(String name) {
		if ((mappings != null) && (mappings.size() != 0) && !Utils.isEmpty(name)) {
			for (int i = 0; i < mappings.size(); i++) {
				if (mappings.get(i).getMapping().getCaption().equalsIgnoreCase(name)){
					currentMappingIndex = i;
					break;
				}
			}
		}
	}
	
	public int getCurrentSummary() {
		return currentSummary;
	}

	public String getCurrentSummaryName() {
		String s = null;
		if ((summaries != null) && (summaries.size() != 0) && (currentSummary >= 0)) {
			Summary s1 = getSummary();
			if (s1 != null) {
				s = s1.getName();
			}
		}
		return s;
	}
	
	/**
	 * Picks the first name that matches without regard to case and goes through setCurrentSummary,
	 * so the data set total follows the choice.
	 */
	public void setCurrentSummaryByName(String name) {
		if (!Utils.isEmpty(name)) {
			if ((summaries != null) && (summaries.size() != 0)) {
				for (int i = 0; i < summaries.size(); i++) {
					if (summaries.get(i).getName().equalsIgnoreCase(name)){
						setCurrentSummary(i);
						break;
					}
				}
			}
		}
	}

	
	/**
	 * No range check: an out-of-range index makes getSummary return null, and that null is passed
	 * to the data set. While the data set is parked this is skipped, and importBlobs applies the
	 * summary later.
	 */
	public void setCurrentSummary(int currentSummary) {
		this.currentSummary = currentSummary;
		if (dataSet != null) {
			dataSet.setTotalSummary(getSummary());
		}
	}

	
	// parcellable stuff
	
	public static final Parcelable.Creator<DetailItem> CREATOR = new Parcelable.Creator<DetailItem>() {
		public DetailItem createFromParcel(Parcel in) {
			return new DetailItem(in);
		}

		public DetailItem[] newArray(int size) {
			return new DetailItem[size];
		}
	};

	public DetailItem(Parcel in) {
		readFromParcel(in);
	}

	public static Parcelable.Creator<DetailItem> getCreator() {
		return CREATOR;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match readFromParcel exactly.
		dest.writeString(key);
		dest.writeParcelable(dataSet, flags);
		dest.writeParcelable(mappings, flags);
		dest.writeInt(currentMappingIndex);
		dest.writeParcelable(summaries, flags);
		dest.writeInt(currentSummary);
		dest.writeInt(multiSelectMode);
		dest.writeByte((byte) (multiSelect ? 1 : 0));
		dest.writeList(this.selected);
		dest.writeList(this.modified);
		dest.writeLong(blobId);
	}

	private void readFromParcel(Parcel in) {
		// Creates both lists so that readList below has a target for modified; selected is
		// replaced a few lines later anyway.
		getSelected();
		getModified();

		key = in.readString();
		dataSet = in.readParcelable(DataSet.class.getClassLoader());
		mappings = in.readParcelable(MappingsWithData.class.getClassLoader());
		currentMappingIndex = in.readInt();
		summaries = in.readParcelable(Summaries.class.getClassLoader());
		currentSummary = in.readInt();
		multiSelectMode = in.readInt();
		// Derives multiSelect from the mode, but the next read overwrites it with the parcelled
		// flag, so the stored flag wins.
		setMultiSelectMode(multiSelectMode);
		multiSelect = in.readByte() == 1;
		selected = new ArrayList<Integer>(); 
		in.readList(this.selected, Integer.class.getClassLoader());
		in.readList(this.modified, Integer.class.getClassLoader());
		blobId = in.readLong();
	}

	public boolean getMultiSelect(){
		return multiSelect;
	}

	/**
	 * Example: in mode 0, setMultiSelect(true) is ignored; in mode 3, setMultiSelect(false) is
	 * ignored. Otherwise, turning the flag off also clears the selection.
	 */
	public void setMultiSelect(boolean multiSelect){
		if (multiSelect) {
			if (!Utils.in(multiSelectMode, new int[] { 0 })) {
				this.multiSelect = multiSelect;
			}
		} else {
			if (!Utils.in(multiSelectMode, new int[] { 3 })) {
				this.multiSelect = multiSelect;
				getSelected().clear();
			}
		}
	}
	
	public int getMultiSelectMode(){
		return multiSelectMode;
	}

	/**
	 * Modes 1 and 3 switch multiple selection on, and modes 0 and 2 switch it off. Any other value
	 * keeps the current flag but is still stored.
	 */
	public void setMultiSelectMode(int multiSelectMode){
		switch (multiSelectMode){
			case 0: {
				multiSelect = false;
				break;
			}
			case 1: {
				multiSelect = true;
				break;
			}
			case 2: {
				multiSelect = false;
				break;
			}
			case 3: {
				multiSelect = true;
				break;
			}
		}
		this.multiSelectMode = multiSelectMode;
	}

	/**
	 * Runs only when nothing is parked yet and a data set exists, so a second call does nothing;
	 * the in-memory data set is released.
	 */
	public void exportBlobs(){
		if ((blobId == -1) && (dataSet != null)){
			blobId = BlobStorage.putBlob(dataSet.toJSONObject().toString().getBytes());
			dataSet = null;
		}
	}

	/**
	 * Reads back only positive blob ids. It returns true after a successful import. On an
	 * exception it logs the error and keeps blobId, so a later call tries again.
	 */
	public boolean importBlobs(){
		if (blobId > 0){
			try {
				dataSet = new DataSet(new JSONObject(new String(BlobStorage.getBlob(blobId))));
				if (dataSet != null){
					dataSet.setTotalSummary(getSummary());
					dataSet.calculateTotal();
				}
				blobId = -1;
				return true;
			} catch (Exception e) {
				Log.logError(this, "Błąd w czasie importu odłożonych danych: " + e.getMessage());
			}
		}
		return false;
	}

}
