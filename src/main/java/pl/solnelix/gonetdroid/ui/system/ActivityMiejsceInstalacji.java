/*
 * Detail screen for an installation place belonging to a contractor. onGetContextDetailActions
 * registers actions whose ids onExtrasClick dispatches to calls, messages, maps and contractor
 * data copying. Choosing a contractor in ADD mode starts one RequestGetFields. The przepisz
 * helpers add phone and address keys to that request. onResponse recognises it by task id and
 * copies the returned key/value rows into this screen's fields through the przepiszPole overloads.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.content.Intent;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.entities.DataSet;
import pl.solnelix.gonetdroid.entities.FilterValue;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.PhoneNumbers;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.requests.RequestGetFields;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetFields;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;

public class ActivityMiejsceInstalacji extends ActivityItem {
    public final static String
            IDKONTRAHENTA = "idkontrahenta",
            NAZWA = "nazwa",
            ADRES = "adres",
            KODPOCZTOWY = "kodpocztowy",
            IDMIASTO = "idmiasto",
            MIASTO = "miasto",
            IDWOJEWODZTWO = "idwojewodztwo",
            TELEFON1 = "telefon1",
            TELEFON2 = "telefon2",
            TELEFONKOMORKOWY = "telefonkomorkowy",
            KIERUNEK = "kierunek";

    /**
     * Keys used only inside this class: IDKRAJ is filled from contractor data in onResponse.
     */
    private final static String
            IDKRAJ = "idkraj",
            UWAGI = "uwagi";

    /**
     * Every key here must be present for the screen; IDKRAJ and UWAGI are included although they
     * are private, while MIASTO is not in the list.
     */
    @Override
    protected String[] getRequiredFields() {
        return new String[] {
                IDKONTRAHENTA, NAZWA, ADRES, KODPOCZTOWY, IDMIASTO, IDWOJEWODZTWO, IDKRAJ, TELEFON1, TELEFON2, TELEFONKOMORKOWY, UWAGI, KIERUNEK };
    }

	/**
	 * The contractor is locked in ADD mode only when it arrives preset, and always in EDIT mode.
	 * VIEW and other modes leave item settings untouched.
	 */
	@Override
	protected void onGetMetadataItems() {
		switch (getMode()) {
			case Const.ActivityItemModes.ADD:
				if (!isEmpty(IDKONTRAHENTA))
					getItem(IDKONTRAHENTA).setReadOnly(true);
				break;
			case Const.ActivityItemModes.EDIT:
				getItem(IDKONTRAHENTA).setReadOnly(true);
				break;
		}
	}

	/**
	 * Checks run in order and the first matching key wins. KIERUNEK shares the phone icon, and any
	 * other key keeps the icon it was given.
	 */
	@Override
    protected int onGetIco(MetadataItem item, int defaultIco) { // metoda wywoływana przed wyświetleniem elementu na ekranie szczegółu
        if (item.getKey().equals(TELEFON1) || item.getKey().equals(TELEFON2) || item.getKey().equals(KIERUNEK))
            return 485; // akcja szybkiego połączenia telefonicznego dla wszystkich pól odpowiedzialnych za przechowywanie numeru telefonu

        if (item.getKey().equals(TELEFONKOMORKOWY))
            return 550; // akcja szybkiego wysyłania smsa dla pola odpowiedzialnego za przechowywanie numeru telefonu komórkowego

        if (item.getKey().equals(ADRES))
            return 413; // akcja wyświetlania na mapie dla pola przechowującego adres

        return defaultIco;
    }

    /**
     * Each id registered here except 102 has a matching case in onExtrasClick, so adding an action
     * means adding a case there too. The two installation actions also carry a rights constant.
     */
    @Override
	protected void onGetContextDetailActions() {
        super.onGetContextDetailActions();

        addContextAction(105, "Zadzwoń ...", "", 968, ContextAction.EXTRA, true, true, true);
        addContextAction(106, "Wyślij sms ...", "", 574, ContextAction.EXTRA, true, true, true);
        addContextAction(110, "Na mapie ...", "", 969, ContextAction.EXTRA, true, true, true);
        addContextAction(111, "Dojazd ...", "", 970, ContextAction.EXTRA, true, true, true);

        addContextAction(115, "Wiadomości ...", "Wyświetl wiadomości wewnętrzne związane z tym miejscem ...", 949, ContextAction.EXTRA, false, true, true);
        addContextAction(116, "Dodaj wiadomość ...", "", 950, ContextAction.ADD, false, true, true);

        addContextAction(361, "Kopiuj adres główny kontrahenta", "Kopiuje dane adresu głównego z kartoteki wybranego kontrahenta", 413, ContextAction.MORE, true, true, false);
        addContextAction(362, "Kopiuj adres korespondencyjny kontrahenta", "Kopiuje dane adresu korespondencyjnego z kartoteki wybranego kontrahenta", 364, ContextAction.MORE, true, true, false);
        addContextAction(360, "Kopiuj telefony kontrahenta", "Kopiuje telefony z kartoteki wybranego kontrahenta", 485, ContextAction.MORE, true, true, false);

        addContextAction(155, "Dodaj instalację ...", "", 444, ContextAction.ADD, false, false, true, Const.Rights.UPR_SERWIS_INSTALACJE_NOWA, 16);

        addContextAction(154, "Instalacje ...", "Wyświetl instalacje związane z tym miejscem ...", 998, ContextAction.EXTRA, false, true, true, Const.Rights.UPR_ZAMOWIENIA_REJESTR, 16);

        addContextAction(102, "Usuń", "Usuń miejsce instalacji", 109, ContextAction.MORE, false, false, true, null);
    }

    /**
     * The superclass gets the first chance at every id. A local case runs only when it returns
     * false. An id with no case below returns false, so the caller knows it was not handled.
     */
    @Override
    public boolean onExtrasClick(int id, int actionId) {
        boolean result = false;

        if (super.onExtrasClick(id, actionId)) {
            result = true;
        } else {
            switch (id) {
                case 105:
                    // All four stored numbers are passed, and a toast appears when zadzwon reports
                    // that none could be used.
                    if (!zadzwon(getValueString(KIERUNEK), getValueString(TELEFON1), getValueString(TELEFON2), getValueString(TELEFONKOMORKOWY)))
                        getApp().toastShort("Brak lub nieprawidłowe numery telefonów!");
                    result = true;
                    break;

                case 106:
                    // Only the mobile number, together with KIERUNEK, goes into the SMS
                    // recipients; the two landline fields are not used here.
                    if (!wyslijSms(new PhoneNumbers(getValueString(KIERUNEK), getValueString(TELEFONKOMORKOWY), "", true), ""))
                        getApp().toastShort("Brak lub nieprawidłowy numer telefu komórkowego!");
                    result = true;
                    break;

                case 110:
                    // The city is passed as the display text of IDMIASTO, not its integer id, so
                    // the map search gets a readable place name.
                    naMapie(getValueString(ADRES), "", "", getValueString(KODPOCZTOWY), getDisplayValue(IDMIASTO));
                    result = true;
                    break;

                case 111:
                    pokazDojazd(getValueString(ADRES), "", "", getValueString(KODPOCZTOWY), getDisplayValue(IDMIASTO));
                    result = true;
                    break;

                case 115: // wyskakująca lista z powiązanymi wiadomościami
                    // The opened message list is narrowed to this record by the T_WIADOMOSCHEAD_OK
                    // branch of onGetListFilterValues.
                    startListActivity(Action.getEmpty(Const.TableId.T_WIADOMOSCHEAD_OK, 3), 0, true, id);
                    result = true;
                    break;

                case 116: // dodanie wiadomości
                    // The new message is tied to this record through the current table id and
                    // record id, and titled with the place name.
                    dodajWiadomosc(getValueString(NAZWA), "", null, getTableId(), getRecordId(), 0);
                    result = true;
                    break;

                case 154:
                    // The installation list is narrowed to this place by the T_INSTALACJE branch
                    // of onGetListFilterValues.
                    startListActivity(Action.getEmpty(Const.TableId.T_INSTALACJE, 3), 0, true, id);
                    result = true;
                    break;

                case 155: // utworzenie nowej instalacji
                    // The new installation gets both the contractor id and this place's record id,
                    // so it starts linked to both.
                    dodajInstalacje(getValueInteger(IDKONTRAHENTA), getRecordId(), 0);
                    result = true;
                    break;

                case 360:
                    // Passing null makes the helper build and execute its own request. The same
                    // applies to the two address cases below.
                    przepiszTelefony(getValueInteger(IDKONTRAHENTA), null);
                    result = true;
                    break;

                case 361:
                    przepiszAdresGlowny(getValueInteger(IDKONTRAHENTA), null);
                    result = true;
                    break;

                case 362:
                    przepiszAdresKorespondencyjny(getValueInteger(IDKONTRAHENTA), null);
                    result = true;
                    break;
            }
        }

        return result;
    }

    /**
     * Builds the filters for lists opened from this screen. Installations and messages get filters
     * bound to the current record, and everything else uses the superclass defaults.
     */
    @Override
    protected FilterValues onGetListFilterValues(int tableId, int activityListMode, String key, FilterValues defaultFilterValues, Intent intent, int requestCode) {
        if (tableId == Const.TableId.T_INSTALACJE && activityListMode == Const.ActivityListModes.LIST) { // lista elementów podrzędnych
            defaultFilterValues.clear("arc");

            defaultFilterValues.getItems().add(new FilterValue("idmiejscainstalacji", 1,
                    Value.getValue(Integer.valueOf(getRecordId()), 2), getValueString(NAZWA), true, true));
        } else if (tableId == Const.TableId.T_WIADOMOSCHEAD_OK && activityListMode == Const.ActivityListModes.LIST) { // lista wiadomości
            defaultFilterValues.clear("arc");

            defaultFilterValues.getItems().add(new FilterValue("idobiektu", 1,
                    Value.getValue(Integer.valueOf(getRecordId()), 2), getValueString(NAZWA), true, true));

            // Messages are filtered by table id as well as object id, so a message whose object id
            // matches a record of another table is not included.
            defaultFilterValues.getItems().add(new FilterValue("idtabeli", 1,
                    Value.getValue(Integer.valueOf(getTableId()), 2), "Kontakt", true, true));
        } else {
            defaultFilterValues = super.onGetListFilterValues(tableId, activityListMode, key, defaultFilterValues, intent, requestCode);
        }

        return defaultFilterValues;
    }

    /**
     * Two rules apply after a value is set. Outside VIEW mode, picking a contractor fills an empty
     * name with the contractor's display text. In ADD mode only, it also fetches the contractor's
     * phones and main address. For example, choosing contractor 42 on a new place with no name
     * sets the name and requests data for id 42.
     */
    @Override
    protected void onAfterSetValue(MetadataItem item) {
        super.onAfterSetValue(item);

        if (getMode() != Const.ActivityItemModes.VIEW && item.is(IDKONTRAHENTA) && isEmpty(NAZWA) && !isEmpty(IDKONTRAHENTA))
            setValueString(NAZWA, getDisplayValue(IDKONTRAHENTA));

        if (getMode() == Const.ActivityItemModes.ADD && item.is(IDKONTRAHENTA) && !isEmpty(IDKONTRAHENTA)) {
            przepiszAdresyITelefony(item.getValue().asInteger());
        }
    }

    /**
     * Builds one shared request. The two helpers only add keys to it because they receive a
     * non-null request, and dodajPolaDoMonitu adds its own fields. The request is then executed
     * once, so a single response fills everything.
     */
    private void przepiszAdresyITelefony(int idobiektu) {
        if (idobiektu <= 0) {
            getApp().toastShort("Nie wybrano kontrahenta!");
        } else {
            RequestGetFields request = new RequestGetFields(Const.TableId.T_KONTRAHENT, idobiektu); // 25 - tabela kontrahentów
            request.setTaskId(Const.Tasks.POBIERZ_DANE_KONTRAHENTA);
            request.setCancellable(true);

            przepiszTelefony(idobiektu, request);
            przepiszAdresGlowny(idobiektu, request);
            dodajPolaDoMonitu(request);

            executeRequest(request);
        }
    }

    /**
     * Ownership rule shared by the three przepisz helpers: with a null request the helper creates
     * one with the same task id and executes it itself; with a given request it only adds keys and
     * the caller must execute. A non-positive id only shows a toast.
     */
    private void przepiszTelefony(int idobiektu, RequestGetFields request) {
        if (idobiektu <= 0) {
            getApp().toastShort("Nie wybrano kontrahenta!");
        } else {
            boolean wykonanie = false;

            if (request == null) {
                request = new RequestGetFields(Const.TableId.T_KONTRAHENT, idobiektu); // 25 - tabela kontrahentów
                request.setTaskId(Const.Tasks.POBIERZ_DANE_KONTRAHENTA);
                request.setCancellable(true);

                wykonanie = true;
            }

            request.add(KIERUNEK); // dane telefonu
            request.add(TELEFON1); // dane telefonu
            request.add(TELEFON2); // dane telefonu
            request.add(TELEFONKOMORKOWY); // dane telefonu komórkowego

            if (wykonanie)
                executeRequest(request);
        }
    }

    /**
     * Asks for the correspondence address keys, which carry a kor suffix. onResponse maps them
     * onto the same local address fields as the main address.
     */
    private void przepiszAdresKorespondencyjny(int idobiektu, RequestGetFields request) {
        if (idobiektu <= 0) {
            getApp().toastShort("Nie wybrano kontrahenta!");
        } else {
            boolean wykonanie = false;

            if (request == null) {
                request = new RequestGetFields(Const.TableId.T_KONTRAHENT, idobiektu); // 25 - tabela kontrahentów
                request.setTaskId(Const.Tasks.POBIERZ_DANE_KONTRAHENTA);
                request.setCancellable(true);

                wykonanie = true;
            }

            request.add("adreskor");
            request.add("adresdomkor");
            request.add("adresmieszkaniekor");
            request.add("kodpocztowykor");
            request.add("idmiastokor");
            request.add("idwojewodztwokor");
            request.add("idkrajkor");
            // The three descriptive keys are read by przepiszPole to cache names for the city,
            // voivodeship and country ids.
            request.add("miastokor"); // dane na potrzeby opisowej nazwy
            request.add("wojewodztwokor"); // dane na potrzeby opisowej nazwy
            request.add("panstwokor"); // dane na potrzeby opisowej nazwy

            if (wykonanie)
                executeRequest(request);
        }
    }

    /**
     * Asks for the main address keys, handled in the first address block of onResponse.
     */
    private void przepiszAdresGlowny(int idobiektu, RequestGetFields request) {
        if (idobiektu <= 0) {
            getApp().toastShort("Nie wybrano kontrahenta!");
        } else {
            boolean wykonanie = false;

            if (request == null) {
                request = new RequestGetFields(Const.TableId.T_KONTRAHENT, idobiektu); // 25 - tabela kontrahentów
                request.setTaskId(Const.Tasks.POBIERZ_DANE_KONTRAHENTA);
                request.setCancellable(true);

                wykonanie = true;
            }

            request.add("adres");
            request.add("adresdom");
            request.add("adresmieszkanie");
            request.add("kodpocztowy");
            request.add("idmiasto");
            request.add("idwojewodztwo");
            request.add("idkraj");
            request.add("miasto"); // dane na potrzeby opisowej nazwy
            request.add("wojewodztwo"); // dane na potrzeby opisowej nazwy
            request.add("panstwo"); // dane na potrzeby opisowej nazwy

            if (wykonanie)
                executeRequest(request);
        }
    }

	/**
	 * Handles only responses not yet processed whose request carries the contractor-data task id.
	 * Such a response is marked processed even after an error, so later handlers skip it.
	 */
	@Override
	public void onResponse(Response response) {
		super.onResponse(response);

		if (!response.isProcessed()) {
            if (response.getRequest().getTaskId() == Const.Tasks.POBIERZ_DANE_KONTRAHENTA) {
                if (response.isOK()) {
                    ResponseGetFields rp = (ResponseGetFields) response;
                    // The data set holds one row per requested field. locate moves to the row
                    // whose key column matches, and getValue("value") reads that row, so each
                    // lookup must directly precede its read.
                    DataSet d = rp.getDataSet();

                    przepiszPole(d, "kierunek", KIERUNEK);
                    przepiszPole(d, "telefon1", TELEFON1);
                    przepiszPole(d, "telefon2", TELEFON2);
                    przepiszPole(d, "telefonkomorkowy", TELEFONKOMORKOWY);

                    String adres, adresdom = "", adresmieszkanie = "";

                    // The main address block runs only when the adres key came back. Missing house
                    // or flat parts stay empty strings before formatting.
                    if (d.locate("key", "adres")) {
                        adres = d.getValue("value").asString();

                        if (d.locate("key", "adresdom"))
                            adresdom = d.getValue("value").asString();

                        if (d.locate("key", "adresmieszkanie"))
                            adresmieszkanie = d.getValue("value").asString();

                        setValueString(ADRES, Utils.formatAdres(adres, adresdom, adresmieszkanie, "", ""));

                        przepiszPole(d, "kodpocztowy", KODPOCZTOWY);
                        przepiszPole(d, "idmiasto", IDMIASTO, "miasto");
                        przepiszPole(d, "idwojewodztwo", IDWOJEWODZTWO, "wojewodztwo");
                        przepiszPole(d, "idkraj", IDKRAJ, "panstwo");
                    }

                    // This block runs after the main one. When both addresses are present, the
                    // correspondence values overwrite the main address, postcode, city,
                    // voivodeship and country.
                    if (d.locate("key", "adreskor")) {
                        adres = d.getValue("value").asString();

                        if (d.locate("key", "adresdomkor"))
                            adresdom = d.getValue("value").asString();

                        if (d.locate("key", "adresmieszkaniekor"))
                            adresmieszkanie = d.getValue("value").asString();

                        setValueString(ADRES, Utils.formatAdres(adres, adresdom, adresmieszkanie, "", ""));

                        przepiszPole(d, "kodpocztowykor", KODPOCZTOWY);
                        przepiszPole(d, "idmiastokor", IDMIASTO, "miastokor");
                        przepiszPole(d, "idwojewodztwokor", IDWOJEWODZTWO, "wojewodztwokor");
                        przepiszPole(d, "idkrajkor", IDKRAJ, "panstwokor");
                    }

                    // Runs after all fields are copied, with the same data set as the copying.
                    monitPoWyborzeKontrahenta(getTableId(), rp.getDataSet());
                } else {
                    processResponseError(response);
                }

                response.setProcessed(true);
            }
        }
    }

    /**
     * Copies a dictionary id together with its display text, and does nothing unless both the
     * descriptive key and the id key are present. For example, idmiasto 17 with miasto "Kraków"
     * caches 17 to "Kraków" in the field's dictionary and then sets the field to 17. The cache
     * lets the field show the name for that id.
     */
    private void przepiszPole(DataSet d, String kluczLewy, String kluczPrawy, String kluczOpisowy) {
		if (d.locate("key", kluczOpisowy)) {
			String opisoweWartosci = d.getValue("value").asString();

			if (d.locate("key", kluczLewy)) {
                int integer = d.getValue("value").asInteger();

                /* Wstawia wartość danych typu INTEGER razem z opisowym wyświetleniem do opisowego słownika dla kolumny */
                itemController.putCachedValue(getItem(kluczPrawy).getDictionary(), integer, opisoweWartosci);

                setValueIntegerAndRefresh(kluczPrawy, integer);
            }
		}
	}

	/**
	 * Copies a plain string value. When the key is absent, the local field keeps its current value
	 * instead of being cleared.
	 */
	private void przepiszPole(DataSet d, String kluczLewy, String kluczPrawy) {
		if (d.locate("key", kluczLewy)) {
			setValueString(kluczPrawy, d.getValue("value").asString());
		}
	}

	@Override
    protected String getSubtitle() { // metoda zwraca tekst, który jest wyświetlony poniżej tytułu elementu
		return getValueString(NAZWA);
    }

}
