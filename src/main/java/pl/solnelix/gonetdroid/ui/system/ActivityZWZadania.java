/*
 * Lists batch tasks and offers start and stop actions. Each action needs the long-pressed row to
 * be the row it targets, and asks for confirmation before anything is sent. A confirmed action
 * sends a one-item RequestUpdateItem that sets the task's "uruchomzadanie" or "zatrzymajzadanie"
 * flag to true. Task id 45 or 46 tags the request. onResponse recognises those two tags, shows a
 * toast, refreshes the list at once and refreshes it again after ten seconds.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.Menu;

import java.util.ArrayList;
import java.util.HashMap;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.entities.ItemData;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.requests.RequestUpdateItem;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.ui.base.ActivityList;

public class ActivityZWZadania extends ActivityList {
	public static final String URUCHOMZADANIE = "uruchomzadanie";
    public static final String ZATRZYMAJZADANIE = "zatrzymajzadanie";
	private static final int MENU_ZW_URUCHOM = 302;
    private static final int MENU_ZW_ZATRZYMAJ = 303;
    private static final int ODSWIEZ_PONOWNIE_MS=10000;

    /* Pomocnicze */
	private Integer wybraneId = null;
	@Override protected void onItemLongClick(int id) {
		wybraneId = id;
		super.onItemLongClick(id);
	}
    /**
     * Returns true only when id matches the long-pressed row. Otherwise it shows a toast and
     * returns false, so no dialog opens.
     */
    private boolean jestWybrane(int id) {
        if(wybraneId!=null && wybraneId==id) return true;
        else {
            getApp().toastLong("Najpierw wybierz zadanie!");
            return false;
        }
    }

	/* Inicjalizacja */
	@Override protected int getInitMultiSelectMode() {
		return 2;
	}
	@Override protected void onGetListActions(Menu menu) {
		addListAction(MENU_ZW_URUCHOM, "Uruchom", 54, 6, 401, false, true, null, true);
        addListAction(MENU_ZW_ZATRZYMAJ, "Zatrzymaj", 852, 6, 402, false, true, null, true);
	}
    @Override public boolean onExtrasClick(int menuId, final int id) {
		switch(menuId) {
            case MENU_ZW_URUCHOM:
                if (jestWybrane(id)) {
                    executeDialog(4, getDialogQuestionArgs("Czy uruchomić teraz to zadanie wsadowe?",
                            new ParcelableOnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int przycisk) {
                                    // Only the positive button sends. Task id 45 marks a start
                                    // request in onResponse.
                                    if (przycisk == DialogInterface.BUTTON_POSITIVE) wyslij(id, URUCHOMZADANIE, 45);
                                }
                            }));
                }
                break;
            case MENU_ZW_ZATRZYMAJ:
                if (jestWybrane(id)) {
                    executeDialog(4, getDialogQuestionArgs("Czy na pewno zatrzymać to zadanie?\n\nPrzerwanie zadania w trakcie pracy może dać nieprawidłowe wyniki. " +
                            "Zadanie dostanie sygnał zatrzymania, a jeśli nie zakończy się w ciągu 20 sekund, zostanie usunięte z pamięci.\n" +
                            "Zadania BACKUP nie da się tak zatrzymać - tylko restartem serwera Firebird.",
                            new ParcelableOnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int przycisk) {
                                    // Task id 46 marks a stop request and selects the stop toast
                                    // in onResponse.
                                    if (przycisk == DialogInterface.BUTTON_POSITIVE) wyslij(id, ZATRZYMAJZADANIE, 46);
                                }
                            }));
                }
                break;
			// Unknown ids are passed to super. Handled ids, even those blocked by jestWybrane,
			// return true.
			default: return super.onExtrasClick(menuId, id);
		}

		return true;
	}

    /**
     * Builds a single update for the T_ZWZADANIA row id whose only modified field is the given
     * flag, set to true. The task id is the only thing that links the response back to this call.
     */
    private void wyslij(int id, String nazwaFlagi, int typ) {
        ArrayList<ItemData> itemsDatas=new ArrayList<>(1);
        HashMap<String,Object> modified=new HashMap<>(1);
        modified.put(nazwaFlagi,true);
        itemsDatas.add(new ItemData(Const.TableId.T_ZWZADANIA,id,null,modified));
        executeRequest(new RequestUpdateItem(itemsDatas).setTaskId(typ));

    }
    @Override public void onResponse(Response response) {
        // Only update requests tagged 45 or 46 are handled here. Other responses go to super
        // unchanged.
        if(response.getRequest() instanceof RequestUpdateItem && (response.getRequest().getTaskId() == 45 || response.getRequest().getTaskId() == 46)) {
            if (response.isOK()) {
                getApp().toastLong(response.getRequest().getTaskId() == 45
                        ? "Wysłano polecenie uruchomienia zadania" : "Wysłano polecenie zatrzymania zadania");
                refresh();
                // ponowne odświeżenie po chwili, gdy serwer zdąży zmienić stan zadania
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        // Skips the delayed refresh if the screen is closing by the time the ten
                        // seconds are up.
                        if (!isFinishing()) refresh();
                    }
                }, ODSWIEZ_PONOWNIE_MS);
            } else processResponseError(response);
            // Marks the response as processed, on success or error, before it is passed to super.
            response.setProcessed(true);
        }
        super.onResponse(response);
    }
}
