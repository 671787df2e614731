/*
 * Drives the detail screen for one correspondence record, using the field, dialog and request
 * helpers of ActivityItem; integer action type 2 is the e-mail case, as the code's own messages
 * show. Field changes pass through onBeforeSetValue and onAfterSetValue, which clear dependent
 * contractor and addressee fields, toggle controls and start server lookups. Server replies come
 * back either through anonymous OnResponseCallback objects or through onResponse, which picks them
 * out by task id 9 or 27. Sending sets the WYSLIJMAILA flag and runs local validation, then a
 * confirmation dialog, then remote validation. Forward and reply build a quoted body and pass it
 * to wyslijEmail, after optionally copying attachments to a new record.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Date;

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
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.interfaces.DBControl;
import pl.solnelix.gonetdroid.interfaces.KorespondencjaKontrahenta;
import pl.solnelix.gonetdroid.interfaces.KorespondencjaProjektu;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestCopyAttachments;
import pl.solnelix.gonetdroid.requests.RequestDeleteAttachments;
import pl.solnelix.gonetdroid.requests.RequestGetAttachmentList;
import pl.solnelix.gonetdroid.requests.RequestGetFields;
import pl.solnelix.gonetdroid.requests.RequestGetFooter;
import pl.solnelix.gonetdroid.requests.RequestGetNewRecordId;
import pl.solnelix.gonetdroid.requests.RequestGetParams;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetAttachmentsList;
import pl.solnelix.gonetdroid.responses.ResponseGetFields;
import pl.solnelix.gonetdroid.responses.ResponseGetFooter;
import pl.solnelix.gonetdroid.responses.ResponseGetParams;
import pl.solnelix.gonetdroid.responses.ResponseInteger;
import pl.solnelix.gonetdroid.ui.IcoHelper;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;
import pl.solnelix.gonetdroid.ui.base.PhotoAttachments;

/**
 * Implements both KorespondencjaKontrahenta and KorespondencjaProjektu, and answers their getters
 * (getIdEtapu, getIdKontrahenta) from the record's own fields.
 */
