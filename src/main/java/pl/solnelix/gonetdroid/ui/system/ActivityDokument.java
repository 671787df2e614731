/*
 * Keeps a document record's file in its blob field and writes that file out to external storage so
 * it can be saved, opened or shared. Context actions registered in onGetContextDetailActions are
 * dispatched by onExtrasClick. The file, camera and gallery actions are first checked by
 * plikZablokowany. Save, open and share all go through zapiszDokument, passing a callback that
 * receives the written path. zapiszDokument writes the locally held blob when PLIK is filled, and
 * otherwise downloads it with RequestGetFile. Every file or photo input sets NAZWAPLIKU,
 * NAZWADOKUMENTU, ROZMIAR and PLIK together, under one shared byte limit.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.interfaces.OnAfterFileSave;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestGetFile;
import pl.solnelix.gonetdroid.requests.RequestGetParams;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetFile;
import pl.solnelix.gonetdroid.responses.ResponseGetParams;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;

/**
 * Screen for a single document record built on ActivityItem; the string constants below are the
 * field keys passed to its value getters and setters.
 */
public class ActivityDokument extends ActivityItem {
	
	// Pola modułu
	public static final String ROZMIAR = "rozmiar";
	public static final String NAZWADOKUMENTU = "nazwadokumentu";
	public static final String OPIS = "opis";
	private static final String NR = "nr";
	private static final String NAZWAPLIKU = "nazwapliku";
	private static final String PLIK = "plik";
	private static final String BLOKADAEDYCJI = "blokadaedycji";
	private static final String CZYTELNICY = "czytelnicy";
	private static final String CZYTELNICYGRUPY = "czytelnicygrupy";
	private static final String EDYTORZY = "edytorzy";
	private static final String EDYTORZYGRUPY = "edytorzygrupy";
	
	// Identyfikatory akcji kontekstowych
	private static final int MENU_ZAPISZ = 302;
	private static final int MENU_OTWORZ = 303;
	private static final int MENU_WYBIERZ = 304;
	private static final int MENU_UDOSTEPNIJ = 305;

	@Override
	protected String[] getRequiredFields() {
		// Marks the blob and its file name as the required fields for the base class.
		return new String[] { PLIK, NAZWAPLIKU };
	}

	@Override
	protected void onGetMetadataItems() {
		super.onGetMetadataItems();
		// In any mode other than 0 the document number becomes read-only.
		if (getMode() != Const.ActivityItemModes.ADD) {
			getItem(NR).setReadOnly(true);
		}
	}

	@Override
	protected int onGetIco(MetadataItem item, int ico) {
		// Reader and editor fields, for users and groups alike, share one icon instead of the icon
		// from their metadata.
		if (item.is(CZYTELNICY, CZYTELNICYGRUPY, EDYTORZY, EDYTORZYGRUPY)) {
			return 674;
		} else {
			return ico;
		}
	}

	@Override
	protected void onGetContextDetailActions() {
		super.onGetContextDetailActions();
		
		// Save, open and share all end in zapiszDokument, while the three import actions (file,
		// camera, gallery) are refused by plikZablokowany when the file is locked.
		addContextAction(MENU_ZAPISZ, "Zapisz", "Zapisz plik dokumentu", 226, ContextAction.EXTRA, false, true, true);
		addContextAction(MENU_OTWORZ, "Otwórz", "Otwórz plik dokumentu", 192, ContextAction.EXTRA, true, true, true);
		addContextAction(MENU_UDOSTEPNIJ, "Udostępnij dokument ...", "", 988, ContextAction.EXTRA, true, true, true);
		addContextAction(MENU_WYBIERZ, "Z pliku ...", "Wybierz plik", 188, ContextAction.EXTRA, true, true, false);
		addContextAction(149, "Z aparatu ...", "Zrób zdjęcie", 862, ContextAction.EXTRA, true, true, false);
		addContextAction(150, "Z galerii ...", "Wybierz zdjęcie z galerii", 901, ContextAction.EXTRA, true, true, false);
		// Delete is offered only with either the own-document or the all-documents delete right.
		if (hasRight(Const.Rights.UPR_DOKUMENTY_USUWANIE_DOKUMENTU) || hasRight(Const.Rights.UPR_DOKUMENTY_USUWANIE_WSZYSTKICH_DOKUMENTOW)) {
			addContextAction(102, "Usuń", "Usuń dokument", 109, ContextAction.MORE, false, false, true);
		}
	}

