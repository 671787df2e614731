package pl.solnelix.gonetdroid.ui.system;

import android.content.DialogInterface;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.ItemData;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestGetFile;
import pl.solnelix.gonetdroid.requests.RequestSyncKSeF;
import pl.solnelix.gonetdroid.requests.RequestUpdateItem;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetFile;
import pl.solnelix.gonetdroid.responses.ResponseSyncKSeF;
import pl.solnelix.gonetdroid.ui.base.ActivityList;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;
import pl.solnelix.gonetdroid.ui.base.MailtoGoNet;

/**
 * Wspólna logika czynności na dokumencie KSeF: otwarcie, udostępnienie i wysłanie
 * pliku dokumentu, zapis z ustawieniem pola (ukryj / odrzuć) oraz synchronizacja
 * z KSeF. Żądania wykonywane są asynchronicznie, wynik trafia do callbacków.
 */
public final class KSeFAkcje {

    private KSeFAkcje() {
        // narzędzia statyczne - bez instancji
    }

    /** Akcje na pliku dokumentu. */
    public static final int OTWORZ = 1;
    public static final int UDOSTEPNIJ = 2;
    public static final int WYSLIJ = 3;

    /** Nazwy pól dokumentu KSeF ustawianych przez zapytajIZapisz. */
    public static final String ODRZUCONY = "odrzucony";
    public static final String UKRYTY = "ukryty";

    /** Prawa do ukrywania i odrzucania dokumentów KSeF. */
    public static final String[] PRAWO_UKRYWANIE = {"ks14", "Ukrywanie dokumentów KSeF"};
    public static final String[] PRAWO_ODRZUCANIE = {"ks15", "Odrzucanie dokumentów KSeF"};
    /** Prawo sesji uprawniające do widzenia/cofania ukrytych dokumentów KSeF. */
    public static final String[] PRAWO_UKRYTE = {"ks7", "Dostęp do dokumentów ukrytych KSeF"};