public class ActivityKorespondencja extends ActivityItem implements KorespondencjaKontrahenta, KorespondencjaProjektu {
    /**
     * Field keys passed to the base class getters and setters; each must match a key in the
     * record's metadata, or calls such as fieldExists and isEmpty will not find it.
     */
    private static final String ADRESGONET = "adresgonet";
    private static final String ADRESGONETID = "adresgonetid";
    private static final String ADRESOBCY = "adresobcy";
    private static final String ARC = "arc";
    private static final String ARCHIWIZUJ = "archiwizuj";
    private static final String DATAAKCJI = "dataakcji";
    private static final String DATAWYSLANIA = "datawyslania";
    public static final String EMAILTRYB = "emailtryb";
    private static final String FAKTTIMER = "fakttimer";
    public static final String IDADRESATA = "idadresata";
    public static final String IDADRESUEMAIL = "idadresuemail";
    public static final String IDETAPU = "idetapu";
    public static final String IDKONTRAHENTA = "idkontrahenta";
    private static final String IDKONTRAHENTAPOWIAZANEGO = "idkontrahentapowiazanego";
    public static final String IDKORESPONDENCJADZIENNIKROOT = "idkorespondencjadziennikroot";
    public static final String IDKORESPONDENCJI = "idkorespondencji";
    private static final String IDOPERATORA = "idoperatora";
    public static final String IDRODZAJAKCJI = "idrodzajakcji";
    public static final String IDTYPAKCJI = "idtypakcji";
    public static final String IDTYPU = "idtypu";
    public static final String IDZADANIEROOT = "idzadanieroot";
    public static final String MAILDO = "maildo";
    public static final String MAILDW = "maildw";
    public static final String MAILND= "mailnd";
    public static final String MAILUDW = "mailudw";
    /**
     * Keys in activityVars(), not record fields: MAIL_MODE (default true) picks normal DO/DW/UDW
     * addressing over serial ND addressing, and MAILUDW_VISIBLE (default false) remembers whether
     * the user has shown the UDW control.
     */
    private static final String MAILUDW_VISIBLE = "mailudw_visible";
    private static final String MAIL_MODE = "mail_mode";
    /**
     * Menu ids dispatched in onExtrasClick; they share that switch with the literal ids 102 to
     * 118, 173 and 174, so a new id must not collide with any of those.
     */
    private static final int MENU_MAILUDW_VISIBLE = 306;
    private static final int MENU_MAIL_MODE = 307;
    private static final int MENU_WSTAW_STOPKE = 305;
    private static final int MENU_WYSLIJ = 302;
    private static final String NR = "nr";
    private static final String POTWIERDZ = "potwierdz";
    private static final String PRIORYTET = "priorytet";
    private static final String SIMPLEMAIL = "simplemail";
    public static final String TEMAT = "temat";
    public static final String UWAGI = "uwagi";
    private static final String UWAGIHTML = "uwagihtml";
    private static final String WYSLIJMAILA = "wyslijmaila";
    private static final String ZALACZNIKI = "zalaczniki";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first, and both storage permissions are then checked through
        // checkPermissionQuiet.
        super.onCreate(savedInstanceState);
        checkPermissionQuiet("android.permission.READ_EXTERNAL_STORAGE");
        checkPermissionQuiet("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @Override
    protected String[] getRequiredFields() {
        // Field keys this screen requires from its base class; many are read below, e.g.
        // WYSLIJMAILA as the send flag and IDKORESPONDENCJI as the record that owns attachments.
        return new String[]{WYSLIJMAILA, IDTYPU, IDTYPAKCJI, DATAAKCJI, NR, IDRODZAJAKCJI, TEMAT, UWAGI, MAILDO, MAILDW,
                MAILUDW, MAILND, IDKONTRAHENTAPOWIAZANEGO, PRIORYTET, POTWIERDZ, ARCHIWIZUJ, FAKTTIMER, ADRESGONETID, EMAILTRYB,
                IDKORESPONDENCJI, IDKORESPONDENCJADZIENNIKROOT, IDZADANIEROOT};
    }

    @Override
    protected int onGetIco(MetadataItem item, int ico) {
        // Overrides the icon for selected fields; any field not matched keeps the icon passed in.
        if(item.is(IDTYPU)) {
            return 734;
        }
        else if(item.is(ADRESGONET, ADRESOBCY, IDADRESUEMAIL, MAILDO, MAILDW, MAILUDW, MAILND, ADRESGONETID)) {
            return 358;
        }
        else if(item.is(FAKTTIMER)){
            return 840;
        }
        else if(item.is(IDTYPAKCJI)){
            return 361;
        }
        return ico;
    }

    @Override
    protected void onGetContextDetailActions() {
        // Base actions are added first, then this record's ones; several depend on current values,
        // so the list reflects the record at the moment it is built.
        super.onGetContextDetailActions();
        // Without SIMPLEMAIL the send action goes into the context list; with SIMPLEMAIL it is
        // placed on the action bar by addActions instead, and "Tylko zapisz" is offered below.
        if(!fieldExists(SIMPLEMAIL)) {
            addContextAction(MENU_WYSLIJ, "Wyślij e-mail ...", "", 850, ContextAction.EXTRA, true, true, false);
        }
        // Reply (173) and forward (174) are offered only when the action type is 2.
        if(jestEmail()) {
            addContextAction(173, "Odpowiedz ...", "", 146, ContextAction.EXTRA, false, false, true);
            addContextAction(174, "Prześlij ...", "", 945, ContextAction.EXTRA, false, false, true);
        }
        addContextAction(114, "Załączniki ...", "Wyświetl załączniki związane z tą korespondencją ...", 543, ContextAction.EXTRA, true, true, true);
        addContextAction(117, "Dodaj załącznik", "Dodaj nowy załącznik związany z tą korespondencją ...", 965, ContextAction.ADD, true, true, false);
        addContextAction(264, "Dodaj zdjęcia ...", "Dodaj zdjęcia z galerii jako załączniki tej korespondencji", 901, ContextAction.ADD, true, true, false);
        addContextAction(108, "Dodaj korespondencję ...", "", 362, ContextAction.ADD, false, true, true, Const.Rights.UPR_KORESPONDENCJA_DODAWANIE);
        addContextAction(107, "Wyślij e-mail ...", "", 977, ContextAction.ADD, false, true, true, Const.Rights.UPR_KORESPONDENCJA_DODAWANIE);
        addContextAction(109, "Dodaj zadanie ...", "", 156, ContextAction.ADD, true, true, true, Const.Rights.UPR_ZADANIA_DODAWANIE);
        addContextAction(102, "Usuń", "Usuń korespondencję", 109, ContextAction.MORE, false, false, true, Const.Rights.UPR_KORESPONDENCJA_USUWANIE);
        addContextAction(MENU_WSTAW_STOPKE, "Wstaw stopkę", "Wstaw stopkę do treści", 479, ContextAction.MORE, true, true, false);
        if(fieldExists(SIMPLEMAIL)) addContextAction(8, "Tylko zapisz", "Zapisz wiadomość bez wysyłania", 262, ContextAction.EXTRA, true, false, false);
        // Only one archive action appears, chosen by the current ARC value: 103 when it is false
        // and 104 when it is true.
        if(fieldExists(ARC)) {
            if(!getValueBoolean(ARC)) {
                addContextAction(103, "Do archiwum", "Przenieś do archiwum", 642, ContextAction.MORE, false, false, true);
            }
            if(getValueBoolean(ARC)) {
                addContextAction(104, "Z archiwum", "Usuń z archiwum", 602, ContextAction.MORE, false, false, true);
            }
        }
        addContextAction(113, "Zadania ...", "Wyświetl zadania związane z tą korespondencją ...", 155, ContextAction.EXTRA, false, true, true);
        addContextAction(115, "Wiadomości i przypomnienia ...", "Wyświetl wiadomości i przypomnienia związane z tą korespondencją ...", 961, ContextAction.EXTRA, false, true, true);
        addContextAction(116, "Dodaj wiadomość ...", "Dodaj wiadomość związaną z tą korespondencją ...", 950, ContextAction.ADD, false, true, true);
        addContextAction(MENU_MAIL_MODE, "Tryb wiadomości ...", "", -1, ContextAction.EXTRA, true, false, false);
        addContextAction(MENU_MAILUDW_VISIBLE, "Ustaw UDW", "", -1, ContextAction.EXTRA, true, false, false);
        addContextAction(118, "Dodaj osobę ...", "", 415, ContextAction.ADD, true, false, false);
    }

    @Override
    protected void addActions(boolean cancel, boolean ok, boolean extra, boolean edit, boolean add, Menu menu) {
        // With SIMPLEMAIL, the send item is also added to the options menu and is always shown on
        // the bar, with icon 850, matching the context action it replaces.
        super.addActions(cancel, ok, extra, edit, add, menu);
        if(fieldExists(SIMPLEMAIL)) {
            MenuItem menuItem;
            menuItem = menu.add(Menu.NONE, MENU_WYSLIJ, Menu.NONE, "Wyślij e-mail ...");
            menuItem.setIcon(IcoHelper.getIcoResId(850));
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    protected int[] getBarActions() {
        // With SIMPLEMAIL only the attachments button is on the bar. In mode 2 the bar is built
        // from the record; e.g. an e-mail with IDTYPU 1 and attachments gives [114, 173, 174],
        // while IDTYPU 0 drops reply and gives [114, 174].
        if(fieldExists(SIMPLEMAIL)) {
            return new int[] {
                    114,
            };
        }
        else if(getMode() == Const.ActivityItemModes.VIEW) {
            ArrayList<Integer> bar = new ArrayList<>();
            if(maZalaczniki()) {
                bar.add(114);
            }
            if(jestEmail()) {
                if(getValueInteger(IDTYPU) == 1) {
                    bar.add(173);
                }
                bar.add(174);
            }
            // Copies the boxed list into the int array the base class expects.
            int[] array = new int[bar.size()];
            for(int i = 0; i < array.length; i++) {
                array[i] = bar.get(i);
            }
            return array;
        }
        else {
            return super.getBarActions();
        }
    }

    @Override
    protected int getBarPriority(MenuItem item) {
        // With SIMPLEMAIL, send, item 17 and attachments get negative priorities in that order
        // (-95, -80, -70); other items keep the base priority.
        if(fieldExists(SIMPLEMAIL)) {
            switch (item.getItemId()) {
            case MENU_WYSLIJ:
                return -95;
            case 17:
                return -80;
            case 114:
                return -70;
            }
        }
        else if(getMode() == Const.ActivityItemModes.VIEW && !jestEmail()) {
            if(item.getItemId() == 114) {
                return 35;
            }
        }
        return super.getBarPriority(item);
    }

    @Override
    protected boolean isMenuInBar(int menuId) {
        // Only in mode 2 without SIMPLEMAIL are menu items kept in the bar: item 10 always, and
        // item 188 only on a wide screen; in every other case no menu item goes into the bar.
        if (getMode() == Const.ActivityItemModes.VIEW && !fieldExists(SIMPLEMAIL)) {
            return menuId == 10 || (menuId == 188 && isWideScreen());
        }
        else {
            return false;
        }
    }

    @Override
    protected int getBarLimit() {
        // In mode 2 without SIMPLEMAIL the bar holds 8 items on a wide screen and 3 otherwise; all
        // other cases use the base limit.
        return (getMode() == Const.ActivityItemModes.VIEW && !fieldExists(SIMPLEMAIL)) ? (isWideScreen() ? 8 : 3) : super.getBarLimit();
    }

    private boolean jestEmail() {
        // True only for action type 2; the reply, forward and bar logic all depend on this test.
        return getValueInteger(IDTYPAKCJI) == 2;
    }

    /**
     * Returns true when the ZALACZNIKI field is absent, since then nothing is known to rule
     * attachments out. When it is present: empty gives false, a type-3 item is read as a boolean,
     * and any other type counts as present only above zero, so 0 or a negative count hides the
     * button.
     */
    private boolean maZalaczniki() {
        boolean result = true;
        if(fieldExists(ZALACZNIKI)) {
            if(isEmpty(ZALACZNIKI)) {
                result = false;
            }
            else if(getItem(ZALACZNIKI).getType() == Const.ValueTypes.BOOLEAN) {
                result = getValueBoolean(ZALACZNIKI);
            }
            else if(getValueInteger(ZALACZNIKI) <= 0) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected boolean hasOkAction() {
        // With SIMPLEMAIL there is no OK action; saving goes through the send button or "Tylko
        // zapisz" instead.
        return fieldExists(SIMPLEMAIL) ? false : super.hasOkAction();
    }

    @Override
    protected void onGetMetadataItems() {
        // Sets control visibility for the current action type before the mode-specific rules
        // below, which may hide some of the same controls again.
        ustawTyp(getValueInteger(IDTYPAKCJI));
        // In mode 1 for action types 2 and 3 most header fields are locked, through
        // zablokujKontrolkiWyslanyMail.
        if ((getValueInteger(IDTYPAKCJI) == 2 || getValueInteger(IDTYPAKCJI) == 3) && getMode() == Const.ActivityItemModes.EDIT) {
            zablokujKontrolkiWyslanyMail();
        }
        // In mode 0 the HTML body is hidden, and the address controls follow the stored MAIL_MODE
        // without clearing any values.
        if(getMode() == Const.ActivityItemModes.ADD) {
            setControlShowing(UWAGIHTML, false);
            updateMailControlsVisible(false);
        }
        // In mode 2, when all four address lists are empty, all four controls are hidden so that
        // no empty address rows are shown.
        if(getMode() == Const.ActivityItemModes.VIEW && isEmpty(MAILDO) && isEmpty(MAILDW) && isEmpty(MAILUDW) && isEmpty(MAILND)) {
            setControlShowing(MAILDO, false);
            setControlShowing(MAILDW, false);
            setControlShowing(MAILUDW, false);
            setControlShowing(MAILND, false);
        }
        // Ukryj puste adresy, gdy są zablokowane do edycji
        if(getMode() == Const.ActivityItemModes.EDIT && isEmpty(MAILDO) && isEmpty(MAILDW) && isEmpty(MAILUDW) && isEmpty(MAILND)
        && getItem(MAILDO).getReadOnly() && getItem(MAILDW).getReadOnly() && getItem(MAILUDW).getReadOnly() && getItem(MAILND).getReadOnly()) {
            setControlShowing(MAILDO, false);
            setControlShowing(MAILDW, false);
            setControlShowing(MAILUDW, false);
            setControlShowing(MAILND, false);
        }
    }

    /**
     * When MAIL_MODE is true (the default), DO and DW are shown, UDW follows MAILUDW_VISIBLE and
     * ND is hidden; when it is false, only ND is shown. With resetValue the fields of the mode
     * just left are emptied, so both groups never hold values at once, which onValidateLocal would
     * reject.
     */
    private void updateMailControlsVisible(boolean resetValue) {
        if(activityVars().getBoolean(MAIL_MODE, true)) {
            setControlShowing(MAILDO, true);
            setControlShowing(MAILDW, true);
            setControlShowing(MAILUDW, activityVars().getBoolean(MAILUDW_VISIBLE, false));
            setControlShowing(MAILND, false);
            if(resetValue) {
                setValueEmpty(MAILND);
                setCaption(MAILDO, "ND");
            }
        }
        else {
            setControlShowing(MAILND, true);
            setControlShowing(MAILDO, false);
            setControlShowing(MAILDW, false);
            setControlShowing(MAILUDW, false);
            if(resetValue) {
                setValueEmpty(MAILDO);
                setCaption(MAILDO, "DO");
                setValueEmpty(MAILDW);
                setCaption(MAILDW, "DW");
                setValueEmpty(MAILUDW);
                setCaption(MAILUDW, "UDW");
            }
        }
        // Captions are recomputed only after a reset, because the cleared lists change the counts
        // that updateMailCaptions displays.
        if(resetValue) {
            updateMailCaptions();
        }
    }

    @Override
    protected boolean onBeforeSetValue(MetadataItem item, Value newValue) {
        // czyszczenie pól zależnych od kontrahenta (adresata i adresu e-mail)
        if(item.is(IDKONTRAHENTA)) {
            // kontrahent się zmienił i stary kontrahent != nowy, to wyczyść
            if(item.getValue().asInteger() != newValue.asInteger()) {
                setValueEmpty(IDADRESATA);
                setValueEmpty(IDADRESUEMAIL);
            }
            // nowy kontrahent został ustawiony jako główny, wyczyść powiązanego
            if(newValue.asInteger() == getValueInteger(IDKONTRAHENTAPOWIAZANEGO)) {
                setValueEmpty(IDKONTRAHENTAPOWIAZANEGO);
            }
        }
        // wykrywanie ustawienia powiązanego
        if(item.is(IDKONTRAHENTAPOWIAZANEGO)) {
            // powiązany ustalony jako nowy, wyczyść głównego
            if(newValue.asInteger() == getValueInteger(IDKONTRAHENTA)) {
                setValueEmpty(IDKONTRAHENTA);
                setValueEmpty(IDADRESATA);
                setValueEmpty(IDADRESUEMAIL);
            }
        }
        // Wyzerowanie adresuemail przy zmianie adresata
        if(item.is(IDADRESATA)) {
            if(item.getValue().asInteger() != newValue.asInteger()) {
                setValueEmpty(IDADRESUEMAIL);
            }
        }
        // The base class decides whether the value is accepted; the clearing above happens
        // whatever it returns.
        return super.onBeforeSetValue(item, newValue);
    }

    @Override
    protected boolean onBeforeOptions(MetadataItem item, boolean readOnly) {
        // Opening the options of the addressee or e-mail field in the wrong order shows a toast
        // and returns false; otherwise the base class decides. onBeforeChooseValue applies the
        // same order rules.
        if(item.getKey().equals(IDADRESATA) && isEmpty(IDKONTRAHENTA)) {
            getApp().toastShort("Najpierw wybierz kontrahenta");
        }
        else if(item.getKey().equals(IDADRESUEMAIL) && isEmpty(IDADRESATA)) {
            getApp().toastShort("Najpierw wybierz adresata");
        }
        else {
            return super.onBeforeOptions(item, readOnly);
        }
        return false;
    }

    @Override
    protected void onAfterSetValue(MetadataItem item) {
        super.onAfterSetValue(item);
        // A change of action type re-applies the visibility rules of ustawTyp, which can also
        // insert a footer or fetch a default subject in mode 0.
        if(item.is(IDTYPAKCJI)) {
            ustawTyp(getValueInteger(IDTYPAKCJI));
        }
        // When an e-mail's addressee is set, the addressee record (table 24) is fetched for its
        // e-mail id and text. Task id 9 ties the reply to the matching branch in onResponse, and
        // setCancellable(true) is set on the request.
        if(item.is(IDADRESATA) && !isEmpty(IDADRESATA) && getValueInteger(IDTYPAKCJI) == 2) {
            RequestGetFields request = new RequestGetFields(Const.TableId.T_KONTAKTY, getValueInteger(IDADRESATA));
            request.setTaskId(Const.Tasks.POBIERZ_EMAIL_GLOWNY);
            request.setCancellable(true);
            request.add(IDADRESUEMAIL);
            request.add("email");
            executeRequest(request);
        }
        // Napisy na kontrolkach mailowych
        if(item.is(MAILDO, MAILDW, MAILUDW, MAILND)) {
            updateMailCaptions();
        }
        // Outside mode 2, choosing a main or related contractor passes its id to
        // pobierzDaneDoMonitu.
        if(getMode() != Const.ActivityItemModes.VIEW && item.is(IDKONTRAHENTA)) {
            pobierzDaneDoMonitu(getValueInteger(IDKONTRAHENTA));
        }
        if(getMode() != Const.ActivityItemModes.VIEW && item.is(IDKONTRAHENTAPOWIAZANEGO)) {
            pobierzDaneDoMonitu(getValueInteger(IDKONTRAHENTAPOWIAZANEGO));
        }
    }

    /**
     * Sets each address caption to its label, plus the entry count when the list is not empty;
     * e.g. a DO list holding 3 ids gives "DO (3)", and an empty one gives just "DO".
     */
    private void updateMailCaptions() {
        String sufix;
        MetadataItem item;
        item = getItem(MAILDO);
        sufix = isEmpty(item.getKey()) ? "" : " (" + getValue(item.getKey()).asIntegerArray().size() + ")";
        setCaption(item.getKey(), "DO" + sufix);
        item = getItem(MAILDW);
        sufix = isEmpty(item.getKey()) ? "" : " (" + getValue(item.getKey()).asIntegerArray().size() + ")";
        setCaption(item.getKey(), "DW" + sufix);
        item = getItem(MAILUDW);
        sufix = isEmpty(item.getKey()) ? "" : " (" + getValue(item.getKey()).asIntegerArray().size() + ")";
        setCaption(item.getKey(), "UDW" + sufix);
        item = getItem(MAILND);
        sufix = isEmpty(item.getKey()) ? "" : " (" + getValue(item.getKey()).asIntegerArray().size() + ")";
        setCaption(item.getKey(), "ND" + sufix);
    }

    @Override
    public void onResponse(Response response) {
        // The base class sees every response first; the branches below act only on responses it
        // has not marked as processed.
        super.onResponse(response);
        if(!response.isProcessed()) {
            // Reply to the addressee lookup started in onAfterSetValue. The e-mail id is applied
            // only when it is positive and its text is not empty.
            if(response.getRequest().getTaskId() == Const.Tasks.POBIERZ_EMAIL_GLOWNY) {
                if(response.isOK()) {
                    ResponseGetFields rp = (ResponseGetFields)response;
                    rp.setCurrent(Const.TableId.T_KONTAKTY, getValueInteger(IDADRESATA));
                    int idadresuemail = rp.getValueInteger(IDADRESUEMAIL, -1);
                    String email = rp.getValueString("email");
                    if(idadresuemail > 0 && !Utils.isEmpty(email)) {
                        // The e-mail text is stored in the controller cache for the id under the
                        // e-mail field's dictionary before the id is set on that field.
                        itemController.putCachedValue(getItem(IDADRESUEMAIL).getDictionary(), idadresuemail, email);
                        setValueInteger(IDADRESUEMAIL, idadresuemail);
                    }
                }
                else {
                    processResponseError(response);
                }
            }
            // Task 27 is shared by the forward requests: RequestCopyAttachments and
            // RequestGetAttachmentList, told apart here by instanceof.
            if(response.isTask(Const.Tasks.MAIL_FORWARD)) {
                if(response.isOK()) {
                    // A finished copy returns an integer, passed to przeslij as the id of the
                    // record that now holds the copied attachments.
                    if(response.getRequest() instanceof RequestCopyAttachments) {
                        ResponseInteger rp = (ResponseInteger)response;
                        przeslij(getSession().getEmailFooter(174), rp.getValue());
                    }
                    if(response.getRequest() instanceof RequestGetAttachmentList) {
                        ResponseGetAttachmentsList rp = (ResponseGetAttachmentsList)response;
                        DataSet ds = rp.getDataSet();
                        if(!ds.isEmpty()) {
                            String[] values = new String[ds.count()];
                            final boolean[] checked = new boolean[ds.count()];
                            final int[] ids = new int[ds.count()];
                            // The preference decides whether every attachment starts checked; when
                            // it is true, all ids are also preloaded into attachemtIds so the list
                            // matches the checkboxes.
                            boolean select = getPref().getBoolean("pref_korespondencja_forward_attachments_select", false);
                            final ArrayList<Integer> attachemtIds = new ArrayList<>();
                            ds.first();
                            for(int i = 0; !ds.eof(); i++) {
                                int rozmiar = ds.getValue("rozmiar").asInteger();
                                // Each entry reads "lp. nazwa", and the formatted size is appended
                                // in brackets only when rozmiar is above zero.
                                values[i] = ds.getValue("lp").asInteger() + ". " + ds.getValue("nazwa").asString() + (rozmiar > 0 ? " (" + Utils.formatSize(rozmiar) + ")" : "");
                                checked[i] = select;
                                ids[i] = ds.getValue("id").asInteger();
                                if(select) {
                                    attachemtIds.add(ids[i]);
                                }
                                ds.next();
                            }
                            executeDialog(13, getDialogInputMultiselectArgs("Wybierz załączniki", values, checked, new ParcelableOnClickListener() {
                                @Override
                                public void onSetValue(DialogInterface dialog, Object value, int which) {
                                    super.onSetValue(dialog, value, which);
                                    // Keeps attachemtIds in step with the checkboxes: checking
                                    // adds the id once, since indexOf guards against duplicates.
                                    if((Boolean)value) {
                                        if(attachemtIds.indexOf(ids[which]) == -1) {
                                            attachemtIds.add(ids[which]);
                                        }
                                    }
                                    else {
                                        // The cast to Object makes remove() drop the value
                                        // ids[which], not the element at that index.
                                        attachemtIds.remove((Object) ids[which]);
                                    }
                                }

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    super.onClick(dialog, which);
                                    if(which == DialogInterface.BUTTON_POSITIVE) {
                                        // Confirming with nothing selected forwards with no
                                        // attachments (-1); otherwise the chosen ids are copied
                                        // first, and the forward follows in the task-27 copy
                                        // branch above.
                                        if(attachemtIds.size() == 0) {
                                            przeslij(getSession().getEmailFooter(174), -1);
                                        }
                                        else {
                                            executeRequest(new RequestCopyAttachments(Utils.IntegerListToIntArray(attachemtIds), -1, -1, Const.TableId.T_KORESPONDENCJA, -1, 1).setCancellable(true).setTaskId(Const.Tasks.MAIL_FORWARD));
                                        }
                                    }
                                }
                            }));
                        }
                        else {
                            // When the record has no attachments, the forward goes ahead at once
                            // without the dialog.
                            przeslij(getSession().getEmailFooter(174), -1);
                        }
                    }
                }
                else {
                    processResponseError(response);
                }
            }
        }
    }

    @Override
    public boolean onExtrasClick(int menuId, int id) {
        // Base handling wins; the ids below are handled only if the base class did not consume the
        // click.
        if(super.onExtrasClick(menuId, id)) {
            return true;
        }
        switch (menuId) {
        case 107:
            // New e-mail addressed to this record's current e-mail id, with the remaining
            // arguments at their neutral values.
            wyslijEmail("", "", new int[] { getValueInteger(IDADRESUEMAIL) }, null, -1, 0, -1, -1, -1, -1, null, 0);
            return true;
        case 108:
            // Creates new correspondence for the same contractor, addressee and e-mail address,
            // passing this record's id as an argument (getRecordId()).
            dodajKorespondencje(-1, 0, "", "", getValueInteger(IDKONTRAHENTA), getValueInteger(IDADRESATA), getValueInteger(IDADRESUEMAIL), -1, -1, 0, getRecordId(), -1, -1, 0);
            return true;
        case 109:
            dodajZadanie();
            return true;
        case 113: {
            // Lists 113 and 115 open through startListActivity; onGetListFilterValues then narrows
            // tables 46 and 45 to this record.
            startListActivity(Action.getEmpty(Const.TableId.T_ZADANIA, 3), 0, true, menuId);
            return true;
        }
        case 114:
            zalaczniki();
            return true;
        case 115: {
            startListActivity(Action.getEmpty(Const.TableId.T_WIADOMOSCHEAD_OK, 3), 0, true, menuId);
            return true;
        }
        case 116: {
            dodajWiadomosc(getValueString(TEMAT), "", new Integer[]{getValueInteger(IDOPERATORA)}, getTableId(), getRecordId(), 0);
            return true;
        }
        case 117:
            dodajZalacznik();
            return true;
        case 118: {
            dodajKontakt("", "", -1, 1);
            return true;
        }
        case 173:
            odpowiedz();
            return true;
        case 174:
            przeslij();
            return true;
        case MENU_WYSLIJ:
            wyslijEmail();
            return true;
        case MENU_WSTAW_STOPKE:
            wstawStopke();
            return true;
        case MENU_MAILUDW_VISIBLE:
            // UDW can be toggled only in normal mode; in ND mode the click is consumed without
            // doing anything. After showing it, showControl is also called.
            if(activityVars().getBoolean(MAIL_MODE, true)) {
                activityVars().putBoolean(MAILUDW_VISIBLE, !activityVars().getBoolean(MAILUDW_VISIBLE, false));
                setControlShowing(MAILUDW, activityVars().getBoolean(MAILUDW_VISIBLE, false));
                if(activityVars().getBoolean(MAILUDW_VISIBLE, false)) {
                    showControl(MAILUDW);
                }
            }
            return true;
        case MENU_MAIL_MODE: {
            String[] values = {"zwykła wiadomość (DO, DW, UDW)", "mailing seryjny (ND)"};
            // The dialog preselects entry 0 when MAIL_MODE is true and entry 1 otherwise; the
            // choice is stored first, so updateMailControlsVisible(true) reads the new mode when
            // clearing the fields of the other one.
            executeDialog(12, getDialogInputChooseArgs("Wybierz tryb wiadomości", values, activityVars().getBoolean(MAIL_MODE, true) ? 0 : 1, new ParcelableOnClickListener() {
                @Override
                public void onSetValue(DialogInterface dialog, Object value, int which) {
                    super.onSetValue(dialog, value, which);
                    activityVars().putBoolean(MAIL_MODE, which == 0);
                    updateMailControlsVisible(true);
                    if(activityVars().getBoolean(MAIL_MODE, true)) {
                        showControl(MAILDO);
                        getApp().toastLong("Tryb zwykłej wiadomości e-mail (jedna wiadomość do wszystkich adresatów DO, DW, UDW)");
                    }
                    else {
                        showControl(MAILND);
                        getApp().toastLong("Tryb mailingu (osobna wiadomość e-mail do każdego z adresatów ND)");
                    }
                }
            }));
            return true;
        }
        default:
            return false;
        }
    }

    /**
     * Attachments are listed by IDKORESPONDENCJI, which the table-48 filter uses. When it is
     * empty, a new id for table 26 is fetched and stored first, and only then is the list opened.
     */
    private void zalaczniki() {
        if(!isEmpty(IDKORESPONDENCJI)) {
            startListActivity(Action.getEmpty(Const.TableId.T_ZALACZNIKI, 3), 0, true, -1, Const.TableId.T_KORESPONDENCJA);
        }
        else {
            executeRequest(new RequestGetNewRecordId(Const.TableId.T_KORESPONDENCJA).setOnResponseCallback(new OnResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    if(response.isOK()) {
                        ResponseInteger rp = (ResponseInteger)response;
                        setValueInteger(IDKORESPONDENCJI, rp.getValue());
                        startListActivity(Action.getEmpty(Const.TableId.T_ZALACZNIKI, 3), 0, true, -1, Const.TableId.T_KORESPONDENCJA);
                    }
                    else {
                        processResponseError(response);
                    }
                }
            }));
        }
    }

    private void dodajZalacznik() {
        // Adding an attachment goes through getAttachmentTarget, which may refuse, or may first
        // create the owning record id.
        getAttachmentTarget(new PhotoAttachments.OnTarget() {
            @Override
            public void onTarget(int tableId, int recordId) {
                dodajZalacznik(tableId, recordId, 0);
            }
        });
    }

    @Override
    protected void getAttachmentTarget(PhotoAttachments.OnTarget target) {
        // && binds tighter than ||: attachments are refused for an outgoing e-mail (IDTYPU 0) that
        // has a send date, and for any e-mail with IDTYPU 1. onGetListAddItemValues repeats this
        // condition for table 48 and must stay in step with it.
        if(!isEmpty(DATAWYSLANIA) && getValueInteger(IDTYPU) == 0 && getValueInteger(IDTYPAKCJI) == 2
        || getValueInteger(IDTYPU) == 1 && getValueInteger(IDTYPAKCJI) == 2) {
            getApp().toastShort("Brak możliwości dodawania załączników do wysłanej / odebranej korespondencji e-mail");
        }
        else if(!isEmpty(IDKORESPONDENCJI)) {
            target.onTarget(Const.TableId.T_KORESPONDENCJA, getValueInteger(IDKORESPONDENCJI));
        }
        else {
            // Same lazy id creation as in zalaczniki; the target is called only after the new id
            // is stored, so it always gets a real record id.
            executeRequest(new RequestGetNewRecordId(Const.TableId.T_KORESPONDENCJA).setOnResponseCallback(new OnResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    if(response.isOK()) {
                        ResponseInteger rp = (ResponseInteger)response;
                        setValueInteger(IDKORESPONDENCJI, rp.getValue());
                        target.onTarget(Const.TableId.T_KORESPONDENCJA, getValueInteger(IDKORESPONDENCJI));
                    }
                    else {
                        processResponseError(response);
                    }
                }
            }));
        }
    }

