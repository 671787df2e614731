/*
 * Lets the user build a list of filter criteria for a table and hands the result back to the
 * activity that started it. Each criterion pairs a field description (FilterItem) with a chosen
 * condition and value (FilterValue). Both lists arrive as Parcelables in the launching Intent, are
 * saved and restored with the instance state, and are shown on the main list through
 * AdapterCriteria. Adding a criterion runs showAddFilterChooser, then addFilterValue, then
 * editFilterValue, which opens a dialog for the field type, a choose activity or a lookup request.
 * The answer comes back in a callback, onResponse, onActivityResult or onItemChoose, and
 * tmpFilterValueIndex carries the position of the criterion being edited across those steps.
 */
package pl.solnelix.gonetdroid.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.FilterValuesCache;
import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.ChooseItem;
import pl.solnelix.gonetdroid.entities.ChooseItems;
import pl.solnelix.gonetdroid.entities.FilterItem;
import pl.solnelix.gonetdroid.entities.FilterItems;
import pl.solnelix.gonetdroid.entities.FilterValue;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.LookupItem;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestGetLookup;
import pl.solnelix.gonetdroid.requests.RequestGetLookupItems;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetLookup;
import pl.solnelix.gonetdroid.responses.ResponseGetLookupItems;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;

/**
 * Holds the criteria being edited and returns them to the caller; the menu also stores or clears
 * them as defaults keyed by actionId.
 */
public class ActivityCriteria extends BaseActivity {
    //Composite objects
    FilterItems filterItems;
    /**
     * Criteria the user has built. New entries are appended, and edits change entries in place, so
     * positions stay stable while a dialog or request is pending.
     */
    FilterValues filterValues;
    /**
     * Reused by every opening of the add-filter dialog, so a text filter left over from the last
     * search must be reset before the next one.
     */
    ArrayAdapter<FilterItem> aadFilterItems;
    //UI Components
    ListView lstFilterValues;
    /**
     * Backs lstFilterValues. Every change to filterValues is followed by notifyDataSetChanged on
     * this adapter so the list redraws.
     */
    AdapterCriteria acFilterValues;
    //other attributes
    private int tableId;
    /**
     * When not above zero, the save and clear defaults menu entries are hidden, and the caching
     * calls in onExtrasClick are never reached.
     */
    private int actionId;
    /**
     * Position in filterValues of the criterion whose value will be set by a later callback; -1
     * means none. Every reader checks it against the list bounds first.
     */
    private int tmpFilterValueIndex = -1;