    /**
     * Pyta o zgodę i zapisuje wybrane pole dokumentu KSeF ("ukryty"/"odrzucony" = TAK). Po
     * zapisie (tak/nie) wywołuje po.run(ok) - odświeżenie listy, ekranu i menu należy do
     * wywołującego.
     */
    public static void zapytajIZapisz(final BaseActivity activity, final int id, final String pole,
                                      final PoZapisie po) {
        // Any value other than "ukryty", including null, takes the reject wording here and in the
        // toast, so callers should pass UKRYTY or ODRZUCONY.
        final boolean ukryj = "ukryty".equals(pole);
        String pytanie, szczegoly;
        if (ukryj) {
            pytanie = "Czy ukryć ten dokument KSeF?";
            // Bez dostępu do dokumentów ukrytych nie da się go ani zobaczyć, ani cofnąć
            // ukrycia - na to wskazuje komunikat.
            szczegoly = activity.getSession().hasRight(PRAWO_UKRYTE)
                    ? "Ukryty dokument widzą tylko osoby z dostępem do dokumentów ukrytych. Przywrócisz go na formatce edycji (pole „Ukryty”)."
                    : "Nie masz dostępu do dokumentów ukrytych - po ukryciu nie zobaczysz tego dokumentu i nie cofniesz ukrycia. Przywrócić go może osoba z tym dostępem.";
        } else {
            pytanie = "Czy odrzucić ten dokument KSeF?";
            szczegoly = "Cofniesz to na formatce edycji (pole „Odrzucony”).";
        }
        activity.executeDialog(4, activity.getDialogQuestionArgs(pytanie, szczegoly, new ParcelableOnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button saves. Any other choice neither writes nor calls po.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    zapisz(activity, id, pole, ukryj, po);
                }
            }
        }));
    }

    private static void zapisz(final BaseActivity activity, int id, String pole, final boolean ukryj,
                               final PoZapisie po) {
        ArrayList<ItemData> itemsData = new ArrayList<>(1);
        HashMap<String, Object> values = new HashMap<>(1);
        // The field is only ever set to true. Undoing it is left to the edit form that the dialog
        // text points to.
        values.put(pole, true);
        itemsData.add(new ItemData(Const.TableId.T_KSEF, id, null, values));
        activity.executeRequest(new RequestUpdateItem(itemsData).setOnResponseCallback(new OnResponseCallback() {
            @Override
            public void onResponse(Response response) {
                if (response.isOK()) {
                    activity.getApp().toastLong(ukryj ? "Dokument ukryty" : "Dokument odrzucony");
                } else {
                    activity.processResponseError(response);
                }
                // Runs on both outcomes, after the toast or the error handling. A null po is
                // allowed.
                if (po != null) po.run(response.isOK());
            }
        }));
    }

    /** Pobiera plik dokumentu i otwiera, udostępnia lub wysyła go zależnie od akcji. */
    public static void pobierz(final BaseActivity activity, int id, final int akcja) {
        // Decided once, so the request and the branch in the callback agree on whether the in-app
        // mail path is used.
        final boolean mailGoNet = (akcja == WYSLIJ && !MailtoGoNet.zewnetrzny(activity));
        activity.executeRequest(new RequestGetFile(Const.TableId.T_KSEF, id, akcja == OTWORZ, mailGoNet)
                .setCancellable(true).setOnResponseCallback(new OnResponseCallback() {
            @Override
            public void onResponse(Response response) {
                if (!response.isOK()) {
                    activity.processResponseError(response);
                    return;
                }
                final ResponseGetFile rp = (ResponseGetFile) response;

                // The in-app mail path returns before the file is saved to external storage.
                if (mailGoNet) {
                    wyslijGoNet(activity, rp);
                    return;
                }
                // If saving fails, none of the three actions runs. The user only gets the toast.
                if (!rp.saveToFile(BaseActivity.getExternalFilesDir())) {
                    activity.getApp().toastShort("Nie udało się zapisać pliku do " + BaseActivity.getExternalFilesDir());
                    return;
                }
                final String plik = rp.getSavedFile();
                if (akcja == OTWORZ) {
                    // plik HTML dostaje przed otwarciem znacznik trybu ciemnego
                    oznaczCiemny(plik);
                    Utils.openFile(activity, plik, rp.getMailSubject(), "", 4, true);
                } else if (akcja == WYSLIJ) {
                    Utils.sendFileByEmail(activity, plik, rp.getMailTo(), rp.getMailSubject(), rp.getMailBody());
                } else { // UDOSTEPNIJ
                    Utils.shareFile(activity, plik);
                }
            }
        }));
    }

    private static void wyslijGoNet(BaseActivity activity, ResponseGetFile rp) {
        JSONObject values = new JSONObject();
        try {
            // The contact id goes in only when it is positive. Otherwise the message goes out with
            // an empty values object.
            if (rp.getKontrahentId() > 0) values.put("idkontrahenta", rp.getKontrahentId());
        } catch (JSONException ignored) {
            // wiadomość bez kontrahenta
        }
        // The recipient array is built only for a positive id, else null is passed.
        activity.wyslijEmail(rp.getMailSubject(), rp.getMailBody(),
                rp.getMailToId() > 0 ? new int[]{rp.getMailToId()} : null, null,
                -1, 0, -1, rp.getCorrespondenceId(), -1, -1, values, 0);
    }

    /** Znacznik dopisywany na początku dokumentu KSeF w HTML. */
    public static final String ZNACZNIK_CIEMNY = "<!-- gonet-force-dark -->";

    /** Dopisuje znacznik trybu ciemnego na początku pliku HTML, jeśli go jeszcze nie ma. */
    private static void oznaczCiemny(String plik) {
        if (plik == null) return;
        // The check ignores case, so ".HTML" matches too. Any other extension, ".htm" included, is
        // left unchanged.
        if (!plik.toLowerCase(Utils.getLocale()).endsWith(".html")) return; // pozostałe pliki bez zmian
        String html = Utils.readFileAsString(plik);
        // The marker check makes this repeatable: reopening the same file does not stack markers.
        // An unreadable file (null) is left as is.
        if (html == null || html.startsWith(ZNACZNIK_CIEMNY)) return;
        try {
            FileOutputStream fos = new FileOutputStream(new File(plik));
            try {
                // The whole file is rewritten with the marker in front, encoded as UTF-8.
                fos.write((ZNACZNIK_CIEMNY + html).getBytes("UTF-8"));
            } finally {
                fos.close();
            }
        } catch (Exception ex) {
            Log.logError(KSeFAkcje.class, "Znacznik trybu ciemnego w " + plik + ": " + ex.getMessage());
        }
    }

    /**
     * Sprawdza stan synchronizacji z KSeF: gdy trwa - pokazuje jej stan, gdy ostatnia
     * zakończyła się błędem lub ostrzeżeniem - pyta o zgodę, w przeciwnym razie ją uruchamia.
     */
    public static void synchronizuj(final BaseActivity activity) {
        // This call only reads the state. The actual start goes through uruchomSynchronizacje with
        // false.
        activity.executeRequest(new RequestSyncKSeF(true).setCancellable(true).setOnResponseCallback(new OnResponseCallback() {
            @Override
            public void onResponse(Response response) {
                if (!response.isOK()) {
                    activity.processResponseError(response);
                    return;
                }
                ResponseSyncKSeF stan = (ResponseSyncKSeF) response;
                if (stan.isTrwa()) { // synchronizacja trwa - tylko komunikat
                    pokazTrwa(activity, stan);
                    return;
                }
                String wynik = stan.getWynik();
                // Any other result, null included, starts synchronisation without asking.
                boolean blad = "bad".equals(wynik);
                if (blad || "warn".equals(wynik)) {
                    // Poprzednia zakończyła się błędem lub ostrzeżeniem: pytamy z opisem
                    // przyczyny (komunikat serwisu), a operator decyduje, czy próba ma sens.
                    String kiedy = Utils.isEmpty(stan.getStart()) ? "" : " (" + stan.getStart() + ")";
                    String szczegoly = "Ostatnia" + kiedy + " zakończyła się "
                            + (blad ? "błędem" : "ostrzeżeniem") + ": " + stan.getKomunikat();
                    activity.executeDialog(4, activity.getDialogQuestionArgs(
                            "Synchronizować z KSeF?", szczegoly, new ParcelableOnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int wybor) {
                            if (wybor == DialogInterface.BUTTON_POSITIVE) {
                                uruchomSynchronizacje(activity);
                            }
                        }
                    }));
                    return;
                }
                uruchomSynchronizacje(activity);
            }
        }));
    }

    /** Uruchamia synchronizację z KSeF. */
    static void uruchomSynchronizacje(final BaseActivity activity) {
        activity.executeRequest(new RequestSyncKSeF(false).setCancellable(true).setOnResponseCallback(new OnResponseCallback() {
            @Override
            public void onResponse(Response response) {
                if (!response.isOK()) {
                    activity.processResponseError(response);
                    return;
                }
                ResponseSyncKSeF stan = (ResponseSyncKSeF) response;
                // The server can decline to start while a run is in progress. The user then sees
                // the same dialog as during the status check.
                if (!stan.isUruchomiono()) { // nie uruchomiono - synchronizacja już trwa
                    pokazTrwa(activity, stan);
                    return;
                }
                String poprzednia = "";
                // 0 means "just now" and a negative value adds nothing. For 90 minutes the
                // reference time is 90*60*1000 = 5,400,000 ms before now. The 1000L makes the
                // final product long.
                if (stan.getMinutTemu() == 0) {
                    poprzednia = " Poprzednia: przed chwilą.";
                } else if (stan.getMinutTemu() > 0) {
                    long teraz = System.currentTimeMillis();
                    poprzednia = " Poprzednia: " + DateUtils.getRelativeTimeSpanString(
                            teraz - stan.getMinutTemu() * 60 * 1000L, teraz, DateUtils.MINUTE_IN_MILLIS) + ".";
                }
                activity.getApp().toastLong("Wysłano polecenie synchronizacji z KSeF - nowe dokumenty "
                        + "pojawią się na listach po jej zakończeniu." + poprzednia);
                ActivityList.refresh(Const.TableId.T_KSEF);
            }
        }));
    }

    public interface PoZapisie {
        /** ok: czy zapis się udał. */
        void run(boolean ok);
    }

    /** Pokazuje komunikat o trwającej synchronizacji z czasem rozpoczęcia i postępem, jeśli są znane. */
    static void pokazTrwa(BaseActivity activity, ResponseSyncKSeF stan) {
        StringBuilder szczegoly = new StringBuilder();
        if (!Utils.isEmpty(stan.getStart())) szczegoly.append("Rozpoczęta ").append(stan.getStart());
        // Progress shows only strictly between 0 and 100. With a start time: "Rozpoczęta X, postęp
        // 40%. Nowe ...". Without one: "Postęp 40%. Nowe ...".
        if (stan.getPostep() > 0 && stan.getPostep() < 100) {
            szczegoly.append(szczegoly.length() > 0 ? ", postęp " : "Postęp ").append(stan.getPostep()).append("%");
        }
        if (szczegoly.length() > 0) szczegoly.append(". ");
        szczegoly.append("Nowe dokumenty pojawią się na listach po jej zakończeniu.");
        activity.executeDialog(1, activity.getDialogAlertArgs(
                "Synchronizacja z KSeF trwa", szczegoly.toString()));
    }
}