    private void przeslij() {
        // The forward preference picks how attachments go with the forward; an empty or missing
        // value becomes 0. Case 0 sends no attachments, case 1 lists them so the user can pick,
        // and case 2 copies all of them (null ids). Any other value does nothing. Both requests
        // use task 27, handled in onResponse.
        switch(Utils.strToIntDef(getPref().getString("pref_korespondencja_forward_attachments", ""), 0)) {
        case 0:
            przeslij(getSession().getEmailFooter(174), -1);
            break;
        case 1: {
            executeRequest(new RequestGetAttachmentList(getValueInteger(IDKORESPONDENCJI), Const.TableId.T_KORESPONDENCJA, Const.FieldValues.ZALACZNIKI_TYPZALACZNIKA_ALL, -1).setCancellable(true).setTaskId(Const.Tasks.MAIL_FORWARD));
            break;
        }
        case 2: {
            executeRequest(new RequestCopyAttachments(null, Const.TableId.T_KORESPONDENCJA, getValueInteger(IDKORESPONDENCJI), Const.TableId.T_KORESPONDENCJA, -1, 1).setCancellable(true).setTaskId(Const.Tasks.MAIL_FORWARD));
            break;
        }
        }
    }

    /**
     * Builds the forward body: optional footer, a header block with sender, recipients, date and
     * subject, then the old body quoted with " " at width 60. idkorespondencji is -1 when no
     * attachments were copied.
     */
    private void przeslij(String footer, int idkorespondencji) {
        String temat = "Fw: " + getValueString(TEMAT);
        StringBuffer sb = new StringBuffer();
        if(!Utils.isEmpty(footer)) {
            sb.append(Const.Str.CRLF2).append(footer);
        }
        sb.append(Const.Str.CRLF2).append("   ----- Wiadomość oryginalna -----\n");
        // IDTYPU 0 puts the operator as sender and the DO list, or the addressee when DO is empty,
        // as recipient; any other IDTYPU swaps sender and recipient.
        if(getValueInteger(IDTYPU) == 0) {
            sb.append("   Od: \"" + getDisplayValue(IDOPERATORA) + "\" <" + getValueString(ADRESGONET) + ">\n");
            if(isEmpty(MAILDO)) {
                sb.append("   Do: \"" + getDisplayValue(IDADRESATA) + "\" <" + getValueString(ADRESOBCY) + ">\n");
            } else {
                sb.append("   Do: \"" + getDisplayValue(MAILDO) + "\n");
            }
            if(!isEmpty(MAILDW)) {
                sb.append("   Dw: \"" + getDisplayValue(MAILDW) + "\n");
            }
        } else {
            sb.append("   Od: \"" + getDisplayValue(IDADRESATA) + "\" <" + getValueString(ADRESOBCY) + ">\n");
            sb.append("   Do: \"" + getDisplayValue(IDOPERATORA) + "\" <" + getValueString(ADRESGONET) + ">\n");
        }
        // The sent date is preferred; the action date is used only when DATAWYSLANIA is empty.
        if(isEmpty(DATAWYSLANIA)) {
            sb.append("   Wysłano: " + Utils.formatDateTime(new Date(getValueLong(DATAAKCJI)), "EEEE d MMMM yyyy 'o' HH:mm") + "\n");
        } else {
            sb.append("   Wysłano: " + Utils.formatDateTime(new Date(getValueLong(DATAWYSLANIA)), "EEEE d MMMM yyyy 'o' HH:mm") + "\n");
        }
        sb.append("   Temat: " + getValueString(TEMAT) + "\n");
        sb.append(Utils.quoteText(getValueString(UWAGI), " ", 60));
        String tresc = sb.toString();
        wyslijEmail(temat, tresc, new int[]{getValueInteger(IDADRESUEMAIL)}, null, -1, 4, getRecordId(), idkorespondencji, -1, -1, null, 2);
    }

