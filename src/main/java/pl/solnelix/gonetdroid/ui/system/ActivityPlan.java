/*
 * Detail screen for a plan. Context actions open four linked lists, filtered in
 * onGetListFilterValues to this plan's record id. Archive and freeze actions are offered in pairs,
 * with only the member that fits the current ARC or ZAMROZONY value shown. Freezing and unfreezing
 * confirm first and then save only ZAMROZONY. While editing, each of numerator, denominator and
 * premium can be an indicator id or a non-zero number, never both, and onValidateLocal checks that
 * the combination is complete before the base validation runs.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.content.DialogInterface;
import android.content.Intent;

import java.util.HashMap;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.entities.FilterValue;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;

public class ActivityPlan extends ActivityItem {
	
	private static final String ARC = "arc";
	private static final String IDNAZWY = "idnazwy";
	private static final String IDOKRESU = "idokresu";
	private static final String IDOPERATORA = "idoperatora";
	private static final String IDGRUPY = "idgrupy";
	private static final String OPERATORZY = "operatorzy";
	private static final String IDTYPU = "idtypu";
	private static final String ZAMROZONY = "zamrozony";
	private static final String OPIS = "opis";
	private static final String IDWSKAZNIKAL = "idwskaznikal";
	private static final String LICZNIK = "licznik";
	private static final String IDWSKAZNIKAM = "idwskaznikam";
	private static final String MIANOWNIK = "mianownik";
	private static final String IDWSKAZNIKAP = "idwskaznikap";
	private static final String PREMIA = "premia";
	private static final String IDMNOZNIKA = "idmnoznika";
	private static final String IDJM = "idjm";
	private static final String CEL = "cel";
	private static final String MINLP = "minlp";
	
	/**
	 * Three tables share the "idplanu" column name but keep separate constants; the weights table
	 * links through "idplanuhead" instead.
	 */
	private static final String PLANY_KONTRAHENCI_IDPLANU = "idplanu";
	private static final String PLANY_TOWARY_IDPLANU = "idplanu";
	private static final String PLANY_POZYCJE_IDPLANU = "idplanu";
	private static final String PLANY_WAGI_IDPLANUHEAD = "idplanuhead";
	
	@Override
	protected String[] getRequiredFields() {
		// ARC and ZAMROZONY are included because onGetContextDetailActions reads them to choose
		// which actions to show.
		return new String[]{ IDNAZWY, IDOKRESU, IDOPERATORA, IDGRUPY, OPERATORZY, IDTYPU, ZAMROZONY, OPIS, IDWSKAZNIKAL, LICZNIK, IDWSKAZNIKAM, MIANOWNIK, IDWSKAZNIKAP, PREMIA, IDMNOZNIKA, IDJM, CEL, MINLP, ARC };
	}
	
	@Override
	protected void onGetContextDetailActions() {
		super.onGetContextDetailActions();	
		// Ids 178, 180, 182 and 184 are handled in onExtrasClick, where each one opens a linked
		// list.
		addContextAction(178, "Warunki / mnożniki ...", "Wyświetl dodatkowe warunki / mnożniki powiązane z tym planem", 520, ContextAction.EXTRA, false, false, true);	
		addContextAction(180, "Kontrahenci ...", "Wyświetl kontrahentów powiązanych z tym planem", 800, ContextAction.EXTRA, false, false, true);	
		addContextAction(182, "Towary ...", "Wyświetl towary powiązane z tym planem", 801, ContextAction.EXTRA, false, false, true);	
		addContextAction(184, "Realizacja (L/M/P) ...", "Wyświetl pozycje realizujące plane", 802, ContextAction.EXTRA, false, false, true);
			
		// Delete is offered only with the plan-deletion right.
		addContextAction(102, "Usuń", "Usuń plan", 109, ContextAction.MORE, false, false, true, Const.Rights.UPR_PLANY_USUWANIE);
		
		// Exactly one of 103/104 is added: with arc false the user sees "Do archiwum", with arc
		// true "Z archiwum".
		if (!getValueBoolean(ARC)) addContextAction(103, "Do archiwum", "Przenieś do archiwum", 642, ContextAction.MORE, false, false, true);
		if (getValueBoolean(ARC)) addContextAction(104, "Z archiwum", "Usuń z archiwum", 602, ContextAction.MORE, false, false, true);
		
		// Exactly one of 185/186 is added, chosen by the current ZAMROZONY value, and both ids
		// lead to the confirmation methods below.
		if (!getValueBoolean(ZAMROZONY)) addContextAction(185, "Zamróż (blokada przeliczania)", "Zamróż plan", 382, ContextAction.MORE, false, false, true);
		if (getValueBoolean(ZAMROZONY)) addContextAction(186, "Odmróż (włączone przeliczanie)", "Odmróż plan", 374, ContextAction.MORE, false, false, true);
	}
	
	@Override
	public boolean onExtrasClick(int menuId, int id) {
		// The base class handles its own ids first, so only the ids it declines reach this switch.
		if (super.onExtrasClick(menuId, id)) return true; 
		switch (menuId) {
			// Each list starts from an empty Action for its table; the plan filter is applied
			// later through onGetListFilterValues.
			case 180: startListActivity(Action.getEmpty(Const.TableId.T_PLANY_KONTRAHENCI, 3), 0, true, menuId); break;
			case 182: startListActivity(Action.getEmpty(Const.TableId.T_PLANY_TOWARY, 3), 0, true, menuId); break;
			case 178: startListActivity(Action.getEmpty(Const.TableId.T_PLANY_WAGI, 3), 0, true, menuId); break;
			case 184: startListActivity(Action.getEmpty(Const.TableId.T_PLANY_POZYCJE, 3), 0, true, menuId); break;
			case 185: zamroz(); break;
			case 186: odmroz(); break;
			default: return false;
		}
		return true;
	}
	
	protected void zamroz() {
		executeDialog(4, getDialogQuestionArgs("Czy na pewno chcesz zamrozić plan (zablokować jego przeliczanie) ?",
						new ParcelableOnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									// Only ZAMROZONY goes into the map, so this save carries just
									// the frozen flag, set to true.
									HashMap<String, Object> values = new HashMap<String, Object>(1); values.put(ZAMROZONY, true);									
									saveData(Const.ActivityItemModes.EDIT, getData(values));
								}
							}
						}
		));
	}
	
	protected void odmroz() {
		executeDialog(4, getDialogQuestionArgs("Czy na pewno chcesz odmrozić plan (odblokować jego przeliczanie) ?",
						new ParcelableOnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									// Mirror of zamroz, with the flag set to false.
									HashMap<String, Object> values = new HashMap<String, Object>(1); values.put(ZAMROZONY, false);									
									saveData(Const.ActivityItemModes.EDIT, getData(values));
								}
							}
						}
		));
	}
	
	@Override
	protected FilterValues onGetListFilterValues(int tableId, int activityListMode, String startFilter, FilterValues filterValues, Intent fromIntent, int menuId) {
		// For the four linked tables in LIST mode, any incoming filters are cleared and replaced
		// by one filter on that table's plan column, using this record's id and the display value
		// of IDNAZWY. Any other table or mode falls back to the base class.
		if (tableId == Const.TableId.T_PLANY_POZYCJE && activityListMode == Const.ActivityListModes.LIST) {
			filterValues.clear();	
			filterValues.getItems().add(new FilterValue(PLANY_POZYCJE_IDPLANU, 1, Value.getValue(getRecordId(), 2), getDisplayValue(IDNAZWY), true, true));
		} else if (tableId == Const.TableId.T_PLANY_KONTRAHENCI && activityListMode == Const.ActivityListModes.LIST) {
			filterValues.clear();	
			filterValues.getItems().add(new FilterValue(PLANY_KONTRAHENCI_IDPLANU, 1, Value.getValue(getRecordId(), 2), getDisplayValue(IDNAZWY), true, true));		
		} else if (tableId == Const.TableId.T_PLANY_TOWARY && activityListMode == Const.ActivityListModes.LIST) {
			filterValues.clear();	
			filterValues.getItems().add(new FilterValue(PLANY_TOWARY_IDPLANU, 1, Value.getValue(getRecordId(), 2), getDisplayValue(IDNAZWY), true, true));
		} else if (tableId == Const.TableId.T_PLANY_WAGI && activityListMode == Const.ActivityListModes.LIST) {
			filterValues.clear();	
			filterValues.getItems().add(new FilterValue(PLANY_WAGI_IDPLANUHEAD, 1, Value.getValue(getRecordId(), 2), getDisplayValue(IDNAZWY), true, true));
		} else filterValues = super.onGetListFilterValues(tableId, activityListMode, startFilter, filterValues, fromIntent, menuId);
		return filterValues;
	}
	
	@Override
	protected int onGetIco(MetadataItem item, int ico) {
		// Fields without an entry here go to the base class with the incoming ico.
		if (item.is(IDNAZWY)) ico = 798;
		else if (item.is(IDOKRESU)) ico = 627;
		else if (item.is(IDOPERATORA)) ico = 666;
		else if (item.is(IDGRUPY)) ico = 399;
		else if (item.is(OPERATORZY)) ico = 674;
		else if (item.is(ZAMROZONY)) ico = 382;
		else if (item.is(IDWSKAZNIKAL)) ico = 62;
		else if (item.is(IDWSKAZNIKAM)) ico = 63;
		else if (item.is(IDWSKAZNIKAP)) ico = 64;
		else if (item.is(IDMNOZNIKA)) ico = 520;
		else if (item.is(MINLP)) ico = 516;
		else if (item.is(PREMIA)) ico = 555;
		else if (item.is(CEL)) ico = 65;
		else ico = super.onGetIco(item, ico);
		return ico;
	}
	
	@Override
	protected void onGetMetadataItems() {
		super.onGetMetadataItems();
		// The frozen flag is hidden when adding a new plan.
		if (getMode() == Const.ActivityItemModes.ADD) getItem(ZAMROZONY).setShowing(false);
		
		// A frozen plan opened for editing has its group, description and unit controls disabled.
		if (getMode() == Const.ActivityItemModes.EDIT && getValueBoolean(ZAMROZONY))
			itemController.disableControls(false, IDGRUPY, OPIS, IDJM);
	}
	
	@Override
	protected void onAfterSetValue(MetadataItem item) {
		super.onAfterSetValue(item);
		// In view mode no field is cleared.
		if (getMode() != Const.ActivityItemModes.VIEW) {
			// Each pair excludes the other: picking an L indicator clears LICZNIK, and typing
			// LICZNIK 5 clears IDWSKAZNIKAL. A value of 0 clears nothing.
			if (item.is(IDWSKAZNIKAL) && !isEmpty(IDWSKAZNIKAL)) setValueEmpty(LICZNIK);
			if (item.is(IDWSKAZNIKAM) && !isEmpty(IDWSKAZNIKAM)) setValueEmpty(MIANOWNIK);
			if (item.is(IDWSKAZNIKAP) && !isEmpty(IDWSKAZNIKAP)) setValueEmpty(PREMIA);
			if (item.is(LICZNIK) && getValueDouble(LICZNIK) != 0) setValueEmpty(IDWSKAZNIKAL);
			if (item.is(MIANOWNIK) && getValueDouble(MIANOWNIK) != 0) setValueEmpty(IDWSKAZNIKAM);
			if (item.is(PREMIA) && getValueDouble(PREMIA) != 0) setValueEmpty(IDWSKAZNIKAP);
		}	
	}
	
	@Override
	protected boolean onBeforeChooseValue(MetadataItem item) {
		// Read-only numerator, denominator and premium fields refuse the value chooser.
		if (item.is(LICZNIK, MIANOWNIK, PREMIA) && item.getReadOnly()) return false;
		return super.onBeforeChooseValue(item);
	}
	
	@Override
	protected boolean onValidateLocal() {
		// The rules are checked in order and stop at the first failure. For example, LICZNIK 5
		// with no denominator indicator and MIANOWNIK 0 reports an error on IDWSKAZNIKAM.
		if ((!isEmpty(IDWSKAZNIKAL) || getValueDouble(LICZNIK) != 0) && isEmpty(IDWSKAZNIKAM) && getValueDouble(MIANOWNIK) == 0)
			showError(IDWSKAZNIKAM, "Nieprawidłowa konfiguracja realizacji - jeśli określono licznik, trzeba też określić mianownik", "");
		else if ((!isEmpty(IDWSKAZNIKAM) || getValueDouble(MIANOWNIK) != 0) && isEmpty(IDWSKAZNIKAL) && getValueDouble(LICZNIK) == 0)
			showError(IDWSKAZNIKAL, "Nieprawidłowa konfiguracja realizacji - jeśli określono mianownik, trzeba też określić licznik", "");  
		else if (isEmpty(IDWSKAZNIKAL) && getValueDouble(LICZNIK) == 0 && isEmpty(IDWSKAZNIKAM) && getValueDouble(MIANOWNIK) == 0 && isEmpty(IDWSKAZNIKAP) && getValueDouble(PREMIA) == 0)
			showError(IDWSKAZNIKAL, "Nieprawidłowa konfiguracja - musi być określona część dotycząca realizacji lub premii (lub obie części)", "");
		else if (getValueInteger(IDWSKAZNIKAL) == getValueInteger(IDWSKAZNIKAM) && !isEmpty(IDWSKAZNIKAL))
			showError(IDWSKAZNIKAM, "Nieprawidłowa konfiguracja - licznik nie może być taki sam jak mianownik", "");
		else return super.onValidateLocal();
		// Reached after any showError, which marks the validation as failed.
		return false;
	}
}
