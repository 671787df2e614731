/*
 * Opens the editor that fits each form field and writes the chosen result back through doSetValue,
 * usually followed by afterChoose. Depending on the field, the editor is a chooser or list dialog,
 * inline editing in the field's control, a date, colour or progress dialog, a dictionary lookup,
 * or a file, photo or signature capture. Table fields go through doOptionsTable, which routes a
 * picked action to tableRunAction; that in turn opens another item form or runs a user action. Bit
 * and integer-array fields fetch their dictionary first and build the dialog inside the response
 * callback. itemController holds the current values and the form's action, whose table id is
 * passed on as the source.
 */
package pl.solnelix.gonetdroid.ui.base;
import android.content.DialogInterface;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import org.json.JSONObject;
import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.Actions;
import pl.solnelix.gonetdroid.entities.LookupItem;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.interfaces.DBControl;
import pl.solnelix.gonetdroid.interfaces.DBParent;
import pl.solnelix.gonetdroid.interfaces.OnAfterFileSave;
import pl.solnelix.gonetdroid.interfaces.OnGetItemAsObject;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestGetLookup;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetLookup;
import pl.solnelix.gonetdroid.views.DBEditTextDialog;

// Okno formularza
public class ActivityItem extends BaseBoundedActivity implements DBParent, OnGetItemAsObject {

	/**
	 * Supplies the form's action, whose table id is passed as the source table when choosing or
	 * adding records, and the current field values; it also caches lookup captions.
	 */
	public ActivityItemController itemController;

	/**
	 * Any exception while building the chooser is logged and replaced by a plain list dialog
	 * offering the same choices.
	 */
	private void doOptionsTable(final MetadataItem item, final Actions actions, boolean readOnly) {
		try {
			showTableChooser(item, actions, readOnly);
		} catch (Exception e) {
			// awaryjna wersja listy
			Log.logError(this, "Wybierz akcję (pole " + item.getKey() + "): " + e.getMessage());
			// Sizes the fallback list as one slot per action, plus "Wybierz ..." when editable,
			// plus "Wyczyść" when editable and the field has a value. For example, 3 actions on an
			// editable, non-empty field give 5 slots.
			int cnt = actions.count();
			if (!readOnly && !item.isEmpty()) {
				cnt++;
			}
			if (!readOnly) {
				cnt++;
			}
			String[] items = new String[cnt];
			int cnt1 = 0;
			if (!readOnly) {
				items[cnt1++] = "Wybierz ...";
			}
			if (!readOnly && !item.isEmpty()) {
				items[cnt1++] = "Wyczyść";
			}
			// from marks where the action captions begin, so a picked index maps back to an
			// action. With the example above from is 2, and picking index 4 runs action 2.
			final int from = cnt1;
			for (int i = 0; i < actions.count(); i++) {
				items[cnt1 + i] = actions.getAction(i).getCaption();
			}
			executeDialog(12, getDialogInputChooseArgs("Wybierz akcję", items, -1, new ParcelableOnClickListener() {
				@Override
				public void onSetValue(DialogInterface dialog, Object value, int which) {
					// Entries are matched by caption first, so an action whose caption equals
					// "Wybierz ..." or "Wyczyść" (ignoring case) takes those branches.
					if (((String) value).equalsIgnoreCase("Wybierz ...")) {
						tableChooseValue(item);
					} else if (((String) value).equalsIgnoreCase("Wyczyść")) {
						doSetValue(item, Value.getValue(null, 2));
					} else {
						tableRunAction(item, actions.getAction(which - from));
					}
				}
			}));
		}
	}