    private void odpowiedz() {
        // Reply first reads a configuration parameter for the action kind; a failed request or
        // missing parameter gives -1, and the reply is composed either way.
        executeRequest(new RequestGetParams(new String[]{ "C_KNF_KORESP_DOMYSLNY_TEMAT_RE" }).setOnResponseCallback(new OnResponseCallback() {
            @Override
            public void onResponse(Response response) {
                int idrodzajakcji;
                if(response.isOK()) {
                    Value param = ((ResponseGetParams)response).getParamValue("C_KNF_KORESP_DOMYSLNY_TEMAT_RE");
                    idrodzajakcji = (param != null) ? param.asInteger() : -1;
                }
                else {
                    idrodzajakcji = -1;
                }
                odpowiedz(getSession().getEmailFooter(173), idrodzajakcji);
            }
        }));
    }

    /**
     * Same body layout as the forward, but the old body is quoted with "   >", the subject gets
     * "Re: " and the action kind from the parameter is passed on; no attachment record is passed.
     */
    private void odpowiedz(String footer, int idrodzajakcji) {
        String temat = "Re: " + getValueString(TEMAT);
        StringBuffer sb = new StringBuffer();
        if(!Utils.isEmpty(footer)) {
            sb.append(Const.Str.CRLF2).append(footer);
        }
        sb.append(Const.Str.CRLF2).append("   ----- Wiadomość oryginalna -----\n");
        if(getValueInteger(IDTYPU) == 0) {
            sb.append("   Od: \"" + getDisplayValue(IDOPERATORA) + "\" <" + getValueString(ADRESGONET) + ">\n");
            if(isEmpty(MAILDO)) {
                sb.append("   Do: \"" + getDisplayValue(IDADRESATA) + "\" <" + getValueString(ADRESOBCY) + ">\n");
            } else {
                sb.append("   Do: \"" + getDisplayValue(MAILDO) + "\n");
            }
            if(!isEmpty(MAILDW)) {
                sb.append("   Dw: \"" + getDisplayValue(MAILDW) + "\n");
            }
        } else {
            sb.append("   Od: \"" + getDisplayValue(IDADRESATA) + "\" <" + getValueString(ADRESOBCY) + ">\n");
            sb.append("   Do: \"" + getDisplayValue(IDOPERATORA) + "\" <" + getValueString(ADRESGONET) + ">\n");
        }
        if(isEmpty(DATAWYSLANIA)) {
            sb.append("   Wysłano: " + Utils.formatDateTime(new Date(getValueLong(DATAAKCJI)), "EEEE d MMMM yyyy 'o' HH:mm") + "\n");
        } else {
            sb.append("   Wysłano: " + Utils.formatDateTime(new Date(getValueLong(DATAWYSLANIA)), "EEEE d MMMM yyyy 'o' HH:mm") + "\n");
        }
        sb.append("   Temat: " + getValueString(TEMAT) + "\n");
        sb.append(Utils.quoteText(getValueString(UWAGI), "   >", 60));
        String tresc = sb.toString();
        wyslijEmail(temat, tresc, new int[]{getValueInteger(IDADRESUEMAIL)}, null, idrodzajakcji, 2, getRecordId(), -1, -1, -1, null, 2);
    }

