package pl.solnelix.gonetdroid.ui.system;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.entities.DataSet;
import pl.solnelix.gonetdroid.entities.FilterValue;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.entities.PhoneNumbers;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestGetFields;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetFields;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;

public class ActivityKontakt extends ActivityItem {

	public static final String IDKONTRAHENTA = "idkontrahenta";
	public static final String KONTAKTSPECIAL = "kontaktspecial";
	public static final String IDMIASTO = "idmiasto";
	public static final String IDWOJEWODZTWO = "idwojewodztwo";
	public static final String IDKRAJ = "idkraj";
	public static final String IDMIASTOKOR = "idmiastokor";
	public static final String IDWOJEWODZTWOKOR = "idwojewodztwokor";
	public static final String IDKRAJKOR = "idkrajkor";
	public static final String IDADRESUEMAIL = "idadresuemail";
	/**
	 * KORESPONDENCJAUPDATE is cleared in onAfterSetValue when IDKONTRAHENTA changes while editing.
	 * ARC decides which archive action the context menu offers.
	 */
	private static final String KORESPONDENCJAUPDATE = "korespondencjaupdate";
	private static final String ARC = "arc";

	public static final String TELEFON1 = "telefon1";
	public static final String TELEFON2 = "telefon2";
	public static final String FAX = "fax";
	public static final String TELEFONKOMORKOWY = "telefonkomorkowy";
	public static final String KONTAKT = "kontakt";
	public static final String EMAIL = "email";
	public static final String ADRES = "adres";
	public static final String ADRESDOM = "adresdom";
	public static final String ADRESMIESZKANIE = "adresmieszkanie";
	public static final String KODPOCZTOWY = "kodpocztowy";
	public static final String MIASTO = "miasto";
	public static final String KIERUNEK = "kierunek";
	public static final String WOJEWODZTWO = "wojewodztwo";
	public static final String PANSTWO = "panstwo";
	public static final String ADRESKOR = "adreskor";
	public static final String ADRESDOMKOR = "adresdomkor";
	public static final String ADRESMIESZKANIEKOR = "adresmieszkaniekor";
	public static final String KODPOCZTOWYKOR = "kodpocztowykor";
	public static final String MIASTOKOR = "miastokor";
	public static final String WOJEWODZTWOKOR = "wojewodztwokor";
	public static final String PANSTWOKOR = "panstwokor";
	private static final String WWW = "www";
	private static final String LOGIN = "login";
	private static final String HASLO = "haslo";
	private static final String PLEC = "plec";
	private static final String SKYPE = "skype";
	private static final String KOMUNIKATORID = "komunikatorid";
	private static final String STANOWISKO = "stanowisko";
	private static final String ADRESYEMAILTEXT = "adresyemailtext";
	private static final String UWAGI = "uwagi";

	@Override
	protected String[] getRequiredFields() {
		// Returns the keys of this record's fields that are passed to the base class. Most
		// getValue* reads in this file use keys from this list.
		return new String[] { TELEFON1, TELEFON2, KIERUNEK, TELEFONKOMORKOWY, KONTAKT, FAX, ADRES, ADRESKOR, WWW, LOGIN, HASLO, SKYPE, KOMUNIKATORID, EMAIL,
				IDKONTRAHENTA, ADRES, ADRESDOM, ADRESMIESZKANIE, KODPOCZTOWY, IDMIASTO, ARC, KORESPONDENCJAUPDATE, IDMIASTOKOR, IDWOJEWODZTWOKOR,
				IDKRAJKOR, IDADRESUEMAIL, IDWOJEWODZTWO, IDKRAJ, ADRESDOMKOR, ADRESMIESZKANIEKOR, KODPOCZTOWYKOR, ADRESYEMAILTEXT, PLEC };
	}

