/*
 * Drives an ActivityItem screen for one record: it names the fields to load, adds context-menu
 * entries and handles them, and keeps IDKONTRAHENTA, IDINSTALACJI and IDPARENT in step, so that
 * changing one clears or fills the others. Field changes pass through onBeforeSetValue, which
 * empties dependent fields, and then onAfterSetValue, which sends RequestGetFields. Replies arrive
 * either in inline callbacks or, for the POBIERZ_DANE_TOWARU task, in onResponse. List screens
 * opened from here get filters and default values for new records, both built from this record's
 * id and fields.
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
import pl.solnelix.gonetdroid.ui.base.ActivityItem;

/**
 * Most overrides call the ActivityItem implementation first or fall back to it.
 * onBeforeChooseValue and onBeforeOptions skip it when they block IDPARENT.
 */
public class ActivityUrzadzenie extends ActivityItem {

	/**
	 * Field keys used as names in getRequiredFields, as keys for getValue and setValue calls, and
	 * as filter and JSON keys. The public ones are visible to other classes.
	 */
	public static final String IDINSTALACJI = "idinstalacji";
	public static final String IDTOWARU = "idtowaru";
	private static final String NAZWA = "nazwa";
	private static final String TRYBSERWISU = "trybserwisu";
	private static final String TERMINPRZEGLADU = "terminprzegladu";
	private static final String IDTYPU = "idtypu";
	private static final String IDPARENT = "idparent";
	private static final String DATAINSTALACJI = "datainstalacji";
	private static final String NRSERYJNY1 = "nrseryjny1";
	private static final String DATAURUCHOMIENIA = "datauruchomienia";
	private static final String NRSERYJNY2 = "nrseryjny2";
	private static final String DATAWAZNOSCI = "datawaznosci";
	private static final String IDSERWISANTA = "idserwisanta";
	private static final String TUV = "tuv";
	private static final String STATUS = "status";
	public static final String LICZNIK = "licznik";
	private static final String UWAGI = "uwagi";
	public static final String RODZAJURZADZENIA = "rodzajurzadzenia";
	public static final String DATAWYMIANY = "datawymiany";
	public static final String PODRZEDNE = "podrzedne";

	public static final String IDKONTRAHENTA = "idkontrahenta";

	public static final String OKRESPRZEGLADU = "okresprzegladu";
	private static final String ARC = "arc";
	/**
	 * Named menu ids for two list actions. The other entries use literal ids (102–117, 156, 157,
	 * 165), and every id must stay distinct because onExtrasClick switches on them.
	 */
	private static final int MENU_ZADANIATOWARY = 302;
	private static final int MENU_ZADANIAPRACE = 303;
	private static final String DODAJINSTALACJE = "dodajinstalacje";


	/**
	 * Keys read later through getValueBoolean, getValueInteger or getValueLong, such as ARC,
	 * LICZNIK and TERMINPRZEGLADU, appear in this list.
	 */
	@Override
	protected String[] getRequiredFields() {
		return new String[] {
				IDINSTALACJI,
				IDTOWARU,
				NAZWA,
				TRYBSERWISU,
				TERMINPRZEGLADU,
				IDTYPU,
				IDPARENT,
				DATAINSTALACJI,
				NRSERYJNY1,
				DATAURUCHOMIENIA,
				NRSERYJNY2,
				DATAWAZNOSCI,
				IDSERWISANTA,
				TUV,
				STATUS,
				LICZNIK,
				UWAGI,
				ARC,
				DODAJINSTALACJE,
				DATAWYMIANY
		};
	}

