/*
 * Shows and acts on a single message record on top of ActivityItem, which calls the overridden
 * hooks here to get the field list, icons, context and bar actions, field visibility, the first
 * page and local validation. User actions arrive through onExtrasClick and are routed to private
 * helpers. These helpers write DATAODCZYTU or DATAAKTYWACJI, save with saveData(1, getData(3)) and
 * refresh notifications. Actions that lead to another screen first stamp DATAODCZYTU when it is
 * empty, and they continue only from the save callback, so the next form opens only after a
 * successful save. The reply path fetches a server parameter that holds a body template, then
 * opens an add form for record type 45 with recipients, subject and body filled in. getMode()
 * chooses which fields are hidden and which actions go to the bar.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestGetParams;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetParams;
import pl.solnelix.gonetdroid.ui.IcoHelper;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;
import pl.solnelix.gonetdroid.widgets.WidgetPendingAction;
import pl.solnelix.gonetdroid.widgets.WidgetPrefs;

public class ActivityWiadomosc extends ActivityItem {
    
    public static final String ADRESACI = "adresaci";
    
    public static final String GRUPY = "grupy";
    
    public static final String DATAODCZYTU = "dataodczytu";
    
    public static final String DATAAKTYWACJI = "dataaktywacji";
    
    private static final String IDADRESATA = "idadresata";
    
    private static final String IDNADAWCY = "idnadawcy";
    
    private static final String IDTYPU = "idtypu";
    
    public static final String IDOBIEKTU = "idobiektu";
    
    public static final String IDTABELI = "idtabeli";
    
    private static final String PRIORYTET = "priorytet";
    
    public static final String TEMAT = "temat";
        
    public static final String TRESC = "tresc";
    
    private static final int AKCJA_DODAJ_PRZYPOMNIENIE = 47;
    
    private static final int MENU_PRZYPOMNIJ_ZA = 302;
    
    private static final int MENU_POKAZ_ELEMENT = 303;
    
    private static final int MENU_PAMIETAM = 304;
    
    private static final int MENU_ODPOWIEDZ = 305;

    /**
     * Makes the pending widget check run only once per activity instance. Later focus changes,
     * such as coming back from the reply form, skip it because the flag stays true.
     */
    private boolean widgetActionChecked = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !widgetActionChecked) {
            widgetActionChecked = true;
            // a "reply" action queued by the widget for this message opens the reply form
            if ("reply".equals(WidgetPendingAction.take(Const.TableId.T_WIADOMOSCHEAD_OK, String.valueOf(getRecordId())))) {
                // An id of -1 takes the same path as picking the reply action by hand, including
                // marking the message read before the form opens.
                onExtrasClick(MENU_ODPOWIEDZ, -1);
            }
        }
    }
    
    @Override
    protected String[] getRequiredFields() {
        // Every key that this class reads, hides or validates appears in this array, so a new
        // field used by these hooks belongs here as well.
        return new String[] { IDADRESATA, ADRESACI, TRESC, TEMAT, 
                IDOBIEKTU, IDTABELI, DATAODCZYTU, DATAAKTYWACJI, 
                IDNADAWCY, PRIORYTET, IDTYPU, GRUPY };
    }
    
    @Override
    protected int onGetIco(MetadataItem item, int ico) {
        // Each line replaces ico only when its keys match and otherwise passes the previous value
        // through; an item matching neither pair keeps the icon it came in with.
        ico = item.is(ADRESACI, GRUPY) ? 674 : ico;
        ico = item.is(IDNADAWCY, IDADRESATA) ? 666 : ico;
        return ico;
    }
    
    @Override
    protected void onGetContextDetailActions() {
        super.onGetContextDetailActions();
        // The remind and mark-read actions are offered only while DATAODCZYTU is empty. Once the
        // message has a read time, they disappear.
        if (isEmpty(DATAODCZYTU)) {
            addContextAction(MENU_PRZYPOMNIJ_ZA, "Przypomnij za ...", "", 928, ContextAction.EXTRA, false, false, true);
            addContextAction(MENU_PAMIETAM, "Pamiętam", "", 12, ContextAction.EXTRA, false, false, true);            
        }
        // Reply is offered only for a positive sender id that differs from the current user. Zero
        // and negative sender ids never get it.
        if (getValueInteger(IDNADAWCY) != getSession().getUserId() && getValueInteger(IDNADAWCY) > 0) {
            addContextAction(MENU_ODPOWIEDZ, "Odpowiedz ...", "", 146, ContextAction.EXTRA, false, false, true);
        }
        // This is the same test that pokazElement repeats: a positive table id and a nonzero
        // object id.
        if (getValueInteger(IDTABELI) > 0 && getValueInteger(IDOBIEKTU) != 0) {            
            int ico = IcoHelper.getIco(getValueInteger(IDTABELI), 2);
            // Falls back to icon 192 when IcoHelper returns zero or a negative value for the
            // table.
            ico = (ico > 0) ? ico : 192;
            addContextAction(MENU_POKAZ_ELEMENT, "Pokaż element ...", "", ico, ContextAction.EXTRA, false, false, true);
        }
        // The ids 109 and 108 are handled directly in onExtrasClick; the rights constants passed
        // last gate these add actions.
        addContextAction(109, "Dodaj zadanie ...", "", 156, ContextAction.ADD, false, false, true, Const.Rights.UPR_ZADANIA_DODAWANIE);
        addContextAction(108, "Dodaj korespondencję ...", "", 362, ContextAction.ADD, false, false, true, Const.Rights.UPR_KORESPONDENCJA_DODAWANIE);        
    }
    
    @Override
    protected int[] getBarActions() {
        // In mode 2 the bar lists these four action ids in this order; other modes defer to the
        // base class.
        return (getMode() == Const.ActivityItemModes.VIEW) ? new int[] { MENU_ODPOWIEDZ, MENU_PAMIETAM, MENU_PRZYPOMNIJ_ZA, MENU_POKAZ_ELEMENT } 
                : super.getBarActions();
    }
    
    @Override
    protected boolean isMenuInBar(int menuId) {
        // Only in mode 2 can menu 10 go in the bar, and menu 188 only on a wide screen. Outside
        // mode 2 nothing does.
        if (getMode() == Const.ActivityItemModes.VIEW) {
            if (menuId == 10) { return true; };
            return menuId == 188 && isWideScreen();
        }
        return false;
    }
    
    @Override
    protected int getBarLimit() {
        // In mode 2 the bar holds 8 actions on a wide screen and 3 otherwise.
        return (getMode() == Const.ActivityItemModes.VIEW) ? (isWideScreen() ? 8 : 3) : super.getBarLimit();
    }
    
    @Override
    public boolean onExtrasClick(int menuId, int id) {
        // The base class gets the first chance at every id, and only ids it does not consume reach
        // the switch. An unknown id ends with false.
        if (super.onExtrasClick(menuId, id)) {
            return true;
        } else {
            switch (menuId) {
            case MENU_PRZYPOMNIJ_ZA:
                przypomnijZa();
                return true;
            case MENU_PAMIETAM:
                // Asks for confirmation first; the positive button marks the message read with no
                // callback, so nothing follows the save.
                executeDialog(4, getDialogQuestionArgs("Czy chcesz oznaczyć wiadomość jako przeczytaną ?", new ParcelableOnClickListener() {                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            oznaczJakoPrzeczytane(null);
                        }
                    }
                }));
                return true;
            case MENU_POKAZ_ELEMENT:
                pokazElement();
                return true;
            case 108:
                // When unread, the user confirms, the message is stamped read, and only a
                // successful save sets the result and opens the correspondence form prefilled with
                // subject and body. When already read, the form opens at once and no result is
                // set.
                if (isEmpty(DATAODCZYTU)) {
                    executeDialog(4, getDialogQuestionArgs("Czy chcesz oznaczyć wiadomość jako przeczytaną i dodać na jej podstawie korespondencję ?", new ParcelableOnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {                                
                                oznaczJakoPrzeczytane(new OnResponseCallback() {                                    
                                    @Override
                                    public void onResponse(Response response) {
                                        if (response.isOK()) {
                                            // Gives the launching screen RESULT_OK with the
                                            // REFRESH extra set to true, because this record has
                                            // changed.
                                            ActivityWiadomosc.this.setResult(RESULT_OK, new Intent().putExtra("pl.solnelix.gonetdroid.REFRESH", true));
                                            dodajKorespondencje(-1, -1, 
                                                    getValueString(TEMAT), 
                                                    getValueString(TRESC), 
                                                    -1, -1, -1, -1, -1, 
                                                    0, 
                                                    -1, -1, -1, 2);
                                        } else {
                                            processResponseError(response);
                                        }
                                    }
                                });                                
                            }
                        }
                    }));   
                } else {
                    dodajKorespondencje(-1, -1, 
                            getValueString(TEMAT), 
                            getValueString(TRESC), 
                            -1, -1, -1, -1, -1, 
                            0, 
                            -1, -1, -1, 2);
                }                    
                return true;
            case 109:
                // Follows the same flow as case 108 but opens a task form. The object id is passed
                // only when IDTABELI equals 25, so for any other table the form gets -1.
                if (isEmpty(DATAODCZYTU)) {
                    executeDialog(4, getDialogQuestionArgs("Czy chcesz oznaczyć wiadomość jako przeczytaną i dodać na jej podstawie zadanie ?", new ParcelableOnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {                                
                                oznaczJakoPrzeczytane(new OnResponseCallback() {                                    
                                    @Override
                                    public void onResponse(Response response) {
                                        if (response.isOK()) {
                                            ActivityWiadomosc.this.setResult(RESULT_OK, new Intent().putExtra("pl.solnelix.gonetdroid.REFRESH", true));
                                            dodajZadanie(getValueString(TEMAT), 
                                                    getValueString(TRESC),
                                                    (getValueInteger(IDTABELI) == Const.TableId.T_KONTRAHENT) ? getValueInteger(IDOBIEKTU) : -1, 
                                                    -1, 2);
                                        } else {
                                            processResponseError(response);
                                        }
                                    }
                                });                                
                            }
                        }
                    }));   
                } else {
                    dodajZadanie(getValueString(TEMAT), 
                            getValueString(TRESC),
                            (getValueInteger(IDTABELI) == Const.TableId.T_KONTRAHENT) ? getValueInteger(IDOBIEKTU) : -1, 
                            -1, 2);
                }
                return true;
            case MENU_ODPOWIEDZ:
                // Unlike the add actions, reply marks the message read without asking. The reply
                // form opens only after that save succeeds.
                if (isEmpty(DATAODCZYTU)) {
                    oznaczJakoPrzeczytane(new OnResponseCallback() {
                        
                        @Override
                        public void onResponse(Response response) {
                            if (response.isOK()) {
                                ActivityWiadomosc.this.setResult(RESULT_OK, new Intent().putExtra("pl.solnelix.gonetdroid.REFRESH", true));
                                odpowiedz();
                            } else {
                                processResponseError(response);
                            }                            
                        }
                    });                    
                } else {
                    odpowiedz();
                }
                return true;            
            }
        }        
        return false;
    }
    
    @Override
    protected void onGetMetadataItems() {
        // Mode 0 hides the recipient id and read date; modes 1 and 2 hide the addressee lists. Any
        // other mode leaves all fields visible.
        switch (getMode()) {
        case Const.ActivityItemModes.ADD:
            getItem(IDADRESATA).setVisible(false);
            getItem(DATAODCZYTU).setVisible(false);
            // For action 47, DATAAKTYWACJI is prefilled with now plus the widget's reminder
            // minutes in milliseconds; for example, 15 minutes gives now + 900000. The long
            // literal 60000l keeps the product in long arithmetic.
            if (itemController.getAction() != null && itemController.getAction().getId() == AKCJA_DODAJ_PRZYPOMNIENIE) {
                setValueLong(DATAAKTYWACJI, Utils.currentTimestamp() + WidgetPrefs.reminderMinutes(this) * 60000l);
            }
            break;
        case Const.ActivityItemModes.EDIT:
            getItem(ADRESACI).setVisible(false);
            getItem(GRUPY).setVisible(false);
            break;
        case Const.ActivityItemModes.VIEW:
            getItem(ADRESACI).setVisible(false);
            getItem(GRUPY).setVisible(false);
            // a negative sender id marks a message generated by the system
            if (getItem(IDNADAWCY).getValue().isInteger() 
                    && getValueInteger(IDNADAWCY) < 0) {
                getItem(IDNADAWCY).setDisplayValue("Example App");
            }
            break;
        }
    }
            
    private void przypomnijZa() {
        // Does nothing once the message has a read time.
        if (isEmpty(DATAODCZYTU)) {
            // The chooser starts on the choice stored in WidgetPrefs.reminderChoice. The index it
            // reports selects the interval in WIADOMOSCHEAD_PRZYPOMNIJ_ZA_VALUES.
            executeDialog(12, getDialogInputChooseArgs("Przypomnij za", 
                    Const.FieldValues.WIADOMOSCHEAD_PRZYPOMNIJ_ZA, 
                    WidgetPrefs.reminderChoice(this), new ParcelableOnClickListener() {
                        @Override
                        public void onSetValue(DialogInterface dialog, Object value, int which) {
                            super.onSetValue(dialog, value, which);                                
                            // the first choices are fixed intervals, the last one lets the user pick a date
                            if (which < 9) {
                                // The chosen interval is added to the current timestamp; an entry
                                // of 3600000 would set activation one hour from now.
                                przypomnijZa(Utils.currentTimestamp() + Const.FieldValues.WIADOMOSCHEAD_PRZYPOMNIJ_ZA_VALUES[which]);
                            } else {
                                executeDialog(11, getDialogInputDateTimeArgs("Wybierz datę", Utils.currentTimestamp(), 8, new ParcelableOnClickListener() {

                                    @Override
                                    public void onSetValue(
                                            DialogInterface dialog, Object value, int which) {
                                        // The date-time dialog's value is cast straight to Long
                                        // and used as the absolute activation time.
                                        przypomnijZa((Long)value);
                                    }
                                }));                                
                            }                    
                        }
            }));
        } 
    }
            
    private void przypomnijZa(long timestamp) {
        // Saves with no callback and refreshes notifications right after the request is issued,
        // without waiting for the response.
        setValueLong(DATAAKTYWACJI, timestamp);
        saveData(Const.ActivityItemModes.EDIT, getData(3));
        BaseActivity.refreshNotification(this, getPref(), true);
    }    
    
    private void oznaczJakoPrzeczytane(OnResponseCallback onResponseCallback) {        
        // When DATAODCZYTU is already set, this does nothing and the callback never runs. That is
        // why callers test isEmpty first before depending on the callback.
        if (isEmpty(DATAODCZYTU)) {
            setValueLong(DATAODCZYTU, Utils.currentTimestamp());
            saveData(Const.ActivityItemModes.EDIT, getData(3), onResponseCallback);
            BaseActivity.refreshNotification(this, getPref(), true);
        }        
    }
    
    private void odpowiedz() {
        // A sender id of zero or less gets an alert instead of a form.
        if (getValueInteger(IDNADAWCY) <= 0) {
            executeDialog(2, getDialogAlertArgs("Nie można odpowiedzieć - wiadomość wygenerowana automatycznie!"));
        } else {
            // The values are filled in two stages: recipients and subject now, then body,
            // priority, object and table inside the parameter response. The variable is final so
            // the callback can capture it.
            final JSONObject values = new JSONObject();
            try {
                values.put(ADRESACI, new JSONArray().put(getValueInteger(IDNADAWCY)));  
                // The prefix is always added, so replying to "Re: x" gives "Re: Re: x".
                values.put(TEMAT, "Re: " + getValueString(TEMAT));
                executeRequest(new RequestGetParams(new String[] { "C_KNF_WIADOMOSC_ODP_TRESC" }).setOnResponseCallback(new OnResponseCallback() {
                    
                    @Override
                    public void onResponse(Response response) {
                        if (response.isOK()) {
                            Value param = ((ResponseGetParams)response).getParamValue("C_KNF_WIADOMOSC_ODP_TRESC");
                            // If the server returns no such parameter, no form opens and no
                            // message is shown.
                            if (param != null) {
                                String wzorTresc = param.asString();
                                String tresc = getValueString(TRESC);
                                // String.replace substitutes every $TRESC$ in the template with
                                // the original body. A template without the placeholder drops the
                                // original text.
                                String newTresc = wzorTresc.replace("$TRESC$", tresc);
                                // If one put throws, the remaining fields are skipped, but the
                                // form still opens with whatever was set.
                                try {
                                    // The bytes come from the platform default charset.
                                    // Base64.DEFAULT wraps the output into lines.
                                    values.put(TRESC, Base64.encodeToString(newTresc.getBytes(), Base64.DEFAULT));                                  
                                    values.put(PRIORYTET, getValueInteger(PRIORYTET));
                                    values.put(IDOBIEKTU, getValueInteger(IDOBIEKTU));
                                    values.put(IDTABELI, getValueInteger(IDTABELI));
                                } catch (JSONException e) {
                                    //ok
                                }
                                // The keyboard request is made before the add form for type 45
                                // starts.
                                requestKeyboardOnNextForm();                    
                                startAddActivity(Const.TableId.T_WIADOMOSCHEAD_OK, values, null, 2);
                            }
                        } else {
                            processResponseError(response);
                        }
                    }
                }));
            } catch (JSONException e) {
                //ok
            }
        }
    }
    
    private void pokazElement() {
        if (getValueInteger(IDTABELI) > 0 && getValueInteger(IDOBIEKTU) != 0) {
            startViewActivity(getValueInteger(IDTABELI), getValueInteger(IDOBIEKTU), 0);
        }
    }    
    
    @Override
    protected int onGetInitialPageIndex() {        
        // In mode 0, when recipients, subject, priority and activation time are all filled in, the
        // screen opens on the page holding TRESC. Otherwise the base class picks the page.
        return ((getMode() == Const.ActivityItemModes.ADD) && !isEmpty(ADRESACI) && !isEmpty(TEMAT) 
                && !isEmpty(PRIORYTET) && !isEmpty(DATAAKTYWACJI)) ? (int) getItem(TRESC).getCategoryIndex() : super.onGetInitialPageIndex();
    }
    
    @Override
    protected boolean hasEditAction() {        
        // Returning false means the screen never offers an edit action for this record.
        return false;
    }
    
    @Override
    protected boolean onValidateLocal() {
        // Mode 0 needs at least one of ADRESACI or GRUPY. When both are empty, the error is shown
        // on ADRESACI and base validation is skipped.
        if (getMode() == Const.ActivityItemModes.ADD && isEmpty(ADRESACI) && isEmpty(GRUPY)) {
            showError(ADRESACI, "Wybierz adresatów", "Wybierz adresatów");
            return false;
        } else {
            return super.onValidateLocal();
        }
    }
}
