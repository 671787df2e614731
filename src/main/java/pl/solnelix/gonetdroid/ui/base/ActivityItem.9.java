/*
 * Serves as the base screen for editing or viewing a single record, with the record's fields and
 * state held by itemController. Detail rows are opened in another activity through a
 * RequestGetItemView that carries the prepared Intent, and master field values are copied into
 * that Intent. pobierzDaneDoMonitu and dodajPolaDoMonitu request a contractor's limit and overdue
 * fields, and monitPoWyborzeKontrahenta turns such a DataSet into one alert dialog. autocomplete
 * fills a "calllog" field from the device call log and "lat"/"lng" from the best fix kept by
 * onLocationChanged and isBetterLocation. Clicked links in text views are sent to a phone, browser
 * or command handler.
 */
package pl.solnelix.gonetdroid.ui.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.provider.CallLog;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import java.util.ArrayList;
import java.util.Date;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.GoNetURL;
import pl.solnelix.gonetdroid.ParamsCache;
import pl.solnelix.gonetdroid.TextViewClickMovement;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.DataSet;
import pl.solnelix.gonetdroid.entities.DetailItem;
import pl.solnelix.gonetdroid.entities.LookupItem;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.entities.ValueMap;
import pl.solnelix.gonetdroid.entities.Values;
import pl.solnelix.gonetdroid.interfaces.DBParent;
import pl.solnelix.gonetdroid.interfaces.KorespondencjaKontrahenta;
import pl.solnelix.gonetdroid.interfaces.KorespondencjaProjektu;
import pl.solnelix.gonetdroid.interfaces.OnGetItemAsObject;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.RequestGetFields;
import pl.solnelix.gonetdroid.requests.RequestGetItemView;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseGetFields;
import pl.solnelix.gonetdroid.views.DBEditTextDialog;

/**
 * Base activity class supports operations on a single record.
 */
public class ActivityItem extends BaseBoundedActivity implements DBParent, OnGetItemAsObject {

	/**
	 * Shared record state used throughout: metadata items and their modified flags, the table id,
	 * and the best location fix that onLocationChanged updates and fillLocation reads.
	 */
	public ActivityItemController itemController;

	/**
	 * @return name of the field thats has meaning of record visibility ("usuniety" by default)
	 */
	protected String getDetailDeletedFieldName(String detail) { return "usuniety"; }
	/**
	 * Does nothing here; a subclass that needs extra work after a detail row is deleted or
	 * restored must override it.
	 */
	protected void onAfterDetailDeleteRestore(String detail) { }

	// ******************************** ACTIVITY LAUNCH DETAIL
	/**
	 * Opens the record of a detail item in the activity linked to the item's table,
	 * in detail mode. Values of the detail item and of the master fields are passed to it.
	 * @param detailName DetailItem view name
	 * @param recordId DetailItem record id
	 * @param idinne task id of the request
	 * @param values values from DetailItem record passed to the new activity
	 */
	protected void startDetailItemActivity(String detailName, int recordId, int idinne, Values values) {
		// getItem must return an item for detailName; its table id picks the target activity class
		// and its view id goes into the request.
		MetadataItem item = itemController.getItem(detailName);
		Intent intent = new Intent(this, getClass(item.getTableId()));
		intent.putExtra("pl.solnelix.gonetdroid.DETAILMODE", true);
		intent.putExtra("pl.solnelix.gonetdroid.RECORDID", recordId);
		intent.putExtra("pl.solnelix.gonetdroid.TABLEID", item.getTableId());
		intent.putExtra("pl.solnelix.gonetdroid.FIELD", detailName);
		intent.putExtra("pl.solnelix.gonetdroid.SOURCETABLEID", itemController.getTableId());
		intent.putExtra("pl.solnelix.gonetdroid.STARTACTIVITYMODE", 1);
		intent.putExtra("pl.solnelix.gonetdroid.VALUES", values);
		// Null when the subclass declares no master fields, so the receiving activity must accept
		// a missing MASTERVALUES extra.
		intent.putExtra("pl.solnelix.gonetdroid.MASTERVALUES", getMasterValues(detailName));
		// The Intent is not started here; it is attached to the request with setIntent and handed
		// to executeRequest with it, and the task id idinne travels along so the response can be
		// told apart.
		RequestGetItemView rq = new RequestGetItemView(-1, item.getTableId(), item.getViewId(), detailName, recordId); 
		rq.setTaskId(idinne);
		rq.setCancellable(true);
		rq.setIntent(intent);
		executeRequest(rq);
	}

