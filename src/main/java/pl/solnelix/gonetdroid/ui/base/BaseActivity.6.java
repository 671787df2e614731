package pl.solnelix.gonetdroid.ui.base;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationListener;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import java.util.ArrayList;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.ChooseItem;
import pl.solnelix.gonetdroid.entities.ChooseItems;
import pl.solnelix.gonetdroid.interfaces.OnDialogFinishOld;
import pl.solnelix.gonetdroid.interfaces.OnResponse;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestGetFields;
import pl.solnelix.gonetdroid.requests.RequestGetProfiles;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetFields;
import pl.solnelix.gonetdroid.ui.ActivitySplash;
import pl.solnelix.gonetdroid.ui.IcoHelper;

/**
 * Lint's "Registered" check expects every Activity in the manifest. This class is used as a base
 * for other activities, so the check is suppressed.
 */
@SuppressLint("Registered")
public class BaseActivity extends SherlockFragmentActivity implements OnResponse, View.OnClickListener, OnDialogFinishOld, DialogInterface.OnCancelListener, LocationListener {
    
    /**
     * getClipData() in the gallery branch needs a newer API level than the minimum, which is why
     * the NewApi lint check is suppressed here.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The super call must stay first so that FragmentActivity can route results that belong to
        // fragments' own requests.
        super.onActivityResult(requestCode, resultCode, data);
        
        // Declared outside the switch because cases 1, 3 and 5 all assign it.
        int tableId;
        
        switch (requestCode) {
            // item chosen from a list
            case 1:
                String field = ""; 
                int menuId = 0;
                
                // A cancelled chooser may return no intent or no extras. In that case field stays
                // "", menuId stays 0 and tableId becomes -1 before onCancelChoose is called.
                if (data != null && data.getExtras() != null) {
                    field = data.getExtras().getString("pl.solnelix.gonetdroid.FIELD");
                    tableId = data.getExtras().getInt("pl.solnelix.gonetdroid.TABLEID", -1);
                    menuId = data.getExtras().getInt("pl.solnelix.gonetdroid.MENUID");
                } else tableId = -1;
                
                if (resultCode == RESULT_OK) {
                    // A single choice arrives as ID, a multiple choice as IDS. Both are passed on,
                    // and an absent ID reads as -1.
                    int id = data.getExtras().getInt("pl.solnelix.gonetdroid.ID", -1);
                    ArrayList<Integer> ids = data.getExtras().getIntegerArrayList("pl.solnelix.gonetdroid.IDS");
                    onChoose(field, id, ids, tableId, menuId);
                }
                
                else {
                    onCancelChoose(field, tableId, menuId);
                }
                break;
                
            // record added/edited (3) or viewed (5)
            case 3:
            // Views share this path with add/edit. Only request code 3 is reported as a new
            // record, so menu items meant only for new records are not offered after a view.
            case 5:                
                if (resultCode == RESULT_OK) {
                    String field2 = data.getExtras().getString("pl.solnelix.gonetdroid.FIELD");
                    int id = data.getExtras().getInt("pl.solnelix.gonetdroid.ID", -1);
                    tableId = data.getExtras().getInt("pl.solnelix.gonetdroid.TABLEID", -1);
                    onAfterAddEditItem(requestCode == 3, field2, id, tableId);                    
                }
                
                break;
                
            // login
            case 7:                
                if (resultCode == RESULT_OK) {
                    // The splash screen has nothing to retry, so after a successful login it loads
                    // the profiles, but only if a session id above 0 was actually obtained.
                    if (this instanceof ActivitySplash) {
                        if (getSession().getId() > 0) {
                            executeRequest(new RequestGetProfiles().setCancellable(true));
                        }
                    }
                    
                    else if (getSession().getId() > 0) {
                        // The operation that forced the re-login is not replayed. The user is told
                        // to repeat it, and subclasses can react through onAfterLogin.
                        getApp().toastShort("Zalogowano ponownie\nPonów ostatnią operację!");
                        ((BaseActivity) this).onAfterLogin(getSession().getId());
                    }
                }
                
                break;
                
            // choose item dialog
            case 8:
                if (resultCode == RESULT_OK) {
                    String field2 = data.getExtras().getString("pl.solnelix.gonetdroid.FIELD");
                    String dictionary = data.getExtras().getString("pl.solnelix.gonetdroid.DICTIONARY");
                    ChooseItem ci = (ChooseItem) data.getParcelableExtra("pl.solnelix.gonetdroid.CHOOSEITEM");
                    // -1 means the choice was not made on behalf of a source record.
                    int idSourceRecord = data.getIntExtra("pl.solnelix.gonetdroid.SOURCERECORDID", -1);
                    int tableIdSourceRecord = data.getIntExtra("pl.solnelix.gonetdroid.SOURCETABLEID", -1);
                    
                    onItemChoose(field2, dictionary, ci, idSourceRecord, tableIdSourceRecord);                    
                }
                
                break;
                
            // file browser
            case 9:
                if (resultCode == RESULT_OK) {
                    String path = data.getStringExtra("pl.solnelix.gonetdroid.FILEBROWSE_RETURNDIR");
                    field = data.getStringExtra("pl.solnelix.gonetdroid.FILEBROWSE_FIELD");
                    
                    // The browser can return a directory, a file, or both. Each non-empty result
                    // gets its own onSelectFileDir call, directory first. A directory is reported
                    // with size 0 and an empty file name.
                    if (!Utils.isEmpty(path)) {
                        onSelectFileDir(path, 0, "", field);
                    }
                    
                    path = data.getStringExtra("pl.solnelix.gonetdroid.FILEBROWSE_RETURNFILE");
                    
                    if (!Utils.isEmpty(path)) {
                        String filename = data.getStringExtra("pl.solnelix.gonetdroid.FILEBROWSE_RETURNFILENAME");
                        // A missing size extra reads as 0.
                        long size = data.getLongExtra("pl.solnelix.gonetdroid.FILEBROWSE_RETURNFILESIZE", 0);                        
                        onSelectFileDir(path, size, filename, field);
                    }
                }
                
                break;
                
            // print preview
            case 10:
                if (resultCode == RESULT_OK) {
                    getPrintOut(data);
                }
                
                break;
                
            // user items
            case 11:
                if (resultCode == RESULT_OK) {
                    onAfterSaveUserItem(data);
                }
                
                break;
                
            // signature
            case 12:
                if (resultCode == RESULT_OK) {
                    field = data.getStringExtra("pl.solnelix.gonetdroid.FIELD");
                    byte[] img = data.getByteArrayExtra("pl.solnelix.gonetdroid.SIGN");
                    onGetSign(img, field);
                }
                
                break;
                
            // photo from camera
            case 13:
                if (resultCode == RESULT_OK) {
                    // The camera writes to a file whose path was stored in activityVars before it
                    // was launched. The photo is read back from that stored path, not from the
                    // result intent.
                    String fileName = activityVars().getString("pl.solnelix.gonetdroid.FOTOFILE");
                    // If the camera produced no file, nothing is reported. A failure while scaling
                    // is only printed, so onGetFoto is not called.
                    if (Utils.fileExists(fileName)) {
                        try {
                            int width = activityVars().getInt("pl.solnelix.gonetdroid.WIDTH");
                            int height = activityVars().getInt("pl.solnelix.gonetdroid.HEIGHT");
                            int quality = activityVars().getInt("pl.solnelix.gonetdroid.QUALITY");
                            byte[] img = Utils.prepareBitmapFromFile(fileName, width, height, quality);
                            onGetFoto(img, activityVars().getString("pl.solnelix.gonetdroid.FOTOFIELD"), fileName, 0);
                        } catch (Exception e) {  
                            e.printStackTrace();
                        }
                    }
                }
                
                break;
                
            // photo(s) from gallery
            case 17:
                if (resultCode == RESULT_OK) {
                    try {
                        // Target size, JPEG quality and the multi flag were stored in activityVars
                        // when the picker was launched.
                        int width = activityVars().getInt("pl.solnelix.gonetdroid.WIDTH");
                        int height = activityVars().getInt("pl.solnelix.gonetdroid.HEIGHT");
                        int quality = activityVars().getInt("pl.solnelix.gonetdroid.QUALITY");
                        boolean multi = activityVars().getBoolean("pl.solnelix.gonetdroid.MULTI");
                        
                        byte[] img;
                        
                        if (multi) {
                            // The file system path column is tried first. Providers that leave it
                            // empty fall back to the display name.
                            String[] filePathColumn = { MediaStore.Images.Media.DATA,
                                                        OpenableColumns.DISPLAY_NAME 
                            };
                            
                            // A single picked image in multi mode arrives through getData(). It
                            // takes precedence and the break leaves the whole switch, so any clip
                            // data is ignored.
                            if (data.getData() != null) {
                                Uri uri = data.getData();
                                String filename = null;
                                
                                Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);                                
                                // With no cursor or no row, the file name stays null but the image
                                // is still decoded and reported.
                                if (cursor != null && cursor.moveToFirst()) {
                                    filename = cursor.getString(0);
                                    if (Utils.isEmpty(filename)) {
                                        filename = cursor.getString(1);
                                    }
        
                                    cursor.close();
                                }
                                
                                img = Utils.prepareBitmapFromStream(getContentResolver().openInputStream(uri), width, height, quality);                                
                                onGetFoto(img, activityVars().getString("pl.solnelix.gonetdroid.FOTOFIELD"), filename, 0);
                                break;
                            }
                            
                            // Several picked images arrive as ClipData. Each one is reported with
                            // its position as the index, starting at 0.
                            if (data.getClipData() != null) {
                                ClipData mClipData = data.getClipData();
                                for (int i = 0; i < mClipData.getItemCount(); i++) {

                                  ClipData.Item item = mClipData.getItemAt(i);
                                  Uri uri = item.getUri();

                                  String filename = null;
                                  
                                  Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);                                  
                                  if (cursor != null && cursor.moveToFirst()) {
                                      filename = cursor.getString(0);
                                      if (Utils.isEmpty(filename)) {
                                          filename = cursor.getString(1);
                                      }
          
                                      cursor.close();
                                  }
                                  
                                  // All items share one try block. An exception on one item stops
                                  // the loop, so the items after it are not reported.
                                  img = Utils.prepareBitmapFromStream(getContentResolver().openInputStream(uri), width, height, quality);                                
                                  onGetFoto(img, activityVars().getString("pl.solnelix.gonetdroid.FOTOFIELD"), filename, i);
                                }
                            }
                            
                            // This break leaves the switch, so the single-image code below runs
                            // only when multi is false.
                            break;
                        }
                        
                        Uri uri = data.getData();
                        // In single mode the name comes from Utils.getRealPathFromURI, not from a
                        // cursor query.
                        String fileName = Utils.getRealPathFromURI(BaseActivity.this, uri);
                        img = Utils.prepareBitmapFromStream(getContentResolver().openInputStream(uri), width, height, quality);
                        onGetFoto(img, activityVars().getString("pl.solnelix.gonetdroid.FOTOFIELD"), fileName, 0);
                    } catch (Exception e) {  
                        e.printStackTrace();
                    }
                }
                
                break;
                
            default:
                break;
        }
    }    
        
    protected void onAfterAddEditItem(boolean newRecord, String field, int newRecordId, int tableId) {
        // The follow-up menu appears only when the edit was not started to fill a field (field is
        // empty). It also respects the preference, which defaults to true when it has never been
        // set.
        if (Utils.isEmpty(field) && getPref().getBoolean("pref_other_prompt_for_action", true)) {
            // The first ChooseItem argument of each action is the value that
            // onAfterAddEditItemClick switches on for that table. Keep the two in step when adding
            // or renumbering actions.
            ChooseItems actions = new ChooseItems();
            switch (tableId) {
                // contact person
                case 24:
                    if (newRecord) {
                        actions.add(new ChooseItem(0, "Otwórz", "Wyświetl wprowadzoną osobę", 192, 0));
                        actions.add(new ChooseItem(1, "Edytuj", "Edytuj wprowadzoną osobę kontaktową", 210, 0));
                        actions.add(new ChooseItem(2, "Dodaj zadanie", "Dodaj nowe zadanie związane z tą osobą", IcoHelper.getIco(46, 0), 0));
                        actions.add(new ChooseItem(3, "Dodaj korespondencję", "Zarejestruj nową korespondencję związaną z tą osobą", IcoHelper.getIco(27, 0), 0));
                        actions.add(new ChooseItem(4, "Wyślij e-mail", "Wyślij e-mail do tej osoby", 977, 0));
                        
                        // Offers and orders are offered only with both the licence and the adding
                        // right, so action 5 may be absent.
                        if (hasLicence(14) && hasRight(Const.Rights.UPR_ZAMOWIENIA_DODAWANIE)) {
                            actions.add(new ChooseItem(5, "Dodaj ofertę/zamówienie", "Zarejestruj nową ofertę lub zamówienie związane z tą osobą", IcoHelper.getIco(52, 0), 0));
                        }
                    }
                    
                    break;
                
                // contractor
                case 25:
                    if (newRecord) {
                        // Inside ActivityItem no menu is built for a new contractor, so none is
                        // shown.
                        if (this instanceof ActivityItem) break;
                        actions.add(new ChooseItem(0, "Otwórz", "Wyświetl wprowadzonego kontrahenta", 192, 0));
                        actions.add(new ChooseItem(1, "Edytuj", "Edytuj wprowadzonego kontrahenta", 210, 0));
                        actions.add(new ChooseItem(2, "Dodaj osobę", "Dodaj nową osobę kontaktową kontrahenta", IcoHelper.getIco(24, 0), 0));
                        actions.add(new ChooseItem(3, "Dodaj zadanie", "Dodaj nowe zadanie związane z tym kontrahentem", IcoHelper.getIco(46, 0), 0));
                        actions.add(new ChooseItem(4, "Dodaj korespondencję", "Zarejestruj nową korespondencję związaną z tym kontrahentem", IcoHelper.getIco(27, 0), 0));
                        
                        if (hasLicence(14) && hasRight(Const.Rights.UPR_ZAMOWIENIA_DODAWANIE)) {
                            actions.add(new ChooseItem(5, "Dodaj ofertę/zamówienie", "Zarejestruj nową ofertę lub zamówienie związane z tym kontrahentem", IcoHelper.getIco(52, 0), 0));
                        }
                    }
                    
                    break;
                
                // correspondence
                case 27:
                    if (newRecord) {
                        actions.add(new ChooseItem(0, "Otwórz", "Wyświetl wprowadzoną korespondencję", 192, 0));
                        actions.add(new ChooseItem(1, "Edytuj", "Edytuj wprowadzoną korespondencję", 210, 0));
                        actions.add(new ChooseItem(2, "Dodaj zadanie", "Dodaj nowe zadanie związane z tą korespondencją", IcoHelper.getIco(46, 0), 0));
                    }
                    
                    break;
                    
                // offer / order
                case 52:
                    // Open and Edit are offered only for a new offer. The send, share, preview and
                    // download actions appear after both add and edit.
                    if (newRecord) {
                        actions.add(new ChooseItem(0, "Otwórz", "Wyświetl wprowadzoną ofertę", 192, 0));
                        actions.add(new ChooseItem(1, "Edytuj", "Edytuj wprowadzoną ofertę", 210, 0));
                    }
                    
                    actions.add(new ChooseItem(4, "Wyślij przez e-mail", "Wyślij e-mail z ofertą w formacie pdf", 977, 0));
                    actions.add(new ChooseItem(5, "Udostępnij", "Udostępnij ofertę w pdf przez Bluetooth etc...", 988, 0));                     
                    actions.add(new ChooseItem(6, "Podgląd wydruku", "Pobierz ofertę w pdf", 192, 0));
                    actions.add(new ChooseItem(7, "Pobierz wydruk", "Pobierz ofertę w pdf i zachowaj na urządzeniu", 226, 0));

                    break;
                    
                default:
                    break;
            }
            
            // An empty action list, for example after a view or for an unlisted table, shows no
            // dialog.
            if (actions.count() > 0) {
                // The new record id and table id are passed along so the chosen action knows which
                // record it applies to.
                chooseItem(actions, "Co chcesz zrobić dalej ?", "afteraddedititem_actions", "", -1, 71, false, newRecordId, tableId);
            }
        }
    }
    
    /**
     * Runs the follow-up action chosen after adding or editing a record. ci's id selects the
     * action within the table's own numbering.
     */
    private void onAfterAddEditItemClick(ChooseItem ci, final int newRecordId, final int tableId) {
        switch (tableId) {
            case 24:
                // getId() is narrowed to int before matching the small action ids.
                switch ((int) ci.getId()) {
                    case 0:
                        startViewActivity(tableId, newRecordId, 0);
                        break;
                        
                    case 1:
                        startEditActivity(tableId, newRecordId, 0);
                        break;
                        
                    case 2:
                        // A new contact person's contractor is not known locally, so it is fetched
                        // from the server first. The task is created only in the callback, after
                        // the response arrives.
                        RequestGetFields request = new RequestGetFields(24, newRecordId);
                        request.setCancellable(true);
                        request.add("idkontrahenta"); 
                        
                        request.setOnResponseCallback(new OnResponseCallback() {                                
                            @Override
                            public void onResponse(Response response) {
                                if (response.isOK()) {
                                    ResponseGetFields rp = (ResponseGetFields) response;
                                    // setCurrent selects which record's values the following
                                    // getValue calls read.
                                    rp.setCurrent(24, newRecordId);
                                    
                                    // A missing contractor field reads as -1 and is passed on as
                                    // is.
                                    int idkontrahenta = rp.getValueInteger("idkontrahenta", -1); 
                                    dodajZadanie("", "", idkontrahenta, newRecordId, 1);
                                    
                                } else {
                                    processResponseError(response);
                                }                                    
                            } 
                        });    
                        
                        executeRequest(request);
                        break;
                        
                    case 3:
                        RequestGetFields request2 = new RequestGetFields(24, newRecordId);
                        request2.setCancellable(true);
                        request2.add("idkontrahenta"); 
                        
                        request2.setOnResponseCallback(new OnResponseCallback() {                                
                            @Override
                            public void onResponse(Response response) {
                                if (response.isOK()) {
                                    ResponseGetFields rp = (ResponseGetFields) response;
                                    rp.setCurrent(24, newRecordId);
                                    
                                    int idkontrahenta = rp.getValueInteger("idkontrahenta", -1); 
                                    dodajKorespondencje(-1, -1, "", "", idkontrahenta, newRecordId, -1, -1, -1, 0, -1, -1, -1, 1);
                                    
                                } else {
                                    processResponseError(response);
                                }                                    
                            } 
                        });    
                        
                        executeRequest(request2);
                        break;
                        
                    // The e-mail action fetches the person's address id. If it is missing, -1 is
                    // placed in the recipient array.
                    case 4:
                        RequestGetFields request3 = new RequestGetFields(24, newRecordId);
                        request3.setCancellable(true);
                        request3.add("idadresuemail"); 
                        
                        request3.setOnResponseCallback(new OnResponseCallback() {                                
                            @Override
                            public void onResponse(Response response) {
                                if (response.isOK()) {
                                    ResponseGetFields rp = (ResponseGetFields) response;
                                    rp.setCurrent(24, newRecordId);
                                    
                                    int idadresuemail = rp.getValueInteger("idadresuemail", -1); 
                                    wyslijEmail("", "", new int[]{idadresuemail}, null, -1, 0, -1, -1, -1, -1, null, 1);
                                    
                                } else {
                                    processResponseError(response);
                                }                                    
                            } 
                        });    
                        
                        executeRequest(request3);
                        break;
                        
                    case 5:
                        RequestGetFields request4 = new RequestGetFields(24, newRecordId);
                        request4.setCancellable(true);
                        request4.add("idkontrahenta"); 
                        
                        request4.setOnResponseCallback(new OnResponseCallback() {                                
                            @Override
                            public void onResponse(Response response) {
                                if (response.isOK()) {
                                    ResponseGetFields rp = (ResponseGetFields) response;
                                    rp.setCurrent(24, newRecordId);
                                    
                                    int idkontrahenta = rp.getValueInteger("idkontrahenta", -1); 
                                    dodajZamowienie(idkontrahenta, newRecordId, -1, 1);
                                    
                                } else {
                                    processResponseError(response);
                                }                                    
                            } 
                        });    
                        
                        executeRequest(request4);
                        break;
                        
                    default:
                        break;
                }
                
                break;
            
            case 25:
               switch ((int) ci.getId()) {
                    case 0:
                        startViewActivity(tableId, newRecordId, 0);
                        break;
                        
                    case 1:
                        startEditActivity(tableId, newRecordId, 0);
                        break;
                        
                    case 2:
                        // For a contractor the new record id is the contractor id itself, so no
                        // server lookup is needed before these actions.
                        dodajKontakt("", "", newRecordId, 1);
                        break;
                        
                    case 3:
                        dodajZadanie("", "", newRecordId, -1, 1);
                        break;
                        
                    case 4:
                        dodajKorespondencje(-1, -1, "", "", newRecordId, -1, -1, -1, -1, 0, -1, -1, -1, 1);
                        break;
                        
                    case 5:
                        dodajZamowienie(newRecordId, -1, -1, 1);
                        break;
                        
                    default:
                        break;
                }
                
                break;
                
            case 27:
               switch ((int) ci.getId()) {
                    case 0:
                        startViewActivity(tableId, newRecordId, 0);
                        break;
                        
                    case 1:
                        startEditActivity(tableId, newRecordId, 0);
                        break;
                        
                    case 2:
                        // A task linked to correspondence takes both the contractor and the
                        // addressee from the saved correspondence. Either one reads as -1 if
                        // missing.
                        RequestGetFields request = new RequestGetFields(27, newRecordId);
                        request.setCancellable(true);
                        request.add("idkontrahenta");
                        request.add("idadresata"); 
                                                
                        request.setOnResponseCallback(new OnResponseCallback() {                                
                            @Override
                            public void onResponse(Response response) {
                                if (response.isOK()) {
                                    ResponseGetFields rp = (ResponseGetFields) response;
                                    rp.setCurrent(27, newRecordId);
                                    
                                    int idkontrahenta = rp.getValueInteger("idkontrahenta", -1);
                                    int idadresata = rp.getValueInteger("idadresata", -1); 
                                    dodajZadanie("", "", idkontrahenta, idadresata, newRecordId, -1, 1);
                                    
                                } else {
                                    processResponseError(response);
                                }                                    
                            } 
                        });    
                        
                        executeRequest(request);
                        
                        break;
                        
                    default:
                        break;
                }
                
               break;
                       
            case 52:
               switch ((int) ci.getId()) {
                    case 0:
                        startViewActivity(tableId, newRecordId, 0);
                        break;
                        
                    case 1:
                        startEditActivity(tableId, newRecordId, 0);
                        break;
        
                    case 4:
                        // E-mailing an offer needs the recipient address id and the document
                        // number string, so both are fetched before wyslijWydrukObiektu runs.
                        RequestGetFields request2 = new RequestGetFields(52, newRecordId);
                        request2.setCancellable(true);
                        request2.add("idadresuemail");
                        request2.add("numerstr"); 
                                                
                        request2.setOnResponseCallback(new OnResponseCallback() {                                
                            @Override
                            public void onResponse(Response response) {
                                if (response.isOK()) {
                                    ResponseGetFields rp = (ResponseGetFields) response;
                                    rp.setCurrent(52, newRecordId);
                                    
                                    String numerStr = rp.getValueString("numerstr");
                                    int idadresuemail = rp.getValueInteger("idadresuemail", -1); 
                                    wyslijWydrukObiektu(newRecordId, tableId, idadresuemail, numerStr);
                                    
                                } else {
                                    processResponseError(response);
                                }                                    
                            } 
                        });    
                        
                        executeRequest(request2);
                        break;
                        
                    case 5:
                        // Actions 5, 6 and 7 differ only in the third argument passed to
                        // pobierzWydrukObiektu. Keep each pairing unchanged.
                        pobierzWydrukObiektu(newRecordId, tableId, 20);
                        break;
                        
                    case 6:
                        pobierzWydrukObiektu(newRecordId, tableId, 16);
                        break;
                        
                    case 7:
                        pobierzWydrukObiektu(newRecordId, tableId, 17);
                        break;
                        
                    default:
                        break;
                }
               
               break;
               
            default:
                break;
        }
    }
    
    /**
     * Does nothing here; subclasses override it to receive photos. index is the position within a
     * multiple gallery selection and 0 for a single photo.
     */
    protected void onGetFoto(byte[] foto, String field, String fileName, int index) {}
        
    /**
     * Does nothing here; subclasses override it to receive the signature bytes for the given
     * field.
     */
    protected void onGetSign(byte[] im, String field) {}
    
    /**
     * Overload that passes null as the fourth argument of the full selectFile.
     */
    protected void selectFile(String startDir, String ext, boolean readableOnly) {
        selectFile(startDir, ext, readableOnly, null);
    }
    
}
