/*
 * Shows one message from a mail server as a read-only item form and lets the user act on it: mark
 * it read, delete it from the server, import it into the database, open attachments, reply, reply
 * to all, forward, link the sender to a contact and create related records. Actions that need the
 * sender's contractor run as a callback chain. getIdAdresata looks up the contact behind
 * IDADRESUEMAIL, onGetIdAdresata resolves that contact's contractor, and onGetIdKontrahenta
 * performs the action picked by the menu id carried along the chain. Leaving the form with back or
 * cancel can fetch the mailbox configuration and ask, in a multi-select dialog, which closing
 * actions to run. An option bit mask under OPCJE and an AUTO flag, both in activityVars, tie these
 * steps together.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.entities.FilterValue;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.ItemData;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestCopyMailAttachments;
import pl.solnelix.gonetdroid.requests.RequestDeleteMailItem;
import pl.solnelix.gonetdroid.requests.RequestGetFields;
import pl.solnelix.gonetdroid.requests.RequestGetMailAttachment;
import pl.solnelix.gonetdroid.requests.RequestGetMailBoxConfig;
import pl.solnelix.gonetdroid.requests.RequestGetNewRecordId;
import pl.solnelix.gonetdroid.requests.RequestGetParams;
import pl.solnelix.gonetdroid.requests.RequestInsertItem;
import pl.solnelix.gonetdroid.requests.RequestReadMailItem;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseBoolean;
import pl.solnelix.gonetdroid.responses.ResponseGetFields;
import pl.solnelix.gonetdroid.responses.ResponseGetMailAttachment;
import pl.solnelix.gonetdroid.responses.ResponseGetParams;
import pl.solnelix.gonetdroid.responses.ResponseInteger;
import pl.solnelix.gonetdroid.ui.IcoHelper;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;
import pl.solnelix.gonetdroid.ui.base.ActivityList;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;
import pl.solnelix.gonetdroid.widgets.WidgetPendingAction;

/**
 * Aktywność podglądu wiadomości email ze skrzynki pocztowej. Obiekt dziedziczy
 * po klasie <code>ActivityItem</code>.
 */
public class ActivityMail extends ActivityItem {
	/**
	 * Menu ids for the extra context actions dispatched in onExtrasClick; they must differ from
	 * the plain numeric menu ids handled in the same switch.
	 */
	private static final int MENU_PRZECZYTAJ = 302;
	private static final int MENU_POBIERZ = 303;
	private static final int MENU_POBIERZ_I_PRZECZYTAJ = 304;
    private static final int MENU_USUN_Z_SERWERA = 305;

	/**
	 * Field keys of the message record. getRequiredFields loads nearly all of them even when their
	 * controls are hidden, because the action code reads them through getValue calls.
	 */
	public static final String MAILBOXID = "mailboxid";
	public static final String UIDL = "uidl";
	public static final String MAILBOX = "mailbox";
	public static final String NUMBER = "number";
	public static final String SUBJECT = "subject";
	public static final String STATUS = "status";
	public static final String FROMNAME = "fromname";
	public static final String FROMMAIL = "frommail";
	public static final String DATE = "date";
	public static final String ATTACHMENTS = "attachments";
	public static final String PRIORITY = "priority";
	public static final String MSGID = "msgid";
	public static final String SIZE = "size";
	public static final String MAILDO = "maildo";
	public static final String MAILDW = "maildw";
	public static final String READED = "readed";
	public static final String BODY = "body";
	public static final String BODYHTML = "bodyhtml";
	public static final String IDADRESUEMAIL = "idadresuemail";
	public static final String IDRODZAJAKCJI = "idrodzajakcji";
	public static final String IDKONTRAHENTAPOWIAZANEGO = "idkontrahentapowiazanego";
	public static final String ARC = "arc";
	public static final String DELETE = "delete";
	public static final String READ = "read";
	public static final String IMPORT = "import";
	public static final String IDKORESPONDENCJADZIENNIK = "idkorespondencjadziennik";
	public static final String EMAILTRYB = "emailtryb";
	public static final String MAILDOID = "maildoid";
	public static final String MAILDWID = "maildwid";
    public static final String IDETAPU = "idetapu";
	public static final String IDADRESATA = "idadresata";
	public static final String IDKONTRAHENTA = "idkontrahenta";

	/**
	 * Key of a flag in activityVars. It is true only when the import was started from the
	 * closing-actions dialog, and then onValidateLocalComplete and onAfterSaveItem skip their
	 * confirmation dialogs.
	 */
	private static final String AUTO = "auto";
	/**
	 * Key of the option bit mask; the same key is used in activityVars and as the field read from
	 * the mailbox configuration response.
	 */
	private static final String OPCJE = "opcje";
	/**
	 * Ids used as list filters by onGetListFilterValues. They are stored just before
	 * startListActivity for menus 166 and 171 and are saved in onSaveInstanceState, so a recreated
	 * instance still has them.
	 */
	private int idkontrahenta = 0;
	private int idadresata = 0;

	/**
	 * One-shot guard so the message is added to the recent items only on the first focus gain of
	 * this instance.
	 */
	private boolean mailRecentAdded = false;

	/**
	 * One-shot guard so a pending widget action is taken only once, on the first focus gain.
	 */
	private boolean widgetActionChecked = false;

	@Override
	protected boolean canOpenInNewWindow() {
		return true;
	}

	@Override
	protected boolean isMenuInBar(int menu) {
		// Java precedence groups this as menu == 10 || (menu == 188 && isWideScreen()), so menu 10
		// is always placed in the bar and menu 188 only on wide screens.
		return menu == 10 || menu == 188 && isWideScreen();
	}

	@Override
	protected int[] getBarActions() {
		// Menu 114 opens the attachment chooser through onExtrasClick, so it is offered in the bar
		// only when ATTACHMENTS holds at least one name; 173 (reply) and 174 (forward) are always
		// offered.
		return !isEmpty(ATTACHMENTS) && getValueStringArray(ATTACHMENTS).size() > 0 ? new int[] { 114, 173, 174 } : new int[] { 173, 174 };
	}

	@Override
	protected int getBarLimit() {
		return isWideScreen() ? 8 : 3;
	}

	@Override
	protected boolean hideEmptyReadOnly() {
		return true;
	}