	@Override
	public boolean onExtrasClick(final int menuId, int id) {
		// The base class gets the first chance at the click, and if it handles the id nothing
		// below runs.
		if (super.onExtrasClick(menuId, id)) return true;
		switch (menuId) {
			case 149: {
				// Each import case returns true even when blocked, so after the lock toast the
				// click still counts as handled.
				if (!plikZablokowany()) getFoto(null, Const.Default.FOTO_WIDTH, Const.Default.FOTO_HEIGHT, Const.Default.QUALITY);
				return true;
			}
			case 150: {
				if (!plikZablokowany()) getFromGallery(null, Const.Default.FOTO_WIDTH, Const.Default.FOTO_HEIGHT, Const.Default.QUALITY, false);
				return true;
			}
			case MENU_WYBIERZ: {
				if (!plikZablokowany()) wybierzPlik();
				return true;
			}
			case MENU_ZAPISZ: {
				// Save only reports the written path and file size, while open and share pass the
				// same path on to Utils.
				zapiszDokument(new OnAfterFileSave() {

					@Override
					public void onAfterFileSave(final String fileName) {
						getApp().toastShort("Zapisano do \"" + fileName + "\" plik o rozmiarze " + Utils.formatSize(Utils.fileSize(fileName)));
					}

				});
				return true;
			}
			case MENU_OTWORZ: {
				zapiszDokument(new OnAfterFileSave() {

					@Override
					public void onAfterFileSave(final String fileName) {
						Utils.openFile(ActivityDokument.this, fileName);
					}

				});
				return true;
			}
			case MENU_UDOSTEPNIJ: {
				zapiszDokument(new OnAfterFileSave() {

					@Override
					public void onAfterFileSave(final String fileName) {
						Utils.shareFile(ActivityDokument.this, fileName);
					}

				});
				return true;
			}
		}
		// Unknown ids return false so the caller can go on handling them.
		return false;
	}
	