	/**
	 * @return true if the detail activity may be started
	 */
	protected boolean onBeforeStartDetailActivity(int idinne) { return true; }

	/**
	 * Default of null makes getMasterValues return null. Each element is either a String, copied
	 * under the same name, or a String[] of {source, target}, e.g. {"a","b"} copies form field a
	 * into master value b.
	 */
	protected Object[] getMasterFields(String detail) {
		return null;
	}

	/**
	 * Returning a non-null Value overrides the form's own value for that target field; null lets
	 * getMasterValues fall back to the form item.
	 */
	protected Value onGetMasterValue(String detailName, String sourceField, String targetField) {
		return null;
	}

	/**
	 * Get values from master fields.
	 */
	private ValueMap getMasterValues(String detailName) {
		ValueMap values = null;
		Object[] fieldDef = getMasterFields(detailName);
		// An empty definition yields null, not an empty map, matching the null-tolerant
		// MASTERVALUES extra.
		if (fieldDef==null || fieldDef.length==0) return null;
		values = new ValueMap(fieldDef.length);
		for (int i=0; i<fieldDef.length; i++) {
			String sourceField = "";
			String targetField = "";
			if (fieldDef[i] instanceof String) {
				sourceField = (String)fieldDef[i];
				targetField = (String)fieldDef[i];
			}
			if (fieldDef[i] instanceof String[]) {
				sourceField = ((String[])fieldDef[i])[0];
				targetField = ((String[])fieldDef[i])[1];
			}
			// The subclass hook takes priority; only when it returns null is the current form
			// value used.
			Value value = onGetMasterValue(detailName, sourceField, targetField);
			if (value!=null) values.add(targetField, value);
			else {
				MetadataItem mi = getItem(sourceField);
				// A source field missing from the form is skipped, so the map may hold fewer
				// entries than fieldDef.
				if (mi!=null) values.add(targetField, mi.getValue());
			}
		}
		return values;
	}