	/**
	 * Updates bits 0, 1, 2 and 30 of the mask stored under OPCJE and returns the new mask. For
	 * each argument, a negative value leaves its bit untouched, 1 sets it and any other
	 * non-negative value clears it. Example: with a stored mask of 4, ustawOpcje(1, 1, -1, -1)
	 * sets bits 0 and 1 and keeps bit 2, giving 7. The mask is written back before returning, so
	 * later reads of OPCJE see the change.
	 */
	private int ustawOpcje(int przeczytaj, int pobierz, int usun, int archiwizuj) {
		int opcje = activityVars().getInt(OPCJE, 0);
		if (przeczytaj >= 0) {
			/* 0 */
			opcje = Utils.setBit(opcje, 0, przeczytaj == 1);
		}
		if (pobierz >= 0) {
			/* 1 */
			opcje = Utils.setBit(opcje, 1, pobierz == 1);
		}
		if (usun >= 0) {
			/* 2 */
			opcje = Utils.setBit(opcje, 2, usun == 1);
		}
		if (archiwizuj >= 0) {
			/* 30 */
			opcje = Utils.setBit(opcje, 30, archiwizuj == 1);
		}
		activityVars().putInt(OPCJE, opcje);
		return opcje;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restored ids default to -1 when their keys are missing, while a fresh instance starts
		// with 0.
		if (savedInstanceState != null) {
			idkontrahenta = savedInstanceState.getInt("idkontrahenta", -1);
			idadresata = savedInstanceState.getInt("idadresata", -1);
		}

		/* Sprawdź czy są wszystkie pola */
		if (getValueInteger(MAILBOXID) > 0 && (fieldExists(UIDL) && !Utils.isEmpty(getValueString(UIDL)))) {

			/* Upewnij się czy uprawnienia są dostępne */
			checkPermissionQuiet(Manifest.permission.READ_EXTERNAL_STORAGE);
			// Attachments fetched later are written under getExternalFilesDir in onResponse, so
			// both storage permissions are checked quietly at start.
			checkPermissionQuiet(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		} else {
			/* Nie można wyświetlić wiadomości */
			getApp().toastLong("Brak danych wiadomości - otwórz ją ponownie ze skrzynki.");
			// Every server request here needs a positive MAILBOXID and a non-empty UIDL, so
			// without them the form closes right after the toast.
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		/* Zapisz filtry */
		savedInstanceState.putInt("idkontrahenta", idkontrahenta);
		// Keeps the filter ids set before a list was opened for menu 166 or 171.
		savedInstanceState.putInt("idadresata", idadresata);
	}

	/**
	 * IDADRESATA and IDKONTRAHENTA are not listed; their values come from the lookups in
	 * getIdAdresata and onGetIdAdresata.
	 */
	@Override
	protected String[] getRequiredFields() {
		/*
		 * Define fields needed for proper activity operation, even if control is hidden.
		 */
		return new String[] { MAILBOXID, UIDL, MAILBOX, NUMBER, SUBJECT, STATUS, FROMNAME, FROMMAIL, DATE, ATTACHMENTS, PRIORITY, MSGID, SIZE, MAILDO, MAILDW, BODY, BODYHTML, IDADRESUEMAIL, IDRODZAJAKCJI, IDKONTRAHENTAPOWIAZANEGO, ARC, DELETE, READED, READ, IMPORT, IDKORESPONDENCJADZIENNIK, EMAILTRYB, MAILDOID, MAILDWID, IDETAPU };
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		/* Obsluż dodatkowe akcje z widgetu */
		if (hasFocus && !widgetActionChecked) {
			// The flag is set before any action runs, so focus changes caused by the action's own
			// dialogs do not trigger it again.
			widgetActionChecked = true;

			// take with type 34 and this message's UIDL returns the action queued for it. "reply"
			// starts odpowiedz; "delete" asks before deleting, and only if hasRightMsg grants the
			// delete right. Any other value, null included, does nothing.
			String action = WidgetPendingAction.take(Const.TableId.T_POCZTAHEAD, getValueString(UIDL));
			if ("reply".equals(action)) {
				odpowiedz();
			} else if ("delete".equals(action)) {
				if (hasRightMsg(Const.Rights.UPR_KORESPONDENCJA_USUWANIE_Z_SERWERA)) {
					usunZSerwera();
				}
			}
		}

		/* Dodaj do ostatnio korzystanych (jeżeli moduł włączony) */
		if (hasFocus && !mailRecentAdded && isRecentEnabled()) {
			String uidl = getValueString(UIDL);
			if (!Utils.isEmpty(uidl)) {
				// The flag is set before the JSON is built, so a JSONException does not cause a
				// retry on every later focus change.
				mailRecentAdded = true;
				try {
					/* Utwórz parametry */
					JSONObject extra = new JSONObject();
					// The extra object stores the mailbox id, UIDL and number under the short keys
					// "mb", "u" and "nr".
					extra.put("mb", getValueInteger(MAILBOXID));
					extra.put("u", uidl);
					extra.put("nr", getValueInteger(NUMBER));

					/* Dodaj */
					String subject = getDisplayText(SUBJECT);
					// The numeric id passed is NUMBER clamped to at least 1; for example, a NUMBER
					// of 0 or -1 gives 1. An empty subject is replaced by a fixed placeholder
					// text.
					addRecentItem(Const.TableId.T_POCZTAHEAD, Math.max(1, getValueInteger(NUMBER)), Utils.isEmpty(subject) ? "(bez tematu)" : subject, getDisplayText(FROMNAME), IcoHelper.getIco(Const.TableId.T_POCZTAHEAD, 2), extra);
				} catch (JSONException e) {
				}
			}
		}
	}

	@Override
	protected boolean boxedInPreview(MetadataItem meta) {
		return meta.is(BODY);
	}

	@Override
	protected boolean hideCaption(MetadataItem meta) {
		return meta.is(BODY, BODYHTML);
	}

	@Override
	protected boolean hasOkAction() {
		// The form has no OK action; import starts only from the context actions (pobierz,
		// pobierzIPrzeczytaj) or from the closing-actions dialog.
		return false;
	}

	@Override
	protected void onGetContextDetailActions() {
		super.onGetContextDetailActions();

		/* Dodatkowe akcje */
		addContextAction(MENU_PRZECZYTAJ, "Oznacz jako przeczytana", "", 976, ContextAction.EXTRA, true, false, false);
		addContextAction(MENU_POBIERZ, "Pobierz ...", "", 974, ContextAction.EXTRA, true, false, false);
		addContextAction(MENU_POBIERZ_I_PRZECZYTAJ, "Pobierz i przeczytaj ...", "", 975, ContextAction.EXTRA, true, false, false);
        // Shown only to users with the delete-from-server right; the widget path in
        // onWindowFocusChanged checks the same right before calling usunZSerwera.
        addContextAction(MENU_USUN_Z_SERWERA, "Usuń z serwera ...", "", 109, ContextAction.EXTRA, true, false, false, Const.Rights.UPR_KORESPONDENCJA_USUWANIE_Z_SERWERA);
		addContextAction(114, "Załączniki ...", "", 543, ContextAction.EXTRA, true, false, false);
		addContextAction(118, "Dodaj osobę ...", "", 415, ContextAction.ADD, true, false, false);
		addContextAction(120, "Dodaj e-mail do osoby ...", "", 977, ContextAction.ADD, true, false, false);
		addContextAction(173, "Odpowiedz ...", "", 146, ContextAction.EXTRA, true, false, false);
		// Reply to all is offered when there is more than one TO recipient, more than one CC
		// recipient, or at least one of each. Example: one TO address and an empty MAILDW gives
		// false, so menu 175 is not added.
		if (!isEmpty(MAILDO) && getValueStringArray(MAILDO).size() > 1 ||
				!isEmpty(MAILDW) && getValueStringArray(MAILDW).size() > 1 ||
				!isEmpty(MAILDO) && !isEmpty(MAILDW)) {
			addContextAction(175, "Odpowiedz wszystkim ...", "", 989, ContextAction.EXTRA, true, false, false);
		}
		addContextAction(174, "Prześlij ...", "", 945, ContextAction.EXTRA, true, false, false);
		addContextAction(121, "Otwórz kartę kontrahenta", "Otwórz kartę kontrahenta od którego pochodzi wiadomość", 803, ContextAction.MORE, true, false, false);
		addContextAction(122, "Otwórz kartę osoby", "Otwórz kartę osoby kontaktowej od której pochodzi wiadomość", 414, ContextAction.MORE, true, false, false);
		addContextAction(166, "Korespondencja z kontrahentem", "Wyświetl korespondencję zarejestrowanym z tym kontrahentem", 388, ContextAction.EXTRA, true, false, false);
		addContextAction(171, "Korespondencja z nadawcą", "Wyświetl korespondencję zarejestrowanym z tym nadawcą", 390, ContextAction.EXTRA, true, false, false);
		addContextAction(108, "Dodaj korespondencję ...", "", 362, ContextAction.ADD, true, false, false);
		addContextAction(109, "Dodaj zadanie ...", "", 156, ContextAction.ADD, true, false, false, Const.Rights.UPR_ZADANIA_DODAWANIE);
	}

	@Override
	public boolean onExtrasClick(int menu, int controlId) {
		// The base class gets the first chance. A true result from it is passed on and the switch
		// is skipped. A menu id matched by no case falls through to return false.
		if (!super.onExtrasClick(menu, controlId)) {
			switch (menu) {
				case MENU_PRZECZYTAJ:
					/* Oznacz jako przeczytana */
					przeczytaj();
					return true;
				case MENU_POBIERZ:
					/* Pobierz do bazy */
					pobierz();
					return true;
				case MENU_POBIERZ_I_PRZECZYTAJ:
					/* Pobierz i przeczytaj */
					pobierzIPrzeczytaj();
					return true;
                case MENU_USUN_Z_SERWERA:
					/* Usuń z serwera */
					usunZSerwera();
					return true;
				case 173:
					/* Odpowiedz */
					odpowiedz();
					return true;
				case 175:
					/* Odpowiedz wszystkim */
					odpowiedzWszystkim();
					return true;
				case 174:
					/* Prześlij */
					przeslij();
					return true;
				case 118:
					/* Dodaj kontakt */
					dodajKontakt();
					return true;
				case 120:
					/* Dodaj email */
					dodajEmail();
					return true;
				case 121:
					/* Otwórz kartę kontrahenta */
					kontrahent();
					return true;
				case 122:
					/* Otwórz kartę kontaktu */
					kontakt();
					return true;
				case 171:
				// Both ids go through korespondencja and the lookup chain with the menu id
				// unchanged; onGetListFilterValues later uses that id to choose between the
				// contractor filter and the contact filter.
				case 166:
					/* Pokaż korespondencję */
					korespondencja(menu);
					return true;
				case 108:
					/* Dodaj korespondencję */
					dodajKoresopndencje();
					return true;
				case 109:
					/* Dodaj zadanie */
					dodajZadanie();
					return true;
				case 114:
					/* Załączniki */
					zalaczniki();
					return true;
			}

		} else {
			return true;
		}
		return false;
	}

	private void zalaczniki() {
		// ATTACHMENTS can be present but hold an empty list, so the size is checked again below
		// and gives the same message.
		if (isEmpty(ATTACHMENTS)) {
			getApp().toastLong("Do tej wiadomości nie są dołączone żadne załączniki!");
		} else {
			/* Wyświetl załączniki */
			ArrayList<String> attachments = getValueStringArray(ATTACHMENTS);
			if (attachments.size() == 0) {
				getApp().toastLong("Do tej wiadomości nie są dołączone żadne załączniki!");
			} else {
				// Names are prefixed with a 1-based number for display only. The dialog's which
				// index stays 0-based, so picking "2. ..." requests attachment index 1.
				String[] att = attachments.toArray(new String[attachments.size()]);
				for (int i = 0; i < att.length; i++) {
					/* Dodaj numerację */
					att[i] = (i + 1) + ". " + att[i];
				}

				/* Zapytaj o akcję */
				executeDialog(12, getDialogInputChooseArgs("Wybierz załącznik", att, -1, new ParcelableOnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						super.onClick(dialog, which);

						/* Pobierz załącznik */
						executeRequest(new RequestGetMailAttachment(getValueInteger(MAILBOXID), getValueString(UIDL), getValueInteger(NUMBER), which).setCancellable(true));
					}
				}));

			}
		}
	}