    private void dodajZadanie() {
        // The task text is built from the current values before getNewRecordId is called, so it is
        // fixed at that point; the task itself is created in the callback, which reads
        // getRecordId() only then.
        final String tresc = "Korespondencja nr: " + getValueString(NR) + " z " + Utils.formatDateTime(new Date(getValueLong(DATAAKCJI)), "HH:mm dd.MM.yyyy") + Const.Str.CRLF
                + "OD/DO: " + getDisplayValue(IDADRESATA) + Const.Str.CRLF
                + "Temat: " + (getDisplayValue(IDRODZAJAKCJI) + " " + getValueString(TEMAT)).trim() + Const.Str.CRLF
                + "________________________________________________________________________________" + Const.Str.CRLF2 + getValueString(UWAGI);
        getNewRecordId(new Runnable() {
            @Override
            public void run() {
                dodajZadanie("", tresc, getValueInteger(IDKONTRAHENTA), getValueInteger(IDADRESATA), getRecordId(), -1, 0);
            }
        });
    }

    @Override
    protected FilterValues onGetListFilterValues(int tableId, int activityListMode, String key, FilterValues filterValues, Intent intent, int menuId) {
        // List filters for lists opened from this screen; each branch clears the ARC filter and
        // adds a fixed condition. E.g. table 45 is limited to this record id and table id, and
        // table 48 to IDKORESPONDENCJI.
        if(tableId == Const.TableId.T_ZADANIA && activityListMode == Const.ActivityListModes.LIST) {
            filterValues.clear(ARC); // usuń filtr arc
            filterValues.getItems().add(new FilterValue("korespondencjaspecial", 1, Value.getValue(getRecordId(), 2), getValueString(NR), true, true));
        }
        else if(tableId == Const.TableId.T_WIADOMOSCHEAD_OK && activityListMode == Const.ActivityListModes.LIST) {
            filterValues.clear(ARC); // usuń filtr arc
            filterValues.getItems().add(new FilterValue("idobiektu", 1, Value.getValue(getRecordId(), 2), getValueString(NR), true, true));
            filterValues.getItems().add(new FilterValue("idtabeli", 1, Value.getValue(getTableId(), 2), "Zadanie", true, true));
        }
        else if(tableId == Const.TableId.T_ZALACZNIKI && activityListMode == Const.ActivityListModes.LIST) {
            filterValues.clear(ARC); // usuń filtr arc
            filterValues.getItems().add(new FilterValue(IDKORESPONDENCJI, 1, getValue(IDKORESPONDENCJI), getValueString(NR), true, true));
        }
        else if(tableId == Const.TableId.T_KONTAKTY && activityListMode == Const.ActivityListModes.CHOOSE && key.equals(IDADRESATA)) {
            filterValues.clear(ARC); // usuń filtr arc
            filterValues.getItems().add(new FilterValue(IDKONTRAHENTA, 1, Value.getValue(getValueInteger(IDKONTRAHENTA), 2), getDisplayValue(IDKONTRAHENTA), true, true));
            intent.putExtra("pl.solnelix.gonetdroid.REFRESH", true);
        }
        else if(tableId == Const.TableId.T_ADRESYEMAIL && activityListMode == Const.ActivityListModes.CHOOSE) {
            // In table 94 only the e-mail field is filtered, to the chosen addressee and with all
            // other filters dropped; for any other key the filters come back unchanged and the
            // base class is not called.
            if(key.equals(IDADRESUEMAIL)) {
                filterValues.clear();
                filterValues.getItems().add(new FilterValue("idadresata", 1, Value.getValue(getValueInteger(IDADRESATA), 2), getDisplayValue(IDKONTRAHENTA), true, true));
                intent.putExtra("pl.solnelix.gonetdroid.REFRESH", true);
            }
        }
        else {
            filterValues = super.onGetListFilterValues(tableId, activityListMode, key, filterValues, intent, menuId);
        }
        return filterValues;
    }

