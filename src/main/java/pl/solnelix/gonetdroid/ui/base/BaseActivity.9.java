package pl.solnelix.gonetdroid.ui.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.entities.PhoneNumbers;
import pl.solnelix.gonetdroid.entities.SaveUserItemAction;
import pl.solnelix.gonetdroid.entities.SaveUserItemActions;
import pl.solnelix.gonetdroid.interfaces.OnDialogFinishOld;
import pl.solnelix.gonetdroid.interfaces.OnResponse;
import pl.solnelix.gonetdroid.requests.RequestSendPrintOut;

@SuppressLint("Registered")
public class BaseActivity extends SherlockFragmentActivity implements OnResponse, View.OnClickListener, OnDialogFinishOld, DialogInterface.OnCancelListener,
        LocationListener {

    protected Dialog dialog = null;

    protected void checkUpdates() {

        Runnable runnable = new Runnable() {
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://reports.example/android/report.php");

                try {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    if (Utils.fileExists(getExternalFilesDir() + "crash.send")) {
                        nameValuePairs.add(new BasicNameValuePair("data", Utils.readFileAsString(getExternalFilesDir() + "crash.send")));
                    } else {
                        nameValuePairs.add(new BasicNameValuePair("data", ""));
                    }

                    nameValuePairs.add(new BasicNameValuePair("numer", getApp().getPref().getString("pref_server_licence_number", "")));
                    nameValuePairs.add(new BasicNameValuePair("report", getApp().getReport()));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    httpclient.execute(httppost);
                    if (Utils.fileExists(getExternalFilesDir() + "crash.send")) {
                        Utils.deleteFile(getExternalFilesDir() + "crash.send");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        getApp().runInThread(runnable);
    }

    protected void sendCrashLog() {
        if (Utils.fileExists(getExternalFilesDir() + "crash.log")) {
            Utils.renameFile(getExternalFilesDir() + "crash.log", getExternalFilesDir() + "crash.send");
        }

        Runnable runnable = new Runnable() {
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://reports.example/android/report.php");

                try {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    if (Utils.fileExists(getExternalFilesDir() + "crash.send")) {
                        nameValuePairs.add(new BasicNameValuePair("data", Utils.readFileAsString(getExternalFilesDir() + "crash.send")));
                    } else {
                        nameValuePairs.add(new BasicNameValuePair("data", ""));
                    }

                    nameValuePairs.add(new BasicNameValuePair("numer", getApp().getPref().getString("pref_server_licence_number", "")));
                    nameValuePairs.add(new BasicNameValuePair("report", getApp().getReport()));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    httpclient.execute(httppost);
                    if (Utils.fileExists(getExternalFilesDir() + "crash.send")) {
                        Utils.deleteFile(getExternalFilesDir() + "crash.send");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        getApp().runInThread(runnable);
    }

    public void sendErrorLog(final String message, final String activity, final String stackTrace) {
        Runnable runnable = new Runnable() {
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://reports.example/android/report.php");

                try {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("data", Utils.convertToUTF8(activity + ": " + message + Const.Str.CRLF2 + "StackTrace:" + Const.Str.CRLF + stackTrace)));
                    nameValuePairs.add(new BasicNameValuePair("numer", getApp().getPref().getString("pref_server_licence_number", "")));
                    nameValuePairs.add(new BasicNameValuePair("report", getApp().getReport()));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    httpclient.execute(httppost);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        getApp().runInThread(runnable);
    }

    private void onAfterSaveUserItem(Intent data) {
        int responseType = data.getIntExtra("pl.solnelix.gonetdroid.ACTIONTYPE", -1);

        switch (responseType) {
            case 2:
                getApp().toastLong(data.getStringExtra("pl.solnelix.gonetdroid.MESSAGE"));
                int[] tableIds = data.getIntArrayExtra("pl.solnelix.gonetdroid.TABLEIDS");
                if (tableIds != null && tableIds.length > 0) {
                    for (int i = 0; i < tableIds.length; i++) {
                        if (this instanceof ActivityList) {
                            if (((ActivityList) this).listController.getTableId() == tableIds[i])
                                ((ActivityList) this).refresh();
                            else
                                ActivityList.refresh(tableIds[i]);
                        } else
                            ActivityList.refresh(tableIds[i]);
                    }
                }
                break;
            case 6:
                String message = data.getStringExtra("pl.solnelix.gonetdroid.MESSAGE");
                String detail = data.getStringExtra("pl.solnelix.gonetdroid.DETAIL");
                int typ = data.getIntExtra("pl.solnelix.gonetdroid.TYPE", 1);
                int ico = data.getIntExtra("pl.solnelix.gonetdroid.TYPE", 0);
                int dialogId = typ;
                executeDialog(dialogId, getDialogArgs(typ, message, detail, ico));
                break;
            case 5:
                processBinaryResponse(
                        data.getStringExtra("pl.solnelix.gonetdroid.FILENAME"),
                        data.getIntExtra("pl.solnelix.gonetdroid.FILEACTIONS", 0),
                        data.getStringExtra("pl.solnelix.gonetdroid.TITLE"),
                        data.getStringExtra("pl.solnelix.gonetdroid.SUBTITLE"),
                        data.getIntExtra("pl.solnelix.gonetdroid.ICO", 0));
                break;
            case 4:
                final SaveUserItemActions actions = data.getParcelableExtra("pl.solnelix.gonetdroid.ACTIONS");
                if (actions != null && actions.getValidActionCount() > 0) {
                    SaveUserItemActions validActions;
                    if (actions.getValidActionCount() < actions.getActionCount()) {
                        getApp().toastLong(actions.getActionErrors().trim());
                        validActions = actions.getValidActions();
                    } else validActions = actions;
                    if (validActions.getValidActionCount() > 0) {
                        if (validActions.getValidActionCount() == 1 && validActions.getItems().get(0).getStart())
                            runSaveUserItemAction(validActions.getItems().get(0));

                        else {
                            final SaveUserItemActions chosenActions = validActions;
                            executeDialog(12, getDialogInputChooseArgs("Wybierz akcję", actions.getCaptions(), -1, new ParcelableOnClickListener() {
                                @Override
                                public void onSetValue(DialogInterface dialog, Object value, int which) {
                                    super.onSetValue(dialog, value, which);
                                    runSaveUserItemAction(chosenActions.getItems().get(which));
                                }
                            }));
                        }
                    }
                }
                break;
        }
    }

    public void processBinaryResponse(String fileName, int fileActions) {
        processBinaryResponse(fileName, fileActions, "", "", 0);
    }

    public void processBinaryResponse(final String fileName, int fileActions, String title, String subTitle, int ico) {
        if (Utils.getBit(fileActions, 0))
            Utils.copyToClipboard(Utils.readFileAsString(fileName), Utils.extractFileName(fileName));

        if (Utils.getBit(fileActions, 1)) {
            String data = Utils.readFileAsString(fileName);
            try {
                final JSONObject dataJSON = new JSONObject(data);
                wyslijSms(new PhoneNumbers(dataJSON.getJSONArray("numbers")), dataJSON
                        .optString("body"));
            } catch (Exception e) {
                wyslijSms("", data);
            }
        }

        if (Utils.getBit(fileActions, 5)) {
            String data = Utils.readFileAsString(fileName);
            try {
                final JSONObject dataJSON = new JSONObject(data);
                zadzwon(new PhoneNumbers(dataJSON.getJSONArray("numbers")));
            } catch (Exception e) {
            }
        }

        if (Utils.getBit(fileActions, 4))
            Utils.shareFile(this, fileName);

        if (Utils.getBit(fileActions, 6)) {
            String data = Utils.readFileAsString(fileName);
            try {
                final JSONArray intents = new JSONObject(data).getJSONArray("intents");

                if (intents == null || intents.length() == 0) {
                    getApp().toastLong("Nieprawidłowy format odpowiedzi - brak danych tablicy \"intents\"!");
                    return;
                }

                if (intents.length() == 1) {
                    intents.getJSONObject(0).get("action");
                    final Uri u = Uri.parse(intents.getJSONObject(0).getString("uri"));
                    final Intent i = new Intent(
                            intents.getJSONObject(0).getString("action"), u);
                    try {
                        startActivity(i);
                    } catch (Exception e) {
                        getApp().toastLong("W czasie uruchamiania aktywności wystąpił błąd: " + e.getMessage());
                    }
                } else {

                    ArrayList<String> names = new ArrayList<String>();
                    for (int i = 0; i < intents.length(); i++) {
                        names.add(intents.getJSONObject(i).getString("name"));
                    }

                    String[] namesArray = new String[names.size()];
                    final String[] namesArr = names.toArray(namesArray);

                    final Bundle args = getDialogInputChooseArgs("Wybierz akcję", namesArr, -1, new ParcelableOnClickListener() {
                        @Override
                        public void onSetValue(DialogInterface dialog, Object value, int which) {

                            super.onSetValue(dialog, value, which);

                            Intent i = null;
                            try {
                                final Uri u = Uri.parse(intents.getJSONObject(which).getString("uri"));
                                i = new Intent(intents
                                        .getJSONObject(which).getString("action"), u);
                            } catch (Exception e) {
                                getApp().toastLong("Nieprawidłowy format odpowiedzi - brak danych w tablicy \"intents\"!" + e.getMessage());
                            }
                            try {
                                startActivity(i);
                            } catch (Exception e) {
                                getApp().toastLong("W czasie uruchamiania aktywności wystąpił błąd: " + e.getMessage());
                            }
                        }
                    });

                    executeDialog(12, args);
                }

            } catch (Exception e) {
                getApp().toastLong("Nieprawidłowy format odpowiedzi - " + e.getMessage());
            }
        }

        if (Utils.getBit(fileActions, 2)) {
            executeDialog(4, getDialogQuestionArgs("Czy chcesz otworzyć plik ?", fileName, new ParcelableOnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    super.onClick(dialog, which);
                    if (which == -1)
                        Utils.openFile(BaseActivity.this, fileName);
                }
            }));
        } else if (Utils.getBit(fileActions, 3)) {
            Utils.openFile(BaseActivity.this, fileName, title, subTitle, ico);
        }
    }

    public void runSaveUserItemAction(final SaveUserItemAction saveUserItemAction) {
        switch (saveUserItemAction.getActionType()) {
            case 0: {
                startAddActivity(saveUserItemAction.getTableId(), saveUserItemAction.getParams(), null, 0);
                break;
            }
            case 1: {
                startEditActivity(saveUserItemAction.getTableId(), saveUserItemAction.getRecordId(), 0);
                break;
            }
            case 2: {
                startViewActivity(saveUserItemAction.getTableId(), saveUserItemAction.getRecordId(), 0);
                break;
            }
            case 3: {
                FilterValues filterValues = null;
                if (saveUserItemAction.getParams() != null && saveUserItemAction.getParams().has("defFilter")) {
                    try {
                        filterValues = new FilterValues(saveUserItemAction.getParams().getJSONArray("defFilter"));
                    } catch (JSONException e) {
                        Log.logError(this, "Nieprawidłowa konfiguracja filtrów dla listy: " + e.getMessage());
                        filterValues = null;
                    }
                }
                startListActivity(Action.getEmpty(saveUserItemAction.getTableId(), 3), 0, filterValues);
                break;
            }
            case 4: {
                runUserAction(Action.getEmpty(saveUserItemAction.getTableId(), 0,
                                saveUserItemAction.getCaption(), saveUserItemAction.getIco(), saveUserItemAction.getActionId()),
                        new int[]{saveUserItemAction.getRecordId()}, saveUserItemAction.getParams());
                break;
            }
            case 5: {
                executePrintOut(saveUserItemAction.getPrintOutId(), new int[]{saveUserItemAction.getRecordId()}, 16);
                break;
            }
            case 6: {
                executePrintOut(saveUserItemAction.getPrintOutId(), new int[]{saveUserItemAction.getRecordId()}, 18, saveUserItemAction.getParams().toString());
                break;
            }
            case 7: {
                executePrintOut(saveUserItemAction.getPrintOutId(), new int[]{saveUserItemAction.getRecordId()}, 20);
                break;
            }
        }
    }

    @SuppressLint("InlinedApi")
    protected int getDefaultTextColor() {
        return Color.BLACK;
    }

    protected void onChoose(String key, final int id, ArrayList<Integer> ids, int tableId, int menuId) {
        if (key.equals("send_printout")) {
            final int recordId = activityVars().getInt("pl.solnelix.gonetdroid.SENDPRINTOUT_RECORDID", -1);
            final int idadresuemail = activityVars().getInt("pl.solnelix.gonetdroid.SENDPRINTOUT_IDADRESUEMAIL", -1);
            final String temat = activityVars().getString("pl.solnelix.gonetdroid.SENDPRINTOUT_TEMAT");
            JSONObject values = new JSONObject();
            try {
                if (!Utils.isEmpty(temat))
                    values.put("temat", temat);
                if (idadresuemail > 0)
                    values.put("maildo", Utils.intArrayToJSONArray(new int[]{idadresuemail}));
            } catch (Exception e) {
            }
            executeRequest(new RequestSendPrintOut(id, new int[]{recordId}, null, -1, values).setCancellable(true).setTaskId(18));
        }
        if (key.equals("share_printout")) {
            final int recordId = activityVars().getInt("pl.solnelix.gonetdroid.SENDPRINTOUT_RECORDID", -1);
            executePrintOut(id, new int[]{recordId}, 20, null);
        }
        if (key.equals("open_printout")) {
            final int recordId = activityVars().getInt("pl.solnelix.gonetdroid.SENDPRINTOUT_RECORDID", -1);
            executePrintOut(id, new int[]{recordId}, 16, null);
        }
        if (key.equals("save_printout")) {
            final int recordId = activityVars().getInt("pl.solnelix.gonetdroid.SENDPRINTOUT_RECORDID", -1);
            executePrintOut(id, new int[]{recordId}, 17, null);
        }
    }

    protected void onCancelChoose(String key, int tableId, int menuId) {
    }

    // LOCATION
    private LocationManager locationManager;

    protected boolean isLocationActivity() {
        return false;
    }

    protected void registerLocationListener() {
        if (checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, "Nadaj uprawnienia do pobierania lokalizacji GPS w ustawieniach aplikacji systemu Android!")) {
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                boolean isProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean isHaveProvider = locationManager.getAllProviders().indexOf(LocationManager.GPS_PROVIDER) != -1;
                if (!isProviderEnabled && isHaveProvider)
                    Log.logWarn(this, "Lokalizacja GPS jest wyłączona!");

                Criteria criteria = new Criteria();
                String provider = locationManager.getBestProvider(criteria, false);
                Location location = null;
                try {
                    location = locationManager.getLastKnownLocation(provider);
                    // Use the last known location only if it is at most 10 minutes old and accurate enough
                    if (location != null && location.getTime() > (Utils.currentTimestamp() - 600000L) && location.getAccuracy() < 50) {
                        onLocationChanged(location);
                    }
                } catch (Exception e) {
                    Log.logWarn(this, "Nie udało się pobrać ostatniej znanej lokalizacji z providera: " + provider + " " + e.getMessage());
                }

                try {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000L, 10.0f, this);
                } catch (Exception e) {
                    Log.logWarn(this, "Nie udało się zarejestrować nasłuchu zmiany lokalizacji z providera: " + LocationManager.NETWORK_PROVIDER + " " + e.getMessage());
                }
                try {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 10.0f, this);
                } catch (Exception e) {
                    Log.logWarn(this, "Nie udało się zarejestrować nasłuchu zmiany lokalizacji z providera: " + LocationManager.GPS_PROVIDER + " " + e.getMessage());
                }
            } else {
                Log.logWarn(this, "Nie udało się połączyć z usługą LOCATION_SERVICE");
            }
        }
    }

    protected void unregisterLocationListener() {
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    // Null-safe comparison of provider names
    protected boolean isSameProvider(String provider1, String provider2) {
        return provider1 == null ? provider2 == null : provider1.equals(provider2);
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.logInfo(this, "Zmiana lokalizacji");
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.logInfo(this, "Provider " + provider + " został deaktywowany");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.logInfo(this, "Provider " + provider + " został aktywowany");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.logInfo(this, "Provider " + provider + " zmienił status na " + String.valueOf(status));
    }
}