	/**
	 * kontakt, korespondencja and kontrahent all need a chosen IDADRESUEMAIL and then pass their
	 * menu id into getIdAdresata. If a lookup finds no positive id, the chain stops without any
	 * message.
	 */
	private void kontakt() {
		if (isEmpty(IDADRESUEMAIL)) {
			getApp().toastShort("Nie wybrano osoby!");
		} else {
			/* Utwórz adres */
			getIdAdresata(122, -1);
		}
	}

	private void korespondencja(final int menu) {
		if (isEmpty(IDADRESUEMAIL)) {
			getApp().toastShort("Nie wybrano osoby!");
		} else {
			/* Utwórz adres */
			getIdAdresata(menu, -1);
		}
	}

	private void kontrahent() {
		if (isEmpty(IDADRESUEMAIL)) {
			getApp().toastShort("Nie wybrano osoby!");
		} else {
			/* Utwórz adres */
			getIdAdresata(121, -1);
		}
	}

	private void dodajEmail() {
		// Opens a chooser for table 24 under the key "idadresata". The chosen value comes back
		// through onChoose, which inserts a table 94 row linking it to FROMMAIL.
		startChooseActivity(Const.TableId.T_KONTAKTY, -1, "idadresata", Const.TableId.T_KORESPONDENCJADZIENNIK_OK, -1, false, -1);
	}

	/**
	 * Dodaje kontakt z nadawcą wiadomości.
	 */
	private void dodajKontakt() {
		// The sender name is upper-cased with the app locale. The new record comes back through
		// onAfterAddEditItem, which links it only if its email matches FROMMAIL.
		dodajKontakt(getValueString(FROMNAME).toUpperCase(Utils.getLocale()), getValueString(FROMMAIL), -1, 1);
	}

	@Override
	protected void onAfterAddEditItem(boolean insert, String key, final int id, int tableId) {
		super.onAfterAddEditItem(insert, key, id, tableId);

		// Only newly inserted table 24 rows with a positive id are followed up; edits and other
		// tables are ignored here.
		if (insert && tableId == Const.TableId.T_KONTAKTY && id > 0) {
			/* Pobierz dane dodanego adresata */
			RequestGetFields request = new RequestGetFields(Const.TableId.T_KONTAKTY, id);
			request.setCancellable(true);
			request.add("idadresuemail");
			request.add("email");
			request.setOnResponseCallback(new OnResponseCallback() {
				@Override
				public void onResponse(Response response) {
					if (response.isOK()) {
						ResponseGetFields rp = (ResponseGetFields) response;
						rp.setCurrent(Const.TableId.T_KONTAKTY, id);

						// The new address is adopted only when the lookup returns a positive id
						// and the stored email equals FROMMAIL ignoring case; otherwise the form
						// stays as it was. STATUS is set to 1 with it because onValidateLocal
						// needs STATUS 1 to allow import.
						int idadresuemail = rp.getValueInteger("idadresuemail", -1);
						String mail = rp.getValueString("email");
						/* Porownaj email */
						if (idadresuemail > 0 && mail.equalsIgnoreCase(getValueString(FROMMAIL))) {
							/* Ustawiaj adresata */
							setValueIntegerAndRefresh(IDADRESUEMAIL, idadresuemail);
							setValueIntegerAndRefresh(STATUS, 1);
						}
					} else {
						processResponseError(response);
					}
				}
			});
			executeRequest(request);
		}
	}

	@Override
	protected void onChoose(String key, int value, ArrayList<Integer> values, int addClass, int row) {
		super.onChoose(key, value, values, addClass, row);

		/* Adres */
		if (key.equals("idadresata") && addClass == Const.TableId.T_KONTAKTY && value > 0) {
			/* Dodaj osobę kontaktową */
			HashMap<String, Object> fields = new HashMap<String, Object>(2);
			// The inserted table 94 row ties the chosen value to the sender's email; the integer
			// returned by the insert becomes IDADRESUEMAIL.
			fields.put("idadresata", value);
			fields.put("email", getValueString(FROMMAIL));

			ItemData item = new ItemData(Const.TableId.T_ADRESYEMAIL, -1, null, fields);
			executeRequest(new RequestInsertItem(getData(item)).setOnResponseCallback(new OnResponseCallback() {
				@Override
				public void onResponse(Response response) {
					if (response.isOK()) {
						ResponseInteger rp = (ResponseInteger) response;
						setValueIntegerAndRefresh(IDADRESUEMAIL, rp.getValue());
						setValueIntegerAndRefresh(STATUS, 1);
					} else {
						processResponseError(response);
					}
				}
			})
			);
		}
	}