    @Override
    protected JSONObject onGetAddItemValues(Action action, MetadataItem item) throws JSONException {
        // Adding a person (table 24, action type 0) while a contractor is chosen fills that
        // contractor in as a default.
        if(action.getTableId() == Const.TableId.T_KONTAKTY && action.getActionType() == 0 && !isEmpty(IDKONTRAHENTA)) {
            return new JSONObject().put(IDKONTRAHENTA, getValueInteger(IDKONTRAHENTA));
        }
        return super.onGetAddItemValues(action, item);
    }

    @Override
    protected String onGetListAddItemValues(int tableId) throws JSONException {
        // Defaults for records added from the lists: table 46 gets this contractor, addressee and
        // this record as root; table 48 gets the attachment owner; table 45 gets this object and
        // table.
        if(tableId == Const.TableId.T_ZADANIA) {
            return new JSONObject()
                    .put(IDKONTRAHENTA, getValueInteger(IDKONTRAHENTA))
                    .put(IDADRESATA, getValueInteger(IDADRESATA))
                    .put(IDKORESPONDENCJADZIENNIKROOT, getRecordId())
                    .toString();
        }
        else if(tableId == Const.TableId.T_ZALACZNIKI && getMode() != Const.ActivityItemModes.VIEW) {
            // Returning "" means no defaults for attachments of a sent or received e-mail, in step
            // with the refusal in getAttachmentTarget. In mode 2, table 48 falls through to the
            // later checks.
            if(!isEmpty(DATAWYSLANIA) && getValueInteger(IDTYPU) == 0 && getValueInteger(IDTYPAKCJI) == 2
            || getValueInteger(IDTYPU) == 1 && getValueInteger(IDTYPAKCJI) == 2) {
                return "";
            }
            return new JSONObject()
                    .put("idrekordu", getValueInteger(IDKORESPONDENCJI))
                    .put("idtabeli", Const.TableId.T_KORESPONDENCJA)
                    .put("typzalacznika", 0)
                    .put("baza", Const.TableId.T_KORESPONDENCJA)
                    .toString();
        }
        if(tableId == Const.TableId.T_WIADOMOSCHEAD_OK) {
            return new JSONObject()
                    .put("idobiektu", getRecordId())
                    .put("idtabeli",  getTableId())
                    .toString();
        }
        return super.onGetListAddItemValues(tableId);
    }

    @Override
    protected boolean onBeforeChooseValue(MetadataItem item) {
        // Returns true to allow the choice; when the contractor or addressee is missing it shows a
        // toast and returns false.
        if(item.is(IDADRESATA) && isEmpty(IDKONTRAHENTA)) {
            getApp().toastShort("Najpierw wybierz kontrahenta");
        }
        else if(item.is(IDADRESUEMAIL) && isEmpty(IDADRESATA)) {
            getApp().toastShort("Najpierw wybierz adresata");
        }
        else {
            return true;
        }
        return false;
    }

