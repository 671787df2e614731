/*
 * Contact list with multi-select that offers three list actions: send SMS, call and send e-mail.
 * Each action builds a RequestGetFields for the T_KONTAKTY table and runs it with executeRequest.
 * Its callback reads the returned fields and hands them to wyslijSms, zadzwon or wyslijEmail, and
 * a failed response goes to processResponseError. SMS and e-mail work on the current selection,
 * falling back to the tapped row, while calling uses only the tapped row. Any other id is passed
 * to the base class.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.view.Menu;

import java.util.ArrayList;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.PhoneNumbers;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestGetFields;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetFields;
import pl.solnelix.gonetdroid.ui.base.ActivityList;

public class ActivityKontakty extends ActivityList {
	/**
	 * These ids link each entry added in onGetListActions to its case in onExtrasClick.
	 */
	private static final int MENU_KONTAKT_WYSLIJ_SMS = 302;
	private static final int MENU_KONTAKT_ZADZWON = 303;
	private static final int MENU_KONTAKT_WYSLIJ_EMAIL = 304;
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
	}
	@Override
	public boolean onExtrasClick(int idMenu, final int recordId) {
		boolean result = true;
		switch(idMenu) {
			case MENU_KONTAKT_WYSLIJ_SMS:
				// A negative recordId means no row was tapped, so with nothing selected there is
				// no target. Otherwise an empty selection is filled with the tapped row, so the
				// request below always holds at least one id.
				if (listController.selectedCount() == 0 && recordId < 0) {
					getApp().toastLong("Najpierw zaznacz osoby!");
				}
				else {
					if (listController.selectedCount() == 0)
						listController.select(recordId);
					// A single request asks for the mobile number of every selected contact, and
					// the callback walks the returned dataset through its "value" column.
					RequestGetFields rq = new RequestGetFields(Const.TableId.T_KONTAKTY);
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
									// Each number is passed through Utils.przygotujNumerKomorkowy
									// and dropped if the result is empty. The rest are joined,
									// each followed by ';'. With three contacts where one has no
									// mobile number, the string holds two numbers.
									String tel = Utils.przygotujNumerKomorkowy("", rp.getDataSet().getValue("value").asString());
									if (!Utils.isEmpty(tel))
										sb.append(tel+";");
									rp.getDataSet().next();
								}
								// If no number survives, the SMS screen is not opened and the user
								// gets no message.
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
				// Calling reads four fields of the tapped record only; any selection is ignored.
				RequestGetFields rq = new RequestGetFields(Const.TableId.T_KONTAKTY, recordId);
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
							rp.setCurrent(Const.TableId.T_KONTAKTY, recordId);
							// All three numbers share the same kierunek prefix, and only the
							// mobile entry is flagged true.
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
				RequestGetFields rq2 = new RequestGetFields(Const.TableId.T_KONTAKTY);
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
								// E-mail address ids of zero or less are skipped. For selected
								// contacts whose ids come back as 15 and 0, only 15 is passed as a
								// recipient, and nothing opens if the list stays empty.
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
			default:
				// Ids not listed here, including those of inherited actions, are handled by the
				// base class.
				result = super.onExtrasClick(idMenu, recordId);
		}
		return result;
	}
}