	@Override
	protected boolean onBeforeOptions(MetadataItem meta, boolean readOnly) {
		if (meta.is(IDADRESUEMAIL)) {
			String[] options;
			// Options 3 to 5 exist only when an address is chosen, so the cases 3, 4 and 5 below
			// can be reached only in that state.
			if (isEmpty(IDADRESUEMAIL)) {
				/* Adres email nie wybrany */
				options = new String[] { "Wybierz z listy", "Dodaj osobę", "Dodaj e-mail do osoby" };
			} else {
				/* Adres email wybrany */
				options = new String[] { "Wybierz z listy", "Dodaj osobę", "Dodaj e-mail do osoby", "Otwórz kartę kontrahenta", "Otwórz kartę osoby", "Wyczyść" };
			}

			executeDialog(12, getDialogInputChooseArgs("Wybierz akcję", options, -1, new ParcelableOnClickListener() {
				@Override
				public void onSetValue(DialogInterface dialog, Object value, int which) {
					switch (which) {
						case 0:
							/* Wybierz z listy */
							doChooseValue(getControl(IDADRESUEMAIL));
							break;
						case 1:
							/* Dodaj osobę */
							dodajKontakt();
							break;
						case 2:
							/* Dodaj email */
							dodajEmail();
							break;
						case 3:
							/* Otwórz kartę kontrahenta */
							kontrahent();
							break;
						case 4:
							/* Otwórz kartę kontaktu */
							kontakt();
							break;
						case 5:
							/* Wyczyść */
							setValueEmpty(IDADRESUEMAIL);
							// Clearing also resets STATUS to 0, so import validation fails until a
							// sender is chosen again.
							setValueIntegerAndRefresh(STATUS, 0);
							break;
					}
				}
			}));

			// Returning false after showing this dialog keeps the base options from running for
			// IDADRESUEMAIL; all other fields go to the base class.
			return false;
		} else {
			return super.onBeforeOptions(meta, readOnly);
		}
	}

	@Override
	protected void onAfterSetValue(MetadataItem meta) {
		super.onAfterSetValue(meta);

		/* IDADRESUEMAIL */
		if (meta.is(IDADRESUEMAIL)) {
			// STATUS mirrors IDADRESUEMAIL: 1 when it is filled and 0 when it is empty.
			// onValidateLocal and the closing-actions dialog both depend on STATUS being 1.
			if (isEmpty(IDADRESUEMAIL)) {
				setValueIntegerAndRefresh(STATUS, 0);
			} else {
				setValueIntegerAndRefresh(STATUS, 1);
			}
		}

		/* ARC */
		if (meta.is(ARC)) {
			// Edits of ARC and DELETE keep bits 30 and 2 of the OPCJE mask in step, so the
			// closing-actions dialog later shows them preselected.
			ustawOpcje(-1, -1, -1, getValueBoolean(ARC) ? 1 : 0);
		}

		/* DELETE */
		if (meta.is(DELETE)) {
			ustawOpcje(-1, -1, getValueBoolean(DELETE) ? 1 : 0, -1);
		}
	}

	@Override
	public void onResponse(Response response) {
		super.onResponse(response);

		// Only responses the base class left unprocessed are handled. The first three branches
		// mark theirs processed so nothing else treats them again.
		if (!response.isProcessed()) {
			if (response.getRequest() instanceof RequestDeleteMailItem) {
				if (response.isOK()) {
					/* Wiadomość usunięta */
					ResponseBoolean rp = (ResponseBoolean) response;

					// Both outcomes close with RESULT_OK and refresh the list; a true value only
					// adds a toast.
					if (rp.getValue()) {
						getApp().toastLong("Wiadomość została usunięta z serwera");
						close(true);
					} else {
						close(true);
					}
				} else {
					/* Błąd */
					processResponseError(response);
				}

				response.setProcessed(true);
			} else if (response.getRequest() instanceof RequestReadMailItem) {
				if (response.isOK()) {
					/* Oznaczona jako przeczytana */
					ResponseInteger rp = (ResponseInteger) response;

					// As with delete, the form closes either way; a positive value only adds the
					// toast.
					if (rp.getValue() > 0) {
						getApp().toastLong("Wiadomość została oznaczona jako przeczytana");
						close(true);
					} else {
						close(true);
					}
				} else {
					/* Błąd */
					processResponseError(response);
				}

				response.setProcessed(true);
			} else if (response.getRequest() instanceof RequestGetMailAttachment) {
				/* Zapisz i spróbuj otworzyć załącznik */
				if (response.isOK()) {
					// saveToFile writes the attachment under getExternalFilesDir. On success the
					// user may open it with Utils.openFile; on failure there is only a toast.
					final ResponseGetMailAttachment rp = (ResponseGetMailAttachment) response;

					/* Zapisz plik */
					if (rp.saveToFile(getExternalFilesDir())) {
						/* Zapytaj o otworzenie */
						executeDialog(4, getDialogQuestionArgs("Załącznik został pobrany, czy chcesz spróbować go otworzyć ?", rp.getSavedFile(), new ParcelableOnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								super.onClick(dialog, which);
								if (which == DialogInterface.BUTTON_POSITIVE) {
									Utils.openFile(ActivityMail.this, rp.getSavedFile());
								}
							}
						}));
					} else {
						getApp().toastLong("Zapis załącznika na urządzeniu zakończył się niepowodzeniem!");
					}
				} else {
					processResponseError(response);
				}

				response.setProcessed(true);
			} else if (response.isTask(Const.Tasks.MAIL_FORWARD)) {
				if (response.isOK()) {
					if (response.getRequest() instanceof RequestCopyMailAttachments) {
						/* Wykonaj przesłanie */
						ResponseInteger rp = (ResponseInteger) response;
						/* Wywołaj kontynuację */
						przeslij(rp.getValue());
					}
				} else {
					processResponseError(response);
				}
			}

