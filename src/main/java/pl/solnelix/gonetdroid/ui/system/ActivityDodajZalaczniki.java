/*
 * Builds an attachment entry form, keeps its record-target fields consistent as the user edits,
 * and prefills it from a file shared to the activity. When no metadata is given,
 * onLoadMetadataItems creates the field set in add mode. onAfterSetValue reacts to changes of
 * akcja and baza by clearing, showing, hiding or retargeting idrekordu and baza. After the base
 * metadata step, onGetMetadataItems reads the launching intent and passes a stream URI to attach.
 * attach copies the file's name, URI, path and bytes into nazwa, tresc, opis and zalacznik.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.MetadataItems;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;

public class ActivityDodajZalaczniki extends ActivityItem {
	@Override
	protected MetadataItems onLoadMetadataItems(MetadataItems m) {
		// The form is built here only when no metadata is supplied, in mode 0 with an empty action
		// for T_ZALACZNIKI; supplied metadata is returned unchanged.
		if (m == null) {
			// dodawanie elementu
			itemController.setMode(0);
			itemController.setAction(Action.getEmpty(Const.TableId.T_ZALACZNIKI, 0));

			m = new MetadataItems();
			MetadataItem mi;

			// The value chosen here drives the branches in onAfterSetValue.
			mi = new MetadataItem(AKCJA, "Akcja", 2);
			mi.setDictionary("ZALACZNIKIAKCJE");
			m.add(mi);

			mi = new MetadataItem("typzalacznika", "Typ", 2);
			mi.setVisible(false);
			mi.setDictionary("SLTYPZAL");
			mi.setSize(12);
			mi.setValue(Value.getValue(0, 2));
			m.add(mi);

			mi = new MetadataItem("baza", "Baza", 2);
			mi.setShowing(false);
			mi.setDictionary("SLTABELE");
			mi.setSize(12);			
			m.add(mi);
		
			mi = new MetadataItem("datawpisu", "Data wpisu", 8);
			mi.setVisible(false);
			mi.setValue(Value.getValue(Utils.currentTimestamp(), 8));
			m.add(mi);

			// idrekordu and idtabeli each name the other through addRequireKey; they start at 1410
			// and T_KONTRAHENT.
			mi = new MetadataItem("idrekordu", "ID rekordu", 2);
			mi.setShowing(false);
			mi.addRequireKey("idtabeli");
			mi.setValue(Value.getValue(1410, 2));
			m.add(mi);

			mi = new MetadataItem("idtabeli", "ID tabeli", 2);
			mi.setVisible(false);
			mi.addRequireKey("idrekordu");
			mi.setValue(Value.getValue(Const.TableId.T_KONTRAHENT, 2));
			m.add(mi);

			mi = new MetadataItem("iddokumentuzal", "Dokument", 2);
			mi.setVisible(false);	
			mi.setDictionary("DBDOKUMENTY");
			mi.setTableId(Const.TableId.T_DOKUMENTY);
			m.add(mi);

			mi = new MetadataItem("blokadaedycji", "Blokada edycji", 3);
			mi.setVisible(false);
			mi.setValue(Value.getValue(false, 3));
			m.add(mi);
	
			mi = new MetadataItem("export", "Czy eksportować na FTP", 2);
			mi.setVisible(false);
			// export lists typzalacznika, rozmiar and itself as validate keys.
			mi.addValidateKey("typzalacznika");
			mi.addValidateKey("rozmiar");
			mi.addValidateKey("export");
			m.add(mi);

			mi = new MetadataItem("tresc", "Treść", 10);
			mi.setCategory("Treść");
			m.add(mi);

			mi = new MetadataItem("nazwa", "Nazwa", 1);
			mi.setSubType(18);
			mi.setMaxLen(250);
			m.add(mi);

			mi = new MetadataItem("opis", "Opis", 1);
			mi.setMaxLen(250);
			m.add(mi);
        	
        	mi = new MetadataItem("rozmiar", "Rozmiar", 2);
        	mi.setSubType(11);
        	m.add(mi);
        	
        	// Hidden field that receives the raw file bytes read in attach.
        	mi = new MetadataItem("zalacznik", "Załącznik", 9);
        	mi.setVisible(false);
        	m.add(mi);
        }
		return m;
	}

	@Override
	protected void onAfterSetValue(MetadataItem item) {
		super.onAfterSetValue(item);

		if (item.is(AKCJA)) {
			// Case 0 pins baza to T_KORESPONDENCJA, read-only and hidden; case 1 retargets
			// idrekordu like a baza change; case 2 makes baza editable with idrekordu hidden; any
			// other value clears and hides both fields.
			switch (getValueInteger(AKCJA)) {
			case 0:
				// Each branch clears idrekordu first, so a record picked for an earlier target is
				// never kept.
				setValueEmpty("idrekordu");
				setControlShowing("idrekordu", false);
				setValueIntegerAndRefresh("baza", Const.TableId.T_KORESPONDENCJA);
				setReadOnly("baza", true);
				setControlShowing("baza", false);
				break;
			case 1:
				setValueEmpty("idrekordu");
				if (isEmpty("baza")) {
					setControlShowing("idrekordu", false);
				} else {
					setControlShowing("idrekordu", true);
					// The table id always follows baza, but the dictionary changes only for
					// T_KONTRAHENT and T_ZADANIA; other tables keep whatever dictionary was set
					// before.
					getItem("idrekordu").setTableId(getValueInteger("baza"));
					switch (getValueInteger("baza")) {
					case Const.TableId.T_KONTRAHENT: 
						getItem("idrekordu").setDictionary("DBSLKONTRAH");	
						break;
					case Const.TableId.T_ZADANIA: 
						getItem("idrekordu").setDictionary("DBSLZADANIE");	
						break;		
					}
				}
				setReadOnly("baza", false);
				setControlShowing("baza", true);
				break;
			case 2:
				setValueEmpty("idrekordu");
				setControlShowing("idrekordu", false);
				setReadOnly("baza", false);
				setControlShowing("baza", true);
				break;
			default:
				setValueEmpty("idrekordu");
				setControlShowing("idrekordu", false);
				setValueEmpty("baza");
				setControlShowing("baza", false);
				break;			
			}
		}

		// A baza change repeats the retargeting of akcja case 1 without changing baza's own
		// visibility or read-only state.
		if (item.is("baza")) {
			setValueEmpty("idrekordu");
			if (isEmpty("baza")) {
				setControlShowing("idrekordu", false);
			} else {
				setControlShowing("idrekordu", true);
				getItem("idrekordu").setTableId(getValueInteger("baza"));
				switch (getValueInteger("baza")) {
				case Const.TableId.T_KONTRAHENT: 
					getItem("idrekordu").setDictionary("DBSLKONTRAH");	
					break;
				case Const.TableId.T_ZADANIA: 
					getItem("idrekordu").setDictionary("DBSLZADANIE");	
					break;		
				}
			}
		}
	}

	private static final String AKCJA = "akcja";

	@Override
	protected void onGetMetadataItems() {
		super.onGetMetadataItems();
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		// ACTION_SEND attaches its stream for any non-null type, while ACTION_SEND_MULTIPLE is
		// handled only for image/ types.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			handleSendImage(intent);
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
			if (type.startsWith("image/")) {
				handleSendMultipleImages(intent);
			}
		}
	}

	void handleSendImage(Intent intent) {
		attach((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	void handleSendMultipleImages(Intent intent) {
		ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		if (imageUris != null) {
			// Only the first URI in the shared list is attached.
			attach(imageUris.get(0));
		}
	}

	/** Fills the form with that shared file's name, address, path and bytes. */
	void attach(Uri imageUri) {
		// A null URI leaves every field untouched.
		if (imageUri != null) {
			setValueString("nazwa", getFileName(imageUri));
			setValueString("tresc", imageUri.toString());
			setValueString("opis", imageUri.getPath());
			InputStream iStream = null;
			try {
				// The whole stream is read into memory in 1024-byte chunks; a 2500-byte file is
				// read as 1024, 1024 and 452 bytes, then read returns -1.
				iStream = getContentResolver().openInputStream(imageUri);
				ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

				int bufferSize = 1024;		
				byte[] buffer = new byte[bufferSize];

				int len = 0;
				while ((len = iStream.read(buffer)) != -1) {
					byteBuffer.write(buffer, 0, len);
				}
				setValueBytes("zalacznik", byteBuffer.toByteArray());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The stream is closed whether or not reading succeeded.
				if (iStream != null) {
					try {
						iStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * For content URIs the display name comes from the first row of the resolver query; the cursor
	 * is closed even if reading it throws.
	 */
	public String getFileName(Uri uri) {
		String result = null;
		if (uri.getScheme().equals("content")) {
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
					result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		// fall back to the last path segment
		if (result == null) {
			result = uri.getPath();
			// For example, path /storage/pics/a.jpg gives a.jpg, while a path with no slash is
			// returned whole.
			int cut = result.lastIndexOf('/');
			if (cut != -1) {
				result = result.substring(cut + 1);
			}
		}
		return result;
	}
}