	private void zapiszDokument(final OnAfterFileSave afterFileSave) {
		// With no blob held there is nothing to write in mode 0, while in other modes the file is
		// fetched from the server by record id.
		if (isEmpty(PLIK)) {
			if (getMode() == Const.ActivityItemModes.ADD) {
				getApp().toastShort("Nie wybrano żadnego pliku (użyj opcji \"Wybierz plik\" aby wskazać plik z urządzenia)");
			} else {
				// ROZMIAR is checked before any request, so a stored size of 36700161 bytes is
				// refused without downloading.
				if (getValueInteger(ROZMIAR) > Const.Max.DOWNLOAD_FILE_SIZE) {
					getApp().toastShort(
							"Plik (" + Utils.formatSize(getValueInteger(ROZMIAR)) + ") jest za duży (maksymalny rozmiar "
								+ Utils.formatSize(Const.Max.DOWNLOAD_FILE_SIZE) + ")"
					);
				} else {
					// The response saves itself into the external files folder, and the callback
					// gets the saved path only when that save succeeds.
					executeRequest(new RequestGetFile(Const.TableId.T_DOKUMENTY, getRecordId()).setCancellable(true)
						.setOnResponseCallback(new OnResponseCallback() {
	
							@Override
							public void onResponse(final Response response) {
								if (response.isOK()) {
									final ResponseGetFile rp = (ResponseGetFile) response;
									if (rp.saveToFile(getExternalFilesDir())) {
										afterFileSave.onAfterFileSave(rp.getSavedFile());
									} else {
										getApp().toastShort("Nie udało się zapisać dokumentu do " + getExternalFilesDir());
									}
								} else {
									processResponseError(response);
								}
							}
		
						})
					);
				}
			}
		} else {
			// The blob is already in the record, so it is written locally; the file name is
			// appended directly to the folder string.
			String fileName = getExternalFilesDir() + getValueString(NAZWAPLIKU);
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				try {
					Utils.createDirs(getExternalFilesDir());
					// A file name that resolves outside the folder, for example one with '..'
					// segments, is refused and nothing is written.
					if (!wewnatrzFolderu(getExternalFilesDir(), fileName)) {
						getApp().toastShort("Nie udało się zapisać załącznika do " + fileName);
						return;
					}
	                // FileOutputStream replaces any existing file of the same name with the
	                // record's bytes.
	                FileOutputStream mFileOutStream = new FileOutputStream(new File(fileName));
	                try {
	                	mFileOutStream.write(getValueBlob(PLIK));
						mFileOutStream.flush();
	                } finally {
						mFileOutStream.close();
	                }
					// The callback runs only after the file is confirmed to exist.
					if (Utils.fileExists(fileName)) {
						afterFileSave.onAfterFileSave(fileName);
					} else {
						getApp().toastShort("Nie udało się zapisać załącznika do " + fileName);
					}
				} catch (Exception e) {
					// Any failure in creating directories, resolving paths or writing is reported
					// with the target path.
					processException(e, "W czasie zapisywania załącznika do " + fileName + " wystąpił błąd");
				}
			} else {
				getApp().toastShort("Urządzenie " + getExternalFilesDir() + " nie jest gotowe!");
			}
		}
	}

	/**
	 * Compares canonical paths, so '..' and symbolic links are resolved first. The separator is
	 * appended so that a sibling sharing the prefix fails: folder /data/doc and file
	 * /data/docs/a.pdf give base /data/doc/, which the target does not start with.
	 */
	private static boolean wewnatrzFolderu(final String folder, final String fileName) throws IOException {
		String base = new File(folder).getCanonicalPath();
		String target = new File(fileName).getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	private boolean plikZablokowany() {
		// Only outside mode 0, and only when the record has a BLOKADAEDYCJI item set to true; a
		// missing item counts as unlocked. Returning true tells callers to skip replacing the
		// file.
		if (getMode() != Const.ActivityItemModes.ADD && getItem(BLOKADAEDYCJI) != null && getValueBoolean(BLOKADAEDYCJI)) {
			getApp().toastLong("Dokument jest załącznikiem do maila - nie można podmienić jego pliku. Nowy plik dodaj jako nową wersję dokumentu (Zastąp w ExampleCRM).");
			return true;
		} else {
			return false;			
		}
	}
	
	private void ustawOpisZNazwy() {
		// Runs in mode 0 or when the description is empty. The copy happens only if the server
		// parameter is present and true, and it reads NAZWADOKUMENTU when the response arrives.
		if (getMode() == Const.ActivityItemModes.ADD || isEmpty(OPIS)) {
			executeRequest(
					new RequestGetParams(new String[] { "C_KNF_DOKUMENTY_OPIS_Z_NAZWY" })
						.setOnResponseCallback(new OnResponseCallback() {

							@Override
							public void onResponse(final Response response) {
								if (response.isOK()) {
									final Value param = ((ResponseGetParams) response).getParamValue("C_KNF_DOKUMENTY_OPIS_Z_NAZWY");
									if (param != null && param.asBoolean()) {
										setValueString(OPIS, getValueString(NAZWADOKUMENTU));
									}
								} else {
									processResponseError(response);
								}
							}

					})
			);
		}
	}
	
	private void wybierzPlik() {
		selectFile("", "", true);
	}

	@Override
	protected void onSelectFileDir(final String path, final long size, final String name, final String field) {
		super.onSelectFileDir(path, size, name, field);
		// An over-limit file is rejected before reading, so no field changes.
		if (size > Const.Max.UPLOAD_FILE_SIZE) {
			getApp().toastShort(
					"Wybrany plik (" + Utils.formatSize(size) + ") jest za duży (maksymalny rozmiar "
						+ Utils.formatSize(Const.Max.UPLOAD_FILE_SIZE) + ")"
			);
		} else {
			File f = new File(path);
			// The whole file is read into one buffer sized from File.length().
			byte[] buffer = new byte[(int)f.length()];
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				int off = 0;
				int n;
				while (off < buffer.length && (n = fis.read(buffer, off, buffer.length - off)) > 0) {
					off += n;
				}
				fis.close();
			} catch (Exception e) {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException ignored) {
					}
				}
				processException(e, "W czasie wczytywania pliku wystąpił błąd");
				// On a read failure it returns before any field is set, so the record keeps its
				// previous file.
				return;
			}
			// The file name is stored uppercased in the app locale, but the document name comes
			// from the original-case name, unlike the photo path, which uppercases both.
			setValueString(NAZWAPLIKU, name.toUpperCase(Utils.getLocale()));
			setValueBytes(PLIK, buffer);
			setValueInteger(ROZMIAR, (int)size);
			setValueString(NAZWADOKUMENTU, Utils.extractBaseName(name));
			// Called last, after NAZWADOKUMENTU has been set, because the description copy reads
			// it.
			ustawOpisZNazwy();
		}
	}

	@Override
	protected boolean isLongConnection() {
		return true;
	}

	@Override
	protected String getSubtitle() {
		// The subtitle shows the document number.
		return getValueString(NR);
	}

	@Override
	protected String getRecentName() {
		String nazwa = getDisplayText(NAZWADOKUMENTU);		
		if (Utils.isEmpty(nazwa)) {
			// An empty display name falls back to the base class's recent name.
			nazwa = super.getRecentName();
		}
		return nazwa;
	}

	@Override
	protected String getRecentDetails() {
		// Only the trimmed first line of the description is used; if it is empty or repeats the
		// document name ignoring case, the number is shown instead. For example,
		// "Umowa\nszczegóły" with name "UMOWA" yields NR.
		String opis = getDisplayText(OPIS);
		int newlineIndex = opis.indexOf('\n');
		if (newlineIndex >= 0) {
			opis = opis.substring(0, newlineIndex).trim();
		}
		if (Utils.isEmpty(opis) || opis.equalsIgnoreCase(getDisplayText(NAZWADOKUMENTU))) {
			opis = getValueString(NR);
		}
		return opis;
	}

	@Override
	protected void onGetFoto(final byte[] foto, final String field, final String fileName, final int index) {
		super.onGetFoto(foto, field, fileName, index);
		// A null or empty image clears all four file fields, but only in mode 0, so saved records
		// keep their file.
		if (foto == null || foto.length == 0) {
			if (getMode() == Const.ActivityItemModes.ADD) {
				setValueEmpty(NAZWAPLIKU);
				setValueEmpty(NAZWADOKUMENTU);
				setValueInteger(ROZMIAR, 0);
				setValueEmpty(PLIK);
			}
		} else {
			final int size = foto.length;
			// Same byte limit as for picked files.
			if (size > Const.Max.UPLOAD_FILE_SIZE) {
				getApp().toastShort(
						"Wybrany obraz (" + Utils.formatSize(size) + ") jest za duży (maksymalny rozmiar "
							+ Utils.formatSize(Const.Max.UPLOAD_FILE_SIZE) + ")"
				);
			} else {
				// Nothing is stored until a name is confirmed in dialog 10, which defaults to the
				// source file's name or "foto.jpg".
				executeDialog(10,
						getDialogInputTextArgs("Podaj nazwę", Utils.isEmpty(fileName) ? "foto.jpg" : Utils.extractFileName(fileName), 1, 0, new ParcelableOnClickListener() {
	
							@Override
							public void onSetValue(final DialogInterface dialog, final Object value, final int which) {
								super.onSetValue(dialog, value, which);
								final String nazwa = (String) value;
								// Both names are uppercased here, and the size and bytes captured
								// from the enclosing call are stored alongside them; the
								// description is not updated on this path.
								setValueString(NAZWAPLIKU, nazwa.toUpperCase(Utils.getLocale()));
								setValueString(NAZWADOKUMENTU, Utils.extractBaseName(nazwa).toUpperCase(Utils.getLocale()));
								setValueInteger(ROZMIAR, size);
								setValueBytes(PLIK, foto);
							}

						})
				);
			}
		}
	}

}
