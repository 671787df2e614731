/*
 * Builds an item screen from column metadata: it sizes each DBControl, makes caption views and
 * controls for each column, and shows the per-field action menus. Everything reads metadata and
 * registers views through the shared itemController, so that field must be set before any of these
 * methods run. getControlWidth turns a column's size or type into a width in characters, lets a
 * subclass adjust it through onGetDBControlWidth, and converts the result to pixels. The
 * doOptions* menus open a choice dialog with executeDialog. Their callbacks write results back
 * through doSetValue or setValueEmpty, or start file, gallery, camera or scanner flows that finish
 * asynchronously.
 */
package pl.solnelix.gonetdroid.ui.base;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.interfaces.DBControl;
import pl.solnelix.gonetdroid.interfaces.DBParent;
import pl.solnelix.gonetdroid.interfaces.OnAfterFileSave;
import pl.solnelix.gonetdroid.interfaces.OnGetItemAsObject;
import pl.solnelix.gonetdroid.scanner.ScannerFields;
import pl.solnelix.gonetdroid.scanner.ScannerLauncher;
import pl.solnelix.gonetdroid.ui.IcoHelper;
import pl.solnelix.gonetdroid.views.DBControlFactory;
import pl.solnelix.gonetdroid.views.DBEditTextDialog;

public class ActivityItem extends BaseBoundedActivity implements DBParent, OnGetItemAsObject {
    /**
     * Holds the metadata, the mode and the registry of caption and data controls that every method
     * here reads or writes; it is dereferenced without a null check.
     */
    public ActivityItemController itemController;

    /**
     * Hook a subclass can override per column key; this class returns true for every key.
     */
    protected boolean getShowLockIco(String key) {
        return true;
    }

    /** Szerokość kontrolki DBControl
     * @param  c Kontrolka DBControl
     * @return   Szerokość w pikselach; wartości -1 i -2 zwracane są bez przeliczania
     */
    @Override
    public int getControlWidth(DBControl c) {
        // Starts at -1, so any size or type not matched below returns -1 unchanged.
        int width = -1;
        MetadataItem item = itemController.getMetadataItems().getItemByName(c.getKey());
        // Upper bound in pixels is the screen width minus the element padding on both sides, e.g.
        // 1080 - 2*16 = 1048 px.
        int maxWidthPX = Utils.getScreenWidth() - getResources().getDimensionPixelSize(R.dimen.activity_item_element_padding) * 2;
        // A size of -1 or -2 is kept as is, and a positive size is a width in characters. A size
        // of 0 makes the width depend on the column type.
        switch (item.getSize()) {
            case -1:
                break;
            case -2: {
                width = -2;
                break;
            }
            case 0: {
                switch (item.getType()) {
                    case 1:
                    case 11: {
                        if (item.getMaxLen() > 0) {
                            // For types 1 and 11 one character of width is allowed per five
                            // characters of maximum length, e.g. maxLen 100 gives 20; a maxLen of
                            // 0 or less keeps -1.
                            width = item.getMaxLen() / 5;
                        }
                        break;
                    }
                    case 2: {
                        // A type-2 column with a blank dictionary gets a width from its subtype, a
                        // "DBSL" dictionary gets 20, and any other dictionary keeps -1.
                        if (Utils.isEmpty(item.getDictionary().trim())) {
                            switch (item.getSubType()) {
                                case 1:
                                    width = 6;
                                    break;
                                case 6:
                                    width = 8;
                                    break;
                                case 10:
                                    width = 10;
                                    break;
                                default:
                                    width = 6;
                                    break;
                            }
                        } else if (item.getDictionary().startsWith("DBSL")) {
                            width = 20;
                        } else {
                            item.getTableId();
                            width = -1;
                        }
                        break;
                    }
                    case 3: {
                        width = 4;
                        break;
                    }
                    case 6:
                    case 7: {
                        width = 8;
                        break;
                    }
                    case 8: {
                        width = 11;
                        break;
                    }
                }
                break;
            }
            default: {
                width = item.getSize();
                break;
            }
        }

        // Non-negative widths get a floor of 6 characters, e.g. maxLen 20 gives 4, which becomes
        // 6.
        if (width >= 0 && width < 6)
            width = 6;
        if (width >= 0 && item.isType(3))
            width = Math.max(width, 8);
        // Type 2 with subtype 1 is raised to at least 14 characters, so the 6 chosen above ends as
        // 14.
        if (width >= 0 && item.isType(2) && item.getSubType() == 1)
            width = Math.max(width, 14);
        // The subtype hook sees the width after the floors and may return a negative value to skip
        // the conversion below.
        width = onGetDBControlWidth(item, width);

        // 14 dp per character, capped at the available width; e.g. 14 characters give 196 dp,
        // which is converted to pixels and then limited to maxWidthPX.
        if (width >= 0)
            width = Math.min(maxWidthPX, Utils.dpToPx(Math.round(14 * width)));

        return width;
    }

