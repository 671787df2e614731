/*
 * Shows and edits one record whose fields are metadata items held by an ActivityItemController.
 * Every value getter here delegates to that controller and its metadata item list. Photo,
 * signature and date fields get action menus through executeDialog with ParcelableOnClickListener
 * callbacks. The results come back through the onGetFoto, onGetSign and onSelectFileDir overrides,
 * which write bytes or captions into fields and then call afterChoose. A static getClass maps a
 * numeric table id to the activity subclass that shows it. When the window first gains focus, the
 * activity may show the soft keyboard on the first editable text field, and it adds the record to
 * the recent list once.
 */
package pl.solnelix.gonetdroid.ui.base;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import java.util.ArrayList;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.interfaces.DBParent;
import pl.solnelix.gonetdroid.interfaces.OnGetItemAsObject;
import pl.solnelix.gonetdroid.ui.ActivityFotoView;
import pl.solnelix.gonetdroid.ui.IcoHelper;
import pl.solnelix.gonetdroid.ui.system.ActivityAdresEmail;
import pl.solnelix.gonetdroid.ui.system.ActivityDokument;
import pl.solnelix.gonetdroid.ui.system.ActivityEtap;
import pl.solnelix.gonetdroid.ui.system.ActivityFaktura;
import pl.solnelix.gonetdroid.ui.system.ActivityFakturaPozycja;
import pl.solnelix.gonetdroid.ui.system.ActivityInstalacja;
import pl.solnelix.gonetdroid.ui.system.ActivityKSeFDokument;
import pl.solnelix.gonetdroid.ui.system.ActivityKontakt;
import pl.solnelix.gonetdroid.ui.system.ActivityKontaktProjektu;
import pl.solnelix.gonetdroid.ui.system.ActivityKontrahent;
import pl.solnelix.gonetdroid.ui.system.ActivityKontrahentInstalacji;
import pl.solnelix.gonetdroid.ui.system.ActivityKontrahentProjektu;
import pl.solnelix.gonetdroid.ui.system.ActivityKorespondencja;
import pl.solnelix.gonetdroid.ui.system.ActivityKursWaluty;
import pl.solnelix.gonetdroid.ui.system.ActivityMail;
import pl.solnelix.gonetdroid.ui.system.ActivityMiejsceInstalacji;
import pl.solnelix.gonetdroid.ui.system.ActivityNotatka;
import pl.solnelix.gonetdroid.ui.system.ActivityOperatorProjektu;
import pl.solnelix.gonetdroid.ui.system.ActivityPlan;
import pl.solnelix.gonetdroid.ui.system.ActivityPocztaKonf;
import pl.solnelix.gonetdroid.ui.system.ActivityProjekt;
import pl.solnelix.gonetdroid.ui.system.ActivityPrzeglad;
import pl.solnelix.gonetdroid.ui.system.ActivityRezerwacja;
import pl.solnelix.gonetdroid.ui.system.ActivityRezerwacjaPozycja;
import pl.solnelix.gonetdroid.ui.system.ActivitySlownik;
import pl.solnelix.gonetdroid.ui.system.ActivityTowar;
import pl.solnelix.gonetdroid.ui.system.ActivityTowarKontrahenta;
import pl.solnelix.gonetdroid.ui.system.ActivityTowarPowiazany;
import pl.solnelix.gonetdroid.ui.system.ActivityTowarProjektu;
import pl.solnelix.gonetdroid.ui.system.ActivityUrzadzenie;
import pl.solnelix.gonetdroid.ui.system.ActivityWaluta;
import pl.solnelix.gonetdroid.ui.system.ActivityWiadomosc;
import pl.solnelix.gonetdroid.ui.system.ActivityZadaniaPrace;
import pl.solnelix.gonetdroid.ui.system.ActivityZadaniaTowary;
import pl.solnelix.gonetdroid.ui.system.ActivityZadanie;
import pl.solnelix.gonetdroid.ui.system.ActivityZalacznik;
import pl.solnelix.gonetdroid.ui.system.ActivityZamowienie;
import pl.solnelix.gonetdroid.ui.system.ActivityZamowieniePozycja;
import pl.solnelix.gonetdroid.ui.system.ActivityZasob;

