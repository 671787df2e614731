/*
 * Screen for one record with project fields (investment, type, manager, dates, progress, value,
 * groups), built on the generic item activity. It lists the field keys it needs, picks an icon per
 * field and registers numbered context actions. onExtrasClick turns each action id into a list
 * screen or an add helper. For each child list, onGetListFilterValues narrows it to this record
 * and onGetListAddItemValues supplies the JSON defaults for new rows. In ADD mode, choosing an
 * investment sends a field request whose reply, handled in onResponse, fills the empty start and
 * end dates. The progress picker saves the record at once and puts the old values back if the save
 * fails.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.content.DialogInterface;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.ParamsCache;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.entities.DataSet;
import pl.solnelix.gonetdroid.entities.FilterValue;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestGetFields;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetFields;
import pl.solnelix.gonetdroid.responses.ResponseInteger;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;

public class ActivityEtap extends ActivityItem
{
	/**
	 * Field keys used with getItem, getValue and isEmpty below. ADRES, MIASTO, KODPOCZTOWY and
	 * WOJEWODZTWO are declared but are not in the required list.
	 */
	public final static String IDINWESTYCJA = "idinwestycja";
	private final static String IDTYP = "idtyp";
	public final static String IDMANAGERA = "idmanagera";
	private final static String IDPRIORYTET = "idpriorytet";
	private final static String IDSEGMENTU = "idsegmentu";
	private final static String DATASTART = "datastart";
	private final static String DATAKONIEC = "datakoniec";
	private final static String TERMINUKONCZENIA = "terminukonczenia";
	private final static String POSTEP = "postep";
	private static final String WARTOSC = "wartosc";
	private static final String UWAGI = "uwagi";
	private static final String OPERATORZY = "operatorzy";
	private static final String GRUPY = "grupy";
	public static final String ADRES = "adres";
	public static final String MIASTO = "miasto";
	public static final String KODPOCZTOWY = "kodpocztowy";
	public static final String WOJEWODZTWO = "wojewodztwo";

	@Override
	protected String[] getRequiredFields()
	{
		// Every key that this class reads or changes through getItem or getValue is in this list.
		return new String[] { IDINWESTYCJA, IDTYP, IDMANAGERA, IDPRIORYTET, IDSEGMENTU, DATASTART, DATAKONIEC, TERMINUKONCZENIA, POSTEP, WARTOSC, UWAGI, OPERATORZY, GRUPY };
	}
	
	@Override
	protected int onGetIco(MetadataItem item, int ico)
	{

		// Each line can replace the icon chosen so far, so a later match wins. If no key matches,
		// the incoming ico is returned unchanged.
		ico = item.is(IDMANAGERA) ? 666 : ico;
		ico = item.is(IDPRIORYTET) ? 201 : ico;
		ico = item.is(POSTEP) ? 520 : ico;
		ico = item.is(WARTOSC) ? 860 : ico;
		ico = item.is(IDSEGMENTU) ? 586 : ico;

		// Checks the key with equals rather than item.is, and gives OPERATORZY and GRUPY the same
		// icon.
		ico = item.getKey().equals(OPERATORZY) || item.getKey().equals(GRUPY) ? 674 : ico;

		return ico;
	}

	@Override
	protected void onGetContextDetailActions()
	{
		// The base actions are registered first, and the ones below are added after them.
		super.onGetContextDetailActions();
		
		//menu: dodaj
		addContextAction(107, "Wyślij e-mail ...", "", 977, ContextAction.ADD, false, true, true, Const.Rights.UPR_KORESPONDENCJA_DODAWANIE);
		addContextAction(108, "Dodaj korespondencję ...", "", 362, ContextAction.ADD, false, true, true, Const.Rights.UPR_KORESPONDENCJA_DODAWANIE);
		addContextAction(109, "Dodaj zadanie ...", "", 156, ContextAction.ADD, false, true, true, Const.Rights.UPR_ZADANIA_DODAWANIE);
		addContextAction(126, "Dodaj rezerwację ...", "", 956, ContextAction.ADD, false, true, true, Const.Rights.UPR_ZASOBY_DODAWANIE_REZERWACJI, 13);
		addContextAction(131, "Dodaj zamówienie ...", "", 425, ContextAction.ADD, false, true, true, Const.Rights.UPR_ZAMOWIENIA_DODAWANIE, 14);
		addContextAction(132, "Zamówienia / oferty ...", "Wyświetl zamówienia / oferty dla tego etapu ...", 424, ContextAction.EXTRA, false, true, true, Const.Rights.UPR_ZAMOWIENIA_REJESTR, 14);
		addContextAction(133, "Pozycje zamówień ...", "Wyświetl pozycje zamówień / ofert dla tego etapu ...", 417, ContextAction.MORE, false, true, true, Const.Rights.UPR_ZAMOWIENIA_SZCZEGOLY_REJESTR, 14);
		addContextAction(130, "Pozycje faktur ...", "Wyświetl pozycje faktur dla tego etapu ...", 545, ContextAction.MORE, false, true, true, null, 15);

		//menu: więcej
		addContextAction(102, "Usuń", "Usuń etap", 109, ContextAction.MORE, false, false, true, Const.Rights.UPR_PROJEKTY_USUWANIE_ETAPOW);

		//menu: powiązane
		addContextAction(112, "Korespondencja ...", "Wyświetl korespondencję z tym etapem ...", 361, ContextAction.EXTRA, false, true, true);
		addContextAction(113, "Zadania ...", "Wyświetl zadania związane z tym etapem ...", 155, ContextAction.EXTRA, false, true, true);
		addContextAction(114, "Załączniki ...", "Wyświetl załączniki związane z tym etapem ...", 543, ContextAction.EXTRA, false, true, true);
		addContextAction(125, "Rezerwacje ...", "Wyświetl rezerwacje zasobów związane z tym etapem ...", 955, ContextAction.EXTRA, false, true, true, Const.Rights.UPR_ZASOBY_DOSTEP_DO_REJESTROW, 13);
		addContextAction(127, "Sprzedaż ...", "Wyświetl dokumenty sprzedaży dla tego etapu ...", 5, ContextAction.EXTRA, false, true, true, Const.Rights.UPR_FAKTURY_DOSTEP_DO_REJESTRU_FAKTUR, 15);
		addContextAction(138, "Zakupy ...", "Wyświetl dokumenty zakupu dla tego etapu ...", 5, ContextAction.EXTRA, false, true, true, Const.Rights.UPR_FAKTURY_DOSTEP_DO_REJESTRU_FAKTUR, 15);
		
		addContextAction(117, "Dodaj załącznik", "Dodaj nowy załącznik związany z tym etapem ...", 965, ContextAction.ADD, true, true, false);
		addContextAction(115, "Wiadomości ...", "Wyświetl wiadomości wewnętrzne związane z tym etapem ...", 949, ContextAction.EXTRA, false, true, true);
		addContextAction(116, "Dodaj wiadomość ...", "Dodaj wiadomość wewnętrzną związaną z tym etapem ...", 950, ContextAction.ADD, false, true, true);

		//menu: dodatkowe
		if (getMode() == Const.ActivityItemModes.VIEW)
		{
			// Added only in VIEW mode, because ustawPostep saves the record straight away instead
			// of waiting for a later save.
			addContextAction(139, "Ustaw postęp ...", "Ustaw postęp etapu ...", 520, ContextAction.EXTRA, false, false, true);
		}
	}

	@Override
	protected void onGetMetadataItems()
	{
		// The base class builds the items first; getItem here changes their visibility and
		// read-only state afterwards.
		super.onGetMetadataItems();

		// The value field is shown only to users who hold the project value access right.
		getItem(WARTOSC).setVisible(hasRight(Const.Rights.UPR_PROJEKTY_DOSTEP_DO_WARTOSCI_PROJEKTU_ETAPU));

		//ukrywanie pola grupy
		if (!ParamsCache.getValue("C_KNF_INWES_WIAZANIE_GRUP_DO_ETAPU").asBoolean())
		{
			if (isEmpty(GRUPY))
				getItem(GRUPY).setVisible(false);	//jeśli puste, ukryj
			else
				getItem(GRUPY).setReadOnly(true);	//jeśli nie puste, ustaw je jako tylko do odczytu
		}
	}

	@Override
	protected boolean onBeforeAddValue(MetadataItem item)
	{

		// Adds nothing to the base behaviour.
		return super.onBeforeAddValue(item);
	}

	@Override
	public boolean onExtrasClick(int menuId, int id)
	{
		// The base class gets the first chance, so an id it handles never reaches the switch
		// below.
		if (super.onExtrasClick(menuId, id))
		{
			return true;
		}
		else
		{
			switch (menuId)
			{
				case 107:
					// The record id is passed as an argument so the new e-mail is linked to this
					// record.
					wyslijEmail("", "", null, null, -1, 0, -1, -1, -1, getRecordId(), null, 1);
					return true;

				case 108:
					dodajKorespondencje(-1, 0, "", "", -1, -1, -1, -1, -1, 0, -1, -1, getRecordId(), 0);
					return true;

				case 109:
					dodajZadanie("", "", -1, -1, -1, getRecordId(), 0);
					return true;

				case 125:
					// For list actions, the menuId passed here is the one onGetListFilterValues
					// uses to choose the filters.
					Action rezerwacje = Action.getEmpty(Const.TableId.T_ZASOBYREZERWACJE, 3);
					startListActivity(rezerwacje, 0, true, menuId);
					return true;

				case 126:
					dodajRezerwacje(-1, -1, -1, getRecordId(), 0);
					return true;
					
				case 127:
				// Both ids open the same table. They differ only in the idtypu filter that
				// onGetListFilterValues adds for each of them.
				case 138:
					startListActivity(Action.getEmpty(Const.TableId.T_FAKHEAD, 3), 0, true, menuId);
					return true;
					
				case 130:
					startListActivity(Action.getEmpty(Const.TableId.T_FAKDETAIL, 3), 0, true, menuId);
					return true;
					
				case 131:
					dodajZamowienie(-1, -1, getRecordId(), 1);
					return true;
					
				case 132:
					startListActivity(Action.getEmpty(Const.TableId.T_ZAMHEAD, 3), 0, true, menuId);
					return true;
					
				case 133:
					startListActivity(Action.getEmpty(Const.TableId.T_ZAMDETAIL, 3), 0, true, menuId);
					return true;

				case 139: //ustawienie postępu
					executeDialog(12, getDialogInputChooseArgs("Ustaw postęp", new String[] { "0 %", "10 %", "20 %", "30 %", "40 %", "50 %", "60 %", "70 %", "80 %", "90 %", "100 %" }, -1, new ParcelableOnClickListener()
					{
						@Override
						public void onSetValue(DialogInterface dialog, Object value, int which)
						{
							// The chosen index maps to a percentage: "70 %" is index 7, so 7 * 10
							// = 70 is saved.
							ustawPostep(which * 10);
						}
					}));
					return true;

				case 102:
					usun();
					return true;

				case 112:
					startListActivity(Action.getEmpty(Const.TableId.T_KORESPONDENCJADZIENNIK_OK, 3), 1, true, menuId);
					return true;

				case 113:
					startListActivity(Action.getEmpty(Const.TableId.T_ZADANIA, 3), 0, true, menuId);
					return true;

				case 114:
					// Unlike the other lists, this one is given this record's table id as an extra
					// argument.
					startListActivity(Action.getEmpty(Const.TableId.T_ZALACZNIKI, 3), 0, true, menuId, Const.TableId.T_INWESTYCJAETAP);
					return true;

				case 115:
					startListActivity(Action.getEmpty(Const.TableId.T_WIADOMOSCHEAD_OK, 3), 0, true, menuId);
					return true;

				case 116:
					// The message is pre-addressed to one recipient only, the value of IDMANAGERA.
					dodajWiadomosc("", "", new Integer[]{ getValueInteger(IDMANAGERA) }, getTableId(), getRecordId(), 0);
					return true;

				case 117:
					// dodajZalacznik runs inside the callback, so getRecordId is read only after
					// getNewRecordId has run it.
					getNewRecordId(new Runnable()
					{
						@Override
						public void run()
						{
							dodajZalacznik(getTableId(), getRecordId(), 0);
						}
					});
					return true;
			}
		}

		return false;
	}

	private String getDisplayName()
	{
		// Builds the caption from the display values of the investment and the type, for example
		// "A" and "B" give "A > B". It returns null if either field is empty, and the caption is
		// used as the subtitle and as the label of the record filters.
		if (!isEmpty(IDINWESTYCJA) && !isEmpty(IDTYP))
			return getDisplayValue(IDINWESTYCJA) + " > " + getDisplayValue(IDTYP);
		else
			return null;
	}

	@Override
	protected String getSubtitle()
	{
		return getDisplayName();
	}

	@Override
	protected FilterValues onGetListFilterValues(int tableId, int mode, String updateId, FilterValues filters, Intent data, int menuId)
	{
		// Each branch handles only LIST mode: it clears the current filters and adds a fixed
		// filter on this record's id. Other tables or modes are passed to the base class.
		if (tableId == Const.TableId.T_KORESPONDENCJADZIENNIK_OK && mode == Const.ActivityListModes.LIST)
		{
			filters.clear("arc");
			filters.getItems().add(new FilterValue("idetapu", 1, Value.getValue(getRecordId(), 2), getDisplayName(), true, true));
		}
		else if (tableId == Const.TableId.T_ZADANIA && mode == Const.ActivityListModes.LIST)
		{
			filters.clear("arc");
			filters.getItems().add(new FilterValue("idetapu", 1, Value.getValue(getRecordId(), 2), getDisplayName(), true, true));
		}
		else if (tableId == Const.TableId.T_ZAMHEAD && mode == Const.ActivityListModes.LIST)
		{
			filters.clear("arc");
			filters.getItems().add(new FilterValue("idetapu", 1, Value.getValue(getRecordId(), 2), getDisplayName(), true, true));
		}
		else if (tableId == Const.TableId.T_ZAMDETAIL && mode == Const.ActivityListModes.LIST)
		{
			filters.clear("arc");
			filters.getItems().add(new FilterValue("idetapu", 1, Value.getValue(getRecordId(), 2), getDisplayName(), true, true));
		}
		else if (tableId == Const.TableId.T_ZASOBYREZERWACJE && mode == Const.ActivityListModes.LIST)
		{
			filters.clear("arc");
			filters.getItems().add(new FilterValue("idetapu", 1, Value.getValue(getRecordId(), 2), getDisplayName(), true, true));
		}
		else if (tableId == Const.TableId.T_FAKHEAD && mode == Const.ActivityListModes.LIST)
		{
			// Invoice headers are limited to documents that are not cancelled and belong to this
			// record. Menu 127 adds idtypu 2 ("Sprzedaż") and menu 138 adds idtypu 1 ("Zakup").
			// Any other menuId gets no type filter.
			filters.clear("");
			filters.getItems().add(new FilterValue("anulowany", 1, Value.getValue(false, 3), "nie", true, false));
			filters.getItems().add(new FilterValue("idetapu", 1, Value.getValue(getRecordId(), 2), getDisplayName(), true, true));

			if (menuId == 127)
			{
				filters.getItems().add(new FilterValue("idtypu", 1, Value.getValue(2, 2), "Sprzedaż", true, false));
			}

			if (menuId == 138)
			{
				filters.getItems().add(new FilterValue("idtypu", 1, Value.getValue(1, 2), "Zakup", true, false));
			}
		}
		else if (tableId == Const.TableId.T_FAKDETAIL && mode == Const.ActivityListModes.LIST)
		{
			filters.clear("");
			// Invoice lines are always limited to idtypu 2, whichever action opened the list.
			filters.getItems().add(new FilterValue("idtypu", 1, Value.getValue(2, 2), "Sprzedaż", true, false));
			filters.getItems().add(new FilterValue("anulowany", 1, Value.getValue(false, 3), "nie", true, false));
			filters.getItems().add(new FilterValue("idetapu", 1, Value.getValue(getRecordId(), 2), getDisplayName(), true, true));
		}
		else if (tableId == Const.TableId.T_WIADOMOSCHEAD_OK && mode == Const.ActivityListModes.LIST)
		{
			filters.clear("arc");
			// Messages are linked by the object id plus the table id, not by idetapu.
			filters.getItems().add(new FilterValue("idobiektu", 1, Value.getValue(getRecordId(), 2), getDisplayName(), true, true));
			filters.getItems().add(new FilterValue("idtabeli", 1, Value.getValue(getTableId(), 2), "Etapy projektu", true, true));
		}
		else if (tableId == Const.TableId.T_ZALACZNIKI && mode == Const.ActivityListModes.LIST)
		{
			filters.clear();
			filters.getItems().add(new FilterValue("idetapu", 1, Value.getValue(getRecordId(), 2), getDisplayName(), true, true));
		}
		else
		{
			filters = super.onGetListFilterValues(tableId, mode, updateId, filters, data, menuId);
		}

		return filters;
	}

	private void ustawPostep(final int value)
	{
		// The old progress and completion date are read before any change, so the failure branch
		// can restore them.
		final int postep = getValueInteger(POSTEP);
		final long terminukonczenia = getValueLong(TERMINUKONCZENIA);

		setValueInteger(POSTEP, value);

		// Reaching 100 % stamps today's date, but only when no completion date is set yet. An
		// existing date is kept.
		if (value == 100 && isEmpty(TERMINUKONCZENIA))
			setValueLong(TERMINUKONCZENIA, Utils.currentDate());

		// Saves in EDIT mode. The result arrives through the callback, not as a return value.
		saveData(Const.ActivityItemModes.EDIT, getData(3), new OnResponseCallback()
		{
			@Override
			public void onResponse(Response response)
			{
				if (response.isOK())
				{
					// A successful response is cast to ResponseInteger, and its value is passed to
					// onAfterSaveItem.
					onAfterSaveItem(false, ((ResponseInteger)response).getValue());
				}
				else
				{
					// Both fields are restored, even when the date was not changed, so the screen
					// goes back to what it showed before the choice.
					setValueInteger(POSTEP, postep);
					setValueLong(TERMINUKONCZENIA, terminukonczenia);

					processResponseError(response);
				}
			}
		});
	}

	@Override
	protected String onGetListAddItemValues(int tableId) throws JSONException
	{
		// Gives the default values for a row added from a child list, for example {"idetapu": 42}
		// for record 42. Attachments get these defaults only outside VIEW mode; in VIEW mode they
		// fall through to the base class.
		if (tableId == Const.TableId.T_KORESPONDENCJADZIENNIK_OK)
			return new JSONObject().put("idetapu", getRecordId()).toString();
		else if (tableId == Const.TableId.T_ZADANIA)
			return new JSONObject().put("idetapu", getRecordId()).toString();
		else if (tableId == Const.TableId.T_ZASOBYREZERWACJE)
			return new JSONObject().put("idetapu", getRecordId()).toString();
		else if (tableId == Const.TableId.T_ZAMHEAD)
			return new JSONObject().put("idetapu", getRecordId()).toString();
		else if (tableId == Const.TableId.T_ZALACZNIKI && getMode() != Const.ActivityItemModes.VIEW)
			return new JSONObject().put("idrekordu", getRecordId()).put("idtabeli", getTableId()).put("typzalacznika", 0).put("baza", getTableId()).toString();
		else if (tableId == Const.TableId.T_WIADOMOSCHEAD_OK)
			return new JSONObject().put("idobiektu", getRecordId()).put("idtabeli", getTableId()).toString();
		else
			return super.onGetListAddItemValues(tableId);
	}

	@Override
	protected void onAfterSetValue(MetadataItem item)
	{
		super.onAfterSetValue(item);

		if (getMode() == Const.ActivityItemModes.ADD)
		{
			// In ADD mode, choosing an investment requests its start and end dates, but only if at
			// least one date field is still empty.
			if (item.is(IDINWESTYCJA) && !isEmpty(IDINWESTYCJA) && (isEmpty(DATASTART) || isEmpty(DATAKONIEC)))
			{
				RequestGetFields request = new RequestGetFields(Const.TableId.T_INWESTYCJA, getValueInteger(IDINWESTYCJA));
				// onResponse uses this task id to recognise the reply.
				request.setTaskId(Const.Tasks.POBIERZ_DANE_PROJEKTU);
				request.setCancellable(true);
				request.add(DATASTART);
				request.add(DATAKONIEC);
				executeRequest(request);
			}
		}

		if (getMode() != Const.ActivityItemModes.VIEW)
		{
			// Keeps start no later than end. For example, start 20 and end 10 sets end to 20,
			// unless the end field is read-only. Adding 0 leaves the value unchanged.
			if (item.is(DATASTART) && getValueLong(DATASTART) > getValueLong(DATAKONIEC) && !getItem(DATAKONIEC).getReadOnly())
			{
				setValueLong(DATAKONIEC, getValueLong(DATASTART) + 0);
			}

			// The mirror case: moving the end before the start pulls the start back to the end,
			// unless the start field is read-only.
			if (item.is(DATAKONIEC) && getValueLong(DATASTART) > getValueLong(DATAKONIEC) && !getItem(DATASTART).getReadOnly())
			{
				setValueLong(DATASTART, getValueLong(DATAKONIEC) - 0);
			}
		}
	}
	
	@Override
	public void onResponse(Response response)
	{
		super.onResponse(response);
		
		// Handles only replies that the base class left unprocessed and that carry the
		// project-data task id. All other replies are left to super.
		if (!response.isProcessed() && response.getRequest().getTaskId() == Const.Tasks.POBIERZ_DANE_PROJEKTU)
		{
			if (response.isOK())
			{
				ResponseGetFields responseFields = (ResponseGetFields)response;
				DataSet datasetFields = responseFields.getDataSet();
				
				// locate finds the row whose key matches, and the value is read from that row. A
				// date is written only if it is still empty, so a date entered while the request
				// was running is kept.
				if (datasetFields.locate("key", DATASTART) && isEmpty(DATASTART))
					setValueLong(DATASTART, datasetFields.getValue("value").asLong());
				if (datasetFields.locate("key", DATAKONIEC) && isEmpty(DATAKONIEC))
					setValueLong(DATAKONIEC, datasetFields.getValue("value").asLong());
			}
			else
				processResponseError(response);
		}
	}
}