	// ******************************** MONITORING
	protected void monitPoWyborzeKontrahenta(int linkType, DataSet ds) {
		// Warnings from both checks are appended to msg, and the dialog is shown only if at least
		// one added text.
		String msg = "";
		// The information text is used only when both keys are present; an informacjaopcje value
		// of -1 falls back to the C_KNF_MONIT_INFO_KONTRAHENT parameter, and the bit for linkType
		// decides whether this kind of record shows it.
		if (ds.exists("key", "informacja","informacjaopcje")) {
			String informacja = ds.getValueString("key", "informacja","value", "");
			if (!Utils.isEmpty(informacja)) {
				int mask = ds.getValueInteger("key", "informacjaopcje","value", -1);
				if (mask==-1) mask = ParamsCache.getValue("C_KNF_MONIT_INFO_KONTRAHENT").asInteger();
				if (Utils.getBit(mask, Const.TableId.getBit(linkType))) {
					msg += informacja+"\n\n";
				}
			}
		}
		if (hasRight(Const.Rights.UPR_KONTRAHENCI_MONIT_FAKTURY_ZALEGLOSCI)) {
			// All six keys must exist in ds, which is why dodajPolaDoMonitu requests exactly these
			// fields.
			if (ds.exists("key", "limitopcje","limitplatnosci","limitzwloka","limitwartosc","spz_przeterminowane_brutto","spz_przeterminowane_dni")) {
				double odsetki = ds.getValueDouble("key", "spz_przeterminowane_brutto", "value",0);
				if (odsetki>0) {
					int opcje = ds.getValueInteger("key", "limitopcje", "value", -1);
					// Same -1 fallback scheme as the information mask, here for the
					// overdue-payment options.
					if (opcje==-1) opcje = ParamsCache.getValue("C_KNF_MONIT_PRZETERMINOWANE_PLATNOSCI").asInteger();
					if (Utils.getBit(opcje, Const.TableId.getBit(linkType))) {
						double limitbrutto = ds.getValueDouble("key", "limitwartosc", "value", 0);
						double limit = ds.getValueDouble("key", "limitplatnosci", "value", 0);
						int dni = ds.getValueInteger("key", "spz_przeterminowane_dni", "value",0);
						// A stored -1 in limitplatnosci or limitzwloka means the global default
						// parameter is used instead.
						if (limit==-1) limit = ParamsCache.getValue("C_KNF_MONIT_DOMYSLNA_KWOTA_ZWLOKI").asDouble();
						int dnizwloki = ds.getValueInteger("key", "limitzwloka","value",0);
						if (dnizwloki==-1) dnizwloki = ParamsCache.getValue("C_KNF_MONIT_DOMYSLNA_ZWLOKA").asInteger();
						// With the credit-limit option on, the limit is subtracted first: overdue
						// 1500 and credit limit 1000 leave 500, which warns if above limit or if
						// dni exceeds dnizwloki, and the total line adds the 1000 back to print
						// 1500.
						if (ParamsCache.getValue("C_KNF_MONIT_UWZGLEDNIJ_LIMITKREDYTU_W_ZWLOCE").asBoolean() && limitbrutto>0) {
							// pomniejsz kwote zaleglosci o wysokosc limitu kredytu
							odsetki = odsetki-limitbrutto;
							if (odsetki>0 && (odsetki>limit || dni>dnizwloki)) {
								msg += "Wybrany kontrahent posiada zaległości w płatnościach za faktury !\n";
								msg += "Całkowita kwota zaległości: "+Utils.formatCurrency(odsetki+limitbrutto,"#,###,##0.00 zł")+"\n";
								msg += "Limit kredytu: "+Utils.formatCurrency(limitbrutto,"#,###,##0.00 zł")+"\n";
								msg += "Kwota zaległości: "+Utils.formatCurrency(odsetki,"#,###,##0.00 zł");
								msg += " (max "+Utils.inflect(dni,"dzień", "dni", "dni")+" po terminie)";
							}
						} else {
							// Without a usable credit limit the raw overdue amount is compared, so
							// either a high amount or a long delay alone triggers the warning.
							if (odsetki>limit || dni>dnizwloki) {
								msg += "Wybrany kontrahent posiada zaległości w płatnościach za faktury !\n";
								msg += "Kwota zaległości: "+Utils.formatCurrency(odsetki,"#,###,##0.00 zł");
								msg += " (max "+Utils.inflect(dni,"dzień", "dni", "dni")+" po terminie)";
							}
						}
					}
				}
			}
		}
		if (!Utils.isEmpty(msg)) {
			// Trimmed so the blank lines appended after the information text do not end the
			// dialog.
			executeDialog(2, getDialogAlertArgs(msg.trim()));
		}
	}

	// ******************************** ON RESUME
	@Override
	protected void onPause() {
		// finish active inline edit
		DBEditTextDialog.finishActiveInlineEdit();
		// The active inline edit is finished before super.onPause runs, so an edit in progress is
		// closed while the activity is still active.
		super.onPause();
	}

	/**
	 * Actions when item form is visible on device screen
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Only in mode 0; the AFTERSETVALUE_IDKONTRAHENTA flag in activityVars is set when there
		// is no contractor field or it is empty, and while it stays unset a filled idkontrahenta
		// makes onAfterSetValue run again on resume.
		if (getMode()==0) {
			if (fieldExists("idkontrahenta")) {
				MetadataItem item = getItem("idkontrahenta");
				if (item!=null && !item.isEmpty()) {
					if (!activityVars().getBoolean("AFTERSETVALUE_IDKONTRAHENTA")) {
						// dodatkowe zmiany na formatce
						onAfterSetValue(item);
					}
				} else {
					activityVars().putBoolean("AFTERSETVALUE_IDKONTRAHENTA", true);
				}
			} else {
				activityVars().putBoolean("AFTERSETVALUE_IDKONTRAHENTA", true);
			}
		}
	}

	protected void pobierzDaneDoMonitu(int idkontrahenta) {
		if (idkontrahenta>0) {
			// Non-positive ids send nothing; task id 40 lets the response be told apart from other
			// requests.
			RequestGetFields rq = new RequestGetFields(25, idkontrahenta);
			rq.setTaskId(40);
			rq.setCancellable(true);
			dodajPolaDoMonitu(rq);
			executeRequest(rq);
		}
	}

	/**
	 * Lists exactly the keys monitPoWyborzeKontrahenta checks with ds.exists; dropping one makes
	 * its whole section skipped. Subclasses can override it to ask for more fields.
	 */
	protected void dodajPolaDoMonitu(RequestGetFields rq) {
		rq.add("limitwartosc");
		rq.add("limitplatnosci");
		rq.add("limitzwloka");
		rq.add("limitopcje");
		rq.add("spz_przeterminowane_brutto");
		rq.add("spz_przeterminowane_dni");
		rq.add("informacja");
		rq.add("informacjaopcje");
	}