	/**
	 * Adds entries after the base class's own. The first argument is the id that onExtrasClick
	 * later receives as menuId, and some entries also pass a Const.Rights constant.
	 */
	@Override
	protected void onGetContextDetailActions() {
		super.onGetContextDetailActions();

		addContextAction(109, "Dodaj zadanie ...", "", 156, ContextAction.ADD, false, true, true, Const.Rights.UPR_ZADANIA_DODAWANIE);
		addContextAction(102, "Usuń", "Usuń urządzenie", 109, ContextAction.MORE, false, false, true, Const.Rights.UPR_SERWIS_URZADZENIA_USUWANIE);

		// Exactly one of 103 and 104 is added, depending on ARC: 103 when ARC is false, 104 when
		// it is true.
		if (!getValueBoolean(ARC))
			addContextAction(103, "Do archiwum", "Przenieś do archiwum", 642, ContextAction.MORE, false, false, true);
		if (getValueBoolean(ARC))
			addContextAction(104, "Z archiwum", "Usuń z archiwum", 602, ContextAction.MORE, false, false, true);
		addContextAction(113, "Zadania ...", "Wyświetl zadania związane z tym urządzeniem ...", 155, ContextAction.EXTRA, false, true, true);
		addContextAction(117, "Dodaj załącznik", "Dodaj nowy załącznik związany z tym urządzeniem ...", 965, ContextAction.ADD, false, true, false);
		addContextAction(115, "Wiadomości ...", "Wyświetl wiadomości wewnętrzne związane z tym urządzeniem ...", 949, ContextAction.EXTRA, false, true, true);
		addContextAction(116, "Dodaj wiadomość ...", "", 950, ContextAction.ADD, false, true, true);

		addContextAction(157, "Dodaj przegląd ...", "", 0x1c0, ContextAction.ADD, false, false, true, Const.Rights.UPR_SERWIS_PRZEGLADY_NOWA,16);
		addContextAction(156, "Przeglądy ...", "Wyświetl przeglądy związane z tą instalacją ...", 0x3e1, ContextAction.EXTRA, false, true, true, Const.Rights.UPR_SERWIS_PRZEGLADY_REJESTR,16);
		addContextAction(165, "Dodaj nowe dane urządzenia ...", "Przenieś do archiwum aktualne dane urządzenia i dodaj nowe ...", 935, ContextAction.ADD, false, false, true, Const.Rights.UPR_SERWIS_URZADZENIA_NOWE_DANE,16);
		addContextAction(114, "Załączniki ...", "Wyświetl załączniki związane z tym urządzeniem ...", 543, ContextAction.EXTRA, false, true, true);
		addContextAction(MENU_ZADANIATOWARY, "Towary ...", "", 66, ContextAction.EXTRA, false, true, true,Const.Rights.UPR_ZADANIATOWARY_REJESTR);
		addContextAction(MENU_ZADANIAPRACE, "Prace ...", "", 151, ContextAction.EXTRA, false, true, true, Const.Rights.UPR_ZADANIAPRACE_REJESTR_PRAC);
	}