			// Sent only by onCancelClick and onBackPressed when askForActionsOnClose is true. The
			// activity then finishes from this branch or its dialog, not from those methods.
			if (response.getRequest() instanceof RequestGetMailBoxConfig) {
				if (response.isOK()) {
					ResponseGetFields rp = (ResponseGetFields) response;
					rp.setCurrentFromFirst();

					/* Uaktualnij opcje */
					int pocztaKonfOpcje = rp.getValueInteger(OPCJE, 0);
					int opcje = activityVars().getInt(OPCJE, 0);
					opcje = ustawOpcje(Utils.getBit(opcje, 0) || Utils.getBit(pocztaKonfOpcje, 0) ? 1 : 0, Utils.getBit(opcje, 1) || Utils.getBit(pocztaKonfOpcje, 1) ? 1 : 0, Utils.jestToSpam(getValueString(SUBJECT)) || Utils.getBit(pocztaKonfOpcje, 2) || Utils.getBit(opcje, 2) ? 1 : 0, -1);

					/* Stwórz tabele akcji */
					final ArrayList<String> akcje = new ArrayList<String>();
					final ArrayList<Boolean> values = new ArrayList<Boolean>();

					/* Przeczytaj */
					if (!getValueBoolean(READED)) {
						akcje.add("przeczytaj");
						values.add(Utils.getBit(opcje, 0));
					}

					/* Importuj */
					if (getValueInteger(STATUS) == 1) {
						akcje.add("pobierz");
						values.add(Utils.getBit(opcje, 1));
					}

					/* Usuń */
					if (hasRight(Const.Rights.UPR_KORESPONDENCJA_USUWANIE_Z_SERWERA)) {
						akcje.add("usuń");
						values.add(Utils.getBit(opcje, 2));
					}

					/* Archiwizuj */
					if (getValueInteger(STATUS) == 1) {
						akcje.add("archiwizuj");
						values.add(Utils.getBit(opcje, 30));
					}

					if (values.size() > 0) {
						/* Pokaż okno wyboru akcji */
						final boolean[] finalValues = new boolean[values.size()];
						for (int i = 0; i < values.size(); i++) {
							finalValues[i] = values.get(i);
						}
						final String[] finalActions = akcje.toArray(new String[akcje.size()]);

						/* Zapytaj o akcję */
						executeDialog(13, getDialogInputMultiselectArgs("Wybierz akcje", finalActions, finalValues, new ParcelableOnClickListener() {
							@Override
							public void onSetValue(DialogInterface dialog, Object value, int which) {
								super.onSetValue(dialog, value, which);
								finalValues[which] = (Boolean) value;
							}

							@Override
							public void onClick(DialogInterface dialog, int which) {
								super.onClick(dialog, which);
								if (which == DialogInterface.BUTTON_POSITIVE) {
									/* Ustaw wartości w formularzu */
									boolean pobierz = false, przeczytaj = false, archiwizuj = false, usun = false;
									// Actions that were not offered keep their false defaults.
									for (int i = 0; i < finalValues.length; i++) {
										if (finalActions[i].equals("przeczytaj")) {
											przeczytaj = finalValues[i];
										}
										if (finalActions[i].equals("pobierz")) {
											pobierz = finalValues[i];
										}
										if (finalActions[i].equals("usuń")) {
											usun = finalValues[i];
										}
										if (finalActions[i].equals("archiwizuj")) {
											archiwizuj = finalValues[i];
										}
									}

									/* Wykonaj akcje */
									if (pobierz) {
										/* Pobierz do bazy GoNet */
										setValueBoolean(READ, !getValueBoolean(READED) && przeczytaj);
										// Import path: READ is set only for unread mail, because
										// onBeforeSetValue rejects true otherwise. DELETE is set
										// only with the right. AUTO set to true makes the import
										// skip both confirmation dialogs, and onAfterSaveItem then
										// closes the form.
										setValueBoolean(DELETE, hasRight(Const.Rights.UPR_KORESPONDENCJA_USUWANIE_Z_SERWERA) && usun);
										setValueBoolean(ARC, archiwizuj);
										activityVars().putBoolean(AUTO, true);
										validateLocal();
									} else {
										// Without import, deletion wins over reading: if both are
										// chosen, only the delete request is sent. If neither is
										// chosen, the form closes with RESULT_CANCELED.
										if (usun) {
											/* Usuń z serwera */
											executeRequest(new RequestDeleteMailItem(getValueInteger(MAILBOXID), getValueString(UIDL), getValueInteger(NUMBER), getValueString(MAILBOX), getValueString(SUBJECT), getValueString(MSGID), -1).setCancellable(true));
										} else if (przeczytaj) {
											/* Przeczytaj */
											executeRequest(new RequestReadMailItem(getValueInteger(MAILBOXID), getValueString(UIDL), getValueString(MAILBOX), getValueString(SUBJECT), getValueString(MSGID), -1).setCancellable(true));
										} else {
											/* Nic, wyjdź z formularza */
											setResult(RESULT_CANCELED);
											finish();
										}
									}
								} else {
									/* Anulowanie, wyjdziemy bez zmian */
									setResult(RESULT_CANCELED);
									// Any button other than positive leaves with RESULT_CANCELED
									// and runs no action.
									finish();
								}
							}
						}));
					} else {
						/* Nic, wyjdź z formularza */
						setResult(RESULT_CANCELED);
						// Nothing could be offered, for example a read message whose STATUS is not
						// 1 and a user without the delete right, so the form just closes.
						finish();
					}
				} else {
					/* Nie udało się pobrać konfiguracji skrzynki */
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		}
	}

	@Override
	protected boolean onBeforeSetValue(MetadataItem meta, Value value) {
		// Setting READ to true on a message already marked read is refused with a toast; false is
		// returned so the value is not applied.
		if (meta.is(READ) && getValueBoolean(READED) && value.asBoolean()) {
			getApp().toastShort("Ta wiadomość jest już oznaczona jako przeczytana!");
			return false;
		} else {
			return super.onBeforeSetValue(meta, value);
		}
	}

	@Override
	protected FilterValues onGetListFilterValues(int id, int mode, String field, FilterValues values, Intent returnIntent, int menu) {
		// For table 94 in mode -2, all filters are replaced by a single email filter equal to
		// FROMMAIL.
		if (id == Const.TableId.T_ADRESYEMAIL && mode == Const.ActivityListModes.CHOOSE) {
			values.clear();
			values.getItems().add(new FilterValue("email", 1, Value.getValue(getValueString(FROMMAIL), 1), getValueString(FROMMAIL), true, true));
		} else if (id == Const.TableId.T_KORESPONDENCJADZIENNIK_OK && mode == Const.ActivityListModes.LIST) {
			/* Pokaż tylko bierzące */
			values.clear(ARC);

			/* Filtruj tylko dla danego kontrahenta */
			if (menu == 166) {
				// idkontrahenta and idadresata were stored by the lookup chain just before
				// startListActivity, so the opened list is limited to the resolved contractor or
				// contact.
				values.getItems().add(new FilterValue(IDKONTRAHENTA, 1, Value.getValue(idkontrahenta, 2), "", true, true));
			}
			if (menu == 171) {
				values.getItems().add(new FilterValue(IDADRESATA, 1, Value.getValue(idadresata, 2), "", true, true));
			}
		} else {
			values = super.onGetListFilterValues(id, mode, field, values, returnIntent, menu);
		}

		return values;
	}

	private void przeslij(int idkorespondencji) {
		onGetIdKontrahenta(174, -1, -1, idkorespondencji);
	}

	private void przeslij() {
		// The preference is read as text and parsed with default 0, so a missing or non-numeric
		// value forwards without attachments. Values other than 0, 1 and 2 do nothing at all.
		switch (Utils.strToIntDef(getPref().getString("pref_korespondencja_forward_attachments", ""), 0)) {
			/* Nie przesyłaj żadnych */
			case 0:
				przeslij(-1);
				break;
			/* Prześlij wybrane */
			case 1: {
				if (isEmpty(ATTACHMENTS)) {
					/* Nie ma żadnych załączników */
					przeslij(-1);
				} else {
					/* Pokaż listę załączników do wyboru */
					ArrayList<String> attachments = getValueStringArray(ATTACHMENTS);
					if (attachments.size() == 0) {
						/* Nie ma żadnych załączników */
						przeslij(-1);
					} else {
						// Indices of the checked attachments. When the select preference is on, it
						// starts with every index so it matches the all-checked array given to the
						// dialog.
						final ArrayList<Integer> attachemtNumbers = new ArrayList<Integer>();
						/* Zaznaczaj od razu wszystko ? */
						boolean select = getPref().getBoolean("pref_korespondencja_forward_attachments_select", false);

						String[] att = attachments.toArray(new String[attachments.size()]);
						for (int i = 0; i < att.length; i++) {
							/* Dodaj numerację */
							att[i] = (i + 1) + ". " + att[i];
							if (select) {
								attachemtNumbers.add(i);
							}
						}

						/* Zapytaj o akcję */
						executeDialog(13, getDialogInputMultiselectArgs("Wybierz załączniki", att, Utils.getEmptyBooleanArray(att.length, select), new ParcelableOnClickListener() {
							@Override
							public void onSetValue(DialogInterface dialog, Object value, int which) {
								// Checking adds the index once, guarded by indexOf against
								// duplicates. Unchecking casts which to Integer so that
								// List.remove(Object) removes that value, not the element at
								// position which.
								super.onSetValue(dialog, value, which);
								if ((Boolean) value) {
									/* Dodaj */
									if (attachemtNumbers.indexOf(which) == -1) {
										attachemtNumbers.add(which);
									}
								} else {
									/* Usuń */
									attachemtNumbers.remove((Integer) which);
								}
							}

							@Override
							public void onClick(DialogInterface dialog, int which) {
								super.onClick(dialog, which);
								if (which == DialogInterface.BUTTON_POSITIVE) {
									// Confirming with nothing checked forwards without
									// attachments; any other button ends the forward.
									if (attachemtNumbers.size() == 0) {
										/* Nie ma żadnych załączników */
										przeslij(-1);
									} else {
										/* Zleć skopiowanie */
										executeRequest(
												new RequestCopyMailAttachments(
														Utils.IntegerListToIntArray(attachemtNumbers),
														getValueInteger(MAILBOXID),
														getValueString(UIDL),
														getValueInteger(NUMBER),
														Const.TableId.T_KORESPONDENCJA,
														-1,
														1

												)
														.setCancellable(true)
														.setTaskId(Const.Tasks.MAIL_FORWARD)
										);
									}
								}
							}
						}));
					}
				}
				break;
			}
			/* Prześlij wszystkie */
			case 2: {
				// Case 2 passes null in place of the index array and uses the same task id 27, so
				// onResponse continues the forward in the same way.
				executeRequest(new RequestCopyMailAttachments(null, getValueInteger(MAILBOXID), getValueString(UIDL), getValueInteger(NUMBER), Const.TableId.T_KORESPONDENCJA, -1, 1).setCancellable(true).setTaskId(Const.Tasks.MAIL_FORWARD));
				break;
			}
		}
	}