	// okno wyboru akcji dla pola tabeli
	private void showTableChooser(final MetadataItem item, Actions actions, boolean readOnly) {
		// The field's display text serves as the chooser's subtitle and is passed to
		// setActionRecordCaption before each action runs.
		final String rekord = item.getDisplayValue();
		final ActionChooser chooser = new ActionChooser(this, "Wybierz akcję", rekord);
		if (!readOnly) {
			chooser.addButton(168, "Wybierz", new Runnable() {
				@Override
				public void run() {
					tableChooseValue(item);
				}
			});
			if (!item.isEmpty()) {
				chooser.addButton(978, "Wyczyść", new Runnable() {
					@Override
					public void run() {
						doSetValue(item, Value.getValue(null, 2));
					}
				});
			}
		}
		// System actions become icon buttons and user actions become rows, and each group is
		// sorted by ActionChooser's own rules. The Wybierz and Wyczyść buttons were added earlier,
		// so they come before the system buttons.
		ArrayList<Action> sys = new ArrayList<>();
		ArrayList<Action> usr = new ArrayList<>();
		for (int i = 0; i < actions.count(); i++) {
			Action a = actions.getAction(i);
			if (ActionChooser.isSystem(a)) {
				sys.add(a);
			} else {
				usr.add(a);
			}
		}
		ActionChooser.sortSystem(sys);
		ActionChooser.sortUser(usr);
		for (final Action a : sys) {
			chooser.addButton(ActionChooser.systemIco(a), ActionChooser.buttonCaption(a.getCaption()), new Runnable() {
				@Override
				public void run() {
					setActionRecordCaption(rekord);
					tableRunAction(item, a);
				}
			});
		}
		for (final Action a : usr) {
			chooser.addRow(a.getIco(), a.getCaption(), new Runnable() {
				@Override
				public void run() {
					setActionRecordCaption(rekord);
					tableRunAction(item, a);
				}
			});
		}
		// A read-only field with no actions would give an empty chooser, so a toast is shown
		// instead.
		if (chooser.isEmpty()) {
			getApp().toastShort("Brak zdefiniowanych akcji!");
		} else {
			chooser.show();
		}
	}

	/**
	 * onBeforeChooseValue can veto the choice, and afterChoose still runs in that case. Otherwise
	 * the choose activity opens with the field's current integer value, its key, this form's table
	 * id and its record id.
	 */
	private void tableChooseValue(final MetadataItem item) {
		boolean doChoose = onBeforeChooseValue(item);
		if (!doChoose) {
			afterChoose();
		} else {
			startChooseActivity(item.getTableId(), item.getValue().asInteger(), item.getKey(), itemController.getAction().getTableId(),
				getRecordId(), false, -1);
		}
	}

	/**
	 * Types 0, 1, 2 and 6 open an item form. Only type 0 passes -1 as the record id, and only type
	 * 0 asks onBeforeAddValue first. Type 4 runs a user action on the referenced record, and any
	 * other type only shows a toast.
	 */
	private void tableRunAction(MetadataItem item, Action a) {
		switch (a.getActionType()) {
		case 0:
		case 1:
		case 2:
		case 6:
			if ((a.getActionType() == 0) && (!onBeforeAddValue(item))) {
				break;
			}
			// If building the initial values fails, the error is reported and the form still opens
			// with null values.
			JSONObject values = null;
			try {
				values = onGetAddItemValues(a, item);
			} catch (Exception e) {
				processException(e, "W czasie ustawiania wartości dla okna dodawania wystąpił błąd");
			}
			startItemActivity(a, (a.getActionType() == 0) ? -1 : item.getValue().asInteger(), values, 1, item.getKey(),
				itemController.getAction().getTableId());
			break;
		case 4:
			runUserAction(a, new int[] { item.getValue().asInteger() }, null);
			break;
		default:
			getApp().toastShort("Brak obsługi wybranego typu akcji!");
			break;
		}
	}

	/**
	 * Subclass hook that can block a type-0 action; the default allows it.
	 */
	protected boolean onBeforeAddValue(MetadataItem item) {
		return true;
	}

