/*
 * Hosts the screen for a single record. It reads each field's display text and writes typed values
 * back through itemController, and it handles the menu and detail-list commands. Menu codes arrive
 * in onExtrasClick, which first closes any active inline edit and then opens a confirmation
 * dialog, sends a server request whose callback finishes the work, or starts a child activity;
 * codes it does not know go to the superclass. Field helpers work on the MetadataItem from getItem
 * and the controls held by itemController, so most of them check fieldExists first. Detail lists
 * are addressed by key: onExtrasDetailClick changes the DetailItem's selection, layout or summary
 * state and then asks the matching DBListView to redraw.
 */
package pl.solnelix.gonetdroid.ui.base;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.Actions;
import pl.solnelix.gonetdroid.entities.ChooseItem;
import pl.solnelix.gonetdroid.entities.ContextActions;
import pl.solnelix.gonetdroid.entities.DataSet;
import pl.solnelix.gonetdroid.entities.DetailActions;
import pl.solnelix.gonetdroid.entities.DetailItem;
import pl.solnelix.gonetdroid.entities.FilterValue;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.interfaces.DBControl;
import pl.solnelix.gonetdroid.interfaces.DBParent;
import pl.solnelix.gonetdroid.interfaces.OnGetItemAsObject;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestGetActions;
import pl.solnelix.gonetdroid.requests.RequestGetLookup;
import pl.solnelix.gonetdroid.requests.RequestGetLookupItems;
import pl.solnelix.gonetdroid.requests.RequestGetNewRecordId;
import pl.solnelix.gonetdroid.requests.RequestGetRecordInfo;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetActions;
import pl.solnelix.gonetdroid.responses.ResponseGetLookup;
import pl.solnelix.gonetdroid.responses.ResponseGetLookupItems;
import pl.solnelix.gonetdroid.responses.ResponseInteger;
import pl.solnelix.gonetdroid.scanner.ScannerConfig;
import pl.solnelix.gonetdroid.scanner.ScannerLauncher;
import pl.solnelix.gonetdroid.views.DBEditTextDialog;
import pl.solnelix.gonetdroid.views.DBListView;

public class ActivityItem extends BaseBoundedActivity implements DBParent , OnGetItemAsObject{
	/**
	 * Holds the metadata, values, controls, captions and detail items; nearly every method here
	 * goes through it, so it must be assigned before any of them runs.
	 */
	public ActivityItemController itemController;
	/**
	 * Answers hasMoreActions and hasExtraActions for the current mode; those overrides dereference
	 * it without a null check.
	 */
	protected ContextActions contextActions;
	/**
	 * Per-key source for getDetailActions.
	 */
	private DetailActions detailActions;
	
	/**
	 * Falls back in order: own subtitle, then the action bar subtitle, then the first visible
	 * field of the listed types whose first line is non-empty; if all fail, the possibly empty
	 * subtitle text is returned.
	 */
	protected String getRecentName(){
		String tmpText = getSubtitle();
		if(Utils.isEmpty(tmpText) && getActionBar()!=null && getActionBar().getSubtitle()!=null) tmpText = getActionBar().getSubtitle().toString();
		if(Utils.isEmpty(tmpText)){
			// first non-empty line of the first visible text field
			for(MetadataItem item : itemController.getMetadataItems().getItems()){
				if(item.getVisible() && item.isType(1, 11, 10, 13)){
					String text = getDisplayText(item.getKey());
					// Only the first line is kept, e.g. "Acme Ltd\nWarsaw" gives "Acme Ltd"; text
					// without a newline was already trimmed by getDisplayText.
					int trim = text.indexOf('\n');
					if(trim>=0) text = text.substring(0, trim).trim();
					if(!Utils.isEmpty(text)){
						// Long names are capped, so a 100-character line becomes its first 80
						// characters plus "...", 83 in all.
						if(text.length()>80) text = text.substring(0, 80).concat("...");
						return text;
					}
				}
			}
		}
		return tmpText;
	}
	
	protected String getRecentDetails() {
		// Returns "" when the record has no "idkontrahenta" field, because getDisplayText does.
		return getShortDisplayText("idkontrahenta");
	}
	