	@Override
	protected int onGetIco(MetadataItem item, int ico) {
		// A chain of conditional assignments: each line keeps the incoming ico unless the key
		// matches. A key not listed, such as PLEC, returns the ico passed in unchanged. The keys
		// are distinct, so at most one line replaces it; for example, KIERUNEK yields 485.
		ico = item.getKey().equals(TELEFON1) || item.getKey().equals(TELEFON2) || item.getKey().equals(KIERUNEK) ? 485 : ico;
		ico = item.getKey().equals(TELEFONKOMORKOWY) ? 550 : ico;
		ico = item.getKey().equals(FAX) ? 585 : ico;
		ico = item.getKey().equals(ADRES) ? 413 : ico;
		ico = item.getKey().equals(ADRESKOR) ? 364 : ico;
		ico = item.getKey().equals(WWW) ? 437 : ico;
		ico = item.getKey().equals(LOGIN) ? 666 : ico;
		ico = item.getKey().equals(HASLO) ? 387 : ico;
		ico = item.getKey().equals(SKYPE) ? 967 : ico;
		ico = item.getKey().equals(KOMUNIKATORID) ? 752 : ico;
		ico = item.getKey().equals(EMAIL) ? 358 : ico;
		return ico;
	}

	@Override
	protected void onGetContextDetailActions() {
		// Base actions are added first, then these. Each first argument is the itemId that
		// onExtrasClick switches on. Where a trailing Const.Rights value is given, that right is
		// attached to the action.
		super.onGetContextDetailActions();
		addContextAction(105, "Zadzwoń ...", "", 968, ContextAction.EXTRA, true, true, true);
		addContextAction(106, "Wyślij sms ...", "", 574, ContextAction.EXTRA, true, true, true);
		addContextAction(110, "Na mapie ...", "", 969, ContextAction.EXTRA, true, true, true);
		addContextAction(111, "Dojazd ...", "", 970, ContextAction.EXTRA, true, true, true);
		addContextAction(107, "Wyślij e-mail ...", "", 977, ContextAction.ADD, false, true, true, Const.Rights.UPR_KORESPONDENCJA_DODAWANIE);
		addContextAction(108, "Dodaj korespondencję ...", "", 362, ContextAction.ADD, false, true, true, Const.Rights.UPR_KORESPONDENCJA_DODAWANIE);
		addContextAction(109, "Dodaj zadanie ...", "", 156, ContextAction.ADD, false, true, true, Const.Rights.UPR_ZADANIA_DODAWANIE);
		addContextAction(126, "Dodaj rezerwację ...", "", 956, ContextAction.ADD, false, true, true, Const.Rights.UPR_ZASOBY_DODAWANIE_REZERWACJI, 13);
		addContextAction(102, "Usuń", "Usuń osobę kontaktową", 109, ContextAction.MORE, false, false, true, Const.Rights.UPR_KONTAKTY_USUWANIE);
		// The two ARC checks are complementary, so exactly one of ids 103 and 104 is added,
		// depending on whether the record is archived.
		if (!getValueBoolean(ARC))
			addContextAction(103, "Do archiwum", "Przenieś do archiwum", 642, ContextAction.MORE, false, false, true);
		if (getValueBoolean(ARC))
			addContextAction(104, "Z archiwum", "Usuń z archiwum", 602, ContextAction.MORE, false, false, true);
		addContextAction(112, "Korespondencja ...", "Wyświetl korespondencję z tą osobą ...", 361, ContextAction.EXTRA, false, true, true);
		addContextAction(113, "Zadania ...", "Wyświetl zadania związane z tą osobą ...", 155, ContextAction.EXTRA, false, true, true);
		addContextAction(114, "Załączniki ...", "Wyświetl załączniki związane z tą osobą ...", 543, ContextAction.EXTRA, false, true, true);
		addContextAction(117, "Dodaj załącznik", "Dodaj nowy załącznik związany z tą osobą ...", 965, ContextAction.ADD, false, true, false);
		addContextAction(115, "Wiadomości ...", "Wyświetl wiadomości wewnętrzne związane z tą osobą ...", 949, ContextAction.EXTRA, false, true, true);
		addContextAction(116, "Dodaj wiadomość ...", "", 950, ContextAction.ADD, false, true, true);
		addContextAction(361, "Kopiuj adres główny kontrahenta", "Kopiuje dane adresu głównego z kartoteki wybranego kontrahenta", 413, ContextAction.MORE, true, true, false);
		addContextAction(362, "Kopiuj adres korespondencyjny kontrahenta", "Kopiuje dane adresu korespondencyjnego z kartoteki wybranego kontrahenta", 364, ContextAction.MORE, true, true, false);
		addContextAction(360, "Kopiuj telefony kontrahenta", "Kopiuje telefony z kartoteki wybranego kontrahenta", 485, ContextAction.MORE, true, true, false);
		addContextAction(131, "Dodaj zamówienie ...", "", 425, ContextAction.ADD, false, true, true, Const.Rights.UPR_ZAMOWIENIA_DODAWANIE, 14);
		addContextAction(132, "Zamówienia / oferty ...", "Wyświetl zamówienia / oferty związane z tą osobą ...", 424, ContextAction.EXTRA, false, true, true, Const.Rights.UPR_ZAMOWIENIA_REJESTR, 14);
		addContextAction(148, "Dodaj do projektu ...", "", 914, ContextAction.ADD, false, true, true, null, 12);
		addContextAction(135, "Projekty ...", "Wyświetl projekty powiązane z tą osobą ...", 805, ContextAction.EXTRA, false, true, true, null, 12);
		addContextAction(168, "Zapisz w kontaktach ...", "Dodaj osobę do listy kontaktów w telefonie ...", 80, ContextAction.EXTRA, true, true, true, null);
	}