/**
 * itemController must be set before any getter, the focus handler or checkFields runs, because all
 * of them dereference it without a null check.
 */
public class ActivityItem extends BaseBoundedActivity implements DBParent,OnGetItemAsObject{

    /**
     * Supplies values, display strings, record and table ids, mode, lock ids and the metadata item
     * list. It is public, so code outside the class can also read or replace it.
     */
    public ActivityItemController itemController;
    /**
     * Set once the record has been added to the recent list, so later focus gains do not add it
     * again.
     */
    private boolean recentAdded = false;
    /**
     * Makes the keyboard request check run only on the first window focus gain of this instance.
     */
    private boolean keyboardChecked = false;
    /**
     * Static, so a request made with requestKeyboardOnNextForm is shared by all instances and is
     * consumed by the first matching one. A value of 0 means no request is pending.
     */
    private static long keyboardRequestTime = 0;

    /**
     * Read-only photo fields get three actions, or none when empty, in which case no dialog opens
     * at all. Editable fields get nine. The read-only list is a prefix of the full list, so the
     * same option indices work for both.
     */
    private void doOptionsFoto(final MetadataItem item,boolean readOnly) {
        String[] items = null;
        if (readOnly){
            if (item.isEmpty() == false){
                items = new String[]{"Powiększ","Zapisz","Szczegóły"};
            }
        }
        else {
            items = new String[]{"Powiększ","Zapisz","Szczegóły","Z galerii","Wczytaj z pliku","Z aparatu","Wczyść","Obróć w prawo", "Obróć w lewo"};
        }
        if (items!=null) {
            executeDialog(12,getDialogInputChooseArgs("Wybierz akcję", items, -1, new ParcelableOnClickListener() {
                @Override
                public void onSetValue(DialogInterface dialog,Object value,int option) {
                    // Option 0 is handled on its own, and the rest are shifted down by one for the
                    // switch, so option 3 reaches case 2.
                    if(option==0){
                        if (item.isEmpty()){
                            getApp().toastShort("Brak zdjęcia");
                        }
                        else {
                            ActivityFotoView.show(ActivityItem.this, item.getValue().asBlob(), item.getCaption());
                        }
                    }
                    else {
                        switch (option-1){
                            case 0:
                                if (item.isEmpty()){
                                    getApp().toastShort("Brak danych do zapisania");
                                }
                                else {
                                    // Asks for a file name, defaulting to foto.jpg. The blob is
                                    // written only when the name is non-empty and external storage
                                    // is mounted. A toast then shows the path and the size read
                                    // back from the written file.
                                    executeDialog(10,getDialogInputTextArgs("Podaj nazwę", "foto.jpg", 1, 0, new ParcelableOnClickListener() {
                                        @Override
                                        public void onSetValue(DialogInterface dialog, Object value, int button) {
                                            if (Utils.isEmpty((String)value)==false){
                                                String fileName = getExternalFilesDir()+(String)value;
                                                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
                                                    if (Utils.saveToFile(fileName,item.getValue().asBlob(),true)){
                                                        getApp().toastShort("Zapisano do \""+fileName+"\" plik o rozmiarze "+Utils.formatSize(Utils.fileSize(fileName)));
                                                    }
                                                }
                                            }
                                        }
                                    }));
                                }
                                break;
                            case 1:
                                if (item.isEmpty()){
                                    getApp().toastShort("Brak danych");
                                }
                                else {
                                    // Only the bitmap header data from Utils.getInfoFromBitmap is
                                    // used here, for width and height. The byte size comes from
                                    // the Value itself.
                                    BitmapFactory.Options options = Utils.getInfoFromBitmap(item.getValue().asBlob());
                                    String info = "Rozmiar: "+Utils.formatSize(item.getValue().size(item));
                                    info = info+"\nRozdzielczość: "+options.outWidth+"x"+options.outHeight + " px";
                                    executeDialog(1,getDialogAlertArgs(info));
                                }
                                break;
                            // Gallery import reads the field's foto extras for width, height and
                            // quality, falling back to 1536, 1536 and 85.
                            case 2:
                                //pobierz z galerii
                                getFromGallery(
                                        item.getKey(),
                                        item.getExtraIntValue("foto", "width", 1536),
                                        item.getExtraIntValue("foto", "height", 1536),
                                        item.getExtraIntValue("foto", "quality", 85),
                                        false);
                                break;
                            // The picked jpg file comes back through onSelectFileDir with this
                            // field's key.
                            case 3:
                                //wskaż plik
                                selectFile("", "jpg", true, item.getKey());
                                break;
                            case 4:
                                //z aparatu
                                doChooseValueFoto(item);
                                break;
                            // Clearing stores a null Value of the field's own type through
                            // doSetValue, the same pattern the sign and date menus use.
                            case 5:
                                //wyczyść
                                doSetValue(item, Value.getValue(null, item.getType()));
                                break;
                            // Rotation re-encodes the stored blob turned by 90 degrees, or −90 in
                            // the next case, using the field's foto quality extra (default 85).
                            // Empty fields only get a toast.
                            case 6:
                                //obróc w prawo
                                if (item.isEmpty()){
                                    getApp().toastShort("Brak danych do obrotu");
                                }
                                else {
                                    doSetValue(item,Value.getValue(Utils.rotateBitmap(item.getValue().asBlob(), 90, item.getExtraIntValue("foto", "quality", 85)),item.getType()));
                                }
                                break;
                            case 7:
                                //obróc w lewo
                                if (item.isEmpty()){
                                    getApp().toastShort("Brak danych do obrotu");
                                }
                                else {
                                    doSetValue(item,Value.getValue(Utils.rotateBitmap(item.getValue().asBlob(), -90, item.getExtraIntValue("foto", "quality", 85)),item.getType()));
                                }
                                break;
                        }
                    }
                }
            }));
        }
    }

    /**
     * Signature fields offer clear and enter only when editable. Read-only signature fields open
     * no dialog.
     */
    private void doOptionsSign(final MetadataItem item,boolean readOnly) {
        String[] items = null;
        if (readOnly==false){
            items = new String[]{"Wczyść","Wprowadź"};
        }
        if (items!=null) {
            executeDialog(12,getDialogInputChooseArgs("Wybierz akcję", items, -1, new ParcelableOnClickListener() {
                @Override
                public void onSetValue(DialogInterface dialog,Object value,int option) {
                    switch (option){
                        case 0:
                            doSetValue(item, Value.getValue(null, item.getType()));
                            break;
                        // doChooseValueSign starts the input. In this class, signature bytes are
                        // written only in onGetSign.
                        case 1:
                            doChooseValueSign(item);
                            break;
                    }
                }
            }));
        }
    }

    /**
     * Stores the returned signature bytes only when the key names an existing field of subtype 13,
     * then calls afterChoose. Other keys are left to the base class call above.
     */
    @Override
    protected void onGetSign(byte[] value,String key) {
        super.onGetSign(value, key);
        MetadataItem item = getItem(key);
        if (item!=null && item.getSubType()==13){
            setValueBytes(key, value);
            afterChoose();
        }
    }


    /**
     * Subtype 14 fields store the photo bytes directly. Subtype 21 fields need a companion
     * key+"_data" field of subtype 22: the field gets a caption of file name and size, and the
     * companion gets the bytes. The two subtype checks are independent of each other.
     */
    @Override
    protected void onGetFoto(byte[] value,String key,String fileName,int source) {
        super.onGetFoto(value, key, fileName, source);
        MetadataItem item = getItem(key);
        MetadataItem item_data = getItem(key+"_data");
        if (item!=null) {
            if (item.getSubType() == 14){
                setValueBytes(key, value);
            }
            if (item.getSubType() == 21 && item_data != null && item_data.getSubType() == 22) {
                // The limit is 35 MiB (36700160 bytes) unless the file/maxSize extra is positive
                // and smaller. For example, an extra of 10485760 gives 10 MiB, while 52428800
                // keeps 35 MiB.
                int maxSize = 35*1024*1024;
                if (item.getExtraIntValue("file","maxSize",0) > 0 && maxSize > item.getExtraIntValue("file","maxSize",0)) {
                    maxSize = item.getExtraIntValue("file","maxSize",0);
                }
                if (value.length > maxSize) {
                    getApp().toastLong("Zdjęcie jest zbyt duże (" + Utils.formatSize(value.length) + "). Maksymalny rozmiar to " + Utils.formatSize(maxSize));
                } else {
                    // Grouping applies only for a source above 0 and a positive file/group extra.
                    // Otherwise the photo always goes to the requested key.
                    if (source > 0 && item.getExtraIntValue("file","group",0) > 0) {
                        // group fields
                        int group = item.getExtraIntValue("file","group",0);
                        String oldKey = key;
                        // Scans fields in metadata order and picks the first one of subtype 21 in
                        // the same group that has a _data companion and is still empty.
                        for (int i=0; i<itemController.getMetadataItems().getItems().size(); i++) {
                            MetadataItem newItem = (MetadataItem) itemController.getMetadataItems().getItems().get(i);
                            MetadataItem newItem_data = getItem(newItem.getKey()+"_data");
                            if (newItem.isSubType(21) && newItem.getExtraIntValue("file","group",0)==group && newItem_data != null && newItem.isEmpty()) {
                                key = newItem.getKey();
                                break;
                            }
                        }
                        // If the scan found nothing, or found the requested field itself, key is
                        // unchanged. The photo is then dropped, with a toast naming the number of
                        // fields in the group.
                        if (oldKey.equalsIgnoreCase(key) == true) {
                            getApp().toastLong("Brak miejsca na kolejne zdjęcia (maksymalna ilość zdjęć: " + getExtraFileGroupCount(group) + ")");
                            return;
                        }
                    }
                    // The caption goes to the chosen field and the bytes to its _data companion.
                    // With grouping, this may be a different field from the one the photo was
                    // requested for.
                    setValueString(key, Utils.extractFileName(fileName) + " (" + Utils.formatSize(value.length) + ")");
                    setValueBytes(key + "_data", value);
                    afterChoose();
                }
            }
        }
    }

    /**
     * Counts every metadata item whose file/group extra equals group, whatever its subtype. Items
     * without the extra count as group 0.
     */
    protected int getExtraFileGroupCount(int group) {
        int i;
        int count = 0;
        for (i=0; i<itemController.getMetadataItems().getItems().size(); i++) {
            if (((MetadataItem)itemController.getMetadataItems().getItems().get(i)).getExtraIntValue("file","group",0)==group) {
                count++;
            }
        }
        return count;
    }

    /**
     * Keys that are not fields are ignored. Subtype 14 files over 5 MiB (5242880 bytes) are
     * refused. Subtype 21 files use the same 35 MiB cap, lowered by a smaller positive
     * file/maxSize extra, and are compared as long so very large sizes still compare correctly.
     */
    @Override
    protected void onSelectFileDir(String path,long size,String fileName,String key) {
        super.onSelectFileDir(path, size, fileName, key);
        if (fieldExists(key)) {
            MetadataItem item = getItem(key);
            MetadataItem item_data = getItem(key+"_data");
            if (item.getSubType()==14 && size > (5*1024*1024)){
                getApp().toastLong("Wybrany plik jest zbyt duży (" + Utils.formatSize(size) + "). Maksymalny rozmiar zdjęcia to " + Utils.formatSize((5*1024*1024)));
            }
            else {
                if (item.getSubType()==21) {
                    int maxSize = 35*1024*1024;
                    if (item.getExtraIntValue("file","maxSize",0) > 0 && maxSize > item.getExtraIntValue("file","maxSize",0)) {
                        maxSize = item.getExtraIntValue("file","maxSize",0);
                    }
                    if (size > (long)maxSize) {
                        getApp().toastLong("Wybrany plik jest zbyt duży (" + Utils.formatSize(size) + "). Maksymalny rozmiar to " + Utils.formatSize(maxSize));
                        return;
                    }
                }
                // Type 9 fields take the whole file content, subtype 21 fields take an upper-cased
                // name plus size caption, and a subtype 22 _data companion also gets the content.
                // These checks are independent, so one selection may fill several fields, and the
                // file is read once for each.
                if (item.getType()==9){
                    setValueBytes(key,Utils.readFileAsBytes(path));
                }
                if (item.getSubType()==21) {
                    setValueString(key, fileName.toUpperCase(Utils.getLocale()) + " (" + Utils.formatSize(size) + ")");
                }
                if (item_data!=null && item_data.getSubType()==22){
                    setValueBytes(key+"_data",Utils.readFileAsBytes(path));
                }
                // Runs after any accepted selection, even when none of the checks above matched.
                afterChoose();
            }
        }
    }

    /**
     * Offers only a clear action, and only for editable, optional fields that currently hold a
     * value. In every other case no dialog opens.
     */
    private void doOptionsDateTime(final MetadataItem item,boolean readOnly){
        String[] items = null;
        if (readOnly==false){
            if (item.getRequired()==false && isEmpty(item.getKey())==false){
                items = new String[]{"Wyczyść"};
            }
        }
        if (items!=null) {
            executeDialog(12,getDialogInputChooseArgs("Wybierz akcję", items, -1, new ParcelableOnClickListener() {
                @Override
                public void onSetValue(DialogInterface dialog,Object value,int option) {
                    switch (option){
                        case 0:
                            doSetValue(item, Value.getValue(null, item.getType()));
                            break;
                    }
                }
            }));
        }
    }

    /**
     * All value access goes through itemController. The typed getters below only convert the Value
     * it returns.
     */
    @Override
    public Value getValue(String fieldName){
        return itemController.getValue(fieldName);
    }
    
    /**
     * Returns -1 for a field that is absent from the metadata. The other typed getters make no
     * such check and pass the name straight to the controller.
     */
    public int getValueInteger(String fieldName){
        return fieldExists(fieldName) ? getValue(fieldName).asInteger() : -1;
    }

    public String getValueString(String fieldName){
        return getValue(fieldName).asString();
    }

    public ArrayList<String> getValueStringArray(String fieldName) {
        return getValue(fieldName).asStringArray();
    }

    public ArrayList<Integer> getValueIntegerArray(String fieldName) {
        return getValue(fieldName).asIntegerArray();
    }

    public byte[] getValueBlob(String fieldName){
        return getValue(fieldName).asBlob();
    }

    public boolean getValueBoolean(String fieldName){
        return getValue(fieldName).asBoolean();
    }

    public long getValueLong(String fieldName){
        return getValue(fieldName).asLong();
    }

    public double getValueDouble(String fieldName){
        return getValue(fieldName).asDouble();
    }

    /**
     * A missing field counts as empty, so callers need no fieldExists check first.
     */
    public boolean isEmpty(String fieldName){
        return fieldExists(fieldName)==false || getItem(fieldName).isEmpty();
    }

    /**
     * A missing field counts as not visible.
     */
    public boolean isVisible(String fieldName){
        return fieldExists(fieldName) && getItem(fieldName).getVisible();
    }

    public boolean fieldExists(String fieldName){
        return itemController.getMetadataItems().fieldExists(fieldName);
    }

    /**
     * Formats the controller's current value for this field using the controller's own display
     * logic.
     */
    public String getDisplayValue(String fieldName){
        return itemController.getDisplayValue(fieldName, itemController.getValue(fieldName));
    }

    public int getRecordId(){
        return itemController.getRecordId();
    }

    public int getTableId(){
        return itemController.getTableId();
    }

    public int[] getLockIds(){
        return itemController.getLockIds();
    }

    /**
     * Maps a table id to the activity subclass that shows its records. Unlisted ids, such as 2,
     * fall back to ActivityItem itself. This static method overloads the inherited no-argument
     * getClass, which still returns the runtime class.
     */
    public static Class getClass(int tableId){
        Class activityClass = ActivityItem.class;
        switch (tableId){
            case 1: activityClass = ActivityDokument.class;
                break;
            case 3: activityClass = ActivityFakturaPozycja.class;
                break;
            case 4: activityClass = ActivityFaktura.class;
                break;
            case 11: activityClass = ActivityKontaktProjektu.class;
                break;
            case 13: activityClass = ActivityKontrahentProjektu.class;
                break;
            case 21: activityClass = ActivityProjekt.class;
                break;
            case 22: activityClass = ActivityEtap.class;
                break;
            case 24: activityClass = ActivityKontakt.class;
                break;
            case 25: activityClass = ActivityKontrahent.class;
                break;
            case 27: activityClass = ActivityKorespondencja.class;
                break;
            case 31: activityClass = ActivityNotatka.class;
                break;
            case 34: activityClass = ActivityMail.class;
                break;
            case 41: activityClass = ActivitySlownik.class;
                break;
            case 42: activityClass = ActivityTowar.class;
                break;
            case 45: activityClass = ActivityWiadomosc.class;
                break;
            case 46: activityClass = ActivityZadanie.class;
                break;
            case 48: activityClass = ActivityZalacznik.class;
                break;
            case 51: activityClass = ActivityZamowieniePozycja.class;
                break;
            case 52: activityClass = ActivityZamowienie.class;
                break;
            case 57: activityClass = ActivityZasob.class;
                break;
            case 58: activityClass = ActivityRezerwacja.class;
                break;
                case 60: activityClass = ActivityUrzadzenie.class;
                break;
                case 61: activityClass = ActivityInstalacja.class;
                break;
                case 63: activityClass = ActivityPrzeglad.class;
                break;
                case 64: activityClass = ActivityKontrahentInstalacji.class;
                break;
                case 65: activityClass = ActivityMiejsceInstalacji.class;
                break;
                case 66: activityClass = ActivityOperatorProjektu.class;
                break;
                case 69: activityClass = ActivityPocztaKonf.class;
                break;
                case 78: activityClass = ActivityRezerwacjaPozycja.class;
                break;
                case 86: activityClass = ActivityWaluta.class;
                break;
                case 88: activityClass = ActivityKursWaluty.class;
                break;
                case 94: activityClass = ActivityAdresEmail.class;
                break;
                case 96: activityClass = ActivityTowarProjektu.class;
                break;
                case 98: activityClass = ActivityTowarPowiazany.class;
                break;
                case 100: activityClass = ActivityTowarKontrahenta.class;
                break;
                case 110: activityClass = ActivityPlan.class;
                break;
                case 118: activityClass = ActivityZadaniaPrace.class;
                    break;
                case 119: activityClass = ActivityZadaniaTowary.class;
                    break;
                    case 127: activityClass = ActivityKSeFDokument.class;
                        break;
        }
        return activityClass;
    }

    /**
     * Empty hook for subclasses; the default does nothing.
     */
    protected void onGetMetadataItems(){

    }

    /**
     * Checks that every named field exists in the metadata, and a null or empty array passes.
     * Missing names are joined with trailing spaces: for {"a","b"} with only a present, the result
     * is "b ". This text is shown in an alert whose button finishes the activity, and false is
     * returned.
     */
    protected boolean checkFields(String[] fields) {
        boolean result;
        String missingFields = "";
        int i;
        if (fields != null && fields.length !=0) {
            result = true;
            for (i=0; i<fields.length; i++) {
                if (itemController.getMetadataItems().getItemByName(fields[i])==null) missingFields = missingFields + fields[i] + " ";
            }
            if (Utils.isEmpty(missingFields)==false) {
                executeDialog(3, getDialogAlertArgs("Brak oczekiwanych pól wymaganych!",missingFields,new ParcelableOnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                }));
                result = false;
            }
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * Default initial page index of 0; subclasses may return another.
     */
    protected int onGetInitialPageIndex() {
        return 0;
    }

    /**
     * Only mode 2 allows opening in a new window.
     */
    @Override
    protected boolean canOpenInNewWindow(){
        return itemController.getMode()==2;
    }

    /**
     * Stores the current time. The next ActivityItem whose window gains focus within 10 seconds,
     * in mode 0, shows the keyboard and clears the request.
     */
    public static void requestKeyboardOnNextForm(){
        keyboardRequestTime=System.currentTimeMillis();
    }

    /**
     * Uses the focused view if it is an EditText, otherwise the first usable one found in the
     * window's view tree. showSoftInput with SHOW_IMPLICIT is posted to run 200 ms after the focus
     * request.
     */
    private void showKeyboardIfRequested(){
        if (keyboardChecked==false) {
            keyboardChecked=true;
            // A request older than 10000 ms, or a form in a mode other than 0, is ignored for this
            // instance through keyboardChecked. Only a matching form resets the static time, so
            // the request stays pending for other forms.
            if (keyboardRequestTime!=0 && (System.currentTimeMillis()-keyboardRequestTime) <= 10000 && itemController.getMode()==0) {
                keyboardRequestTime=0;
                View view=getCurrentFocus();
                if (view instanceof EditText == false){
                    view = findFirstEditText(getWindow().getDecorView());
                }
                if (view!=null){
                    final EditText edit = (EditText) view;
                    edit.requestFocus();
                    // Places the cursor at the start of the text.
                    edit.setSelection(0);
                    edit.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            if (keyboard != null){
                                keyboard.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                    }, 200);
                }

            }
        }

    }

    /**
     * Depth-first pre-order search in which a view qualifies only if it is visible, shown, enabled
     * and focusable. A group that is not visible hides its whole subtree. The first match in child
     * order is returned, or null when there is none.
     */
    private static EditText findFirstEditText(View view){
        EditText e = null;
        if (view!=null && view.getVisibility()==View.VISIBLE && view.isShown()) {
            if (view instanceof EditText && view.isEnabled() && ((EditText)view).isFocusable()) {
                e = (EditText)view;
            }
            else {
                if (view instanceof ViewGroup) {
                    final ViewGroup g = (ViewGroup) view;
                    for (int i = 0; i < g.getChildCount(); i++) {
                        e = findFirstEditText(g.getChildAt(i));
                        if (e != null) {
                            return e;
                        }
                    }
                }
            }
        }
        return e;
    }

    /**
     * Both steps need window focus. The record goes into the recent list once, and only for an id
     * above 0 and a mode other than 0.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);

        //wyświetlenie klawiatury
        if (hasFocus){
            showKeyboardIfRequested();
        }
        //dodanie do ostatnich
        if (hasFocus && recentAdded == false && getRecordId() > 0 && itemController.getMode()!=0) {
            recentAdded = true;
            addRecent(getRecordId());
        }
    }

    /**
     * Default returns false; subclasses may override.
     */
    protected boolean hideEmptyReadOnly(){
        return false;
    }

    /**
     * Default returns false for every item; subclasses may override per item.
     */
    protected boolean hideCaption(MetadataItem item){
        return false;
    }

    /**
     * Default returns false for every item; subclasses may override per item.
     */
    protected boolean boxedInPreview(MetadataItem item){
        return false;
    }

    /**
     * Adds nothing unless the record id is positive and getRecentName returns a non-empty name.
     * The icon comes from IcoHelper for this table, with argument 2.
     */
    private void addRecent(int recordId){
        if (recordId > 0) {
            String name = getRecentName();
            if (Utils.isEmpty(name)==false) {
                addRecentItem(getTableId(), recordId, name, getRecentDetails(), IcoHelper.getIco(getTableId(),2));
            }
        }
    }
}