	private void odpowiedz() {
		// Reply skips the contact and contractor lookups and goes straight to onGetIdKontrahenta
		// with -1 ids.
		onGetIdKontrahenta(173, -1, -1, -1);
	}

	protected void odpowiedzWszystkim() {
		onGetIdKontrahenta(175, -1, -1, -1);
	}

	private void pobierzIPrzeczytaj() {
		if (!getValueBoolean(READED)) {
			// READ is set only when the message is unread, because onBeforeSetValue would reject
			// true and show a toast.
			setValueBoolean(READ, true);
		}
		pobierz();
	}

	private void pobierz() {
		// AUTO is false here, so the import asks before validateRemote and, once saved, asks
		// whether to show the record.
		activityVars().putBoolean(AUTO, false);
		validateLocal();
	}

	@Override
	protected boolean onValidateLocal() {
		/* Sprawdz przekazanie nadawcy maila */
		if (getValueInteger(STATUS) != 1) {
			// Import is blocked until a sender address is chosen, which is when onAfterSetValue
			// sets STATUS to 1.
			showError(STATUS, "Aby zaimportować wiadomość trzeba jednoznacznie określić nadawcę!", "Aby zaimportować wiadomość trzeba jednoznacznie określić nadawcę!");
			return false;
		} else {
			return super.onValidateLocal();
		}
	}