	protected void setModifiedDetail(String detailName) {
		// Only a detail that is also a form field is marked modified and declined; the list
		// refresh below runs for any detail that has a DataSet.
		if (fieldExists(detailName)) {
			itemController.getMetadataItems().setModified(detailName);
			itemController.declineField(detailName);
		}
		DetailItem detailItem = getDetailItem(detailName);
		if (detailItem!=null && detailItem.getDataSet()!=null) {
			// Groups are recalculated before the list and footer refresh so both show the new
			// totals.
			detailItem.getDataSet().calculateGroups();
			detailNotifyDataSetChanged(detailName);
			detailUpdateFooter(detailName);
		}
	}

	/**
	 * Works only when the activity implements KorespondencjaProjektu. It is two-step and
	 * asynchronous: it fetches the stage's idinwestycja, then calls korespondencjaProjektu(int). A
	 * true result means the request was sent, not that the follow-up ran.
	 */
	private boolean korespondencjaProjektu() {
		boolean hasEtap = false;
		if (this instanceof KorespondencjaProjektu) {
			final KorespondencjaProjektu k = (KorespondencjaProjektu)this;
			final int idetapu = k.getIdEtapu();
			if (idetapu>0) {
				RequestGetFields rq = new RequestGetFields(22, idetapu);
				rq.add("idinwestycja");
				rq.setCancellable(true);
				rq.setOnResponseCallback(new OnResponseCallback() {
					@Override
					public void onResponse(Response response) {
						if (response.isOK()) {
							ResponseGetFields rp = (ResponseGetFields)response;
							// setCurrent selects the stage's record in the response before its
							// value is read.
							rp.setCurrent(22, idetapu);
							int idprojektu = rp.getValueInteger("idinwestycja",-1);
							// A missing or non-positive project id is ignored without a message.
							if (idprojektu>0) {
								korespondencjaProjektu(idprojektu);
							}
						} else processResponseError(response);
					}
				});
				executeRequest(rq);
				hasEtap = true;
			} else getApp().toastShort("Nie wybrano etapu projektu");
		}
		return hasEtap;
	}

	/**
	 * Synchronous counterpart: with a positive contractor id it calls
	 * korespondencjaKontrahenta(int) at once and returns true; otherwise it shows a toast and
	 * returns false.
	 */
	private boolean korespondencjaKontrahenta() {
		boolean hasContractor = false;
		if (this instanceof KorespondencjaKontrahenta) {
			KorespondencjaKontrahenta k = (KorespondencjaKontrahenta)this;
			int idkontrahenta = k.getIdKontrahenta();
			if (idkontrahenta>0) {
				korespondencjaKontrahenta(idkontrahenta);
				hasContractor = true;
			} else getApp().toastShort("Nie wybrano kontrahenta");
		}
		return hasContractor;
	}

	protected void autocomplete() {

		// Call-log filling only happens in mode 0, while location filling depends only on
		// isLocationActivity.
		if (getMode()==0) {
			if (fieldExists("calllog")) fillCallLog();
		}
		if (isLocationActivity()) {
			if (fieldExists("lat") && fieldExists("lng")) fillLocation();
		}
	}

	private void fillLocation() {
		// Without any fix yet, neither coordinate is written.
		if (itemController.getCurrentBestLocation()==null) return;
		MetadataItem item = getItem("lat");
		// Only an item of type 4 receives the coordinate; a field of another type keeps its value.
		if (item!=null && item.getType()==4) {
			setValueDouble("lat", itemController.getCurrentBestLocation().getLatitude());
			refreshControl("lat");
		}
		item = getItem("lng");
		if (item!=null && item.getType()==4)
			setValueDouble("lng", itemController.getCurrentBestLocation().getLongitude());
	}

