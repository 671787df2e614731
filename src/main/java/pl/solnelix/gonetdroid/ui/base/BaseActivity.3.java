package pl.solnelix.gonetdroid.ui.base;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import org.json.JSONObject;

import java.util.Arrays;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.ErrorGoNet;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.interfaces.OnDialogFinishOld;
import pl.solnelix.gonetdroid.interfaces.OnResponse;
import pl.solnelix.gonetdroid.requests.Request;
import pl.solnelix.gonetdroid.requests.RequestGetPrintOut;
import pl.solnelix.gonetdroid.requests.RequestGetPrintOutParams;
import pl.solnelix.gonetdroid.requests.RequestGetProfiles;
import pl.solnelix.gonetdroid.requests.RequestSendPrintOut;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.ui.ActivityMemo;
import pl.solnelix.gonetdroid.ui.ActivityPreferences;
import pl.solnelix.gonetdroid.ui.ActivityPrintOutParams;
import pl.solnelix.gonetdroid.ui.ActivityWebView;

@SuppressLint("Registered")
public class BaseActivity extends SherlockFragmentActivity implements OnResponse, View.OnClickListener,
        OnDialogFinishOld, DialogInterface.OnCancelListener, LocationListener {
    /**
     * The controller must be non-null before executeRequest, executeRequests, onCancel,
     * processResponseError or onSaveInstanceState is called.
     */
    protected BaseActivityController controller = null;

    private boolean created = false;

    protected android.app.Dialog dialog;
    protected Menu menu = null;

    protected void executePrintOut(int printOutId, int intType) {
        // An empty record array and "" as VALUES are passed, so getPrintOut ends up with a null
        // values object.
        executePrintOut(printOutId, new int[]{}, intType);
    }

    public void executePrintOut(int printOutId, int[] recordsId, int intType) {
        executePrintOut(printOutId, recordsId, intType, "");
    }

    public void executePrintOut(int printOutId, int[] recordsId, int intType, String json) {
        Intent i = new Intent();
        i.putExtra("pl.solnelix.gonetdroid.PRINTOUTID", printOutId);
        i.putExtra("pl.solnelix.gonetdroid.TASK", intType);
        i.putExtra("pl.solnelix.gonetdroid.RECORDSID", recordsId);
        i.putExtra("pl.solnelix.gonetdroid.VALUES", json);
        // The intent with all printout extras travels on the request, so later steps can read
        // PRINTOUTID, TASK, RECORDSID and VALUES back from it.
        executeRequest(new RequestGetPrintOutParams(printOutId).setCancellable(true).setTaskId(intType).setIntent(i));
    }

    private void startActivityPrintOutParams(Intent intent) {
        intent.setClass(this, ActivityPrintOutParams.class);
        intent.putExtra("pl.solnelix.gonetdroid.ACTIVITYITEMMODE", 0);
        // 10 is the request code for the printout-params result.
        startActivityForResult(intent, 10);
    }

    private void getPrintOut(Intent intent) {
        // A missing TASK falls back to 16 and a missing PRINTOUTID falls back to -1. recordsId may
        // be null if the extra was never put.
        int task = intent.getIntExtra("pl.solnelix.gonetdroid.TASK", 16);
        int printOutId = intent.getIntExtra("pl.solnelix.gonetdroid.PRINTOUTID", -1);
        int[] recordsId = intent.getIntArrayExtra("pl.solnelix.gonetdroid.RECORDSID");
        JSONObject pkg = null;
        // Both JSON extras are optional. A missing extra (null) or text that does not parse leaves
        // the object null. For example, executePrintOut(id, type) stores "" as VALUES, which fails
        // to parse, so values stays null.
        try {
            pkg = new JSONObject(intent.getStringExtra("pl.solnelix.gonetdroid.PACKAGE"));
        } catch (Exception e) {
        }
        JSONObject values = null;
        try {
            values = new JSONObject(intent.getStringExtra("pl.solnelix.gonetdroid.VALUES"));
        } catch (Exception e) {
        }

        // Tasks 16, 17 and 20 fetch the printout and task 18 sends it with -1 as the extra
        // argument. Any other task value does nothing.
        switch (task) {
            case 16:
            case 17:
            case 20:
                executeRequest(new RequestGetPrintOut(printOutId, recordsId, pkg).setCancellable(true).setTaskId(task));
                break;
            case 18:
                executeRequest(new RequestSendPrintOut(printOutId, recordsId, pkg, -1, values).setCancellable(true)
                        .setTaskId(task));
                break;
            default:
                break;
        }
    }

    protected void onTaskComplete(Response response) {
    }

    public SharedPreferences getPref() {
        return getApp().getPref();
    }

    public void startWebViewActivity(String url, String title, String subTitle, int ico) {
        startActivity(new Intent(this, ActivityWebView.class).putExtra("pl.solnelix.gonetdroid.URL", url)
                .putExtra("pl.solnelix.gonetdroid.TITLE", title).putExtra("pl.solnelix.gonetdroid.SUBTITLE", subTitle)
                .putExtra("pl.solnelix.gonetdroid.ICO", ico));
    }

    public void startWebViewActivity(String url) {
        startWebViewActivity(url, "", "", 0);
    }

    public void startMemoActivity(String memo) {
        startActivity(new Intent(this, ActivityMemo.class).putExtra("pl.solnelix.gonetdroid.MEMO", memo));
    }

    @Override
    public void setProcessing(String info, boolean cancellable) {
        if (info == null) {
            // A null info marks the end of processing: the wait dialog (id 0) is hidden and
            // subclasses get onFinishProcessing.
            hideDialog(0);
            onFinishProcessing();
        } else {
            // The wait dialog is only shown once created is true. Before that the request still
            // runs, just without the wait dialog.
            if (created)
                executeDialog(0, getDialogWaitArgs(cancellable, info));
        }
    }

    protected void onFinishProcessing() {
    }

    public void executeDialog(int code, Bundle bundle) {
        showDialog(code, bundle);
    }

    protected void hideDialog(int code) {
        try {
            // dismissDialog throws IllegalArgumentException when no dialog with this id was ever
            // shown. That exception is swallowed so hiding is harmless when nothing is showing.
            dialog = null;
            dismissDialog(code);
        } catch (Exception e) {
        }
    }

    public int executeRequest(Request request) {
        int result = 0;
        // A null request shows an error dialog and returns 0 without reaching the controller.
        if (request == null)
            executeDialog(3, getDialogAlertArgs("Nieprawidłowy obiekt żądania - pusty"));
        else
            result = controller.executeRequest(request);
        return result;
    }

    public void executeRequests(Request[] requests) {
        controller.executeRequests(requests);
    }

    protected void showPreferencesActivity() {
        startActivity(new Intent(getApp(), ActivityPreferences.class));
    }

    @Override
    @Deprecated
    @SuppressLint({"NewApi", "InflateParams"})
    protected Dialog onCreateDialog(int id, final Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Context mContext;
        LayoutInflater inflater;
        // From API 11 the builder supplies a dialog-themed context. Older versions wrap this
        // activity in Theme_Dialog so the inflated layouts get dialog styling.
        if (Build.VERSION.SDK_INT >= 11) {
            mContext = builder.getContext();
        } else {
            mContext = new ContextThemeWrapper(this, android.R.style.Theme_Dialog);
        }
        inflater = LayoutInflater.from(mContext);

        switch (id) {
            case 0: // wait
                View loadingView = inflater.inflate(R.layout.dialog_wait, null);
                builder.setView(loadingView);
                // Cancelling the wait dialog routes to onCancel, which cancels every pending
                // request of the controller.
                builder.setOnCancelListener(this);
                // showDialog calls onCreateDialog only the first time an id is shown and then
                // reuses the cached dialog, so the bundle passed later is ignored. The dialog
                // field keeps the most recently built dialog, not necessarily the one currently on
                // screen.
                return dialog = builder.create();
            case 3: // error
            case 1: // information
            case 2: // warning
                View formDialog = inflater.inflate(R.layout.dialog_info, null);
                builder.setView(formDialog);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                switch (id) {
                    case 3:
                        builder.setTitle("Błąd!");
                        // The error dialog reads its bundle without a null check, so id 3 must
                        // always be shown with arguments.
                        final String errorMessage = Utils.ifNull(bundle.getString("pl.solnelix.gonetdroid.MESSAGE"), "");
                        final String errorDetail = Utils.ifNull(bundle.getString("pl.solnelix.gonetdroid.DETAIL"), "");
                        final int errorCode = bundle.getInt("pl.solnelix.gonetdroid.ERRORCODE");
                        // This captures the stack of the current thread at the moment the dialog
                        // is built, and that stack is what the report sends.
                        final String stackTrace = getStringStackTrace();
                        final String activityName = this.getClass().getSimpleName();
                        // The report button is added only for error codes accepted by
                        // ErrorGoNet.showSendReport.
                        if (ErrorGoNet.showSendReport(errorCode)) {
                            builder.setNeutralButton("Wyślij raport", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendErrorLog(errorMessage + " (" + errorDetail.trim() + ")", activityName,
                                            stackTrace);
                                }
                            });
                        }
                        break;
                    case 1:
                        builder.setTitle("Informacja");
                        break;
                    case 2:
                        builder.setTitle("Ostrzeżenie");
                        break;
                }
                return dialog = builder.create();
            case 4: // question
                View questionDialog = inflater.inflate(R.layout.dialog_info, null);
                builder.setView(questionDialog);
                builder.setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("Nie", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setTitle("Pytanie");
                return dialog = builder.create();
            case 6: // color
                View colorDialog = inflater.inflate(R.layout.dialog_color, null);
                builder.setView(colorDialog);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("Anuluj", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setTitle("Wybierz kolor");
                return dialog = builder.create();
            case 11: // date / time
                View datetimeDialog = inflater.inflate(R.layout.dialog_datetime, null);
                builder.setView(datetimeDialog);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("Anuluj", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setTitle("Wprowadź datę / czas");
                return dialog = builder.create();
            case 5: // progress
                View progressDialog = inflater.inflate(R.layout.dialog_progress, null);
                builder.setView(progressDialog);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("Anuluj", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setTitle("Wprowadź wartość postępu");
                return dialog = builder.create();
            case 10: // text input
                View inputDialog = inflater.inflate(R.layout.dialog_input, null);
                builder.setView(inputDialog);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("Anuluj", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setTitle("Wprowadź wartość");

                EditText edtValue = (EditText) inputDialog.findViewById(R.id.edtValue);
                // The dialog is created before the listener is attached so the listener can reach
                // its OK button. getButton returns null until the dialog has been shown, hence the
                // check.
                final AlertDialog alertDialog = builder.create();
                // the keyboard's done / next action confirms the dialog
                edtValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        if ((actionId == EditorInfo.IME_ACTION_DONE)
                                || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                            // BUTTON1 is the positive (OK) button. Only DONE and NEXT are
                            // consumed; any other editor action keeps its default handling.
                            Button okButton = alertDialog.getButton(AlertDialog.BUTTON1);
                            if (okButton != null) {
                                okButton.performClick();
                            }
                            handled = true;
                        }
                        return handled;
                    }
                });
                return dialog = alertDialog;
            case 12: // single choice
                ParcelableOnClickListener inputChooseListener = null;
                String message = "";
                int position = -1;
                String[] values = null;
                if (bundle != null) {
                    message = Utils.ifNull(bundle.getString("pl.solnelix.gonetdroid.MESSAGE"), message);
                    position = bundle.getInt("pl.solnelix.gonetdroid.VALUE", position);
                    values = bundle.getStringArray("pl.solnelix.gonetdroid.VALUES");
                    Parcelable parcInlineData = bundle.getParcelable("pl.solnelix.gonetdroid.LISTENER");
                    inputChooseListener = (ParcelableOnClickListener) parcInlineData;
                }
                builder.setTitle(message);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Removing the dialog makes the next showDialog(12) rebuild it from the
                        // new bundle instead of reusing the cached list with stale items and
                        // listener.
                        removeDialog(12);
                    }
                });
                final ParcelableOnClickListener mInlineData = inputChooseListener;
                final String[] chooseValues = values;
                // A negative position gives a plain list where a tap closes the dialog; any other
                // position gives a radio list with that item preselected. In the plain list the
                // dialog is removed before the callbacks run; in the radio list it is removed
                // after them.
                if (position < 0) {
                    builder.setItems(chooseValues, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeDialog(12);
                            // onSetValue always runs before onClick, and values must be non-null
                            // whenever items are shown, because chooseValues[which] is read
                            // directly.
                            if (mInlineData != null)
                                mInlineData.onSetValue(dialog, chooseValues[which], which);
                            if (mInlineData != null)
                                mInlineData.onClick(dialog, which);
                            else
                                dialog.dismiss();
                        }
                    });
                } else {
                    builder.setSingleChoiceItems(chooseValues, position, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mInlineData != null)
                                mInlineData.onSetValue(dialog, chooseValues[which], which);
                            if (mInlineData != null)
                                mInlineData.onClick(dialog, which);
                            else
                                dialog.dismiss();
                            removeDialog(12);
                        }
                    });
                }
                return dialog = builder.create();
            case 13: // multiple choice
                ParcelableOnClickListener inputMultiselectListener = null;
                String titleMulti = "";
                boolean[] valuesMulti = null;
                String[] valuesMultiString = null;
                if (bundle != null) {
                    titleMulti = Utils.ifNull(bundle.getString("pl.solnelix.gonetdroid.MESSAGE"), titleMulti);
                    valuesMulti = bundle.getBooleanArray("pl.solnelix.gonetdroid.VALUE");
                    valuesMultiString = bundle.getStringArray("pl.solnelix.gonetdroid.VALUES");
                    Parcelable parcInlineData = bundle.getParcelable("pl.solnelix.gonetdroid.LISTENER");
                    inputMultiselectListener = (ParcelableOnClickListener) parcInlineData;
                }
                builder.setTitle(titleMulti);
                final ParcelableOnClickListener mMultiInlineData = inputMultiselectListener;
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        removeDialog(13);
                        // A back press or outside touch reaches the listener as BUTTON2 (the
                        // negative button), so the caller sees it the same way as pressing Anuluj.
                        if (mMultiInlineData != null)
                            mMultiInlineData.onClick(dialog, DialogInterface.BUTTON2);
                    }
                });
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(13);
                        if (mMultiInlineData != null)
                            mMultiInlineData.onClick(dialog, which);
                    }
                });
                builder.setNegativeButton("Anuluj", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(13);
                        if (mMultiInlineData != null)
                            mMultiInlineData.onClick(dialog, which);
                    }
                });
                builder.setMultiChoiceItems(valuesMultiString, valuesMulti,
                        new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Each checkbox toggle is forwarded immediately. OK and Anuluj only report
                        // which button was pressed, so the listener must keep the selection
                        // itself.
                        if (mMultiInlineData != null)
                            mMultiInlineData.onSetValue(dialog, isChecked, which);
                    }
                });
                return dialog = builder.create();
        }
        // Unknown ids fall through to the framework, which builds no dialog for them.
        return super.onCreateDialog(id, bundle);
    }

    protected boolean isEmpty(EditText editText, String errorMessage) {
        boolean bResult = false;
        // Only an exactly empty string counts as empty; whitespace does not. With a non-empty
        // message the field is focused and marked; otherwise any old error is cleared.
        if (editText.getText().toString().equals("")) {
            bResult = true;
            if (errorMessage != null && !errorMessage.equals("")) {
                editText.requestFocus();
                editText.setError(errorMessage);
            } else {
                editText.setError(null);
            }
        }
        return bResult;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An action handled in onExtrasClick consumes the click; anything else goes to the
        // superclass.
        return (onExtrasClick(item)) ? true : super.onOptionsItemSelected(item);
    }

    protected boolean onExtrasClick(MenuItem item) {
        // -1 is passed as the record id when the action comes from the options menu.
        return onExtrasClick(item.getItemId(), -1);
    }

    protected void closeApp(boolean finish) {
        // The session is logged out first, and the activity finishes only when asked to.
        logout(getSession().getId());
        if (finish)
            finish();
    }

    public boolean onExtrasClick(int menuId, int id) {
        boolean result = true;
        // Each action matches either its resource id or a fixed numeric id, so a caller can route
        // here with either form.
        if (Utils.in(menuId, new int[]{R.id.action_settings, 31, 998})) {
            showPreferencesActivity();
        } else if (Utils.in(menuId, new int[]{R.id.action_finish, 999})) {
            closeApp(true);
        } else if (Utils.in(menuId, new int[]{19})) {
            executeDialog(
                    4,
                    getDialogQuestionArgs("Czy chcesz wysłać informacje dotyczące urządzenia do producenta oprogramowania ?",
                            "Aby wysłać raport musisz posiadać dostęp do internetu",
                            new ParcelableOnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    super.onClick(dialog, which);
                                    // -1 is DialogInterface.BUTTON_POSITIVE, so the crash log is
                                    // sent only when "Tak" is pressed.
                                    if (which == -1)
                                        sendCrashLog();
                                }
                            }));
        } else if (Utils.in(menuId, new int[]{5})) {
            showLog();
        } else if (Utils.in(menuId, new int[]{13})) {
            showInternalLog();
        } else if (Utils.in(menuId, new int[]{8})) {
            onOkClick();
        } else if (Utils.in(menuId, new int[]{9})) {
            onCancelClick();
        } else if (Utils.in(menuId, new int[]{12})) {
            onEditClick();
        } else if (Utils.in(menuId, new int[]{R.id.action_about, 1000})) {
            about();
        } else if (Utils.in(menuId, new int[]{11})) {
            onMoreActionsClick();
        } else {
            // An unmatched id returns false so the caller can handle it itself.
            result = false;
        }
        return result;
    }

    public Class getControllerClass() {
        return BaseActivityController.class;
    }

    @Override
    public void onClick(View v) {
    }

    public void onOkClick() {
    }

    public void onCancelClick() {
        finish();
    }

    public void onEditClick() {
    }

    protected View getControl(int id) {
        View result = findViewById(id);
        if (result == null) {
            // The view is still returned as null after logging and showing the error, so callers
            // must check it.
            Log.logError(this, "[getControl] Nie znaleziono widoku " + id);
            executeDialog(3, getDialogAlertArgs("Nie znaleziono widoku " + id));
        }
        return result;
    }

    @Override
    public void onDialogFinish() {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        controller.cancelAllRequest();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public void processResponseError(Response response) {
        controller.processResponseError(response);
    }

    @Override
    public void onResponseError(Response response) {
        Request request = response.getRequest();
        executeDialog(
                3,
                getDialogAlertArgs("W czasie "
                                + (Utils.ifNull(request.getErrorMessage(), "komunikacji z serwerem") + " wystąpił błąd!"),
                        response.getError().toString() + Const.Str.CRLF
                                + Utils.ifNull(response.getError().getDetail(), ""), response.getErrorCode()));
    }

    protected void processException(Exception e, String alertMessage) {
        String resultMessage = Utils.ifNull(alertMessage, "Wystąpił nie oczekiwany błąd!");
        if (e == null) {
            Log.logError(this, resultMessage);
            executeDialog(3, getDialogAlertArgs(resultMessage));
        } else {
            Log.logError(this, resultMessage + ": " + e.getMessage());
            executeDialog(
                    3,
                    getDialogAlertArgs(resultMessage + ":" + Const.Str.CRLF2 + e.getMessage(),
                            (e.getStackTrace() != null) ? Arrays.toString(e.getStackTrace()) : ""));
        }
    }

    public void startActivityAndFinish(Class targetClass) {
        startActivity(new Intent(this, targetClass));
        finish();
    }

    protected void startMainActivity() {
        // Profiles are requested only when the session id is positive, so this does nothing while
        // logged out.
        if (getSession().getId() > 0)
            executeRequest(new RequestGetProfiles().setCancellable(true));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The controller writes into the state after the framework has saved its own.
        controller.onSaveInstanceState(outState);
    }

    public String getStringStackTrace() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement el : stack) {
            // Frames are separated by a single "\r".
            sb.append(el.toString() + "\r");
        }
        return sb.toString();
    }
}
