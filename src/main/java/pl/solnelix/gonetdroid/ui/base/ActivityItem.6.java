/*
 * Edits one record whose fields are metadata items held by itemController, and routes each user
 * action on a field to a handler picked by the item's type and subtype. Values come back through
 * callbacks: from choose and add/edit screens, from detail editors via onActivityResult, and from
 * server lookups. Every write goes through doSetValue, which runs onBeforeSetValue, then
 * itemController.setValue, then onAfterSetValue. After a successful choose, afterChoose calls
 * doPick. Subclasses veto steps through the onBefore hooks, which return true by default.
 * showLookupChooser builds a filterable single-choice dialog whose list rows map back to the
 * original LookupItem objects.
 */
package pl.solnelix.gonetdroid.ui.base;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Actions;
import pl.solnelix.gonetdroid.entities.ChooseItem;
import pl.solnelix.gonetdroid.entities.DataSet;
import pl.solnelix.gonetdroid.entities.DetailAction;
import pl.solnelix.gonetdroid.entities.DetailActions;
import pl.solnelix.gonetdroid.entities.DetailItem;
import pl.solnelix.gonetdroid.entities.LookupItem;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.MetadataItems;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.entities.ValueMap;
import pl.solnelix.gonetdroid.entities.Values;
import pl.solnelix.gonetdroid.interfaces.DBControl;
import pl.solnelix.gonetdroid.interfaces.DBParent;
import pl.solnelix.gonetdroid.interfaces.OnGetItemAsObject;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestGetActions;
import pl.solnelix.gonetdroid.requests.RequestGetLookupItems;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetActions;
import pl.solnelix.gonetdroid.responses.ResponseGetLookupItems;
import pl.solnelix.gonetdroid.scanner.ScannerFields;
import pl.solnelix.gonetdroid.ui.IcoHelper;

public class ActivityItem extends BaseBoundedActivity implements DBParent, OnGetItemAsObject {

	/**
	 * When true, doChooseValue sends every scan field straight to scanning, even one that
	 * ScannerFields does not mark as auto-scan.
	 */
	protected boolean autoPicking;
	/**
	 * Holds the metadata items, the controls and the cache of lookup names; almost every method
	 * here uses it without a null check, so it must be set before any callback arrives.
	 */
	public ActivityItemController itemController;
	private ViewPager pager;
	/**
	 * Indexed by visible category index, the same index used by the pager and by action bar
	 * navigation; showControl reads pages[visibleIndex].
	 */
	View[] pages;

//region interfaces

	protected interface OnLookupPick {
		/**
		 * Receives the same LookupItem object that was in the list given to showLookupChooser,
		 * found through the filtered index.
		 */
		void onPick(LookupItem lookupItem);
	}

//endregion

//region callbacks

	@Override
	protected void onItemChoose(String key, String dictionary, ChooseItem chooseItem, int sourceRecordId, int sourceTableId) {
		super.onItemChoose(key, dictionary, chooseItem, sourceRecordId, sourceTableId);
		MetadataItem metadataItem = itemController.getMetadataItems().getItemByName(key, true);
		if (metadataItem != null) {
			// The chosen id and name are cached before the value is written, so the name for that
			// id is already in the cache when doSetValue runs.
			itemController.putCachedValue(dictionary, chooseItem.getId(), chooseItem.getName());
			// Always stored as a type 2 value holding the chosen id, whatever type the matched
			// item has.
			doSetValue(metadataItem, Value.getValue(chooseItem.getId(), 2));
			afterChoose();
		}
	}

	protected boolean onBeforeOptions(MetadataItem metadataItem, boolean readOnly) {
		// Returning false makes doOptions stop without any feedback.
		return true;
	}

	protected boolean onBeforeChooseValue(MetadataItem metadataItem) {
		// Returning false skips the chooser, but doChooseValue still calls afterChoose.
		return true;
	}

	protected boolean onBeforeSetValue(MetadataItem metadataItem, Value value) {
		// Returning false drops the value, so neither itemController.setValue nor onAfterSetValue
		// runs.
		return true;
	}

	protected void onAfterSetValue(MetadataItem metadataItem) {
		// Direct writes and detail row changes both reach this hook, so either kind of change to
		// this field sets the flag in activityVars.
		if (metadataItem.is("idkontrahenta")) {
			activityVars().putBoolean("AFTERSETVALUE_IDKONTRAHENTA", true);
		}
	}

