/*
 * Configures the goods/service record screen on top of ActivityItem: required fields, field icons,
 * rights-based locking and hiding, and a context menu that opens related lists. A menu choice in
 * onExtrasClick opens a list for another table and passes its action id along.
 * onGetListFilterValues receives the table id, list mode and menu id, and restricts that list to
 * the current record's id, labelled with its short name. onGetListAddItemValues supplies the
 * starting JSON for rows added from the related-goods and attachment lists.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.entities.FilterValue;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;

public class ActivityTowar extends ActivityItem {

    /**
     * Maps a price group number to the key of its price field. Groups 0 to 4 give cena0 to cena4
     * and 5 gives the purchase price key; for example, getCena(2) returns cena2. Any other number,
     * negative ones included, yields an empty string.
     */
    public static String getCena(int grupa) {
        String cena = "";

        switch (grupa) {
        case 0:
            cena = CENA0;
            break;
        case 1:
            cena = CENA1;
            break;
        case 2:
            cena = CENA2;
            break;
        case 3:
            cena = CENA3;
            break;
        case 4:
            cena = CENA4;
            break;
        case 5:
            cena = CENAZAKUPU;
            break;
        }

        return cena;
    }

    public static final String CENA0 = "cena0";
    public static final String CENA1 = "cena1";
    public static final String CENA2 = "cena2";
    public static final String CENA3 = "cena3";
    public static final String CENA4 = "cena4";
    public static final String CENAZAKUPU = "cenazakupu";
    private static final String DLUGOSC = "dlugosc";
    public static final String GRUPAPOMOC = "grupapomoc";
    private static final String GRUPYPOMOCNICZE = "grupytowarowe";
    public static final String HANDLOWY = "handlowy";
    public static final String IDGRUPYTOWAROWEJ = "idgrupytowarowej";
    public static final String IDJEDNOSTKI = "idjednostki";
    public static final String IDPODGRUPYTOWAROWEJ = "idpodgrupytowarowej";
    public static final String IDRODZAJ = "idrodzaj";
    public static final String IDTYPUSERWIS = "idtypuserwis";
    public static final String IDVAT = "idvat";
    public static final String IDWALUTY4 = "idwaluty4";
    private static final String ILOSC = "ilosc";
    private static final String ILOSCDNI = "iloscdni";
    private static final String ILOSCZAMAWIANA = "ilosczamawiana";
    public static final String JM = "jm";
    private static final String MASA = "masa";
    public static final String MAXRABATPROC = "maxrabatproc";
    /**
     * These menu ids share one switch in onExtrasClick with the literal ids 114, 117, 127 and 130,
     * so they must stay distinct from each other and from those literals.
     */
    private static final int MENU_DODAJ_TOWAR_POWIAZANY = 306;
    private static final int MENU_KONTRAHENCI_TOWAR_FAKTURA = 302;
    private static final int MENU_KONTRAHENCI_TOWAR_SERWIS = 304;
    private static final int MENU_KONTRAHENCI_TOWAR_ZAMOWIENIE = 303;
    private static final int MENU_TOWARY_POWIAZANE = 305;
    public static final String MODYFIKATOR = "modyfikator";
    public static final String NAZWA = "nazwa";
    public static final String NAZWAORYGINALNA = "nazwaoryginalna";
    private static final String OKRESPRZEGLADU = "okresprzegladu";
    public static final String SERWISOWY = "serwisowy";
    public static final String SKROTNAZWY = "skrotnazwy";
    private static final String STANMIN = "stanmin";
    private static final String SZEROKOSC = "szerokosc";
    public static final String VAT = "vat";
    public static final String VATNAZWA = "vatnazwa";
    public static final String WALUTA4KOD = "waluta4kod";
    private static final String WYSOKOSC = "wysokosc";
    public static final String ZDJECIE = "zdjecie";
    public static final String ZEROWE = "zerowe";

    @Override
    protected String[] getRequiredFields() {
        return new String[] { SKROTNAZWY, NAZWA, IDRODZAJ, IDJEDNOSTKI };
    }

    @Override
    protected int onGetIco(MetadataItem item, int ico) {
        // Prices and quantity fields share one icon and the three dimensions share another.
        // Discount, mass, and the day count with the inspection period each get their own icon,
        // and any other field gets the icon the base class picks.
        if (item.is(CENA0, CENA1, CENA2, CENA3, CENA4, CENAZAKUPU, ILOSC,
                STANMIN, ILOSCZAMAWIANA))
            ico = 860;
        else if (item.is(DLUGOSC, SZEROKOSC, WYSOKOSC))
            ico = 153;
        else if (item.is(MAXRABATPROC))
            ico = 520;
        else if (item.is(MASA))
            ico = 776;
        else if (item.is(ILOSCDNI, OKRESPRZEGLADU))
            ico = 627;
        else
            ico = super.onGetIco(item, ico);

        return ico;
    }

    @Override
    protected void onGetContextDetailActions() {
        // The base class's actions are added first, and the goods-specific ones below come after
        // them.
        super.onGetContextDetailActions();

        // Each entry gives an id, a title, a description, an icon number and an action kind, then
        // flags, an optional Const.Rights value and, for some entries, a trailing number. The same
        // ids are handled in onExtrasClick.
        addContextAction(127,
                "Dokumenty ...",
                "Wyświetl dokumenty zawierające ten towar / usługę ...",
                5, ContextAction.EXTRA, false, true, true,
                Const.Rights.UPR_FAKTURY_DOSTEP_DO_REJESTRU_FAKTUR,
                15);

        addContextAction(130,
                "Pozycje dokumentów ...",
                "Wyświetl pozycje dokumentów dotyczące tego towaru / usługi ...",
                545, ContextAction.EXTRA, false, true, true,
                Const.Rights.UPR_FAKTURY_DOSTEP_DO_REJESTRU_FAKTUR_SZCZEGOLY,
                15);

        // Unlike the two document entries above, the three contractor entries pass null instead of
        // a right.
        addContextAction(MENU_KONTRAHENCI_TOWAR_FAKTURA, "Kupili ...",
                "Wyświetl kontrahentów którzy kupili ten towar / usługę ...",
                991, ContextAction.EXTRA, false, true, true,
                null, 15);

        addContextAction(MENU_KONTRAHENCI_TOWAR_ZAMOWIENIE, "Zamawiali ...",
                "Wyświetl kontrahentów którzy zamawiali ten towar / usługę ...",
                992, ContextAction.EXTRA, false, true, true,
                null, 14);

        addContextAction(MENU_KONTRAHENCI_TOWAR_SERWIS, "Serwisują ...",
                "Wyświetl kontrahentów którzy serwisują ten towar / usługę ...",
                994, ContextAction.EXTRA, false, true, true,
                null, 16);

        addContextAction(MENU_TOWARY_POWIAZANE, "Towary powiązane ...",
                "Wyświetl towary powiązane z tym towarem ...",
                791, ContextAction.EXTRA, false, true,
                true, Const.Rights.UPR_TOWARY_POWIAZANE);

        addContextAction(MENU_DODAJ_TOWAR_POWIAZANY,
                "Dodaj towar powiązany ...", "Powiąż z tym towarem inny towar ...",
                792, ContextAction.ADD, false, false,
                true, Const.Rights.UPR_TOWARY_POWIAZANE_DODAWANIE);

        addContextAction(114,
                "Załączniki ...",
                "Wyświetl załączniki związane z tym towarem ...",
                543, ContextAction.EXTRA, false, true,
                true);

        // Adding an attachment is the only entry here with its first flag set to true.
        addContextAction(117,
                "Dodaj załącznik", "Dodaj nowy załącznik związany z tym etapem ...",
                965, ContextAction.ADD, true, true, false);
    }

    @Override
    public boolean onExtrasClick(int action, int id) {
        // Every id handled in this switch reports true, and only unknown ids take the base class's
        // answer.
        boolean result = true;

        switch (action) {
        // All three contractor lists open the same contractor table. The action id is passed as
        // the last argument, and onGetListFilterValues tells these same three ids apart by menuId
        // when it builds the contractor filter.
        case MENU_KONTRAHENCI_TOWAR_FAKTURA:
        case MENU_KONTRAHENCI_TOWAR_ZAMOWIENIE:
        case MENU_KONTRAHENCI_TOWAR_SERWIS:
            startListActivity(
                    Action.getEmpty(Const.TableId.T_KONTRAHENT,
                            3), 0, true, action);
            break;

        case MENU_TOWARY_POWIAZANE:
            startListActivity(
                    Action.getEmpty(Const.TableId.T_TOWARYPOWIAZANE,
                            3), 0, true, action);
            break;

        case MENU_DODAJ_TOWAR_POWIAZANY:
            dodajTowarPowiazany(getRecordId(), -1, 0);
            break;

        case 127:
            startListActivity(Action.getEmpty(Const.TableId.T_FAKHEAD, 3), 0, true, action);
            break;

        case 130:
            startListActivity(Action.getEmpty(Const.TableId.T_FAKDETAIL, 3), 0, true, action);
            break;

        // The attachment list is the only one that also gets the goods table id as an extra
        // trailing argument.
        case 114:
            startListActivity(Action.getEmpty(Const.TableId.T_ZALACZNIKI,
                    3), 0, true, action, Const.TableId.T_TOWARY);
            break;

        // dodajZalacznik is not called directly but from the Runnable handed to getNewRecordId, so
        // it runs when that call invokes it and reads getRecordId at that moment.
        case 117:
            getNewRecordId(new Runnable() {
                @Override
                public void run() {
                    dodajZalacznik(getTableId(), getRecordId(),
                            0);
                }
            });
            break;

        default:
            result = super.onExtrasClick(action, id);
            break;
        }

        return result;
    }

    @Override
    protected FilterValues onGetListFilterValues(int tableId,
            int listActivityMode, String refreshRowId, FilterValues values,
            Intent intent, int menuId) {

        // For the invoice header list, three filters are added after the clear. The first is this
        // record's id under towar, labelled with the short name; the second is idtypu 2, labelled
        // Sprzedaż; the third is anulowany false, labelled nie. For example, record 42 with short
        // name ABC opens filtered to towar 42 shown as ABC.
        if (tableId == Const.TableId.T_FAKHEAD
                && listActivityMode == Const.ActivityListModes.LIST) {
            values.clear("");

            values.getItems().add(
                    new FilterValue("towar", 1, Value
                            .getValue(getRecordId(), 2),
                            getValueString(SKROTNAZWY), true, true));
            values.getItems().add(
                    new FilterValue("idtypu",
                            1, Value.getValue(
                                    2,
                                    2), "Sprzedaż", true,
                            false));
            values.getItems().add(
                    new FilterValue("anulowany", 1,
                            Value.getValue(false, 3), "nie",
                            true, false));
        } else if (tableId == Const.TableId.T_FAKDETAIL
                && listActivityMode == Const.ActivityListModes.LIST) {
            // Document lines get the same three filters, except that the product is keyed as
            // idtowaru instead of towar.
            values.clear("");

            values.getItems().add(
                    new FilterValue(
                            "idtowaru",
                            1,
                            Value.getValue(getRecordId(), 2),
                            getValueString(SKROTNAZWY), true, true));
            values.getItems().add(
                    new FilterValue("idtypu",
                            1, Value.getValue(
                                    2,
                                    2), "Sprzedaż", true,
                            false));
            values.getItems().add(
                    new FilterValue("anulowany", 1,
                            Value.getValue(false, 3), "nie",
                            true, false));
        } else if (tableId == Const.TableId.T_KONTRAHENT
                && listActivityMode == Const.ActivityListModes.LIST) {
            // Contractor lists get one key chosen by menuId: idtowarufaktura for Kupili,
            // idtowaruzamowienie for Zamawiali and idtowaruserwis for Serwisują, each set to this
            // record's id. Any other menuId leaves the list with only the clear applied.
            values.clear("");

            switch (menuId) {
            case MENU_KONTRAHENCI_TOWAR_FAKTURA:
                values.getItems().add(
                        new FilterValue("idtowarufaktura", 1,
                                Value.getValue(getRecordId(),
                                        2),
                                getValueString(SKROTNAZWY), true, true));
                break;

            case MENU_KONTRAHENCI_TOWAR_ZAMOWIENIE:
                values.getItems()
                        .add(new FilterValue("idtowaruzamowienie",
                                1, Value.getValue(
                                        getRecordId(), 2),
                                getValueString(SKROTNAZWY), true, true));
                break;

            case MENU_KONTRAHENCI_TOWAR_SERWIS:
                values.getItems().add(
                        new FilterValue("idtowaruserwis", 1,
                                Value.getValue(getRecordId(),
                                        2),
                                getValueString(SKROTNAZWY), true, true));
                break;
            }

        } else {
            // Every other table or mode reaches this branch. The two checks are separate ifs, so a
            // related-goods list gets its idtowaruroot filter here and then goes through the else
            // below to the base class together with that filter.
            if (tableId == Const.TableId.T_TOWARYPOWIAZANE
                    && listActivityMode == Const.ActivityListModes.LIST) {
                values.clear("");

                values.getItems().add(
                        new FilterValue(
                                "idtowaruroot",
                                1,
                                Value.getValue(getRecordId(), 2),
                                getValueString(SKROTNAZWY), true, true));
            }

            if (tableId == Const.TableId.T_ZALACZNIKI && listActivityMode == Const.ActivityListModes.LIST) {
                // Attachments call clear() with no argument, whereas the other tables pass an
                // empty string, and they are labelled with the full name rather than the short
                // name.
                values.clear();

                values.getItems().add(
                        new FilterValue(
                                "idtowaru",
                                1,
                                Value.getValue(getRecordId(), 2),
                                getValueString(NAZWA), true, true));
            }
            else
                values = super.onGetListFilterValues(tableId, listActivityMode,
                    refreshRowId, values, intent, menuId);
        }

        return values;
    }

    @Override
    protected String getSubtitle() {
        return getValueString(SKROTNAZWY);
    }

    @Override
    protected void onGetMetadataItems() {
        // The base metadata setup runs first, so the rights-based locks below are applied after
        // it.
        super.onGetMetadataItems();

        // Without the matching rights, max discount and quantity become read-only in every mode
        // except VIEW.
        if (getMode() != Const.ActivityItemModes.VIEW) {
            if (!hasRight(Const.Rights.UPR_TOWARY_POPRAWA_MAX_RABAT))
                setReadOnly(MAXRABATPROC, true);

            if (!hasRight(Const.Rights.UPR_TOWARY_POPRAWA_ILOSC))
                setReadOnly(ILOSC, true);
        }

        // The purchase price is hidden in every mode, including view, for users who lack the
        // purchase-price right.
        if (!hasRight(Const.Rights.UPR_TOWARY_INFO_CENA_ZAKUPU))
            setControlShowing(CENAZAKUPU, false);
    }

    /**
     * Returns the starting values, as a JSON string, for a row added from one of this screen's
     * lists. For example, record 42 gives a new related good idtowaruroot 42.
     */
    @Override
    protected String onGetListAddItemValues(int tableId) throws JSONException {
        if (tableId == Const.TableId.T_TOWARYPOWIAZANE) {
            // Without the add right, or for attachments in view mode, control falls through to the
            // base class at the end.
            if (hasRight(Const.Rights.UPR_TOWARY_POWIAZANE_DODAWANIE))
                return new JSONObject()
                    .put(ActivityTowarPowiazany.IDTOWARUROOT, getRecordId())
                    .toString();
        }
        else if (tableId == Const.TableId.T_ZALACZNIKI) {
            // A new attachment is tied to this record by idrekordu and idtabeli, with
            // typzalacznika set to 0 and baza also set to this screen's table id.
            if (getMode() != Const.ActivityItemModes.VIEW)
                return new JSONObject()
                        .put("idrekordu", getRecordId())
                        .put("idtabeli", getTableId())
                        .put("typzalacznika", 0)
                        .put("baza", getTableId())
                        .toString();
        }

        return super.onGetListAddItemValues(tableId);
    }
}
