/*
 * List of notes that adds a copy-content action. When it is clicked, the content of the chosen
 * record is requested by id through RequestGetFields and copied to the clipboard with a short
 * toast.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.view.Menu;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestGetFields;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetFields;
import pl.solnelix.gonetdroid.ui.base.ActivityList;

public class ActivityNotatki extends ActivityList {
	
	private static final int MENU_KOPIUJ = 302;
	
	@Override
	protected void onGetListActions(Menu menu) {
		super.onGetListActions(menu);
		addListAction(MENU_KOPIUJ, "Kopiuj treść", 220, 6, 401, false, true, null, true);
	}
	
	@Override
	public boolean onExtrasClick(int menuId, int id) {
		switch (menuId) {
			// TRESC is fetched from the notes table for the clicked record id rather than read
			// from the list, and the request can be cancelled.
			case MENU_KOPIUJ: executeRequest(new RequestGetFields(Const.TableId.T_NOTATKI, id).add(ActivityNotatka.TRESC).setCancellable(true).setOnResponseCallback(new OnResponseCallback() {
									@Override
									public void onResponse(Response response) {
										if (response.isOK()) {
											ResponseGetFields rp = (ResponseGetFields)response; 
											// The cursor is moved to the first row before reading,
											// and the requested field is read from the "value"
											// column.
											rp.getDataSet().first();
											
											String tresc = rp.getDataSet().getValue("value").asString();
											
											// Empty content copies nothing and shows no toast.
											if (!Utils.isEmpty(tresc)) {
												Utils.copyToClipboard(tresc, "Notatka");
												getApp().toastShort("Notatka została skopiowana do schowka");
											}
										} else processResponseError(response);
									}
								})); 
				break;
		}
		// The base class is still called after MENU_KOPIUJ is handled, and its result is returned.
		return super.onExtrasClick(menuId, id);
	}
}
