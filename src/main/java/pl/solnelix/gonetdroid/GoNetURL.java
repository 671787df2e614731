package pl.solnelix.gonetdroid;

import android.content.DialogInterface;
import android.net.Uri;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONObject;

import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.Actions;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestGetActions;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetActions;
import pl.solnelix.gonetdroid.scanner.ScannerConfig;
import pl.solnelix.gonetdroid.scanner.ScannerLauncher;
import pl.solnelix.gonetdroid.scanner.ScannerResolver;
import pl.solnelix.gonetdroid.ui.ActivityLauncher;
import pl.solnelix.gonetdroid.ui.base.ActionChooser;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;
import pl.solnelix.gonetdroid.widgets.WidgetPendingAction;
import pl.solnelix.gonetdroid.widgets.WidgetPrefs;

public class GoNetURL {
	public static String C_GONET_URI = "gonet://";
	
	public static Boolean IsValid(String aURL) {
		if (aURL == null) return false;
        if (aURL.toLowerCase().indexOf(C_GONET_URI)==0) return true;
		return false;
	}
	
	/**
	 * A failing put is swallowed, so the caller may get a partly filled object rather than an
	 * exception. Values are always stored as strings.
	 */
	private static JSONObject paramsToJSON(HashMap<String, String> params) {
		JSONObject result = new JSONObject();

		try {
			for (String key : params.keySet()) {
				result.put(key, params.get(key));
			}
		} catch (Exception e) {
			// :( nie udało się - nic
		}
		
		return result;
	}

	/**
	 * The types value "user" drops system actions, "system" drops user actions, and any other
	 * value or null keeps both. Each entry in ids that does not parse to a positive number is
	 * ignored. The method returns true at once, because the chooser is built in the request
	 * callback.
	 */
	private static boolean showRecordActions(final BaseActivity activity, final int tableId, final int recordId, final String rekord, String types, String ids) {
		final boolean withSys = !(types != null && types.equalsIgnoreCase("user"));
		final boolean withUsr = !(types != null && types.equalsIgnoreCase("system"));
		final ArrayList<Integer> only = new ArrayList<>();
		if (!Utils.isEmpty(ids)) {
			for (String s : ids.split(",")) {
				int v = Utils.strToIntDef(s.trim(), -1);
				if (v > 0) only.add(v);
			}
		}
		activity.executeRequest(
			new RequestGetActions(tableId, -1, new int[]{2, 1, 4, 5, 6})
			.setOnResponseCallback(new OnResponseCallback() {
				@Override
				public void onResponse(Response response) {
					if (response.isOK()) {
						Actions actions = new Actions(((ResponseGetActions) response).getDataSet());
						ArrayList<Action> sys = new ArrayList<>();
						ArrayList<Action> usr = new ArrayList<>();
						for (int i=0; i<actions.count(); i++) {
							Action a = actions.getAction(i);
							// If ids was given, only actions whose id is in the list get through,
							// in both groups.
							if (!only.isEmpty() && !only.contains(a.getId())) continue;
							if (ActionChooser.isSystem(a)) {
								if (withSys) sys.add(a);
							} else {
								if (withUsr) usr.add(a);
							}
						}
						ActionChooser.sortSystem(sys);
						ActionChooser.sortUser(usr);
						// The user rows are re-sorted into the order of the ids list. For ids
						// "25,24" action 25 comes before 24, whatever order sortUser gave. System
						// buttons keep the sortSystem order.
						if (!only.isEmpty()) {
							Collections.sort(usr, new Comparator<Action>() {
								@Override
								public int compare(Action a, Action b) {
									return only.indexOf(a.getId()) - only.indexOf(b.getId());
								}
							});
						}
						ActionChooser chooser = new ActionChooser(activity, "Wybierz akcję", rekord);
						for (final Action a : sys) {
							chooser.addButton(ActionChooser.systemIco(a), ActionChooser.buttonCaption(a.getCaption()),
								new Runnable() { @Override public void run() { activity.setActionRecordCaption(rekord); activity.startItemAction(a, recordId, null); } });
						}
						for (final Action a : usr) {
							chooser.addRow(a.getIco(), a.getCaption(),
								new Runnable() { @Override public void run() { activity.setActionRecordCaption(rekord); activity.startItemAction(a, recordId, null); } });
						}
						if (chooser.isEmpty()) {
							activity.getApp().toastShort("Brak zdefiniowanych akcji!");
						} else {
							chooser.show();
						}
					} else {
						activity.processResponseError(response);
					}
				}
			}));
		return true;
	}