	//endregion

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		// Both request codes carry a detail editor result; 14 adds a row and 16 updates one, which
		// decides the add flag below.
		switch (requestCode) {
			case 14:
			case 16:
				// A cancelled result is ignored, and result is only read when RESULT_OK.
				if (resultCode == RESULT_OK) {
					ValueMap values = result.getParcelableExtra("pl.solnelix.gonetdroid.VALUES");
					int recordId = result.getIntExtra("pl.solnelix.gonetdroid.RECORDID", 0);
					String key = result.getStringExtra("pl.solnelix.gonetdroid.FIELD");
					onGetDetailData(key, recordId, requestCode == 14, values);
				}
				break;
		}
	}

	private void onGetDetailData(String key, int recordId, boolean add, ValueMap valueMap) {
		// If the key has no metadata item or no detail item, the returned row is dropped silently.
		MetadataItem metadataItem = getItem(key);
		DetailItem detailItem = getDetailItem(key);
		if (metadataItem != null && detailItem != null) {
			DataSet dataSet = detailItem.getDataSet();
			// The row is built before the hook runs, so onBeforeSetDetailValue sees the final
			// Values and can still reject it.
			Values values = dataSet.prepareRow(recordId, add, valueMap);
			if (onBeforeSetDetailValue(key, recordId, add, values)) {
				if (add) {
					dataSet.add(values);
				} else {
					dataSet.update(recordId, values);
				}
				// The row and the field are marked modified only after the dataset has actually
				// changed, and never when the hook vetoes.
				detailItem.setModified(recordId);
				setModifiedDetail(key);
				onAfterSetValue(metadataItem);
			}
		}
	}

	protected boolean onBeforeSetDetailValue(String key, int recordId, boolean add, Values values) {
		return true;
	}

	@Override
	protected void onChoose(final String key, final int recordId,
			final ArrayList<Integer> multipleRecordId, final int tableId, final int menuId) {

		// Callers pass a single id in recordId (greater than 0) or, when recordId is 0 or less, a
		// list in multipleRecordId.
		super.onChoose(key, recordId, multipleRecordId, tableId, menuId);

		final MetadataItem item = itemController.getMetadataItems().getItemByName(key);
		if (item == null) return;

		JSONArray values;
		// For example, recordId 5 asks for the one pair (dictionary, 5), while recordId 0 with the
		// list [3, 7] asks for both ids from the same dictionary.
		if (recordId > 0) {
			values = RequestGetLookupItems.prepareValues(new String[]{item.getDictionary()}, new int[]{recordId});
		} else {
			values = RequestGetLookupItems.prepareValues(item.getDictionary(), multipleRecordId);
		}

		executeRequest(new RequestGetLookupItems(values).setOnResponseCallback(new OnResponseCallback() {

			@Override
			public void onResponse(Response response) {
				if (response.isOK()) {
					ResponseGetLookupItems r = (ResponseGetLookupItems)response;
					boolean found = itemController.putCachedValues(r.getDataSet());
					// The field is written only when putCachedValues returns true, so a response
					// it does not accept leaves the field unchanged.
					if (found) {

						// A type 2 item always receives recordId, even when the call carried a
						// list and recordId is 0 or less.
						if (item.getType() == 2) {
							doSetValue(item, Value.getValue(recordId, 2));
							afterChoose();
						}

						if (item.getType() == 12) {

							// Merge keeps the existing order and skips duplicates: current [3, 7]
							// plus chosen [7, 9] gives [3, 7, 9].
							ArrayList<Integer> currentValue = item.getValue().asIntegerArray();
							ArrayList<Integer> newValue = new ArrayList<>();

							newValue.addAll(currentValue);
							if (recordId > 0) {
								if (!newValue.contains(recordId)) {
									newValue.add(recordId);
								}
							} else {
								for (Integer rid : multipleRecordId) {
									if (!newValue.contains(rid)) {
										newValue.add(rid);
									}
								}
							}
							doSetValue(item, Value.getValue(newValue, 12));
							afterChoose();
						}
					}
				} else {
					processResponseError(response);
				}
			}
		}));
	}

	@Override
	protected void onAfterAddEditItem(final boolean add, final String key, final int recordId, int tableId) {
		super.onAfterAddEditItem(add, key, recordId, tableId);

		// Returns early when the caller gives no key or the key is not a field of this form.
		if (Utils.isEmpty(key) || !fieldExists(key)) return;

		final MetadataItem item = itemController.getMetadataItems().getItemByName(key);
		if (item == null) return;

		// values stays null when recordId is 0 or less, and the request is still sent with that
		// null.
		JSONArray values = null;
		if (recordId > 0) {
			values = RequestGetLookupItems.prepareValues(new String[]{item.getDictionary()}, new int[]{recordId});
		}

		executeRequest(new RequestGetLookupItems(values).setOnResponseCallback(new OnResponseCallback() {

			@Override
			public void onResponse(Response response) {
				if (response.isOK()) {
					ResponseGetLookupItems r = (ResponseGetLookupItems)response;
					boolean found = itemController.putCachedValues(r.getDataSet());
					if (found) {

						if (item.getType() == 2) {
							doSetValue(item, Value.getValue(recordId, 2));
							afterChoose();
						}

						if (item.getType() == 12) {

							ArrayList<Integer> currentValue = item.getValue().asIntegerArray();
							ArrayList<Integer> newValue = new ArrayList<>();

							newValue.addAll(currentValue);
							// Only the single recordId is appended here; there is no list path as
							// in onChoose.
							if (recordId > 0 && !newValue.contains(recordId)) {
								newValue.add(recordId);
							}
							doSetValue(item, Value.getValue(newValue, 12));
							afterChoose();
						}
					}
				} else {
					processResponseError(response);
				}
			}
		}));
	}

