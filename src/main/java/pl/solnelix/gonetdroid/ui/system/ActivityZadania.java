/*
 * Adds task-specific bulk actions to a list screen: start one task, or finish, reassign or
 * reschedule the selected tasks, with finishing and reassigning gated by rights. A menu click in
 * onExtrasClick opens a question, date or choice dialog. The dialog's listener calls one of the
 * private builders, which wrap each selected id in an ItemData carrying a single flag value and
 * send it as one update request tagged with a task id. onResponse handles only the start request
 * (task 21), refreshing the list and opening the started item; every response is then passed to
 * the base class.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.content.DialogInterface;
import android.view.Menu;

import java.util.ArrayList;
import java.util.HashMap;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.ItemData;
import pl.solnelix.gonetdroid.entities.LookupItem;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestGetLookup;
import pl.solnelix.gonetdroid.requests.RequestUpdateItem;
import pl.solnelix.gonetdroid.requests.RequestUpdateItems;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetLookup;
import pl.solnelix.gonetdroid.responses.ResponseInteger;
import pl.solnelix.gonetdroid.ui.base.ActivityList;

/**
 * Activity Zadania
 * 
 */
public class ActivityZadania extends ActivityList {

	/**
	 * Menu ids handled in onExtrasClick; any other id falls through to the base class there.
	 */
	private final static int MENU_ZADANIE_ROZPOCZNIJ = 302;
	private final static int MENU_ZADANIE_ZAKONCZ = 303;
	private final static int MENU_ZADANIE_PRZELOZ = 304;
	private final static int MENU_ZADANIE_CEDUJ = 305;

	@Override
	protected int getInitMultiSelectMode() {
		return 2;
	}

	@Override
	protected void onGetListActions(Menu menu) {
		addListAction(MENU_ZADANIE_ROZPOCZNIJ, "Rozpocznij", 54, 6,
				401, false, true, null, true);
		// Finish and reassign appear only with the matching rights, while start and reschedule are
		// always offered.
		if (hasRight(Const.Rights.UPR_ZADANIA_ZAKANCZANIE)
				|| hasRight(Const.Rights.UPR_ZADANIA_ZAKANCZANIE_WSZYSTKICH_ZADAN)) {
			addListAction(MENU_ZADANIE_ZAKONCZ, "Zakończ", 261, 6,
					402, true, true, null, true);
		}
		if (hasRight(Const.Rights.UPR_ZADANIA_CEDOWANIE_ZADANIA)) {
			addListAction(MENU_ZADANIE_CEDUJ, "Zmień zleceniobiorcę ...", 674,
					6, 403, true, true, null, true);
		}
		addListAction(MENU_ZADANIE_PRZELOZ, "Przełóż na ...", 627, 6,
				404, true, true, null, true);
	}