	/**
	 * Drops a trailing parenthesised suffix, e.g. "Kowalski (12)" gives "Kowalski"; text without
	 * ")" at the end is returned whole, and trim>0 keeps text that begins with " (". The cut is at
	 * the first " (", so "A (x) B (y)" gives "A".
	 */
	protected String getShortDisplayText(String key) {
		String result = getDisplayText(key);
		int trim = result.indexOf(" (");
		if(trim>0)
			if(result.endsWith(")")) result= result.substring(0, trim).trim();
		return result;
	}
	
	/**
	 * Ranks a field by type: types 1 and 11 give 1, type 2 with a dictionary or tableId>=0 gives
	 * 2, types 6, 8 and 7 give 3, type 3 gives 5, and everything else, including type 2 with
	 * neither, gives 4.
	 */
	private static int getStretchPriority(MetadataItem item) {
		if (item.isType(1, 11))
			return 1;
		if (item.isType(2) && (!Utils.isEmpty(item.getDictionary()) || item.getTableId()>=0))
			return 2;
		if (item.isType(6, 8, 7))
			return 3;
		if (item.isType(3))
			return 5;
		return 4;
	}
	
	/**
	 * Never returns null: an unknown key or a null display value both yield "".
	 */
	protected String getDisplayText(String key) {
		String result = "";
		if(fieldExists(key)){
			result =itemController.getDisplayValue(key, getValue(key));
			result = (result==null ?"" : result).trim();
		}
		return result;
	}
	
	@Override
	public boolean onExtrasClick(int item, int index) {
		boolean result=true;
		// While an inline edit is open, item 8 only ends that edit and reports the click as
		// handled.
		if(item==8 && DBEditTextDialog.isInlineEditActive())
			DBEditTextDialog.finishActiveInlineEdit();
		else{
			// Every other command ends any pending inline edit before it runs, so the edited value
			// is not left pending while the command acts.
			DBEditTextDialog.finishActiveInlineEdit();
			switch(item){
				case 102: usun(); break;
				case 103: doArchiwum(); break;
				case 104: zArchiwum(); break;
				case 188: actions(); break;
				case 9118: showActionSheet(); break;
				case 124: printOuts(); break;
				// Only these two and the superclass fallback can report the click as unhandled.
				case 166: result = korespondencjaKontrahenta(); break;
				case 167: result = korespondencjaProjektu(); break;
				case 123: recordInfo(); break;
				case 77011: ScannerLauncher.start(this, ScannerConfig.ask()); break;
				case 172: pobierzLokalizacje(); break;
				// Attachments need a real record id, so the target is resolved through
				// getAttachmentTarget, which may ask the server for a new id first.
				case 264: getAttachmentTarget(new PhotoAttachments.OnTarget() {
					
					@Override
					public void onTarget(int tableId, int recordId) {
						dodajZdjecia(tableId, recordId);
					}
				}); break;
				default: result = super.onExtrasClick(item, index);
			}
		}
		return result;
	}
	
	public void pobierzLokalizacje() {
		// The listener is registered before fillLocation is called, and the toast tells the user
		// the location is still being found.
		registerLocationListener();
		fillLocation();
		getApp().toastLong("Trwa ustalanie lokalizacji ...");
	}
	
	private void printOuts() {
		// Opens the list for table 70 in mode 3 scoped to this record; onGetListFilterValues adds
		// the matching filter for that pair.
		startListActivity(Action.getEmpty(70, 3), 0, true, getTableId(), getRecordId(), -1, null);
	}
	
	
	private void actions() {
		// Asynchronous: the chooser is built in the callback. An empty result shows a toast, and a
		// failed response goes to processResponseError.
		executeRequest(new RequestGetActions(getTableId(), -1, Const.ActionTypes.TYPES_FOR_VIEW).setOnResponseCallback(new OnResponseCallback() {
			@Override
			public void onResponse(Response response) {
				if(response.isOK()){
					ResponseGetActions r = (ResponseGetActions)response;
					if(r.getDataSet().count()>0){
						ArrayList<Action> usr = new ArrayList<Action>(new Actions(r.getDataSet()).getItems());
						// Sorted before the rows are added, so the chooser shows them in that
						// order.
						ActionChooser.sortUser(usr);
						ActionChooser chooser = new ActionChooser(ActivityItem.this, "Wybierz narzędzie", null);
						for(final Action a : usr){
							chooser.addRow(a.getIco(), a.getCaption(), new Runnable() {
								@Override
								public void run() {
									// Each row runs its own captured action against this record
									// only.
									runUserAction(a, new int[]{getRecordId()}, null);
								}
							});
						}
						chooser.show();
					}else getApp().toastLong("Brak dostępnych narzędzi!");
				}else processResponseError(response);
			}
		}));
	}
	