	@Override
	protected boolean hasEditAction() {
		// Editing needs both the base permission and either of the two contact-correction rights.
		return super.hasEditAction() && (hasRight(Const.Rights.UPR_KONTAKTY_POPRAWA_OSOBY_KONTAKTOWEJ) || hasRight(Const.Rights.UPR_KONTAKTY_POPRAWA_DOWOLNEJ_OSOBY_KONTAKTOWEJ));
	}

	@Override
	protected void onGetMetadataItems() {
		// Without the password-assignment right, both the login and the password fields become
		// read-only.
		if (!hasRight(Const.Rights.UPR_KONTAKTY_NADAWANIE_HASLA)) {
			getItem(HASLO).setReadOnly(true);
			getItem(LOGIN).setReadOnly(true);
		}
		// When adding with IDKONTRAHENTA already filled in, that link is locked so the preset
		// value cannot be changed.
		if (getMode() == Const.ActivityItemModes.ADD && !isEmpty(IDKONTRAHENTA))
			getItem(IDKONTRAHENTA).setReadOnly(true);
		// ADRESYEMAILTEXT is hidden only in ADD mode.
		if (getMode() == Const.ActivityItemModes.ADD)
			getItem(ADRESYEMAILTEXT).setShowing(false);
	}

	@Override
	protected View onGetDBControl(MetadataItem item, ActivityItem activityItem) {
		// The base builds the control first; this override only alters the password field when it
		// is an EditText.
		View result = super.onGetDBControl(item, activityItem);
		if (item.getKey().equals(HASLO) && result != null && result instanceof EditText) {
			EditText e = (EditText) result;
			// Without the preview right, the password variation is ORed into the control's
			// existing input type so the text is masked.
			if (!hasRight(Const.Rights.UPR_KONTAKTY_PODGLAD_HASLA))
				e.setInputType(e.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		return result;
	}

	@Override
	protected int onGetInputTypeForChooseValueString(MetadataItem item, int defaultInputType) {
		// Applies the same masking rule as onGetDBControl to the input type of the value-entry
		// dialog for the password field.
		return item.getKey().equals(HASLO) && !hasRight(Const.Rights.UPR_KONTAKTY_PODGLAD_HASLA) ? defaultInputType | InputType.TYPE_TEXT_VARIATION_PASSWORD : defaultInputType;
	}

	@Override
	public boolean onExtrasClick(int itemId, int position) {
		// The base class gets the first chance at each id. Ids matched neither there nor in the
		// switch make this return false.
		if (super.onExtrasClick(itemId, position))
			return true;
		switch (itemId) {
		case 105:
			// zadzwon returns false when it cannot use the given numbers, and only then is the
			// toast shown.
			if (!zadzwon(getValueString(KIERUNEK), getValueString(TELEFON1), getValueString(TELEFON2), getValueString(TELEFONKOMORKOWY)))
				getApp().toastShort("Brak lub nieprawidłowe numery telefonów!");
			return true;
		case 106:
			// The SMS target is built from KIERUNEK and TELEFONKOMORKOWY only; TELEFON1 and
			// TELEFON2 are not used.
			if (!wyslijSms(new PhoneNumbers(getValueString(KIERUNEK), getValueString(TELEFONKOMORKOWY), "", true), ""))
				getApp().toastShort("Brak lub nieprawidłowy numer telefu komórkowego!");
			return true;
		case 107:
			// The e-mail is prefilled with the single address id held in IDADRESUEMAIL.
			wyslijEmail("", "", new int[] { getValueInteger(IDADRESUEMAIL) }, null, -1, 0, -1, -1, -1, -1, null, 1);
			return true;
		case 108:
			// The new correspondence is linked to IDKONTRAHENTA, to this record's id and to its
			// IDADRESUEMAIL.
			dodajKorespondencje(-1, 0, "", "", getValueInteger(IDKONTRAHENTA), getRecordId(), getValueInteger(IDADRESUEMAIL), -1, -1, 0, -1, -1, -1, 0);
			return true;
		case 109:
			dodajZadanie("", "", getValueInteger(IDKONTRAHENTA), getRecordId(), 0);
			return true;
		case 110:
		// Ids 110 and 111 share address selection; wybierzAdres later uses the id to choose
		// between naMapie and pokazDojazd.
		case 111:
			wybierzAdres(itemId);
			return true;
		case 112:
			// Each table id opened here has a matching LIST-mode branch in onGetListFilterValues
			// that limits the list to this record.
			startListActivity(Action.getEmpty(Const.TableId.T_KORESPONDENCJADZIENNIK_OK, 3), 0, true, itemId);
			return true;
		case 113:
			startListActivity(Action.getEmpty(Const.TableId.T_ZADANIA, 3), 0, true, itemId);
			return true;
		case 114:
			startListActivity(Action.getEmpty(Const.TableId.T_ZALACZNIKI, 3), 0, true, itemId, Const.TableId.T_KONTAKTY);
			return true;
		case 115:
			startListActivity(Action.getEmpty(Const.TableId.T_WIADOMOSCHEAD_OK, 3), 0, true, itemId);
			return true;
		case 116:
			// Fetches only idmanagera from the linked T_KONTRAHENT record, and the anonymous
			// callback handles the answer itself. The value is read from the "value" column of the
			// first row. A message is started only when the id is positive; otherwise nothing
			// happens.
			executeRequest(new RequestGetFields(Const.TableId.T_KONTRAHENT, getValueInteger(IDKONTRAHENTA)).add("idmanagera").setCancellable(true).setOnResponseCallback(new OnResponseCallback() {

				@Override
				public void onResponse(Response response) {
					if (response.isOK()) {
						ResponseGetFields rp = (ResponseGetFields) response;
						rp.getDataSet().first();
						int idmanagera = rp.getDataSet().getValue("value").asInteger();
						if (idmanagera > 0)
							dodajWiadomosc("", "", new Integer[] { idmanagera }, getTableId(), getRecordId(), 0);
					}
					else
						processResponseError(response);
				}
			}));
			return true;
		case 117:
			// dodajZalacznik is placed inside the Runnable given to getNewRecordId, so
			// getRecordId() is read only when that Runnable runs.
			getNewRecordId(new Runnable() {

				@Override
				public void run() {
					dodajZalacznik(getTableId(), getRecordId(), 0);
				}
			});
			return true;
		case 126:
			dodajRezerwacje(getValueInteger(IDKONTRAHENTA), getRecordId(), -1, -1, 0);
			return true;
		case 131:
			dodajZamowienie(getValueInteger(IDKONTRAHENTA), getRecordId(), -1, 1);
			return true;
		case 132:
			startListActivity(Action.getEmpty(Const.TableId.T_ZAMHEAD, 3), 0, true, itemId);
			return true;
		case 135:
			startListActivity(Action.getEmpty(Const.TableId.T_INWESTYCJA, 3), 0, true, itemId);
			return true;
		case 148:
			dodajKontaktProjektu(-1, getRecordId(), 0);
			return true;
		case 168:
			// The name is passed through Utils.capitalizeFully. The main phone is KIERUNEK and
			// TELEFON1 concatenated; for example, "12" and "3456" give "123456".
			dodajDoKsiazkiAdresowejTelefonu(Utils.capitalizeFully(getValueString(KONTAKT)), getValueString(TELEFONKOMORKOWY), getValueString(KIERUNEK) + getValueString(TELEFON1),
					getValueString(EMAIL), getValueString(STANOWISKO), getDisplayValue(IDKONTRAHENTA), getValueString(UWAGI));
			return true;
		case 360:
			// Ids 360 to 362 pass a null request, so each przepisz* method builds and executes a
			// request of its own.
			przepiszTelefony(getValueInteger(IDKONTRAHENTA), null);
			return true;
		case 361:
			przepiszAdresGlowny(getValueInteger(IDKONTRAHENTA), null);
			return true;
		case 362:
			przepiszAdresKorespondencyjny(getValueInteger(IDKONTRAHENTA), null);
			return true;
		}
		return false;
	}

	@Override
	protected String onGetListAddItemValues(int tableId) throws JSONException {
		// Returns the default values, as JSON text, for a new row added in a child list. For
		// example, T_ZAMHEAD with IDKONTRAHENTA 5 and record id 42 gives
		// {"idkontrahenta":5,"idodbiorcy":42}. Attachments get defaults here only outside VIEW
		// mode; in VIEW mode they fall through to super.
		if (tableId == Const.TableId.T_ZAMHEAD)
			return new JSONObject().put(IDKONTRAHENTA, getValueInteger(IDKONTRAHENTA)).put("idodbiorcy", getRecordId()).toString();
		else if (tableId == Const.TableId.T_KORESPONDENCJADZIENNIK_OK)
			return new JSONObject().put(IDKONTRAHENTA, getValueInteger(IDKONTRAHENTA)).put("idadresata", getRecordId()).toString();
		else if (tableId == Const.TableId.T_ZADANIA)
			return new JSONObject().put(IDKONTRAHENTA, getValueInteger(IDKONTRAHENTA)).put("idadresata", getRecordId()).toString();
		else if (tableId == Const.TableId.T_ZALACZNIKI && getMode() != Const.ActivityItemModes.VIEW)
			return new JSONObject().put("idrekordu", getRecordId()).put("idtabeli", getTableId()).put("typzalacznika", 0).put("baza", getTableId()).toString();
		else if (tableId == Const.TableId.T_WIADOMOSCHEAD_OK)
			return new JSONObject().put("idobiektu", getRecordId()).put("idtabeli", getTableId()).toString();
		else
			return super.onGetListAddItemValues(tableId);
	}

	@Override
	protected FilterValues onGetListFilterValues(int tableId, int mode, String query, FilterValues filterValues, Intent filterData, int actionId) {
		// Each LIST-mode branch drops the ARC filter and adds a filter on this record's id,
		// labelled with the contact's name. The messages branch also adds idtabeli. Other tables,
		// and other modes, go to super. The passed FilterValues object is changed in place and
		// returned.
		if (tableId == Const.TableId.T_ZAMHEAD && mode == Const.ActivityListModes.LIST) {
			filterValues.clear(ARC);
			filterValues.getItems().add(new FilterValue("idodbiorcy", 1, Value.getValue(Integer.valueOf(getRecordId()), 2), getValueString(KONTAKT), true, true));
		}
		else if (tableId == Const.TableId.T_INWESTYCJA && mode == Const.ActivityListModes.LIST) {
			filterValues.clear(ARC);
			filterValues.getItems().add(new FilterValue("idkontaktu", 1, Value.getValue(Integer.valueOf(getRecordId()), 2), getValueString(KONTAKT), true, true));
		}
		else if (tableId == Const.TableId.T_KORESPONDENCJADZIENNIK_OK && mode == Const.ActivityListModes.LIST) {
			filterValues.clear(ARC);
			filterValues.getItems().add(new FilterValue("idadresata", 1, Value.getValue(Integer.valueOf(getRecordId()), 2), getValueString(KONTAKT), true, true));
		}
		else if (tableId == Const.TableId.T_ZADANIA && mode == Const.ActivityListModes.LIST) {
			filterValues.clear(ARC);
			filterValues.getItems().add(new FilterValue("idadresata", 1, Value.getValue(Integer.valueOf(getRecordId()), 2), getValueString(KONTAKT), true, true));
		}
		else if (tableId == Const.TableId.T_ZALACZNIKI && mode == Const.ActivityListModes.LIST) {
			filterValues.clear(ARC);
			filterValues.getItems().add(new FilterValue("idkontaktu", 1, Value.getValue(Integer.valueOf(getRecordId()), 2), getValueString(KONTAKT), true, true));
		}
		else if (tableId == Const.TableId.T_WIADOMOSCHEAD_OK && mode == Const.ActivityListModes.LIST) {
			filterValues.clear(ARC);
			filterValues.getItems().add(new FilterValue("idobiektu", 1, Value.getValue(Integer.valueOf(getRecordId()), 2), getValueString(KONTAKT), true, true));
			filterValues.getItems().add(new FilterValue("idtabeli", 1, Value.getValue(Integer.valueOf(getTableId()), 2), "Kontakt", true, true));
		}
		else
			filterValues = super.onGetListFilterValues(tableId, mode, query, filterValues, filterData, actionId);
		return filterValues;
	}

	/**
	 * Formats the main and correspondence addresses, skipping any the Utils.isAdresEmpty check
	 * rejects. Neither present: toast. Only one present: that one is used directly. Both present
	 * and equal: the main address (index 0). Both present and different: the user is asked.
	 */
	private void wybierzAdres(final int menuAction) {
		String adresGlowny = null;
		if (!Utils.isAdresEmpty(getValueString(ADRES), getValueString(ADRESDOM), getValueString(ADRESMIESZKANIE), getValueString(KODPOCZTOWY), getDisplayValue(IDMIASTO)))
			adresGlowny = Utils.formatAdres(getValueString(ADRES), getValueString(ADRESDOM), getValueString(ADRESMIESZKANIE), getValueString(KODPOCZTOWY), getDisplayValue(IDMIASTO));
		String adresKor = null;
		if (!Utils.isAdresEmpty(getValueString(ADRESKOR), getValueString(ADRESDOMKOR), getValueString(ADRESMIESZKANIEKOR), getValueString(KODPOCZTOWYKOR), getDisplayValue(IDMIASTOKOR)))
			adresKor = Utils.formatAdres(getValueString(ADRESKOR), getValueString(ADRESDOMKOR), getValueString(ADRESMIESZKANIEKOR), getValueString(KODPOCZTOWYKOR), getDisplayValue(IDMIASTOKOR));
		if (Utils.isEmpty(adresGlowny) && Utils.isEmpty(adresKor))
			getApp().toastShort("Brak lub niekompletny adres!");
		if (!Utils.isEmpty(adresGlowny) && Utils.isEmpty(adresKor))
			wybierzAdres(menuAction, 0);
		if (Utils.isEmpty(adresGlowny) && !Utils.isEmpty(adresKor))
			wybierzAdres(menuAction, 1);
		if (!Utils.isEmpty(adresGlowny) && !Utils.isEmpty(adresKor)) {
			if (adresGlowny.equals(adresKor))
				wybierzAdres(menuAction, 0);
			else {
				// both addresses differ, let the user pick one
				executeDialog(12, getDialogInputChooseArgs("Wybierz adres", new String[] { adresGlowny, adresKor }, -1, new ParcelableOnClickListener() {

					@Override
					public void onSetValue(DialogInterface dialog, Object value, int which) {
						super.onSetValue(dialog, value, which);
						wybierzAdres(menuAction, which);
					}
				}));
			}
		}
	}

	/**
	 * Reads the five address parts of the chosen set: 0 is the main address, 1 the correspondence
	 * address, and any other index shows a toast and stops.
	 */
	private void wybierzAdres(int menuAction, int selAdres) {
		String adres, adresDom, adresMieszkanie, kodPocztowy, miasto;
		switch (selAdres) {
		case 0:
			adres = getValueString(ADRES);
			adresDom = getValueString(ADRESDOM);
			adresMieszkanie = getValueString(ADRESMIESZKANIE);
			kodPocztowy = getValueString(KODPOCZTOWY);
			miasto = getDisplayValue(IDMIASTO);
			break;
		case 1:
			adres = getValueString(ADRESKOR);
			adresDom = getValueString(ADRESDOMKOR);
			adresMieszkanie = getValueString(ADRESMIESZKANIEKOR);
			kodPocztowy = getValueString(KODPOCZTOWYKOR);
			miasto = getDisplayValue(IDMIASTOKOR);
			break;
		default:
			getApp().toastShort("Brak lub nieprawidłowy adres");
			return;
		}
		// Any menuAction other than 110 or 111 reads the address and then does nothing with it.
		switch (menuAction) {
		case 110:
			naMapie(adres, adresDom, adresMieszkanie, kodPocztowy, miasto);
			break;
		case 111:
			pokazDojazd(adres, adresDom, adresMieszkanie, kodPocztowy, miasto);
			break;
		}
	}

	@Override
	protected void onAfterSetValue(MetadataItem item) {
		super.onAfterSetValue(item);
		// While editing, changing the linked IDKONTRAHENTA clears KORESPONDENCJAUPDATE.
		if ((getMode() == Const.ActivityItemModes.EDIT) && (item.getKey().equals(IDKONTRAHENTA)))
			setValueEmpty(KORESPONDENCJAUPDATE);
		// When adding, choosing a non-empty IDKONTRAHENTA copies that record's phones and both
		// addresses at once.
		if (getMode() == Const.ActivityItemModes.ADD && item.is(IDKONTRAHENTA) && !isEmpty(IDKONTRAHENTA))
			przepiszAdresyITelefony(item.getValue().asInteger());
		// PLEC is filled in from the name only while it is empty, so a value already chosen is
		// never overwritten.
		if (getMode() != Const.ActivityItemModes.VIEW && item.is(KONTAKT) && !item.isEmpty() && isEmpty(PLEC))
			setValueIntegerAndRefresh(PLEC, Utils.plecNaPodstawieImienia(getValueString(KONTAKT)));
	}

	private void przepiszAdresyITelefony(int idkontrahenta) {
		// A value of zero or below means no linked record, so a toast is shown and no request is
		// sent.
		if (idkontrahenta <= 0)
			getApp().toastShort("Nie wybrano kontrahenta!");
		else {
			// Builds one shared request. Each przepisz* call below receives it non-null, so it
			// only appends its keys and does not execute. dodajPolaDoMonitu may add more keys, and
			// then the request is sent once.
			RequestGetFields request = new RequestGetFields(Const.TableId.T_KONTRAHENT, idkontrahenta);
			request.setTaskId(Const.Tasks.POBIERZ_DANE_KONTRAHENTA);
			request.setCancellable(true);
			przepiszTelefony(idkontrahenta, request);
			przepiszAdresGlowny(idkontrahenta, request);
			przepiszAdresKorespondencyjny(idkontrahenta, request);
			dodajPolaDoMonitu(request);
			executeRequest(request);
		}
	}

	private void przepiszTelefony(int idkontrahenta, RequestGetFields request) {
		if (idkontrahenta <= 0)
			getApp().toastShort("Nie wybrano kontrahenta!");
		else {
			// execute is true only when this method created the request itself; a request passed
			// in is left for the caller to execute.
			boolean execute = false;
			if (request == null) {
				request = new RequestGetFields(Const.TableId.T_KONTRAHENT, idkontrahenta);
				request.setTaskId(Const.Tasks.POBIERZ_DANE_KONTRAHENTA);
				request.setCancellable(true);
				execute = true;
			}
			// These keys are the phone keys that onResponse copies back.
			request.add(KIERUNEK);
			request.add(TELEFON1);
			request.add(TELEFON2);
			request.add(FAX);
			request.add(TELEFONKOMORKOWY);
			if (execute)
				executeRequest(request);
		}
	}

	private void przepiszAdresKorespondencyjny(int idkontrahenta, RequestGetFields request) {
		if (idkontrahenta <= 0)
			getApp().toastShort("Nie wybrano kontrahenta!");
		else {
			boolean execute = false;
			if (request == null) {
				request = new RequestGetFields(Const.TableId.T_KONTRAHENT, idkontrahenta);
				request.setTaskId(Const.Tasks.POBIERZ_DANE_KONTRAHENTA);
				request.setCancellable(true);
				execute = true;
			}
			// These keys are the correspondence-address keys; the three display-name keys let
			// przepiszPole fill the dictionary cache.
			request.add(ADRESKOR);
			request.add(ADRESDOMKOR);
			request.add(ADRESMIESZKANIEKOR);
			request.add(KODPOCZTOWYKOR);
			request.add(IDMIASTOKOR);
			request.add(IDWOJEWODZTWOKOR);
			request.add(IDKRAJKOR);
			request.add(MIASTOKOR);
			request.add(WOJEWODZTWOKOR);
			request.add(PANSTWOKOR);
			if (execute)
				executeRequest(request);
		}
	}

	private void przepiszAdresGlowny(int idkontrahenta, RequestGetFields request) {
		if (idkontrahenta <= 0)
			getApp().toastShort("Nie wybrano kontrahenta!");
		else {
			boolean execute = false;
			if (request == null) {
				request = new RequestGetFields(Const.TableId.T_KONTRAHENT, idkontrahenta);
				request.setTaskId(Const.Tasks.POBIERZ_DANE_KONTRAHENTA);
				request.setCancellable(true);
				execute = true;
			}
			// These keys are the main-address keys, paired the same way: IDMIASTO with MIASTO,
			// IDWOJEWODZTWO with WOJEWODZTWO, IDKRAJ with PANSTWO.
			request.add(ADRES);
			request.add(ADRESDOM);
			request.add(ADRESMIESZKANIE);
			request.add(KODPOCZTOWY);
			request.add(IDMIASTO);
			request.add(IDWOJEWODZTWO);
			request.add(IDKRAJ);
			request.add(MIASTO);
			request.add(WOJEWODZTWO);
			request.add(PANSTWO);
			if (execute)
				executeRequest(request);
		}
	}

	@Override
	public void onResponse(Response response) {
		// The base handles the response first; anything it marked as processed is skipped here.
		super.onResponse(response);
		if (!response.isProcessed()) {
			// Only responses tagged POBIERZ_DANE_KONTRAHENTA are handled. przepiszPole skips keys
			// missing from the data set, so a phones-only response leaves the address fields as
			// they are.
			if (response.getRequest().getTaskId() == Const.Tasks.POBIERZ_DANE_KONTRAHENTA) {
				if (response.isOK()) {
					ResponseGetFields rp = (ResponseGetFields) response;
					DataSet d = rp.getDataSet();
					przepiszPole(d, KIERUNEK, KIERUNEK);
					przepiszPole(d, TELEFON1, TELEFON1);
					przepiszPole(d, TELEFON2, TELEFON2);
					przepiszPole(d, TELEFONKOMORKOWY, TELEFONKOMORKOWY);
					przepiszPole(d, FAX, FAX);
					przepiszPole(d, ADRES, ADRES);
					przepiszPole(d, ADRESDOM, ADRESDOM);
					przepiszPole(d, ADRESMIESZKANIE, ADRESMIESZKANIE);
					przepiszPole(d, KODPOCZTOWY, KODPOCZTOWY);
					przepiszPole(d, IDMIASTO, IDMIASTO, MIASTO);
					przepiszPole(d, IDWOJEWODZTWO, IDWOJEWODZTWO, WOJEWODZTWO);
					przepiszPole(d, IDKRAJ, IDKRAJ, PANSTWO);
					przepiszPole(d, ADRESKOR, ADRESKOR);
					przepiszPole(d, ADRESDOMKOR, ADRESDOMKOR);
					przepiszPole(d, ADRESMIESZKANIEKOR, ADRESMIESZKANIEKOR);
					przepiszPole(d, KODPOCZTOWYKOR, KODPOCZTOWYKOR);
					przepiszPole(d, IDMIASTOKOR, IDMIASTOKOR, MIASTOKOR);
					przepiszPole(d, IDWOJEWODZTWOKOR, IDWOJEWODZTWOKOR, WOJEWODZTWOKOR);
					przepiszPole(d, IDKRAJKOR, IDKRAJKOR, PANSTWOKOR);
					// Runs after all copies, receiving the same data set that holds any keys
					// dodajPolaDoMonitu requested.
					monitPoWyborzeKontrahenta(getTableId(), rp.getDataSet());
				}
				else
					processResponseError(response);
				// The response is marked processed on both success and error.
				response.setProcessed(true);
			}
		}
	}

	/**
	 * Copies a dictionary field, and only when both the display row and the id row exist. The
	 * display text must be read before the second locate, because locate moves the current row.
	 * The text is cached under the item's dictionary before the id is set and refreshed.
	 */
	private void przepiszPole(DataSet d, String dataSetKey, String itemKey, String dataSetDisplayKey) {
		if (d.locate("key", dataSetDisplayKey)) {
			String displayValue = d.getValue("value").asString();
			if (d.locate("key", dataSetKey)) {
				int value = d.getValue("value").asInteger();
				itemController.putCachedValue(getItem(itemKey).getDictionary(), value, displayValue);
				setValueIntegerAndRefresh(itemKey, value);
			}
		}
	}

	/**
	 * Copies a plain string field by key; a missing key leaves the item unchanged.
	 */
	private void przepiszPole(DataSet d, String dataSetKey, String itemKey) {
		if (d.locate("key", dataSetKey))
			setValueString(itemKey, d.getValue("value").asString());
	}

	@Override
	protected String getSubtitle() {
		// The subtitle is the KONTAKT value.
		return getValueString(KONTAKT);
	}
}