    @Override
    protected boolean onValidateLocal() {
        // Only when an outgoing e-mail is about to be sent is a sender address required, checked
        // through its display text, and an e-mail for the addressee when that field exists.
        if(getValueInteger(IDTYPAKCJI) == 2 && getValueInteger(IDTYPU) == 0 && getValueBoolean(WYSLIJMAILA)) {
            // czy wybrano adres nadawcy?
            if(Utils.isEmpty(getDisplayValue(ADRESGONETID))) {
                showError(ADRESGONETID, "Pole wymagane", "brak danych w polu wymaganym");
                return false;
            }
            // czy wybrano adres e-mail adresata?
            if(fieldExists(IDADRESUEMAIL) && isEmpty(IDADRESUEMAIL)) {
                showError(IDADRESUEMAIL, "Pole wymagane", "brak danych w polu wymaganym");
                return false;
            }
        }
        // ND serial addressing can't be combined with DO, DW or UDW; all these branches show an
        // error and return false.
        if(!isEmpty(MAILND) && (!isEmpty(MAILDO) || !isEmpty(MAILDW) || !isEmpty(MAILUDW))) {
            showError(MAILND, "Nie można ustawić sposobu adresowania N/D wraz z innymi (DO, DW, UDW).", "nieprawidłowa wartość");
        }
        else if(isEmpty(MAILND) && isEmpty(MAILDO) && !fieldExists(IDADRESATA)) {
            if(getControlShowing(MAILDO)) {
                showError(MAILDO, "Wybierz adresata wiadomości (musisz podać choć jednego adresata).", "brak danych w polu wymaganym");
            }
            else {
                showError(MAILND, "Wybierz adresata wiadomości (musisz podać choć jednego adresata).", "brak danych w polu wymaganym");
            }
        }
        else {
            return super.onValidateLocal();
        }
        return false;
    }