    /**
     * Reads the same five keys that onSaveInstanceState writes. A first start takes them from the
     * Intent extras; a re-created activity takes them from the saved Bundle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_criteria);
        // A null Bundle means a fresh start, so the data must come from the Intent, which needs to
        // carry the FILTERITEMS and FILTERVALUES extras.
        if (savedInstanceState == null) {
            //create new activity
            Intent i = getIntent();
            filterItems = i.getExtras().getParcelable("pl.solnelix.gonetdroid.FILTERITEMS");
            filterValues = i.getExtras().getParcelable("pl.solnelix.gonetdroid.FILTERVALUES");
            // A missing TABLEID or ACTIONID extra becomes -1. For ACTIONID, that hides the
            // default-settings menu entries.
            tableId = i.getIntExtra("pl.solnelix.gonetdroid.TABLEID", -1);
            actionId = i.getIntExtra("pl.solnelix.gonetdroid.ACTIONID", -1);
        } else {
            //recreate destroyed activity
            filterItems = savedInstanceState.getParcelable("pl.solnelix.gonetdroid.FILTERITEMS");
            filterValues = savedInstanceState.getParcelable("pl.solnelix.gonetdroid.FILTERVALUES");
            // Restoring the pending index lets a choose result or lookup answer that arrives after
            // re-creation still find the criterion it belongs to.
            tmpFilterValueIndex = savedInstanceState.getInt("pl.solnelix.gonetdroid.FILTERVALUEINDEX");
            tableId = savedInstanceState.getInt("pl.solnelix.gonetdroid.TABLEID");
            actionId = savedInstanceState.getInt("pl.solnelix.gonetdroid.ACTIONID");
        }

        // Must run after the fields are filled, because it builds adapters over filterItems and
        // reads filterValues through AdapterCriteria.
        initializeComponents();
    }

    /**
     * Keeps the pending index along with the lists, so a choose activity or lookup started before
     * the activity was destroyed can still update the right criterion.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("pl.solnelix.gonetdroid.FILTERITEMS", filterItems);
        outState.putParcelable("pl.solnelix.gonetdroid.FILTERVALUES", filterValues);
        outState.putInt("pl.solnelix.gonetdroid.FILTERVALUEINDEX", tmpFilterValueIndex);
        outState.putInt("pl.solnelix.gonetdroid.TABLEID", tableId);
        outState.putInt("pl.solnelix.gonetdroid.ACTIONID", actionId);
    }

    /**
     * Builds the field-chooser adapter and attaches the criteria adapter to the list. Both read
     * the lists loaded in onCreate, so it runs only after they are set.
     */
    @Override
    protected void initializeComponents() {
        super.initializeComponents();

        // Adapts the live list from filterItems.getList(); each row's text comes from FilterItem's
        // toString, as with any ArrayAdapter.
        aadFilterItems = new ArrayAdapter<FilterItem>(this, android.R.layout.simple_list_item_1, filterItems.getList()) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The superclass inflates or reuses the simple_list_item_1 row, which is a
                // TextView, so the cast holds. This override only adds the funnel icon on the
                // left.
                TextView v = (TextView) super.getView(position, convertView, parent);
                Drawable funnel = getDrawable(IcoHelper.getIcoResId(586));
                // Converts 20 dp to pixels for the icon size; on a screen with density 2.0 this
                // gives Math.round(40.0) = 40 pixels square.
                int size = Math.round(20 * getResources().getDisplayMetrics().density);
                // setCompoundDrawables draws nothing unless bounds are set, so the bounds are set
                // before the drawable is attached.
                funnel.setBounds(0, 0, size, size);
                // Alpha runs from 0 to 255, so 170 draws the icon at about two thirds opacity.
                funnel.setAlpha(170);
                v.setCompoundDrawables(funnel, null, null, null);
                v.setCompoundDrawablePadding(Math.round(12 * getResources().getDisplayMetrics().density));
                return v;
            }
        };

        lstFilterValues = (ListView) getControl(R.id.lstFilterValues);
        // AdapterCriteria takes only the activity, so it reaches the criteria through this
        // instance rather than through a list passed in.
        acFilterValues = new AdapterCriteria(this);
        lstFilterValues.setAdapter(acFilterValues);
    }

    /* show dialog for adding new criteria
     */
    private void showAddFilterChooser() {
        // Opens a dialog with a search box above the list of fields. Picking a field hands it to
        // addFilterValue. With no fields it only shows a short toast.
        if (aadFilterItems == null || filterItems.getList().isEmpty()) {
            getApp().toastShort("Brak elementów do filtrowania");
            return;
        }

        // A null constraint makes ArrayAdapter's filter restore the full list, undoing a search
        // typed the last time this shared adapter was shown.
        aadFilterItems.getFilter().filter(null);
        int padding = getResources().getDimensionPixelSize(R.dimen.fab_margin);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding / 2, padding, 0);
        EditText edtSearch = new EditText(this);
        edtSearch.setHint("Szukaj pola");
        edtSearch.setSingleLine(true);
        layout.addView(edtSearch);

        ListView lsvItems = new ListView(this);
        lsvItems.setAdapter(aadFilterItems);
        layout.addView(lsvItems);

        // The dialog is built before the listeners and held in a final local, so the item-click
        // handler can dismiss it.
        final AlertDialog chooser = new AlertDialog.Builder(this)
                .setTitle("Dodaj filtr")
                .setView(layout)
                .setNegativeButton("Anuluj", null)
                .create();

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Refilters on each keystroke. ArrayAdapter's filter keeps items whose text, or
                // any space-separated word in it, starts with the typed text, ignoring case.
                aadFilterItems.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //add the chosen filter
        lsvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FilterItem filterItem;
                // The position is in the filtered list, and getItem reads from that same filtered
                // list, so the item matches the row tapped after a search.
                filterItem = aadFilterItems.getItem(position);
                // The chooser closes before addFilterValue runs, which may open the condition or
                // value dialog next.
                chooser.dismiss();
                if (filterItem != null) {
                    addFilterValue(filterItem);
                }
            }
        });
        chooser.show();
    }

    /**
     * this method is called when item is chosen in choose dialog.
     * item stands for field with filter condition.
     * for fields with more than one possible condition the user
     * is displayed choose dialog with these conditions as items.
     */
    private void addFilterValue(final FilterItem filterItem) {
        // conditionValues and conditionStrings are parallel arrays: the label at index k in the
        // condition dialog stands for conditionValues[k].
        final int conditionValues[] = filterItem.getConditionValues();
        String conditionStrings[] = filterItem.getConditionStringValues();
        // With one condition, or when getExtra is true, the first condition is taken without
        // asking. With several conditions the user picks one first.
        if (conditionValues.length == 1 || filterItem.getExtra()) {
            //add item with single possible condition
            final FilterValue filterValue = new FilterValue(filterItem, conditionValues[0]);
            // The new criterion is active at once, before any value is entered.
            filterValue.setActive(true);
            filterValues.getItems().add(filterValue);
            acFilterValues.notifyDataSetChanged();
            // Passes the new size, one past the last index, to scroll the list toward the
            // criterion just appended.
            lstFilterValues.setSelection(filterValues.getItems().size());
            //wait for user to fill condition if necessary
            if (filterValue.getCondition() != 10 &&
                    filterValue.getCondition() != 11) {
                // In this branch, conditions 10 and 11 and field type 3 skip the editor. The index
                // passed is size - 1, the position of the entry just added.
                if (filterItem.getFieldType() != 3)
                    editFilterValue(filterValue, filterItem, filterValues.getItems().size() - 1);
            }
        } else {
            //add item with multiple possible conditions, user must select desired condition
            executeDialog(12,
                    getDialogInputChooseArgs("Wybierz warunek", conditionStrings, -1,
                            new ParcelableOnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the position tapped in the conditionStrings list,
                                    // so the same index into conditionValues gives the chosen
                                    // condition code.
                                    final FilterValue filterValue = new FilterValue(filterItem, conditionValues[which]);
                                    filterValues.getItems().add(filterValue);
                                    filterValue.setActive(true);
                                    acFilterValues.notifyDataSetChanged();
                                    lstFilterValues.setSelection(filterValues.getItems().size());
                                    //wait for user to fill condition if necessary
                                    if (filterValue.getCondition() != 10 &&
                                            filterValue.getCondition() != 11) {
                                        // In this branch every field type, including 3, goes on to
                                        // editFilterValue unless the condition is 10 or 11.
                                        editFilterValue(filterValue, filterItem, filterValues.getItems().size() - 1);
                                    }
                                }
                            }
                    )
            );
        }
    }

    /**
     * Puts both lists back into the Intent that started this activity, under the keys it was read
     * with, and returns them as RESULT_OK. setResult must come before finish for the caller to
     * receive it.
     */
    @Override
    public void onOkClick() {
        super.onOkClick();

        //return criteria to caller
        Intent i = getIntent();
        i.putExtra("pl.solnelix.gonetdroid.FILTERITEMS", filterItems);
        i.putExtra("pl.solnelix.gonetdroid.FILTERVALUES", filterValues);
        setResult(RESULT_OK, i);
        finish();
    }

    /* launches appropriate widget to collect filtering value from a user
     */
    public void editFilterValue(final FilterValue filterValue, final FilterItem filterItem, int filterValueIndex) {
        // Chooses a value editor by field type. Dialog callbacks write straight into filterValue,
        // mark it active and refresh the list. An empty value list first gets the field's empty
        // value, so getItem(0) below always has an element to read.
        if (filterValue.getValues().size() == 0) {
            filterValue.getValues().add(filterItem.getEmptyValue());
            filterValue.setDisplayValue(filterItem.getEmptyDisplayValue());
        }
        final Value currentValue = filterValue.getValues().getItem(0);
        // The editor is chosen by field type, and most cases also store the value with this same
        // type code. Text fields always store with code 1, and date fields always store with code
        // 6.
        final int valueType = filterItem.getFieldType();
        switch (filterItem.getFieldType()) {
            // Field type 2 is a number. With no dictionary it is typed in; otherwise it is an id
            // chosen from a table window or from a lookup list.
            case 2:
                //no dictionary: plain numeric input
                if (filterItem.getDictionary().equals("")) {
                    executeDialog(10,
                            getDialogInputTextArgs("Podaj wartość",
                                    currentValue.asString(),
                                    InputType.TYPE_CLASS_NUMBER, 0,
                                    new ParcelableOnClickListener() {
                                        @Override
                                        public void onSetValue(DialogInterface dialog, Object value, int which) {
                                            super.onSetValue(dialog, value, which);
                                            // Text that does not parse as an int, such as "",
                                            // "12a" or "2147483648" (one past Integer.MAX_VALUE),
                                            // throws. The value then becomes 0 and the display
                                            // value is left as it was.
                                            try {
                                                filterValue.setValue(Integer.valueOf((String) value), valueType);
                                                filterValue.setDisplayValue((String) value);
                                            } catch (Exception e) {
                                                filterValue.setValue(0, valueType);
                                            }
                                            filterValue.setActive(true);
                                            acFilterValues.notifyDataSetChanged();
                                        }
                                    }
                            )
                    );
                } else {
                    //display choose dialog if field is index into dictionary
                    tmpFilterValueIndex = filterValueIndex;
                    // The pending index has been stored because the choice comes back later. A
                    // positive table id opens a choose window and passes the index as text.
                    // Otherwise the lookup request has no callback of its own and is handled by
                    // this class's onResponse.
                    if (filterItem.getTableId() > 0) {
                        // choose from table window
                        startChooseActivity(filterItem.getTableId(), -1, tmpFilterValueIndex + "", tableId, -1,
                                false, -1);
                    } else {
                        // lookup request, handled in onResponse
                        executeRequest(
                                new RequestGetLookup(filterItem.getDictionary())
                                        .setCancellable(true)
                        );
                    }
                }
                break;
            // Types 1, 10, 11 and 13 are entered as text. The input is upper-cased with the app
            // locale, so "abc" is stored as "ABC", always with type code 1, and the display value
            // is not touched here.
            case 1:
            case 10:
            case 11:
            case 13:
                executeDialog(10,
                        getDialogInputTextArgs("Podaj wartość",
                                currentValue.asString(),
                                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, 0,
                                new ParcelableOnClickListener() {
                                    @Override
                                    public void onSetValue(DialogInterface dialog, Object value, int which) {
                                        super.onSetValue(dialog, value, which);
                                        filterValue.setValue(((String) value).toUpperCase(Utils.getLocale()), 1);
                                        filterValue.setActive(true);
                                        acFilterValues.notifyDataSetChanged();
                                    }
                                }
                        )
                );
                break;
            // Types 4 and 5 take a decimal. A value with a comma, such as "1,5", makes
            // Double.valueOf throw, so 0.0 is stored instead.
            case 4:
            case 5:
                executeDialog(10,
                        getDialogInputTextArgs("Podaj wartość",
                                currentValue.asString(),
                                InputType.TYPE_NUMBER_FLAG_DECIMAL, 0,
                                new ParcelableOnClickListener() {
                                    @Override
                                    public void onSetValue(DialogInterface dialog, Object value, int which) {
                                        super.onSetValue(dialog, value, which);
                                        try {
                                            filterValue.setValue(Double.valueOf((String) value), valueType);
                                        } catch (Exception e) {
                                            filterValue.setValue(0.0, valueType);
                                        }
                                        filterValue.setActive(true);
                                        acFilterValues.notifyDataSetChanged();
                                    }
                                }
                        )
                );
                break;
            // Type 3 picks from the two-entry boolean_array. The second entry (index 1) means
            // true: it is preselected when the current value is true, and choosing it stores true.
            case 3:
                executeDialog(12,
                        getDialogInputChooseArgs("Wybierz wartość",
                                getResources().getStringArray(R.array.boolean_array),
                                (currentValue.asBoolean() ? 1 : 0),
                                new ParcelableOnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        filterValue.setValue((which == 1), valueType);
                                        filterValue.setActive(true);
                                        acFilterValues.notifyDataSetChanged();
                                    }
                                }
                        )
                );
                break;
            // Types 6, 7 and 8 share a date-time dialog that starts from the current value as a
            // long. The result is stored with type code 6 whichever of the three the field is.
            case 6:
            case 7:
            case 8:
                executeDialog(11,
                        getDialogInputDateTimeArgs("Wprowadź wartość",
                                currentValue.asLong(),
                                6,
                                new ParcelableOnClickListener() {
                                    @Override
                                    public void onSetValue(DialogInterface dialog, Object value, int which) {
                                        filterValue.setValue((Long) value, 6);
                                        filterValue.setActive(true);
                                        acFilterValues.notifyDataSetChanged();
                                    }
                                }
                        )
                );
                break;
            // Type 12 allows several ids. A positive table id opens the choose window with the
            // field key instead of an index; otherwise a lookup request feeds a multi-select
            // dialog through its own callback.
            case 12:
                if (filterItem.getTableId() > 0) {
                    // choose from table window
                    tmpFilterValueIndex = filterValueIndex;
                    startChooseActivity(filterItem.getTableId(), -1, filterItem.getKey(), tableId, -1,
                            true, -1);
                } else {
                    // lookup request with multiselect dialog
                    executeRequest(
                            new RequestGetLookup(filterItem.getDictionary())
                                    .setCancellable(true)
                                    .setOnResponseCallback(new OnResponseCallback() {
                                        @Override
                                        public void onResponse(Response response) {
                                            if (response.isOK()) {
                                                final ResponseGetLookup rp = (ResponseGetLookup) response;
                                                // Builds parallel arrays of labels and checked flags
                                                // over the lookup rows. With current ids [5, 2] and
                                                // rows with ids 2, 3 and 5, the flags are true,
                                                // false, true.
                                                int length = rp.getData().size();
                                                String[] values = new String[length];
                                                boolean[] itemsChecked = new boolean[length];
                                                // Ids already in the criterion decide which boxes
                                                // start checked; rows whose id is not among them
                                                // start unchecked.
                                                ArrayList<Integer> old = currentValue.asIntegerArray();
                                                Collections.sort(old);
                                                for (int i = 0; i < length; i++) {
                                                    values[i] = rp.getData().get(i).getValue();
                                                    itemsChecked[i] = old.contains(rp.getData().get(i).getId());
                                                }
                                                executeDialog(13,
                                                        getDialogInputMultiselectArgs(filterItem.getCaption() + ":", values, itemsChecked,
                                                                new ParcelableOnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        // Only the positive button commits. onSetValue below
                                                                        // updates itemsChecked as boxes are toggled, so the
                                                                        // array holds the dialog's state when OK is pressed.
                                                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                                                            // The first pass counts the checked rows so the
                                                                            // fixed-size ids and dict arrays can be allocated.
                                                                            // The second pass fills them in row order.
                                                                            int cnt = 0;
                                                                            for (int i = 0; i < itemsChecked.length; i++) {
                                                                                if (itemsChecked[i])
                                                                                    cnt++;
                                                                            }
                                                                            int[] ids = new int[cnt];
                                                                            String[] dict = new String[cnt];
                                                                            ArrayList<Integer> newValue = new ArrayList<>();
                                                                            int j = 0;
                                                                            for (int i = 0; i < itemsChecked.length; i++) {
                                                                                if (itemsChecked[i]) {
                                                                                    ids[j] = rp.getData().get(i).getId();
                                                                                    // prepareValues takes parallel arrays, so every id
                                                                                    // is paired with the same dictionary name.
                                                                                    dict[j] = filterItem.getDictionary();
                                                                                    newValue.add(ids[j]);
                                                                                    j++;
                                                                                }
                                                                            }
                                                                            //try to find display values
                                                                            JSONArray array = RequestGetLookupItems.prepareValues(dict, ids);
                                                                            // Fetches the labels for the chosen ids. The
                                                                            // criterion is only changed once they arrive, so a
                                                                            // value and its text are always updated together.
                                                                            executeRequest(new RequestGetLookupItems(array)
                                                                                    .setOnResponseCallback(new OnResponseCallback() {
                                                                                        @Override
                                                                                        public void onResponse(Response response) {
                                                                                            if (response.isOK()) {
                                                                                                ResponseGetLookupItems rp = (ResponseGetLookupItems) response;
                                                                                                // An empty data set, as when nothing was checked and
                                                                                                // no ids were sent, leaves the criterion unchanged.
                                                                                                if (!rp.getDataSet().isEmpty()) {
                                                                                                    rp.getDataSet().first();
                                                                                                    String displayValue = "";
                                                                                                    while (!rp.getDataSet().eof()) {
                                                                                                        // Joins the labels with a trailing space after each;
                                                                                                        // for "A" and "B" this builds "A B ", and trim below
                                                                                                        // gives "A B".
                                                                                                        displayValue += rp.getDataSet().getValue("value").asString() + " ";
                                                                                                        rp.getDataSet().next();
                                                                                                    }
                                                                                                    // Stores the whole id list built when OK was
                                                                                                    // pressed, with type code 12, not only the ids that
                                                                                                    // came back with labels.
                                                                                                    filterValue.setValue(newValue, 12);
                                                                                                    filterValue.setDisplayValue(displayValue.trim());
                                                                                                    filterValue.setActive(true);
                                                                                                    acFilterValues.notifyDataSetChanged();
                                                                                                }
                                                                                            } else {
                                                                                                processResponseError(response);
                                                                                            }
                                                                                        }
                                                                                    })
                                                                            );
                                                                        }
                                                                    }  //onClick - positive button

                                                                    @Override
                                                                    public void onSetValue(DialogInterface dialog, Object value, int which) {
                                                                        super.onSetValue(dialog, value, which);
                                                                        // The multi-select dialog reports one box at a time:
                                                                        // which is the row index and value is its new
                                                                        // checked state as a Boolean.
                                                                        boolean checked = (boolean) value;
                                                                        itemsChecked[which] = checked;
                                                                    }

                                                                }
                                                        )
                                                );
                                            } else {
                                                processResponseError(response);
                                            }  //if (response.isOK()) {  else
                                        }  //onResponse
                                    })
                    );
                }
                break;
            default:
                break;
        }
    }

    /**
     * Request code 1 carries the record id chosen in the table window, read with -1 as the
     * default, or the ids picked in its multi-select mode. The labels are then looked up before the
     * criterion at the pending index is updated.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Const.RequestCodes.CHOOSE:
                if (resultCode == RESULT_OK) {
                    final int id = data.getExtras().getInt("pl.solnelix.gonetdroid.ID", -1);
                    // A multi-select choose window answers with the picked ids instead.
                    final ArrayList<Integer> ids = data.getExtras().getIntegerArrayList("pl.solnelix.gonetdroid.IDS");
                    // The bounds check drops a result when no edit is pending (index -1) or the
                    // index no longer fits the list.
                    if ((tmpFilterValueIndex >= 0) && (tmpFilterValueIndex < filterValues.getItems().size())) {
                        final FilterValue filterValue = filterValues.getItems().get(tmpFilterValueIndex);
                        // filterItems is looked up by the criterion's field key, which gives the
                        // field definition and its dictionary.
                        final FilterItem filterItem = filterItems.getItems().get(filterValue.getFieldKey());

                        // Builds parallel arrays, the dictionary paired with each id, to fetch the
                        // ids' labels.
                        final int[] picked = ids == null ? new int[]{id} : new int[ids.size()];
                        final String[] dict = new String[picked.length];
                        for (int i = 0; i < picked.length; i++) {
                            picked[i] = ids == null ? id : ids.get(i);
                            dict[i] = filterItem.getDictionary();
                        }
                        JSONArray array = RequestGetLookupItems.prepareValues(dict, picked);
                        executeRequest(new RequestGetLookupItems(array)
                                .setOnResponseCallback(new OnResponseCallback() {
                                    @Override
                                    public void onResponse(Response response) {
                                        if (response.isOK()) {
                                            ResponseGetLookupItems rp = (ResponseGetLookupItems) response;
                                            if (!rp.getDataSet().isEmpty()) {
                                                rp.getDataSet().first();
                                                // The id is stored with type code 2 (the picked ids
                                                // with 12) only when a label came back; an empty
                                                // data set leaves the criterion unchanged.
                                                String displayValue = "";
                                                while (!rp.getDataSet().eof()) {
                                                    displayValue += rp.getDataSet().getValue("value").asString() + " ";
                                                    rp.getDataSet().next();
                                                }
                                                if (ids == null)
                                                    filterValue.setValue(id, 2);
                                                else
                                                    filterValue.setValue(ids, 12);
                                                filterValue.setDisplayValue(displayValue.trim());
                                                filterValue.setActive(true);
                                                acFilterValues.notifyDataSetChanged();
                                            }
                                        } else {
                                            processResponseError(response);
                                        }
                                    }
                                })
                        );
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles lookup answers that arrive without their own callback, meaning the dictionary lookup
     * for a type 2 field. Responses already marked processed, or of other request types, are
     * ignored after the base class sees them.
     */
    @Override
    public void onResponse(Response response) {
        super.onResponse(response);

        if (!response.isProcessed() && response.getRequest() instanceof RequestGetLookup)
            if ((tmpFilterValueIndex >= 0) && (tmpFilterValueIndex < filterValues.getItems().size())) {
                if (response.isOK()) {
                    // The dictionary is read from the original request so the list window knows
                    // which dictionary its items came from.
                    final String dictionary = ((RequestGetLookup) response.getRequest()).getDictionary();
                    final ResponseGetLookup lookupResponse = (ResponseGetLookup) response;
                    final FilterValue filterValue = filterValues.getItems().get(tmpFilterValueIndex);
                    // The current value is read as an integer so the existing choice can be
                    // preselected in either kind of list.
                    final Value v = filterValue.getValue();
                    final FilterItem filterItem = filterItems.getItems().get(filterValue.getFieldKey());
                    //dictionaries starting with "DB" are chosen from a list
                    if (filterItem.getDictionary().startsWith("DB")) {
                        // Dictionaries whose name starts with "DB" open the list window, whose
                        // pick returns through onItemChoose. Any other dictionary gets a simple
                        // choose dialog preselected at the current id's position.
                        chooseItem(new ChooseItems(lookupResponse.getData()), "Wybierz wartość", "", dictionary, v.asInteger(), 0x386, true, -1, -1);
                    } else {
                        //otherwise simple choose dialog
                        executeDialog(12,
                                getDialogInputChooseArgs("Wybierz wartość",
                                        Utils.ListToStringArray(lookupResponse.getData()),
                                        Utils.GetPositionById(lookupResponse.getData(), v.asInteger()),
                                        new ParcelableOnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // which indexes the same lookup data that supplied
                                                // the dialog labels, so get(which) yields the
                                                // matching id and text, stored with type code 2.
                                                filterValue.setValue(lookupResponse.getData().get(which).getId(), 2);
                                                filterValue.setDisplayValue(lookupResponse.getData().get(which).getValue());
                                                filterValue.setActive(true);
                                                acFilterValues.notifyDataSetChanged();
                                            }
                                        }
                                ));
                    }
                } else {
                    processResponseError(response);
                }
            }
    }

    // callback for external choose obtained value from a list
    @Override
    protected void onItemChoose(String field, String dictionary, ChooseItem item, int sourceRecordId, int sourceTableId) {
        // Writes the chosen item's id, with type code 2, and its name into the criterion at the
        // pending index, using the same bounds check as the other callbacks.
        super.onItemChoose(field, dictionary, item, sourceRecordId, sourceTableId);
        if ((tmpFilterValueIndex >= 0) && (tmpFilterValueIndex < filterValues.getItems().size())) {
            FilterValue filterValue = filterValues.getItems().get(tmpFilterValueIndex);
            int index = item.getId();
            filterValue.setValue(index, 2);
            filterValue.setDisplayValue(item.getName());
            filterValue.setActive(true);
            acFilterValues.notifyDataSetChanged();
        }
    }  //onItemChoose

    /**
     * The menu ids added here, 7, 34, 35 and 36, are the ones onExtrasClick switches on. The add
     * and info entries always appear; the default-settings entries appear only with a positive
     * actionId.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The empty menu resource is inflated first, and the fixed actions and entries below are
        // then added to it in code.
        getMenuInflater().inflate(R.menu.empty, menu);
        addActions(false, true, false, false, false, menu);
        MenuItem item;
        item = menu.add(0, 7, 5, "Dodaj filtr");
        item.setIcon(IcoHelper.getIcoResId(942));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        //Wyświetlanie informacji o kryteriach
        item = menu.add(0, 34, 15, "Wyświetl aktywne kryteria");
        item.setIcon(IcoHelper.getIcoResId(263));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        //Zapis ustawień domyslnych
        if (actionId > 0) {
            // The order values 16 and 17 place these entries after the info entry, which uses 15.
            item = menu.add(0, 35, 16, "Zapisz jako domyślne");
            item.setIcon(IcoHelper.getIcoResId(226));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            //Czyszczenie ustawien domyslnych
            item = menu.add(0, 36, 17, "Wyczyść zapisane ustawienia");
            item.setIcon(IcoHelper.getIcoResId(109));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        return true;
    }

    /**
     * Routes the added menu ids to their actions and passes any other id to the base class. Unless
     * the base class says otherwise, the click counts as handled.
     */
    @Override
    public boolean onExtrasClick(int menuId, int id) {
        boolean result = true;
        switch (menuId) {
            case 7:
                showAddFilterChooser();
                break;
            case 35:
                // Saves the current criteria as JSON under actionId, then confirms through
                // onOkClick. Saving therefore also returns the criteria to the caller and closes
                // the activity.
                FilterValuesCache.put(actionId, filterValues.toJSONArray());
                //Zatwierdz zapis i powrot do okna glownego
                onOkClick();
                break;
            case 36:
                // Clearing removes only the stored defaults for this actionId. The criteria on
                // screen and the open activity stay as they are.
                FilterValuesCache.clear(actionId);
                break;
            case 34:
                showInfo();
                break;
            default:
                result = super.onExtrasClick(menuId, id);
        }
        return result;
    }

    /**
     * Shows an alert listing the active criteria, one per line, as the field caption, the
     * condition text and the display value. The heading is marked when defaults are stored for
     * this actionId.
     */
    private void showInfo() {
        StringBuilder sb = new StringBuilder();

        String s = "";
        // The saved marker depends only on a cache entry existing for this actionId, not on
        // whether it matches the criteria now on screen.
        if (actionId > 0)
        {
         JSONArray tmp = FilterValuesCache.get(actionId);
         if (tmp != null)  s=" (zapisane)";
        }


        // The suffix s is empty unless a saved entry was found, in which case it is added to the
        // heading.
        sb.append("Aktywne kryteria filtrowania"+s+":" + Const.Str.CRLF2);
        for (FilterValue filterValue : filterValues.getItems()) {
            if (filterValue.getActive()) {
                // Criteria whose field key is not found in filterItems are left out of the
                // summary.
                FilterItem filterItem = filterItems.getItems().get(filterValue.getFieldKey());
                if (filterItem != null) {
                    sb.append(filterItem.getCaption());
                    sb.append(" ");
                    // The condition code is used directly as an index into the CONDITION label
                    // array.
                    sb.append(Const.FilterCondition.CONDITION[filterValue.getCondition()]);
                    sb.append(" ");
                    // A placeholder text is shown when the criterion has no display value, as for
                    // conditions added without a value.
                    String displayValue = "*brak wartości*";
                    if (!Utils.isEmpty(filterValue.getDisplayValue())) {
                        displayValue = filterValue.getDisplayValue();
                    }
                    sb.append(displayValue);
                    sb.append(Const.Str.CRLF);
                }
            }
        }
        // Shows the summary text in an alert dialog, passing dialog id 1 to executeDialog.
        executeDialog(1, getDialogAlertArgs(sb.toString()));
    }

}  //class