//region helpers

	protected boolean showControl(String key) {
		MetadataItem item = getItem(key);
		if (item == null) return false;

		// The pager and the action bar move to the item's category before the visibility check, so
		// even a hidden item switches the page.
		int visibleIndex =  itemController.getMetadataItems().getCategories().categoryIndexToVisibleIndex(item.getCategoryIndex());
		pager.setCurrentItem(visibleIndex, true);
		getActionBar().setSelectedNavigationItem(visibleIndex);

		if (!item.getVisible()) return false;

		DBControl control = itemController.getDbControls().get(item.getKey());
		if (control == null) return false;

		View page = pages[visibleIndex];
		View view = control.getView();
		View container = ((View)view.getParent());

		// Walks up from the control's parent until it reaches the view whose grandparent is the
		// page. For page > LinearLayout > row > control, this stops at row. If the parent of the
		// control's parent is already the page, nothing scrolls and the method returns true.
		if (container.getParent() != page) {
		  for ( ;
					container != null &&
				  container.getParent() != null &&
				  container.getParent().getParent() != page;
			  container = (View)container.getParent());

			// The walk can end at null or at the root when the page is not an ancestor, so the
			// scroll below checks for null.
			final View controlView = container;
			if (page == null) return false;

			if (controlView != null && page instanceof ScrollView) {
				final ScrollView sv = (ScrollView)page;
				// Posting defers the scroll until pending layout has run, so getTop is read after
				// the page has been laid out; the target sits one small text size plus one padding
				// above the control.
				sv.post(new Runnable() {
					@Override
					public void run() {
						sv.scrollTo(0, controlView.getTop() -
										   getResources().getDimensionPixelSize(R.dimen.text_size_small) -
										   getResources().getDimensionPixelSize(R.dimen.activity_item_element_padding) * 1);
					}
				});
			}
		}
		return true;
	}

	protected static String[] onGetRequiredFields() {
		// checkRequiredFields calls this method directly, and since it returns null, that check
		// returns true.
		return null;
	}

	public static boolean checkRequiredFields(MetadataItems metadataItems) {
		String[] fields = onGetRequiredFields();
		if (fields == null || fields.length == 0) return true;

		// Stops at the first field that is not present, shows its name in a long toast and returns
		// false.
		for (String field : fields) {
			if (metadataItems.getItemByName(field) == null) {
				Utils.getApp().toastLong("Brak wymaganego pola: \"" + field + "\"");
				return false;
			}
		}
		return true;
	}

	@Override
	public MetadataItem getItem(String key) {
		return itemController.getMetadataItems().getItemByName(key);
	}

	/**
	 * Single path for every field write, so the hook pair always runs around
	 * itemController.setValue.
	 */
	protected void doSetValue(MetadataItem item, Value value) {
		if (onBeforeSetValue(item, value)) {
			itemController.setValue(item.getKey(), value);
			onAfterSetValue(item);
		}
	}

	@Override
	public void doSetValue(DBControl control, Value value) {
		MetadataItem item = itemController.getItem(control.getKey());
		doSetValue(item, value);
	}

	@Override
	public Context getContext() {
		// The activity itself is the context for controls and dialogs.
		return this;
	}