	/**
	 * The base handler runs first, and if it reports the id as handled its true is returned at
	 * once. Otherwise the switch handles the ids registered above. An id that matches no case
	 * leaves result false, so the caller sees the click as not consumed.
	 */
	@Override
	public boolean onExtrasClick(int menuId, int id) {
		boolean result;
		// result takes super's answer, so when execution falls through to the switch it already
		// holds false.
		if (result = super.onExtrasClick(menuId, id)) {
			return result;
		}
		switch (menuId) {
			case 113:
				// The opened list gets its filters from onGetListFilterValues below, keyed by
				// table id. For example, T_ZADANIA in LIST mode is narrowed to idurzadzenia equal
				// to getRecordId().
				startListActivity(Action.getEmpty(Const.TableId.T_ZADANIA, 3), 0, true, menuId);
				result = true;
				break;

			case MENU_ZADANIATOWARY:
				startListActivity(Action.getEmpty(Const.TableId.T_ZADANIATOWARY, 3), 0, true, menuId);
				result = true;
				break;

			case MENU_ZADANIAPRACE:
				startListActivity(Action.getEmpty(Const.TableId.T_ZADANIAPRACE, 3), 0, true, menuId);
				result = true;
				break;

			case 117:
				// getRecordId is read inside run, not here, so the id is taken when getNewRecordId
				// invokes the callback.
				getNewRecordId(new Runnable() {
					@Override
					public void run() {
						dodajZalacznik(getTableId(), getRecordId(), 0);
					}
				});
				result = true;
				break;

			case 114:
				// Only the attachment list is given the extra T_URZADZENIA argument.
				startListActivity(Action.getEmpty(Const.TableId.T_ZALACZNIKI, 3), 0, true, menuId, Const.TableId.T_URZADZENIA);
				result = true;
				break;

			case 115:
				startListActivity(Action.getEmpty(Const.TableId.T_WIADOMOSCHEAD_OK, 3), 0, true, menuId);
				result = true;
				break;

			case 116:
				// NAZWA goes in as the first argument, and the table id and record id link the new
				// message to this record.
				dodajWiadomosc(getValueString(NAZWA), "", null, getTableId(), getRecordId(), 0);
				result = true;
				break;

			case 109:
				// Three parameters are passed as -1, while IDKONTRAHENTA, IDINSTALACJI and the
				// record id come from this screen.
				dodajZadanie("", "", getValueInteger(IDKONTRAHENTA), -1, -1, -1, getValueInteger(IDINSTALACJI), getRecordId(), 0);
				result = true;
				break;

			case 157:
				// The current LICZNIK is passed along. When an add on T_PRZEGLADY reports back,
				// onAfterAddEditItem re-reads TERMINPRZEGLADU and LICZNIK.
				dodajPrzeglad(getValueInteger(IDINSTALACJI), getRecordId(), getValueInteger(LICZNIK), 1);
				result = true;
				break;

			case 156:
				startListActivity(Action.getEmpty(Const.TableId.T_PRZEGLADY, 3), 0, true, menuId);
				result = true;
				break;

			case 165:
				// When this parameter is true, the user picks a date and time that defaults to
				// now, and dodajUrzadzenieDane runs only from the dialog's onSetValue. Otherwise
				// the current timestamp is used without asking. In both paths result becomes true
				// at once, before any dialog answer.
				if (ParamsCache.getValue("C_KNF_SERWIS_ZEZWALAJ_NA_ZMIANE_DATYWYMIANY").asBoolean())
					executeDialog(11, getDialogInputDateTimeArgs("Podaj datę i czas wymiany", Utils.currentTimestamp(), 8, new ParcelableOnClickListener() {
						@Override
						public void onSetValue(DialogInterface dialog, Object value, int which) {
							// value is cast to Long, so the date-time dialog must deliver a Long
							// timestamp.
							dodajUrzadzenieDane(getRecordId(), (Long) value, 2);
						}
					}));
				else
					dodajUrzadzenieDane(getRecordId(), Utils.currentTimestamp(), 2);
				result = true;
				break;
		}
		return result;
	}


	/**
	 * A TRYBSERWISU item always gets icon 993, whatever ico holds. Every other item keeps the base
	 * class's choice.
	 */
	@Override
	protected int onGetIco(MetadataItem item, int ico) {
		if (item.is(TRYBSERWISU)) {
			return 993;
		}
		return super.onGetIco(item, ico);
	}



	/**
	 * In EDIT mode without UPR_SERWIS_URZADZENIA_ZMIANA_INSTALACJI, IDKONTRAHENTA and IDINSTALACJI
	 * become read-only, so an existing record's links can't be changed here. In other modes, or
	 * when the user holds the right, they stay as the base class set them.
	 */
	@Override
	protected void onGetMetadataItems() {
		super.onGetMetadataItems();
		if (getMode() == Const.ActivityItemModes.EDIT && !hasRight(Const.Rights.UPR_SERWIS_URZADZENIA_ZMIANA_INSTALACJI)) {
			getItem(IDKONTRAHENTA).setReadOnly(true);
			getItem(IDINSTALACJI).setReadOnly(true);
		}
	}