	/**
	 * Bit-flag field: the dictionary is fetched, and the entry at sorted position i is paired with
	 * bit i of the stored integer.
	 */
	private void doChooseValueBit(final MetadataItem item) {
		executeRequest(new RequestGetLookup(item.getDictionary()) //
			.setCancellable(true) //
			.setOnResponseCallback(new OnResponseCallback() {
				@Override
				public void onResponse(Response response) {
					if (response.isOK()) {
						ResponseGetLookup rp = (ResponseGetLookup) response;
						int length = rp.getData().size();
						String[] values = new String[length];
						boolean[] itemsChecked = new boolean[length];
						// A negative stored value is treated as having no bits set.
						int old = item.getValue().asInteger();
						if (old < 0) {
							old = 0;
						}
						// After sorting by id, each entry's id must equal its position, because
						// the position is used as the bit number. Ids 0,1,3, for example, throw at
						// position 2.
						Collections.sort(rp.getData(), new LookupItem.ByIdComparable());
						for (int i = 0; i < length; i++) {
							values[i] = ((LookupItem) rp.getData().get(i)).getValue();
							itemsChecked[i] = Utils.getBit(old, i);
							if (((LookupItem) rp.getData().get(i)).getId() != i) {
								throw new RuntimeException("Nieprawidłowy słownik " + item.getDictionary() + " wartości powinny zaczynać się od 0!");
							}
						}
						executeDialog(13, getDialogInputMultiselectArgs(item.getCaption() + ":", values, itemsChecked, new ParcelableOnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing the dialog finishes the choice via afterChoose, while
								// each toggle has already been saved as it happens.
								super.onClick(dialog, which);
								afterChoose();
							}

							@Override
							public void onSetValue(DialogInterface dialog, Object value, int which) {
								super.onSetValue(dialog, value, which);
								boolean checked = (Boolean) value;
								// The bit is applied to the controller's current value rather than
								// the one captured when the dialog opened, so successive toggles
								// build on each other.
								int newValue = itemController.getValue(item.getKey()).asInteger();
								if (newValue < 0) {
									newValue = 0;
								}
								newValue = Utils.setBit(newValue, which, checked);
								doSetValue(item, Value.getValue(Integer.valueOf(newValue), 2));
							}
						}));
					} else {
						processResponseError(response);
					}
				}
			}));
	}

	/**
	 * With a table id, the choose activity opens with -1 and the flag set to true. The source
	 * table is the form action's table when there is one, otherwise the field's own table. Without
	 * a table id, a dictionary multi-select is used.
	 */
	private void doChooseValueIntegerArray(final MetadataItem item) {
		if (item.getTableId() > 0) {
			int sourceTableId = item.getTableId();
			int sourceRecordId = getRecordId();
			if (itemController.getAction() != null) {
				sourceTableId = itemController.getAction().getTableId();
			}
			startChooseActivity(item.getTableId(), -1, item.getKey(), sourceTableId, sourceRecordId, true, -1);
		} else {
			executeRequest(new RequestGetLookup(item.getDictionary()) //
				.setCancellable(true) //
				.setOnResponseCallback(new OnResponseCallback() {
					@Override
					public void onResponse(Response response) {
						if (response.isOK()) {
							final ResponseGetLookup rp = (ResponseGetLookup) response;
							final int length = rp.getData().size();
							final String[] values = new String[length];
							final boolean[] itemsChecked = new boolean[length];
							// Entries start checked when their id occurs in the stored list; the
							// sort does not affect contains.
							ArrayList<Integer> old = item.getValue().asIntegerArray();
							Collections.sort(old);
							for (int i = 0; i < length; i++) {
								values[i] = ((LookupItem) rp.getData().get(i)).getValue();
								itemsChecked[i] = old.contains(((LookupItem) rp.getData().get(i)).getId());
							}
							executeDialog(13, getDialogInputMultiselectArgs(item.getCaption() + ":", values, itemsChecked, new ParcelableOnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Unlike the bit editor, this onClick override does not call
									// super.
									afterChoose();
								}

								@Override
								public void onSetValue(DialogInterface dialog, Object value, int which) {
									super.onSetValue(dialog, value, which);
									boolean checked = (Boolean) value;
									// itemsChecked is updated in place, and the stored list is
									// rebuilt from it on every toggle, so it follows dictionary
									// order. The toggled entry's caption is cached under its
									// dictionary and id whether it was checked or unchecked.
									itemsChecked[which] = checked;
									itemController.putCachedValue(item.getDictionary(), ((LookupItem) rp.getData().get(which)).getId(), values[which]);
									ArrayList<Integer> array = new ArrayList<Integer>();
									for (int i = 0; i < length; i++) {
										if (itemsChecked[i]) {
											array.add(Integer.valueOf(((LookupItem) rp.getData().get(i)).getId()));
										}
									}
									doSetValue(item, Value.getValue(array, 12));
								}
							}));
						} else {
							processResponseError(response);
						}
					}
				}));
		}
	}

	/**
	 * Flips the stored boolean on tap, without opening a dialog.
	 */
	private void doChooseValueBoolean(final MetadataItem item) {
		doSetValue(item, Value.getValue(Boolean.valueOf(!item.getValue().asBoolean()), 3));
		afterChoose();
	}

	/**
	 * Protected so that subclasses can replace the date editor.
	 */
	protected void doChooseValueDate(final MetadataItem item) {
		executeDialog(11, getDialogInputDateTimeArgs("Podaj " + item.getCaption(), item.getValue().asLong(), 6, new ParcelableOnClickListener() {
			@Override
			public void onSetValue(DialogInterface dialog, Object value, int which) {
				doSetValue(item, Value.getValue((Long) value, 6));
				afterChoose();
			}
		}));
	}

	/**
	 * A read-only file field with a value saves the file and then opens it, while an empty one
	 * does nothing. Editable fields follow the "file" extra "action": 0 selects a file using dir
	 * and ext, 1 takes from the gallery, 2 takes a photo, and any other value does nothing.
	 */
	private void doChooseValueFileName(final MetadataItem item) {
		if (item.getReadOnly()) {
			if (!item.isEmpty()) {
				saveFile(item.getKey(), new OnAfterFileSave() {
					@Override
					public void onAfterFileSave(final String fileName) {
						Utils.openFile(ActivityItem.this, fileName);
					}
				});
			}
		} else {
			switch (item.getExtraIntValue("file", "action", 0)) {
			case 0:
				selectFile(item.getExtraStringValue("file", "dir", ""), item.getExtraStringValue("file", "ext", ""), true, item.getKey());
				break;
			case 1:
				// The last gallery flag is true only when the field is in a positive group that
				// getExtraFileGroupCount reports as having more than one member.
				int group = item.getExtraIntValue("file", "group", 0);
				getFromGallery(item.getKey(), item.getExtraIntValue("file", "width", 1536), item.getExtraIntValue("file", "height", 1536),
					item.getExtraIntValue("file", "quality", 85), group > 0 && getExtraFileGroupCount(group) > 1);
				break;
			case 2:
				getFoto(item.getKey(), item.getExtraIntValue("file", "width", 1536), item.getExtraIntValue("file", "height", 1536),
					item.getExtraIntValue("file", "quality", 85));
				break;
			}
		}
	}

	/**
	 * Defaults to 1536 by 1536 at quality 85 when the "foto" extras are missing.
	 */
	private void doChooseValueFoto(final MetadataItem item) {
		getFoto(item.getKey(), item.getExtraIntValue("foto", "width", 1536), item.getExtraIntValue("foto", "height", 1536),
			item.getExtraIntValue("foto", "quality", 85));
	}

	/**
	 * Defaults to 750 by 300, pen colour 0xFF0000FF, pen width 3 and quality 85; the current blob
	 * is passed along with them.
	 */
	private void doChooseValueSign(final MetadataItem item) {
		getSign(item.getKey(), item.getExtraIntValue("sign", "width", 750), item.getExtraIntValue("sign", "height", 300),
			item.getValue().asBlob(), item.getExtraIntValue("sign", "penColor", 0xFF0000FF), item.getExtraIntValue("sign", "penWidth", 3),
			item.getExtraIntValue("sign", "quality", 85));
	}

	/**
	 * Subclass hook to adjust the starting timestamp before the date-time dialog opens; by default
	 * it returns the value unchanged.
	 */
	public long onPrepareForChooseValueDateTime(MetadataItem item, long value) {
		return value;
	}

	private void doChooseValueDateTime(final MetadataItem item) {
		long v = onPrepareForChooseValueDateTime(item, item.getValue().asLong());
		executeDialog(11, getDialogInputDateTimeArgs("Podaj " + item.getCaption(), v, 8, new ParcelableOnClickListener() {
			@Override
			public void onSetValue(DialogInterface dialog, Object value, int which) {
				doSetValue(item, Value.getValue((Long) value, 8));
				afterChoose();
			}
		}));
	}

	/**
	 * Subtype 1 uses a progress dialog and subtype 6 opens nothing. All other subtypes are edited
	 * as text, inline when possible and otherwise in a dialog.
	 */
	private void doChooseValueInteger(final MetadataItem item) {
		switch (item.getSubType()) {
		case 1:
			executeDialog(5, getDialogInputProgressArgs("Podaj " + item.getCaption(), item.getValue().asInteger(), 2, new ParcelableOnClickListener() {
				@Override
				public void onSetValue(DialogInterface dialog, Object value, int which) {
					doSetValue(item, Value.getValue((Integer) value, 2));
					afterChoose();
				}
			}));
			break;
		case 6:
			break;
		default:
			String initialValue;
			// A stored zero starts editing from an empty string.
			if (item.getValue().asInteger() == 0) {
				initialValue = "";
			} else {
				initialValue = item.getValue().asString();
			}
			if (startInlineNumber(item, 4098, initialValue, new DBEditTextDialog.OnInlineCommit() {
				@Override
				public void onCommit(String text) {
					// Text that cannot be parsed leaves the current value, because that value is
					// passed as strToIntDef's default.
					doSetValue(item, Value.getValue(Integer.valueOf(Utils.strToIntDef(text, item.getValue().asInteger())), 2));
				}
			}))
				break;
			executeDialog(10, getDialogInputTextArgs("Podaj " + item.getCaption(), initialValue, 4098, 0, new ParcelableOnClickListener() {
				@Override
				public void onSetValue(DialogInterface dialog, Object value, int which) {
					doSetValue(item, Value.getValue(Integer.valueOf(Utils.strToIntDef((String) value, item.getValue().asInteger())), 2));
				}
			}));
			break;
		}
	}

	protected int onGetInputTypeForChooseValueString(MetadataItem item, int inputType) {
		return inputType;
	}

	/**
	 * The input type starts at 1, is set by subtype (0 and 3, 2, 9) and then passes through the
	 * subclass hook. The same subtypes drive case conversion in normalizeStringValue.
	 */
	private void doChooseValueString(final MetadataItem item) {
		int inputType = 1;
		if ((item.getSubType() == 3) || (item.getSubType() == 0)) {
			inputType = 0x8001 | 0x1000;
		}
		if (item.getSubType() == 2) {
			inputType = 0x8000 | inputType | 0x4000;
		}
		if (item.getSubType() == 9) {
			inputType = 3;
		}
		inputType = onGetInputTypeForChooseValueString(item, inputType);
		DBControl control = getControl(item.getKey());
		// jeśli wybrano dialog jako edycję klasyczną
		if (getPref().getBoolean("pref_other_classic_edit", false) || !(control instanceof DBEditTextDialog)) {
			// The dialog is used when the classic-edit preference is on or when the control cannot
			// edit inline.
			executeDialog(10, getDialogInputTextArgs("Podaj " + item.getCaption(), item.getValue().asString(), inputType, item.getMaxLen(), new ParcelableOnClickListener() {
				@Override
				public void onSetValue(DialogInterface dialog, Object value, int which) {
					doSetValue(item, Value.getValue(normalizeStringValue(item, (String) value), 1));
					afterChoose();
				}
			}));
		} else {
			final String before = item.getValue().asString();
			((DBEditTextDialog) control).startInlineEdit(inputType, item.getMaxLen(), before, new DBEditTextDialog.OnInlineCommit() {
				@Override
				public void onCommit(final String text) {
					// Saves if the text differs from the starting value or from the current value;
					// an entry that matches both triggers neither doSetValue nor afterChoose.
					if (!text.equals(before) || !text.equals(item.getValue().asString())) {
						doSetValue(item, Value.getValue(normalizeStringValue(item, text), 1));
						afterChoose();
					}
				}
			});
		}
	}

	/**
	 * Subtypes 0 and 3 are uppercased and subtype 4 is lowercased, using the app locale. The
	 * result is then cut to getMaxLen.
	 */
	private String normalizeStringValue(MetadataItem item, String val) {
		switch (item.getSubType()) {
		case 0:
		case 3:
			val = val.toUpperCase(Utils.getLocale());
			break;
		case 4:
			val = val.toLowerCase(Utils.getLocale());
			break;
		}
		return Utils.left(val, item.getMaxLen());
	}

	// edycja liczby bezpośrednio w kontrolce; zwraca false, gdy trzeba użyć okna dialogowego
	private boolean startInlineNumber(final MetadataItem item, int inputType, final String initialValue, final DBEditTextDialog.OnInlineCommit commit) {
		DBControl control = getControl(item.getKey());
		// jeśli wybrano dialog jako edycję klasyczną
		if (getPref().getBoolean("pref_other_classic_edit", false) || !(control instanceof DBEditTextDialog)) {
			return false;
		}
		((DBEditTextDialog) control).startInlineEdit(inputType, 0, initialValue, new DBEditTextDialog.OnInlineCommit() {
			@Override
			public void onCommit(String text) {
				// Trimmed text equal to the starting value commits nothing. Commas become dots, so
				// "1,5" is read as 1.5. Text that fails the number pattern only shows a toast and
				// is still passed on, leaving the parser's default to apply.
				String t = text.trim();
				if (!t.equals(initialValue)) {
					t = t.replace(',', '.');
					if ((t.length() > 0) && (!t.matches("[-+]?[0-9]*\\.?[0-9]*"))) {
						getApp().toastShort("Nieprawidłowa liczba w polu: \"" + item.getCaption() + "\"");
					}
					commit.onCommit(t);
				}
			}
		});
		return true;
	}

	/**
	 * Counts the '0' or '#' characters directly after the first dot of the format, stopping at any
	 * other character. For example, "0.00" gives 2, so 3.14159 becomes 3.14. A format without a
	 * dot leaves the value unchanged. BigDecimal receives the exact binary value of the double, so
	 * HALF_UP rounds that value.
	 */
	private double roundToFormat(MetadataItem item, double value) {
		String format = item.getFormat();
		if (Utils.isEmpty(format) || (format.indexOf('.') < 0)) {
			return value;
		}
		int decimals = 0;
		for (int i = format.indexOf('.') + 1; i < format.length(); i++) {
			char c = format.charAt(i);
			if ((c == '0') || (c == '#')) {
				decimals++;
			} else {
				break;
			}
		}
		return new BigDecimal(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Follows the same inline-or-dialog split as integers; the inline result is rounded to the
	 * field format before it is stored.
	 */
	private void doChooseValueDouble(final MetadataItem item) {
		String initialValue;
		if (item.getValue().asDouble() == 0) {
			initialValue = "";
		} else {
			initialValue = item.getValue().asString();
		}
		if (startInlineNumber(item, 12290, initialValue, new DBEditTextDialog.OnInlineCommit() {
			@Override
			public void onCommit(String text) {
				doSetValue(item, Value.getValue(Double.valueOf(roundToFormat(item, Utils.strToFloatDef(text, item.getValue().asDouble()))), 4));
				afterChoose();
			}
		}))
			return;
		executeDialog(10, getDialogInputTextArgs("Podaj " + item.getCaption(), initialValue, 12290, 0, new ParcelableOnClickListener() {
			@Override
			public void onSetValue(DialogInterface dialog, Object value, int which) {
				doSetValue(item, Value.getValue(Double.valueOf(Utils.strToFloatDef((String) value, item.getValue().asDouble())), 4));
				afterChoose();
			}
		}));
	}

	/**
	 * Stores the integer returned by the colour dialog.
	 */
	private void doChooseValueColor(final MetadataItem item) {
		executeDialog(6, getDialogInputColorArgs("Wybierz " + item.getCaption(), item.getValue().asInteger(), new ParcelableOnClickListener() {
			@Override
			public void onSetValue(DialogInterface dialog, Object value, int which) {
				doSetValue(item, Value.getValue((Integer) value, 2));
				afterChoose();
			}
		}));
	}

	/**
	 * Same steps as doChooseValueDouble, but the value is stored with type code 5.
	 */
	private void doChooseValueCurrency(final MetadataItem item) {
		String initialValue;
		if (item.getValue().asDouble() == 0) {
			initialValue = "";
		} else {
			initialValue = item.getValue().asString();
		}
		if (startInlineNumber(item, 12290, initialValue, new DBEditTextDialog.OnInlineCommit() {
			@Override
			public void onCommit(String text) {
				doSetValue(item, Value.getValue(Double.valueOf(roundToFormat(item, Utils.strToFloatDef(text, item.getValue().asDouble()))), 5));
				afterChoose();
			}
		}))
			return;
		executeDialog(10, getDialogInputTextArgs("Podaj " + item.getCaption(), initialValue, 12290, 0, new ParcelableOnClickListener() {
			@Override
			public void onSetValue(DialogInterface dialog, Object value, int which) {
				String s = ((String) value);
				double d = Utils.strToFloatDef(s, item.getValue().asDouble());
				Value v = Value.getValue(Double.valueOf(d), 5);
				doSetValue(item, v);
				afterChoose();
			}
		}));
	}

	/**
	 * No response callback is attached here; the request carries the field key and task id 25.
	 */
	private void doChooseValueLookup(final MetadataItem item) {
		executeRequest(new RequestGetLookup(item.getDictionary(), item.getKey()).setCancellable(true).setTaskId(25));
	}

}
