package pl.solnelix.gonetdroid.ui.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.json.JSONObject;
import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.ChooseItem;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.entities.PhoneNumbers;
import pl.solnelix.gonetdroid.interfaces.OnDialogFinishOld;
import pl.solnelix.gonetdroid.interfaces.OnResponse;
import pl.solnelix.gonetdroid.services.ServiceNotification;
import pl.solnelix.gonetdroid.services.ServiceWorker;
import pl.solnelix.gonetdroid.ui.ActivityFileBrowser;
import pl.solnelix.gonetdroid.ui.ActivityLogin;
import pl.solnelix.gonetdroid.ui.ActivitySign;

@SuppressLint("Registered")
public class BaseActivity extends SherlockFragmentActivity implements
		OnResponse, View.OnClickListener, OnDialogFinishOld,
		DialogInterface.OnCancelListener, LocationListener  {

	protected Dialog dialog;

	protected void selectFile(String startDir, String ext, boolean readableOnly, String field) {
		Intent i = new Intent(this, ActivityFileBrowser.class);
		i.putExtra("pl.solnelix.gonetdroid.FILEBROWSE_ACTION", 1);
		i.putExtra("pl.solnelix.gonetdroid.FILEBROWSE_STARTDIR", startDir);
		i.putExtra("pl.solnelix.gonetdroid.FILEBROWSE_FILTEREXT", ext);
		i.putExtra("pl.solnelix.gonetdroid.FILEBROWSE_SHOWHIDDEN", !readableOnly);
		i.putExtra("pl.solnelix.gonetdroid.FILEBROWSE_FIELD", field);
		startActivityForResult(i, 9);
	}
	
	@SuppressLint("InlinedApi")
	protected void getFromGallery(String field, int width, int height, int quality, boolean multi){
		activityVars().putInt("pl.solnelix.gonetdroid.WIDTH", width);
		activityVars().putInt("pl.solnelix.gonetdroid.HEIGHT", height);
		activityVars().putInt("pl.solnelix.gonetdroid.QUALITY", quality);
		activityVars().putString("pl.solnelix.gonetdroid.FOTOFIELD", field);
		activityVars().putBoolean("pl.solnelix.gonetdroid.MULTI", multi);
		Intent photoPickerIntent;
		if(multi)
			photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		else
			photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi);
		startActivityForResult(photoPickerIntent, 17);
	}
	
	protected void getSign(String field, int width, int height, byte[] sign, int penColor, int penWidth, int quality){
		Intent i = new Intent(this, ActivitySign.class);
		i.putExtra("pl.solnelix.gonetdroid.WIDTH", width);
		i.putExtra("pl.solnelix.gonetdroid.HEIGHT", height);
		i.putExtra("pl.solnelix.gonetdroid.SIGN", sign);
		i.putExtra("pl.solnelix.gonetdroid.FIELD", field);
		i.putExtra("pl.solnelix.gonetdroid.PENCOLOR", penColor);
		i.putExtra("pl.solnelix.gonetdroid.PENWIDTH", penWidth);
		i.putExtra("pl.solnelix.gonetdroid.QUALITY", quality);
		startActivityForResult(i, 12);
	}
	
	@SuppressLint("NewApi")
	protected boolean checkPermission(String permission, String toast){
		boolean result = false;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED){
		    if(!Utils.isEmpty(toast)){
				getApp().toastLong(toast);
			}
			this.requestPermissions(new String[]{permission}, 999);
		} else {
			result = true;
		}
		return result;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	public Uri getFileUri(Context context, File file) {
	    return FileProvider.getUriForFile(
	    		context, 
	    		getApplicationContext().getPackageName() + ".fileprovider", 
	    		file);
	}
	
	@SuppressLint({ "SimpleDateFormat", "NewApi" })
	protected void getFoto(String field, int width, int height, int quality){
		Log.logInfo(this, "getFoto();");

	    if(checkPermission(Manifest.permission.CAMERA, "Nadaj uprawnienia dostępu do aparatu w ustawieniach aplikacji systemu Android!")){
	    
		    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    // Ensure that there's a camera activity to handle the intent
		    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
		        // Create the File where the photo should go
		        File photoFile = null;
			    // Create an image file name
				String imageFileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
				File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
				storageDir.mkdirs();
		        try {
		        	Log.logInfo(this, "File.createTempFile("+imageFileName+", .jpg, "+storageDir.getAbsolutePath()+")");
			        photoFile = File.createTempFile(
			            imageFileName,  /* prefix */
			            ".jpg",         /* suffix */
			            storageDir      /* directory */
			        );
			        activityVars().putString("pl.solnelix.gonetdroid.FOTOFILE", photoFile.getAbsolutePath());
		        } catch (IOException e) {
		            // Error occurred while creating the File
		        	Log.logError(this, "createTempFile: \""+e.getMessage()+"\"");
		        	getApp().toastLong("createTempFile: \""+e.getMessage()+"\"");
		        }
		        // Continue only if the File was successfully created
		        if (photoFile != null) {
					activityVars().putInt("pl.solnelix.gonetdroid.WIDTH", width);
					activityVars().putInt("pl.solnelix.gonetdroid.HEIGHT", height);
					activityVars().putInt("pl.solnelix.gonetdroid.QUALITY", quality);
					activityVars().putString("pl.solnelix.gonetdroid.FOTOFIELD", field);
			        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getFileUri(this, photoFile));
			        startActivityForResult(takePictureIntent, 13);
		        } else {
		        	getApp().toastLong("Nie udało się utworzyć pliku do zapisu: \""+storageDir + imageFileName + ".jpg\"!");
		        }
		    } else {
		    	getApp().toastLong("Nie znaleziono aktywności do obsłużenia żądania!");
		    }
	    }
	}
	
	protected void selectDir(String startDir, boolean readableOnly) {
		Intent i = new Intent(this, ActivityFileBrowser.class);
		i.putExtra("pl.solnelix.gonetdroid.FILEBROWSE_ACTION", 0);
		i.putExtra("pl.solnelix.gonetdroid.FILEBROWSE_STARTDIR", startDir);
		i.putExtra("pl.solnelix.gonetdroid.FILEBROWSE_SHOWHIDDEN", !readableOnly);
		startActivityForResult(i, 9);
	}
	
	protected void onSelectFileDir(String path, long size, String name, String field) {
	}
	
	protected void onItemChoose(String field, String dictionary, ChooseItem item, int sourceRecordId, int sourceTableId) {
		if(field.equals("more_actions"))
			onExtrasClick(item.getId(), -1);
		if(field.equals("printouts"))
			onPrintOutClick(item);
		if(field.equals("afteraddedititem_actions"))
			onAfterAddEditItemClick(item, sourceRecordId, sourceTableId);
	}
	
	protected void doLogin(boolean firstTime) {
		startActivityForResult(new Intent(getApp(), ActivityLogin.class), 7);
	}

	public static void refreshNotification(Context context, SharedPreferences pref, boolean appIsRunning){
		ServiceNotification.cancelNotification(context);
		setupNotificationService(context, pref, appIsRunning);
	}

	public static void setupNotificationService(Context context, SharedPreferences pref, boolean appIsRunning) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		//Utworzenie intent
		Intent i = new Intent(context, ServiceNotification.class);
		PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
		am.cancel(pi);
		// ustawienie alarmu
		if (!pref.getString("pref_notification_check2", "0").equals("0") && !(!appIsRunning && pref.getString("pref_notification_check2", "0").equals("1")))
			am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 10000, Utils.strToIntDef(pref.getString("pref_notification_time", "60"), 60) * 60 * 1000, pi);
	}

	private void stopServiceNotification(){
		if(!getApp().getPref().getString("pref_notification_check2", "0").equals("2")){
			Log.logInfo(this, "Stopping ServiceNotification ...");
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			Intent i = new Intent(this, ServiceNotification.class);
			stopService(i);
			PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
			am.cancel(pi);
		} else
			setupNotificationService(this, getPref(), false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		getApp().toastLong(intent.toString());
	}

	protected void onAfterLogin(int sessionId) {
		// Zapisz w preferencjach dostęp do serwera
		Utils.getApp().editPref();
		try{
			SharedPreferences.Editor e = Utils.getApp().getPrefEditor();
			e.putString("pref_notification_login", getSession().getLogin());
			e.putString("pref_notification_password", Utils.toBase64(getSession().getPassword()));
		} finally {
			Utils.getApp().commitPref();
		}
		
		Intent i = new Intent(this, ServiceWorker.class);
		i.putExtra("pl.solnelix.gonetdroid.PING", true);
		startServiceWorker(i);
	}

	protected boolean zadzwon(String kierunek, String telefon1, String telefon2, String telefonkomorkowy){
		PhoneNumbers phoneNumbers = new PhoneNumbers();
		phoneNumbers.add(kierunek, telefon1, "", false);
		phoneNumbers.add(kierunek, telefon2, "", false);
		phoneNumbers.add(kierunek, telefonkomorkowy, "", true);
		return zadzwon(phoneNumbers);
	}
	
	protected boolean zadzwon(final PhoneNumbers phoneNumbers){
		boolean result = true;
		if(phoneNumbers != null && phoneNumbers.count() != 0){
			if(phoneNumbers.count() == 1){
				zadzwon(phoneNumbers.get(0).getNumber());
			} else {
				String[] telefony = phoneNumbers.getNames();
				Bundle b = getDialogInputChooseArgs("Wybierz numer", telefony, -1, new ParcelableOnClickListener() {
					
					@Override
					public void onSetValue(DialogInterface dialog, Object value, int which) {
						super.onSetValue(dialog, value, which);
						zadzwon(phoneNumbers.get(which).getNumber());
					}
				});
				executeDialog(12, b);
			}
		} else {
			getApp().toastShort("Brak numeru telefonu!");
			result = false;
		}
		return result;
	}
	
	private void zadzwon(String numer){
		try {
			Intent callIntent;
			if (getPref().getBoolean("pref_other_immediate_call", true))
				callIntent = new Intent(Intent.ACTION_CALL);
			else
				callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:"+numer));
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(callIntent);
		} catch (Exception e) {
			Log.logError(this, "W czasie wybierania numeru wystąpił błąd: "+ e.getMessage());
		}
	}
	
	protected boolean wyslijSms(String numer, String body){
		boolean result;
		try {
			Intent smsIntent = new Intent(Intent.ACTION_VIEW);
			smsIntent.setType("vnd.android-dir/mms-sms");
			smsIntent.putExtra("address", numer);
			smsIntent.putExtra("sms_body", body);
			startActivity(smsIntent);
			result = true;
		} catch (Exception e) {
			Log.logError(this, "W czasie tworzenia okna wiadomości sms wystąpił błąd: "+ e.getMessage());
			result = false;
		}
		return result;
	}
		
	protected void dodajDoKsiazkiAdresowejTelefonu(String kontakt, String telefonKomorkowy, String telefonStacjonarny,
			String email, String stanowisko, String kontrahent, String uwagi) {
		try {
			Intent intent = new Intent(Intent.ACTION_INSERT);
			intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
			intent.putExtra(ContactsContract.Intents.Insert.NAME, kontakt);
			intent.putExtra(ContactsContract.Intents.Insert.COMPANY, kontrahent);
			intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, stanowisko);
			intent.putExtra(ContactsContract.Intents.Insert.NOTES, uwagi);
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, telefonKomorkowy);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, telefonStacjonarny);
			intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
			startActivity(intent);
		} catch (Exception e) {
			Log.logError(this, "W czasie tworzenia okna nowego kontaktu wystąpił błąd: "+ e.getMessage());
		}
	}

	protected boolean wyslijSms(final PhoneNumbers phoneNumbers, final String body){
		boolean result = true;
		if(phoneNumbers != null && phoneNumbers.count() != 0){
			if(phoneNumbers.count() == 1){
				wyslijSms(phoneNumbers.get(0).getNumber(), body);
			} else {
				String[] telefony = phoneNumbers.getNames();
				Bundle b = getDialogInputChooseArgs("Wybierz numer", telefony, -1, new ParcelableOnClickListener() {
					
					@Override
					public void onSetValue(DialogInterface dialog, Object value, int which) {
						super.onSetValue(dialog, value, which);
						wyslijSms(phoneNumbers.get(which).getNumber(), body);
					}
				});
				executeDialog(12, b);
			}
		} else {
			getApp().toastShort("Brak numeru telefonu!");
			result = false;
		}
		return result;
	}

	protected void wyslijEmail(String temat, String tresc, int[] maildo, int[] maildw, int idrodzajakcji, int emailtryb, int idkorespondencjadziennikroot,
			int idkorespondencji, int idzadanieroot, int idetapu, JSONObject values, int startActivityMode){
		
		if(values == null)
			values = new JSONObject();
		
		try {
			if(!Utils.isEmpty(temat))
				values.put("temat", temat);
			if(!Utils.isEmpty(tresc)){
				values.put("uwagi", Base64.encodeToString(tresc.getBytes(), Base64.DEFAULT));
			}
			if(!Utils.isEmpty(maildo))
				values.put("maildo", Utils.intArrayToJSONArray(maildo));
			if(!Utils.isEmpty(maildw))
				values.put("maildw", Utils.intArrayToJSONArray(maildw));
			if(idrodzajakcji > 0)
				values.put("idrodzajakcji", idrodzajakcji);
			if(emailtryb > 0)
				values.put("emailtryb", emailtryb);
			if(idkorespondencjadziennikroot > 0)
				values.put("idkorespondencjadziennikroot", idkorespondencjadziennikroot);
			if(idkorespondencji > 0)
				values.put("idkorespondencji", idkorespondencji);
			if(idzadanieroot > 0)
				values.put("idzadanieroot", idzadanieroot);
			if(idetapu > 0)
				values.put("idetapu", idetapu);
		} catch (Exception e) {
			Log.logError(this, "W czasie tworzenia okna korespondencji e-mail wystąpił błąd: "+ e.getMessage());
		}
		startItemActivity(Action.getEmpty(27, 0, "Wyślij e-mail", 977, 64), -1, values, startActivityMode, null, -1);
	}
	
	protected void wyslijWydrukObiektu(int recordId, int tableId, int idadresuemail, String temat){
		activityVars().putInt("pl.solnelix.gonetdroid.SENDPRINTOUT_RECORDID", recordId);
		activityVars().putInt("pl.solnelix.gonetdroid.SENDPRINTOUT_TABLEID", tableId);
		activityVars().putInt("pl.solnelix.gonetdroid.SENDPRINTOUT_IDADRESUEMAIL", idadresuemail);
		activityVars().putString("pl.solnelix.gonetdroid.SENDPRINTOUT_TEMAT", temat);
		startChooseActivity(70, -1, "send_printout", tableId, recordId, false, -1);
	}
	
	protected void pobierzWydrukObiektu(int recordId, int tableId, int task){
		activityVars().putInt("pl.solnelix.gonetdroid.SENDPRINTOUT_RECORDID", recordId);
		activityVars().putInt("pl.solnelix.gonetdroid.SENDPRINTOUT_TABLEID", tableId);
		switch(task){
		case 16:
			startChooseActivity(70, -1, "open_printout", tableId, recordId, false, -1);
			break;
		case 17:
			startChooseActivity(70, -1, "save_printout", tableId, recordId, false, -1);
			break;
		case 20:
			startChooseActivity(70, -1, "share_printout", tableId, recordId, false, -1);
			break;
		}
	}
	
	protected void dodajKorespondencje(int idtypakcji, int idtypu, String temat, String tresc, int idkontrahenta, int idadresata, int idadresuemail, int idzadanieroot, int idrodzajakcji, int emailtryb, int idkorespondencjadziennikroot, int idkorespondencji, int idetapu, int startActivityMode){
		
		JSONObject values = new JSONObject();
		
		try {
			if(!Utils.isEmpty(tresc)){
				values.put("uwagi", Base64.encodeToString(tresc.getBytes(), Base64.DEFAULT));
			}
			if(!Utils.isEmpty(temat))
				values.put("temat", temat);
			if(idkontrahenta > 0)
				values.put("idkontrahenta", idkontrahenta);
			if(idadresata > 0)
				values.put("idadresata", idadresata);
			if(idadresuemail > 0)
				values.put("idadresuemail", idadresuemail);
			if(idtypu >= 0)
				values.put("idtypu", idtypu);
			if(idtypakcji >= 0)
				values.put("idtypakcji", idtypakcji);
			if(idzadanieroot > 0)
				values.put("idzadanieroot", idzadanieroot);
			if(idrodzajakcji > 0)
				values.put("idrodzajakcji", idrodzajakcji);
			if(idkorespondencjadziennikroot > 0)
				values.put("idkorespondencjadziennikroot", idkorespondencjadziennikroot);
			if(idkorespondencji > 0)
				values.put("idkorespondencji", idkorespondencji);
			if(emailtryb > 0)
				values.put("emailtryb", emailtryb);
			if(idetapu > 0)
				values.put("idetapu", idetapu);
		} catch (Exception e) {
			Log.logError(this, "W czasie tworzenia okna korespondencji e-mail wystąpił błąd: "+ e.getMessage());
		}
		startAddActivity(27, values, null, startActivityMode);
	}
	
	protected void dodajZadanie(String info, String tresc, int idkontrahenta, int idadresata, int startActivityMode) {
		dodajZadanie(info, tresc, idkontrahenta, idadresata, -1, -1, startActivityMode);
	}
	
	protected void dodajZadanie(String info, String tresc, int idkontrahenta, int idadresata, int idkorespondencjadziennikroot, int idetapu, int startActivityMode) {
		dodajZadanie(info, tresc, idkontrahenta, idadresata, idkorespondencjadziennikroot, idetapu, -1, -1, startActivityMode);
	}
	
	protected void dodajZadanie(String info, String tresc, int idkontrahenta, int idadresata, int idkorespondencjadziennikroot, int idetapu, int idinstalacji, int idurzadzenia, int startActivityMode) {
		
		JSONObject values = new JSONObject();
		
		try {
			values.put("uwagi", Base64.encodeToString(tresc.getBytes(), Base64.DEFAULT));
			values.put("info", info);
			values.put("idkontrahenta", idkontrahenta);
			values.put("idadresata", idadresata);
			values.put("idkorespondencjadziennikroot", idkorespondencjadziennikroot);
			values.put("idetapu", idetapu);
			values.put("idinstalacji", idinstalacji);
			values.put("idurzadzenia", idurzadzenia);
		} catch (Exception e) {
			Log.logError(this, "W czasie tworzenia okna zadania wystąpił błąd: "+ e.getMessage());
		}
		startAddActivity(46, values, null, startActivityMode);
	}
	
	protected void dodajZamowienie(int idkontrahenta, int idodbiorcy, int idetapu, int startActivityMode) {
		dodajZamowienie(idkontrahenta, idodbiorcy, idetapu, -1, startActivityMode);
	}
	
	protected void dodajZamowienie(int idkontrahenta, int idodbiorcy, int idetapu, int idinstalacji, int startActivityMode) {
		dodajZamowienieZZadania(idkontrahenta, idodbiorcy, idetapu, idinstalacji, "", startActivityMode);
	}

}