    /** Hook do skalowania kontrolki DBControl
     * @param  item     Kolumna z metadanych
     * @param  defWidth Szerokość w znakach (14dp na znak)
     * @return          Szerokość w znakach; wartość ujemna nie jest przeliczana
     */
    @SuppressWarnings("unused")
    protected int onGetDBControlWidth(MetadataItem item, int defWidth) {
        // Returns the computed width unchanged; subclasses override this to rescale particular
        // columns.
        return defWidth;
    }

    /** Hook do ikony
     * @param  item       Kolumna z metadanych
     * @param  defaultIco Domyślna ikona
     * @return            Id ikony
     */
    @SuppressWarnings("unused")
    protected int onGetIco(MetadataItem item, int defaultIco) {
        // Columns of type 0 always get icon id 42 whatever default is passed; a null item or any
        // other type keeps the default.
        if(item != null && item.isType(0))
            return 42;
        else
            return defaultIco;
    }

    /** Tworzenie etykiety
     * @param  item Kolumna z metadanych
     * @return      Widok przedstawiający etykietę
     */
    protected View onGetCaption(final MetadataItem item, Context context) {
        // The caption style is applied in layers: first the base colour and small size, then a
        // larger bold style for type 0, and finally the non-classic theme, which overrides colour
        // and size in sp.
        final TextView result = new TextView(context);
        result.setText(item.getCaption());
        // Required columns are shown in bold.
        if (item.getRequired())
            result.setTypeface(null, Typeface.BOLD);
        if(item.getReadOnly()&&itemController.getMode()!=2) {
            result.setTextColor(getColor(R.color.blue));
        } else {
            result.setTextColor(getColor(R.color.blue));
        }
        result.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_small));
        result.setSingleLine(false);
        // Type-0 captions get medium size and bold text; in the non-classic theme the block below
        // replaces the size and colour again.
        if (item.isType(0)) {
            result.setTextColor(getColor(R.color.blue));
            result.setTypeface(null, Typeface.BOLD);
            result.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_medium));
        }
        if (!IcoHelper.isClassic()) {
            if(item.isType(0)) {
                result.setTextColor(getColor(R.color.gp_accent));
                result.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            } else {
                result.setTextColor(getColor(R.color.gp_text3));
                result.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
                result.setLetterSpacing(0.03f);
            }
            // Top padding of 6 dp is converted by screen density, e.g. density 2.0 gives 12 px.
            result.setPadding(0, Math.round(6 * getResources().getDisplayMetrics().density), 0, 0);
        }

        // A tap on the caption shows the hint as a long toast, but only when a hint exists and the
        // controller is not in mode 2.
        if (!Utils.isEmpty(item.getHint())&&itemController.getMode()!=2) {
            final String hint = item.getHint();
            result.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    getApp().toastLong(hint);
                }
            });
        }
        // Registers the caption under the column key so the controller can find this view later.
        itemController.registerCaptionControl(item.getKey(), result);
        return result;
    }

    /**
     * Tworzenie kontrolki dla kolumny
     * @param  item Kolumna z metadanych
     * @return Widok kontrolki
     */
    protected View onGetDBControl(MetadataItem item, ActivityItem activity){
        View view;
        // The factory resolves the control by column key; it may return null when no control type
        // exists for that key.
        DBControl dbControl = DBControlFactory.getDBControl(this, item.getKey());

        if(dbControl != null) {
            // The control is editable only outside mode 2 and only when the column is not
            // read-only.
            dbControl.setEnabled(itemController.getMode() != 2 && !item.getReadOnly());
            // Registration lets the controller reach the control by key for later value updates.
            itemController.registerDbControl(item.getKey(), dbControl);
            view = dbControl.getView();
        } else {
            Log.logError(activity, "Brak implementacji kontrolki dla " + item.getCaption());
            // When no control exists, the error is logged and an empty ViewStub is returned, so
            // the layout can still be built without this field.
            view = new ViewStub(activity);
        }
        return view;
    }

    // #####################################################################################
    // ######################### Wyświetlanie okien dialogowych z akcjami ##################
    // ##################################################################################
    private void doOptionsBit(final MetadataItem item) {
        // Menu for a bit column: option 0 opens the value picker, and option 1 clears the field
        // with a null Value.
        executeDialog(12,
                getDialogInputChooseArgs("Wybierz akcję",
                        new String[]{"Wybierz", "Wyczyść wartość"},
                        -1, new ParcelableOnClickListener() {
                    @Override
                    public void onSetValue(DialogInterface dialog, Object value, int which) {
                        switch (which) {
                            case 0:
                                doChooseValueBit(item);
                                break;
                            case 1:
                                doSetValue(item, Value.getValue(null, 2));
                                break;
                        }
                    }
                }));
    }

    private void doOptionsLookup(final MetadataItem item) {
        // Options are built in a list because "Dodaj" is added only for "DBSL" dictionaries, so
        // index 2 can be chosen only in that case.
        ArrayList<String> actionList = new ArrayList<>();
        actionList.add("Wybierz z listy");
        actionList.add("Wyczyść");
        if (item.getDictionary().startsWith("DBSL"))
            actionList.add("Dodaj");

        final String[] actions = actionList.toArray(new String[actionList.size()]);
        executeDialog(12,
                getDialogInputChooseArgs("Wybierz akcję",
                        actions,
                        -1, new ParcelableOnClickListener() {
                    @Override
                    public void onSetValue(DialogInterface dialog, Object value, int which) {
                        switch (which) {
                            case 0:
                                doChooseValueLookup(item);
                                break;
                            case 1:
                                doSetValue(item, Value.getValue(null, 2));
                                break;
                            case 2:
                                JSONObject result = new JSONObject();
                                try {
                                    // Passes the dictionary parsed through Utils.strToIntDef with
                                    // default -1 as "idtypu" to the add screen. The JSONException
                                    // from put is ignored, so the screen still starts with
                                    // whatever the object holds.
                                    result.put("idtypu", Utils.strToIntDef(item.getDictionary(), -1));
                                } catch (JSONException ignore) {
                                }
                                // Starts the add flow and passes the column key so the result can
                                // be tied to this field.
                                startAddActivity(41, result, item.getKey(), 1);
                                break;
                        }
                    }
        }));
    }

    private void doOptionsFileName(final MetadataItem item, boolean fromIndex) {
        // Stays null when opened from the index with an empty value, in which case no dialog is
        // shown.
        String[] options = null;

        if (fromIndex) {
            // tylko odczyt: opcje dostępne jedynie przy wypełnionej wartości
            if (!item.isEmpty())
                options = new String[]{"Otwórz", "Udostępnij ..."};
        } else if (item.isEmpty()) {
            // jeśli wartości nie ma, tylko opcje doboru
            int fileGroup = item.getExtraIntValue("file", "group", 0);
            // The multi-select gallery option appears only when the column belongs to a file group
            // (group > 0) that holds more than one file column.
            if (fileGroup > 0 && getExtraFileGroupCount(fileGroup) > 1)
                options = new String[]{"Z pliku ...", "Z galerii wiele ...", "Z aparatu ..."};
            else
                options = new String[]{"Z pliku ...", "Z galerii ...", "Z aparatu ..."};
        } else {
            // jeśli grupowanie to opcje dla grupy
            int fileGroup = item.getExtraIntValue("file", "group", 0);
            if (fileGroup > 0 && getExtraFileGroupCount(fileGroup) > 1)
                options = new String[]{"Z pliku ...", "Z galerii wiele ...", "Z aparatu ...", "Wyczyść", "Wyczyść wszystkie", "Zapisz", "Otwórz", "Udostępnij ..."};
            else
                options = new String[]{"Z pliku ...", "Z galerii ...", "Z aparatu ...", "Wyczyść", "Zapisz", "Otwórz", "Udostępnij ..."};
        }
        if (options != null) {
            // Actions are dispatched by their label rather than by index, because the option lists
            // above differ in length and order.
            final String[] optionNames = options;
            executeDialog(12,
                    getDialogInputChooseArgs("Wybierz akcję",
                            options,
                            -1, new ParcelableOnClickListener() {
                        @Override
                        public void onSetValue(DialogInterface dialog, Object value, int which) {
                            // Open, share and save all write the stored bytes to disk first; the
                            // follow-up action runs only after saveFile confirms the file exists.
                            if (optionNames[which].equalsIgnoreCase("Otwórz"))
                                saveFile(item.getKey(), new OnAfterFileSave() {
                                    @Override
                                    public void onAfterFileSave(String fileName) {
                                        Utils.openFile(ActivityItem.this, fileName);
                                    }
                                });
                            if (optionNames[which].equalsIgnoreCase("Udostępnij ..."))
                                saveFile(item.getKey(), new OnAfterFileSave() {
                                    @Override
                                    public void onAfterFileSave(String fileName) {
                                        Utils.shareFile(ActivityItem.this, fileName);
                                    }
                                });
                            if (optionNames[which].equalsIgnoreCase("Zapisz"))
                                saveFile(item.getKey(), new OnAfterFileSave() {
                                    @Override
                                    public void onAfterFileSave(String fileName) {
                                        getApp().toastShort("Zapisano do \"" + fileName + "\" plik o rozmiarze " + Utils.formatSize(Utils.fileSize(fileName)));
                                    }
                                });
                            // Clearing empties both the file name column and its companion "_data"
                            // column that holds the bytes. Because labels are compared in full,
                            // "Wyczyść wszystkie" does not also match here.
                            if (optionNames[which].equalsIgnoreCase("Wyczyść")) {
                                setValueEmpty(item.getKey());
                                setValueEmpty(item.getKey() + "_data");
                            }
                            if (optionNames[which].equalsIgnoreCase("Wyczyść wszystkie")) {
                                // Clears every subtype-21 column that shares this item's file
                                // group, together with each one's "_data" column.
                                int fileGroup = item.getExtraIntValue("file", "group", 0);
                                for (int i = 0; i < itemController.getMetadataItems().getItems().size(); i++) {
                                    MetadataItem mi = itemController.getMetadataItems().getItems().get(i);

                                    if (mi.isSubType(21) && mi.getExtraIntValue("file", "group", 0) == fileGroup) {
                                        setValueEmpty(mi.getKey());
                                        setValueEmpty(mi.getKey() + "_data");
                                    }
                                }
                            }
                            // The source folder and extension filter come from the column's "file"
                            // extra settings, with empty strings as defaults.
                            if (optionNames[which].equalsIgnoreCase("Z pliku ..."))
                                selectFile(item.getExtraStringValue("file", "dir", ""), item.getExtraStringValue("file", "ext", ""), true, item.getKey());
                            // Gallery and camera images use the "file" extras for width, height
                            // and quality, defaulting to 1536, 1536 and 85; the last gallery
                            // argument selects multi-pick.
                            if (optionNames[which].equalsIgnoreCase("Z galerii ..."))
                                getFromGallery(item.getKey(), item.getExtraIntValue("file", "width", 1536), item.getExtraIntValue("file", "height", 1536), item.getExtraIntValue("file", "quality", 85), false);
                            if (optionNames[which].equalsIgnoreCase("Z galerii wiele ..."))
                                getFromGallery(item.getKey(), item.getExtraIntValue("file", "width", 1536), item.getExtraIntValue("file", "height", 1536), item.getExtraIntValue("file", "quality", 85), true);
                            if (optionNames[which].equalsIgnoreCase("Z aparatu ..."))
                                getFoto(item.getKey(), item.getExtraIntValue("file", "width", 1536), item.getExtraIntValue("file", "height", 1536), item.getExtraIntValue("file", "quality", 85));
                        }
                    }));
        }
    }

    private void saveFile(String key, OnAfterFileSave afterFileSave) {
        // The displayed value is the file name, possibly followed by a parenthesised suffix that
        // is stripped below.
        String fileName = getValueString(key);

        if (Utils.isEmpty(fileName))
            getApp().toastShort("Brak danych do zapisu!");
        else {
            // Example: "a.jpg (x)" has "(" at index 6, so substring(0, 5) gives "a.jpg". A "(" at
            // index 0 is left alone because of the > 0 test.
            if (fileName.lastIndexOf("(") > 0 && fileName.endsWith(")"))
                fileName = fileName.substring(0, fileName.lastIndexOf("(") - 1).trim();
            fileName = getExternalFilesDir() + fileName;

            // The joined path is made canonical and must stay under the external files directory;
            // names that resolve outside it, e.g. through "..", are rejected before anything is
            // written.
            if (!isInsideDir(String.valueOf(getExternalFilesDir()), fileName)) {
                getApp().toastShort("Nieprawidłowa nazwa pliku: " + fileName);
                return;
            }

            final MetadataItem data = getItem(key + "_data");
            // The bytes come from the "_data" companion column; if it is missing or empty, nothing
            // is written and the user is told there is no data.
            if (data != null && !data.isEmpty()) {
                // Writing requires mounted external storage; otherwise only a toast is shown.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    try {
                        // Creates the target directory first so the FileOutputStream can open the
                        // file.
                        Utils.createDirs(getExternalFilesDir());

                        FileOutputStream mFileOutStream;
                        mFileOutStream = new FileOutputStream(new File(fileName));
                        mFileOutStream.write(getValueBlob(key + "_data"));
                        mFileOutStream.flush();
                        mFileOutStream.close();
                        // Existence is checked after close, so the callback only ever receives a
                        // path that is present on disk.
                        if (Utils.fileExists(fileName))
                            afterFileSave.onAfterFileSave(fileName);
                        else
                            getApp().toastShort("Nie udało się zapisać do " + fileName);
                    } catch (Exception e) {
                        // Any failure while creating, writing or closing is passed to
                        // processException with the target path in the message.
                        processException(e, "W czasie zapisywania do " + fileName + " wystąpił błąd");
                    }
                } else
                    getApp().toastShort("Urządzenie " + getExternalFilesDir() + " nie jest gotowe!");
            } else
                getApp().toastShort("Brak danych do zapisu!");
        }
    }

    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The separator is appended so a sibling such as "/x/files2/a" does not pass for base
            // "/x/files". The target must begin with "/x/files/".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            // If either path cannot be resolved, the path is treated as outside the directory.
            return false;
        }
    }

    private void doOptionsString(final MetadataItem item, boolean fromIndex) {
        String[] options;
        // An empty value gets no base actions, but scanner actions may still be added below, so a
        // dialog can appear for an empty field.
        if (item.isEmpty()) {
            options = new String[]{};
        } else
            if(fromIndex)
                if (item.getSubType() == 23)
                    options = new String[]{"Kopiuj", "Otwórz ..."};
                else
                    options = new String[]{"Kopiuj"};
            else
                if (item.getSubType() == 23)
                    options = new String[]{"Kopiuj", "Wyczyść", "Otwórz ..."};
                else
                    options = new String[]{"Kopiuj", "Wyczyść"};

        // opcje skanowania
        final ArrayList<MetadataItem> fieldsToScan = fromIndex ? null : ScannerFields.targets(itemController.getMetadataItems().getItems(), item);
        options = ScannerFields.addOptions(options, fieldsToScan);
        // For scan fields a direct "Skanuj kod" is ensured without duplicating one already added
        // by ScannerFields, and "Wpisz ręcznie" is added for typed input.
        final boolean scanActionAdded = !fromIndex && ScannerFields.isScanField(item);
        if (scanActionAdded) {
            ArrayList<String> withScan = new ArrayList<>(Arrays.asList(options));
            if (!withScan.contains("Skanuj kod"))
                withScan.add("Skanuj kod");
            withScan.add("Wpisz ręcznie");
            options = withScan.toArray(new String[withScan.size()]);
        }

        if (options.length != 0) {
            final String[] choices = options;
            executeDialog(12,
                    getDialogInputChooseArgs("Wybierz akcję",
                            options,
                            -1, new ParcelableOnClickListener() {
                        @Override
                        public void onSetValue(DialogInterface dialog, Object value, int which) {
                            if (choices[which].equals("Wpisz ręcznie"))
                                doChooseValueString(item);
                            // "Skanuj kod" scans into this field when it is itself a scan field;
                            // otherwise it scans only into the first computed target.
                            if (choices[which].equals("Skanuj kod"))
                                if (scanActionAdded)
                                    scanField(item);
                                else
                                    scanToFields(fieldsToScan.subList(0, 1));
                            if (choices[which].equals("Skanuj do kolejnych pól"))
                                scanToFields(fieldsToScan);
                            if (choices[which].equalsIgnoreCase("Kopiuj"))
                                Utils.copyToClipboard(item.getValue().asString(), item.getCaption());
                            if (choices[which].equalsIgnoreCase("Wyczyść"))
                                doSetValue(item, Value.getValue(null, 1));
                            if (choices[which].equalsIgnoreCase("Otwórz ..."))
                                Utils.execute(ActivityItem.this, item.getValue().asString());
                        }
                    }));
        }
    }

    /**
     * Skanuj wartość pojedynczego pola (ze splitem kod+qty).
     */
    private void scanField(final MetadataItem item) {
        // Ends any active inline edit before the scanner starts, so no open editor is left while
        // the scanned values are written.
        DBEditTextDialog.finishActiveInlineEdit();
        final ScannerFields.FieldScan fs = ScannerFields.fieldScan(itemController.getMetadataItems().getItems(), item);
        ScannerLauncher.start(this, fs.config, new ScannerLauncher.Callback() {
            @Override
            public void onScanned(ArrayList<String> texts, ArrayList<String> typeNames) {
                // In multi mode the texts map to the targets in order and stop at the shorter
                // list. A null text leaves its target unchanged.
                if (fs.many) {
                    // kilka tekstów → kolejno do kolejnych pól docelowych
                    for (int i = 0; i < texts.size() && i < fs.targets.size(); i++)
                        if (texts.get(i) != null)
                            doSetValue(fs.targets.get(i), ScannerFields.toValue(fs.targets.get(i), texts.get(i)));
                } else if (fs.qtyTarget != null && !texts.isEmpty() && texts.get(0) != null) {
                    // kod+qty z separatorem → kod do pola, ilość do pola ilości
                    String[] kv = ScannerFields.splitQty(texts.get(0), fs.config.separator);
                    doSetValue(item, ScannerFields.toValue(item, kv[0]));
                    doSetValue(fs.qtyTarget, ScannerFields.qtyValue(fs.qtyTarget, Integer.parseInt(kv[1])));
                } else {
                    // Otherwise the scanned texts are combined with the current value, either
                    // appended or replaced according to fs.append.
                    doSetValue(item, ScannerFields.toValue(item, ScannerFields.combine(item.getValue().asString(), texts, fs.append)));
                }
                // Runs after every branch once the scanned values have been set.
                afterChoose();
            }
        });
    }

    /**
     * Skanuj kody do kolejnych pól (pierwszy kod → pierwsze pole itd.).
     */
    private void scanToFields(final List<MetadataItem> targets) {
        // Same pairing rule as multi-mode scanField: the first code goes to the first target, null
        // texts are skipped, and extra codes or targets are ignored.
        DBEditTextDialog.finishActiveInlineEdit();
        ScannerLauncher.start(this, ScannerFields.config(targets), new ScannerLauncher.Callback() {
            @Override
            public void onScanned(ArrayList<String> texts, ArrayList<String> typeNames) {
                for (int i = 0; i < texts.size() && i < targets.size(); i++)
                    if (texts.get(i) != null)
                        doSetValue(targets.get(i), ScannerFields.toValue(targets.get(i), texts.get(i)));
            }
        });
    }

    private void doOptionsIntegerArray(final MetadataItem item) {
        // Columns backed by a table (tableId > 0) can add, remove or clear entries; removal and
        // clearing are offered only when the list is non-empty.
        if (item.getTableId() > 0) {
            String[] actions;
            if (item.getValue().asIntegerArray().size() > 0)
                actions = new String[]{"Dodaj do listy ...", "Usuń z listy ...", "Wyczyść wartość"};
            else
                actions = new String[]{"Dodaj do listy ..."};

            executeDialog(12,
                    getDialogInputChooseArgs("Wybierz akcję",
                            actions,
                            -1, new ParcelableOnClickListener() {
                        @Override
                        public void onSetValue(DialogInterface dialog, Object value, int which) {
                            switch (which) {
                                case 0:
                                    doChooseValueIntegerArray(item);
                                    break;
                                case 1: {
                                    ArrayList<Integer> val = item.getValue().asIntegerArray();
                                    int ln = val.size();
                                    // Parallel arrays: position b holds the id, the cached display
                                    // name from the dictionary and an unticked state, so a dialog
                                    // index maps back to an id.
                                    String[] names = new String[ln];
                                    boolean[] checked = new boolean[ln];
                                    final int[] ids = new int[ln];
                                    for (int b = 0; b < ln; b++) {
                                        ids[b] = val.get(b);
                                        names[b] = itemController.getCachedValue(item.getDictionary(), val.get(b));
                                        checked[b] = false;
                                    }

                                    executeDialog(13,
                                            getDialogInputMultiselectArgs(item.getCaption() + ":",
                                                    names,
                                                    checked, new ParcelableOnClickListener() {
                                                @Override
                                                public void onSetValue(DialogInterface dialog, Object value, int which) {
                                                    super.onSetValue(dialog, value, which);
                                                    // A ticked entry is removed from the current list
                                                    // and an unticked one is added back if absent, so
                                                    // ticking marks an entry for removal and unticking
                                                    // restores it.
                                                    boolean checked = (boolean) value;
                                                    ArrayList<Integer> val = item.getValue().asIntegerArray();

                                                    if (checked) {
                                                        // Integer.valueOf makes remove(Object) delete by
                                                        // value; remove(int) would delete by position and
                                                        // pick the wrong element.
                                                        val.remove(Integer.valueOf(ids[which]));
                                                    } else {
                                                        if (!val.contains(ids[which]))
                                                            val.add(ids[which]);
                                                    }
                                                    // Each toggle writes the updated list at once as a
                                                    // new ArrayList, so the value is saved after every
                                                    // tick, not on dialog close.
                                                    ArrayList<Integer> newValue = new ArrayList<>();
                                                    newValue.addAll(val);
                                                    doSetValue(item, Value.getValue(newValue, 12));
                                                }
                                            }));
                                    break;
                                }
                                case 2:
                                    // Clearing sets a null integer-array value.
                                    doSetValue(item, Value.getValue(null, 12));
                                    break;
                            }
                        }
                    }));
        } else {
            // Without a table only picking from the list and clearing are offered, whether or not
            // the value is empty.
            executeDialog(12,
                    getDialogInputChooseArgs("Wybierz akcję",
                            new String[]{"Wybierz z listy", "Wyczyść wartość"},
                            -1, new ParcelableOnClickListener() {
                        @Override
                        public void onSetValue(DialogInterface dialog, Object value, int which) {
                            switch (which) {
                                case 0:
                                    doChooseValueIntegerArray(item);
                                    break;
                                case 1:
                                    doSetValue(item, Value.getValue(null, 12));
                                    break;
                            }
                        }
                    }));
        }
    }
    // ##################################################################################
    // ########################### Koniec Wyświetlania okien dialogowych ################
    // ##################################################################################
}