	@Override
	public boolean onExtrasClick(int menuId, final int id) {
		// Stays true for the four local actions; only the default branch takes the base class's
		// answer.
		boolean zrobione = true;

		switch (menuId) {
			case MENU_ZADANIE_ROZPOCZNIJ: {

				// Start acts on the single clicked id captured by the listener, not on the current
				// selection.
				executeDialog(
						4,
						getDialogQuestionArgs("Czy chcesz rozpocząć realizację zadania ?", new ParcelableOnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									rozpocznijZadanie(id);
								}
							}
						}));
				break;
			}
			case MENU_ZADANIE_ZAKONCZ: {

				// A negative id means no row was clicked, so with nothing selected there is
				// nothing to act on.
				if (listController.selectedCount() == 0 && id < 0) {
					getApp().toastLong("Najpierw zaznacz zadania!");
				}
				else {
					// With no selection the clicked row is selected, so the count shown in the
					// question and the bulk builder both see exactly that one task.
					if (listController.selectedCount() == 0)
						listController.select(id);
					executeDialog(
							4,
							getDialogQuestionArgs("Czy zakończyć realizację wybranych (" + listController.selectedCount() + ") zadań ?",
									new ParcelableOnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (which == DialogInterface.BUTTON_POSITIVE) {
												zakonczZaznaczone();
											}
										}
									}));
				}
				break;
			}
			case MENU_ZADANIE_PRZELOZ: {

				if (listController.selectedCount() == 0 && id < 0) {
					getApp().toastLong("Najpierw zaznacz zadania!");
				}
				else {
					if (listController.selectedCount() == 0)
						listController.select(id);
					executeDialog(
							11,
							getDialogInputDateTimeArgs("Wybierz dzień", Utils.currentDate(), 6,
									new ParcelableOnClickListener() {
										@Override
										public void onSetValue(DialogInterface dialog, Object value, int which) {
											super.onSetValue(dialog, value, which);
											// The dialog's value is cast to Long without a check
											// and passed on as the new start date.
											long terminRozpoczeciaNew = (Long) value;
											przelozZaznaczone(terminRozpoczeciaNew);
										}
									}));
				}
				break;
			}
			case MENU_ZADANIE_CEDUJ: {

				if (listController.selectedCount() == 0 && id < 0) {
					getApp().toastLong("Najpierw zaznacz zadania!");
				}
				else {
					if (listController.selectedCount() == 0)
						listController.select(id);
					// The list of people is fetched first, and the choice dialog opens only when
					// that lookup succeeds; a failed lookup shows nothing from this code.
					executeRequest(new RequestGetLookup("DBOPR").setCancellable(true).setOnResponseCallback(new OnResponseCallback() {

						@Override
						public void onResponse(Response response) {
							if (response.isOK()) {
								final ResponseGetLookup r = (ResponseGetLookup) response;
								executeDialog(
										12,
										getDialogInputChooseArgs("Wybierz zleceniobiorcę", Utils.ListToStringArray(r.getData()), -1,
												new ParcelableOnClickListener() {
													@Override
													public void onSetValue(DialogInterface dialog, Object value, int which) {
														// which is the chosen position, so it indexes the
														// same lookup list the dialog's labels were built
														// from.
														LookupItem i = r.getData().get(which);
														cedujZaznaczone(i.getId());
													}
												}));
							}
						}
					}));
				}
				break;
			}
			default:
				zrobione = super.onExtrasClick(menuId, id);
		}

		return zrobione;
	}

	/**
	 * Sends a single-item update with the start flag; the reply is caught in onResponse under task
	 * id 21.
	 */
	private void rozpocznijZadanie(int id) {
		ArrayList<ItemData> data = new ArrayList<ItemData>(1);
		HashMap<String, Object> values = new HashMap<String, Object>(1);
		values.put("rozpocznijzadanie", true);
		data.add(new ItemData(Const.TableId.T_ZADANIA, id, null, values));

		executeRequest(new RequestUpdateItem(data).setTaskId(Const.Tasks.ZADANIA_ROZPOCZNIJ));
	}

	/**
	 * All selected ids share one values map holding the chosen person's id. The selection is read
	 * when this runs, not when the menu was clicked.
	 */
	private void cedujZaznaczone(int idzleceniobiorcy) {
		ArrayList<ItemData> data = new ArrayList<ItemData>(listController.selectedCount());
		HashMap<String, Object> values = new HashMap<String, Object>(1);
		values.put("cedujmulti", idzleceniobiorcy);
		for (int i = 0; i < listController.selectedCount(); i++) {
			ItemData item = new ItemData(Const.TableId.T_ZADANIA, listController.getSelected().get(i), null, values);
			data.add(item);
		}

		executeRequest(new RequestUpdateItems(data, 1).setTaskId(Const.Tasks.ZADANIA_CEDUJ));
	}

	/**
	 * Same pattern as cedujZaznaczone with a finish flag, tagged 22; its response is left to the
	 * base class.
	 */
	private void zakonczZaznaczone() {
		ArrayList<ItemData> data = new ArrayList<ItemData>(listController.selectedCount());
		HashMap<String, Object> values = new HashMap<String, Object>(1);
		values.put("zakonczzadaniemulti", true);
		for (int i = 0; i < listController.selectedCount(); i++) {
			ItemData item = new ItemData(Const.TableId.T_ZADANIA, listController.getSelected().get(i), null, values);
			data.add(item);
		}

		executeRequest(new RequestUpdateItems(data, 1).setTaskId(Const.Tasks.ZADANIA_ZAKONCZ));
	}

	/**
	 * Same pattern with the picked date as the value, tagged 24.
	 */
	private void przelozZaznaczone(long terminRozpoczeciaNew) {
		ArrayList<ItemData> data = new ArrayList<ItemData>(listController.selectedCount());
		HashMap<String, Object> values = new HashMap<String, Object>(1);
		values.put("przelozmulti", terminRozpoczeciaNew);
		for (int i = 0; i < listController.selectedCount(); i++) {
			ItemData item = new ItemData(Const.TableId.T_ZADANIA, listController.getSelected().get(i), null, values);
			data.add(item);
		}

		executeRequest(new RequestUpdateItems(data, 1).setTaskId(Const.Tasks.ZADANIA_PRZELOZ));
	}

	@Override
	public void onResponse(Response response) {
		// Only the start request is matched, by both its request type and task id 21.
		if (response.getRequest() instanceof RequestUpdateItem && response.getRequest().getTaskId() == Const.Tasks.ZADANIA_ROZPOCZNIJ) {
			if (response.isOK()) {
				refresh(listController.getTableId());
				ResponseInteger rp = (ResponseInteger) response;
				// The response is cast to ResponseInteger, and its value is opened for editing as
				// a record of the list's table.
				startEditActivity(listController.getTableId(), rp.getValue(), 1);
			}
			else
				processResponseError(response);
			// Marked processed on success and on failure alike, before super is called.
			response.setProcessed(true);
		}
		// Runs for every response, including ones already marked processed above.
		super.onResponse(response);
	}

}
