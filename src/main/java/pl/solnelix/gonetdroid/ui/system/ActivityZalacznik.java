/*
 * Edits one attachment record: its file content, name, size, description and an optional link to a
 * document. Content arrives from a picked file (onSelectFileDir), from the camera or gallery
 * (onGetFoto), or by choosing a linked document (onAfterSetValue). Each of these paths rewrites
 * NAZWA, ROZMIAR, ZALACZNIK, IDDOKUMENTUZAL and TYPZALACZNIKA together, so the fields stay
 * consistent. Save, open and share all go through zapiszZalacznik: it writes the in-memory bytes
 * to external storage or, when none are loaded, downloads the file first, then hands the path to a
 * callback. The BLOKADAEDYCJI flag blocks replacing the file and re-linking a document.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.content.DialogInterface;
import android.os.Environment;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.interfaces.OnAfterFileSave;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestGetFields;
import pl.solnelix.gonetdroid.requests.RequestGetFile;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetFields;
import pl.solnelix.gonetdroid.responses.ResponseGetFile;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;
import pl.solnelix.gonetdroid.ui.base.ActivityList;
import pl.solnelix.gonetdroid.ui.base.PhotoAttachments;

/**
 * Activity Zalacznik
 * 
 */
public class ActivityZalacznik extends ActivityItem {

	/**
	 * Extra-action ids. The literals 149 and 150 are also handled in onExtrasClick, while 102 has
	 * no case there.
	 */
	private final static int MENU_ZAPISZ = 302;
	private final static int MENU_OTWORZ = 303;
	private final static int MENU_WYBIERZ = 304;
	private final static int MENU_POKAZ_ELEMENT = 305;
	private final static int MENU_UDOSTEPNIJ = 306;

	/**
	 * Field names of the attachment record; getRequiredFields lists all of them except
	 * IDINWESTYCJI.
	 */
	public static final String ZALACZNIK = "zalacznik";
	public static final String NAZWA = "nazwa";
	public static final String ROZMIAR = "rozmiar";
	public static final String OPIS = "opis";
	public static final String TRESC = "tresc";
	public static final String TYPZALACZNIKA = "typzalacznika";
	public static final String BAZA = "baza";
	public static final String IDOPERATORA = "idoperatora";
	public static final String DATAWPISU = "datawpisu";
	public static final String IDREKORDU = "idrekordu";
	public static final String IDTABELI = "idtabeli";
	public static final String IDDOKUMENTUZAL = "iddokumentuzal";
	public static final String IDINWESTYCJI = "idinwestycji";
	public static final String BLOKADAEDYCJI = "blokadaedycji";
	public static final String EXPORT = "export";

	@Override
	protected String[] getRequiredFields() {
		return new String[] { ZALACZNIK, NAZWA, ROZMIAR, OPIS, TRESC, TYPZALACZNIKA, BAZA, IDOPERATORA, DATAWPISU, IDREKORDU, IDTABELI,
				IDDOKUMENTUZAL, BLOKADAEDYCJI, EXPORT };
	}

	@Override
	protected void onGetContextDetailActions() {
		super.onGetContextDetailActions();
		addContextAction(MENU_ZAPISZ, "Zapisz", "Zapisz plik załącznika", 226, ContextAction.EXTRA, false, true, true);
		addContextAction(MENU_OTWORZ, "Otwórz", "Otwórz plik", 192, ContextAction.EXTRA, true, true, true);
		addContextAction(MENU_WYBIERZ, "Z pliku ...", "Wybierz plik", 188, ContextAction.EXTRA, true, true, false);
		addContextAction(149, "Z aparatu ...", "Zrób zdjęcie", 862, ContextAction.EXTRA, true, true, false);
		addContextAction(150, "Z galerii ...", "Wybierz zdjęcie z galerii", 901, ContextAction.EXTRA,
				true, true, false);
		addContextAction(102, "Usuń", "Usuń załącznik", 109, ContextAction.EXTRA, false, false, true);
		addContextAction(MENU_POKAZ_ELEMENT, "Pokaż element ...", "", 192, ContextAction.EXTRA, false, false, true);
		addContextAction(MENU_UDOSTEPNIJ, "Udostępnij załącznik ...", "", 988, ContextAction.EXTRA, false, false, true);
	}