	/**
	 * Builds filters for a list screen opened from this item, chosen by table and list mode. Most
	 * branches clear ARC, while the T_ZADANIAPRACE and T_ZADANIATOWARY branches clear all filters.
	 * Each branch then adds fixed filters from this record and returns the same object, and
	 * unmatched cases go to the base class. Only the CHOOSE branches set the REFRESH extra on the
	 * intent.
	 */
	@Override
	protected FilterValues onGetListFilterValues(int tableId, int activityListMode, String key,
			FilterValues filterValues, Intent intent, int menuId) {
		// Installations offered for choosing are limited to the current IDKONTRAHENTA. When
		// IDKONTRAHENTA is empty, this branch is skipped and the base class decides.
		if (tableId == Const.TableId.T_INSTALACJE && activityListMode == Const.ActivityListModes.CHOOSE && !isEmpty(IDKONTRAHENTA)) {
			filterValues.clear(ARC);
			filterValues.getItems().add(new FilterValue(IDKONTRAHENTA, 1, Value.getValue(getValueInteger(IDKONTRAHENTA), 2), getDisplayValue(IDKONTRAHENTA), true, true));
			intent.putExtra("pl.solnelix.gonetdroid.REFRESH", true);
		} else if (tableId == Const.TableId.T_TOWARY && activityListMode == Const.ActivityListModes.CHOOSE) {
			filterValues.clear(ARC);
			// Only goods whose serwisowy flag is true are offered.
			filterValues.add(new FilterValue("serwisowy", 1, Value.getValue(true, 3), "tak", true, true));
			intent.putExtra("pl.solnelix.gonetdroid.REFRESH", true);
		}
		else if (tableId == Const.TableId.T_URZADZENIA && activityListMode == Const.ActivityListModes.CHOOSE) {
			filterValues.clear(ARC);
			// Candidates must share this record's IDINSTALACJI and have PODRZEDNE false. In EDIT
			// mode a further filter on id, with 6 as its second argument and this record's id as
			// its value, is added too.
			filterValues.getItems().add(new FilterValue(IDINSTALACJI, 1, Value.getValue(getValueInteger(IDINSTALACJI), 2), getDisplayValue(IDINSTALACJI), true, true));
			if (getMode() == Const.ActivityItemModes.EDIT) {
				filterValues.getItems().add(new FilterValue("id", 6, Value.getValue(getRecordId(), 2), getValueString(NAZWA), true, true));
			}
			filterValues.getItems().add(new FilterValue(PODRZEDNE, 1, Value.getValue(false, 3), "nie", true, true));
			intent.putExtra("pl.solnelix.gonetdroid.REFRESH", true);
		}
		else if (tableId == Const.TableId.T_PRZEGLADY && activityListMode == Const.ActivityListModes.LIST) {
			filterValues.clear(ARC);
			// In the LIST branches that follow, the filter key names the column that links rows to
			// this record, with NAZWA as the displayed text. For example, idurzadzenia =
			// getRecordId().
			filterValues.getItems().add(new FilterValue("idurzadzenia", 1, Value.getValue(getRecordId(), 2), getValueString(NAZWA), true, true));
		}
		else if (tableId == Const.TableId.T_WIADOMOSCHEAD_OK && activityListMode == Const.ActivityListModes.LIST) {
			filterValues.clear(ARC);
			// Messages need both idobiektu and idtabeli to match this record.
			filterValues.getItems().add(new FilterValue("idobiektu", 1, Value.getValue(getRecordId(), 2), getValueString(NAZWA), true, true));
			filterValues.getItems().add(new FilterValue("idtabeli", 1, Value.getValue(getTableId(), 2), "Urządzenie", true, true));
		}
		else if (tableId == Const.TableId.T_ZALACZNIKI && activityListMode == Const.ActivityListModes.LIST) {
			filterValues.clear(ARC);
			filterValues.getItems().add(new FilterValue("idurzadzenia", 1, Value.getValue(getRecordId(), 2), getValueString(NAZWA), true, true));
		}
		else if (tableId == Const.TableId.T_ZADANIA && activityListMode == Const.ActivityListModes.LIST) {
			filterValues.clear(ARC);
			filterValues.getItems().add(new FilterValue("idurzadzenia", 1, Value.getValue(getRecordId(), 2), getValueString(NAZWA), true, true));
		}
		else if (tableId == Const.TableId.T_ZADANIAPRACE && activityListMode == Const.ActivityListModes.LIST) {
			filterValues.clear();
			filterValues.getItems().add(new FilterValue("idurzadzenia", 1, Value.getValue(getRecordId(), 2), getValueString(NAZWA), true, true));
		}
		else if (tableId == Const.TableId.T_ZADANIATOWARY && activityListMode == Const.ActivityListModes.LIST) {
			filterValues.clear();
			filterValues.getItems().add(new FilterValue("idurzadzenia", 1, Value.getValue(getRecordId(), 2), getValueString(NAZWA), true, true));
		}
		else if (tableId == Const.TableId.T_ZALACZNIKI && activityListMode == Const.ActivityListModes.LIST) {
			filterValues.clear();
			filterValues.getItems().add(new FilterValue("idurzadzenia", 1, Value.getValue(getRecordId(), 2), getValueString(NAZWA), true, true));
		}
		else
			filterValues = super.onGetListFilterValues(tableId, activityListMode, key, filterValues, intent, menuId);

		return filterValues;
	}