    @Override
    protected void onValidateLocalComplete() {
        String question = "Czy zapisać dane ?";
        // The question depends on the send flag, so saving and sending get different
        // confirmations; remote validation starts only when the user confirms.
        if(getValueBoolean(WYSLIJMAILA)) {
            question = "Czy wysłać e-mail do kontrahenta ?";
        }
        executeDialog(4, getDialogQuestionArgs(question, new ParcelableOnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    validateRemote();
                }
            }
        }));
    }

    @Override
    public void onOkClick() {
        // OK always means save without sending, so the send flag is cleared before anything else
        // and the elapsed time is added to FAKTTIMER.
        setValueBoolean(WYSLIJMAILA, false);
        aktualizujFaktTimer();
        if(getValueInteger(IDTYPAKCJI) == 2 && getValueInteger(IDTYPU) == 0) {
            // For an outgoing e-mail the user must confirm saving without sending. Dialog 4 is
            // removed before validateLocal; onValidateLocalComplete also uses id 4 for its
            // question.
            executeDialog(4, getDialogQuestionArgs("Czy na pewno chcesz zapisać korespondencję bez wysyłania ?", "Aby wysłać i zapisać korespondencję użyj przycisku z kopertą w menu Opcje.", new ParcelableOnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    super.onClick(dialog, which);
                    if(which == DialogInterface.BUTTON_POSITIVE) {
                        ActivityKorespondencja.this.removeDialog(4);
                        validateLocal();
                    }
                }
            }));
        }
        else {
            super.onOkClick();
        }
    }

    private void aktualizujFaktTimer() {
        // Adds whole minutes since the show time to FAKTTIMER, but only outside mode 2 and before
        // the mail is sent. E.g. 330000 ms gives 330000 / 60000 = 5, and the show time is then
        // reset, so the next call counts from now.
        if(getMode() != Const.ActivityItemModes.VIEW && isEmpty(DATAWYSLANIA)) {
            setValueInteger(FAKTTIMER, getValueInteger(FAKTTIMER) + (int)((Utils.currentTimestamp() - itemController.getShowTime()) / 60000));
            itemController.setShowTime(Utils.currentTimestamp());
        }
    }

    private void wyslijEmail() {
        // Sending is allowed only for outgoing e-mail (type 2, IDTYPU 0) without a send date. It
        // sets the flag that onValidateLocalComplete and getToastMessage read, then starts
        // validation.
        if(getValueInteger(IDTYPAKCJI) == 2 && getValueInteger(IDTYPU) == 0) {
            if(!isEmpty(DATAWYSLANIA)) {
                executeDialog(3, getDialogAlertArgs("Korespondencja została już wysłana!"));
            }
            else {
                setValueBoolean(WYSLIJMAILA, true);
                aktualizujFaktTimer();
                validateLocal();
            }
        } else {
            executeDialog(3, getDialogAlertArgs("Opcja dostępna tylko dla korespondencji wychodzącej typu e-mail!"));
        }
    }

    @Override
    protected String getToastMessage(boolean insert, int id) {
        // The send flag set in wyslijEmail and cleared in onOkClick picks the message shown after
        // saving.
        return getValueBoolean(WYSLIJMAILA) ? "Wiadomość e-mail została wysłana" : super.getToastMessage(insert, id);
    }

    /**
     * Shows the e-mail-only controls for type 2 and hides them otherwise. The sender appears as
     * ADRESGONET in mode 2 and as the editable ADRESGONETID in other modes; the send date is
     * hidden in mode 0.
     */
    private void ustawTyp(int idTypAckji) {
        boolean email = idTypAckji == 2;
        setControlShowing(PRIORYTET, email);
        if(email) {
            if(getMode() == Const.ActivityItemModes.VIEW) {
                setControlShowing(ADRESGONET, true);
                setControlShowing(ADRESGONETID, false);
            }
            else {
                setControlShowing(ADRESGONET, false);
                setControlShowing(ADRESGONETID, true);
            }
        }
        else {
            setControlShowing(ADRESGONET, false);
            setControlShowing(ADRESGONETID, false);
        }
        setControlShowing(POTWIERDZ, email);
        setControlShowing(ARCHIWIZUJ, email);
        setControlShowing(IDADRESUEMAIL, email);
        // data wysłania tylko dla e-maili i nie w trybie 0
        setControlShowing(DATAWYSLANIA, email && getMode() != Const.ActivityItemModes.ADD);
        switch(idTypAckji) {
        case 2:
            // In mode 0 for type 2, an empty body of an outgoing mail gets the footer, and an
            // empty action kind triggers a fetch of the default.
            if (getMode() == Const.ActivityItemModes.ADD && isEmpty(UWAGI) && getValueInteger(IDTYPU) == 0) {
                wstawStopke();
            }
            if(getMode() == Const.ActivityItemModes.ADD && isEmpty(IDRODZAJAKCJI)) {
                pobierzDomyslnyTemat();
            }
            break;
        }
    }

    private void pobierzDomyslnyTemat() {
        executeRequest(new RequestGetParams(new String[]{ "C_KNF_KORESP_DOMYSLNY_TEMAT_DOD" }).setOnResponseCallback(new OnResponseCallback() {
            @Override
            public void onResponse(Response response) {
                if(response.isOK()) {
                    Value param = ((ResponseGetParams)response).getParamValue("C_KNF_KORESP_DOMYSLNY_TEMAT_DOD");
                    if(param != null) {
                        int idrodzajakcji = param.asInteger();
                        // Only a positive parameter value is applied, so a missing or non-positive
                        // setting leaves the action kind empty.
                        if(idrodzajakcji > 0) {
                            setValueIntegerAndRefresh(IDRODZAJAKCJI, idrodzajakcji);
                        }
                    }
                }
            }
        }));
    }

    private void wstawStopke() {
        // The footer is requested for the sender shown in ADRESGONETID, so it matches the address
        // currently chosen.
        executeRequest(new RequestGetFooter(getDisplayValue(ADRESGONETID)).setOnResponseCallback(new OnResponseCallback() {
            @Override
            public void onResponse(Response response) {
                if(response.isOK()) {
                    ResponseGetFooter rp = (ResponseGetFooter)response;
                    String footer = Const.Str.CRLF2 + rp.getTextFooter();
                    DBControl control = getControl(UWAGI);
                    if(control != null) {
                        View v = getControl(UWAGI).getView();
                        if(v != null && v instanceof EditText) {
                            EditText uwagi = ((EditText)v);
                            // Selection positions can be -1, so they are clamped to 0, and min/max
                            // allow a selection made backwards. E.g. start 10 and end 4 replace
                            // characters 4 to 10 with the footer, and the cursor is then set at
                            // 10.
                            int start = Math.max(uwagi.getSelectionStart(), 0);
                            int end = Math.max(uwagi.getSelectionEnd(), 0);
                            uwagi.getText().replace(Math.min(start, end), Math.max(start, end), footer, 0, footer.length());
                            uwagi.setSelection(start, start);
                        }
                        else {
                            // Without an EditText, or with no control at all, the whole body is
                            // set to the footer, replacing any existing text.
                            setValueString(UWAGI, footer);
                        }
                    }
                    else {
                        setValueString(UWAGI, footer);
                    }
                }
            }
        }));
    }

    @Override
    protected int onGetInitialPageIndex() {
        // Przejście do zakładki z treścią, gdy nagłówek wiadomości jest już wypełniony
        return getMode() == Const.ActivityItemModes.ADD && getValueInteger(IDTYPAKCJI) == 2 && getValueInteger(IDTYPU) == 0
                && !isEmpty(IDRODZAJAKCJI) && !isEmpty(TEMAT)
                && ((!isEmpty(IDKONTRAHENTA) && !isEmpty(IDADRESATA) && !isEmpty(IDADRESUEMAIL)) || !isEmpty(MAILDO)) ? (int) getItem(UWAGI).getCategoryIndex() : super.onGetInitialPageIndex();
    }

    @Override
    protected int onGetDBControlWidth(MetadataItem item, int widthCH) {
        // priorytet / potwierdz / archiwizuj
        return getMode() == Const.ActivityItemModes.ADD && item.is(PRIORYTET, POTWIERDZ, ARCHIWIZUJ) ? 6 : super.onGetDBControlWidth(item, widthCH);
    }

    /**
     * Called from onGetMetadataItems in mode 1 for types 2 and 3. The type is always locked; the
     * action type only for IDTYPU 0, and the action kind only when it is set.
     */
    private void zablokujKontrolkiWyslanyMail() {
        setReadOnly(IDTYPU, true);
        if (getValueInteger(IDTYPU) == 0) {
            setReadOnly(IDTYPAKCJI, true);
            if(!isEmpty(IDRODZAJAKCJI)) {
                setReadOnly(IDRODZAJAKCJI, true);
            }
        }
        // treść blokowana tylko, gdy jest data wysłania
        if(!isEmpty(DATAWYSLANIA)) {
            setReadOnly(UWAGI, true);
        }
        setReadOnly(DATAAKCJI, true);
        setReadOnly(NR, true);
        setReadOnly(TEMAT, true);
        setReadOnly(IDKONTRAHENTA, true);
        setReadOnly(IDADRESATA, true);
        setReadOnly(IDADRESUEMAIL, true);
        setReadOnly(ADRESOBCY, true);
        setReadOnly(MAILDO, true);
        setReadOnly(MAILDW, true);
        setReadOnly(MAILUDW, true);
        setReadOnly(MAILND, true);
        setReadOnly(UWAGIHTML, true);
        setReadOnly(PRIORYTET, true);
        setReadOnly(POTWIERDZ, true);
        setReadOnly(ARCHIWIZUJ, true);
        setReadOnly(ADRESGONET, true);
        setReadOnly(ADRESGONETID, true);
    }

    @Override
    protected void deleteAttachments() {
        // Attachments are deleted only in mode 0 and only when an owning record id exists; the
        // request runs quietly.
        if(getMode() == Const.ActivityItemModes.ADD && !isEmpty(IDKORESPONDENCJI)) {
            executeRequest(new RequestDeleteAttachments(getValueInteger(IDKORESPONDENCJI), Const.TableId.T_KORESPONDENCJA).asQuiet());
        }
    }

    @Override
    protected void onAfterAddEditItem(boolean add, String key, int id, int tableId) {
        super.onAfterAddEditItem(add, key, id, tableId);
        // po dodaniu osoby ustaw jej adres e-mail i kontrahenta w korespondencji
        if(add && tableId == Const.TableId.T_KONTAKTY && id > 0) {
            RequestGetFields request = new RequestGetFields(Const.TableId.T_KONTAKTY, id);
            request.setCancellable(true);
            request.add(IDADRESUEMAIL);
            request.add("email");
            request.add("kontakt");
            request.add(IDKONTRAHENTA);
            request.setOnResponseCallback(new OnResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    if(response.isOK()) {
                        ResponseGetFields rp = (ResponseGetFields)response;
                        rp.setCurrent(Const.TableId.T_KONTAKTY, id);
                        int idadresuemail = rp.getValueInteger(IDADRESUEMAIL, -1);
                        int idkontrahenta = rp.getValueInteger(IDKONTRAHENTA, -1);
                        String kontakt = rp.getValueString("kontakt");
                        String email = rp.getValueString("email");
                        if(idadresuemail > 0) {
                            MetadataItem item;
                            // The new address goes to DO when that control is visible, and to ND
                            // otherwise, matching the current addressing mode.
                            if(getControlShowing(MAILDO)) {
                                item = getItem(MAILDO);
                            }
                            else {
                                item = getItem(MAILND);
                            }
                            if(item != null) {
                                // The label "kontakt <email>" is cached under the list's
                                // dictionary so the new id has display text; when the record has a
                                // single e-mail field, that field is set instead of a list.
                                itemController.putCachedValue(item.getDictionary(), idadresuemail, kontakt + " <" + email + ">"); // cache
                                if (fieldExists("idadresuemail")) {
                                    setValueIntegerAndRefresh(IDADRESUEMAIL, idadresuemail);
                                } else {
                                    // A new list is built from a copy of the old one, and the id
                                    // is added only if absent, so adding the same person twice
                                    // leaves the list unchanged.
                                    ArrayList<Integer> oldValue = getValueIntegerArray(item.getKey());
                                    ArrayList<Integer> newValue = new ArrayList<>();
                                    newValue.addAll(oldValue);
                                    if(!newValue.contains(idadresuemail)) {
                                        newValue.add(idadresuemail);
                                        doSetValue(item, Value.getValue(newValue, 12));
                                    }
                                }
                            }
                        }
                        // The person's contractor is applied only when positive and only when the
                        // record has that field.
                        if(idkontrahenta > 0) {
                            if (fieldExists("idkontrahenta")) {
                                setValueIntegerAndRefresh(IDKONTRAHENTA, idkontrahenta);
                            }
                        }
                    }
                    else {
                        processResponseError(response);
                    }
                }
            });
            executeRequest(request);
        }
    }

    @Override
    protected String getSubtitle() {
        return getValueString(NR);
    }

    @Override
    protected String getRecentName() {
        String name = getDisplayText(TEMAT);
        // Recent entries are named by the subject's display text, falling back to the base name
        // when it is empty.
        return Utils.isEmpty(name) ? super.getRecentName() : name;
    }

    @Override
    protected String getRecentDetails() {
        return getShortDisplayText(IDKONTRAHENTA);
    }

    @Override
    protected void monitPoWyborzeKontrahenta(int tableId, DataSet dataSet) {
        // Always passes table 26 to the base class, whatever tableId was given.
        super.monitPoWyborzeKontrahenta(Const.TableId.T_KORESPONDENCJA, dataSet);
    }

    @Override
    public int getIdEtapu() {
        return getValueInteger(IDETAPU);
    }

    @Override
    public int getIdKontrahenta() {
        return getValueInteger(IDKONTRAHENTA);
    }

    @Override
    protected boolean isLocationActivity() {
        // Location behaviour is on only in the modes listed in Const.Location.ACTIVITYITEMMODES.
        return Utils.in(getMode(), Const.Location.ACTIVITYITEMMODES);
    }
}