	@SuppressLint("InlinedApi")
	private void fillCallLog() {
		// The body runs only when checkPermission returns true; the Runnable that calls
		// fillCallLog again is handed to checkPermission for a later retry.
		if (checkPermission(Manifest.permission.READ_CALL_LOG, "Historia połączeń jest potrzebna do wypełnienia formatki.", new Runnable() {
			@Override
			public void run() {
				fillCallLog();
			}
		})) {
			// date range
			long calllog_from = Utils.currentDate();
			if (fieldExists("calllog_from") && !this.isEmpty("calllog_from")) 
				calllog_from = getValueLong("calllog_from");
			calllog_from = Utils.getDate(calllog_from);
			// One day (86,400,000 ms) is added to the upper bound because the selection uses a
			// strict less-than.
			long calllog_to = Utils.currentDate() + 86400000L;
			if (fieldExists("calllog_to") && !this.isEmpty("calllog_to")) 
				calllog_to = getValueLong("calllog_to") + 86400000L;
			calllog_to = Utils.getDate(calllog_to);

			// The two placeholders are bound in order to calllog_from and calllog_to.
			String selection = android.provider.CallLog.Calls.DATE + " > ? AND " + android.provider.CallLog.Calls.DATE + " < ? ";
			// call types: incoming, outgoing, missed
			boolean calllog_type_incoming = true;
			if (fieldExists("calllog_incoming")) calllog_type_incoming = getValueBoolean("calllog_incoming");
			boolean calllog_type_outgoing = true;
			if (fieldExists("calllog_outgoing")) calllog_type_outgoing = getValueBoolean("calllog_outgoing");
			boolean calllog_type_missing = true;
			if (fieldExists("calllog_missing")) calllog_type_missing = getValueBoolean("calllog_missing");
			// With all three options off no type filter is added, so every call type matches; with
			// incoming and missed only, the clause is IN (1,3,100).
			if (calllog_type_incoming || calllog_type_missing || calllog_type_outgoing) {
				selection += " AND " + CallLog.Calls.TYPE + " IN (" +
						(calllog_type_incoming ? "1," : "") +
						(calllog_type_outgoing ? "2," : "") +
						(calllog_type_missing ? "3," : "") +
						"100"+ // closes the list after the trailing comma
						") ";
			}
			ArrayList<String> columnsList = new ArrayList<String>();
			columnsList.add(CallLog.Calls.DATE);
			columnsList.add(CallLog.Calls.DURATION);
			columnsList.add(CallLog.Calls.TYPE);
			columnsList.add(CallLog.Calls.NUMBER);
			columnsList.add(CallLog.Calls.CACHED_NAME);
			columnsList.add(CallLog. Calls._ID);
			columnsList.add(CallLog. Calls.COUNTRY_ISO);
			columnsList.add(CallLog.Calls.CACHED_NORMALIZED_NUMBER);
			columnsList.add(CallLog. Calls.PHONE_ACCOUNT_ID);
			String[] columnsArray = columnsList.toArray(new String[columnsList.size()]);
			// Rows come newest first, so the text written to calllog starts with the latest call.
			Cursor c  = getContentResolver().query(
					android.provider.CallLog.Calls.CONTENT_URI, columnsArray, selection , 
					new String[]{String.valueOf(calllog_from), String.valueOf(calllog_to)}, android.provider.CallLog.Calls.DATE+ " desc");
			StringBuilder sb = new StringBuilder();
			int     number = c.getColumnIndex( android.provider.CallLog.Calls.NUMBER );
			int     type = c.getColumnIndex( android.provider.CallLog.Calls.TYPE );
			int     date = c.getColumnIndex( android.provider.CallLog.Calls.DATE);
			int     duration = c.getColumnIndex( android.provider.CallLog.Calls.DURATION);
			int     caller_info = c.getColumnIndex( android.provider.CallLog.Calls.CACHED_NAME );
			int     countryISO= c.getColumnIndex( android.provider.CallLog.Calls.COUNTRY_ISO );
			int     normalized_number= c.getColumnIndex( android.provider.CallLog.Calls.CACHED_NORMALIZED_NUMBER );
			int     phone_account_id = c.getColumnIndex( CallLog.Calls.PHONE_ACCOUNT_ID);
			while (c.moveToNext()) {
				String phNumber = c.getString(number);
				String callerInfo = c.getString(caller_info);
				// Type, date and duration are read as strings and parsed.
				int typeVal =  Integer.parseInt(c.getString(type));
				String typeName = null;
				Date callDayTime = new Date(Long.valueOf(c.getString(date)));
				int durationVal = Integer.valueOf(c.getString(duration));
				switch (typeVal) {
				case CallLog.Calls.INCOMING_TYPE:
					typeName = "I";
					break;
				case CallLog.Calls.OUTGOING_TYPE:
					typeName = "O";
					break;
				case CallLog.Calls.MISSED_TYPE:
					typeName = "M";
					break;
				}
				String countryISOval = "";
				String normalized_numberval = "";
				String phone_account_idval = "";
				// getColumnIndex gives -1 for a column the provider lacks, and these three
				// optional fields then stay empty.
				if (countryISO>=0) countryISOval = c.getString(countryISO);
				if (normalized_number>=0) normalized_numberval = c.getString(normalized_number);
				if (phone_account_id>=0) phone_account_idval = c.getString(phone_account_id);
				// One line per call with eight semicolon-separated fields; semicolons in the
				// cached name become commas so the field count stays fixed.
				sb	.append(phNumber).append(";")
				.append(typeName).append(";")
				.append(Utils.formatDateTime(callDayTime,"yyyy.MM.dd HH:mm")).append(";")
				.append(durationVal).append(";")
				.append(Utils.ifNull(callerInfo, "").replace(";", ",")).append(";")
				.append(countryISOval).append(";")
				.append(normalized_numberval).append(";")
				.append(phone_account_idval).append("\n");
			}
			c.close();
			// The whole field is replaced; with no matching calls it becomes an empty string.
			setValueString("calllog", sb.toString());
		}
	}