	/**
	 * Outside VIEW mode, choosing IDINSTALACJI while IDKONTRAHENTA is empty fetches that
	 * installation's IDKONTRAHENTA and fills it in, and a failed fetch goes to
	 * processResponseError.
	 */
	@Override
	protected void onAfterSetValue(MetadataItem item) {
		super.onAfterSetValue(item);
		if (getMode() != Const.ActivityItemModes.VIEW && item.is(IDINSTALACJI) && isEmpty(IDKONTRAHENTA) && !item.isEmpty()) {
			RequestGetFields rq = new RequestGetFields(Const.TableId.T_INSTALACJE, item.getValue().asInteger());
			rq.add(IDKONTRAHENTA);
			rq.setOnResponseCallback(new OnResponseCallback() {
				@Override
				public void onResponse(Response response) {
					if (response.isOK()) {
						ResponseGetFields rp = (ResponseGetFields) response;
						// setCurrent gets the IDINSTALACJI value current when the reply arrives,
						// which equals the id sent unless the field changed in between.
						rp.setCurrent(Const.TableId.T_INSTALACJE, getValueInteger(IDINSTALACJI));
						// -1 is the fallback when the reply carries no IDKONTRAHENTA.
						setValueIntegerAndRefresh(IDKONTRAHENTA, rp.getValueInteger(IDKONTRAHENTA, -1));
					} else {
						processResponseError(response);
					}
				}
			});
			executeRequest(rq);
		}

		if (getMode() != Const.ActivityItemModes.VIEW && item.is(IDKONTRAHENTA) && !isEmpty(IDKONTRAHENTA)) {
			// Outside VIEW mode, a non-empty IDKONTRAHENTA starts pobierzDaneDoMonitu with that
			// id.
			pobierzDaneDoMonitu(getValueInteger(IDKONTRAHENTA));
		}
		// Unlike the branches above, this one has no mode check, so a new IDTOWARU in any mode
		// fetches NAZWA and idtypuserwis. The request has no inline callback; it is tagged
		// POBIERZ_DANE_TOWARU so that onResponse can recognise the reply.
		if (item.is(IDTOWARU) && !item.isEmpty()) {
			RequestGetFields rq = new RequestGetFields(Const.TableId.T_TOWARY, getValueInteger(IDTOWARU));
			rq.setTaskId(Const.Tasks.POBIERZ_DANE_TOWARU);
			rq.add(NAZWA);
			rq.add("idtypuserwis");
			executeRequest(rq);
		}
		if (item.is(IDTYPU)) {

		}
	}

	/**
	 * IDPARENT can only be picked once IDINSTALACJI is set, since the T_URZADZENIA choice list is
	 * filtered by it. Otherwise a toast is shown and false is returned.
	 */
	@Override
	protected boolean onBeforeChooseValue(MetadataItem item) {
		boolean result = false;
		if (item.is(IDPARENT) && isEmpty(IDINSTALACJI)) {
			getApp().toastShort("Najpierw wybierz instalację");
		} else
			result = super.onBeforeChooseValue(item);
		return result;
	}

