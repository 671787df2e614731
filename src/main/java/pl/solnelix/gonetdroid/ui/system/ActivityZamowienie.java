/*
 * Extends ActivityItem to edit and view one document header together with its line-item detail
 * ZAMDETAIL, adding this document's menus, field rules, defaults and pricing. Field changes reach
 * onAfterSetValue, which sends RequestGetFields calls tagged with Const.Tasks ids. onResponse
 * dispatches the answers by task id, copies customer, receiver, currency and rate data into the
 * header, and calls przeliczSpecyfikacje to recompute every detail row's prices, VAT, margin and
 * discount limits from the header rate. Line items come in through the detail activity or through
 * a product multi-choose, whose answer becomes new negative-id rows. Multi-step flows keep their
 * state in activityVars between dialogs: the multi-add quantity, and the empty-specification and
 * save-as answers that onValidateLocalComplete collects and uzupelnijDane applies to the saved
 * header.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.ParamsCache;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.ZamUtils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.entities.DataSet;
import pl.solnelix.gonetdroid.entities.DetailItem;
import pl.solnelix.gonetdroid.entities.FilterValue;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.ItemData;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.MetadataItems;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.entities.Summary;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.entities.ValueMap;
import pl.solnelix.gonetdroid.entities.Values;
import pl.solnelix.gonetdroid.interfaces.DBControl;
import pl.solnelix.gonetdroid.interfaces.KorespondencjaKontrahenta;
import pl.solnelix.gonetdroid.interfaces.KorespondencjaProjektu;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestGetFields;
import pl.solnelix.gonetdroid.requests.RequestGetLookupItems;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetFields;
import pl.solnelix.gonetdroid.responses.ResponseGetLookupItems;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;
import pl.solnelix.gonetdroid.ui.base.ActivityList;

public class ActivityZamowienie extends ActivityItem implements KorespondencjaKontrahenta, KorespondencjaProjektu {
	//CONSTANTS
    private static final String KURSDATA = "kursdata";
    /**
     * Keys of header fields, used as metadata item names and often also as column names in
     * requests and detail rows (for example IDGRUPAMANAGEROW and RABATPROC are added to the
     * customer request), so each value must match in every place it is used.
     */
    private static final String KURSL = "kursl";
    private static final String KURSM = "kursm";
    private static final String TERMINPLATNOSCI = "terminplatnosci";
    private static final String IDGRUPAMANAGEROW = "idgrupamanagerow";
    private static final String PRIORYTET = "priorytet";
    private static final String TERMINREALIZACJI = "terminrealizacji";
    private static final String NAGLOWEK = "naglowek";
    private static final String IDKURSUWALUTY = "idkursuwaluty";
    private static final String IDWALUTY = "idwaluty";
    private static final String IDKATEGORII = "idkategorii";
    private static final String DATAWAZNOSCI = "datawaznosci";
    private static final String IDFORMYPLATNOSCI = "idformyplatnosci";
    private static final String ZALICZKA = "zaliczka";
    public static final String IDODBIORCYFPP = "idodbiorcyfpp";
    private static final String INSTALACJA = "instalacja";
    private static final String IDSPEDYCJAPANSTWO = "idspedycjapanstwo";
    private static final String IDSPEDYCJAWOJEWODZTWO = "idspedycjawojewodztwo";
    private static final String IDSPEDYCJAMIASTO = "idspedycjamiasto";
    private static final String IDTRANSPORTU = "idtransportu";
    private static final String SPEDYCJAADRES = "spedycjaadres";
    private static final String SPEDYCJAKODPOCZTOWY = "spedycjakodpocztowy";
    private static final String SPEDYCJAUWAGI = "spedycjauwagi";
    private static final String DATAPRZYJECIA = "dataprzyjecia";
    public static final String DODANE_TOWARY = "dodane_towary";
    public static final String SYMBOLWALUTY = "symbolwaluty";
    public static final String IDMAGAZYNU = "idmagazynu";
    public static final String MAGAZYN = "magazyn";
    public static final String UWAGI = "uwagi";
    public static final String IDETAPU = "idetapu";
    public static final String ARC = "arc";
    public static final String IDKONTRAHENTA = "idkontrahenta";
    public static final String IDODBIORCY = "idodbiorcy";
    public static final String STATUS = "status";
    public static final String STATUSSTAN = "statusstan";
    public static final String DATAAKCEPTACJI = "dataakceptacji";
    public static final String NUMEROBCY = "numerobcy";
    public static final String NUMEREXX = "numerexx";
    public static final String KWOTAOFERTY = "kwotaoferty";
    public static final String IDINSTALACJI = "idinstalacji";
    public static final String CENARODZAJ = "cenarodzaj";
    public static final String ILOSCWARIANTOW = "iloscwariantow";
    /**
     * Keys into activityVars, not header fields: VAR_ZAPISZ_JAKO holds the save-as choice index,
     * VAR_KONTYNUUJ_Z_PUSTA_SPEC marks that saving with an empty specification was confirmed, and
     * VAR_ILOSC holds the multi-add quantity until the product data arrives.
     */
    private static final String VAR_ZAPISZ_JAKO = "var_zapisz_jako";
    private static final String VAR_KONTYNUUJ_Z_PUSTA_SPEC = "var_kontynuuj_z_pusta_spec";
    private static final String VAR_ILOSC = "var_ilosc"; 
    public static final String IDOPERATORAZATW = "idoperatorazatw";
    public static final String DATAZATWIERDZENIA = "datazatwierdzenia";
    public static final String OPISZATW = "opiszatw";
    public static final String IDZATWIERDZENIA = "idzatwierdzenia";
    public static final String NUMERSTR = "numerstr";
    public static final String OPIS = "opis";
    public static final String STAN = "stan";
    public static final String DATAREALIZACJI = "datarealizacji";
    public static final String DATAANULACJI = "dataanulacji";
    public static final String GRUPACENOWA = "grupacenowa";
    public static final String IDOPERATORAAKC = "idoperatoraakc";
    private static final String ZAMDETAIL = "zamdetail";
    public static final String RABATPROC = "rabatproc";
    public static final String RABATPROCKONTRAHENT = "rabatprockontrahent";
    
    //CONST MENU
    private final static int MENU_STATUS = 302;
    /**
     * Menu ids share one number space with the plain numeric ids used below (103 to 117, 256 to
     * 259 and 364), so a new id must differ from all of them.
     */
    private final static int MENU_STAN = 303;
    private final static int MENU_DETAIL_RABAT = 304;
    private final static int MENU_DETAIL_ADD_MULTI = 305;
    private final static int MENU_DETAIL_WYBIERZ_WARIANT = 306;
    
    //VALIDATION
    @Override
    protected String[] getRequiredFields() {
		// Header keys handed to the base class through getRequiredFields; ZAMDETAIL is among them,
		// so the detail collection goes through the same path as the plain fields.
		return new String[] { IDKONTRAHENTA, IDODBIORCY, DATAPRZYJECIA,
				DATAWAZNOSCI, TERMINREALIZACJI, NUMERSTR, NUMEROBCY, NUMEREXX,
				IDKATEGORII, IDGRUPAMANAGEROW, IDMAGAZYNU, PRIORYTET, STATUS,
				STAN, DATAAKCEPTACJI, DATAREALIZACJI, DATAANULACJI,
				IDFORMYPLATNOSCI, ZALICZKA, TERMINPLATNOSCI, UWAGI, IDWALUTY,
				IDKURSUWALUTY, KURSDATA, KURSM, KURSL, IDODBIORCYFPP,
				INSTALACJA, SPEDYCJAKODPOCZTOWY, IDSPEDYCJAMIASTO,
				SPEDYCJAADRES, IDSPEDYCJAWOJEWODZTWO, IDSPEDYCJAPANSTWO,
				IDTRANSPORTU, SPEDYCJAUWAGI, NAGLOWEK, OPIS, ZAMDETAIL,
				GRUPACENOWA, RABATPROC, RABATPROCKONTRAHENT, IDINSTALACJI};
    }
    
    //MENU
    @Override
    protected void onGetContextDetailActions() {
        // The status action appears when the user holds the cancel/hold right, or holds only the
        // acceptance right while STATUS is not 1. With only the acceptance right and STATUS 1,
        // zmienStatus would compute zero options, so the action is not offered.
        if ((hasRight(Const.Rights.UPR_ZAMOWIENIA_AKCEPTACJA) || hasRight(Const.Rights.UPR_ZAMOWIENIA_ANULOWANIE_WSTRZYMANIE)) && (hasRight(Const.Rights.UPR_ZAMOWIENIA_ANULOWANIE_WSTRZYMANIE) || getValueInteger(STATUS) != 1)) {
            addContextAction(MENU_STATUS, "Zmień status ...", "", 54, ContextAction.EXTRA, false, false, true);
        }
        // The state action appears with the realization right, or without it while STAN is not 4,
        // because zmienStan can then still offer closing (4) to anyone.
        if (hasRight(Const.Rights.UPR_ZAMOWIENIA_REALIZACJA_ODBIOR) || getValueInteger(STAN) != 4) {
            addContextAction(MENU_STAN, "Zmień stan ...", "", 946, ContextAction.EXTRA, false, false, true);
        }
        // Row editing actions exist only outside VIEW mode and only while STATUS is not 1; the
        // preview action 258 below is added in every mode and status.
        if (getMode() != Const.ActivityItemModes.VIEW && getValueInteger(STATUS) != 1) {
        	addDetailAction(256, "Dodaj pozycję", 238, 0, ZAMDETAIL, null, 0);
        	addDetailAction(257, "Edytuj pozycję", 210, 1, ZAMDETAIL, null, 0);
        	addDetailAction(259, "Usuń / przywróć pozycję", 109, 3, ZAMDETAIL, null, 0);
        	addDetailAction(MENU_DETAIL_ADD_MULTI, "Dodaj wiele pozycji ...", 997, 0, ZAMDETAIL, null, 0);
        	addDetailAction(MENU_DETAIL_RABAT, "Nadaj rabat ...", 520, 3, ZAMDETAIL, null, 0);
        }
    	addDetailAction(258, "Podgląd pozycji", 192, 1, ZAMDETAIL, null, 0);
       	// ARC decides which one of the two archive actions is offered; exactly one of them is
       	// added.
       	if (getValueBoolean(ARC) == false) {
            addContextAction(103, "Do archiwum", "Przenieś do archiwum", 642, ContextAction.MORE, false, false, true);
        }
        if (getValueBoolean(ARC) == true) {
            addContextAction(104, "Z archiwum", "Usuń z archiwum", 602, ContextAction.MORE, false, false, true);
        }
        addContextAction(107, "Wyślij przez e-mail ...", "", 977, ContextAction.ADD, false, false, true, Const.Rights.UPR_KORESPONDENCJA_DODAWANIE);
        addContextAction(108, "Dodaj korespondencję ...", "", 362, ContextAction.ADD, false, true, true, Const.Rights.UPR_KORESPONDENCJA_DODAWANIE);
        addContextAction(109, "Dodaj zadanie ...", "", 156, ContextAction.ADD, false, true, true, Const.Rights.UPR_ZADANIA_DODAWANIE);
        addContextAction(114, "Załączniki ...", "Wyświetl załączniki związane z tym zadaniem ...", 543, ContextAction.EXTRA, false, true, true);
        addContextAction(117, "Dodaj załącznik", "Dodaj nowy załącznik związany z tym zadaniem ...", 965, ContextAction.ADD, false, true, false);
        addContextAction(115, "Wiadomości i przypomnienia ...", "Wyświetl wiadomości i przypomnienia związane z tym zadaniem ...", 961, ContextAction.EXTRA, false, true, true);
        addContextAction(116, "Dodaj wiadomość ...", "Dodaj wiadomość związaną z tym zadaniem ...", 950, ContextAction.ADD, false, true, true);
        addContextAction(364, "Ustaw adres spedycji z ...", "Kopiuje dane adresowe do adresu spedycji z wybranej lokalizacji (kontrahent / odbiorca / instalacja)", 413, ContextAction.EXTRA, true, true, false);
        // Variant selection is offered only for STATUS 0 outside VIEW mode; onExtrasDetailClick
        // still refuses it when no active row carries a variant.
        if (getMode() != Const.ActivityItemModes.VIEW && getValueInteger(STATUS) == 0) {
        	addDetailAction(MENU_DETAIL_WYBIERZ_WARIANT, "Wybierz wariant", 734, 0, ZAMDETAIL, null, 0);
        }
        super.onGetContextDetailActions();
    }
    
    /**
     * Dispatches the context actions added above by menu id and returns true for each one handled
     * here; any other id goes to the base class and its result is returned.
     */
    @Override
    public boolean onExtrasClick(int menuId, int id) {
    	boolean result = true;
        switch(menuId) {
	        case 107: {
	        	// With a receiver set, its e-mail address id is first read from T_KONTAKTY and
	        	// wyslijWydrukObiektu runs in the callback; without one, -1 is passed at once. A
	        	// missing idadresuemail in the answer also yields -1.
	        	if (getValueInteger(IDODBIORCY) > 0) {
	        		final RequestGetFields request = new RequestGetFields(Const.TableId.T_KONTAKTY, getValueInteger(IDODBIORCY));
	        		request.setCancellable(true);
	        		request.add("idadresuemail");
	        		request.setOnResponseCallback(new OnResponseCallback() {
	        			@Override
	        			public void onResponse(Response response) {
	        				if (response.isOK()) {
	        					ResponseGetFields rp = (ResponseGetFields) response;
	        					// setCurrent selects the receiver's record in the response before
	        					// reading; the id is read from the header again at response time.
	        					rp.setCurrent(Const.TableId.T_KONTAKTY, getValueInteger(IDODBIORCY));
	        					int idadresuemail = rp.getValueInteger("idadresuemail", -1);
	        					wyslijWydrukObiektu(getRecordId(), getTableId(), idadresuemail, getValueString(NUMERSTR));        					
	        				} else {
	        					processResponseError(response);
	        				}
	        			}		
	        		});
	        		executeRequest(request);
	        	} else {
	        		wyslijWydrukObiektu(getRecordId(), getTableId(), -1, getValueString(NUMERSTR));
	        	}
	            break;
	        }
	        case 108: {
                    // Correspondence is prefilled with customer, receiver, this record and the
                    // header's stage id.
                    dodajKorespondencje(-1, 0, "", "", getValueInteger(IDKONTRAHENTA), getValueInteger(IDODBIORCY), -1, getRecordId(), -1, 0, -1, -1, getValueInteger(IDETAPU), 0);
	            break;
	        }
	        case 109: {
                    dodajZadanie("Realizacja zamówienia \"" + getValueString(NUMERSTR) +"\"", "", getValueInteger(IDKONTRAHENTA), getValueInteger(IDODBIORCY),
                                    -1, getValueInteger(IDETAPU), 0);
	            break;
	        }
	        case 114: {
                    // The attachment list is opened in a mode that onGetListFilterValues pins to
                    // this record through the idzamowienia filter.
                    startListActivity(Action.getEmpty(Const.TableId.T_ZALACZNIKI, 3), 0, true, menuId, Const.TableId.T_ZAMHEAD);
		    break;
            	}
	        case 117: {
	            // dodajZalacznik is deferred to the Runnable passed to getNewRecordId, so
	            // getRecordId() is read only when that call invokes it.
	            getNewRecordId(new Runnable() {
					@Override
					public void run() {
						dodajZalacznik(getTableId(), getRecordId(), 0);
					}	            	
	            });
	            break;
	        }
	        case 115: {
		        // The message list is narrowed to this record and table by onGetListFilterValues.
		        startListActivity(Action.getEmpty(Const.TableId.T_WIADOMOSCHEAD_OK, 3), 0, true, menuId);
		        break;
		    }
		    case 116: {
		    	dodajWiadomosc("", "", null, getTableId(), getRecordId(), 0); 
		    	break;
		    }
		    case MENU_STATUS: {
		    	zmienStatus();
		        break;
		    }
		    case MENU_STAN: {
		    	zmienStan();
		        break;
		    }
		    case 364: {
		    	wybierzAdresZrodlowy();
		        break;
		    }
        	default: result = super.onExtrasClick(menuId, id);
        }
        return result;
    }	
    
    /**
     * Offers only the shipping-address sources that exist: a customer gives two entries (main and
     * correspondence), the FPP receiver two more only when it differs from the customer, and an
     * installation one. Example: customer 10, IDODBIORCYFPP 10, installation set gives cnt = 2 + 0
     * + 1 = 3.
     */
    private void wybierzAdresZrodlowy() {
    	if (isEmpty(IDKONTRAHENTA) && isEmpty(IDODBIORCYFPP) && isEmpty(IDINSTALACJI)) {
    		getApp().toastLong("Wybierz kontrahenta, odbiorcę lub instalację");
    	} else {
    		int cnt = 0;
    		if (! isEmpty(IDKONTRAHENTA)) {
    			cnt = 2;
    		}
    		if (! isEmpty(IDODBIORCYFPP) && (getValueInteger(IDODBIORCYFPP) != getValueInteger(IDKONTRAHENTA))) {
    			cnt += 2;
    		}
    		if (! isEmpty(IDINSTALACJI)) {
    			cnt++;
    		}
    		// The array is sized by the first pass and filled by a second pass with identical
    		// conditions; changing one pass without the other overruns or leaves null entries.
    		final String[] values = new String[cnt];
    		cnt = 0;
    		if (! isEmpty(IDKONTRAHENTA)) {
    			values[cnt] = "adres główny kontrahenta";
    			cnt++;
    			values[cnt] = "adres korespondencyjny kontrahenta";
    			cnt++;
    		}
    		if (! isEmpty(IDODBIORCYFPP) && (getValueInteger(IDODBIORCYFPP) != getValueInteger(IDKONTRAHENTA))) {
    			values[cnt] = "adres główny odbiorcy";
    			cnt++;
    			values[cnt] = "adres korespondencyjny odbiorcy";
    			cnt++;
    		}
    		if (! isEmpty(IDINSTALACJI)) {
    			values[cnt] = "adres instalacji";
    		}
    		// The listener maps the chosen label back to a pobierzAdresSpedycji code by string
    		// comparison, so these labels must equal the ones stored in values: 0 and 1 customer
    		// main and correspondence, 2 and 3 receiver main and correspondence, 4 installation.
    		executeDialog(12, getDialogInputChooseArgs("Wybierz adres", values, -1, new ParcelableOnClickListener() {
    			@Override
    			public void onSetValue(DialogInterface dialog, Object value, int which) {
    				super.onSetValue(dialog, value, which);
    				if (((String) value).equals("adres główny kontrahenta")) {
    					pobierzAdresSpedycji(0);
    				}
    				if (((String) value).equals("adres korespondencyjny kontrahenta")) {
    					pobierzAdresSpedycji(1);
    				}
    				if (((String) value).equals("adres główny odbiorcy")) {
    					pobierzAdresSpedycji(2);
    				}
    				if (((String) value).equals("adres korespondencyjny odbiorcy")) {
    					pobierzAdresSpedycji(3);
    				}
    				if (((String) value).equals("adres instalacji")) {
    					pobierzAdresSpedycji(4);
    				}
    			}
    		}));
    	}
    }
	
	/**
	 * Codes 0 to 3 read T_KONTRAHENT, from IDKONTRAHENTA for 0 and 1 and from IDODBIORCYFPP for 2
	 * and 3; even codes ask for the main address columns and odd codes for the same columns with
	 * the kor suffix. Code 4 reads T_INSTALACJE only when IDINSTALACJI is set. Any other code, or
	 * 4 without an installation, leaves request null and nothing is sent.
	 */
	protected void pobierzAdresSpedycji(final int which) {
		RequestGetFields request = null;
		switch (which) {
			case 0:
			case 1:
			case 2:
			case 3: {
				if (Utils.in(which, new int[]{0, 1})) {
					request = new RequestGetFields(Const.TableId.T_KONTRAHENT, getValueInteger(IDKONTRAHENTA));
				} else {
					request = new RequestGetFields(Const.TableId.T_KONTRAHENT, getValueInteger(IDODBIORCYFPP));					
				}
				request.setCancellable(false);
				if (Utils.in(which, new int[]{0, 2})) {
					request.add("adres");
					request.add("adresdom");
					request.add("adresmieszkanie");
					request.add("kodpocztowy");
					request.add("idmiasto");
					request.add("idwojewodztwo");
					request.add("idkraj");
					request.add("miasto");
					request.add("wojewodztwo");
					request.add("panstwo");
				} else {
					request.add("adreskor");
					request.add("adresdomkor");
					request.add("adresmieszkaniekor");
					request.add("kodpocztowykor");
					request.add("idmiastokor");
					request.add("idwojewodztwokor");
					request.add("idkrajkor");
					request.add("miastokor");
					request.add("wojewodztwokor");
					request.add("panstwokor");					
				}
				request.setOnResponseCallback(new OnResponseCallback() {
					@Override
					public void onResponse(Response response) {
						// setCurrent must name the same record the request was built for; the id
						// is read from the header again here, so it relies on the customer or
						// receiver field not changing while the request is pending.
						if (response.isOK()) {
							ResponseGetFields rp = (ResponseGetFields) response;
							if (Utils.in(which, new int[]{0, 2})) {
								if (which == 0) {
									rp.setCurrent(Const.TableId.T_KONTRAHENT, getValueInteger(IDKONTRAHENTA));
								} else {
									rp.setCurrent(Const.TableId.T_KONTRAHENT, getValueInteger(IDODBIORCYFPP));									
								}
								// Street, house and flat numbers are merged by Utils.formatAdres
								// into one line; missing dictionary ids default to -1.
								ustawAdresSpedycji(
									Utils.formatAdres(rp.getValueString("adres"), rp.getValueString("adresdom"), rp.getValueString("adresmieszkanie"), "", ""), 
									rp.getValueString("kodpocztowy"), 
									rp.getValueInteger("idmiasto", -1), 
									rp.getValueString("miasto"), 
									rp.getValueInteger("idwojewodztwo", -1), 
									rp.getValueString("wojewodztwo"), 
									rp.getValueInteger("idkraj", -1), 
									rp.getValueString("panstwo"));							
							} else {
								if (which == 1) {
									rp.setCurrent(Const.TableId.T_KONTRAHENT, getValueInteger(IDKONTRAHENTA));
								} else {
									rp.setCurrent(Const.TableId.T_KONTRAHENT, getValueInteger(IDODBIORCYFPP));									
								}
								ustawAdresSpedycji(
									Utils.formatAdres(rp.getValueString("adreskor"), rp.getValueString("adresdomkor"), rp.getValueString("adresmieszkaniekor"), "", ""), 
									rp.getValueString("kodpocztowykor"), 
									rp.getValueInteger("idmiastokor", -1), 
									rp.getValueString("miastokor"), 
									rp.getValueInteger("idwojewodztwokor", -1), 
									rp.getValueString("wojewodztwokor"), 
									rp.getValueInteger("idkrajkor", -1), 
									rp.getValueString("panstwokor"));																			
							}							
						} else {
							processResponseError(response);
						}
						// Marking the response processed makes the task dispatch in onResponse
						// skip it.
						response.setProcessed(true);
					}		
				});						
				break;
			}
			case 4: {
				if (!isEmpty(IDINSTALACJI)) {
					request = new RequestGetFields(Const.TableId.T_INSTALACJE, getValueInteger(IDINSTALACJI));
					request.add("adresins");
					request.add("kodpocztowyins");
					request.add("miastoins");
					request.add("idmiastoins");
					request.add("panstwoins");
					request.add("idkrajins");
					request.add("wojewodztwoins");
					request.add("idwojewodztwoins");
					request.setOnResponseCallback(new OnResponseCallback() {
						@Override
						public void onResponse(Response response) {
							if (response.isOK()) {
								ResponseGetFields rp = (ResponseGetFields) response;
								rp.setCurrent(Const.TableId.T_INSTALACJE, getValueInteger(IDINSTALACJI));
								// The installation has a single address column, so the house and
								// flat parts are passed empty.
								ustawAdresSpedycji(
									Utils.formatAdres(rp.getValueString("adresins"), "", "", "", ""), 
									rp.getValueString("kodpocztowyins"),
									rp.getValueInteger("idmiastoins", -1),
									rp.getValueString("miastoins"),
									rp.getValueInteger("idwojewodztwoins", -1),
									rp.getValueString("wojewodztwoins"),
									rp.getValueInteger("idkrajins", -1),
									rp.getValueString("panstwoins"));
							} else {
								processResponseError(response);
							}
							response.setProcessed(true);
						}		
					});						
				}
				break;
			}
		}
		if (request != null) {
			executeRequest(request);
		}
	}
	
	/**
	 * Writes a resolved address into the five shipping fields: the three dictionary ids are set
	 * together with their display names through setValueIntegerAndRefresh, the free-text address
	 * and postal code as plain strings.
	 */
	private void ustawAdresSpedycji(String adres, String kod, int idmiasto, String miasto, int idwojewodztwo, String wojewodztwo, int idkraj, String kraj) {
		setValueIntegerAndRefresh(IDSPEDYCJAMIASTO, idmiasto, miasto);
		setValueIntegerAndRefresh(IDSPEDYCJAWOJEWODZTWO, idwojewodztwo, wojewodztwo);
		setValueIntegerAndRefresh(IDSPEDYCJAPANSTWO, idkraj, kraj);
		setValueString(SPEDYCJAADRES, adres);
		setValueString(SPEDYCJAKODPOCZTOWY, kod);
	}
    
    /**
     * Handles the three detail actions defined in this class. Validation failures return early and
     * skip super.onExtrasDetailClick, while the normal paths break out of the switch and still
     * pass the click to the base class, as do all other menu ids.
     */
    @Override
    public void onExtrasDetailClick(String key, int menuId, final int id) {
    	switch (menuId) {
	    	case MENU_DETAIL_RABAT: {
	    		if (pustaSpecyfikacja()) {
	    			getApp().toastLong("Najpierw dodaj pozycje do specyfikacji!");
	    			return;
	    		} else {
	    			// The input accepts a sign and decimals; text that does not parse becomes 0.0
	    			// through strToFloatDef. The row id from the detail list is passed on
	    			// unchanged to rabat().
	    			executeDialog(10, getDialogInputTextArgs("Podaj wartość procentową rabatu (np -5)", "", "Rabat ze znakiem -,  narzut ze znakiem +", InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED, 0, new ParcelableOnClickListener() {
	    				@Override
	    				public void onSetValue(DialogInterface dialog, Object value, int which) {
	    					rabat(id, Utils.strToFloatDef((String) value, 0.0));
	    				}					
	    			}));
	    		}	
	    		break;
	    	}
	    	case MENU_DETAIL_ADD_MULTI: {
	    		// Same checks in the same order as onBeforeStartDetailActivity, without the price
	    		// group 5 right check; the first failing field receives the error.
	    		if (isEmpty(IDKONTRAHENTA)) {
	    			showError(IDKONTRAHENTA, "Wybierz kontrahenta!", "Wybierz kontrahenta!");
	    			return;
	    		} else {
		    		if (isEmpty(IDWALUTY)) {
		    			showError(IDWALUTY, "Wybierz walutę dokumentu!", "Wybierz walutę dokumentu!");
		    			return;
		    		} else {
		    			// A rate is demanded only for a currency id other than 1, which matches
		    			// IDKURSUWALUTY being hidden for currency 1.
		    			if (getValueInteger(IDWALUTY) != 1 && isEmpty(IDKURSUWALUTY)) {
		    				showError(IDKURSUWALUTY, "Wybierz kurs waluty!", "Wybierz kurs waluty!");	    				
		    				return;
		    			} else {
		    		    	if (isEmpty(GRUPACENOWA) || Utils.isEmpty(getDisplayValue(GRUPACENOWA))) {
		    		    		showError(GRUPACENOWA, "Wybierz grupę cenową!", "Wybierz grupę cenową!");	    				
		    		    		return;
		    		    	} else {    		    	
				    			// The quantity is stored in activityVars before the product
				    			// chooser opens, because the rows are built later in the
				    			// POBIERZ_DANE_TOWARU branch of onResponse, which reads VAR_ILOSC;
				    			// unparseable input becomes 1.0. The chooser carries
				    			// MENU_DETAIL_ADD_MULTI and continues through onChoose.
				    			executeDialog(10, getDialogInputTextArgs("Podaj ilość", "1", InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL, 0, new ParcelableOnClickListener() {
				    				@Override
				    				public void onSetValue(DialogInterface dialog, Object value, int which) {
				    					activityVars().putDouble(VAR_ILOSC, Utils.strToFloatDef((String) value, 1.0));
				    					startChooseActivity(Const.TableId.T_TOWARY, -1, "idtowaru", Const.TableId.T_ZAMHEAD, getRecordId(), true, MENU_DETAIL_ADD_MULTI);
				    				}					
				    			}));
				    		}
		    			}
		    		}
	    		}
	    		break;
	    	}
	    	case MENU_DETAIL_WYBIERZ_WARIANT: {
    			// iloscWariantow counts distinct variant ids on active rows, so a document without
    			// any is refused here.
    			if (iloscWariantow() <= 0) {
    				getApp().toastLong("Oferta nie jest wariantowa!");
    				return;
    			} else {
    				wybierzWariant();
    			}
    			break;
    		}
    	}
    	super.onExtrasDetailClick(key, menuId, id);
    }
    
    /**
     * Resolves the names of the distinct variant ids on active rows with one RequestGetLookupItems
     * call against the DBSL-23 dictionary and shows a multi-select. On OK every unchecked variant
     * is passed to anulujPozycjeZWariantami; with all checked an empty array is passed, which
     * still clears the variant fields on the kept rows. Example: variants 5 and 7 with only 5
     * checked give doAnulowania = [7].
     */
    private void wybierzWariant() {
    	final ArrayList<Integer> idWariantow = idWariantow();
    	JSONArray params = new JSONArray();
    	for (Integer i : idWariantow) {
			try {
				params.put(new JSONObject().put("dictionary", "DBSL-23").put("id", i));
			} catch (Exception e) {}
    	}
    	executeRequest(new RequestGetLookupItems(params).setOnResponseCallback(new OnResponseCallback() {
			@Override
			public void onResponse(Response response) {
        		if (response.isOK()) {
    				ResponseGetLookupItems rp = (ResponseGetLookupItems) response;
    				DataSet d = rp.getDataSet();
    				final String[] values = new String[d.count()];
    				// Index i in values, ids and itemsChecked refers to the same data set row; all
    				// entries start unchecked and the array is read back when OK is pressed, so
    				// the dialog must receive this same instance.
    				final boolean[] itemsChecked = new boolean[d.count()];
    				final int[] ids = new int[d.count()];
    				int i = 0;
    				d.first();
    				while (!d.eof()) {
    					values[i] = d.getValue("value").asString();
    					ids[i] = d.getValue("id").asInteger();
    					i++;
    					d.next();
    				}
    				executeDialog(13, getDialogInputMultiselectArgs("Wybierz warianty", values, itemsChecked, new ParcelableOnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						// Only the positive button acts; any other button leaves the detail
    						// untouched.
    						if (which == Dialog.BUTTON_POSITIVE) {
    							int cnt = 0;
    							for (int i=0; i<itemsChecked.length; i++) {
    								if (itemsChecked[i] == false) {
    									cnt++;
    								}
    							}
    							if (cnt > 0) {
    								final int[] doAnulowania = new int[cnt];
    								int j = 0;
        							for (int i=0; i<itemsChecked.length; i++) {
        								if (itemsChecked[i] == false) {
        									doAnulowania[j] = ids[i];
        									j++;
        								}
        							}
        							anulujPozycjeZWariantami(doAnulowania);
    							} else {
    								anulujPozycjeZWariantami(new int[0]);
    							}
    						}
    					}    					
    				}));
        		} else {
        			processResponseError(response);
        		}
			}    		
    	}));
    }
    
    /**
     * Drops the rows of rejected variants and turns the rows of kept variants into plain rows,
     * then marks every positive-id row modified.
     */
    private void anulujPozycjeZWariantami(int[] ids) {
    	DetailItem zamdetail = getDetailItem(ZAMDETAIL);
    	DataSet d = zamdetail.getDataSet();
    	if (! d.isEmpty()) {
    		ArrayList<Integer> doUsuniecia = new ArrayList<>();
    		d.first();
    		while (!d.eof()) {
    			Value usuniety = d.getValue(getDetailDeletedFieldName(ZAMDETAIL));
    			Value idWariantu = d.getValue("idwariantu");
    			Value wariant = d.getValue("wariant");
    			int id = d.getValue("id").asInteger();
    			// Rows of a rejected variant: a negative id exists only locally and is removed
    			// from the data set, a positive id gets the deleted flag set with type code 3, the
    			// code this file pairs with booleans.
    			if (Utils.in(idWariantu.asInteger(), ids)) {
    				if (id < 0) {
    					doUsuniecia.add(id);
    				} else {
						try {
							usuniety.setValue(true, 3);
						} catch (JSONException e) {}
    				}
    			} else {
    				// Rows of kept variants lose idwariantu and wariant; rows without a variant
    				// (id 0 or below) are left as they are.
    				if (idWariantu.asInteger() > 0) {
	    				idWariantu.setEmptyValue(2);
	    				wariant.setEmptyValue(1);    				
    				}
    			}
    			if (id > 0) {
    				zamdetail.setModified(id);
    			}
    			d.next();
    		}
    		// Removal waits until the scan is finished so the first/next cursor of the data set is
    		// not moved during the loop.
    		for (Integer integer : doUsuniecia) {
				d.delete("id", integer.intValue());
    		}
    		// onAfterDetailDeleteRestore renumbers lp and refreshes ILOSCWARIANTOW after the
    		// change.
    		setModifiedDetail(ZAMDETAIL);
        	onAfterDetailDeleteRestore(ZAMDETAIL);
    	}
    }
    
    /**
     * The base class handles the choice first in every case; only the product chooser (T_TOWARY
     * with key idtowaru) with at least one pick continues into pobierzDaneTowarow.
     */
    @Override
    protected void onChoose(String key, int id, ArrayList<Integer> ids, int tableId, int menuId) {
    	super.onChoose(key, id, ids, tableId, menuId);
    	if ((tableId == Const.TableId.T_TOWARY) && key.equals("idtowaru") && (ids.size() > 0)) {
    		pobierzDaneTowarow(ids);
    	}
    }
    
    /**
     * Builds one request covering all chosen products: setCurrent switches the target record and
     * the same ten columns are added for each id, tagged POBIERZ_DANE_TOWARU.
     */
    private void pobierzDaneTowarow(ArrayList<Integer> ids) {
		RequestGetFields rq = new RequestGetFields(Const.TableId.T_TOWARY);
		rq.setTaskId(Const.Tasks.POBIERZ_DANE_TOWARU);
		for (int i=0; i<ids.size(); i++) {
			rq.setCurrent(ids.get(i));
			rq.add("nazwa");
			// The price column name comes from ActivityTowar.getCena for the header price group,
			// and the response handler matches the same call, so GRUPACENOWA must not change while
			// the request is pending.
			rq.add(ActivityTowar.getCena(getValueInteger(GRUPACENOWA)));
			rq.add("idwaluty4");
			rq.add("idvat");
			rq.add("vat");
			rq.add("idjednostki");
			rq.add("jm");
			rq.add("cenazakupu");
			rq.add("maxrabatproc");
			rq.add("modyfikator");
		}
		executeRequest(rq);    	
    }
    
    //EVENTS
    @Override
    protected void onGetMetadataItems() {
    	// Sets read-only and visibility after the base metadata is loaded; later statements
    	// override earlier ones for the same field, so their order matters.
    	super.onGetMetadataItems();
    	if (getMode() == Const.ActivityItemModes.EDIT && zamowienie()) {
    		setReadOnly(IDKONTRAHENTA, true);
    		setReadOnly(IDODBIORCY, true);
    		setReadOnly(IDWALUTY, true);
    		setReadOnly(IDKURSUWALUTY, true);
    		setControlShowing(GRUPACENOWA, false);
    		setControlShowing(RABATPROC, false);
    	}
    	// In EDIT mode the acceptance date is locked for every status.
    	if (getMode() == Const.ActivityItemModes.EDIT) {
    		setReadOnly(DATAPRZYJECIA, true);
    	}
    	if ((getMode() != Const.ActivityItemModes.VIEW)) {
	    	// NUMEREXX is editable outside VIEW only when C_KNF_ZAMOWIENIA_EDYCJA_NUMERU_ZEWN is
	    	// true.
	    	if (! ParamsCache.getValue("C_KNF_ZAMOWIENIA_EDYCJA_NUMERU_ZEWN").asBoolean()) {
	    		setReadOnly(NUMEREXX, true);
	    	} else {
	    		setReadOnly(NUMEREXX, false);
	    	}
    	}
    	// The rate chooser is shown only for currencies other than id 1, the same rule
    	// onAfterSetValue applies on a currency change.
    	setControlShowing(IDKURSUWALUTY, getValueInteger(IDWALUTY) != 1);
    	// For a document whose STATUS is not 1, changing customer and receiver in EDIT needs
    	// UPR_ZAMOWIENIA_ZMIANA_KONTRAHENTA_OFERTY; for STATUS 1 they were already locked above.
    	if (getMode() == Const.ActivityItemModes.EDIT && !zamowienie() && !hasRight(Const.Rights.UPR_ZAMOWIENIA_ZMIANA_KONTRAHENTA_OFERTY)) {
    		setReadOnly(IDKONTRAHENTA, true);
    		setReadOnly(IDODBIORCY, true);
    	}
		// VIEW hides price group and discount; in other modes the price group is locked without
		// UPR_ZAMOWIENIA_ZMIANA_GRUPY_CENOWEJ.
		if (getMode() == Const.ActivityItemModes.VIEW) {
			setControlShowing(GRUPACENOWA, false);	
			setControlShowing(RABATPROC, false);
		} else if (!hasRight(Const.Rights.UPR_ZAMOWIENIA_ZMIANA_GRUPY_CENOWEJ)) {
			setReadOnly(GRUPACENOWA, true);
		}
		// Multi-select mode 2 is set on each load; the rows selected there are the scope rabat()
		// uses. In ADD mode rows already present in the detail are flagged modified in the
		// metadata so they count as a change.
		DetailItem zamdetail = getDetailItem(ZAMDETAIL);
		if (zamdetail != null) {
			zamdetail.setMultiSelectMode(2);
        	if (getMode() == Const.ActivityItemModes.ADD && !zamdetail.getDataSet().isEmpty()) {
        		itemController.getMetadataItems().setModified(ZAMDETAIL);
        	}
		}
    	// Approval fields and KWOTAOFERTY show only in VIEW; CENARODZAJ and ILOSCWARIANTOW stay
    	// hidden although CENARODZAJ is passed to the detail and ILOSCWARIANTOW is recomputed.
    	setControlShowing(IDZATWIERDZENIA, getMode() == Const.ActivityItemModes.VIEW);
    	setControlShowing(IDOPERATORAZATW, getMode() == Const.ActivityItemModes.VIEW);
    	setControlShowing(DATAZATWIERDZENIA, getMode() == Const.ActivityItemModes.VIEW);
    	setControlShowing(OPISZATW, getMode() == Const.ActivityItemModes.VIEW);
    	setControlShowing(KWOTAOFERTY, getMode() == Const.ActivityItemModes.VIEW);
    	setControlShowing(CENARODZAJ, false);
    	setControlShowing(ILOSCWARIANTOW, false);
    	
		// Summary formats, lp numbering and the discount colour are then brought in line with the
		// loaded data.
		ustawWalutePodsumowan();
        przenumerujPozycje();
		ustawKolory();
    }
    
    /**
     * Maps selected header fields to icon ids; every other field gets whatever the base class
     * returns.
     */
    @Override
    protected int onGetIco(MetadataItem item, int ico) {
        if (item.is(TERMINPLATNOSCI)) {
            ico = 627;
        } else if (item.is(STATUS)) {
            ico = 54;
        } else if (item.is(STAN)) {
            ico = 946;
        } else if (item.is(IDFORMYPLATNOSCI)) {
            ico = 555;
        } else if (item.is(ZALICZKA)) {
            ico = 532;
        } else if (item.is(RABATPROC, RABATPROCKONTRAHENT)) {
            ico = 520;
        } else if (item.is(GRUPACENOWA)) {
            ico = 860;
        } else if (item.is(IDTRANSPORTU)) {
            ico = 514;
        } else if (item.is(KWOTAOFERTY)) {
            ico = 860;
        } else {        
            ico = super.onGetIco(item, ico);
        }
        return ico;
    }
    
    /**
     * Prefills records created from a field's add action: a new contact gets the current customer,
     * a new installation gets the customer as both idkontrahenta and idodbiorcy. Without a
     * customer, or for other tables or action types, the base class decides.
     */
    @Override
    protected JSONObject onGetAddItemValues(Action action, MetadataItem item) throws JSONException {
    	JSONObject result;
    	if ((action.getTableId() == Const.TableId.T_KONTAKTY) && (action.getActionType() == 0) && (! isEmpty(IDKONTRAHENTA))) {
			result = new JSONObject().put(IDKONTRAHENTA, getValueInteger(IDKONTRAHENTA));
		} else 
    	if ((action.getTableId() == Const.TableId.T_INSTALACJE) && (action.getActionType() == 0) && (! isEmpty(IDKONTRAHENTA))) {
			result = new JSONObject().put(IDKONTRAHENTA, getValueInteger(IDKONTRAHENTA)).put(IDODBIORCY, getValueInteger(IDKONTRAHENTA));
		} else {	
	    	result = super.onGetAddItemValues(action, item);
		}
    	return result;
    }
    
    /**
     * Returns JSON text with defaults for records added from a list opened here: correspondence
     * links customer and receiver (as idadresata), attachments link this record and table only
     * outside VIEW, and messages link object and table.
     */
    @Override
    protected String onGetListAddItemValues(int tableId) throws JSONException {
    	String result;
    	if (tableId == Const.TableId.T_KORESPONDENCJADZIENNIK_OK) {
            result = new JSONObject().put(IDKONTRAHENTA, getValueInteger(IDKONTRAHENTA)).put("idadresata", getValueInteger(IDODBIORCY)).toString();
        } else if ((tableId == Const.TableId.T_ZALACZNIKI) && (getMode() != Const.ActivityItemModes.VIEW)) {
            result = new JSONObject().put("idrekordu", getRecordId()).put("idtabeli", getTableId()).put("typzalacznika", 0).put("baza", getTableId()).toString();
        } else if (tableId == Const.TableId.T_WIADOMOSCHEAD_OK) {
            result = new JSONObject().put("idobiektu", getRecordId()).put("idtabeli", getTableId()).toString();
    	} else {
    		result = super.onGetListAddItemValues(tableId);
    	}
    	return result;
    }
    
    /**
     * Adjusts the filters of lists opened from this screen. Attachments and messages in LIST mode
     * are pinned to this record; contacts and installations in CHOOSE mode to the current
     * customer; rates to the current currency; products to commercial items with multi-select on.
     * Other tables and modes use the base filters.
     */
    @Override
    protected FilterValues onGetListFilterValues(int tableId, int activityListMode, String key, FilterValues filterValues, Intent intent, int menuId) {
        if ((tableId == Const.TableId.T_ZALACZNIKI) && (activityListMode == Const.ActivityListModes.LIST)) {
            filterValues.clear(ARC);
            filterValues.getItems().add(new FilterValue("idzamowienia", 1, Value.getValue(getRecordId(), 2),  getValueString(NUMERSTR), true, true));
        } else if ((tableId == Const.TableId.T_WIADOMOSCHEAD_OK) && (activityListMode == Const.ActivityListModes.LIST)) {
            filterValues.clear(ARC);
            filterValues.getItems().add(new FilterValue("idobiektu", 1, Value.getValue(getRecordId(), 2),  getValueString(NUMERSTR), true, true));
            filterValues.getItems().add(new FilterValue("idtabeli", 1, Value.getValue(getTableId(), 2),  "Zamówienie", true, true));        
        } else if ((tableId == Const.TableId.T_KONTAKTY) && (activityListMode == Const.ActivityListModes.CHOOSE)) {
            filterValues.clear(ARC);
            filterValues.getItems().add(new FilterValue("idkontrahenta", 1, Value.getValue(getValueInteger(IDKONTRAHENTA), 2), getDisplayValue(IDKONTRAHENTA), true, true));
            intent.putExtra("pl.solnelix.gonetdroid.REFRESH", true);
        } else if ((tableId == Const.TableId.T_INSTALACJE) && (activityListMode == Const.ActivityListModes.CHOOSE)) {
            filterValues.clear(ARC);
            filterValues.getItems().add(new FilterValue("idkontrahenta", 1, Value.getValue(getValueInteger(IDKONTRAHENTA), 2), getDisplayValue(IDKONTRAHENTA), true, true));
            intent.putExtra("pl.solnelix.gonetdroid.REFRESH", true);
        } else if ((tableId == Const.TableId.T_KURSYWALUT) && (activityListMode == Const.ActivityListModes.CHOOSE)) {
            // The rate list drops the domyslny and KURSDATA filters instead of ARC and keeps only
            // the currency filter.
            filterValues.clear("domyslny", KURSDATA);
            filterValues.add(new FilterValue(IDWALUTY, 1, Value.getValue(getValueInteger(IDWALUTY), 2), getDisplayValue(IDWALUTY), true, true));
            intent.putExtra("pl.solnelix.gonetdroid.REFRESH", true);
        } else if ((tableId == Const.TableId.T_WALUTY) && (activityListMode == Const.ActivityListModes.CHOOSE)) {
            filterValues.clear(ARC);
            intent.putExtra("pl.solnelix.gonetdroid.REFRESH", true);
        } else if ((tableId == Const.TableId.T_TOWARY) && (activityListMode == Const.ActivityListModes.CHOOSE)) {
            filterValues.clear(ARC);
            filterValues.add(new FilterValue("handlowy", 1, Value.getValue(true, 3), "tak", true, true));
            // The default product group filter is active only when the configured group id is
            // positive; the next two filters are added inactive with null values.
            filterValues.getItems().add(new FilterValue("idgrupytowarowej", 1, Value.getValue(ParamsCache.getValue("C_KNF_DOMYSLNY_GRUPA_TOWARU").asInteger(), 2), "", ParamsCache.getValue("C_KNF_DOMYSLNY_GRUPA_TOWARU").asInteger() > 0, false));
            filterValues.getItems().add(new FilterValue("idpodgrupytowarowej", 1, Value.getValue(null, 2), "", false, false));
            filterValues.getItems().add(new FilterValue("grupapomoc", 1, Value.getValue(null, 2), "", false, false));
            // The zerowe and warehouse filters are switched on by user preferences, both off when
            // the preference is missing.
            filterValues.getItems().add(new FilterValue("zerowe", 1, Value.getValue(false, 3), "nie", getPref().getBoolean("pref_zamowienia_tylko_niezerowe", false), false));            
            filterValues.getItems().add(new FilterValue(IDMAGAZYNU, 1, Value.getValue(getValueInteger(IDMAGAZYNU), 2), getDisplayValue(IDMAGAZYNU), getPref().getBoolean("pref_zamowienia_ustaw_magazyn", false), false));
            intent.putExtra("pl.solnelix.gonetdroid.REFRESH", false);
            // REFRESH false and MULTISELECT true here; the multi-pick is what onChoose and
            // pobierzDaneTowarow expect.
            intent.putExtra("pl.solnelix.gonetdroid.MULTISELECT", true);
    	} else {
    		filterValues = super.onGetListFilterValues(tableId, activityListMode, key, filterValues, intent, menuId);
    	}
    	return filterValues;
    }
    
    /**
     * Returning false blocks the chooser: receiver and installation need a customer first and show
     * a toast, while the rate chooser is refused silently when no currency is set or the currency
     * id is 1. Everything else defers to the base class.
     */
    @Override
    protected boolean onBeforeChooseValue(MetadataItem item) {
    	boolean result = false;
    	if (item.is(IDODBIORCY) && isEmpty(IDKONTRAHENTA)) {
    		getApp().toastShort("Najpierw wybierz kontrahenta");
    	} else 
    	if (item.is(IDINSTALACJI) && isEmpty(IDKONTRAHENTA)) {
    		getApp().toastShort("Najpierw wybierz kontrahenta");
    	} else    	
    	if (item.is(IDKURSUWALUTY) && (isEmpty(IDWALUTY) || (getValueInteger(IDWALUTY) == 1))) {
    	} else {
           	result = super.onBeforeChooseValue(item);
    	}
    	return result;
    }    
    
    /**
     * Same customer-first rule for the options of receiver and installation; other items defer to
     * the base class.
     */
    @Override
    protected boolean onBeforeOptions(MetadataItem item, boolean readOnly) {
    	boolean result = false;
    	if (item.is(IDODBIORCY) && isEmpty(IDKONTRAHENTA)) {
    		getApp().toastShort("Najpierw wybierz kontrahenta");
    	} else 
    	if (item.is(IDINSTALACJI) && isEmpty(IDKONTRAHENTA)) {
    		getApp().toastShort("Najpierw wybierz kontrahenta");
    	} else {
           	result = super.onBeforeOptions(item, readOnly);
    	}
    	return result;
    }
    
    /**
     * STATUS 1 is the value written by the Zaakceptuj option and by saving as zamówienie; this
     * predicate drives the read-only rules in onGetMetadataItems.
     */
    private boolean zamowienie() {
    	return getValueInteger(STATUS) == 1;
    }
    
    //EDITACTION
    @Override
    protected boolean hasEditAction() {
        // Without UPR_ZAMOWIENIA_POPRAWA_ZAMOWIENIA no edit action exists, whatever the base class
        // would allow.
        if (!hasRight(Const.Rights.UPR_ZAMOWIENIA_POPRAWA_ZAMOWIENIA)) {
            return false;
        }
        return super.hasEditAction();
    }
    
    /**
     * Reacts to single-field changes after the base class has stored them. Several branches only
     * send a request; the dependent fields are filled later in onResponse under the matching task
     * id.
     */
    @Override
    protected void onAfterSetValue(MetadataItem item) {
    	super.onAfterSetValue(item);
		// Picking a customer loads its defaults and, when no FPP receiver is set yet, makes the
		// customer the receiver too.
		if (item.is(IDKONTRAHENTA) && !isEmpty(IDKONTRAHENTA)) {
            pobierzDaneZKontrahenta(getValueInteger(IDKONTRAHENTA));
            if (isEmpty(IDODBIORCYFPP)) {
                setValueInteger(IDODBIORCYFPP, getValueInteger(IDKONTRAHENTA));
            }
        }
        if (item.is(IDODBIORCYFPP) && !isEmpty(IDODBIORCYFPP)) {
            pobierzDaneZOdbiorcy(getValueInteger(IDODBIORCYFPP));
        }
    	// A currency change resets the rate to 1.0 and 1 without id or date, since a rate belongs
    	// to one currency. The symbol comes from Const.FieldValues.WALUTY_SYMBOL when known;
    	// otherwise it is read from T_WALUTY and recalculation waits for the POBIERZ_DANE_WALUTY
    	// answer.
    	if (item.is(IDWALUTY)) {
    		setControlShowing(IDKURSUWALUTY, getValueInteger(IDWALUTY) != 1);
    		setValueEmpty(IDKURSUWALUTY);
    		setValueDouble(KURSL, 1.0);
    		setValueInteger(KURSM, 1);
    		setValueEmpty(IDKURSUWALUTY);
    		setValueEmpty(KURSDATA);            
    		// Clearing the currency also clears the symbol, then recalculates and reformats the
    		// summaries at once.
    		if (item.isEmpty()) {
    			setValueEmpty(SYMBOLWALUTY);
                przeliczSpecyfikacje();
                ustawWalutePodsumowan();
    		} else {
    			String symbolwaluty = Const.FieldValues.WALUTY_SYMBOL(getValueInteger(IDWALUTY));
    			if (!Utils.isEmpty(symbolwaluty)) {
    				setValueString(SYMBOLWALUTY, symbolwaluty);
                    przeliczSpecyfikacje();
                    ustawWalutePodsumowan();
    			} else {
    				setValueEmpty(SYMBOLWALUTY);
    				final RequestGetFields rq = new RequestGetFields(Const.TableId.T_WALUTY, item.getValue().asInteger());
    				rq.setTaskId(Const.Tasks.POBIERZ_DANE_WALUTY);
    				rq.add("symbol");
    				executeRequest(rq);
    			}
    		}    			
    	}
    	// A chosen rate is fetched only outside VIEW mode; clearing it restores the neutral 1.0
    	// and 1 and recalculates immediately.
    	if (item.is(IDKURSUWALUTY)) {
			if (!item.isEmpty()) {
				if (getMode() != Const.ActivityItemModes.VIEW) {
					RequestGetFields rq = new RequestGetFields(Const.TableId.T_KURSYWALUT, item.getValue().asInteger());
					rq.setTaskId(Const.Tasks.POBIERZ_DANE_KURSU);
					rq.add("kursl");
					rq.add("kursm");
					rq.add("kursdata");
					executeRequest(rq);
				}
			} else {
				setValueDouble(KURSL, 1.0);
				setValueInteger(KURSM, 1);
				setValueEmpty(IDKURSUWALUTY);
				setValueEmpty(KURSDATA);
				przeliczSpecyfikacje();
			}
    	}
    	// Only the colour depends on RABATPROC here; rows keep their own discounts until rabat()
    	// changes them.
    	if (item.is(RABATPROC)) {
    		ustawKolory();
    	}
    	// A chosen category fetches its infomemo outside VIEW; onResponse then asks whether to
    	// copy it into OPIS.
    	if (item.is(IDKATEGORII) && !item.isEmpty()) {
    		if (getMode() != Const.ActivityItemModes.VIEW) {
    			RequestGetFields rq = new RequestGetFields(Const.TableId.T_SLOWNIK, item.getValue().asInteger());
    			rq.setTaskId(Const.Tasks.POBIERZ_SLOWNIK_INFOMEMO);
    			rq.add("infomemo");
    			executeRequest(rq);
    		}
    	}
    }
    
    /**
     * Appends the document currency symbol to the number format of every summary entry whose key
     * contains waldok; trim drops the trailing space for an empty symbol. Example: symbol EUR
     * gives "#,###,##0.00 EUR", an empty symbol "#,###,##0.00". Groups are recalculated and list
     * and footer refreshed so the format shows.
     */
    private void ustawWalutePodsumowan() {
        DetailItem zamdetail = getDetailItem(ZAMDETAIL);
    	if ((zamdetail != null) && (zamdetail.getSummaries() != null)) {
	        for (int i=0; i<zamdetail.getSummaries().size(); i++) {
	        	Summary s = zamdetail.getSummaries().get(i);
	        	for (int j=0; j<s.size(); j++) {
	        		if (s.get(j).getKey().contains("waldok")) {
	        			s.get(j).setFormat(("#,###,##0.00 " + getValueString(SYMBOLWALUTY)).trim());
	        		}
	        	}
	        }
	        zamdetail.getDataSet().calculateGroups();
	        detailNotifyDataSetChanged(ZAMDETAIL);
	        detailUpdateFooter(ZAMDETAIL);
    	}    	
    }
    
    /**
     * Sends one non-cancellable POBIERZ_DANE_KONTRAHENTA request for the customer's defaults and
     * main address; an id of 0 or below sends nothing.
     */
    private void pobierzDaneZKontrahenta(int idkontrahenta) {
        if (idkontrahenta > 0) {
            RequestGetFields request = new RequestGetFields(Const.TableId.T_KONTRAHENT, idkontrahenta);
            request.setTaskId(Const.Tasks.POBIERZ_DANE_KONTRAHENTA);
            request.setCancellable(false);
            request.add(IDGRUPAMANAGEROW);
            request.add(TERMINPLATNOSCI);
            request.add(IDFORMYPLATNOSCI);
            request.add(GRUPACENOWA);
            request.add(RABATPROC);
            request.add("adres");
            request.add("adresdom");
            request.add("adresmieszkanie");
            request.add("kodpocztowy");
            request.add("idmiasto");
            request.add("idwojewodztwo");
            request.add("idkraj");
            request.add("miasto");
            request.add("wojewodztwo");
            request.add("panstwo");
			// dodajPolaDoMonitu adds its fields to this same request; monitPoWyborzeKontrahenta
			// reads them from the answer in onResponse.
			dodajPolaDoMonitu(request);
            executeRequest(request);
        }
    }
    
    /**
     * Requests only the main address of the FPP receiver under POBIERZ_DANE_ODBIORCY; an id of 0
     * or below sends nothing.
     */
    private void pobierzDaneZOdbiorcy(int idkontrahenta) {
        if (idkontrahenta > 0) {
            RequestGetFields request = new RequestGetFields(Const.TableId.T_KONTRAHENT, idkontrahenta);
            request.setTaskId(Const.Tasks.POBIERZ_DANE_ODBIORCY);
            request.setCancellable(false);
            request.add("adres");
            request.add("adresdom");
            request.add("adresmieszkanie");
            request.add("kodpocztowy");
            request.add("idmiasto");
            request.add("idwojewodztwo");
            request.add("idkraj");
            request.add("miasto");
            request.add("wojewodztwo");
            request.add("panstwo");
            executeRequest(request);
        }
    }
    
    /**
     * Runs the base handler first, then handles each still unprocessed response by its task id;
     * every branch marks the response processed and sends errors to processResponseError.
     */
    @Override
    public void onResponse(Response response) {
        super.onResponse(response);
        if (!response.isProcessed()) {
            if (response.getRequest().getTaskId() == Const.Tasks.POBIERZ_DANE_KONTRAHENTA) {
                if (response.isOK()) {
                    ResponseGetFields rp = (ResponseGetFields)response;
                    ustawPolaZKontrahenta(rp.getDataSet());
        			// Recalculation follows because ustawPolaZKontrahenta sets
        			// RABATPROCKONTRAHENT, which feeds the maxrabat columns of every row.
        			monitPoWyborzeKontrahenta(getTableId(), rp.getDataSet());
                    przeliczSpecyfikacje();
                } else {
                    processResponseError(response);
                }
                response.setProcessed(true);
            }
            if (response.getRequest().getTaskId() == Const.Tasks.POBIERZ_DANE_ODBIORCY) {
                if (response.isOK()) {
                    ResponseGetFields rp = (ResponseGetFields)response;
                    ustawPolaZOdbiorcy(rp.getDataSet());
                } else {
                    processResponseError(response);
                }
                response.setProcessed(true);
            }
            if (response.isTask(Const.Tasks.POBIERZ_DANE_KURSU)) {
                if (response.isOK()) {
                    ResponseGetFields rp = (ResponseGetFields)response;
                    // Missing columns fall back to kursm 1, kursl 1.0 and kursdata 0, then every
                    // row is recalculated with the new rate.
                    rp.setCurrent(Const.TableId.T_KURSYWALUT, getValueInteger(IDKURSUWALUTY));
                    setValueInteger(KURSM, rp.getValueInteger("kursm", 1));
                    setValueDouble(KURSL, rp.getValueDouble("kursl", 1.0));
                    setValueLong(KURSDATA, rp.getValueLong("kursdata", 0L));
                    przeliczSpecyfikacje();
                } else {
                	// On failure the rate id is cleared so the header does not keep a rate whose
                	// values were not loaded.
                	setValueEmpty(IDKURSUWALUTY);
                    processResponseError(response);
                }
                response.setProcessed(true);
            }
            if (response.isTask(Const.Tasks.POBIERZ_DANE_WALUTY)) {
                if (response.isOK()) {
                    ResponseGetFields rp = (ResponseGetFields) response;
                    rp.setCurrent(Const.TableId.T_WALUTY, getValueInteger(IDWALUTY));
                    setValueString(SYMBOLWALUTY, rp.getValueString("symbol"));
                    przeliczSpecyfikacje();
                    ustawWalutePodsumowan();
                } else {
                	// On failure currency and symbol are both cleared and the summaries lose their
                	// symbol.
                	setValueEmpty(IDWALUTY);
                    setValueEmpty(SYMBOLWALUTY);
                    ustawWalutePodsumowan();
                    processResponseError(response);
                }
                response.setProcessed(true);
            }
            if (response.isTask(Const.Tasks.POBIERZ_SLOWNIK_INFOMEMO)) {
                if (response.isOK()) {
                    ResponseGetFields rp = (ResponseGetFields) response;
                    rp.setCurrent(Const.TableId.T_SLOWNIK, getValueInteger(IDKATEGORII));
                    // Three separate checks decide the question: an empty infomemo offers to clear
                    // OPIS, an empty OPIS offers to fill it, and when both hold text it offers to
                    // replace it. All use dialog id 4, and each confirmation removes that dialog
                    // before changing OPIS.
                    final String newOpis = rp.getValueString("infomemo");
                    final String oldOpis = getValueString(OPIS);
                    if (Utils.isEmpty(newOpis)) {
                    	executeDialog(4, getDialogQuestionArgs("Wyczyścić Opis zamówienia ?", new ParcelableOnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								super.onClick(dialog, which);
								if (which == Dialog.BUTTON_POSITIVE) {
									removeDialog(4);
									setValueEmpty(OPIS);
								}
							}                    		
                    	}));
                    }
                    if (Utils.isEmpty(oldOpis)) {
                    	executeDialog(4, getDialogQuestionArgs("Ustawić Opis zamówienia, na przypisany do kategorii \"" + getDisplayValue(IDKATEGORII) + "\" ?", new ParcelableOnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								super.onClick(dialog, which);
								if (which == Dialog.BUTTON_POSITIVE) {
									removeDialog(4);
									setValueString(OPIS, newOpis);
								}
							}                    		
                    	}));
                    }
                    if (!Utils.isEmpty(oldOpis) && !Utils.isEmpty(newOpis)) {
                    	executeDialog(4, getDialogQuestionArgs("Zmienić Opis zamówienia, na ten przypisany do kategorii \"" + getDisplayValue(IDKATEGORII) + "\" ?", new ParcelableOnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								super.onClick(dialog, which);
								if (which == Dialog.BUTTON_POSITIVE) {
									removeDialog(4);
									setValueString(OPIS, newOpis);
								}
							}                    		
                    	}));
                    }
                } else {
                    processResponseError(response);
                }
                response.setProcessed(true);
            }            
            if (response.isTask(Const.Tasks.POBIERZ_DANE_TOWARU)) {
            	if (response.isOK()) {
            		ResponseGetFields rp = (ResponseGetFields) response;
                    DetailItem zamdetail = getDetailItem(ZAMDETAIL);
	            	DataSet d = zamdetail.getDataSet();
	            	// Example: existing ids 12 and -3 give min(-4, -2) = -4; existing ids 12 and
	            	// 30 give min(11, -2) = -2.
	            	int recordId = Math.min(d.minValue("id") - 1, -2);
	            	// New detail rows get negative ids, counting down from below the smallest id
	            	// already present. 0 and -1 are never handed out, because -1 is the "no single row"
	            	// value that onExtrasDetailClick and rabat() pass around. Negative ids are the
	            	// rows anulujPozycjeZWariantami removes outright instead of flagging them
	            	// deleted.
	            	if (Utils.in(recordId, new int[]{0, -1})) {
	            		recordId = -2;
	            	}
	            	// Line numbers continue after the highest lp of rows not flagged usuniety.
	            	int lp = pobierzLP();
	            	DataSet rd = rp.getDataSet();
	            	rd.first();
					ValueMap valueMap = new ValueMap(17);
					// The response is a flat list of (recordId, key, value) rows; the inner loop
					// gathers consecutive rows of one product, so each product's rows must arrive
					// together. Each new row starts from the header discount and price group,
					// quantity VAR_ILOSC and rate 1/1 in currency 1, which idwaluty4 overrides
					// only for price group 4.
					while (!rd.eof()) {
						valueMap.clear();
						int idtowaru = rd.getValue("recordId").asInteger();
						valueMap.add("idtowaru", Value.getValue(idtowaru, 2)); //id
						valueMap.add(RABATPROC, getValue(RABATPROC));
						valueMap.add(GRUPACENOWA, getValue(GRUPACENOWA));
						valueMap.add(KURSL, Value.getValue(1.0, 4));
						valueMap.add(KURSM, Value.getValue(1, 2));
						valueMap.add("lp", Value.getValue(lp, 2));
						valueMap.add("symbolwalutydok", getValue(SYMBOLWALUTY));
						valueMap.add("ilosc", Value.getValue(activityVars().getDouble(VAR_ILOSC), 4));
						valueMap.add(IDWALUTY, Value.getValue(1, 2));
						while (!rd.eof() && (idtowaru == rd.getValue("recordId").asInteger())) {
							idtowaru = rd.getValue("recordId").asInteger();
			    			if (rd.getValue("key").asString().equals("idwaluty4") && (getValueInteger(GRUPACENOWA) == 4)) {
								valueMap.add(IDWALUTY, rd.getValue("value"));										
							}
			    			if (rd.getValue("key").asString().equals("nazwa")) {
								valueMap.add("nazwa", rd.getValue("value"));										
							}
							// The column matching the current price group becomes cenawal;
							// cenazakupu is stored as zakupnetto, the name przeliczSpecyfikacje
							// and rabat() read.
							if (rd.getValue("key").asString().equals(ActivityTowar.getCena(getValueInteger(GRUPACENOWA)))) {
								valueMap.add("cenawal", rd.getValue("value"));										
							}
							if (rd.getValue("key").asString().equals("idvat")) {
								valueMap.add("idvat", rd.getValue("value"));
							}
							if (rd.getValue("key").asString().equals("vat")) {
								valueMap.add("vat", rd.getValue("value"));
							}
							if (rd.getValue("key").asString().equals("idjednostki")) {
								valueMap.add("idjednostki", rd.getValue("value"));
							}
							if (rd.getValue("key").asString().equals("jm")) {
								valueMap.add("jm", rd.getValue("value"));
							}
							if (rd.getValue("key").asString().equals("cenazakupu")) {
								valueMap.add("zakupnetto", rd.getValue("value"));
							}
							if (rd.getValue("key").asString().equals("maxrabatproc")) {
								valueMap.add("maxrabatproc", rd.getValue("value"));										
							}
							if (rd.getValue("key").asString().equals("modyfikator")) {
								valueMap.add("modyfikator", rd.getValue("value"));										
							}
							rd.next();
						}
						// Each row is added under its own negative id and flagged modified; the id
						// then moves down and lp up, keeping ids unique and numbering contiguous.
						Values row = d.prepareRow(recordId, true, valueMap);	            		
		            	d.add(row);
	            		zamdetail.setModified(recordId);
		            	recordId--;
		            	lp++;			            	
					}
					// One recalculation after all rows fills cenawaldok and the derived values for
					// the new rows.
					przeliczSpecyfikacje();
            	} else {
            		processResponseError(response);
            	}
            	response.setProcessed(true);
            }
        }
    }
    
    /**
     * Copies customer defaults from a key/value data set. A C_KNF_ZAMOWIENIA_GRUPA_CENOWA value of
     * 5 takes the customer's own group when it is 0 or more; any other config value is used
     * directly as the group.
     */
    private void ustawPolaZKontrahenta(DataSet dataSet) {
        int grupacenowa = ParamsCache.getValue("C_KNF_ZAMOWIENIA_GRUPA_CENOWA").asInteger();
        if (grupacenowa == 5) {
            if (dataSet.locate("key", GRUPACENOWA) && (dataSet.getValue("value").asInteger() >= 0)) {
                setValueIntegerAndRefresh(GRUPACENOWA, dataSet.getValue("value").asInteger());
            }
        } else {
            setValueIntegerAndRefresh(GRUPACENOWA, grupacenowa);
        }
        // RABATPROCKONTRAHENT receives the customer discount, 0.0 when the key is missing;
        // RABATPROC gets it only when C_KNF_ZAMOWIENIA_DOMYSLNY_RABAT is 1 and 0.0 otherwise.
        // Example: customer discount -5 with config 1 gives RABATPROC -5 and RABATPROCKONTRAHENT
        // -5; with config 0, RABATPROC 0 and RABATPROCKONTRAHENT -5.
        double rabatproc = 0.0;
        if (dataSet.locate("key", RABATPROC)) {
        	int domyslnyrabat = ParamsCache.getValue("C_KNF_ZAMOWIENIA_DOMYSLNY_RABAT").asInteger();
        	rabatproc = dataSet.getValueDouble("key", RABATPROC, "value", -1.0);
        	if (domyslnyrabat == 1) {
        		if (dataSet.locate("key", RABATPROC)) {
        			setValueDouble(RABATPROC, dataSet.getValue("value").asDouble());
        		}
        	} else {
        		setValueDouble(RABATPROC, 0.0);
        	}
            ustawKolory();
        }
        setValueDouble(RABATPROCKONTRAHENT, rabatproc);
        // The manager group is taken over only when adding and only with
        // C_KNF_ZAMOWIENIA_USTAW_DOMYSLNA_GRUPE on.
        if ((getMode() == Const.ActivityItemModes.ADD) && ParamsCache.getValue("C_KNF_ZAMOWIENIA_USTAW_DOMYSLNA_GRUPE").asBoolean() && dataSet.locate("key", IDGRUPAMANAGEROW)) {
            setValueIntegerAndRefresh(IDGRUPAMANAGEROW, dataSet.getValue("value").asInteger());
        }
        // A negative payment term from the customer falls back to C_KNF_DOMYSLNY_TERMIN_PLATNOSCI;
        // a missing key leaves the field unchanged.
        if (dataSet.locate("key", TERMINPLATNOSCI)) {
            if (dataSet.getValue("value").asInteger() >= 0) {
                setValueInteger(TERMINPLATNOSCI, dataSet.getValue("value").asInteger());
            } else {
                setValueInteger(TERMINPLATNOSCI, ParamsCache.getValue("C_KNF_DOMYSLNY_TERMIN_PLATNOSCI").asInteger());
            }
        }
        if (dataSet.locate("key", IDFORMYPLATNOSCI) && (dataSet.getValue("value").asInteger() > 0)) {
            setValueIntegerAndRefresh(IDFORMYPLATNOSCI, dataSet.getValue("value").asInteger());
        }
        // The shipping address follows the customer when adding without an FPP receiver, or in any
        // mode when the receiver is the customer itself.
        if (((getMode() == Const.ActivityItemModes.ADD) && isEmpty(IDODBIORCYFPP)) || getValueInteger(IDKONTRAHENTA) == getValueInteger(IDODBIORCYFPP)) {
        	String adres = dataSet.getValueString("key", "adres", "value", "");
        	String adresDom = dataSet.getValueString("key", "adresdom", "value", "");
        	String adresMieszkanie = dataSet.getValueString("key", "adresmieszkanie", "value", "");
        	adres = Utils.formatAdres(adres, adresDom, adresMieszkanie, "", "");
        	String kodPocztowy = dataSet.getValueString("key", "kodpocztowy", "value", "");
        	int idmiasto = dataSet.getValueInteger("key", "idmiasto", "value", -1);
        	int idwojewodztwo = dataSet.getValueInteger("key", "idwojewodztwo", "value", -1);
        	int idkraj = dataSet.getValueInteger("key", "idkraj", "value", -1);
        	String miasto = dataSet.getValueString("key", "miasto", "value", "");
        	String wojewodztwo = dataSet.getValueString("key", "wojewodztwo", "value", "");
        	String kraj = dataSet.getValueString("key", "panstwo", "value", "");
        	// The dictionary caches receive the id and name pairs before the ids are set with
        	// refresh, so the names from the response are already at hand.
        	itemController.putCachedValue(getItem(IDSPEDYCJAMIASTO).getDictionary(), idmiasto, miasto);
        	itemController.putCachedValue(getItem(IDSPEDYCJAWOJEWODZTWO).getDictionary(), idwojewodztwo, wojewodztwo);
        	itemController.putCachedValue(getItem(IDSPEDYCJAPANSTWO).getDictionary(), idkraj, kraj);
        	setValueIntegerAndRefresh(IDSPEDYCJAMIASTO, idmiasto);
        	setValueIntegerAndRefresh(IDSPEDYCJAWOJEWODZTWO, idwojewodztwo);
        	setValueIntegerAndRefresh(IDSPEDYCJAPANSTWO, idkraj);
        	setValueString(SPEDYCJAADRES, adres);
        	setValueString(SPEDYCJAKODPOCZTOWY, kodPocztowy);
        }
    }
    
    /**
     * Same address copy for the FPP receiver, but only in ADD mode, so editing an existing
     * document keeps its shipping address.
     */
    private void ustawPolaZOdbiorcy(DataSet dataSet) {
    	if (getMode() == Const.ActivityItemModes.ADD) {
        	String adres = dataSet.getValueString("key", "adres", "value", "");
        	String adresDom = dataSet.getValueString("key", "adresdom", "value", "");
        	String adresMieszkanie = dataSet.getValueString("key", "adresmieszkanie", "value", "");
        	adres = Utils.formatAdres(adres, adresDom, adresMieszkanie, "", "");
        	String kodPocztowy = dataSet.getValueString("key", "kodpocztowy", "value", "");
        	int idmiasto = dataSet.getValueInteger("key", "idmiasto", "value", -1);
        	int idwojewodztwo = dataSet.getValueInteger("key", "idwojewodztwo", "value", -1);
        	int idkraj = dataSet.getValueInteger("key", "idkraj", "value", -1);
        	String miasto = dataSet.getValueString("key", "miasto", "value", "");
        	String wojewodztwo = dataSet.getValueString("key", "wojewodztwo", "value", "");
        	String kraj = dataSet.getValueString("key", "panstwo", "value", "");
        	itemController.putCachedValue(getItem(IDSPEDYCJAMIASTO).getDictionary(), idmiasto, miasto);
        	itemController.putCachedValue(getItem(IDSPEDYCJAWOJEWODZTWO).getDictionary(), idwojewodztwo, wojewodztwo);
        	itemController.putCachedValue(getItem(IDSPEDYCJAPANSTWO).getDictionary(), idkraj, kraj);
        	setValueIntegerAndRefresh(IDSPEDYCJAMIASTO, idmiasto);
        	setValueIntegerAndRefresh(IDSPEDYCJAWOJEWODZTWO, idwojewodztwo);
        	setValueIntegerAndRefresh(IDSPEDYCJAPANSTWO, idkraj);
        	setValueString(SPEDYCJAADRES, adres);
        	setValueString(SPEDYCJAKODPOCZTOWY, kodPocztowy);    		
    	}    	
    }
    
	//MASTERDETAIL
	@Override
	protected Object[] getMasterFields(String detailKey) {
		// Lists the header values passed to ZAMDETAIL: a plain key passes under its own name, a
		// two-element array maps a header key to the name the detail uses, for example KURSL as
		// kursldok. DODANE_TOWARY and MAGAZYN are supplied by onGetMasterValue.
		if (detailKey.equals(ZAMDETAIL)) {
			return new Object[] { 
					RABATPROCKONTRAHENT, 
					IDKONTRAHENTA, 
					CENARODZAJ,
					new String[] {KURSDATA, "kursdatadok"},
					new String[] {IDKURSUWALUTY, "idkursuwalutydok"},
					new String[] {IDWALUTY, "idwalutydok"},
					IDMAGAZYNU, 
					MAGAZYN,
					new String[] {KURSL, "kursldok"},
					new String[] {KURSM, "kursmdok"},
					new String[] {GRUPACENOWA, GRUPACENOWA},
					DODANE_TOWARY,
					STATUS
			};
		} else {
			return super.getMasterFields(detailKey);
		}
	}

	@Override
	protected Value onGetMasterValue(String detailKey, String field, String alias) {
		if (detailKey.equals(ZAMDETAIL) && field.equals(DODANE_TOWARY)) {
			// Type code 12 carries the sorted list from getDodaneTowary; MAGAZYN passes the
			// warehouse display text as a string.
			return Value.getValue(getDodaneTowary(), 12);
		} else if (detailKey.equals(ZAMDETAIL) && field.equals(MAGAZYN)) {
			return Value.getValue(getDisplayValue(IDMAGAZYNU), 1);
		} else {
			return super.onGetMasterValue(detailKey, field, alias);
		}
	}

	//DETAILEVENTS
	private ArrayList<Integer> getDodaneTowary() {
		// Collects idtowaru of each row that is neither deleted nor cancelled, sorted ascending;
		// duplicates stay, so a product on two rows appears twice.
		ArrayList<Integer> result = new ArrayList<>();
		DataSet d = getDetailItem(ZAMDETAIL).getDataSet();
		d.first();
		while (!d.eof()) {
			if (!d.getValue("usuniety").asBoolean() && !d.getValue("anulowany").asBoolean()) {
				result.add(d.getValue("idtowaru").asInteger());
			}
			d.next();
		}
		Collections.sort(result);
		return result;
	}
	
	/**
	 * Preview (258) opens without checks. Every other detail action needs customer, currency, a
	 * rate for currencies other than 1 and a price group with display text; price group 5 also
	 * needs UPR_ZAMOWIENIA_INFO_ZYSK. Only when all pass does the base class decide.
	 */
	@Override
	protected boolean onBeforeStartDetailActivity(int menuId) {
		boolean result = true;
		if (menuId != 258) {
	    	if (isEmpty(IDKONTRAHENTA)) {
	    		showError(IDKONTRAHENTA, "Wybierz kontrahenta!", "Wybierz kontrahenta!");
	    		result = false;
	    	} else 
	    	if (isEmpty(IDWALUTY)) {
	    		showError(IDWALUTY, "Wybierz walutę dokumentu!", "Wybierz walutę dokumentu!");
	    		result = false;
	    	} else 
			if (getValueInteger(IDWALUTY) != 1 && isEmpty(IDKURSUWALUTY)) {
				showError(IDKURSUWALUTY, "Wybierz kurs waluty!", "Wybierz kurs waluty!");	    				
				result = false;
			} else
	    	if (isEmpty(GRUPACENOWA) || Utils.isEmpty(getDisplayValue(GRUPACENOWA))) {
	    		showError(GRUPACENOWA, "Wybierz grupę cenową!", "Wybierz grupę cenową!");	    				
				result = false;
	    	} else	    	
	    	if ((getValueInteger(GRUPACENOWA) == 5) && !hasRight(Const.Rights.UPR_ZAMOWIENIA_INFO_ZYSK)) {
	    		showError(GRUPACENOWA, "Nieprawidłowa grupa cenowa!", "Nieprawidłowa grupa cenowa!");	    				
				result = false;
	    	} else {
				result = super.onBeforeStartDetailActivity(menuId);
	    	}
		}
		return result;
	}
	
	/**
	 * A new row starts with the header discount and price group, currency 1 at rate 1/1, the next
	 * lp and the document currency symbol; an edited row without a price group takes the header's.
	 */
	@Override
	protected void onBeforeShowDetailActivity(int taskId, DetailItem detailItem, int detailRecordId, MetadataItems detailMetadataItems) {
		super.onBeforeShowDetailActivity(taskId, detailItem, detailRecordId, detailMetadataItems);
		if (taskId == Const.Tasks.DETAIL_ADD) {
				detailMetadataItems.setValue(RABATPROC, getValue(RABATPROC));
				detailMetadataItems.setValue(GRUPACENOWA, getValue(GRUPACENOWA));
				detailMetadataItems.setValue(IDWALUTY, Value.getValue(1, 2));
				detailMetadataItems.setValue(KURSM, Value.getValue(1, 2));
				detailMetadataItems.setValue(KURSL, Value.getValue(1.0, 4));
				detailMetadataItems.setValue("lp", Value.getValue(pobierzLP(), 2));
				detailMetadataItems.setValue("symbolwalutydok", Value.getValue(getValueString(SYMBOLWALUTY), 1));
		}
		if (taskId == Const.Tasks.DETAIL_EDIT) {
			if (detailMetadataItems.getItemByName(GRUPACENOWA).isEmpty()) {
				detailMetadataItems.setValue(GRUPACENOWA, Value.getValue(getValueInteger(GRUPACENOWA), 2));				
			}
		}
	}
    
    /**
     * True for an empty detail and when every row is flagged usuniety; cancelled rows still count
     * as content.
     */
    private boolean pustaSpecyfikacja() {
    	boolean result = true;
    	DataSet d = getDetailItem(ZAMDETAIL).getDataSet();
        if (!d.isEmpty()) {
        	d.first();
        	while (!d.eof()) {
        		if (!d.getValue("usuniety").asBoolean()) {
        			result = false;
        			break;
        		}
        		d.next();
        	}
        }
    	return result;
    }
    
    /**
     * Next line number: highest lp among rows not flagged usuniety plus one, or 1 for an empty
     * detail. Example: lps 1 and 2 plus a deleted row with lp 7 give 3.
     */
    private int pobierzLP() {
    	DataSet d = getDetailItem(ZAMDETAIL).getDataSet();
        if (!d.isEmpty()) {
            int result = 0;
        	d.first();
        	while (!d.eof()) {
        		if (!d.getValue("usuniety").asBoolean() && d.getValue("lp").asInteger() > result) {
        			result = d.getValue("lp").asInteger();        			
        		}
        		d.next();
        	}
            return result + 1;
        } else {
            return 1;
        }
    }
	
    /**
     * Insert and update both pass the outgoing data through uzupelnijDane and always allow the
     * operation to proceed.
     */
    @Override
    protected boolean onBeforeInsertItem(ArrayList<ItemData> data) {
    	uzupelnijDane(data);
    	return true;
    }
    
    /**
     * Two questions run before the base completion, each re-entering this method after an answer:
     * first saving with an empty specification, then, for a STATUS 0 document without variants and
     * with the acceptance right, the choice oferta (0) or zamówienie (1). Answers stay in
     * activityVars so re-entry skips them; a dialog left without an answer never reaches the base
     * completion.
     */
    @Override
    protected void onValidateLocalComplete() {
    	if (! activityVars().containsKey(VAR_KONTYNUUJ_Z_PUSTA_SPEC) && pustaSpecyfikacja()) {
          	executeDialog(4, getDialogQuestionArgs("Czy na pewno chcesz zapisać zamówienie bez określonej specyfikacji ?", new ParcelableOnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						super.onClick(dialog, which);
						if (which == Dialog.BUTTON_POSITIVE) {
							removeDialog(4);
							activityVars().putBoolean(VAR_KONTYNUUJ_Z_PUSTA_SPEC, true);
	              			onValidateLocalComplete();
						}
					}                    		
              	}));	    		
    	} else
        if ((getValueInteger(STATUS) == 0) && ! activityVars().containsKey(VAR_ZAPISZ_JAKO) && (iloscWariantow() == 0) && hasRight(Const.Rights.UPR_ZAMOWIENIA_AKCEPTACJA)) {
        	// The chosen index is stored as is, so the order of this array defines what
        	// uzupelnijDane treats as 1.
        	executeDialog(12, getDialogInputChooseArgs("Zapisz jako", new String[] {"oferta", "zamówienie"}, -1, new ParcelableOnClickListener() {
				@Override
				public void onSetValue(DialogInterface dialog, Object value, int which) {
					super.onSetValue(dialog, value, which);
					activityVars().putInt(VAR_ZAPISZ_JAKO, which); 
					onValidateLocalComplete();
				}
        	}));
        } else {
        	super.onValidateLocalComplete();
        }
    }
    
    @Override
    protected boolean onBeforeUpdateItem(ArrayList<ItemData> data) {
    	uzupelnijDane(data);
    	return true;
    }
    
    /**
     * Choice 1 writes STATUS 1, the current date as DATAAKCEPTACJI and the session user as
     * IDOPERATORAAKC into the first ItemData, which this code treats as the header; choice 0 or no
     * answer changes nothing.
     */
    private void uzupelnijDane(ArrayList<ItemData> data) {
    	if (activityVars().containsKey(VAR_ZAPISZ_JAKO)) {
        	int statusVar = activityVars().getInt(VAR_ZAPISZ_JAKO);
        	if (statusVar == 1) {
        		ItemData zamhead = data.get(0);
				zamhead.getValues().put(STATUS, 1);
				zamhead.getValues().put(DATAAKCEPTACJI, Utils.currentDate());
				zamhead.getValues().put(IDOPERATORAAKC, getSession().getUserId());
        	}
    	}
    }
    
    /**
     * A change to a different customer empties receiver and installation before the new id is
     * stored, because both are chosen within one customer's filter; setting the same id keeps
     * them.
     */
    @Override
    protected boolean onBeforeSetValue(MetadataItem item, Value newValue) {
    	if (item.getKey().equals(IDKONTRAHENTA) && (item.getValue().asInteger() != newValue.asInteger())) {
    		setValueEmpty(IDODBIORCY);
    		setValueEmpty(IDINSTALACJI);
    	}
    	return super.onBeforeSetValue(item, newValue);
    }

	/**
	 * First step of a bulk discount: the title names the scope (one row by its lp, the selected
	 * rows, or all rows), and the answer chooses whether the value replaces (0) or is added to (1)
	 * each row's RABATPROC.
	 */
	private void rabat(final int id, final double rabatproc) {
		String sufix = null;
		if (id != -1) {
			if (getDetailItem(ZAMDETAIL).getDataSet().locate("id", id)) {
				sufix = " dla pozycji nr "+getDetailItem(ZAMDETAIL).getDataSet().getValue("lp").asInteger(); 
			}
		} else if (getDetailItem(ZAMDETAIL).selectedCount() > 0) {
			sufix = " dla wybranych ("+getDetailItem(ZAMDETAIL).selectedCount()+") pozycji"; 
		} else {
			sufix = " dla wszystkich pozycji"; 
		}
		executeDialog(12, getDialogInputChooseArgs("Rabat " + Utils.formatFloat(rabatproc, "0.00") + " %" + sufix, new String[] {"ustaw podaną wartość rabatu", "dodaj do istniejącego rabatu"}, -1, new ParcelableOnClickListener() {
			@Override
			public void onSetValue(DialogInterface dialog, Object value, int which) {
				super.onSetValue(dialog, value, which);
				rabat(id, rabatproc, which);
			}
		}));
	}
	
	/**
	 * Applies the discount over the same scope, skipping deleted and cancelled rows without
	 * counting them. With an id only that row is processed, because the loop breaks after its
	 * first pass; otherwise rows are filtered by selection, and all rows count when nothing is
	 * selected.
	 */
	private void rabat(int id, double nowyrabatproc, int mode) {
		double rabatprockontrahent = getValueDouble(RABATPROCKONTRAHENT);		
		DataSet d = getDetailItem(ZAMDETAIL).getDataSet();
		double rabatproc;
		int skipped = 0;
		int modified = 0;
		if (id != -1) {
			if (!d.locate("id", id)) {
				return;
			}
		} else {
			d.first();
		}

		while (!d.eof()) {
			int recordId = d.getValue("id").asInteger();
			if ((getDetailItem(ZAMDETAIL).selectedCount() == 0) || getDetailItem(ZAMDETAIL).isSelected(recordId) || (id == recordId)) {
				boolean usuniety = d.getValue("usuniety").asBoolean();
				boolean anulowany = d.getValue("anulowany").asBoolean();
				if (!usuniety && ! anulowany) {
					boolean skip = false;
					double maxrabatproc = d.getValue("maxrabatproc").asDouble();
					if (mode == 0) {
						rabatproc = nowyrabatproc;
					} else {
						rabatproc = nowyrabatproc + d.getValue(RABATPROC).asDouble();						
					}
		    		// Max discount check: when C_KNF_ZAMOWIENIA_MAX_RABAT is 1, the user lacks the
		    		// below-max right and the row's maxrabatproc is not 1, a value below customer
		    		// discount plus row limit is refused. Example: customer -5 and row limit -10
		    		// give -15; -20 is skipped, -12 passes.
		    		if (ParamsCache.getValue("C_KNF_ZAMOWIENIA_MAX_RABAT").asInteger() == 1 && 
		    			!hasRight(Const.Rights.UPR_ZAMOWIENIA_SPRZEDAZ_PONIZEJ_MAX_RABATU) && 
		    			(maxrabatproc != 1) && 
		    			rabatproc < rabatprockontrahent + maxrabatproc) {
		    			skip = true;
		    		}
		            // The profit check uses the row's current cenawaldok and the header rate;
		            // sales value after discount below purchase value is refused unless the user
		            // has UPR_ZAMOWIENIA_SPRZEDAZ_PONIZEJ_CENY_ZAKUPU.
		            double ilosc = d.getValue("ilosc").asDouble();
		            double kursmdok = getValueInteger(KURSM);
		            double kursldok = getValueDouble(KURSL);
		            double zakupnetto = d.getValue("zakupnetto").asDouble();
		            double cenawaldok = d.getValue("cenawaldok").asDouble();
		            double wartoscSprzedazy = ZamUtils.wyliczCeneWaluta(Utils.roundTo(ZamUtils.wyliczCenePoRabacie(cenawaldok, rabatproc) * ilosc, 2), kursldok, kursmdok);
		            double wartoscZakupu = Utils.roundTo(ilosc * zakupnetto, 2);
		            double zysk = Utils.roundTo(wartoscSprzedazy - wartoscZakupu, 2);
		            if (!skip && zysk < 0 && !hasRight(Const.Rights.UPR_ZAMOWIENIA_SPRZEDAZ_PONIZEJ_CENY_ZAKUPU)) {
		    			skip = true;
		    		} 
		        	if (!skip) {
							d.setValue(RABATPROC, Value.getValue(rabatproc, 4));
		        		modified++;
		        	} else {
		        		skipped++;
		        	}    					
				}
			}
			if (id != -1) {
				break;
			}
			d.next();
		}
		// The whole detail is recalculated once and one toast reports both counts; with no row
		// touched the message is empty after trim.
		przeliczSpecyfikacje();
		getApp().toastLong(((modified > 0 ? "Ustawiono rabt dla " + modified + " pozycji.\n" : "") + (skipped > 0 ? "Nie ustawiono rabatu dla " + skipped + " pozycji (brak uprawnień - Sprzedaż poniżej ceny zakupu lub maksymalnego rabatu)!" : "")).trim());
	}

	/**
	 * Colours the RABATPROC text red for a positive value and restores the default colour
	 * otherwise; nothing happens when the control or its EditText view is absent.
	 */
	private void ustawKolory() {
		DBControl c = getControl(RABATPROC);
		if (c != null) {
			View v = c.getView();
			if (v != null && v instanceof EditText) {
				EditText e = (EditText) v;
				if (getValueDouble(RABATPROC) > 0) {
					e.setTextColor(Color.RED);
				} else {
					e.setTextColor(getDefaultTextColor());
				}
			}
		}
	}
        
	/**
	 * Recomputes every detail row, deleted and cancelled ones included, from its own price and
	 * rate and the header rate, marking each row and then the detail modified. ILOSCWARIANTOW is
	 * refreshed first, even for an empty detail.
	 */
	private void przeliczSpecyfikacje() {
		DetailItem zamdetail = getDetailItem(ZAMDETAIL);
    	DataSet d = zamdetail.getDataSet();
    	setValueInteger(ILOSCWARIANTOW, iloscWariantow());
        if (!d.isEmpty()) {
        	d.first();
        	while (!d.eof()) {
        		int id = d.getValue("id").asInteger();
        		zamdetail.setModified(id);
	            double cenanetto;
	            double cenaporabaciewaldok;
	            double wartoscporabaciewaldok;
	            double wartoscporabaciewaldokvat;
	            double wartoscporabaciewaldokbrutto;
	            double marza;
	            double zysk;
	            double wartoscSprzedazy;
	            double wartoscZakupu;
	            double wartoscRabatuWalDok;
	            double maxRabatProc;
	            double wartoscDostepnegoRabatuWalDok;
	            
	            // Row rate (kursl, kursm) converts the item price from its own currency; header
	            // rate (kursldok, kursmdok) converts into the document currency.
	            double kursm = d.getValue(KURSM).asInteger();
	            double kursl = d.getValue(KURSL).asDouble();
	            double cenawal = d.getValue("cenawal").asDouble();
	            double rabatproc = d.getValue(RABATPROC).asDouble();
	            double zakupnetto = d.getValue("zakupnetto").asDouble();
	            double ilosc = d.getValue("ilosc").asDouble();
	            double vat = d.getValue("vat").asInteger();
	            double kursmdok = getValueInteger(KURSM);
	            double kursldok = getValueDouble(KURSL);
				// Example: cenawal 10.00 with row rate 1/1 and header kursl 4.00, kursm 1 gives
				// round(10 * 1 / 1 * 1 / 4.00, 2) = 2.50.
				double cenawaldok = Utils.roundTo(cenawal * kursl / kursm * kursmdok / kursldok, 2);
				cenanetto = ZamUtils.wyliczCeneWaluta(cenawaldok, kursldok, kursmdok);
	            cenaporabaciewaldok = ZamUtils.wyliczCenePoRabacie(cenawaldok, rabatproc);
	            // Each value is rounded to 2 places before the next step uses it. Example: 100.00
	            // after discount with vat 23 gives VAT 23.00 and gross 123.00.
	            wartoscporabaciewaldok = Utils.roundTo(cenaporabaciewaldok * ilosc, 2); 
	            wartoscporabaciewaldokvat = Utils.roundTo(wartoscporabaciewaldok * vat / 100, 2);
	            wartoscporabaciewaldokbrutto = Utils.roundTo(wartoscporabaciewaldok + wartoscporabaciewaldokvat, 2);
	            wartoscSprzedazy = ZamUtils.wyliczCeneWaluta(wartoscporabaciewaldok, kursldok, kursmdok);
	            wartoscZakupu = Utils.roundTo(ilosc*zakupnetto, 2);
	            marza = ZamUtils.wyliczMarze(wartoscZakupu, wartoscSprzedazy);
	            zysk = Utils.roundTo(wartoscSprzedazy - wartoscZakupu, 2);
				// Discount amount is the undiscounted value minus the discounted one; example:
				// 2.50 × 4 = 10.00 against 9.00 after discount gives 1.00.
				wartoscRabatuWalDok = Utils.roundTo((Utils.roundTo(cenawaldok*ilosc, 2) - wartoscporabaciewaldok), 2); 				
				maxRabatProc = 0;
				wartoscDostepnegoRabatuWalDok = 0;
	    		// Same condition as the max check in rabat(): maxrabat becomes row limit plus
	    		// customer discount and the available discount is the current value minus the
	    		// value at that limit; both stay 0 when the check is off or maxrabatproc is 1.
	    		if (ParamsCache.getValue("C_KNF_ZAMOWIENIA_MAX_RABAT").asInteger() == 1 &&
	    			d.getValue("maxrabatproc").asDouble() != 1) {
	    				maxRabatProc = d.getValue("maxrabatproc").asDouble() + getValueDouble(RABATPROCKONTRAHENT);
	    				wartoscDostepnegoRabatuWalDok = wartoscporabaciewaldok - 
	    						Utils.roundTo(ZamUtils.wyliczCenePoRabacie(cenawaldok, maxRabatProc) * ilosc, 2);
	    		}

	            
				d.setValue("cenawaldok", Value.getValue(cenawaldok, 4));
				d.setValue("cenanetto", Value.getValue(cenanetto, 4));
				d.setValue("cenaporabaciewaldok", Value.getValue(cenaporabaciewaldok, 4));
				d.setValue("wartoscporabaciewaldok", Value.getValue(wartoscporabaciewaldok, 4));
				d.setValue("wartoscporabaciewaldokvat", Value.getValue(wartoscporabaciewaldokvat, 4));
				d.setValue("wartoscporabaciewaldokbrutto", Value.getValue(wartoscporabaciewaldokbrutto, 4));
				d.setValue("marza", Value.getValue(marza, 4));
				d.setValue("zysk", Value.getValue(zysk, 4));
				d.setValue("wartoscsprzedazynetto", Value.getValue(wartoscSprzedazy, 4));
				d.setValue("wartosczakupunetto", Value.getValue(wartoscZakupu, 4));
				d.setValue("wartoscrabatuwaldok", Value.getValue(wartoscRabatuWalDok, 4));
				// The row's currency symbol is rewritten only when it differs from the header
				// symbol.
				if (!d.getValue("symbolwalutydok").asString().equals(getValueString(SYMBOLWALUTY))) {
					d.setValue("symbolwalutydok", Value.getValue(getValueString(SYMBOLWALUTY), 1));
				}
	    		d.setValue("maxrabat", Value.getValue(maxRabatProc, 4));
				d.setValue("wartoscdostepnegorabatuwaldok", Value.getValue(wartoscDostepnegoRabatuWalDok, 4));
	        	d.next();
	        }
	        setModifiedDetail(ZAMDETAIL);
        }
	}    
        
    /**
     * An empty detail gives 0 without scanning; otherwise the count of distinct variant ids from
     * idWariantow.
     */
    private int iloscWariantow() {
		DetailItem zamdetail = getDetailItem(ZAMDETAIL);
    	DataSet d = zamdetail.getDataSet();
    	return d.isEmpty() ? 0 : idWariantow().size();
    }
    
    /**
     * Distinct positive idwariantu of active rows in first-seen order; rows of a data set without
     * the idwariantu field are skipped.
     */
    private ArrayList<Integer> idWariantow() {
		DetailItem zamdetail = getDetailItem(ZAMDETAIL);
    	DataSet d = zamdetail.getDataSet();
    	ArrayList<Integer> result = new ArrayList<>();
        if (!d.isEmpty()) {
    		d.first();
    		while (!d.eof()) {
    			if (!d.getValue("usuniety").asBoolean() && !d.getValue("anulowany").asBoolean() && d.hasField("idwariantu")) {
    				int idwariantu = d.getValue("idwariantu").asInteger();
    				if (idwariantu > 0 && !result.contains(idwariantu)) {
    					result.add(idwariantu);
    				}
    			}
    			d.next();
    		}        	
        }
    	return result;
    }
    
    /**
     * Numbers active rows 1, 2, 3 in data set order and sets lp 0 on deleted or cancelled rows,
     * marking only rows whose lp changed. Example: active lp 3, deleted lp 2, active lp 1 become
     * 1, 0, 2.
     */
    private void przenumerujPozycje() {
        DetailItem zamdetail = getDetailItem(ZAMDETAIL);
    	DataSet d = zamdetail.getDataSet();
        if (!d.isEmpty()) {
        	boolean modified = false;
            int lp = 1;
        	d.first();
        	while (!d.eof()) {
        		int id = d.getValue("id").asInteger();
        		boolean usuniety = d.getValue("usuniety").asBoolean();
        		boolean anulowany = d.getValue("anulowany").asBoolean();
        		int currentLp = d.getValue("lp").asInteger();
        		// A row changes when it is inactive with a non-zero lp or active with an lp that
        		// differs from its position.
        		if (((usuniety || anulowany) && (currentLp != 0)) || (!usuniety && !anulowany && currentLp != lp)) {
        			if (!usuniety && !anulowany) {
        				d.setValue("lp", Value.getValue(lp, 2));
        			} else {
        				d.setValue("lp", Value.getValue(0, 2));
        			}
        			modified = true;
        			zamdetail.setModified(id);
        		}
        		if (!usuniety && !anulowany) {
        			lp++;
        		}
        		d.next();
        	}
        	if (modified) {
        		setModifiedDetail(ZAMDETAIL);
        	}
        }
    }
    
    /**
     * A failed save forgets the save-as answer so the next attempt asks again; the
     * empty-specification answer is kept.
     */
    @Override
    protected void onSaveError(boolean insert, Response response) {
    	super.onSaveError(insert, response);
    	if (activityVars().containsKey(VAR_ZAPISZ_JAKO)) {
    		activityVars().remove(VAR_ZAPISZ_JAKO);
    	}
    }
    
    /**
     * Offers up to three target statuses: accept (1) needs the acceptance right, a status other
     * than 1 and no variants; cancel (2) and hold/resume (3) need the cancel/hold right and are
     * left out when equal to the current status. cnt uses the same rules so the arrays fit.
     * Example: both rights, status 2, no variants give 3 - 0 - 1 = 2.
     */
    private void zmienStatus() {
    	final int currentStatus = getValueInteger(STATUS);
    	int cnt = 3;
    	if (!hasRight(Const.Rights.UPR_ZAMOWIENIA_AKCEPTACJA) || currentStatus == 1 || iloscWariantow() > 0) {
    		cnt--;
    	}
    	if (!hasRight(Const.Rights.UPR_ZAMOWIENIA_ANULOWANIE_WSTRZYMANIE)) {
    		cnt = cnt - 2;
    	} else if (Utils.in(currentStatus, new int[]{3, 2}) ) {
    		cnt--;
    	}
    	if (cnt <= 0) {
    		getApp().toastLong("Brak uprawnień lub oferta wariantowa!");
    	} else {
    		final String[] options = new String[cnt];
    		final int[] valuesStatus = new int[cnt];
    		int i = 0;
    		if (hasRight(Const.Rights.UPR_ZAMOWIENIA_AKCEPTACJA) && currentStatus != 1 && iloscWariantow() == 0) {
    			options[i] = "Zaakceptuj";
    			valuesStatus[i] = 1;
    			i++;
    		}
        	if (hasRight(Const.Rights.UPR_ZAMOWIENIA_ANULOWANIE_WSTRZYMANIE)) {
    			if (currentStatus != 2) {
        			options[i] = "Anuluj";
        			valuesStatus[i] = 2;
        			i++;
    			}
    			if (currentStatus != 3) {
        			options[i] = "Wstrzymaj / Wznów";
        			valuesStatus[i] = 3;
        			i++;
    			}
        	}
        	executeDialog(12, getDialogInputChooseArgs("Wybierz status", options, -1, new ParcelableOnClickListener() {
    			@Override
    			public void onSetValue(DialogInterface dialog, Object o, final int which) {
    				super.onSetValue(dialog, o, which);
    				// Accepting stamps date and acceptance operator, cancelling stamps
    				// DATAANULACJI; STATUSSTAN true goes out with the change.
    				switch (valuesStatus[which]) {
    					case 1: {
    						setValueLong(DATAAKCEPTACJI, Utils.currentDate());
    						setValueIntegerAndRefresh(IDOPERATORAAKC, getSession().getUserId());
    						break;
    					}
    					case 2: {
    						setValueLong(DATAANULACJI, Utils.currentDate());
    						break;
    					}
    				}
    				setValueIntegerAndRefresh(STATUS, valuesStatus[which]);
    				setValueBoolean(STATUSSTAN, true);
    				// The document is saved at once in EDIT mode with getData(3); success
    				// refreshes this table's list and closes the screen, failure puts STATUS back
    				// to the value read when the dialog was built.
    				saveData(Const.ActivityItemModes.EDIT, getData(3), new OnResponseCallback() {
						@Override
						public void onResponse(Response response) {
			    			if (response.isOK()) {
	                    		ActivityList.refresh(getTableId());
	                    		finish();
	                        	getApp().toastShort("Zmieniono status na \"" + options[which] + "\".");
	    					} else {
	    	    				setValueIntegerAndRefresh(STATUS, currentStatus);
	    						processResponseError(response);
	    					}
						}
                	});
    			}
        	}));
    	}
    }
    
    /**
     * Offers Realizowane (1) and Zrealizowane (2) to users with the realization right, each left
     * out when current, and Zamknięte (4) to everyone unless STAN is already 4. Examples: without
     * the right and STAN 1, cnt = 3 - 2 = 1 with only Zamknięte; with the right and STAN 4, 3 - 1
     * = 2.
     */
    private void zmienStan() {
    	final int currentStan = getValueInteger(STAN);
    	int cnt = 3;
    	if (!hasRight(Const.Rights.UPR_ZAMOWIENIA_REALIZACJA_ODBIOR)) {
    		cnt = cnt - 2;
    	} else if (Utils.in(currentStan, new int[]{1, 2}) ) {
    		cnt--;
    	}
    	if (currentStan == 4) {
    		cnt--;
    	}
    	if (cnt <= 0) {
    		getApp().toastLong("Brak uprawnień!");
    	} else {
    		final String[] options = new String[cnt];
    		final int[] valuesStan = new int[cnt];
    		int i = 0;
    		if (hasRight(Const.Rights.UPR_ZAMOWIENIA_REALIZACJA_ODBIOR)) {
    			if (currentStan != 1) {
        			options[i] = "Realizowane";
        			valuesStan[i] = 1;
        			i++;
    			}
    			if (currentStan != 2) {
        			options[i] = "Zrealizowane (do odbioru)";
        			valuesStan[i] = 2;
        			i++;
    			}
        	}
    		if (currentStan != 4) {
    			options[i] = "Zamknięte";
    			valuesStan[i] = 4;
    		}
        	executeDialog(12, getDialogInputChooseArgs("Wybierz stan", options, -1, new ParcelableOnClickListener() {
    			@Override
    			public void onSetValue(DialogInterface dialog, Object o, final int which) {
    				super.onSetValue(dialog, o, which);
    				// Choosing 2 stamps DATAREALIZACJI; the save, refresh and rollback then follow
    				// the same flow as zmienStatus, restoring STAN on failure.
    				if (valuesStan[which] == 2) {
    					setValueLong(DATAREALIZACJI, Utils.currentDate());
    				} 
    				setValueIntegerAndRefresh(STAN, valuesStan[which]);
    				setValueBoolean(STATUSSTAN, true);
    				saveData(Const.ActivityItemModes.EDIT, getData(3), new OnResponseCallback() {
						@Override
						public void onResponse(Response response) {
			    			if (response.isOK()) {
	                    		ActivityList.refresh(getTableId());
	                    		finish();
	                        	getApp().toastShort("Zmieniono stan na \"" + options[which] + "\".");
	    					} else {
	    	    				setValueIntegerAndRefresh(STAN, currentStan);
	    						processResponseError(response);
	    					}
						}
                	});
    			}
        	}));
    	}
    }
    
	/**
	 * The document's NUMERSTR serves as the screen subtitle.
	 */
	@Override
	protected String getSubtitle() {
		return getValueString(NUMERSTR);
	}

	/**
	 * After rows of ZAMDETAIL are deleted or restored, active rows are renumbered and the variant
	 * count refreshed; the base class is not called here.
	 */
	@Override
	protected void onAfterDetailDeleteRestore(String key) {
		if (key.equals(ZAMDETAIL)) {
			przenumerujPozycje();
			setValueInteger(ILOSCWARIANTOW, iloscWariantow());
		}
	}

	/**
	 * Interface accessor that reads the stage id straight from the header field.
	 */
	@Override
	public int getIdEtapu() {
	   	return getValueInteger(IDETAPU);
	}

	/**
	 * Interface accessor that reads the customer id straight from the header field.
	 */
	@Override
	public int getIdKontrahenta() {
	   	return getValueInteger(IDKONTRAHENTA);
	}
}