	/**
	 * Example: a fix 3 minutes newer always wins; one 3 minutes older always loses; a fix 1 minute
	 * newer with accuracy 50 m against 30 m (delta 20) wins only if isSameProvider is true, and
	 * with delta above 200 it loses.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (currentBestLocation == null)  return true; // brak poprzedniej lokalizacji
		// sprawdzamy czas pomiaru
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > 120000L;
		boolean isSignificantlyOlder = timeDelta < -120000L;
		boolean isNewer = timeDelta > 0;
		if (isSignificantlyNewer) return true; // jezeli poprzednia lokalizacja jest starsza o ponad 2 minuty to nowa jest lepsza
		else if (isSignificantlyOlder) return false;  // jezeli nowa lokalizacja jest starsza o ponad 2 minuty to poprzednia jest lepsza
		// sprawdzamy dokladnosc
		int accuracyDelta = (int)(location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		// sprawdzamy czy dostawca taki sam
		boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
		// dokladniejsza to nowa
		if (isMoreAccurate) return true;
		// nowsza i nie mniej dokladna to nowa
		else if (isNewer && !isLessAccurate) return true;
		// jezeli gorsza ale rozsadna to nadal nowa
		else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) return true;
		// w innym wypadku to stara jest lepsza od nowej
		return false;
	}

	@Override
	public void onLocationChanged(Location location) {
		// The stored fix is replaced only when isBetterLocation prefers the new one.
		if (isBetterLocation(location, itemController.getCurrentBestLocation())) {
			itemController.setCurrentBestLocation(location);
		}
	}

	@Override
	public void onLinkClicked(String value, TextViewClickMovement.LinkType linkType) {
		// Email and map links both go to Utils.execute; a phone number is passed as the fourth
		// argument of zadzwon with the other three empty.
		switch (linkType) {
		case PHONE:
			zadzwon("", "", "", value);
			break;
		case WEBSITE:
			Utils.openBrowser(this, value);
			break;
		case EMAIL:
			Utils.execute(this, value);
			break;
		case COMMAND:
			GoNetURL.Parse(this, value);
			break;
		case GOOGLE_MAP:
			Utils.execute(this, value);
			break;
		}
	}

	/**
	 * Callback that receives the LookupItem picked from a lookup.
	 */
	protected interface OnLookupPick {
		void onPick(LookupItem item);
	}

	/**
	 * Pager adapter with a fixed page count given at construction; pages are matched by identity,
	 * so the object kept for a page must be its View.
	 */
	private class PageAdapter extends PagerAdapter {
		@SuppressWarnings("unused")
		private Context context;
		private int count;
		public PageAdapter(Context context, int count) {
			this.context = context;
			this.count = count;
		}
		@Override public int getCount() { return count; }
		@Override public boolean isViewFromObject(View view, Object object) { return view == object; }
	}

}