	/**
	 * The same guard as onBeforeChooseValue, applied to the options entry point for IDPARENT.
	 */
	@Override
	protected boolean onBeforeOptions(MetadataItem item, boolean readOnly) {
		boolean result = false;
		if (item.is(IDPARENT) && isEmpty(IDINSTALACJI)) {
			getApp().toastShort("Najpierw wybierz instalację");
		} else
			result = super.onBeforeOptions(item, readOnly);
		return result;
	}

	/**
	 * Empties dependent fields before a change is stored: a new IDKONTRAHENTA empties
	 * IDINSTALACJI, and a new IDINSTALACJI empties IDPARENT. The return value comes from the base
	 * class, so nothing here vetoes the change itself.
	 */
	@Override
	protected boolean onBeforeSetValue(MetadataItem item, Value newValue) {

		// The comparison uses asInteger, so changing 5 to 7 empties IDINSTALACJI, while setting 5
		// again clears nothing.
		if (item.is(IDKONTRAHENTA) && item.getValue().asInteger() != newValue.asInteger()) {
			setValueEmpty(IDINSTALACJI);
		}
		if (item.is(IDINSTALACJI) && item.getValue().asInteger() != newValue.asInteger()) {
			setValueEmpty(IDPARENT);
		}

		return super.onBeforeSetValue(item, newValue);
	}

	/**
	 * Default values for a new record in another table created from this screen. A new
	 * T_INSTALACJE record gets IDKONTRAHENTA, a new good gets serwisowy true, and a new
	 * T_URZADZENIA record gets IDINSTALACJI. Only getActionType 0 is handled here; other types, or
	 * an empty source field, go to the base class.
	 */
	@Override
	protected JSONObject onGetAddItemValues(Action action, MetadataItem item) throws JSONException {
		int idTabeli = action.getTableId();
		if (idTabeli == Const.TableId.T_INSTALACJE && action.getActionType() == 0 && !isEmpty(IDKONTRAHENTA)) {
			return new JSONObject().put(IDKONTRAHENTA, getValueInteger(IDKONTRAHENTA));
		}
		else if (idTabeli == Const.TableId.T_TOWARY && action.getActionType() == 0) {
			return new JSONObject().put("serwisowy", true);
		}
		else if (idTabeli == Const.TableId.T_URZADZENIA && action.getActionType() == 0 && !isEmpty(IDINSTALACJI)) {
			return new JSONObject().put(IDINSTALACJI, getValueInteger(IDINSTALACJI));
		}
		else
			return super.onGetAddItemValues(action, item);
	}



	/**
	 * Adds the two fields only when IDKONTRAHENTA is set, IDINSTALACJI is still empty, and the
	 * request targets that same IDKONTRAHENTA id. monitPoWyborzeKontrahenta reads them back.
	 */
	@Override
	protected void dodajPolaDoMonitu(RequestGetFields request) {
		super.dodajPolaDoMonitu(request);

		if (!isEmpty(IDKONTRAHENTA) && isEmpty(IDINSTALACJI)) {
			if (request.getCurrentRecordId() == getValueInteger(IDKONTRAHENTA)) {
				request.add("iloscinstalacji");
				request.add("iddomyslnejinstalacji");
			}
		}
	}

	/**
	 * When iloscinstalacji is exactly 1, IDINSTALACJI is set to iddomyslnejinstalacji. With 0,
	 * which is also the fallback when the field is missing, or with 2 or more, nothing is filled.
	 * The fill happens before the base handler runs.
	 */
	@Override
	protected void monitPoWyborzeKontrahenta(int tableId, DataSet dataSet) {
		if (!isEmpty(IDKONTRAHENTA) && isEmpty(IDINSTALACJI)) {
			if (1 == dataSet.getValueInteger("key", "iloscinstalacji", "value", 0)) {
				setValueIntegerAndRefresh(IDINSTALACJI, dataSet.getValueInteger("key", "iddomyslnejinstalacji", "value", -1));
			}
		}
		super.monitPoWyborzeKontrahenta(tableId, dataSet);
	}

