package pl.solnelix.gonetdroid.entities;

import java.util.HashMap;

/**
 * One record to save: its table, record id (0 or -1 for a new one), lock ids and field values.
 */
public class ItemData {
	private int tableId;
	private int recordId;
	private int[] lockIds;
	private HashMap<String, Object> values;

	public ItemData(int tableId, int recordId, int[] lockIds, HashMap<String, Object> values) {
		this.tableId = tableId;
		this.recordId = recordId;
		this.lockIds = lockIds;
		this.values = values;
	}

	public int getTableId() {
		return tableId;
	}

	public int getRecordId() {
		return recordId;
	}

	public int[] getLockIds() {
		return lockIds;
	}

	public boolean hasLockIds() {
		return lockIds != null && lockIds.length > 0;
	}

	/**
	 * The live map, so values put by callers are sent too.
	 */
	public HashMap<String, Object> getValues() {
		return values;
	}
}
