/*
 * List of project contacts with multi-select. It offers the same SMS, call and e-mail actions as
 * the plain contact list, but reads the fields from T_GRUPYADRESATOW using this list's record ids.
 * It also has two flag actions: each makes sure something is selected, shows a "nie"/"tak" choice
 * dialog, and passes the chosen index to odbyl or potwierdzil. Those methods read the selection
 * again when the dialog answers and send one RequestUpdateItems with a single boolean column for
 * every selected row. So the selection, including a tapped row added as a fallback, must still be
 * in place when the dialog is answered.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.content.DialogInterface;

import android.view.Menu;

import java.util.ArrayList;
import java.util.HashMap;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.ItemData;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.entities.PhoneNumbers;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestGetFields;
import pl.solnelix.gonetdroid.requests.RequestUpdateItems;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetFields;
import pl.solnelix.gonetdroid.ui.base.ActivityList;

public class ActivityKontaktyProjektu extends ActivityList {
	private static final int MENU_KONTAKT_WYSLIJ_SMS = 302;
	private static final int MENU_KONTAKT_ZADZWON = 303;
	private static final int MENU_KONTAKT_WYSLIJ_EMAIL = 304;
	/**
	 * The ids are matched by name in onExtrasClick; confirmation is 306 and attendance 305.
	 */
	private static final int MENU_KONTAKT_WYSLIJ_POTWIERDZIL = 306;
	private static final int MENU_KONTAKT_WYSLIJ_ODBYL = 305;
	@Override
	protected int getInitMultiSelectMode() {
		return 2;
	}
	@Override
	protected void onGetListActions(Menu menu) {
        addListAction(MENU_KONTAKT_WYSLIJ_SMS,"Wyślij sms ...",574,
        		6,401,true,true,null,true);
        addListAction(MENU_KONTAKT_ZADZWON,"Zadzwoń ...",968,
        		6,402,false,true,null,true);
        addListAction(MENU_KONTAKT_WYSLIJ_EMAIL,"Wyślij e-mail ...",977,
        		6,403,true,true,null,true);
        addListAction(MENU_KONTAKT_WYSLIJ_POTWIERDZIL,"Potwierdzenie ...",12,
        		6,404,true,true,null,true);
        addListAction(MENU_KONTAKT_WYSLIJ_ODBYL,"Obecność ...",11,
        		6,405,true,true,null,true);
	}
	@Override
	public boolean onExtrasClick(int idMenu, final int recordId) {
		boolean result = true;
		switch(idMenu) {
			case MENU_KONTAKT_WYSLIJ_SMS:
				// A negative recordId with an empty selection means there is no target; otherwise
				// the tapped row becomes the selection when nothing else is selected.
				if (listController.selectedCount() == 0 && recordId < 0) {
					getApp().toastLong("Najpierw zaznacz osoby!");
				}
				else {
					if (listController.selectedCount() == 0)
						listController.select(recordId);
					// The record ids in this list belong to T_GRUPYADRESATOW, so the mobile
					// numbers are read from that table rather than from T_KONTAKTY.
					RequestGetFields rq = new RequestGetFields(Const.TableId.T_GRUPYADRESATOW);
					rq.setCancellable(true);
					for (int i = 0; i < listController.selectedCount(); i++)
						rq.add(listController.getSelected().get(i),"telefonkomorkowy");
					rq.setOnResponseCallback(new OnResponseCallback() {
						@Override
						public void onResponse(Response response) {
							if (response.isOK()) {
								ResponseGetFields rp = (ResponseGetFields)response;
								rp.getDataSet().first();
								StringBuilder sb = new StringBuilder();
								while(!rp.getDataSet().eof()) {
									// Numbers are normalised, empty ones are dropped and the rest
									// are joined with a trailing ';' each. Nothing is sent if all
									// come back empty.
									String tel = Utils.przygotujNumerKomorkowy("", rp.getDataSet().getValue("value").asString());
									if (!Utils.isEmpty(tel))
										sb.append(tel+";");
									rp.getDataSet().next();
								}
								if (sb.length() > 0)
									wyslijSms(sb.toString(), "");
							}
							else
								processResponseError(response);
						}
					});
					executeRequest(rq);
				}
			break;
			case MENU_KONTAKT_ZADZWON:
				// Calling reads four fields of the tapped record only; it does not look at the
				// selection.
				RequestGetFields rq = new RequestGetFields(Const.TableId.T_GRUPYADRESATOW, recordId);
				rq.setCancellable(true);
				rq.add("kierunek");
				rq.add("telefon1");
				rq.add("telefon2");
				rq.add("telefonkomorkowy");
				rq.setOnResponseCallback(new OnResponseCallback() {
					@Override
					public void onResponse(Response response) {
						if (response.isOK()) {
							ResponseGetFields rp = (ResponseGetFields)response;
							PhoneNumbers phoneNumbers = new PhoneNumbers();
							// The response is positioned on the tapped record before
							// getValueString is read from it.
							rp.setCurrent(Const.TableId.T_GRUPYADRESATOW, recordId);
							phoneNumbers.add(rp.getValueString("kierunek"), rp.getValueString("telefon1"), "Telefon #1", false);
							phoneNumbers.add(rp.getValueString("kierunek"), rp.getValueString("telefon2"), "Telefon #2", false);
							phoneNumbers.add(rp.getValueString("kierunek"), rp.getValueString("telefonkomorkowy"), "Komórka", true);
							zadzwon(phoneNumbers);
						}
						else
							processResponseError(response);
					}
				});
				executeRequest(rq);
			break;
				case MENU_KONTAKT_WYSLIJ_EMAIL:
			if (listController.selectedCount() == 0 && recordId < 0) {
				getApp().toastLong("Najpierw zaznacz osoby!");
			}
			else {
				if (listController.selectedCount() == 0)
					listController.select(recordId);
				RequestGetFields rq2 = new RequestGetFields(Const.TableId.T_GRUPYADRESATOW);
				rq2.setCancellable(true);
				for (int i = 0; i < listController.selectedCount(); i++)
					rq2.add(listController.getSelected().get(i),"idadresuemail");
				rq2.setOnResponseCallback(new OnResponseCallback() {
					@Override
					public void onResponse(Response response) {
						if (response.isOK()) {
							ResponseGetFields rp = (ResponseGetFields)response;
							ArrayList<Integer> maildo = new ArrayList<Integer>();
							rp.getDataSet().first();
							int idadresuemail;
							while(!rp.getDataSet().eof()) {
								// Address ids of zero or less are dropped, and no e-mail screen
								// opens if none remain.
								idadresuemail = rp.getDataSet().getValue("value").asInteger();
								if (idadresuemail > 0)
									maildo.add(idadresuemail);
								rp.getDataSet().next();
							}
							if (maildo.size() > 0)
								wyslijEmail("", "", Utils.IntegerListToIntArray(maildo), null, -1, 0, -1, -1, -1, -1, null, 0);
						}
						else
							processResponseError(response);
					}
				});
				executeRequest(rq2);
			}
			break;
			case MENU_KONTAKT_WYSLIJ_ODBYL:
				// Same target rule as SMS: the tapped row is selected if nothing is, so odbyl
				// finds at least one id when the dialog answers.
				if (listController.selectedCount() == 0 && recordId < 0) {
					getApp().toastLong("Najpierw zaznacz osoby!");
				}
				else {
					if (listController.selectedCount() == 0)
						listController.select(recordId);
					executeDialog(
							12,
							getDialogInputChooseArgs("Ustaw obecność", new String[]{"nie","tak"}, -1, new ParcelableOnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									super.onClick(dialog, which);
									odbyl(which);
								}
							})
					);
				}
				break;
			case MENU_KONTAKT_WYSLIJ_POTWIERDZIL:
				if (listController.selectedCount() == 0 && recordId < 0) {
					getApp().toastLong("Najpierw zaznacz osoby!");
				}
				else {

					if (listController.selectedCount() == 0)
						listController.select(recordId);
					executeDialog(
							12,
							getDialogInputChooseArgs("Ustaw potwierdzenie", new String[]{"nie","tak"}, -1, new ParcelableOnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									super.onClick(dialog, which);
									potwierdzil(which);
								}
							})
					);
				}
				break;
			default:
				// Ids not listed here, including those of inherited actions, are handled by the
				// base class.
				result = super.onExtrasClick(idMenu, recordId);
		}
		return result;
	}
	// Sets the confirmation flag on every selected contact ("tak" = index 1)
	protected void potwierdzil(int value) {
		// The selection is read when the dialog answers, not when the menu was tapped. Only an
		// index of exactly 1 stores true; anything else stores false. One map instance is given to
		// every ItemData, so all rows get the same value. With three rows selected and "tak"
		// chosen, one request carries three items with potwierdzil = true, and no response
		// callback is set here.
		final ArrayList<ItemData> data = new ArrayList<ItemData>(listController.selectedCount());
		HashMap<String,Object> values = new HashMap<String,Object>(1);
		values.put(ActivityKontaktProjektu.POTWIERDZIL, value == 1);
		for (int i = 0; i < listController.selectedCount(); i++) {
			ItemData item = new ItemData(Const.TableId.T_GRUPYADRESATOW, listController.getSelected().get(i),null,values);
			data.add(item);
		}
		executeRequest(new RequestUpdateItems(data, 1));

	}
	// Sets the attendance flag on every selected contact ("tak" = index 1)
	protected void odbyl(int value) {
		// Same as potwierdzil but writes the ODBYL column. Choosing "nie" (index 0) stores false
		// on every selected row in one request.
		final ArrayList<ItemData> data = new ArrayList<ItemData>(listController.selectedCount());
		HashMap<String,Object> values = new HashMap<String,Object>(1);
		values.put(ActivityKontaktProjektu.ODBYL, value == 1);
		for (int i = 0; i < listController.selectedCount(); i++) {
			ItemData item = new ItemData(Const.TableId.T_GRUPYADRESATOW, listController.getSelected().get(i),null,values);
			data.add(item);
		}
		executeRequest(new RequestUpdateItems(data, 1));

	}
}
