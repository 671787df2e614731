/*
 * Shows one invoice record as a read-only detail screen: there is no edit action, the subtitle is
 * the invoice number, and the number, document date and contractor are required fields.
 * onGetContextDetailActions registers five "add" actions and five list actions under fixed ids,
 * and onExtrasClick turns those same ids into calls once the base class has declined them. The add
 * actions pass along the invoice number, its contractor id or this record's table and record id.
 * The list actions open lists of contacts, correspondence, tasks, reservations and messages, and
 * onGetListFilterValues supplies the filters for exactly those five datasets in LIST mode.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.content.Intent;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.entities.FilterValue;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;

public class ActivityFaktura extends ActivityItem {
	@Override
	protected boolean hasEditAction() {
		return false;
	}
	/**
	 * Column names of the invoice record, used as keys for getValueString, getValueInteger and
	 * MetadataItem.is.
	 */
	public static final String NUMER = "numer";
	public static final String DATADOKUMENTU = "datadokumentu";
	public static final String IDKONTRAHENTA = "idkontrahenta";
	public static final String IDTOWARU = "towar";
	public static final String IDETAPU = "idetapu";
	public static final String NETTO = "netto";
	public static final String VAT = "vat";
	public static final String BRUTTO = "brutto";
	public static final String RABAT = "rabat";
	public static final String KOSZT = "koszt";
	public static final String ZYSK = "zysk";
	public static final String WPLATA = "wplata";
	public static final String POZOSTALO = "pozostalo";
	public static final String ROZLICZENIE = "rozliczenie";
	public static final String ANULOWANY = "anulowany";
	public static final String IDTYPU = "idtypu";
	@Override
	protected String getSubtitle() {
		return getValueString(NUMER);
	}
	@Override
	protected String[] getRequiredFields() {
		return new String[]{NUMER,DATADOKUMENTU,IDKONTRAHENTA};
	}
	
	@Override
	protected int onGetIco(MetadataItem mi, int ico) {
		if (!mi.is(IDTYPU)) {
			if (mi.is(NETTO,VAT,BRUTTO,RABAT,KOSZT,ZYSK,WPLATA,POZOSTALO))
				ico = 860;
			else
				ico = super.onGetIco(mi, ico);
		}
		else
			ico = 5;
		return ico;
	}

	@Override
	protected void onGetContextDetailActions() {
		// The base actions are registered before these. Each id added here needs a matching case
		// in onExtrasClick, or a tap on it returns false.
		super.onGetContextDetailActions();
		// ADD actions create a new linked item and EXTRA actions open a related list; 126 and 125
		// also pass a right and an extra argument of 13.
		addContextAction(107,"Wyślij e-mail ...","",977, ContextAction.ADD, false, true, true,Const.Rights.UPR_KORESPONDENCJA_DODAWANIE);
		addContextAction(108,"Dodaj korespondencję ...","",362, ContextAction.ADD, false, true, true,Const.Rights.UPR_KORESPONDENCJA_DODAWANIE);
		addContextAction(109,"Dodaj zadanie ...","",156,ContextAction.ADD, false, true, true,Const.Rights.UPR_ZADANIA_DODAWANIE);
		addContextAction(126,"Dodaj rezerwację ...","",956,ContextAction.ADD, false, true, true,Const.Rights.UPR_ZASOBY_DODAWANIE_REZERWACJI,13);
		addContextAction(116,"Dodaj wiadomość ...","Dodaj wiadomość wewnętrzną związaną z tym dokumentem ...",950,ContextAction.ADD, false, true, true);
		addContextAction(119,"Osoby kontaktowe ...","Wyświetl osoby kontaktowe kontrahenta ...",414,ContextAction.EXTRA, false, true, true);
		addContextAction(112,"Korespondencja ...","Wyświetl korespondencję z kontrahentem ...",361,ContextAction.EXTRA, false, true, true);
		addContextAction(113,"Zadania ...","Wyświetl zadania związane z kontrahentem ...",155,ContextAction.EXTRA, false, true, true);
		addContextAction(125,"Rezerwacje ...","Wyświetl rezerwacje zasobów związane z kontrahentem ...",955,ContextAction.EXTRA, false, true, true,Const.Rights.UPR_ZASOBY_DOSTEP_DO_REJESTROW,13);
		addContextAction(115,"Wiadomości ...","Wyświetl wiadomości wewnętrzne związane z tym dokumentem ...",949,ContextAction.EXTRA, false, true, true);
	}
	@Override
	public boolean onExtrasClick(int idMenu, int recordId) {
		// The base class gets the first chance at every id. This switch runs only when the base
		// returns false, and an id it does not know resets the result to false, so the caller
		// still sees the tap as unhandled.
		boolean result = super.onExtrasClick(idMenu, recordId);
		if (!result) {
			result = true;
			switch (idMenu) {
				case 107:
					// The invoice number is the only document data passed; the remaining arguments
					// are left at -1, 0 or null.
					wyslijEmail(getValueString(NUMER), "", null, null, -1, 0, -1, -1, -1, -1, null, 0);
				break;
				case 108:
					// The correspondence is tied to the invoice's contractor through
					// IDKONTRAHENTA, with the invoice number as its text.
					dodajKorespondencje(-1, 0, getValueString(NUMER), "",getValueInteger(IDKONTRAHENTA), -1, -1, -1, -1, 0, -1, -1, -1, 0);
				break;
				case 109:
					dodajZadanie(getValueString(NUMER), "", getValueInteger(IDKONTRAHENTA), -1, 0);
				break;
				case 126:
					dodajRezerwacje(getValueInteger(IDKONTRAHENTA),-1, -1, -1, 0);
				break;
				case 116:
					// The message is linked to this record by table id and record id, the same
					// pair the messages list is later filtered on.
					dodajWiadomosc(getValueString(NUMER), "", null, getTableId(), getRecordId(), 0);
				break;
				case 119:
					// idMenu is passed on with the list request, so the tapped action identifies
					// the list that is opened.
					startListActivity(Action.getEmpty(Const.TableId.T_KONTAKTY, 3), 0, true, idMenu);
				break;
				case 112:
					startListActivity(Action.getEmpty(Const.TableId.T_KORESPONDENCJADZIENNIK_OK, 3), 0, true, idMenu);
				break;
				case 113:
					startListActivity(Action.getEmpty(Const.TableId.T_ZADANIA, 3), 0, true, idMenu);
				break;
				case 125:
					startListActivity(Action.getEmpty(Const.TableId.T_ZASOBYREZERWACJE, 3), 0, true, idMenu);
				break;
				case 115:
					startListActivity(Action.getEmpty(Const.TableId.T_WIADOMOSCHEAD_OK, 3), 0, true, idMenu);
				break;
				default:
					result = false;
			}
		}
		return result;
	}
	// Lists opened from this invoice are filtered by its contractor, messages by the invoice itself
	@Override
	protected FilterValues onGetListFilterValues(int dataset, int mode, String dataSetName, FilterValues ustawione, Intent intent, int actionType) {
		// Each branch first clears the preset "arc" filter and then adds a fixed filter, mutating
		// the given FilterValues and returning that same object. For example, opening tasks for an
		// invoice whose contractor id is 42 adds idkontrahenta = 42, labelled with the
		// contractor's display name. Other datasets, and any mode other than LIST, go to the base
		// class.
		if (dataset == Const.TableId.T_KONTAKTY && mode == Const.ActivityListModes.LIST) {
			ustawione.clear("arc");
			ustawione.getItems().add(new FilterValue(IDKONTRAHENTA,1,Value.getValue(getValueInteger(IDKONTRAHENTA), 2),getDisplayValue(IDKONTRAHENTA),true,true));
		}
		else if (dataset == Const.TableId.T_KORESPONDENCJADZIENNIK_OK && mode == Const.ActivityListModes.LIST) {
			ustawione.clear("arc");
			ustawione.getItems().add(new FilterValue(IDKONTRAHENTA,1,Value.getValue(getValueInteger(IDKONTRAHENTA), 2),getDisplayValue(IDKONTRAHENTA),true,true));
		}
		else if (dataset == Const.TableId.T_ZADANIA && mode == Const.ActivityListModes.LIST) {
			ustawione.clear("arc");
			ustawione.getItems().add(new FilterValue(IDKONTRAHENTA,1,Value.getValue(getValueInteger(IDKONTRAHENTA), 2),getDisplayValue(IDKONTRAHENTA),true,true));
		}
		else if (dataset == Const.TableId.T_ZASOBYREZERWACJE && mode == Const.ActivityListModes.LIST) {
			ustawione.clear("arc");
			ustawione.getItems().add(new FilterValue(IDKONTRAHENTA,1,Value.getValue(getValueInteger(IDKONTRAHENTA), 2),getDisplayValue(IDKONTRAHENTA),true,true));
		}
		else if (dataset == Const.TableId.T_WIADOMOSCHEAD_OK && mode == Const.ActivityListModes.LIST) {
			ustawione.clear("arc");
			// Messages need two filters: idobiektu holds this record id and idtabeli holds this
			// table id, labelled "Faktura". This matches the values passed when a message is added
			// from case 116.
			ustawione.getItems().add(new FilterValue("idobiektu",1,Value.getValue(getRecordId(), 2),getValueString(NUMER),true,true));
			ustawione.getItems().add(new FilterValue("idtabeli",1,Value.getValue(getTableId(), 2),"Faktura",true,true));
		}
		else
			ustawione = super.onGetListFilterValues(dataset, mode, dataSetName, ustawione, intent, actionType);
		return ustawione;
	}
}
