/*
 * Backs the screen for one document line, a product with quantity and price, and keeps its price,
 * discount, VAT, currency-rate, value, margin and profit fields consistent as values change. Field
 * changes arrive in onAfterSetValue. Each change either recomputes at once through przeliczCeny
 * and przelicz, or sends a RequestGetFields whose answer comes back in onResponse by task id and
 * then reruns the same recomputation. Values the form lacks are read from the master record's
 * values through get. Extra menu actions open earlier order or invoice lines to copy a price from,
 * and onValidateLocal runs price, rate, quantity, profit, discount and duplicate checks before the
 * base class validates.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.ParamsCache;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.ZamUtils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.entities.FilterValue;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.interfaces.DBControl;
import pl.solnelix.gonetdroid.requests.RequestGetFields;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetFields;
import pl.solnelix.gonetdroid.ui.base.ActivityDetailItem;

public class ActivityZamowieniePozycja extends ActivityDetailItem {
	/**
	 * Keys of the line's data; each string names a metadata item on the form or a value in the
	 * master record, and get, the setValue calls and the request field lists all address data by
	 * these names.
	 */
	public static final String LP = "lp";
	
	public static final String IDTOWARU = "idtowaru";
	public static final String IDWARIANTU = "idwariantu";
	public static final String NAZWA = "nazwa";
	public static final String MODYFIKATOR = "modyfikator";
	public static final String WARIANT = "wariant";
	public static final String VAT = "vat";
	public static final String JM = "jm";
	public static final String ILOSC = "ilosc";
	public static final String GRUPACENOWA = "grupacenowa";
	public static final String RABATPROC = "rabatproc";
	public static final String ZYSK = "zysk";
	public static final String MAXRABAT = "maxrabat";
	
	public static final String IDVAT = "idvat";
	public static final String IDJEDNOSTKI = "idjednostki";

	public static final String ZAKUPNETTO = "zakupnetto";
	public static final String CENANETTO = "cenanetto";
	public static final String CENABRUTTO = "cenabrutto";

	public static final String MARZA = "marza";
	public static final String MAXRABATPROC = "maxrabatproc";
	public static final String WARTOSCPORABACIEWALDOK = "wartoscporabaciewaldok";
	public static final String WARTOSCDOSTEPNEGORABATUWALDOK = "wartoscdostepnegorabatuwaldok";
	
	// WALUTA
	
	public static final String IDWALUTY = "idwaluty";
	/**
	 * Rate fields of the line's own currency; KURSL and KURSM are reset to 1 and 1 whenever the
	 * currency is empty or id 1, or no rate record is chosen.
	 */
	public static final String IDKURSUWALUTY = "idkursuwaluty";
	public static final String KURSM = "kursm";
	public static final String KURSL = "kursl";
	public static final String KURSDATA = "kursdata";
	
	// WALUTA w DOKUMENCIE

	public static final String IDWALUTYDOK = "idwalutydok";
	/**
	 * Document-level currency and rate; the code reads these from the master values, directly or
	 * through get's fallback.
	 */
	public static final String IDKURSUWALUTYDOK = "idkursuwalutydok";
	public static final String KURSMDOK = "kursmdok";
	public static final String KURSLDOK = "kursldok";
	public static final String KURSDATADOK = "kursdatadok";
	public static final String SYMBOLWALUTYDOK = "symbolwalutydok";
	
	/**
	 * Prices in the line's currency and their counterparts converted into the document currency
	 * (the DOK variants); przeliczCeny keeps each pair in step in both directions.
	 */
	public static final String CENAWAL = "cenawal";
	public static final String CENAWALDOK = "cenawaldok";
	public static final String CENABRUTTOWAL = "cenabruttowal";
	public static final String CENABRUTTOWALDOK = "cenabruttowaldok";
	
	public static final String ANULOWANY = "anulowany";
	public static final String USUNIETY = "usuniety";
	
	/**
	 * Derived amounts: the after-discount prices come from przeliczCeny and the totals, net sale
	 * and purchase values from wyliczWartosc and wyliczZysk, so they are recomputed rather than
	 * typed.
	 */
	public static final String WARTOSCRABATUWALDOK = "wartoscrabatuwaldok";
	public static final String CENAPORABACIEWALDOK = "cenaporabaciewaldok";
	public static final String CENABRUTTOPORABACIEWALDOK = "cenabruttoporabaciewaldok";
	public static final String WARTOSCPORABACIEWALDOKVAT = "wartoscporabaciewaldokvat";
	public static final String WARTOSCPORABACIEWALDOKBRUTTO = "wartoscporabaciewaldokbrutto";
	public static final String WARTOSCSPRZEDAZYNETTO = "wartoscsprzedazynetto";
	public static final String WARTOSCZAKUPUNETTO = "wartosczakupunetto";
			
	/**
	 * Selects the przeliczCeny branch: a change to the line-currency price, to the
	 * document-currency price, or to the discount percentage.
	 */
	private static final int SRC_CENAWAL = 0;
	private static final int SRC_CENAWALDOK = 1;
	private static final int SRC_RABATPROC = 2;
			
	@Override
	protected boolean hasExtraActions() {
		return true;
	}
	
	/**
	 * Menu ids for the extra actions; onExtrasClick dispatches on them, and onGetListFilterValues
	 * compares the relation against the two ids that narrow a list by idkontrahenta.
	 */
	private static final int MENU_POKAZ_ZDJECIE = 302;
	private static final int MENU_SRZEDAZ_TOWARU = 303;
	private static final int MENU_SRZEDAZ_TOWARU_KONTRAHENTOWI = 304;
	private static final int MENU_ZAMOWIENIA_TOWARU = 305;
	private static final int MENU_ZAMOWIENIA_TOWARU_KONTRAHENTA = 306;
	
	/**
	 * Registers five extra actions ahead of the base class's own; the four list actions also pass
	 * a right constant and a further number to addContextAction.
	 */
	@Override
	protected void onGetContextDetailActions() {
		addContextAction(MENU_POKAZ_ZDJECIE, "Pokaż zdjęcie ...", "", 862, ContextAction.EXTRA, true, true, true);
		addContextAction(MENU_SRZEDAZ_TOWARU, "Sprzedaż ...", "", 545, ContextAction.EXTRA, true, true, true, Const.Rights.UPR_FAKTURY_DOSTEP_DO_REJESTRU_FAKTUR_SZCZEGOLY, 15);
		addContextAction(MENU_SRZEDAZ_TOWARU_KONTRAHENTOWI, "Sprzedaż do kontrahenta ...", "", 458, ContextAction.EXTRA, true, true, true, Const.Rights.UPR_FAKTURY_DOSTEP_DO_REJESTRU_FAKTUR_SZCZEGOLY, 15);
		addContextAction(MENU_ZAMOWIENIA_TOWARU, "Zamówienia ...", "", 417, ContextAction.EXTRA, true, true, true, Const.Rights.UPR_FAKTURY_DOSTEP_DO_REJESTRU_FAKTUR_SZCZEGOLY, 15);
		addContextAction(MENU_ZAMOWIENIA_TOWARU_KONTRAHENTA, "Zamówienia kontrahenta ...", "", 459, ContextAction.EXTRA, true, true, true, Const.Rights.UPR_FAKTURY_DOSTEP_DO_REJESTRU_FAKTUR_SZCZEGOLY, 15);
		super.onGetContextDetailActions();
	}
	
	/**
	 * Every extra action here needs a product first; when it is missing the error is shown and
	 * true is still returned, so the base class does not handle the id as well. Each pair of order
	 * or sale entries opens the same list, and the menu id passed as the last argument later
	 * decides whether that list is narrowed by idkontrahenta.
	 */
	@Override
	public boolean onExtrasClick(final int menuID, int recordId) {
		boolean processed = false;
		switch (menuID) {
			case MENU_POKAZ_ZDJECIE: 
					if (isEmpty(IDTOWARU)) {
							showError(IDTOWARU, "Wybierz towar / usługę!", "Wybierz towar / usługę!");
							processed = true;
							break;
					} 
					// Requests the product's zdjecie field as a cancellable request; the answer is
					// handled under POBIERZ_ZDJECIE_TOWARU in onResponse.
					RequestGetFields rq = new RequestGetFields(Const.TableId.T_TOWARY, getValueInteger(IDTOWARU));
					rq.setTaskId(Const.Tasks.POBIERZ_ZDJECIE_TOWARU);
					rq.add("zdjecie");
					rq.setCancellable(true);
					executeRequest(rq);
					processed = true;
					break;
			case MENU_ZAMOWIENIA_TOWARU_KONTRAHENTA:
			case MENU_ZAMOWIENIA_TOWARU:
					if (isEmpty(IDTOWARU)) {
						showError(IDTOWARU, "Wybierz towar / usługę!", "Wybierz towar / usługę!");
						processed = true;
						break;
					} 
					
					// The chosen record comes back through onChoose under the name ZAMDETAIL_CENA,
					// which then fetches that line's price.
					startChooseActivity(Const.TableId.T_ZAMDETAIL, getRecordId(), "ZAMDETAIL_CENA", -1, -1, false, menuID);
					
					processed = true;
					break;
			case MENU_SRZEDAZ_TOWARU_KONTRAHENTOWI:
			case MENU_SRZEDAZ_TOWARU:
					if(isEmpty(IDTOWARU)) {
						showError(IDTOWARU, "Wybierz towar / usługę!", "Wybierz towar / usługę!");
						processed = true;
						break; 
					} 
					
					startChooseActivity(Const.TableId.T_FAKDETAIL, getRecordId(), "FAKDETAIL_CENA", -1, -1, false, menuID);
					
					processed = true;
					break;
					
			default:
					processed = super.onExtrasClick(menuID, recordId);
		}
		return processed;
	}
	
	/**
	 * Recomputes converted and after-discount prices from the field that changed, then runs
	 * przelicz for totals and profit. From the line currency a price is multiplied by KURSL /
	 * KURSM and then by KURSMDOK / KURSLDOK. A price of 10.00 with KURSL 4.5 and KURSM 1, against
	 * a document rate of 1 and 1, gives 45.00. The reverse branch turns 45.00 back into 10.00, and
	 * the brutto prices follow the same formulas. A source value with no case only runs przelicz.
	 */
	@SuppressWarnings("incomplete-switch")
	private void przeliczCeny(int source) {
		
		switch(source) {
			case SRC_CENAWAL: setValueDouble(CENAWALDOK, Utils.roundTo(get(CENAWAL) * get(KURSL) / get(KURSM) * get(KURSMDOK) / get(KURSLDOK), 2));
			  // CENANETTO is computed from the document-currency price and the document rate, not
			  // from CENAWAL directly.
			  setValueDouble(CENANETTO, ZamUtils.wyliczCeneWaluta(get(CENAWALDOK), get(KURSLDOK), get(KURSMDOK)));
				setValueDouble(CENAPORABACIEWALDOK, ZamUtils.wyliczCenePoRabacie(get(CENAWALDOK),  get(RABATPROC)));
			  setValueDouble(CENABRUTTOWALDOK, Utils.roundTo(get(CENABRUTTOWAL) * get(KURSL) / get(KURSM) * get(KURSMDOK) / get(KURSLDOK), 2));
				setValueDouble(CENABRUTTO, ZamUtils.wyliczCeneWaluta(get(CENABRUTTOWALDOK), get(KURSLDOK), get(KURSMDOK)));
				setValueDouble(CENABRUTTOPORABACIEWALDOK, ZamUtils.wyliczCenePoRabacie(get(CENABRUTTOWALDOK),  get(RABATPROC)));
				break;
				
				case SRC_CENAWALDOK: 	
					setValueDouble(CENAWAL, Utils.roundTo(get(CENAWALDOK) * get(KURSLDOK) / get(KURSMDOK) * (get(KURSM) / get(KURSL)), 2));
					setValueDouble(CENANETTO, ZamUtils.wyliczCeneWaluta(get(CENAWALDOK), get(KURSLDOK), get(KURSMDOK)));
					setValueDouble(CENAPORABACIEWALDOK, ZamUtils.wyliczCenePoRabacie(get(CENAWALDOK),  get(RABATPROC)));
				  setValueDouble(CENABRUTTOWAL, Utils.roundTo(get(CENABRUTTOWALDOK) * get(KURSLDOK) / get(KURSMDOK) * (get(KURSM) / get(KURSL)), 2));
					setValueDouble(CENABRUTTO, ZamUtils.wyliczCeneWaluta(get(CENABRUTTOWALDOK), get(KURSLDOK), get(KURSMDOK)));
					setValueDouble(CENABRUTTOPORABACIEWALDOK, ZamUtils.wyliczCenePoRabacie(get(CENABRUTTOWALDOK),  get(RABATPROC)));
					
				break;
				
			case SRC_RABATPROC: 
				setValueDouble(CENAPORABACIEWALDOK, ZamUtils.wyliczCenePoRabacie(get(CENAWALDOK),  get(RABATPROC)));
				setValueDouble(CENABRUTTOPORABACIEWALDOK, ZamUtils.wyliczCenePoRabacie(get(CENABRUTTOWALDOK),  get(RABATPROC)));
				break;
		}
		
		przelicz();
	}
	
	/**
	 * Reads a value as a double for the formulas. A field on the form gives its integer or double
	 * value according to its metadata type. A name the form lacks is looked up in the master
	 * record's values, and a missing value there yields 0.0.
	 */
	double get (String fieldName) {
		double value;
		if (!fieldExists(fieldName)) {
			Value v = itemController.getMasterValues().get(fieldName);
			value = v != null ? (v.isInteger() ? v.asInteger() : v.asDouble()) : 0.0d;
		}
		else {
			MetadataItem item = getItem(fieldName);
			value = item.getType() == Const.ValueTypes.INTEGER ? item.getValue().asInteger() : item.getValue().asDouble();
		}
		return value;
	}
	
	/**
	 * Returns idkontrahenta from the master values, or -1 when it is absent or not an integer;
	 * only the choose-list filters use it.
	 */
	int getIdKontrahenta() {
		Value v = itemController.getMasterValues().get("idkontrahenta");
		return v != null && v.isInteger() ? v.asInteger() : -1;
	}
	
	/**
	 * Order matters: wyliczZysk and wyliczRabatDostepny both read WARTOSCPORABACIEWALDOK, which
	 * wyliczWartosc has just written.
	 */
	private void przelicz() {
		wyliczWartosc();
		wyliczZysk();
		wyliczRabatDostepny();
	}
	
	/**
	 * Both outputs are reset to 0 first, so they stay 0 unless C_KNF_ZAMOWIENIA_MAX_RABAT is 1 and
	 * MAXRABATPROC is not exactly 1. Otherwise the limit is rabatprockontrahent plus MAXRABATPROC,
	 * for example 5 + 10 = 15. The available amount is the current value after discount minus the
	 * rounded value at that limit, both in document currency.
	 */
	private void wyliczRabatDostepny() {
		setValueDouble(MAXRABAT, 0);
		setValueDouble(WARTOSCDOSTEPNEGORABATUWALDOK, 0);
		
		if (ParamsCache.getValue("C_KNF_ZAMOWIENIA_MAX_RABAT").asInteger() == 1 && getValueDouble(MAXRABATPROC) != 1d) {
		
				setValueDouble(MAXRABAT, get("rabatprockontrahent") + get(MAXRABATPROC));
				setValueDouble(WARTOSCDOSTEPNEGORABATUWALDOK, get(WARTOSCPORABACIEWALDOK) - Utils.roundTo(ZamUtils.wyliczCenePoRabacie(get(CENAWALDOK), get(MAXRABAT)) * get(ILOSC), 2));
			}
	}
	
	/**
	 * Each step rounds to 2 places and reads the previous result back through get. With an
	 * after-discount price of 10.00, quantity 3 and VAT 23, the value is 30.00, the VAT 6.90 and
	 * the gross 36.90. With a pre-discount price of 12.00 the discount amount is 36.00 - 30.00 =
	 * 6.00. VAT holds a percentage, hence the division by 100.
	 */
	private void wyliczWartosc() {
		setValueDouble(WARTOSCPORABACIEWALDOK, Utils.roundTo(get(CENAPORABACIEWALDOK) * get(ILOSC), 2));
		setValueDouble(WARTOSCPORABACIEWALDOKVAT,  Utils.roundTo(get(WARTOSCPORABACIEWALDOK) * get(VAT) / 100d, 2));
		setValueDouble(WARTOSCPORABACIEWALDOKBRUTTO, Utils.roundTo(get(WARTOSCPORABACIEWALDOK) + get(WARTOSCPORABACIEWALDOKVAT), 2));
		setValueDouble(WARTOSCRABATUWALDOK, Utils.roundTo(Utils.roundTo(get(CENAWALDOK) * get(ILOSC), 2) - get(WARTOSCPORABACIEWALDOK), 2));
	}
	
	/**
	 * Converts the document-currency value to net through the document rate, multiplies the
	 * purchase price by quantity, and derives margin and profit from the two. For example, 3 units
	 * at 8.00 against a net sale of 30.00 give a purchase value of 24.00 and a profit of 6.00.
	 * Recolouring follows because the sign of the profit decides the profit field's colour.
	 */
	private void wyliczZysk() {
		setValueDouble(WARTOSCSPRZEDAZYNETTO, ZamUtils.wyliczCeneWaluta(get(WARTOSCPORABACIEWALDOK), get(KURSLDOK), get(KURSMDOK)));
		setValueDouble(WARTOSCZAKUPUNETTO, Utils.roundTo(get(ILOSC) * get(ZAKUPNETTO), 2));
		setValueDouble(MARZA, ZamUtils.wyliczMarze(get(WARTOSCZAKUPUNETTO), get(WARTOSCSPRZEDAZYNETTO)));
		setValueDouble(ZYSK, Utils.roundTo(get(WARTOSCSPRZEDAZYNETTO) - get(WARTOSCZAKUPUNETTO), 2));
		
		ustawKolory();
	}
	
	/**
	 * The rate picker is shown only when the line's currency id is not 1.
	 */
	private void wyswietlOpcjeWalutowe() {
		setControlShowing(IDKURSUWALUTY, !(getValueInteger(IDWALUTY) == 1));
	}
	
	/**
	 * Each block below tests the changed item's name. Each block either recomputes at once or
	 * sends a RequestGetFields whose result lands in onResponse, which then recomputes.
	 */
	@Override
	protected void onAfterSetValue(MetadataItem item) {
		super.onAfterSetValue(item);
		
		if (item.is(CENAWAL)) przeliczCeny(SRC_CENAWAL);
		if (item.is(CENAWALDOK)) przeliczCeny(SRC_CENAWALDOK);
		
		// An empty VAT choice sets the rate to 0 and recomputes now; a chosen one fetches the
		// dictionary record's infointeger and recomputes when POBIERZ_STAWKE_VAT answers.
		if (item.is(IDVAT)) {
			if (!item.isEmpty()) {
				RequestGetFields rq = new RequestGetFields(Const.TableId.T_SLOWNIK, getValueInteger(IDVAT));
				rq.setTaskId(Const.Tasks.POBIERZ_STAWKE_VAT);
				rq.add("infointeger");
				executeRequest(rq);
			}
			else {
				setValueInteger(VAT, 0);
			  przelicz();
			}
		}
		
		// Keeps the hidden WARIANT text equal to the chosen variant's display value, or empty when
		// no variant is chosen.
		if (item.is(IDWARIANTU)) {
			if (!item.isEmpty()) {
				setValueString(WARIANT, getDisplayValue(IDWARIANTU));
			}
			else
				setValueEmpty(WARIANT);
		}
		
		// An empty currency and currency id 1 both need no rate: the rate becomes 1 and 1 with no
		// rate record or date, and prices are reconverted.
		if (item.is(IDWALUTY)) { // awaryjne sprawdzanie waluty i kursu
			wyswietlOpcjeWalutowe();
			if (isEmpty(IDWALUTY) || getValueInteger(IDWALUTY) == 1) {
				setValueDouble(KURSL, 1d);
				setValueInteger(KURSM, 1);
				setValueEmpty(IDKURSUWALUTY);
				setValueEmpty(KURSDATA);
				przeliczCeny(SRC_CENAWAL);
			}
			else {
				// When the line's currency equals the document's, the document's rate record,
				// multipliers and date are copied from the master values, so the line converts at
				// the same rate; these keys are expected in the master values.
				int idwalutydok = itemController.getMasterValues().get(IDWALUTYDOK).asInteger(); 
				if (idwalutydok == getValueInteger(IDWALUTY)) {
					int idkursuwalutydok = itemController.getMasterValues().get(IDKURSUWALUTYDOK).asInteger();
					int kursmdok = itemController.getMasterValues().get(KURSMDOK).asInteger();
					double kursldok = itemController.getMasterValues().get(KURSLDOK).asDouble();
					long kursdatadok = itemController.getMasterValues().get(KURSDATADOK).asLong();
					setValueIntegerAndRefresh(IDKURSUWALUTY, idkursuwalutydok);
					setValueInteger(KURSM, kursmdok);
					setValueDouble(KURSL, kursldok);
					setValueLong(KURSDATA, kursdatadok);
					przeliczCeny(SRC_CENAWAL);
				}
				else {
					// A different currency starts with no rate record and 1 and 1, and
					// onValidateLocal refuses to save until a rate is chosen.
					setValueEmpty(IDKURSUWALUTY);
					setValueDouble(KURSL, 1d);
					setValueInteger(KURSM, 1);
					setValueEmpty(KURSDATA);
					
					przeliczCeny(SRC_CENAWAL);
				}
			}
		}
		
		
		// A chosen rate is fetched only outside VIEW mode and arrives as POBIERZ_DANE_KURSU;
		// clearing the rate falls back to 1 and 1 and reconverts.
		if (item.is(IDKURSUWALUTY)) {
			if (!item.isEmpty()) {
				if (getMode() != Const.ActivityItemModes.VIEW) {
					RequestGetFields rq = new RequestGetFields(Const.TableId.T_KURSYWALUT, item.getValue().asInteger());
					rq.setTaskId(Const.Tasks.POBIERZ_DANE_KURSU);
					rq.add(KURSL);
					rq.add(KURSM);
					rq.add(KURSDATA);
					executeRequest(rq);
				}
			}
			else {
				setValueDouble(KURSL, 1d);
				setValueInteger(KURSM, 1);
				setValueEmpty(IDKURSUWALUTY);
				setValueEmpty(KURSDATA);
				przeliczCeny(SRC_CENAWAL);
			}
		}
		
		// A discount change only refreshes the after-discount prices and totals, then recolours
		// the discount field.
		if (item.is(RABATPROC)) {
			przeliczCeny(SRC_RABATPROC);
			ustawKolory();
		}
		
		// Quantity and purchase price affect only totals and profit, so the price conversion is
		// skipped for them.
		if (item.is(ILOSC)) przelicz();
		
		if (item.is(ZAKUPNETTO)) wyliczZysk();
		
		// Refetches the product's price column for the new group, whose field name comes from
		// ActivityTowar.getCena, together with idwaluty4 and waluta4kod. It is skipped when the
		// group is empty, no product is chosen, or the screen is in VIEW mode.
		if (item.is(GRUPACENOWA)) {
			if (!item.isEmpty() && !isEmpty(IDTOWARU) && getMode() != Const.ActivityItemModes.VIEW) {
				RequestGetFields rq = new RequestGetFields(Const.TableId.T_TOWARY, getValueInteger(IDTOWARU));
				rq.setTaskId(Const.Tasks.POBIERZ_CENE_TOWARU);
				rq.add(ActivityTowar.getCena(getValueInteger(GRUPACENOWA)));
				rq.add("idwaluty4");
				rq.add("waluta4kod");
				executeRequest(rq);
			}
		}
		
		// Choosing a product loads name, group price, currency, VAT, unit, cenazakupu,
		// maxrabatproc and modyfikator in one request; clearing it resets the line through
		// wyczyscTowar.
		if (item.is(IDTOWARU)) {
			if (!item.isEmpty()) {
				RequestGetFields rq = new RequestGetFields(Const.TableId.T_TOWARY, getValueInteger(IDTOWARU));
				rq.setTaskId(Const.Tasks.POBIERZ_DANE_TOWARU);
				rq.add("nazwa");
				rq.add(ActivityTowar.getCena(getValueInteger(GRUPACENOWA)));
				rq.add("idwaluty4");
				rq.add("waluta4kod");
				rq.add("idvat");
				rq.add("vatnazwa");
				rq.add("vat");
				rq.add("idjednostki");
				rq.add("jm");
				rq.add("cenazakupu");
				rq.add("maxrabatproc");
				rq.add("modyfikator");
				executeRequest(rq);
			}
			else {
				wyczyscTowar();
			}
		}
	}
	
	
	
	/**
	 * Applies rights to visibility and editability after the base class builds the items, then
	 * recomputes so that derived fields are filled on open. Without
	 * UPR_ZAMOWIENIA_ZMIANA_CENY_WYJSCIOWEJ the two price fields stay editable only while they are
	 * 0, so a missing price can still be typed in. In VIEW mode the price group is hidden.
	 */
	@Override
	protected void onGetMetadataItems() {
		super.onGetMetadataItems();
		
		setControlShowing(NAZWA, hasRight(Const.Rights.UPR_ZAMOWIENIA_ZMIANA_NAZWY_TOWARU));
		setControlShowing(ZAKUPNETTO, hasRight(Const.Rights.UPR_ZAMOWIENIA_INFO_ZYSK));
		setControlShowing(CENANETTO, hasRight(Const.Rights.UPR_ZAMOWIENIA_INFO_ZYSK));
		setControlShowing(MARZA, hasRight(Const.Rights.UPR_ZAMOWIENIA_INFO_ZYSK));
		setControlShowing(ZYSK, hasRight(Const.Rights.UPR_ZAMOWIENIA_INFO_ZYSK));
		
		if (getMode() != Const.ActivityItemModes.VIEW) {
			setReadOnly(ZAKUPNETTO, !hasRight(Const.Rights.UPR_ZAMOWIENIA_ZMIANA_CENY_ZAKUPU));
			setReadOnly(CENAWAL, !hasRight(Const.Rights.UPR_ZAMOWIENIA_ZMIANA_CENY_WYJSCIOWEJ) && getValueDouble(CENAWAL) != 0d);
			setReadOnly(CENAWALDOK, !hasRight(Const.Rights.UPR_ZAMOWIENIA_ZMIANA_CENY_WYJSCIOWEJ) && getValueDouble(CENAWALDOK) != 0d);
			setReadOnly(GRUPACENOWA, !hasRight(Const.Rights.UPR_ZAMOWIENIA_ZMIANA_GRUPY_CENOWEJ));
		}
		else {
			setControlShowing(GRUPACENOWA, false);
		}
		
		// Captions carry the document currency symbol; a symbol EUR gives Cena [EUR].
		String walutaDok = getValueString(SYMBOLWALUTYDOK);
		setCaption(CENAWALDOK, "Cena [" + walutaDok + "]");
		setCaption(WARTOSCPORABACIEWALDOK, "Wartość ["+ walutaDok + "]");
		
		if (!isEmpty(IDJEDNOSTKI))
			setCaption(ILOSC, "Ilość " + getDisplayValue(IDJEDNOSTKI));
		
		// The variant picker shows only when the status read through get is 0 or 2. The gross
		// price fields are always hidden, though przeliczCeny still fills them.
		setControlShowing(IDWARIANTU, get("status")==0 || get("status")==2);
		setControlShowing(CENABRUTTO, false);
		setControlShowing(CENABRUTTOWAL, false);
		setControlShowing(CENABRUTTOWALDOK, false);
		setControlShowing(CENABRUTTOPORABACIEWALDOK, false);
		setControlShowing(WARIANT, false);
		
		ustawKolory();
		wyswietlOpcjeWalutowe();
		
		przelicz();
		
	}
	
	/**
	 * Colours the discount red when it is above 0 and the profit red when it is negative,
	 * otherwise uses the default text colour. The profit field is touched only with
	 * UPR_ZAMOWIENIA_INFO_ZYSK, and a control that is missing or is not an EditText is skipped.
	 */
	private void ustawKolory() {
		DBControl c = getControl(RABATPROC);
		if (c != null) {
			View v = c.getView();
			if (v != null && v instanceof EditText)
			{
				EditText e = (EditText) v;
				if (getValueDouble(RABATPROC) > 0) {
					e.setTextColor(Color.RED);
				}	else
				{
					e.setTextColor(getDefaultTextColor());
				}
			}
		}
		
		if (hasRight(Const.Rights.UPR_ZAMOWIENIA_INFO_ZYSK)) {
			c = getControl(ZYSK);
			if (c != null) {
				View v = c.getView();
				if (v != null && v instanceof EditText)
				{
					EditText e = (EditText) v;
					if (getValueDouble(ZYSK) < 0) {
						e.setTextColor(Color.RED);
					}	else
					{
						e.setTextColor(getDefaultTextColor());
					}
				}
			}
		}
	}
	
	/**
	 * Checks run in order, and the first failure shows its error and returns false, which stops
	 * the save. The price must be above 0 unless C_KNF_ZAMOWIENIA_UJEMNA_CENA allows otherwise, a
	 * rate must be chosen when the currency is not 1, and the quantity must be above 0. Negative
	 * profit needs its right, then the maximum-discount rule and the duplicate check apply, and
	 * only then does the base class validate.
	 */
	@Override
	protected boolean onValidateLocal() {
		boolean processed = false;
		
		if (ParamsCache.getValue("C_KNF_ZAMOWIENIA_UJEMNA_CENA").asBoolean() == false && get(CENAWALDOK) <= 0) {
			showError(CENAWALDOK, "Cena musi być większa od zera!", "Cena musi być większa od zera!");
			return false;
		}
		
		if (getValueInteger(IDWALUTY) != 1 && isEmpty(IDKURSUWALUTY)) {
			showError(IDKURSUWALUTY, "Wybierz kurs dla waluty!", "Wybierz kurs dla waluty!");
			return false;
		}
		
		if (get(ILOSC) <= 0) {
			showError(ILOSC, "Ilość musi być większa od zera!", "Ilość musi być większa od zera!");
			return false;
		}
		
		if (get(ZYSK) < 0 && !hasRight(Const.Rights.UPR_ZAMOWIENIA_SPRZEDAZ_PONIZEJ_CENY_ZAKUPU)) {
			showError(CENAWALDOK, "Brak uprawnień do sprzedaży poniżej ceny zakupu!", "Brak uprawnień do sprzedaży poniżej ceny zakupu!");
			return false;
		}
		
		// Applies only when C_KNF_ZAMOWIENIA_MAX_RABAT is 1 and the user lacks
		// UPR_ZAMOWIENIA_SPRZEDAZ_PONIZEJ_MAX_RABATU; MAXRABATPROC equal to 1 exempts the line, as
		// in wyliczRabatDostepny. The message shows the limit with two decimals, such as 15.00%.
		if (ParamsCache.getValue("C_KNF_ZAMOWIENIA_MAX_RABAT").asInteger() == 1 && hasRight(Const.Rights.UPR_ZAMOWIENIA_SPRZEDAZ_PONIZEJ_MAX_RABATU) == false)
			if (getValueDouble(MAXRABATPROC) != 1 && get(RABATPROC) < get("rabatprockontrahent") + get(MAXRABATPROC)) {
			showError(RABATPROC, "Rabat na pozycję przekroczył wartość maksymalnego rabatu: " + Utils.formatFloat(get("rabatprockontrahent") + get(MAXRABATPROC), "0.00") + "%!",
					"Rabat na pozycję przekroczył wartość maksymalnego rabatu: " + Utils.formatFloat(get("rabatprockontrahent") + get(MAXRABATPROC), "0.00") + "%!");
			return false;
		}
		
		// In ADD mode with the duplicate warning enabled, the product id is searched in
		// dodane_towary from the master values; Collections.binarySearch gives a defined answer
		// only for a list sorted ascending. A hit returns false at once and opens a question
		// dialog. Only its positive button continues, through onValidateLocalComplete.
		if (getMode() == Const.ActivityItemModes.ADD && ParamsCache.getValue("C_KNF_ZAMOWIENIA_OSTRZEGAJ_PRZY_DUBLACH").asBoolean()) {
			ArrayList<Integer> dodaneTowar = itemController.getMasterValues().get("dodane_towary").asIntegerArray();
			int idx = Collections.binarySearch(dodaneTowar, getValueInteger(IDTOWARU));
			
			if (idx >= 0) {
				executeDialog(4,  getDialogQuestionArgs("Pozycja " + getDisplayValue(IDTOWARU) + " jest już dodana, czy chcesz kontynuować ?", new ParcelableOnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int btn) {
						super.onClick(dlg, btn);
						if (btn == DialogInterface.BUTTON_POSITIVE) {
							ActivityZamowieniePozycja.this.onValidateLocalComplete();
						}
					}
				}));
				return false;
			}
		}
		
		processed = super.onValidateLocal();
		
		return processed;
	}
	
	
	/**
	 * Lets the base class handle the response first and stops if it did. Each task id below is
	 * tested on its own, and every failed request goes to processResponseError after any fallback
	 * values are restored.
	 */
	@Override
	public void onResponse(Response response) {
		super.onResponse(response);
		if (response.isProcessed()) return;
		if (response.isTask(Const.Tasks.POBIERZ_DANE_KURSU)) {
			if (response.isOK()) {
				ResponseGetFields rp = (ResponseGetFields) response;
				// Positions the response on the requested rate record; missing fields default to a
				// rate of 1 and 1 and a date of 0, and prices are then reconverted.
				rp.setCurrent(Const.TableId.T_KURSYWALUT, getValueInteger(IDKURSUWALUTY));
				setValueInteger(KURSM, rp.getValueInteger(KURSM, 1));
				setValueDouble(KURSL, rp.getValueDouble(KURSL, 1d));
				setValueLong(KURSDATA, rp.getValueLong(KURSDATA, 0));
				
				przeliczCeny(SRC_CENAWAL);
			}
			else {
				// On failure the rate record is dropped and 1 and 1 restored before reconverting.
				setValueDouble(KURSL, 1d);
				setValueInteger(KURSM, 1);
				setValueEmpty(KURSDATA);
				setValueEmpty(IDKURSUWALUTY);
				przeliczCeny(SRC_CENAWAL);
				processResponseError(response);
			}
		}
		
		if (response.isTask(Const.Tasks.POBIERZ_STAWKE_VAT)) {
			if (response.isOK()) {
				ResponseGetFields rp = (ResponseGetFields) response;
				// The VAT percentage is the dictionary record's infointeger, defaulting to 0; on
				// failure the VAT choice itself is cleared too.
				rp.setCurrent(Const.TableId.T_SLOWNIK, getValueInteger(IDVAT));
				setValueInteger(VAT, rp.getValueInteger("infointeger",0));
				przelicz();
			}
			else {
				setValueEmpty(IDVAT);
				setValueInteger(VAT, 0);
				przelicz();
				processResponseError(response);
			}
		}
		
		if (response.isTask(Const.Tasks.POBIERZ_CENE_TOWARU)) {
			if (response.isOK()) {
				ResponseGetFields rp = (ResponseGetFields) response;
				rp.setCurrent(Const.TableId.T_TOWARY, getValueInteger(IDTOWARU));
				// A missing price defaults to 1.0 and a missing currency to id 1, set together
				// with its display code before prices are reconverted.
				setValueDouble(CENAWAL, rp.getValueDouble(ActivityTowar.getCena(getValueInteger(GRUPACENOWA)), 1d));
				setValueIntegerAndRefresh(IDWALUTY, rp.getValueInteger("idwaluty4", 1), rp.getValueString("waluta4kod"));
				wyswietlOpcjeWalutowe();
				przeliczCeny(SRC_CENAWAL);
			}
			else
				processResponseError(response);
		}
		
		if (response.isTask(Const.Tasks.POBIERZ_ZDJECIE_TOWARU)) {
			if (response.isOK()) {
				ResponseGetFields rp = (ResponseGetFields) response;
				// A response with no record and one with a zero-length blob both count as having
				// no photo and return after a toast.
				if (rp.getDataSet().isEmpty()) {
					getApp().toastLong("Z wybranem towarem / usługą nie jest skojarzone zdjęcie!");
					return;
				}
				rp.getDataSet().first();
				if (rp.getDataSet().getValue("value").asBlob().length == 0) {
					getApp().toastLong("Z wybranem towarem / usługą nie jest skojarzone zdjęcie!");
					return;
				}
								
				// Every photo is written under the same file name, and it is opened only when
				// external storage is mounted and the write succeeds.
				String fileName = getExternalFilesDir() + "foto.jpg";
				
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            getApp().toastLong("Nie udało się zapisać zdjęcia!");
        } else {
        		if (Utils.saveToFile(fileName, rp.getDataSet().getValue("value").asBlob(), true)) {
        			Utils.openFile(this, fileName);
        		}
        		else
        			getApp().toastLong("Nie udało się zapisać zdjęcia!");	
        }
				
			}
			else
				processResponseError(response);
		}
		
		if (response.isTask(Const.Tasks.POBIERZ_DANE_TOWARU)) {
			if (response.isOK()) {
				ResponseGetFields rp = (ResponseGetFields) response;
				rp.setCurrent(Const.TableId.T_TOWARY, getValueInteger(IDTOWARU));
				// Fills the line from the product record. VAT percentage and unit come straight
				// from the product, ids get their display text through setValueIntegerAndRefresh,
				// and price and currency are applied last, followed by a full reconversion.
				setValueString("nazwa", rp.getValueString("nazwa"));
				setValueString("modyfikator", rp.getValueString("modyfikator"));
				setValueIntegerAndRefresh(IDVAT, rp.getValueInteger(IDVAT, -1), rp.getValueString("vatnazwa"));
				setValueIntegerAndRefresh(IDJEDNOSTKI, rp.getValueInteger(IDJEDNOSTKI, -1), rp.getValueString("jm"));
				setValueString("jm", rp.getValueString("jm"));
				setValueInteger("vat", rp.getValueInteger("vat", 0));
				setCaption(ILOSC, "Ilość " + rp.getValueString("jm"));
				setValueDouble(ZAKUPNETTO, rp.getValueDouble("cenazakupu", 0d));
				setValueDouble(MAXRABATPROC, rp.getValueDouble("maxrabatproc", 0d));
				setValueDouble(CENAWAL, rp.getValueDouble(ActivityTowar.getCena(getValueInteger(GRUPACENOWA)), 1d));
				setValueIntegerAndRefresh(IDWALUTY, rp.getValueInteger("idwaluty4", 1), rp.getValueString("waluta4kod"));
				wyswietlOpcjeWalutowe();
				przeliczCeny(SRC_CENAWAL);
			}
			else
				processResponseError(response);
		}
		
		// A price copied from an earlier order line becomes the line-currency price, defaulting to
		// 0, and is converted like a typed price.
		if (response.isTask(Const.Tasks.POBIERZ_CENE_Z_ZAMOWIENIA)) {
			if (response.isOK()) {
				ResponseGetFields rp = (ResponseGetFields) response;
				rp.setCurrentFromFirst();
				setValueDouble(CENAWAL, rp.getValueDouble(CENAWAL, 0)); 
				przeliczCeny(SRC_CENAWAL);
			}
			else {
				processResponseError(response);
			}
		}
		
		// From an invoice line, its CENANETTO is copied into CENAWAL and converted.
		if (response.isTask(Const.Tasks.POBIERZ_CENE_Z_FAKTURY)) {
			if (response.isOK()) {
				ResponseGetFields rp = (ResponseGetFields) response;
				rp.setCurrentFromFirst();
				setValueDouble(CENAWAL, rp.getValueDouble(CENANETTO, 0));
				przeliczCeny(SRC_CENAWAL);
			}
			else {
				processResponseError(response);
			}
		}

	}
	
	/**
	 * Blocks a picker with a message and returns false when its prerequisite is missing: VAT needs
	 * a product, a rate needs a currency that is neither empty nor 1, and a product needs a price
	 * group. Otherwise the base class decides.
	 */
	@Override
	protected boolean onBeforeChooseValue(MetadataItem item) {
		boolean proccessed =false;
		if (item.is(IDVAT) && isEmpty(IDTOWARU)) {
			getApp().toastLong("Najpierw wybierz towar!");
		} else
			if (item.is(IDKURSUWALUTY) && (isEmpty(IDWALUTY) || getValueInteger(IDWALUTY) == 1)) {
				getApp().toastLong("Najpierw wybierz walutę!");
			} else
				if (item.is(IDTOWARU) && isEmpty(GRUPACENOWA)) { 
					showError(GRUPACENOWA, "Najpierw wybierz grupę cenową!", "Najpierw wybierz grupę cenową!");
				} else 
					proccessed = super.onBeforeChooseValue(item);
		
		return proccessed;
	}
	
	/**
	 * Receives the price-history lists opened in onExtrasClick. A record id above 0 fetches that
	 * line's price, an id of 0 or less sends nothing, and the base class is called in every case.
	 */
	@Override
	protected void onChoose(String chooseName, final int recordId, ArrayList<Integer> selectedRecords, int choosedTableId, final int menuID) {
		
		if (chooseName.equals("ZAMDETAIL_CENA") && recordId > 0) {
			RequestGetFields rq = new RequestGetFields(Const.TableId.T_ZAMDETAIL, recordId);
			rq.add(CENAWAL);
			rq.setTaskId(Const.Tasks.POBIERZ_CENE_Z_ZAMOWIENIA);
			rq.setCancellable(true);
			executeRequest(rq);
		}
		
		if (chooseName.equals("FAKDETAIL_CENA") && recordId > 0) {
			RequestGetFields rq = new RequestGetFields(Const.TableId.T_FAKDETAIL, recordId);
			rq.add(CENANETTO);
			rq.setTaskId(Const.Tasks.POBIERZ_CENE_Z_FAKTURY);
			rq.setCancellable(true);
			executeRequest(rq);
		}
		
		super.onChoose(chooseName, recordId, selectedRecords, choosedTableId, menuID);
	}
	
	/**
	 * Rejects price group 5 with a message and returns false for users without
	 * UPR_ZAMOWIENIA_INFO_ZYSK; other values and other fields go to the base class.
	 */
	@Override
	protected boolean onBeforeSetValue(MetadataItem item, Value newValue) {
		if (item.is(GRUPACENOWA)) {
			boolean proccessed =false;
			if (newValue.asInteger() == 5 && hasRight(Const.Rights.UPR_ZAMOWIENIA_INFO_ZYSK) == false) {
				getApp().toastLong("Nieprawidłowa grupa cenowa!");
			} else
				proccessed = super.onBeforeSetValue(item, newValue);
			
			return proccessed;
		} else
		return super.onBeforeSetValue(item, newValue);
	}
	
	/**
	 * A product added from here with action type 0 starts with handlowy set to true, matching the
	 * handlowy filter the product list applies.
	 */
	@Override
	protected JSONObject onGetAddItemValues(Action action, MetadataItem item) throws JSONException {
		return (action.getTableId() == Const.TableId.T_TOWARY && action.getActionType() == 0) ? new JSONObject().put("handlowy", true) : super.onGetAddItemValues(action, item);
	}
	
	/**
	 * Order and invoice line lists drop the arc filter, are narrowed to the current product and
	 * force a refresh. When the relation is the matching menu id from onExtrasClick, they are also
	 * narrowed to getIdKontrahenta. The product list keeps its search and applies the default
	 * product group only when that setting is above 0. It enables the zerowe and idmagazynu
	 * filters from preferences and does not force a refresh.
	 */
	@Override
	protected FilterValues onGetListFilterValues(int table, int subType, String recordId, FilterValues filters, Intent intent, int relation) {
		if (table == Const.TableId.T_ZAMDETAIL && subType == Const.ActivityListModes.CHOOSE) {
			filters.clear("arc");
			filters.add(new FilterValue("idtowaru", 1, Value.getValue(getValueInteger(IDTOWARU), 2), getDisplayValue(IDTOWARU), true, true));
			filters.add(new FilterValue("status", 6, Value.getValue(2, 2), "anulowane", true, false));
			if (relation == MENU_ZAMOWIENIA_TOWARU_KONTRAHENTA)  
				filters.add(new FilterValue("idkontrahenta", 1, Value.getValue(getIdKontrahenta(), 2), null, true, true));
			
			intent.putExtra("pl.solnelix.gonetdroid.REFRESH", true);
		}
		else
			if (table == Const.TableId.T_FAKDETAIL && subType == Const.ActivityListModes.CHOOSE) {
				filters.clear("arc");
				filters.add(new FilterValue("idtowaru", 1, Value.getValue(getValueInteger(IDTOWARU), 2), getDisplayValue(IDTOWARU), true, true));
				filters.add(new FilterValue("idtypu", 1, Value.getValue(2, 2), "sprzedaż", true, false));
				if (relation == MENU_SRZEDAZ_TOWARU_KONTRAHENTOWI)  
					filters.add(new FilterValue("idkontrahenta", 1, Value.getValue(getIdKontrahenta(), 2), null, true, true));
			
				intent.putExtra("pl.solnelix.gonetdroid.REFRESH", true);
			} else if (table == Const.TableId.T_KURSYWALUT && subType == Const.ActivityListModes.CHOOSE) {
				// The rate list drops its domyslny and kursdata filters and shows only rates of
				// the line's currency.
				filters.clear("domyslny", "kursdata");
				filters.add(new FilterValue("idwaluty", 1, Value.getValue(getValueInteger(IDWALUTY), 2), getDisplayValue(IDWALUTY), true, true));
				intent.putExtra("pl.solnelix.gonetdroid.REFRESH", true);
			}else if (table == Const.TableId.T_TOWARY && subType == Const.ActivityListModes.CHOOSE) {
				filters.clearWithoutSearch("arc");
				filters.getItems().add(new FilterValue("idgrupytowarowej", 1, Value.getValue(ParamsCache.getValue("C_KNF_DOMYSLNY_GRUPA_TOWARU").asInteger(), 2), "", ParamsCache.getValue("C_KNF_DOMYSLNY_GRUPA_TOWARU").asInteger() > 0, false));
				filters.add(new FilterValue("idpodgrupytowarowej", 1, Value.getValue(null, 2), "", false, false));
				filters.add(new FilterValue("grupapomoc", 1, Value.getValue(null, 2), "", false, false));
				filters.add(new FilterValue("handlowy", 1, Value.getValue(true, 3), "tak", true, true));
				filters.getItems().add(new FilterValue("zerowe", 1, Value.getValue(false, 3), "nie", getPref().getBoolean("pref_zamowienia_tylko_niezerowe", false), false));
				filters.getItems().add(new FilterValue("idmagazynu", 1, Value.getValue(get("idmagazynu"), 2), itemController.getMasterValues().get("magazyn").asString(), getPref().getBoolean("pref_zamowienia_ustaw_magazyn", false), false));
				intent.putExtra("pl.solnelix.gonetdroid.REFRESH", false);
			} else
				filters = super.onGetListFilterValues(table, subType, recordId, filters, intent, relation);
				
		return filters;
	}
	
	/**
	 * Returns the line to a blank state when the product is cleared. Product data and computed
	 * amounts are emptied, the currency goes back to id 1 with a rate of 1 and 1 and no rate
	 * record, the quantity becomes 1 and the price group is copied from the master record.
	 */
	private void wyczyscTowar() {
		setValueEmpty(NAZWA);
		setValueEmpty("modyfikator");
		setValueEmpty(CENANETTO);
		setValueEmpty(CENAWAL);
		setValueEmpty(CENAWALDOK);
		setValueEmpty(IDJEDNOSTKI);
		setValueEmpty(IDVAT);
		setValueEmpty(WARTOSCPORABACIEWALDOK);
		setValueEmpty(ZAKUPNETTO);
		setValueEmpty(MARZA);
		setValueEmpty(ZYSK);
		setValueEmpty(MAXRABATPROC);
		setValueIntegerAndRefresh(IDWALUTY, 1);
		wyswietlOpcjeWalutowe();
		setValueEmpty(IDKURSUWALUTY);
		setValueDouble(KURSL, 1);
		setValueInteger(KURSM, 1);
		setValueEmpty(IDKURSUWALUTY);
		setValueEmpty(KURSDATA);
		setValueDouble(ILOSC, 1);
		setValueIntegerAndRefresh(GRUPACENOWA, itemController.getMasterValues().get(GRUPACENOWA).asInteger());
		setCaption(ILOSC, "Ilość");
	}
	
	/**
	 * Assigns icons to groups of fields; a field not listed keeps the base class's choice.
	 */
	@Override
	protected int onGetIco(MetadataItem field, int ico) {
			if (field.is(ZYSK)) {
				ico = 532;
			} else if (field.is(ILOSC)) { 
				ico = 691;
			} else if (field.is(RABATPROC, MARZA, MAXRABATPROC)) {
				ico = 520;
			} else if (field.is(CENANETTO, CENAWAL, CENAWALDOK, WARTOSCPORABACIEWALDOK, ZAKUPNETTO, GRUPACENOWA, CENABRUTTO, CENABRUTTOWAL, CENABRUTTOWALDOK)) {
				ico = 860;
			}
			else
				ico = super.onGetIco(field, ico);
		return ico;
	}
	
}