//endregion

//region chooses

//region choose
	@Override
	public void doChooseValue(DBControl control) {
		if (control == null) return;

		String key = control.getKey();

		final MetadataItem item = itemController.getMetadataItems().getItemByName(key);
		if (item == null) return;

		boolean doChoose = onBeforeChooseValue(item);
		if (!doChoose) {
			afterChoose();
			return;
		}

		// The scanner check comes before the type dispatch, so a scan field never reaches the
		// editors below.
		if (ScannerFields.isScanField(item) && (autoPicking || ScannerFields.isAutoScan(item))) {
			scanField(item);
			return;
		}

		// Types 1 and 11 split on subtype 21. Type 2 without a dictionary opens the color or
		// integer editor; with a table it starts the choose activity; otherwise it opens the bit
		// or lookup editor.
		switch (item.getType()) {
			case 1:
			case 11: {
				switch (item.getSubType()) {
					case 21: {
						doChooseValueFileName(item);
						return ;
					}
					default: {
						doChooseValueString(item);
						return;
					}
				}
			}
			case 2: {
				if (Utils.isEmpty(item.getDictionary())) {
					switch (item.getSubType()) {
						case 8: {
							doChooseValueColor(item);
						} return;
						default: {
							doChooseValueInteger(item);
						} return;
					}
				}

				if (item.getTableId() > 0) {

					if (item.getSubType() == 7) {
						// Subtype 7 calls getColors before the choose activity starts.
						getColors();
					}

					// Defaults to the item's own table, but is replaced by the table of the
					// controller's current action when there is one.
					int currentActionTableId = item.getTableId();
					if (itemController.getAction() != null) {
						currentActionTableId = itemController.getAction().getTableId();
					}

					// Passes the current integer value and the field key, which onChoose uses to
					// find the item again when the result returns.
					startChooseActivity(
						item.getTableId(),
						item.getValue().asInteger(),
						key,
						currentActionTableId, getRecordId(), false, -1);
					return;
				} else {
					switch (item.getSubType()) {
						case 6: {
							doChooseValueBit(item);
						} return;
						default: {
							doChooseValueLookup(item);
						} return;
					}
				}
			}

			case 12: {
				doChooseValueIntegerArray(item);
			} return;

			case 3: {
				doChooseValueBoolean(item);
			} return;

			case 4: {
				doChooseValueDouble(item);
			} return;

			case 5: {
				doChooseValueCurrency(item);
			} return;

			case 6: {
				doChooseValueDate(item);
			} return;

			case 7:
			case 8: {
				doChooseValueDateTime(item);
			} return;

			case 9: {

				// The two subtypes are checked separately; a type 9 item with neither subtype does
				// nothing.
				if (item.isSubType(14)) {
					doChooseValueFoto(item);
				}

				if (item.isSubType(13)) {
					doChooseValueSign(item);
				}
			} break;
		}
	}
//endregion

	protected void afterChoose() {
		// The common end step after a value is set through a choose; subclasses can override it.
		doPick();
	}