	@Override
	protected void onValidateLocalComplete() {
		// Only an import started from the closing-actions dialog sets AUTO, and it saves without
		// asking.
		if (!activityVars().getBoolean(AUTO, false)) {
			executeDialog(4, getDialogQuestionArgs("Czy chcesz zaimportować wiadomość do bazy GoNet ?", new ParcelableOnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						validateRemote();
					}
				}
			}));
		} else {
			/* Zapisz bez pytania */
			validateRemote();
		}
	}

	@Override
	public boolean onGetItemAsObject(int mode, MetadataItem meta) {
		// The listed message content fields return false and every other field returns true.
		if (meta.is(SUBJECT, STATUS, FROMNAME, FROMMAIL, DATE, ATTACHMENTS, PRIORITY, SIZE, MAILDO, MAILDW, READED, BODY, BODYHTML)) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void onAfterSaveItem(boolean insert, final int id) {
		// A non-positive id means nothing was saved, and the form just closes.
		if (id > 0) {
			if (!activityVars().getBoolean(AUTO, false)) {
				executeDialog(4, getDialogQuestionArgs("Wiadomość została zaimportowana do bazy GoNet." + Const.Str.CRLF + "Czy chcesz ją wyświetlić ?", new ParcelableOnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						super.onClick(dialog, which);
						if (which == DialogInterface.BUTTON_POSITIVE) {
							/* Odśwież listę i pokaż */
							ActivityList.refresh(itemController.getAction().getTableId());

							// Opens the imported record as a table 27 item after refreshing the
							// list for this form's table.
							startItemActivity(Action.getEmpty(Const.TableId.T_KORESPONDENCJADZIENNIK_OK, 2), id, null, 2, null, -1);
						} else {
							close(true);
						}
					}
				}));
			} else {
				close(true);
			}
		} else {
			close(true);
		}
	}

	private void przeczytaj() {
		if (getValueBoolean(READED)) {
			getApp().toastLong("Ta wiadomość jest już oznaczona jako przeczytana!");
		} else {
			/* Zapytaj */
			String question = "Oznaczyć wiadomość jako przeczytaną ?";
			executeDialog(4, getDialogQuestionArgs(question, "Operacja jest nieodwracalna!", new ParcelableOnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					super.onClick(dialog, which);
					if (which == DialogInterface.BUTTON_POSITIVE) {
						/* Zlec */
						executeRequest(new RequestReadMailItem(getValueInteger(MAILBOXID), getValueString(UIDL), getValueString(MAILBOX), getValueString(SUBJECT), getValueString(MSGID), -1).setCancellable(true));
					}
				}
			}));
		}
	}

	private void usunZSerwera() {
		/* Zapytaj */
		String question = "Czy na pewno chcesz usunąć wiadomość z serwera ?";
		executeDialog(4, getDialogQuestionArgs(question, "Operacja jest nieodwracalna!", new ParcelableOnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				super.onClick(dialog, which);
				if (which == DialogInterface.BUTTON_POSITIVE) {
					/* Zlec */
					executeRequest(new RequestDeleteMailItem(getValueInteger(MAILBOXID), getValueString(UIDL), getValueInteger(NUMBER), getValueString(MAILBOX), getValueString(SUBJECT), getValueString(MSGID), -1).setCancellable(true));
				}
			}
		}));
	}

	private void close(boolean ok) {
		// ok adds the REFRESH extra to RESULT_OK and refreshes the list; both paths refresh
		// notifications and finish.
		if (ok) {
			Intent i = new Intent();
			i.putExtra("pl.solnelix.gonetdroid.REFRESH", true);
			setResult(RESULT_OK, i);

			/* Odśwież listę */
			ActivityList.refresh(itemController.getAction().getTableId());
		} else {
			setResult(RESULT_CANCELED);
		}
		/* Odśwież powiadomienia */
		BaseActivity.refreshNotification(this, getPref(), true);
		finish();
	}

	/**
	 * Second step of the lookup chain, receiving the contact id found by getIdAdresata. Menus that
	 * need a contractor read IDKONTRAHENTA of that table 24 row and continue in
	 * onGetIdKontrahenta. Menu 122 opens the contact, and 171 opens the correspondence list
	 * filtered by it. Other ids do nothing.
	 */
	private void onGetIdAdresata(final int menu, final int idadresata, final int idkorespondencji) {
		switch (menu) {
			/* Akcje wymagające kontrahenta - odszukaj go */
			case 121:
			case 174:
			case 173:
			case 166:
			case 108:
			case 109: {
				RequestGetFields request = new RequestGetFields(Const.TableId.T_KONTAKTY, idadresata);
				request.setCancellable(true);
				request.add(IDKONTRAHENTA);
				request.setOnResponseCallback(new OnResponseCallback() {
					@Override
					public void onResponse(Response response) {
						if (response.isOK()) {
							ResponseGetFields rp = (ResponseGetFields) response;
							rp.setCurrent(Const.TableId.T_KONTAKTY, idadresata);

							int idkontrahenta = rp.getValueInteger(IDKONTRAHENTA, -1);
							// The chain continues only for a positive contractor id; a missing one
							// ends it without a message.
							if (idkontrahenta > 0) {
								/* Wywołaj ciąg dalszy */
								onGetIdKontrahenta(menu, idadresata, idkontrahenta, idkorespondencji);
							}
						} else {
							processResponseError(response);
						}
					}
				});
				executeRequest(request);
				break;
			}
			case 122: {
				/* Pokaż adresata */
				startItemActivity(Action.getEmpty(Const.TableId.T_KONTAKTY, 2), idadresata, null, 0, null, Const.TableId.T_POCZTAHEAD);
				break;
			}
			case 171: {
				/* Pokaż korespondencję */
				this.idadresata = idadresata;
				// this.idadresata is set before the list starts because onGetListFilterValues
				// reads it when building the filter for menu 171.
				startListActivity(Action.getEmpty(Const.TableId.T_KORESPONDENCJADZIENNIK_OK, 3), 0, true, menu);
				break;
			}
		}
	}

	private void onGetIdKontrahenta(final int menu, final int idadresata, final int idkontrahenta, final int idkorespondencji) {
		switch (menu) {
			case 121: {
				/* Pokaż kontrahenta */
				startItemActivity(Action.getEmpty(Const.TableId.T_KONTRAHENT, 2), idkontrahenta, null, 0, null, Const.TableId.T_POCZTAHEAD);
				break;
			}
			case 174: {
				/* Prześlij */
				String footer = getSession().getEmailFooter(174);
				// The forward body holds the footer, a header of the original message and its
				// quoted text. The sender line uses FROMNAME and FROMMAIL when no address id is
				// chosen, and the display value of IDADRESUEMAIL otherwise.
				String subject = "Fw: " + getValueString(SUBJECT);
				StringBuffer body = new StringBuffer();
				if (!Utils.isEmpty(footer)) {
					body.append(Const.Str.CRLF2 + footer);
				}
				body.append(Const.Str.CRLF2 + "   ----- Wiadomość oryginalna -----\n");
				if (isEmpty(IDADRESUEMAIL)) {
					body.append("   Od: \"" + getValueString(FROMNAME) + "\" <" + getValueString(FROMMAIL) + ">\n");
				} else {
					body.append("   Od: \"" + getDisplayValue(IDADRESUEMAIL) + "\n");
				}
				body.append("   Do: \"" + getDisplayValue(MAILDO) + "\n");
				if (!isEmpty(MAILDW)) {
					body.append("   Dw: \"" + getDisplayValue(MAILDW) + "\n");
				}
				body.append("   Wysłano: " + Utils.formatDateTime(new Date(getValueLong(DATE)), "EEEE d MMMM yyyy 'o' HH:mm") + "\n");
				body.append("   Temat: " + getValueString(SUBJECT) + "\n");
				// Forwarded text is quoted with a single-space prefix at width 60, while replies
				// use "   >".
				body.append(Utils.quoteText(getValueString(BODY), " ", 60));

				/* Do */
				int[] maildo = null;
				if (!isEmpty(IDADRESUEMAIL)) {
					maildo = new int[] { getValueInteger(IDADRESUEMAIL) };
				}

				// Mode 2 is used by default. With the ask-for-actions preference, mode 0 is used
				// and bits 0 and 1 are set, so the closing-actions dialog preselects reading and
				// import.
				int startActivityMode = 2;
				if (getPref().getBoolean("pref_korespondencja_ask_for_actions", true)) {
					startActivityMode = 0;
					ustawOpcje(1, 1, -1, -1);
				}
				wyslijEmail(subject, body.toString(), maildo, null, -1, 4, -1, idkorespondencji, -1, -1, null, startActivityMode);
				break;
			}
			case 175:
			case 173: {
				/* Pobierz domyślne akcje */
				executeRequest(new RequestGetParams(new String[] { "C_KNF_KORESP_DOMYSLNY_TEMAT_RE" }).setOnResponseCallback(new OnResponseCallback() {
					@Override
					public void onResponse(Response response) {
						// Stays -1 when the parameter request fails or the parameter is missing.
						// The reply is still composed even after a failed request.
						int idrodzajakcji = -1;
						if (response.isOK()) {
							/* Pobrane */
							ResponseGetParams rp = (ResponseGetParams) response;
							Value p1 = rp.getParamValue("C_KNF_KORESP_DOMYSLNY_TEMAT_RE");
							if (p1 != null) {
								idrodzajakcji = p1.asInteger();
							}
						}

						String footer = getSession().getEmailFooter(menu);
						String subject = "Re: " + getValueString(SUBJECT);
						StringBuffer body = new StringBuffer();
						if (!Utils.isEmpty(footer)) {
							body.append(Const.Str.CRLF2 + footer);
						}
						body.append(Const.Str.CRLF2 + "   ----- Wiadomość oryginalna -----\n");
						if (isEmpty(IDADRESUEMAIL)) {
							body.append("   Od: \"" + getValueString(FROMNAME) + "\" <" + getValueString(FROMMAIL) + ">\n");
						} else {
							body.append("   Od: \"" + getDisplayValue(IDADRESUEMAIL) + "\n");
						}
						body.append("   Do: \"" + getDisplayValue(MAILDO) + "\n");
						if (!isEmpty(MAILDW)) {
							body.append("   Dw: \"" + getDisplayValue(MAILDW) + "\n");
						}
						body.append("   Wysłano: " + Utils.formatDateTime(new Date(getValueLong(DATE)), "EEEE d MMMM yyyy 'o' HH:mm") + "\n");
						body.append("   Temat: " + getValueString(SUBJECT) + "\n");
						body.append(Utils.quoteText(getValueString(BODY), "   >", 60));

						int startActivityMode = 2;
						if (getPref().getBoolean("pref_korespondencja_ask_for_actions", true)) {
							startActivityMode = 0;
							ustawOpcje(1, 1, -1, -1);
						}

						/* Do */
						int[] maildo = null;
						int[] maildw = null;
						// A plain reply addresses only the sender, and only when IDADRESUEMAIL is
						// set.
						if (menu == 173) {
							if (!isEmpty(IDADRESUEMAIL)) {
								maildo = new int[] { getValueInteger(IDADRESUEMAIL) };
							}
						} else {
							/* Kogo dać do do */
							ArrayList<Integer> maildolist = new ArrayList<Integer>();
							ArrayList<Integer> maildwlist = new ArrayList<Integer>();
							StringBuilder nierozpoznani = new StringBuilder();

							/* Nadawca */
							if (!isEmpty(IDADRESUEMAIL)) {
								maildolist.add(getValueInteger(IDADRESUEMAIL));
							}

							// Lowercased mailbox text. Any recipient whose address contains it is
							// taken as this mailbox and skipped without a message.
							String mailbox = getValueString(MAILBOX).toLowerCase();

							/* Do */
							ArrayList<Integer> field;
							if (!isEmpty(MAILDOID)) {
								field = getValueIntegerArray(MAILDOID);
								for (int i = 0; i < field.size(); i++) {
									// MAILDOID and MAILDO are read at the same index, so the two
									// arrays must be parallel and of equal length.
									int id = field.get(i);
									String mail = getValueStringArray(MAILDO).get(i).toLowerCase();
									/* Pomiń skrzynkę */
									if (id > 0) {
										if (!mail.contains(mailbox)) {
											/* Sprawdź czy ten nie jest już dodany */
											if (maildolist.indexOf(id) == -1) {
												maildolist.add(id);
											}
										}
									} else {
										if (!mail.contains(mailbox)) {
											// An id of -1 is reported as unknown; any other
											// non-positive id is reported as having many matches.
											if (id == -1) {
												nierozpoznani.append(getValueStringArray(MAILDO).get(i) + " nieznany" + Const.Str.CRLF);
											} else {
												nierozpoznani.append(getValueStringArray(MAILDO).get(i) + " wielu pasujących" + Const.Str.CRLF);
											}
										}
									}
								}
							}

							/* DW */
							if (!isEmpty(MAILDWID)) {
								field = getValueIntegerArray(MAILDWID);
								for (int i = 0; i < field.size(); i++) {
									int id = field.get(i);
									String mail = getValueStringArray(MAILDW).get(i).toLowerCase();
									/* Pomiń skrzynkę */
									if (id > 0) {
										if (!mail.contains(mailbox)) {
											/* Sprawdź czy ten nie jest już dodany */
											if (maildolist.indexOf(id) == -1 && maildwlist.indexOf(id) == -1) {
												maildwlist.add(id);
											}
										}
									} else {
										if (!mail.contains(mailbox)) {
											if (id == -1) {
												nierozpoznani.append(getValueStringArray(MAILDW).get(i) + " nieznany" + Const.Str.CRLF);
											} else {
												nierozpoznani.append(getValueStringArray(MAILDW).get(i) + " wielu pasujących" + Const.Str.CRLF);
											}
										}
									}
								}
							}

							/* Konwertuj */
							maildo = Utils.IntegerListToIntArray(maildolist);
							maildw = Utils.IntegerListToIntArray(maildwlist);
							if (nierozpoznani.length() > 0) {
								// Lists every skipped unrecognised recipient, one per line, after
								// the fixed heading.
								getApp().toastLong("Pominięto nierozpoznanych adresatów!" + Const.Str.CRLF2 + nierozpoznani.toString());
							}
						}

						// Asks the next form to open the keyboard before the email editor starts.
						ActivityItem.requestKeyboardOnNextForm();
						wyslijEmail(subject, body.toString(), maildo, maildw, idrodzajakcji, 2, -1, -1, -1, -1, null, startActivityMode);

					}
				}
				));
				break;
			}
			case 166: {
				/* Pokaż korespondencję */
				this.idkontrahenta = idkontrahenta;
				startListActivity(Action.getEmpty(Const.TableId.T_KORESPONDENCJADZIENNIK_OK, 3), 0, true, menu);
				break;
			}
			case 108: {
				dodajKorespondencje(2, 0, "", "", idkontrahenta, idadresata, getValueInteger(IDADRESUEMAIL), -1, -1, 0, -1, -1, -1, 0);
				break;
			}
			case 109: {
				/* Wygeneruj korespondencję ? */
				if (isEmpty(IDKORESPONDENCJADZIENNIK)) {
					// When there is no correspondence id yet, a new id for table 27 is requested
					// and stored before the task is created. Later calls then reuse the stored id.
					executeRequest(new RequestGetNewRecordId(Const.TableId.T_KORESPONDENCJADZIENNIK_OK).setOnResponseCallback(new OnResponseCallback() {
						@Override
						public void onResponse(Response response) {
							if (response.isOK()) {
								ResponseInteger rp = (ResponseInteger) response;
								setValueInteger(IDKORESPONDENCJADZIENNIK, rp.getValue());
								onGetIdKorespondencjaDziennik(menu, idadresata, idkontrahenta);
							} else {
								processResponseError(response);
							}
						}
					}));
				} else {
					onGetIdKorespondencjaDziennik(menu, idadresata, idkontrahenta);
				}
				break;
			}
		}
	}

	private void onGetIdKorespondencjaDziennik(int menu, int idadresata, int idkontrahenta) {
		// The task text comes from getTrescZadania and refers to the stored
		// IDKORESPONDENCJADZIENNIK value.
		dodajZadanie("", getTrescZadania(), idkontrahenta, idadresata, getValueInteger(IDKORESPONDENCJADZIENNIK), -1, 0);
	}

	private void dodajZadanie() {
		// Sets bits 0 and 1 so the closing-actions dialog preselects reading and import. Without a
		// chosen address, the task is created with no contractor or contact.
		ustawOpcje(1, 1, -1, -1);

		if (isEmpty(IDADRESUEMAIL)) {
			dodajZadanie("", getTrescZadania(), -1, -1, 0);
		} else {
			getIdAdresata(109, -1);
		}
	}

	private void dodajKoresopndencje() {
		ustawOpcje(1, 1, -1, -1);

		// Without a chosen address, correspondence is created with -1 ids; otherwise menu 108 goes
		// through the lookup chain.
		if (isEmpty(IDADRESUEMAIL)) {
			dodajKorespondencje(2, 0, "", "", -1, -1, -1, -1, -1, 0, -1, -1, -1, 0);
		} else {
			getIdAdresata(108, -1);
		}
	}

	private void getIdAdresata(final int menu, final int idkorespondencji) {
		/* Odszukaj adresata */
		RequestGetFields request = new RequestGetFields(Const.TableId.T_ADRESYEMAIL, getValueInteger(IDADRESUEMAIL));
		request.setCancellable(true);
		request.add(IDADRESATA);
		request.setOnResponseCallback(new OnResponseCallback() {
			@Override
			public void onResponse(Response response) {
				if (response.isOK()) {
					ResponseGetFields rp = (ResponseGetFields) response;
					rp.setCurrent(Const.TableId.T_ADRESYEMAIL, getValueInteger(IDADRESUEMAIL));

					int idkontaktu = rp.getValueInteger(IDADRESATA, -1);
					if (idkontaktu > 0) {
						/* Wywołaj ciąg dalszy */
						onGetIdAdresata(menu, idkontaktu, idkorespondencji);
					}
				} else {
					processResponseError(response);
				}
			}
		});
		executeRequest(request);
	}

	private String getTrescZadania() {
		StringBuilder uwagi = new StringBuilder();
		// Builds four lines: the date in yyyy.MM.dd HH:mm format, the sender name with a note when
		// ATTACHMENTS is not empty, the subject, and a separator line followed by a blank line.
		uwagi.append("Korespondencja z ").append(Utils.formatDateTime(getValueLong(DATE), "yyyy.MM.dd HH:mm")).append(Const.Str.CRLF);
		uwagi.append("OD: ").append(getValueString(FROMNAME)).append(isEmpty(ATTACHMENTS) ? "" : " (wiadomość zawiera załączniki)").append(Const.Str.CRLF);
		uwagi.append("Temat: ").append(getValueString(SUBJECT)).append(Const.Str.CRLF);
		uwagi.append("________________________________________________________________________________").append(Const.Str.CRLF2);
		return uwagi.toString();
	}

	private boolean askForActionsOnClose() {
		// True only when the preference is on (default true) and the message has a positive
		// mailbox id.
		return getPref().getBoolean("pref_korespondencja_ask_for_actions", true) && getValueInteger(MAILBOXID) > 0;
	}

	/**
	 * Anuluj operację.
	 */
	@Override
	public void onCancelClick() {
		// When closing actions apply, the request replaces the normal cancel, and the form is
		// closed later from onResponse. Otherwise notifications are refreshed before the base
		// cancel runs.
		if (askForActionsOnClose()) {
			/* Pobierz domyślne akcje */
			executeRequest(new RequestGetMailBoxConfig(getValueInteger(MAILBOXID)));
		} else {
			/* Anuluj operację */
			BaseActivity.refreshNotification(this, getPref(), true);
			super.onCancelClick();
		}
	}

	@Override
	public void onBackPressed() {
		// Handles back the same way as cancel, so both exits offer the closing-actions dialog.
		if (askForActionsOnClose()) {
			/* Pobierz domyślne akcje */
			executeRequest(new RequestGetMailBoxConfig(getValueInteger(MAILBOXID)));
		} else {
			/* Anuluj operację */
			BaseActivity.refreshNotification(this, getPref(), true);
			super.onBackPressed();
		}
	}

	@Override
	protected boolean getShowLockIco(String table) {
		return false;
	}

	@Override
	protected void onGetMetadataItems() {
		super.onGetMetadataItems();

		/* Ukryj DW */
		if (isEmpty(MAILDW)) {
			// Controls for empty fields are hidden, and the DELETE control is hidden without the
			// delete right.
			setControlShowing(MAILDW, false);
		}

		/* Ukryj ATTACHMENTS */
		if (isEmpty(ATTACHMENTS)) {
			setControlShowing(ATTACHMENTS, false);
		}

		/* Ukryj FROMNAME */
		if (isEmpty(FROMNAME)) {
			setControlShowing(FROMNAME, false);
		}

		/* Ukryj DELETE */
		if (!hasRight(Const.Rights.UPR_KORESPONDENCJA_USUWANIE_Z_SERWERA)) {
			setControlShowing(DELETE, false);
		}
	}

	@Override
	protected String getSubtitle() {
		return getValueString(SUBJECT);
	}

	@Override
	protected int onGetInitialPageIndex() {
		// Starts on page 1 when there is no HTML body and on page 2 otherwise.
		return isEmpty(BODYHTML) ? 1 : 2;
	}
}