	public static boolean isAuthLink(String url) {
		return AuthQR.isAuthLink(url);
	}

	private static boolean authQR(BaseActivity activity, String url) {
		AuthQR.Link link = AuthQR.parse(url);
		if (link == null) {
			activity.getApp().toastLong("To nie jest kod logowania GoNet CRM.");
			return false;
		}
		AuthQR.handle(activity, link, null, null);
		return true;
	}

	/**
	 * Returns true when a handler was started, false on an invalid link or a shown error. Some
	 * branches re-enter Parse with a rebuilt link, so each rewrite must move toward a branch that
	 * ends.
	 */
	public static Boolean Parse(final BaseActivity activity, String aURL) {
		final String aOriginalURL = aURL;
		if (!GoNetURL.IsValid(aURL)) return false;

		// link skanera -> skaner
		if (ScannerConfig.isScanLink(aURL)) {
			ScannerLauncher.start(activity, ScannerConfig.fromUri(aURL));
			return true;
		}

		// link logowania QR -> potwierdzenie logowania
		if (isAuthLink(aURL)) return authQR(activity, aURL);

		try {
			if (aURL.toLowerCase().startsWith(C_GONET_URI)) aURL = aURL.substring(C_GONET_URI.length());
			else aURL = aURL.replaceFirst(C_GONET_URI.toUpperCase(), "");

			String aTable = "";
			String aRest = "";
			// The checks use >0, so a leading "/" or "?" does not split. The whole remainder then
			// becomes the table name and fails the lookup below.
			if (aURL.indexOf("/")>0) {
				aTable = aURL.substring(0, aURL.indexOf("/"));
				aRest = aURL.substring(aURL.indexOf("/")+1);
			} else if (aURL.indexOf("?")>0) {
				aTable = aURL.substring(0, aURL.indexOf("?"));
				aRest = aURL.substring(aURL.indexOf("?")+1);
			} else aTable = aURL;


			// A numeric table is used as is. Otherwise the name is looked up, and the result must
			// fall in 0..T_MAX.
			int aTableId = Utils.strToIntDef(aTable, -1);
			if (aTableId==-1) aTableId = Const.TableId.getId(aTable);

			if (aTableId<0 || aTableId>Const.TableId.T_MAX) {
				activity.getApp().toastLong("Nieprawidłowa tabela ("+aTable+")!");
				return false;
			}

			int aRecordId = -1;
			// "45/?action=new" leaves rest "?action=new". The leading "?" is removed here, so no
			// record id is taken.
			if (aRest.startsWith("?")) aRest = aRest.substring(1);
			// Form "123?action=edit": the text before "?" is the record id, and rest becomes
			// "action=edit".
			if (aRest.indexOf("?")>0) {
				String aRecord = aRest.substring(0, aRest.indexOf("?"));
				aRest = aRest.substring(aRest.indexOf("?")+1);
				aRecordId = Utils.strToIntDef(aRecord, -1);
			}

			String tmp = aRest;
			String aAction = "";
			if (aRest.indexOf("&")>0) {
				tmp = aRest.substring(0, aRest.indexOf("&"));
				aRest = aRest.substring(aRest.indexOf("&")+1);
			} else {
				tmp = aRest;
				aRest = "";
			}
			// Form "4/123" has no "?", so tmp is "123". It has no '=', so it is read as the record
			// id and the next "&" segment becomes tmp.
			if (aRecordId<0 && tmp.indexOf('=')<0) {
				if (Utils.strToIntDef(tmp, -1)!=-1) {
					aRecordId = Utils.strToIntDef(tmp, -1);
					if (aRest.indexOf("&")>0) {
						tmp = aRest.substring(0, aRest.indexOf("&"));
						aRest = aRest.substring(aRest.indexOf("&")+1);
					} else {
						tmp = aRest;
						aRest = "";
					}
				}
			}


			HashMap<String, String> aParams = new HashMap<String, String>();

			// Keys and values are URL-decoded. A segment without '=' is skipped, and a repeated
			// key keeps its last value.
			while (!Utils.isEmpty(tmp)) {
				if (tmp.indexOf("=")>0) aParams.put(URLDecoder.decode(tmp.substring(0, tmp.indexOf("="))), URLDecoder.decode(tmp.substring(tmp.indexOf("=")+1)));
				if (aRest.indexOf("&")>0) {
					tmp = aRest.substring(0, aRest.indexOf("&"));
					aRest = aRest.substring(aRest.indexOf("&")+1);
				} else {
					tmp = aRest;
					aRest = "";
				}
			}

			// The id parameter supplies the record only when the path gave none.
			if (aRecordId<0 && aParams.containsKey("id")) aRecordId = Utils.strToIntDef(aParams.get("id"), -1);

			if (aParams.containsKey("action")) aAction = aParams.get("action");

			// kod kreskowy/QR
			if (aParams.containsKey("find")) {
				// szukamy po kodzie
				String[] keys = ScannerResolver.keys(aParams.get("field"));
				String kod = aParams.get("find");
				if (keys.length == 0 || Utils.isEmpty(kod)) {
					activity.getApp().toastLong("Link bez kodu albo bez pola do wyszukania (find / field)!");
					return false;
				}
				StringBuilder rest = new StringBuilder();
				for (String k : aParams.keySet()) {
					if (k.equals("find") || k.equals("field") || k.equals("id")) continue;
					// Values are re-encoded because they were decoded above and are put back into
					// a link. HashMap order decides the parameter order.
					rest.append(rest.length() == 0 ? '?' : '&').append(k).append('=').append(Uri.encode(aParams.get(k)));
				}
				final StringBuilder restFinal = rest;
				final int tableFinal = aTableId;
				ScannerResolver.find(activity, aTableId, keys, kod, new ScannerResolver.OnFound() {
					@Override
					public void onFound(int id) {
						// restFinal starts with "?" when non-empty, so the rebuilt link takes the
						// "table/record?params" form.
						Parse(activity, C_GONET_URI + tableFinal + "/" + id + restFinal);
					}
				});
				return true;
			}

			// action=run&run=<id> -> link do rekordu z tabeli 122, id = rekord, tableid = tabela rekordu
			if (aAction.equalsIgnoreCase("run") && aParams.containsKey("run") && aTableId!=Const.TableId.T_AKCJE && aRecordId>0) {
				return Parse(activity, C_GONET_URI +122+"/"+ aParams.get("run")
						+"?action=run&id="+aRecordId
						+"&tableid="+aTableId);
			}

			// wzgled z mail do e-maila: gonet://34/?mb=<id>&uh=<uidl-hex>&action=view|reply|delete
			if (aTableId == Const.TableId.T_POCZTAHEAD && aParams.containsKey("mb") && aParams.containsKey("uh")) {
				int mb = Utils.strToIntDef(aParams.get("mb"), -1);
				// uh holds a hex-encoded UIDL. Invalid hex yields "", and then this branch is
				// skipped and later mail rules apply.
				String uidl = fromHex(aParams.get("uh"));
				if (mb > 0 && !Utils.isEmpty(uidl)) {
					if (aAction.equalsIgnoreCase("reply") || aAction.equalsIgnoreCase("delete")) {
						// Reply and delete are stored as a pending action before the mail opens,
						// so they can be applied once it is shown.
						WidgetPendingAction.set(aTableId, uidl, aAction.toLowerCase());
					}
					activity.openMailFromLink(mb, uidl, Utils.strToIntDef(aParams.get("nr"), -1));
					return true;
				}
			}

			// gonet://45/{id}?action=reply → zapamiętanie odpowiedzi i otwarcie rekordu
			if (aTableId == Const.TableId.T_WIADOMOSCHEAD_OK && aRecordId > 0 && aAction.equalsIgnoreCase("reply")) {
				WidgetPendingAction.set(aTableId, String.valueOf(aRecordId), "reply");
				// The reply is only recorded here, and the record then opens through the normal
				// view path below.
				aAction = "view";
			}

			// wzgled e-mail (nowa wiadomość): gonet://34/?action=new
			if (aTableId == Const.TableId.T_POCZTAHEAD && aAction.equalsIgnoreCase("new")) {
				activity.openNewMailFromLink();
				return true;
			}

			// gonet://45/?action=new → nowa wiadomość
			// gonet://45/?action=remind → nowa wiadomość z tytułem przypomnienia
			if (aTableId == Const.TableId.T_WIADOMOSCHEAD_OK && aRecordId <= 0 && (aAction.equalsIgnoreCase("new") || aAction.equalsIgnoreCase("remind"))) {
				activity.openNewMessageFromLink(aAction.equalsIgnoreCase("remind"), activity.getString(R.string.widget_reminder_subject), WidgetPrefs.reminderMinutes(activity));
				return true;
			}

			// akcja na zadaniu: zapamiętanie akcji i otwarcie rekordu (zakończenie i postęp w edycji, jak w menu formatki)
			if (aTableId == Const.TableId.T_ZADANIA && aRecordId > 0 && WidgetPendingAction.isTaskAction(aAction)) {
				WidgetPendingAction.set(aTableId, String.valueOf(aRecordId), aAction.toLowerCase());
				// Finish and progress need the edit form, and other task actions open the record
				// for viewing.
				aAction = WidgetPrefs.A_FINISH.equalsIgnoreCase(aAction) || WidgetPrefs.A_PROGRESS.equalsIgnoreCase(aAction) ? "edit" : "view";
			}

			// e-mail: linki nie otwierają pojedynczej wiadomości, otwierana jest skrzynka
			if (aTableId == Const.TableId.T_POCZTAHEAD && !aAction.equalsIgnoreCase("list")) {
				activity.getApp().toastLong("Wiadomości e-mail nie da się otworzyć z linku - otwieram skrzynkę.");
				return activity.startListActivity(Action.getEmpty(aTableId, 3), 0, false, -1, -1, -1, null);
			}

			// gonet://4/{id}?action=actions[&caption=.&types=user|system&ids=25,24,26]
			if (aRecordId > 0 && aAction.equalsIgnoreCase("actions")) {
				String rekord = "";
				if (aParams.containsKey("caption")) {
					// The caption was already decoded once in the parameter loop, and this decodes
					// it again as UTF-8. On failure the once-decoded value is used.
					try { rekord = java.net.URLDecoder.decode(aParams.get("caption"), "UTF-8"); } catch (Exception ignored) { rekord = aParams.get("caption"); }
				}
				return showRecordActions(activity, aTableId, aRecordId, rekord, aParams.get("types"), aParams.get("ids"));
			}

			// brak akcji, "card" i "open" otwierają rekord jak "view"
			if (aRecordId>0 && (Utils.isEmpty(aAction) || aAction.equalsIgnoreCase("card") || aAction.equalsIgnoreCase("open"))) aAction = "view";
			
			if (aRecordId>0 && aTableId==Const.TableId.T_WYDRUKI && aAction.equalsIgnoreCase("view")) aAction = "preview";
			if (aRecordId>0 && aTableId==Const.TableId.T_AKCJE && aAction.equalsIgnoreCase("view")) aAction = "run";
			if (aRecordId>0 && (aAction.equalsIgnoreCase("preview") || aAction.equalsIgnoreCase("export") || aAction.equalsIgnoreCase("send") || aAction.equalsIgnoreCase("share")) && aTableId!=Const.TableId.T_WYDRUKI) aAction = "view";
			if (aRecordId>0 && aAction.equalsIgnoreCase("run") && aTableId!=Const.TableId.T_AKCJE) aAction = "view"; // run działa tylko na tabeli 122
			
			// A link with no record and no action opens the table list.
			if (aRecordId<=0 && Utils.isEmpty(aAction)) aAction = "list";
			
			// With a record, only these seven actions are accepted.
			if (aRecordId>0 && !aAction.equalsIgnoreCase("view") && !aAction.equalsIgnoreCase("edit") && !aAction.equalsIgnoreCase("run") && !aAction.equalsIgnoreCase("preview") && !aAction.equalsIgnoreCase("export") && !aAction.equalsIgnoreCase("send") && !aAction.equalsIgnoreCase("share")) {
				activity.getApp().toastLong("Nieprawidłowa akcja ("+aAction+")!");
				return false;
			}
				
			// Without a record, only add and list are accepted.
			if (aRecordId<=0 && !aAction.equalsIgnoreCase("add") && !aAction.equalsIgnoreCase("list")) {
				activity.getApp().toastLong("Nieprawidłowa akcja ("+aAction+")!");
				return false;
			}
			
			if (aAction.equalsIgnoreCase("list")) {
				FilterValues filterValues = null;
				return activity.startListActivity(Action.getEmpty(aTableId, 3), 0, false, -1, -1, -1, filterValues);
			}

			if (aAction.equalsIgnoreCase("add")) {
				// All parsed parameters, including action, are passed on as JSON together with the
				// record id, which is ≤0 here.
				return activity.startItemActivity(Action.getEmpty(aTableId, 0), aRecordId, paramsToJSON(aParams), 0, "", -1);
			}

			if (aAction.equalsIgnoreCase("view") || aAction.equalsIgnoreCase("edit")) {
				int actionType = 0;
				// View maps to action type 2 and edit to 1.
				if (aAction.equalsIgnoreCase("view")) actionType = 2;
				if (aAction.equalsIgnoreCase("edit")) actionType = 1;
				return activity.startItemActivity(Action.getEmpty(aTableId, actionType), aRecordId, null, 0, "", -1);
			}
			
			// The record id is the printout. Items come from id, or else from the comma-separated
			// ids, where an unparsable entry becomes -1.
			if (aAction.equalsIgnoreCase("preview") || aAction.equalsIgnoreCase("export") || aAction.equalsIgnoreCase("send") || aAction.equalsIgnoreCase("share")) {
				int action = 0;
				if (aAction.equalsIgnoreCase("preview")) action = Const.Tasks.PRINTOUT_OPEN;
				if (aAction.equalsIgnoreCase("export")) action = Const.Tasks.PRINTOUT_SAVE;
				if (aAction.equalsIgnoreCase("send")) action = Const.Tasks.PRINTOUT_SEND;
				if (aAction.equalsIgnoreCase("share")) action = Const.Tasks.PRINTOUT_SHARE;
				int[] items = new int[]{};
				if (aParams.containsKey("id")) {
					items = new int[] { Utils.strToIntDef(aParams.get("id"), -1) };
				} else if (aParams.containsKey("ids")) {
					String[] _items = aParams.get("ids").split(",");
					items = new int[_items.length];
					for (int i = 0; i < _items.length; i++)
						items[i] = Utils.strToIntDef(_items[i], -1);
				}
				
				String values = "";
				activity.executePrintOut(aRecordId, items, action, values);
				// This returns false even though the printout was started.
				return false;
			}
			
			if (aAction.equalsIgnoreCase("run")) {
				int[] items = new int[]{};
				if (aParams.containsKey("id")) {
					items = new int[] { Utils.strToIntDef(aParams.get("id"), -1) };
				} else if (aParams.containsKey("ids")) {
					String[] _items = aParams.get("ids").split(",");
					items = new int[_items.length];
					for (int i = 0; i < _items.length; i++)
						items[i] = Utils.strToIntDef(_items[i], -1);
				}
				
				// tableid selects the table whose actions are fetched. It defaults to -1 when
				// missing or not a number.
				int tableId = -1;
				if (aParams.containsKey("tableid"))
					tableId = Utils.strToIntDef(aParams.get("tableid"), -1);
				
				final int[] itemsFinal = items;
				final JSONObject params = paramsToJSON(aParams);
				final int actionId = aRecordId;
				final int tableIdFinal = tableId;
				activity.executeRequest(
					new RequestGetActions(tableId, -1, Const.ActionTypes.TYPES_FOR_URL, aRecordId)
					.setOnResponseCallback(new OnResponseCallback() {
						@Override
						public void onResponse(Response response) {
							if (response.isOK()) {
								ResponseGetActions r = (ResponseGetActions) response;
								if (r.getDataSet().count()>0) {
									Actions actions = new Actions(r.getDataSet());
									for (int i=0; i<actions.count(); i++)
										if (actions.getAction(i).getId()==actionId) {
											activity.runUserAction(actions.getAction(i), itemsFinal, params);
											return;
										}
									// When no action matches, a dialog lists each available action
									// as id and caption.
									StringBuilder sb = new StringBuilder("Dostępne akcje dla tej tabeli:\n");
									for (int j=0; j<actions.count(); j++)
										sb.append("• ").append(actions.getAction(j).getId()).append(" – ").append(actions.getAction(j).getCaption()).append("\n");
									activity.executeDialog(3, activity.getDialogAlertArgs(
											"Nieprawidłowy link - akcja "+actionId+" nie jest dostępna dla tabeli "+tableIdFinal+"!",
											sb.toString(),
											new ParcelableOnClickListener() {
												@Override public void onClick(DialogInterface dialog, int which) {
													super.onClick(dialog, which);
													// The activity is closed only when it is the
													// launcher activity.
													if (activity instanceof ActivityLauncher) activity.finish();
												}
											}));
								} else
									activity.getApp().toastLong("Nieprawidłowa akcja ("+actionId+")!");
							} else {
								activity.processResponseError(response);
							}
						}
					}));
				return true;
			}
			
			activity.getApp().toastLong("Uruchomienie akcji zakończono niepowodzeniem ("+aAction+","+aTableId+","+aRecordId+")!");
			return false;
		} catch (Exception e) {
			// Any exception while parsing or dispatching is shown with its message and the
			// unmodified link, and Parse returns false.
			activity.getApp().toastLong("W czasie parsowania linku wystąpił błąd:\r\n\r\n"+e.getMessage()+"\r\n\r\n\""+aOriginalURL+"\"");
		}
		return false;
	}

	/**
	 * Each UTF-8 byte becomes two lowercase hex digits, so "Ab" gives "4162". Null or an encoding
	 * failure gives "".
	 */
	public static String toHex(String s) {
		if (s == null) return "";
		try {
			byte[] b = s.getBytes("UTF-8");
			StringBuilder sb = new StringBuilder(b.length * 2);
			for (byte x : b) sb.append(String.format("%02x", x & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * This reverses toHex, so "4162" gives "Ab". An odd length, a non-hex pair or null returns "".
	 */
	public static String fromHex(String hex) {
		if (hex == null || hex.length() % 2 != 0) return "";
		try {
			byte[] b = new byte[hex.length() / 2];
			for (int i = 0; i < b.length; i++) {
				b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
			}
			return new String(b, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
