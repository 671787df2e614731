/*
 * Detail screen for a single note: it registers context actions for delete, add task, add
 * correspondence and copy content, and handles the last three in onExtrasClick once the base class
 * has declined the id. Both conversions ask for confirmation and then call usun, which sets the
 * USUNIETY flag and saves the record in edit mode. Only when that save succeeds is the list
 * refreshed and a new task or correspondence form opened, prefilled with the note's TRESC. Copy
 * puts TRESC straight on the clipboard without any request.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.content.DialogInterface;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;
import pl.solnelix.gonetdroid.ui.base.ActivityList;

public class ActivityNotatka extends ActivityItem {
	private static final String USUNIETY = "usuniety";
	public static final String TRESC = "tresc";
	
	@Override
	protected String[] getRequiredFields() {
		// The conversions read TRESC and usun writes USUNIETY, so both names are listed here.
		return new String[]{ TRESC, USUNIETY };
	}
	
	/**
	 * Same id, 302, as MENU_KOPIUJ in ActivityNotatki, so both screens use one id for copying
	 * content.
	 */
	private static final int MENU_KOPIUJ_TRESC = 302;
	
	@Override
	protected void onGetContextDetailActions() {
		super.onGetContextDetailActions();
		// Ids 109 and 108 below match the cases in onExtrasClick; 109 and 108 also pass a right
		// constant, while 102 and the copy action do not.
		addContextAction(102, "Usuń", "", 109, ContextAction.EXTRA, false, false, true);
		addContextAction(109, "Dodaj zadanie ...", "", 156, ContextAction.ADD, false, false, true, Const.Rights.UPR_ZADANIA_DODAWANIE);
		addContextAction(108, "Dodaj korespondencję ...", "", 362, ContextAction.ADD, false, false, true, Const.Rights.UPR_KORESPONDENCJA_DODAWANIE);
		addContextAction(MENU_KOPIUJ_TRESC, "Kopiuj treść", "", 220, ContextAction.EXTRA, true, true, true);
	}
	
	/**
	 * The callback receives the result of the edit-mode save, so callers decide what happens after
	 * success or failure.
	 */
	private void usun(OnResponseCallback responseCallback) {
		setValueBoolean(USUNIETY, true);
		saveData(Const.ActivityItemModes.EDIT, getData(3), responseCallback);
	}
	
	@Override
	public boolean onExtrasClick(int menuId, final int id) {
		// The base class gets first chance at every id; only ids it does not handle reach this
		// switch.
		if (super.onExtrasClick(menuId, id)) return true;
		switch (menuId) {
			case 108:
				executeDialog(4, getDialogQuestionArgs("Czy chcesz usunąć tą notatkę i dodać na jej podstawie korespondencję ?",
								new ParcelableOnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Any button other than the positive one closes the dialog
										// without changing the note.
										if (which == DialogInterface.BUTTON_POSITIVE) {
											usun(new OnResponseCallback() {												
												@Override
												public void onResponse(Response response) {
													// The follow-up runs only after a successful save,
													// so a failed save leaves the note unflagged and
													// opens no new form.
													if (response.isOK()) {
														ActivityList.refresh(Const.TableId.T_WIADOMOSCHEAD_OK);
														dodajKorespondencje(-1, -1, "", getValueString(TRESC), -1, -1, -1, -1, -1, 0, -1, -1, -1, 2);
													} else processResponseError(response);
												}
											});
										}
									}
								}
						));
				break;
			case 109:
				executeDialog(4, getDialogQuestionArgs("Czy chcesz usunąć tą notatkę i dodać na jej podstawie zadanie ?",
								new ParcelableOnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == DialogInterface.BUTTON_POSITIVE) {
											usun(new OnResponseCallback() {												
												@Override
												public void onResponse(Response response) {
													if (response.isOK()) {
														ActivityList.refresh(Const.TableId.T_WIADOMOSCHEAD_OK);
														dodajZadanie("", getValueString(TRESC), -1, -1, 2);
													} else processResponseError(response);
												}
											});
										}
									}
								}
						));
				
				break;
			case MENU_KOPIUJ_TRESC:
				Utils.copyToClipboard(getValueString(TRESC), "Notatka");
				break;
			// Returning false reports the id as unhandled to the caller.
			default:
				return false;
		}
		return true;
	}
}