	@Override
	protected void onPrintOutClick(ChooseItem printOut) {
		super.onPrintOutClick(printOut);
		// The print-out is run for the current record id only, after the superclass handling.
		executePrintOut(printOut.getId(), new int[]{getRecordId()}, 16);
	}
	
	private void recordInfo() {
		executeRequest(new RequestGetRecordInfo(getTableId(), getRecordId()).setCancellable(true));
	}
	
	protected boolean isLongConnection() {
		return false;
	}
	
	/**
	 * Nothing changes unless the positive button is pressed; then a one-entry map with "usuniety"
	 * set to true is saved through saveData(1, ...).
	 */
	protected void usun() {
		executeDialog(4, getDialogQuestionArgs("Czy na pewno chcesz usunąć ten rekord !?", new ParcelableOnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which==DialogInterface.BUTTON_POSITIVE){
					HashMap<String, Object> values = new HashMap<String, Object>(1);
					values.put("usuniety", true);
					saveData(1, getData(values));
				}
			}
		}));
	}
	
	/**
	 * Same confirm-then-save flow as usun, setting "arc" to true.
	 */
	protected void doArchiwum() {
		executeDialog(4, getDialogQuestionArgs("Czy na pewno chcesz przenieść rekord do archiwum ?", new ParcelableOnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which==DialogInterface.BUTTON_POSITIVE){
					HashMap<String, Object> values = new HashMap<String, Object>(1);
					values.put("arc", true);
					saveData(1, getData(values));
				}
			}
		}));
	}
	
	/**
	 * Mirror of doArchiwum, setting "arc" back to false.
	 */
	protected void zArchiwum() {
		executeDialog(4, getDialogQuestionArgs("Czy na pewno chcesz przywrócić rekord z archiwum ?", new ParcelableOnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which==DialogInterface.BUTTON_POSITIVE){
					HashMap<String, Object> values = new HashMap<String, Object>(1);
					values.put("arc", false);
					saveData(1, getData(values));
				}
			}
		}));
	}
	

	@Override
	protected boolean hasMoreActions() {
		return contextActions.hasMoreActions(getMode());
	}
	
	@Override
	protected boolean hasExtraActions() {
		return contextActions.hasExtraActions(getMode());
	}
	

	/**
	 * Default hook that returns null.
	 */
	protected JSONObject onGetAddItemValues(Action action, MetadataItem item) throws JSONException {
		return null;
	}
	
	protected int getMode() {
		return itemController.getMode();
	}
	
	/**
	 * Stores a null value typed by the field's own metadata type; unknown keys are ignored.
	 */
	protected void setValueEmpty(String key){
		if(fieldExists(key))
				itemController.setValue(key, Value.getValue(null, getItem(key).getType()));
	}
	
	/**
	 * Guarded by fieldExists; refreshControl uses it to push the current value back so the control
	 * redraws after the lookup cache is filled.
	 */
	private void setValue(String key, Value value){
		if(fieldExists(key)){
			itemController.setValue(key, value);
		}
	}
	
	/**
	 * Unlike setValue and setValueEmpty, the typed setters do not check fieldExists.
	 */
	protected void setValueBoolean(String key, boolean value){
		itemController.setValue(key, Value.getValue(value, 3));
	}
	
	protected void setValueDouble(String key, double value){
		itemController.setValue(key, Value.getValue(value, 4));
		
	}
	
	protected void setValueInteger(String key, int value){
		itemController.setValue(key, Value.getValue(value, 2));
	}
	
	/**
	 * Caching the display text under the field's dictionary first lets refreshControl show it
	 * without a lookup request; an empty displayValue skips the cache, so refreshControl may fetch
	 * it.
	 */
	protected void setValueIntegerAndRefresh(String key, int value, String displayValue){
		if(!Utils.isEmpty(displayValue))
			itemController.putCachedValue(getItem(key).getDictionary(), value, displayValue);
		
		setValueInteger(key, value);
		refreshControl(key);
	}
	
	protected void setValueIntegerAndRefresh(String key, int value){
		setValueIntegerAndRefresh(key, value, null);
	}
	
	protected void setValueBytes(String key, byte[] value) {
		itemController.setValue(key, Value.getValue(value, 9));
	}
	
	protected void setValueString(String key, String value){
		MetadataItem item = getItem(key);
		
		// Fields with subtype 3 are stored upper-cased in the app locale; a null value would throw
		// here.
		if(item.getSubType() == 3){
			value=value.toUpperCase(Utils.getLocale());
		}
		itemController.setValue(key, Value.getValue(value, 1));
	}
	
	protected void setValueLong(String key, long value){
		itemController.setValue(key, Value.getValue(value, 8));
	}
	
	protected DBControl getControl(String key){
		return itemController.getDbControls().get(key);
	}
	
	/**
	 * Returns null when there is no control or its view is not a DBListView, which makes the
	 * detail* helpers below do nothing.
	 */
	protected DBListView getDBListView(String key){
		DBControl control = getControl(key);
		if(control!=null){
			View v = control.getView();
			if(v instanceof DBListView) return (DBListView)v;
		}
		return null;
	}
	
	public void detailUpdateFooter(String key){
		DBListView lv = getDBListView(key);
		if(lv!=null) lv.updateFooter();
	}
	
	public void detailNotifyDataSetChanged(String key){
		DBListView lv = getDBListView(key);
		if(lv!=null){
			// Both notifications are sent: changed for row contents and invalidated for a full
			// redraw.
			lv.notifyDataSetChanged();
			lv.notifyDataSetInvalidated();
		}

	}
	
	public void detailNotifyDataSetInvalidated(String key){
		DBListView lv = getDBListView(key);
		if(lv!=null) lv.notifyDataSetInvalidated();
	}
	
	public void detailUpdateToolbarActions(String key){
		DBListView lv = getDBListView(key);
		if(lv!=null)
			lv.updateToolbarActions();
	}
	
	protected void setReadOnly(String key, boolean readOnly){
		if(fieldExists(key))
			getItem(key).setReadOnly(readOnly);
	}
	
	/**
	 * The metadata flag is set even when no control exists; GONE on the parent view also frees the
	 * layout space of the control and its surroundings.
	 */
	protected void setControlShowing(String key, boolean show){
		if(fieldExists(key)){
			getItem(key).setShowing(show);
			
			DBControl control = getControl(key);
			if(control != null){
				View view = control.getView();
				if(view != null){
					View parent = (View)view.getParent();
					if(parent != null){
						if(show) 
							parent.setVisibility(View.VISIBLE);
						else
							parent.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	protected boolean getControlShowing(String key) {
		// Requires both the metadata visibility and the runtime showing flag; there is no
		// fieldExists check.
		return getItem(key).getVisible() && getItem(key).getShowing();
	}
	
	/**
	 * If the field already has display text, or has no dictionary, the value is pushed at once.
	 * Otherwise a non-empty integer value starts a quiet lookup: a dictionary starting with "DB"
	 * fetches just this id, and any other dictionary loads the whole dictionary. Empty or
	 * non-integer values are left alone.
	 */
	protected void refreshControl(final String key){
		MetadataItem item = getItem(key);
		
		String tmpText = getDisplayValue(key);
		if(Utils.isEmpty(tmpText) && !Utils.isEmpty(item.getDictionary())){
			
			if(item.getValue().isInteger() && !item.isEmpty()){
				if(item.getDictionary().startsWith("DB")){
					executeRequest(new RequestGetLookupItems(RequestGetLookupItems.prepareValues(new String[]{item.getDictionary()}, new int[]{getValue(key).asInteger()})).asQuiet().setOnResponseCallback(new OnResponseCallback() {
						
						@Override
						public void onResponse(Response response) {
							if(response.isOK()){
								// The value is re-applied only when putCachedValues reports a
								// change, so the control redraws with the newly cached text.
								if(itemController.putCachedValues(((ResponseGetLookupItems)response).getDataSet())){
									setValue(key, getValue(key));
								}
							}else processResponseError(response);
							
						}
					}));
				}else{
					executeRequest(new RequestGetLookup(item.getDictionary()).asQuiet().setOnResponseCallback(new OnResponseCallback() {
						@Override
						public void onResponse(Response response) {
							if(response.isOK()){
								if(itemController.putCachedValues(((ResponseGetLookup)response).getData())){
									setValue(key, getValue(key));
								}
							}else{
								processResponseError(response);
							}
						}
					}));
				}
			}
		}else
			setValue(key, getValue(key));
		
	}
	
	
	/**
	 * The target runs only once a usable record id exists.
	 */
	protected void getAttachmentTarget(final PhotoAttachments.OnTarget target){
		getNewRecordId(new Runnable() {
			@Override
			public void run() {
				target.onTarget(getTableId(), getRecordId());
			}
		});
	}
	
	protected void getNewRecordId(final Runnable runnable){
		// A positive id means the record can be used as is; zero or negative makes the server
		// issue one, which is stored in itemController before the runnable runs. On an error the
		// runnable never runs.
		if(getRecordId()>0)
			runnable.run();
		else
			executeRequest(new RequestGetNewRecordId(getTableId()).setOnResponseCallback(new OnResponseCallback() {
				
				@Override
				public void onResponse(Response response) {
					if(response.isOK()){
						ResponseInteger rp = ((ResponseInteger)response);
						itemController.setRecordId(rp.getValue());
						runnable.run();
					}else{
						processResponseError(response);
					}
					
				}
			}));
	}
	

	/**
	 * Updates both the metadata caption and, if a label view exists for the key, its text.
	 */
	protected void setCaption(String key, String caption){
		getItem(key).setCaption(caption);
		TextView textview = itemController.getCaptions().get(key);
		if(textview != null){
			textview.setText(caption);
		}
	}
	
	@Override
	protected FilterValues onGetListFilterValues(int tableId, int activityListMode, String key, FilterValues filterValues, Intent intent, int menuId) {
		// For the table 70 mode 3 list, the "arc" filter is removed and an "idtabeli" filter equal
		// to this table's id is added; other lists use the superclass filters.
		if(tableId == 70 && activityListMode == 3){
			filterValues.clear("arc");
			filterValues.getItems().add(new FilterValue("idtabeli", 1, Value.getValue(getTableId(), 2) , Action.getEmptyCaption(getTableId(), 3), true, true));
		}else
			filterValues = super.onGetListFilterValues(tableId, activityListMode, key, filterValues, intent, menuId);
		
		return  filterValues;
	}
	
	@Override
	public DetailItem getDetailItem(String key) {
		return itemController.getDetailItem(key);
	}
	
	@Override
	public DetailActions getDetailActions(String key) {
		return detailActions.getActions(key);
	}
	
	@Override
	public void onExtrasDetailClick(final String key, int item, final int active) {
		// Nothing happens for a key without a DetailItem; dataSet may still be null for an
		// existing item.
		final DetailItem detailItem = itemController.getDetailItem(key);
		final DataSet dataSet = detailItem != null ? detailItem.getDataSet() : null;
		if(detailItem != null){
			switch(item){
				case 262: 
					// Each option re-enters this method with the matching code; the select options
					// switch multiselect on first so the selection is shown.
					executeDialog(12, getDialogInputChooseArgs("Wybierz akcję", new String[]{
					"włącz/wyłącz multiselect",
					"zaznacz wszystkie",
					"odznacz wszystkie",
					"odwróć wybór"}, -1, new ParcelableOnClickListener() {
						@Override
						public void onSetValue(DialogInterface dialog, Object value, int which) {
							super.onSetValue(dialog, value, which);
							switch (which) {
								case 0: onExtrasDetailClick(key, 253, active); break;
								case 1: detailItem.setMultiSelect(true); detailUpdateToolbarActions(key); onExtrasDetailClick(key, 254, active); break;
								case 2: detailItem.setMultiSelect(true); detailUpdateToolbarActions(key); onExtrasDetailClick(key, 255, active); break;
								case 3: detailItem.setMultiSelect(true); detailUpdateToolbarActions(key); onExtrasDetailClick(key, 263, active); break;
							}
						}
					}));
						break;
						
				case 253: 
					// Turning multiselect off also clears the selection, so no hidden rows stay
					// selected.
					detailItem.setMultiSelect(!detailItem.getMultiSelect()); 
					if(!detailItem.getMultiSelect())detailItem.unselectAll();
					detailUpdateToolbarActions(key);
					detailNotifyDataSetInvalidated(key);
					break;
					
				case 254: 
					detailItem.selectAll(); 
					detailNotifyDataSetInvalidated(key);
					break;
					
				case 255: 
					detailItem.unselectAll(); 
					detailNotifyDataSetInvalidated(key);
					break;
					
				case 263: 
					detailItem.toggleSelect(); 
					detailNotifyDataSetInvalidated(key);
					break;
									
				case 251 : 
					executeDialog(12, getDialogInputChooseArgs("Wybierz układ", detailItem.getMappingsWithData().getCaptions(), detailItem.getCurrentMapping(), new ParcelableOnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							detailItem.setCurrentMapping(which);
							// With auto summary on (default true), the summary follows the layout
							// of the same name and the footer is refreshed.
							if(getPref().getBoolean("pref_lists_auto_summary", true)){
								detailItem.setCurrentSummaryByName(detailItem.getCurrentMappingName());
								detailUpdateFooter(key);
							}
							detailNotifyDataSetInvalidated(key);
						}
					}));
					break;
					
				case 252 :
					int current = detailItem.getCurrentSummary();
					// position 0 of the list means "no summary"
					current = current >= 0 ? ++current : 0;
					
					executeDialog(12, getDialogInputChooseArgs("Wybierz podsumowanie", detailItem.getSummaries().getNames(), current, new ParcelableOnClickListener() {
						@Override
						public void onSetValue(DialogInterface dialog, Object value, int which) {
							if(which == 0)
								detailItem.setCurrentSummary(-1);
							else{
								// Reverses that shift; the layout follows the summary only when
								// auto layout is on (default false).
								int position = which - 1;
								detailItem.setCurrentSummary(position);
								if(getPref().getBoolean("pref_lists_auto_layout", false)){
									detailItem.setCurrentMappingByName(detailItem.getCurrentSummaryName());
									detailNotifyDataSetInvalidated(key);
								}
							}
							detailUpdateFooter(key);
						}
					}));
					break;
					
				case 256:
				case 257:
				case 258:
					if(onBeforeStartDetailActivity(item))
					{
						// An active id of 0 or -1 means a new row, which gets the next id below
						// the data set minimum, e.g. minimum -3 gives -4, and minimum 0 or -1
						// gives -2.
						int recordId = active;
						// new detail records get negative ids below the current minimum
						if(Utils.in(active, new int[]{0, -1}))
						{
							recordId = dataSet.minValue("id");
							if(Utils.in(recordId, new int[]{0, -1}))
								recordId = -2;
							else
								recordId--;
						}
								
						// Codes 256, 257 and 258 open the detail record with modes 28, 29 and 30.
						switch (item) {
							case 256: 
								startDetailItemActivity(key, recordId, 28 , null); 
								break;
								
							case 257: 
								startDetailItemActivity(key, recordId, 29 , null); 
								break;
								
							case 258: 
								startDetailItemActivity(key, recordId, 30 , null); 
								break;
						}
					}
					break;
					
					
				case 259 :
					final String deletedFieldName = getDetailDeletedFieldName(key);
					
					// Delete and restore work only when the data set has the field named by
					// getDetailDeletedFieldName; otherwise nothing happens.
					if(dataSet.hasField(deletedFieldName)){							
						// For -1 the command applies to all selected rows: rows with negative ids
						// are removed outright, while saved rows have their deleted flag flipped
						// and are marked modified.
						if(active == -1){
							for(int i = 0; i < detailItem.selectedCount(); i++){
								int recordId = (Integer)detailItem.getSelected().get(i);
								if(recordId < 0){
									dataSet.delete("id", recordId);
								}else{
									if(dataSet.locate("id", recordId)){
										Value val = dataSet.getValue(deletedFieldName);
										try {
											if(val.asBoolean())
												val.setValue(false, 3);
											else
												val.setValue(true, 3);
										} catch (JSONException e) {}
										detailItem.setModified(recordId);
									}
								}
							}
							setModifiedDetail(key);
						}else if(active < 0){
							dataSet.delete("id", active);
							detailUpdateFooter(key);
							detailNotifyDataSetChanged(key);
						}
						else
							if(dataSet.locate("id", active)){
								Value val = dataSet.getValue(deletedFieldName);
								try {
									if(val.asBoolean())
										val.setValue(false, 3);
									else
										val.setValue(true, 3);
								} catch (JSONException e) {}
								
								detailItem.setModified(active);
								setModifiedDetail(key);
							}
						
						// Called after every branch above, even when no row was found.
						onAfterDetailDeleteRestore(key);
					}
					break;
					
				default: break;
			}
		}
	}
}