//region chooseValues

	protected void showLookupChooser(String title, List<LookupItem> lookups, int currentId, OnLookupPick onPick) {
		// Shorthand with no title icon and no refresh button.
		showLookupChooser(title, 0, lookups, currentId, onPick, null);
	}

	/**
	 * Dialog wyboru lookupu z polem filtra na liście (EditText nad ListView).
	 * Filtrowanie: case-insensitive, contains, po każdej zmianie tekstu.
	 * onPick.onPick(LookupItem) wywołane na oryginalnym obiekcie (mapowanie przez index).
	 * Gdy przekazano onRefresh – w dialogu widoczny jest przycisk „Odśwież” (wywołuje onRefresh).
	 */
	protected void showLookupChooser(String title, int titleIconRes, List<LookupItem> lookups, int currentId,
			OnLookupPick onPick, Runnable onRefresh) {
		// No dialog is built while the activity is finishing.
		if (isFinishing()) return;
		// shown and names are parallel lists: adapter row i displays names.get(i) for
		// shown.get(i), and filtering rebuilds both together so the two stay aligned.
		final List<LookupItem> shown = new ArrayList<>(lookups);
		final ArrayList<String> names = new ArrayList<>();
		for (LookupItem i : lookups) names.add(i.getValue());

		final float d = getResources().getDisplayMetrics().density;
		final int padPx = getResources().getDimensionPixelSize(R.dimen.list_item_padding);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padPx * 2, padPx, padPx * 2, 0);

		final EditText filterEt = new EditText(this);
		filterEt.setHint("Szukaj");
		filterEt.setSingleLine(true);
		// lupa (vector) po lewej
		int lupaVec = IcoHelper.getVectorResId(168);
		if (lupaVec != 0) {
			android.graphics.drawable.Drawable icon = getDrawable(lupaVec).mutate();
			icon.setTint(getColor(R.color.gp_text3));
			// Icon size in pixels comes from 20dp; at density 2 that is 40 px.
			int sz = Math.round(20f * d);
			icon.setBounds(0, 0, sz, sz);
			filterEt.setCompoundDrawables(icon, null, null, null);
			filterEt.setCompoundDrawablePadding(Math.round(8f * d));
		}
		// filtr widoczny tylko gdy lista jest długa (>8 wierszy);
		// fokus na filtrze tylko gdy lista wyraźnie nie mieści się na ekranie
		final boolean needFilter;
		// The filter field is added only for more than 8 items; whether it gets focus is decided
		// separately below.
		if (lookups.size() > 8) {
			layout.addView(filterEt);
			// szacuj wysokość listy: ile pozycji mieści się w przyzwoitym ekranie
			android.util.TypedValue tv = new android.util.TypedValue();
			int rowH = 0;
			if (getTheme().resolveAttribute(android.R.attr.listPreferredItemHeightSmall, tv, true)) {
				rowH = Math.round(tv.getDimension(getResources().getDisplayMetrics()));
			} else {
				rowH = Math.round(48f * d);
			}
			// For example, heightPixels 1920 at density 3 gives 1920 - 780 = 1140. With 144 px
			// rows, 20 items give 2880 > 1710, so needFilter is true, while 10 items give 1440 and
			// the filter stays visible but unfocused.
			int dialogMaxH = getResources().getDisplayMetrics().heightPixels - Math.round(260f * d);
			int approxListH = lookups.size() * rowH;
			// Math.max with rowH keeps the threshold positive on short screens, where dialogMaxH
			// can go below zero.
			needFilter = approxListH > 1.5f * Math.max(dialogMaxH, rowH);
		} else {
			needFilter = false;
		}

		final android.widget.ListView listView = new android.widget.ListView(this);
		listView.setChoiceMode(android.widget.ListView.CHOICE_MODE_SINGLE);
		final android.widget.ArrayAdapter<String> adapter = new android.widget.ArrayAdapter<>(
			this, android.R.layout.simple_list_item_single_choice, names);
		listView.setAdapter(adapter);
		layout.addView(listView, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		final int currentIdFinal = currentId;
		AlertDialog.Builder b = new AlertDialog.Builder(this)
			.setView(layout)
			.setNegativeButton(R.string.action_cancel, null);
		b.setCustomTitle(createDialogTitle(b.getContext(), title, titleIconRes));

		if (onRefresh != null) {
			// Runs onRefresh when the button is pressed; the AlertDialog button also closes this
			// dialog, so any refreshed list has to be shown in a new dialog.
			b.setNeutralButton("Odśwież", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onRefresh.run();
				}
			});
		}
		final AlertDialog dialog = b.create();

		// Checks the first row whose id equals currentId and scrolls so it sits about two rows
		// below the top. If the current id is filtered out or absent, no row stays checked.
		Runnable markCurrent = new Runnable() {
			@Override
			public void run() {
				listView.clearChoices();
				for (int i = 0; i < shown.size(); i++) {
					if (shown.get(i).getId() == currentIdFinal) {
						listView.setItemChecked(i, true);
						listView.setSelection(Math.max(0, i - 2));
						break;
					}
				}
			}
		};

		markCurrent.run();

		filterEt.addTextChangedListener(new android.text.TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void afterTextChanged(android.text.Editable s) {
				// Matching is case-insensitive in the app locale with surrounding spaces trimmed;
				// an empty query restores every item.
				String q = s.toString().trim().toLowerCase(Utils.getLocale());
				shown.clear();
				names.clear();
				for (LookupItem i : lookups) {
					// Null values are matched and shown as empty text while filtering.
					String v = i.getValue() == null ? "" : i.getValue();
					if (q.length() == 0 || v.toLowerCase(Utils.getLocale()).contains(q)) {
						shown.add(i);
						names.add(v);
					}
				}
				adapter.notifyDataSetChanged();
				// restore checked state for current id w wyfiltrowanej liście
				markCurrent.run();
			}
		});

		listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> p, android.view.View v, int position, long id) {
				// The bounds check guards against clicks arriving for rows that a filter change
				// has just removed.
				if (position >= 0 && position < shown.size()) {
					// The dialog closes before the callback, so onPick can open another dialog
					// without this one still on screen.
					dialog.dismiss();
					onPick.onPick(shown.get(position));
				}
			}
		});

		if (needFilter) {
			// focus do filtra + soft input
			filterEt.requestFocus();
			// The keyboard is shown at once, and the window resizes so the list stays above it.
			dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
					| android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}

		dialog.show();
	}