	/**
	 * Only POBIERZ_DANE_TOWARU replies not yet marked processed are handled here. On success NAZWA
	 * takes the good's name and IDTYPU takes idtypuserwis, with -1 as the fallback.
	 */
	@Override
	public void onResponse(Response response) {
		super.onResponse(response);
		if (!response.isProcessed()) {
			if (response.isTask(Const.Tasks.POBIERZ_DANE_TOWARU)) {
				if (response.isOK()) {
					ResponseGetFields rp = (ResponseGetFields) response;
					rp.setCurrent(Const.TableId.T_TOWARY, getValueInteger(IDTOWARU));
					setValueString(NAZWA, rp.getValueString(NAZWA));
					setValueIntegerAndRefresh(IDTYPU, rp.getValueInteger("idtypuserwis", -1));
				} else
					processResponseError(response);
			}
		}
	}

	/**
	 * Returns a JSON string of defaults that link a record added from a list screen back to this
	 * record. Attachments get these defaults only outside VIEW mode; in VIEW mode that table falls
	 * through to the base class.
	 */
	@Override
	protected String onGetListAddItemValues(int tableId) throws JSONException {
		if (tableId == Const.TableId.T_ZADANIA) {
			return new JSONObject().put(IDKONTRAHENTA, getValueInteger(IDKONTRAHENTA)).put(IDINSTALACJI, getValueInteger(IDINSTALACJI)).put("idurzadzenia", getRecordId()).toString();
		}
		else if (tableId == Const.TableId.T_ZALACZNIKI && getMode() != Const.ActivityItemModes.VIEW) {
			// idtabeli and baza both get this screen's table id, and typzalacznika is fixed at 0.
			return new JSONObject().put("idrekordu", getRecordId()).put("idtabeli", getTableId()).put("typzalacznika", 0).put("baza", getTableId()).toString();

		}
		else if (tableId == Const.TableId.T_WIADOMOSCHEAD_OK) {
			return (new JSONObject().put("idobiektu", getRecordId()).put("idtabeli", getTableId())).toString();
		}

		else
			return super.onGetListAddItemValues(tableId);
	}



	@Override
	protected boolean onValidateLocal() {
		// At least one of IDKONTRAHENTA and IDINSTALACJI must be set; if both are empty, the error
		// is shown on IDKONTRAHENTA.
		if (isEmpty(IDKONTRAHENTA) && isEmpty(IDINSTALACJI)) {
			showError(IDKONTRAHENTA, "Wybierz kontrahenta lub instalację", "brak danych w polu wymaganym (wybierz kontrahenta lub instalację)");
		}
		return super.onValidateLocal();
	}


	/**
	 * After a new T_PRZEGLADY record is saved (id > 0), TERMINPRZEGLADU and LICZNIK are re-read
	 * from this record's T_URZADZENIA row so the screen shows the stored values.
	 */
	@Override
	protected void onAfterAddEditItem(boolean add, String key, int id, int tableId) {
		super.onAfterAddEditItem(add, key, id, tableId);
		if (add && tableId == Const.TableId.T_PRZEGLADY && id > 0) {
			executeRequest(new RequestGetFields(Const.TableId.T_URZADZENIA, getRecordId())
							.add(TERMINPRZEGLADU).add(LICZNIK)
							.setOnResponseCallback(new OnResponseCallback() {
								@Override
								public void onResponse(Response response) {
									if (response.isOK()){
										ResponseGetFields rp = (ResponseGetFields) response;
										rp.setCurrent(Const.TableId.T_URZADZENIA, getRecordId());
										long terminprzegladu;
										// Each value falls back to what the screen already holds.
										// For example, a reply without LICZNIK writes the current
										// LICZNIK back unchanged.
										terminprzegladu = rp.getValueLong(TERMINPRZEGLADU, getValueLong(TERMINPRZEGLADU));
										setValueLong(TERMINPRZEGLADU, terminprzegladu);
										int licznik;
										licznik = rp.getValueInteger(LICZNIK, getValueInteger(LICZNIK));
										setValueInteger(LICZNIK,licznik);
									}
									else
										processResponseError(response);
								}
							})
			);
		}
	}
}
