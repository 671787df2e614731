/*
 * Contract for the host of DBControl instances. It looks up Values, metadata and detail items by
 * key, handles set-value, choose-value and options requests from a control, and reports a
 * control's width and its Android Context. As a TextViewClickMovement link listener, it also
 * receives link clicks.
 */
package pl.solnelix.gonetdroid.interfaces;

import android.content.Context;

import pl.solnelix.gonetdroid.TextViewClickMovement;
import pl.solnelix.gonetdroid.entities.DetailActions;
import pl.solnelix.gonetdroid.entities.DetailItem;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.Value;

public interface DBParent extends TextViewClickMovement.OnLinkClickedListener {
	Value getValue(String key);
	
	MetadataItem getItem(String key);
	
	void doSetValue(DBControl control, Value value);
	
	int getControlWidth(DBControl control);
	
	void doChooseValue(DBControl control);
	
	void doOptions(DBControl control, boolean registers, int tableId);

	Context getContext();
	
	DetailItem getDetailItem(String key);
	
	DetailActions getDetailActions(String dictionary);
	
	void onExtrasDetailClick(String detCode, int row, int tableId);
}