//endregion

//region options

	@Override
	public void doOptions(DBControl control, boolean readOnly, final int index) {

		String key = control.getKey();
		final MetadataItem item = itemController.getItem(key);
		if (item == null) return;

		boolean doChoose = onBeforeOptions(item, readOnly);
		if (!doChoose) return;

		// Type 9 splits on subtypes 13 and 14. Types 1, 10, 11 and 13 split into the detail action
		// list (subtype 15), file name (21) or string options; types 6, 7 and 8 share the
		// date-time options.
		switch (item.getType()) {
			case 9: {
				switch (item.getSubType()) {
					case 13: {
						doOptionsSign(item, readOnly);
					}
					return;
					case 14: {
						doOptionsFoto(item, readOnly);
					}
					return;
				}
			} break;

			case 1:
			case 10:
			case 11:
			case 13: {
				switch (item.getSubType()) {
					case 15:
						doOptionsDetail(item, getDetailItem(item.getKey()), index);
						return;
					case 21:
						doOptionsFileName(item, readOnly);
						return;
					default:
						doOptionsString(item, readOnly);
						return;
				}
			}

			case 2: {
				if (!Utils.isEmpty(item.getDictionary())) {
					if (item.getTableId() > 0) {

						int[] actionTypes = null;

						// Read-only items get the read-only action set, or no request when empty;
						// editable items get the choose set, or the empty-choose set when the item
						// has no value.
						if (readOnly) {
							actionTypes = Const.ActionTypes.TYPES_FOR_CHOOSE_READ_ONLY;
							if (item.isEmpty()) actionTypes = null;
						} else {
							actionTypes = Const.ActionTypes.TYPES_FOR_CHOOSE;
							if (item.isEmpty()) actionTypes = Const.ActionTypes.TYPES_FOR_EMPTY_CHOOSE;
						}

						if (actionTypes != null) {
							executeRequest(new RequestGetActions(item.getTableId(), -1, actionTypes)
									.setOnResponseCallback(new OnResponseCallback() {
								@Override
								public void onResponse(Response response) {
									if (response.isOK()) {
										ResponseGetActions r = (ResponseGetActions)response;
										final Actions actions = new Actions(r.getDataSet());
										// The Actions object is built from the response only after
										// the request succeeds; errors go to processResponseError,
										// and no options are shown.
										doOptionsTable(item, actions, readOnly);
									} else {
										processResponseError(response);
									}
								}
							}));
						}
					} else {
						switch (item.getSubType()) {
							// Bit and lookup items without a table offer options only when they
							// are editable.
							case 6: if (!readOnly) doOptionsBit(item); break;
							default: if (!readOnly) doOptionsLookup(item); break;
						}
					}
				}
			} break;

			case 12: {
				if (!readOnly) doOptionsIntegerArray(item);
			} break;

			case 6:
			case 7:
			case 8: {
				doOptionsDateTime(item, readOnly);
			} break;
		}
	}

	private void doOptionsDetail(final MetadataItem item, DetailItem detailItem, final int index) {

		// Only actions with ids 1, 2 and 3 for this field are offered; with no captions, no dialog
		// opens.
		final DetailActions actions = getDetailActions(item.getKey())
			.getActions(item.getKey(), 1, 2, 3);

		String[] captions = actions.getCaptions();

		if (captions == null || captions.length == 0) return;

		executeDialog(12, getDialogInputChooseArgs("Wybierz akcję", captions, -1,
			new ParcelableOnClickListener() {
				@Override
				public void onSetValue(DialogInterface dialog, Object value, int which) {
					// which indexes captions, and getActionByIndex maps it back to the same
					// action; the row index from doOptions is passed on unchanged.
					DetailAction action = actions.getActionByIndex(which);
					onExtrasDetailClick(item.getKey(), action.getId(), index);
				}
			}
		));
	}

//endregion
}