	@Override
	protected int[] getBarActions() {
		// In mode 0 the bar shows the three ways of choosing content, and getBarLimit raises the
		// limit to at least 3 so all of them fit.
		return getMode() == Const.ActivityItemModes.ADD ? new int[] { MENU_WYBIERZ, 150, 149 } : super
				.getBarActions();
	}

	@Override
	protected int getBarLimit() {
		return getMode() == Const.ActivityItemModes.ADD ? Math.max(3, super.getBarLimit()) : super.getBarLimit();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem otworz = menu.findItem(MENU_OTWORZ);
		// Open is hidden while ZALACZNIK is empty; onAfterSetValue calls invalidateOptionsMenu so
		// this is re-checked after each field change.
		if (otworz != null)
			otworz.setVisible(!isEmpty(ZALACZNIK));
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onExtrasClick(int menuId, int id) {

		// The base class gets the first chance, and only ids it rejects reach this switch.
		if (super.onExtrasClick(menuId, id))
			return true;
		else
			switch (menuId) {
				case 149:
					// Camera and gallery use the same width, height and quality from preferences;
					// a locked record shows the message from plikZablokowany instead.
					if (!plikZablokowany())
						getFoto(null, PhotoAttachments.getSize(getPref()), PhotoAttachments.getSize(getPref()),
								PhotoAttachments.getQuality(getPref()));
					return true;
				case 150:
					if (!plikZablokowany())
						getFromGallery(null, PhotoAttachments.getSize(getPref()), PhotoAttachments.getSize(getPref()),
								PhotoAttachments.getQuality(getPref()), false);
					return true;
				case MENU_ZAPISZ:
					// Save, open and share differ only in what the callback does with the written
					// file path.
					zapiszZalacznik(new OnAfterFileSave() {
						public void onAfterFileSave(String fileName) {
							getApp().toastShort("Zapisano do \"" + fileName + "\" plik o rozmiarze " + Utils.formatSize(Utils.fileSize(fileName)));
						}
					});
					return true;
				case MENU_OTWORZ:
					zapiszZalacznik(new OnAfterFileSave() {
						public void onAfterFileSave(String fileName) {
							Utils.openFile(ActivityZalacznik.this, fileName);
						}
					});
					return true;
				case MENU_WYBIERZ:
					if (!plikZablokowany())
						wybierzPlik();
					return true;
				case MENU_POKAZ_ELEMENT:
					pokazElement();
					return true;
				case MENU_UDOSTEPNIJ:
					zapiszZalacznik(new OnAfterFileSave() {
						@Override
						public void onAfterFileSave(String fileName) {
							Utils.shareFile(ActivityZalacznik.this, fileName);
						}
					});
					return true;
				default:
					return false;
			}
	}

	@Override
	protected void onGetMetadataItems() {
		// Mode 0 hides the operator and entry date. Mode 1 makes the document link read-only, and
		// without the edit right also the description and content.
		if (getMode() == Const.ActivityItemModes.ADD) {
			getItem(IDOPERATORA).setVisible(false);
			getItem(DATAWPISU).setVisible(false);
		}
		if (getMode() == Const.ActivityItemModes.EDIT)
			getItem(IDDOKUMENTUZAL).setReadOnly(true);
		if (getMode() == Const.ActivityItemModes.EDIT && !hasRight(Const.Rights.UPR_ZALACZNIKI_EDYCJA_OPISU_UWAG)) {
			getItem(OPIS).setReadOnly(true);
			getItem(TRESC).setReadOnly(true);
		}
	}

	@Override
	protected boolean onBeforeOptions(MetadataItem item, boolean onItem) {
		// Options for the document link are refused while no document id is set (a value of zero
		// or less).
		if (item.is(IDDOKUMENTUZAL) && getValueInteger(IDDOKUMENTUZAL) <= 0)
			return false;
		else
			return super.onBeforeOptions(item, onItem);
	}

	@Override
	protected boolean onBeforeChooseValue(MetadataItem item) {
		if (item.is(IDDOKUMENTUZAL) && getValueBoolean(BLOKADAEDYCJI)) {
			getApp().toastShort("Załącznik jest zablokowany do edycji");
			return false;
		}
		else
			return super.onBeforeChooseValue(item);
	}

	@Override
	protected void onAfterSetValue(MetadataItem item) {
		// Re-runs onPrepareOptionsMenu, because the visibility of Open depends on ZALACZNIK.
		invalidateOptionsMenu();
		if (item.is(IDDOKUMENTUZAL))
			if (isEmpty(IDDOKUMENTUZAL)) {
				setValueIntegerAndRefresh(TYPZALACZNIKA, 0);
				setValueEmpty(ZALACZNIK);
				setValueInteger(ROZMIAR, 0);
				setValueEmpty(NAZWA);
				setValueEmpty(OPIS);
			}
			else {
				// Linking a document sets type 2 and drops local content, so zapiszZalacznik then
				// refuses to save the record. Name and description are filled from the document
				// through task 10.
				setValueIntegerAndRefresh(TYPZALACZNIKA, 2);
				setValueEmpty(ZALACZNIK);
				setValueInteger(ROZMIAR, 0);
				RequestGetFields request = new RequestGetFields(Const.TableId.T_DOKUMENTY, getValueInteger(IDDOKUMENTUZAL));
				request.setTaskId(Const.Tasks.POBIERZ_NAZWE_OPIS);
				request.setCancellable(true);
				request.add("nazwadokumentu");
				request.add("opis");
				executeRequest(request);
			}
	}

	@Override
	public void onResponse(Response response) {
		// The base class runs first, and the task-10 handling skips any response it has marked
		// processed.
		super.onResponse(response);
		if (!response.isProcessed() && response.getRequest().getTaskId() == Const.Tasks.POBIERZ_NAZWE_OPIS)
			if (response.isOK()) {
				ResponseGetFields rp = (ResponseGetFields) response;
				// Selects the row for the currently linked document before reading its two fields.
				rp.setCurrent(Const.TableId.T_DOKUMENTY, getValueInteger(IDDOKUMENTUZAL));
				setValueString(NAZWA, rp.getValueString("nazwadokumentu"));
				setValueString(OPIS, rp.getValueString("opis"));
			}
			else
				processResponseError(response);
	}

	@Override
	protected int onGetIco(MetadataItem item, int ico) {
		if (item.is(TYPZALACZNIKA))
			ico = 902;
		if (item.is(BAZA))
			ico = 641;
		return ico;
	}

	@Override
	public void onAfterSaveItem(boolean newRecord, int id) {
		// Refreshes a related list after saving: BAZA 26 refreshes list 27, BAZA 46 refreshes list
		// 46, and any other value refreshes nothing.
		if (getValueInteger(BAZA) == Const.TableId.T_KORESPONDENCJA || getValueInteger(BAZA) == Const.TableId.T_ZADANIA)
			if (getValueInteger(BAZA) == Const.TableId.T_KORESPONDENCJA)
				ActivityList.refresh(Const.TableId.T_KORESPONDENCJADZIENNIK_OK);
			else
				ActivityList.refresh(getValueInteger(BAZA));
		super.onAfterSaveItem(newRecord, id);
	}

	/**
	 * With no bytes loaded, the checks run in order: a new record (mode 0) has nothing to save,
	 * type 2 has no file, an oversize file is refused, and otherwise the file is downloaded by
	 * record id before the callback. With bytes loaded, they are written directly under the
	 * attachment's name.
	 */
	private void zapiszZalacznik(final OnAfterFileSave afterFileSave) {
		if (isEmpty(ZALACZNIK)) {
			if (getMode() == Const.ActivityItemModes.ADD)
				getApp().toastShort("Nie wybrano załącznika!");
			else if (getValueInteger(TYPZALACZNIKA) == 2)
				getApp().toastLong("Ten załącznik jest dokumentem (otwórz dokument aby pobrać jego zawartość)");
			else if (getValueInteger(ROZMIAR) > Const.Max.DOWNLOAD_FILE_SIZE)
				getApp().toastShort(
						"Plik (" + Utils.formatSize(getValueInteger(ROZMIAR)) + ") jest za duży (maksymalny rozmiar "
								+ Utils.formatSize(Const.Max.DOWNLOAD_FILE_SIZE) + ")");
			else {
				executeRequest(new RequestGetFile(Const.TableId.T_ZALACZNIKI, getRecordId()).setCancellable(true).setOnResponseCallback(new OnResponseCallback() {
					@Override
					public void onResponse(Response response) {
						if (response.isOK()) {
							ResponseGetFile rp = (ResponseGetFile) response;
							// The callback gets the path reported by the response, and only when
							// saveToFile returned true.
							if (rp.saveToFile(getExternalFilesDir()))
								afterFileSave.onAfterFileSave(rp.getSavedFile());
							else
								getApp().toastShort("Nie udało się zapisać załącznika do " + getExternalFilesDir());
						}
						else
							processResponseError(response);
					}
				}));
			}
		}
		else {
			String fileName = getExternalFilesDir() + getValueString(NAZWA);
			// Writing is attempted only while external storage reports MEDIA_MOUNTED.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
				try {
					Utils.createDirs(getExternalFilesDir());
					File plik = new File(fileName);
					// The name comes from a picker or a dialog, so a name whose resolved path
					// falls outside the target directory is refused and nothing is written.
					if (!wewnatrzKatalogu(new File(String.valueOf(getExternalFilesDir())), plik)) {
						getApp().toastShort("Nie udało się zapisać załącznika do " + fileName);
						return;
					}
					FileOutputStream mFileOutStream = new FileOutputStream(plik);
					try {
						mFileOutStream.write(getValueBlob(ZALACZNIK));
						mFileOutStream.flush();
					}
					finally {
						mFileOutStream.close();
					}
					// The callback runs only if the file exists after writing.
					if (Utils.fileExists(fileName))
						afterFileSave.onAfterFileSave(fileName);
					else
						getApp().toastShort("Nie udało się zapisać załącznika do " + fileName);
				}
				catch (Exception e) {
					processException(e, "W czasie zapisywania załącznika do " + fileName + " wystąpił błąd");
				}
			else
				getApp().toastShort("Urządzenie " + getExternalFilesDir() + " nie jest gotowe!");
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
	 * test.
	 */
	private static boolean wewnatrzKatalogu(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		// A separator is appended to the base so that a sibling sharing the prefix fails: base
		// "/data/att" accepts "/data/att/a.pdf" but not "/data/attx/a.pdf".
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Returns true and shows a message when the record is locked; callers then skip replacing the
	 * file.
	 */
	private boolean plikZablokowany() {
		if (getValueBoolean(BLOKADAEDYCJI)) {
			getApp().toastLong("Załącznik należy do wysłanej lub odebranej korespondencji - nie można podmienić jego pliku.");
			return true;
		}
		else
			return false;
	}

	private void wybierzPlik() {
		selectFile("", "", true);
	}

	@Override
	protected void onSelectFileDir(String path, long size, String name, String field) {
		super.onSelectFileDir(path, size, name, field);
		// Uses the same size limit as the download check, applied to the size the picker reports.
		if (size > Const.Max.UPLOAD_FILE_SIZE)
			getApp().toastShort(
					"Wybrany plik (" + Utils.formatSize(size) + ") jest za duży (maksymalny rozmiar "
							+ Utils.formatSize(Const.Max.UPLOAD_FILE_SIZE) + ")");
		else {
			File f = new File(path);
			// The buffer is sized from the file length cast to int; the size check above bounds
			// it.
			byte[] buffer = new byte[(int) f.length()];
			try {
				FileInputStream fis = new FileInputStream(f);
				try {
					new DataInputStream(fis).readFully(buffer);
				}
				finally {
					fis.close();
				}
			}
			catch (Exception e) {
				processException(e, "W czasie wczytywania pliku wystąpił błąd");
				return;
			}
			// Names are stored upper-cased in the app's locale, the same as in onGetFoto.
			setValueString(NAZWA, name.toUpperCase(Utils.getLocale()));
			setValueInteger(ROZMIAR, (int) size);
			setValueBytes(ZALACZNIK, buffer);
			// New content replaces any document link and sets type 0, matching the cleared-link
			// branch of onAfterSetValue.
			setValueEmpty(IDDOKUMENTUZAL);
			setValueIntegerAndRefresh(TYPZALACZNIKA, 0);
		}
	}

	@Override
	protected void onGetFoto(final byte[] foto, String field, String fileName, int zoom) {
		super.onGetFoto(foto, field, fileName, zoom);
		// An empty photo result clears the content only for a new record (mode 0); in other modes
		// the existing content is kept.
		if (foto == null || foto.length == 0) {
			if (getMode() == Const.ActivityItemModes.ADD) {
				setValueEmpty(NAZWA);
				setValueInteger(ROZMIAR, 0);
				setValueEmpty(ZALACZNIK);
				setValueEmpty(IDDOKUMENTUZAL);
				setValueIntegerAndRefresh(TYPZALACZNIKA, 0);
			}
		}
		else {
			final int size = foto.length;
			// Within the limit, the user names the photo first. The default name is "foto.jpg"
			// when no file name came back, otherwise the last part of that name.
			if (size > Const.Max.UPLOAD_FILE_SIZE)
				getApp().toastShort(
						"Wybrany obraz (" + Utils.formatSize(size) + ") jest za duży (maksymalny rozmiar "
								+ Utils.formatSize(Const.Max.UPLOAD_FILE_SIZE) + ")");
			else
				// input dialog
				executeDialog(
						10,
						getDialogInputTextArgs("Podaj nazwę", Utils.isEmpty(fileName) ? "foto.jpg" : Utils.extractFileName(fileName),
								InputType.TYPE_CLASS_TEXT, InputType.TYPE_TEXT_VARIATION_NORMAL, new ParcelableOnClickListener() {

									@Override
									public void onSetValue(DialogInterface dialog, Object value, int which) {
										super.onSetValue(dialog, value, which);
										String nazwa = (String) value;
										// The fields are set only in this listener, after a name
										// is supplied.
										setValueString(NAZWA, nazwa.toUpperCase(Utils.getLocale()));
										setValueInteger(ROZMIAR, size);
										setValueBytes(ZALACZNIK, foto);
										setValueEmpty(IDDOKUMENTUZAL);
										setValueIntegerAndRefresh(TYPZALACZNIKA, 0);
									}

								}));
		}
	}

	@Override
	protected boolean isLongConnection() {
		return true;
	}

	private void pokazElement() {
		// Opens the record the attachment belongs to, only when both the table id and the record
		// id are set.
		if (getValueInteger(IDTABELI) > 0 && getValueInteger(IDREKORDU) != 0)
			this.startViewActivity(getValueInteger(IDTABELI), getValueInteger(IDREKORDU), 0);
	}

	@Override
	protected String getSubtitle() {
		return getValueString(NAZWA);
	}

}
