package pl.solnelix.gonetdroid.ui.base;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import org.json.JSONArray;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.GoNetDroidApplication;
import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.ParamsCache;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.Adres;
import pl.solnelix.gonetdroid.entities.ChooseItems;
import pl.solnelix.gonetdroid.entities.FilterValue;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.entities.Session;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.interfaces.OnDialogFinishOld;
import pl.solnelix.gonetdroid.interfaces.OnResponse;
import pl.solnelix.gonetdroid.ui.ActivityAbout;
import pl.solnelix.gonetdroid.ui.BlobStorage;

/**
 * Base activity holding shared helpers that open add, edit, list, choose and map screens and check
 * rights and licences. Lint's "Registered" check is suppressed because this class has no manifest
 * entry of its own.
 */
@SuppressLint("Registered")
public class BaseActivity extends SherlockFragmentActivity implements
        OnDialogFinishOld, OnResponse, LocationListener, View.OnClickListener,
        DialogInterface.OnCancelListener {

	/**
	 * Null until a subclass assigns it; activityVars depends on it.
	 */
	protected BaseActivityController controller = null;
	protected Dialog dialog;

	/**
	 * Dodanie nowego zamówienia na podstawie zadania
	 */
	protected void dodajZamowienieZZadania(int idkontrahenta, int idodbiorcy, int idetapu, int idinstalacji, String numerstr, int startActivityMode) {
		JSONObject values = new JSONObject();
		try {
            if(!Utils.isEmpty(numerstr)) {
                // The configuration value picks which field gets the task number: 1 opis, 2 uwagi,
                // 3 numerobcy, 4 numerexx. Any other value sets no field. This runs only when
                // numerstr is not empty.
                switch (ParamsCache.getValue("C_KNF_ZAMOWIENIA_KOPIUJ_NUMER_ZADANIA").asInteger()) {
                    case 1:
                        values.put("opis", numerstr);
                        break;
                    case 2:
                        values.put("uwagi", numerstr);
                        break;
                    case 3:
                        values.put("numerobcy", numerstr);
                        break;
                    case 4:
                        values.put("numerexx", numerstr);
                        break;
                }
            }
			values.put("idkontrahenta", idkontrahenta);
			values.put("idodbiorcy", idodbiorcy);
			values.put("idetapu", idetapu);
			values.put("idinstalacji", idinstalacji);
		} catch (Exception e) {
			Log.logError(this, "W czasie tworzenia okna zam\u00f3wienia wyst\u0105pi\u0142 b\u0142\u0105d: " + e.getMessage());
		}
		startAddActivity(52, values, null, startActivityMode);
	}
	
	/**
	 * Przejdź do korespondencji projektu
	 * 
	 * @param idprojektu
	 */
	protected void korespondencjaProjektu(int idprojektu) {
        FilterValues filterValues = new FilterValues();
        filterValues.setCustom(true);
        // Both filters are identical to those in korespondencjaKontrahenta except for the id
        // field. Archived entries are excluded ("arc" false, labelled "nie").
        filterValues.getItems().add(new FilterValue("arc", 1, Value.getValue(Boolean.valueOf(false), 3), "nie", true, false));
        filterValues.getItems().add(new FilterValue("idinwestycja", 1, Value.getValue(Integer.valueOf(idprojektu), 2), "", true, true));

		startListActivity(Action.getEmpty(27, 3), 0, filterValues);
	}



    /**
     * Przejdź do korespondencji kontrahenta
     *
     * @param idkontrahenta
     */
    protected void korespondencjaKontrahenta(int idkontrahenta) {
        FilterValues filterValues = new FilterValues();
        filterValues.setCustom(true);
        filterValues.getItems().add(new FilterValue("arc", 1, Value.getValue(Boolean.valueOf(false), 3), "nie", true, false));
        filterValues.getItems().add(new FilterValue("idkontrahenta", 1, Value.getValue(Integer.valueOf(idkontrahenta), 2), "", true, true));

        startListActivity(Action.getEmpty(27, 3), 0, filterValues);
    }


	protected void dodajEtap(int idinwestycja, int idmanagera, int startActivityMode) {
		JSONObject values = new JSONObject();
		try {
			values.put("idinwestycja", idinwestycja);
			values.put("idmanagera", idmanagera);
		} catch (Exception e) {
			Log.logError(this, "W czasie tworzenia okna etapu wyst\u0105pi\u0142 b\u0142\u0105d: " + e.getMessage());
		}
		startAddActivity(22, values, null, startActivityMode);
	}
	
	protected void dodajProjekt(int idkontrahenta, int idadresata, int startActivityMode) {
		JSONObject values = new JSONObject();
		try {
			// Only positive ids are put; 0 or a negative id leaves the key out rather than sending
			// 0.
			if (idkontrahenta > 0) {
				values.put("idkontrahenta", idkontrahenta);
			}
			if (idadresata > 0) {
				values.put("idadresata", idadresata);
			}
		} catch (Exception e) {
			Log.logError(this, "W czasie tworzenia okna projektu wyst\u0105pi\u0142 b\u0142\u0105d: " + e.getMessage());
		}
		startAddActivity(21, values, null, startActivityMode);
	}

    protected void dodajTowarPowiazany(int idtowaruroot, int idtowaru, int startActivityMode) {
        JSONObject values = new JSONObject();
        try {
            if(idtowaruroot > 0)
                values.put("idtowaruroot", idtowaruroot);
            if(idtowaru > 0)
                values.put("idtowaru", idtowaru);
        } catch (Exception e) {
            Log.logError(this, "W czasie tworzenia okna dodawania towaru powi\u0105zanego wyst\u0105pi\u0142 b\u0142\u0105d: " + e.getMessage());
        }
        startAddActivity(98, values, null, startActivityMode);
    }

	protected void dodajInstalacje(int idkontrahenta, int idmiejscainstalacji, int startActivityMode) {
		JSONObject values = new JSONObject();
		try {
            if (idkontrahenta > 0) {
                // The customer is also prefilled as the recipient (idodbiorcy).
                values.put("idkontrahenta", idkontrahenta);
                values.put("idodbiorcy", idkontrahenta);
            }
                if (idmiejscainstalacji > 0) {
                    values.put("idmiejscainstalacji", idmiejscainstalacji);
                }
		} catch (Exception e) {
			Log.logError(this, "W czasie tworzenia okna instalacji wyst\u0105pi\u0142 b\u0142\u0105d: " + e.getMessage());
		}
		startAddActivity(61, values, null, startActivityMode);
	}

	protected void dodajUrzadzenie(int idkontrahenta,int idinstalacji, int idtowaru, int startActivityMode) {
		JSONObject values = new JSONObject();
		try {
			if (idkontrahenta > 0) {
				values.put("idkontrahenta", idkontrahenta);
			}
			if (idinstalacji > 0) {
				values.put("idinstalacji", idinstalacji);
			}
			if (idtowaru > 0) {
				values.put("idtowaru", idtowaru);
			}
		} catch (Exception e) {
			Log.logError(this, "W czasie tworzenia okna urz\u0105dzenia wyst\u0105pi\u0142 b\u0142\u0105d: " + e.getMessage());
		}
		startAddActivity(60, values, null, startActivityMode);
	}

    protected void dodajUrzadzenieDane(int idurzadzenia, long datawymiany, int startActivityMode) {
        JSONObject values = new JSONObject();
        // The replacement date is put only when positive. This opens the edit form for the
        // existing device, not the add form.
        if(datawymiany > 0) {
            try {
                    values.put("datawymiany", datawymiany);
            } catch (Exception e) {
                Log.logError(this, "W czasie tworzenia okna wymiany danych urz\u0105dzenia wyst\u0105pi\u0142 b\u0142\u0105d: " + e.getMessage());
            }
        }
        startEditActivity(60, idurzadzenia, startActivityMode, values);
    }

	protected void dodajPrzeglad(int idinstalacji, int idurzadzenia, int licznik, int startActivityMode) {
		JSONObject values = new JSONObject();
        try {
            if (idurzadzenia > 0) {
                values.put("idurzadzenia", idurzadzenia);
            }
			if (idinstalacji > 0) {
				values.put("idinstalacji", idinstalacji);
			}
			// A counter of 0 is not sent, so the form keeps its own default.
			if (licznik > 0) {
				values.put("licznik", licznik);
			}
		} catch (Exception e) {
			Log.logError(this, "W czasie tworzenia okna przegl\u0105du wyst\u0105pi\u0142 b\u0142\u0105d: " + e.getMessage());
		}
		startAddActivity(63, values, null, startActivityMode);
	}

	protected void dodajMiejsceInstalacji(int idkontrahenta, String nazwa, int startActivityMode) {
		JSONObject values = new JSONObject();
		try {
			if (idkontrahenta > 0) {
				values.put("idkontrahenta", idkontrahenta);
			}
            if(!Utils.isEmpty(nazwa))
                values.put("nazwa", nazwa);
		} catch (Exception e) {
			Log.logError(this, "W czasie tworzenia okna miejsca instalacji wyst\u0105pi\u0142 b\u0142\u0105d: " + e.getMessage());
		}
		startAddActivity(65, values, null, startActivityMode);
	}

	protected void dodajZalacznik(int idtabeli, int idrekordu, int startActivityMode) {
		JSONObject values = new JSONObject();
		try {
			values.put("idtabeli", idtabeli);
			values.put("idrekordu", idrekordu);
            // Attachment type 0, and baza repeats idtabeli.
            values.put("typzalacznika", 0);
			values.put("baza", idtabeli);
		} catch (Exception e) {
			Log.logError(this, "W czasie tworzenia okna zadania wyst\u0105pi\u0142 b\u0142\u0105d: " + e.getMessage());
		}
		startAddActivity(48, values, null, startActivityMode);
	}

	protected void dodajKontrahentaProjektu(int idinwestycji, int idkontrahenta, int startActivityMode) {
		JSONObject values = new JSONObject();
		try {
			values.put("idinwestycji", idinwestycji);
			values.put("idkontrahenta", idkontrahenta);
		} catch (Exception e) {
			Log.logError(this, "W czasie tworzenia okna dodawania wyst\u0105pi\u0142 b\u0142\u0105d: " + e.getMessage());
		}
		startAddActivity(13, values, null, startActivityMode);
	}

    protected void dodajKontrahentaInstalacji(int idinstalacji, int startActivityMode) {
        JSONObject values = new JSONObject();
        try {
            values.put("idinstalacji", idinstalacji);
        } catch (Exception e) {
            Log.logError(this, "W czasie tworzenia okna dodawania wyst\u0105pi\u0142 b\u0142\u0105d: " + e.getMessage());
        }
        startAddActivity(64, values, null, startActivityMode);
    }

	protected void dodajKontaktProjektu(int idinwestycji, int idkontaktu, int startActivityMode) {
		JSONObject values = new JSONObject();
		try {
			values.put("idinwestycji", idinwestycji);
			values.put("idkontaktu", idkontaktu);
		} catch (Exception e) {
			Log.logError(this, "W czasie tworzenia okna dodawania wyst\u0105pi\u0142 b\u0142\u0105d: " + e.getMessage());
		}
		startAddActivity(11, values, null, startActivityMode);
	}

	protected void dodajOperatoraProjektu(int idinwestycji, int idoperatora, int startActivityMode) {
		JSONObject values = new JSONObject();
		try {
			values.put("idinwestycji", idinwestycji);
			values.put("idoperatora", idoperatora);
		} catch (Exception e) {
			Log.logError(this, "W czasie tworzenia okna dodawania wyst\u0105pi\u0142 b\u0142\u0105d: " + e.getMessage());
		}
		startAddActivity(66, values, null, startActivityMode);
	}

    protected void dodajTowarProjektu(int idinwestycji, int idtowaru, int startActivityMode) {
        JSONObject values = new JSONObject();
        try {
            values.put("idinwestycji", idinwestycji);
            values.put("idtowaru", idtowaru);
        } catch (Exception e) {
            Log.logError(this, "W czasie tworzenia okna dodawania wyst\u0105pi\u0142 b\u0142\u0105d: " + e.getMessage());
        }
        startAddActivity(96, values, null, startActivityMode);
    }

    protected void dodajTowarKontrahenta(int idkontrahenta, int idtowaru, int startActivityMode) {
        JSONObject values = new JSONObject();
        try {
            values.put("idkontrahenta", idkontrahenta);
            values.put("idtowaru", idtowaru);
        } catch (Exception e) {
            Log.logError(this, "W czasie tworzenia okna dodawania wyst\u0105pi\u0142 b\u0142\u0105d: " + e.getMessage());
        }
        startAddActivity(100, values, null, startActivityMode);
    }

    protected void dodajZadaniaTowary(int idzadania, int startActivityMode) {
        JSONObject values = new JSONObject();
        try {
            values.put("idzadania", idzadania);
        } catch (Exception e) {
            Log.logError(this, "W czasie tworzenia okna dodawania wyst\u0105pi\u0142 b\u0142\u0105d: " + e.getMessage());
        }
        startAddActivity(119, values, null, startActivityMode);
    }

    protected void dodajZadaniaPrace(int idzadania, int startActivityMode) {
        JSONObject values = new JSONObject();
        try {
            values.put("idzadania", idzadania);
        } catch (Exception e) {
            Log.logError(this, "W czasie tworzenia okna dodawania wyst\u0105pi\u0142 b\u0142\u0105d: " + e.getMessage());
        }
        startAddActivity(118, values, null, startActivityMode);
    }


    protected void dodajWiadomosc(String temat, String tresc, Integer[] adresaci, int idtabeli, int idobiektu, int startActivityMode) {
		JSONObject values = new JSONObject();
		try {
            // The body is sent Base64-encoded. It uses the platform default charset, and
            // Base64.DEFAULT wraps lines, so "abc" becomes "YWJj\n". A null tresc throws here; the
            // catch logs it and the window still opens with no fields set.
            values.put("tresc", Base64.encodeToString(tresc.getBytes(), Base64.DEFAULT));
			values.put("temat", temat);
			if(adresaci != null && adresaci.length > 0)
                values.put("adresaci", new JSONArray(Arrays.asList(adresaci)));
			values.put("idtabeli", idtabeli);
			values.put("idobiektu", idobiektu);
		} catch (Exception e) {
			Log.logError(this, "W czasie tworzenia okna zadania wyst\u0105pi\u0142 b\u0142\u0105d: " + e.getMessage());
		}
		startAddActivity(45, values, null, startActivityMode);
	}

    protected void dodajRezerwacje(int idkontrahenta, int idkontaktu, int idzasobu, int idetapu, int startActivityMode) {
        JSONObject values = new JSONObject();
        try {
            values.put("idkontrahenta", idkontrahenta);
            // idkontaktu is stored under the key idadresata.
            values.put("idadresata", idkontaktu);
            values.put("idetapu", idetapu);
        } catch (Exception e) {
            Log.logError(this, "W czasie tworzenia okna rezerwacji wyst\u0105pi\u0142 b\u0142\u0105d: " + e.getMessage());
        }
        startAddActivity(58, values, null, startActivityMode);
    }

    protected void dodajKontakt(String kontakt, String email, int idkontrahenta, int startActivityMode) {
        JSONObject values = new JSONObject();
        try {
            // idkontrahenta is always put, even when 0; name and email only when not empty.
            values.put("idkontrahenta", idkontrahenta);
            if(!Utils.isEmpty(kontakt))
                values.put("kontakt", kontakt);
            if(!Utils.isEmpty(email))
                values.put("email", email);
        } catch (Exception e) {
            Log.logError(this, "W czasie tworzenia okna kontaktu wyst\u0105pi\u0142 b\u0142\u0105d: " + e.getMessage());
        }
        startAddActivity(24, values, null, startActivityMode);
    }



	protected void pokazDojazd(Adres adres) {
		pokazDojazd(adres.getAdres(), adres.getAdresDom(), adres.getAdresMieszkanie(), adres.getKodPocztowy(), adres.getMiasto());
	}
	
	protected void pokazDojazd(String adres, String adresDom, String adresMieszkanie, String kodpocztowy, String miasto) {
		// Only street, house number and city are joined with "+"; flat number and postal code are
		// not part of the query. The parts are not URL-encoded, and a null part appears as the
		// text "null".
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + adres + "+"+ adresDom + "+" + miasto));
		try {
			startActivity(intent);
		} catch (Exception e) {
			processException(e, "W czasie uruchamiania aplikacji nawigacji wyst\u0105pi\u0142 b\u0142\u0105d");
		}
	}

	
	protected void naMapie(Adres adres) {
		naMapie(adres.getAdres(), adres.getAdresDom(), adres.getAdresMieszkanie(), adres.getKodPocztowy(), adres.getMiasto());
	}
	
	protected void naMapie(String adres, String adresDom, String adresMieszkanie, String kodpocztowy, String miasto) {
		// The 0,0 coordinates with a q parameter make the map app search by the address text.
		Intent geoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + adres + "+"+ adresDom + "+" + miasto));
		try {
			startActivity(geoIntent);
		} catch (Exception e) {
			processException(e, "W czasie uruchamiania aplikacji mapy wyst\u0105pi\u0142 b\u0142\u0105d");
		}
	}	
	
	
	protected void chooseItem(ChooseItems items, String title, String field, String dictionary, int id, int ico, boolean allowRefresh) {
		// The list is stored in BlobStorage, so only its long id goes into the Intent extras.
		long blobId = BlobStorage.putBlob(items.toByteArray());
		// -1 for both source ids means no source record or table.
		chooseItem(blobId, title, field, dictionary, id, ico, allowRefresh, -1, -1);
	}

    protected void chooseItem(ChooseItems items, String title, String field, String dictionary, int id, int ico, boolean allowRefresh, int sourceRecordId, int sourceTableId) {
        long blobId = BlobStorage.putBlob(items.toByteArray());
        chooseItem(blobId, title, field, dictionary, id, ico, allowRefresh, sourceRecordId, sourceTableId);
    }

	protected void chooseItem(long blobId, String title, String field, String dictionary, int id, int ico, boolean allowRefresh, int sourceRecordId, int sourceTableId) {
		Intent intent = new Intent(getApp(), ActivityChoose.class);
		intent.putExtra("pl.solnelix.gonetdroid.BLOBID", blobId);
        intent.putExtra("pl.solnelix.gonetdroid.FIELD", field);
        intent.putExtra("pl.solnelix.gonetdroid.DICTIONARY", dictionary);
			intent.putExtra("pl.solnelix.gonetdroid.TITLE", title);
            intent.putExtra("pl.solnelix.gonetdroid.ICO", ico);
            intent.putExtra("pl.solnelix.gonetdroid.ID", id);
        intent.putExtra("pl.solnelix.gonetdroid.ALLOWREFRESH", allowRefresh);
        intent.putExtra("pl.solnelix.gonetdroid.SOURCERECORDID", sourceRecordId);
        intent.putExtra("pl.solnelix.gonetdroid.SOURCETABLEID", sourceTableId);
        // Request code 8; the choice comes back to onActivityResult with that code.
        startActivityForResult(intent, 8);
	}
	
	protected void chooseItem(ChooseItems items, String title, int id) {
		// Short form with empty field and dictionary, no icon (-1), refresh off and no source ids.
		chooseItem(items, title, "", "", id, -1, false, -1, -1);
	}
	
	
	protected boolean hasRight(String[] right) {
		return getSession().hasRight(right);
	}

    protected boolean hasRightMsg(String[] right) {
        boolean result = true;
        if(!hasRight(right)) {
            // right[1] is shown as the right's name, so every rights array needs at least two
            // elements.
            executeDialog(3, getDialogAlertArgs("Brak uprawnienia: \""+right[1]+"\""));
            result = false;
        }
        return result;
    }

    protected boolean hasRightToast(String[] right) {
		boolean result = true;
		if(!hasRight(right)) {
			getApp().toastLong("Brak uprawnienia: \""+right[1]+"\"");
			result = false;
		}
		return result;
	}

    public boolean hasLicenceMsg(int licenceBit) {
        boolean result = true;
        if(!getSession().hasLicence(licenceBit)) {
            // Const.Licence.getName must return non-null for the bit, since toLowerCase is called
            // on it.
            executeDialog(3, getDialogAlertArgs("Brak licencji na: \"" + Const.Licence.getName(licenceBit).toLowerCase() + "\""));
            result = false;
        }
        return result;
    }

    public boolean hasLicence(int licenceBit) {
        return getSession().hasLicence(licenceBit);
    }


	/**
	 * Wyświetl ActivityAbout
	 */
	protected void about() {
		Intent i = new Intent(this, ActivityAbout.class);	
		startActivity(i);
	}
	
	
	
	public GoNetDroidApplication getApp() {
		return (GoNetDroidApplication)getApplication();
	}

	@SuppressLint("NewApi")
	public static String getExternalFilesDir() {

		// DIRECTORY_DOCUMENTS needs API 19; the NewApi suppression covers that.
		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath();
		String folder = "/GoNet/";

        File dir = new File(path + folder);
        // Creates the folder and any missing parents on first use.
        if(!dir.exists())
            dir.mkdirs();

		// Returned with a trailing slash so callers can append a file name directly.
		return dir.getAbsolutePath() +"/";
	}


	protected boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	
	public Session getSession() {
		return getApp().getSession();
	}
	
	/**
	 * Does nothing when getControl gives null, so ids absent from the current layout are ignored.
	 */
	protected void setTextViewText(int id, String text) {
		TextView txv = (TextView)getControl(id);
		if(txv != null)
			txv.setText(text);
	}	
	
	protected void setTextViewOnClickListener(int id, View.OnClickListener onClickListener) {
		TextView txv = (TextView)getControl(id);
		if(txv != null)
			txv.setOnClickListener(onClickListener);
	}

    private void showLog() {
        File dir=new File(Log.logDir());
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return true;
            }
        };
        File[] files = dir.listFiles(filter);
        // listFiles gives null when the log directory is missing or cannot be read.
        if(files != null) {
            // Sorts by path in reverse, so index 0 holds the greatest name and the 15-file cut
            // keeps the first 15 in that order.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return rhs.compareTo(lhs);
                }
            });
            // keep only the 15 newest log files
            for(int i=15; i<files.length; i++) {
                files[i].delete();
            }
            final String[] logs = new String[files.length];
            for(int i = 0; i< files.length; i++)
                logs[i] = files[i].getName();
            executeDialog(12, getDialogInputChooseArgs("Wybierz plik", logs, 0, new ParcelableOnClickListener() {
                @Override
                public void onSetValue(DialogInterface dialog, Object value, int which) {
                    super.onSetValue(dialog, value, which);
                    // Log.logDir() is joined straight to the name, so it must end with a
                    // separator. which is the position in logs.
                    String url = "file://" + Log.logDir() + logs[which];
                    BaseActivity.this.startWebViewActivity(url);
                }
            }));
        } else
            getApp().toastShort("Brak plikow log!");
    }

	protected Bundle activityVars() {
		// Throws if controller has not been set.
		return controller.getActivityVars();
	}
}
