/*
 * Shows a list of mail items, lets the user open, delete, mark or read them, and keeps the list
 * and notifications in step with server answers. Each user action goes through a confirmation
 * dialog whose positive button calls a matching method ending in 2, which builds a request from
 * row fields and hands it to executeRequest. Answers come back through onResponse, which updates
 * the adapter, refreshes the list or reports errors. Opening a mail takes two requests tagged with
 * Const.Tasks.POBIERZ_MAIL that pass one Intent along, ending in startActivityForResult. Row
 * fields are read by locating the row with the matching id in the adapter's dataset.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import android.view.Menu;

import java.util.ArrayList;

import org.json.JSONArray;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.Action;
import pl.solnelix.gonetdroid.entities.Actions;
import pl.solnelix.gonetdroid.entities.DataSet;
import pl.solnelix.gonetdroid.entities.LookupItems;
import pl.solnelix.gonetdroid.entities.MailItem;
import pl.solnelix.gonetdroid.entities.MetadataItems;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.entities.ViewItem;
import pl.solnelix.gonetdroid.requests.Request;
import pl.solnelix.gonetdroid.requests.RequestDeleteMailItem;
import pl.solnelix.gonetdroid.requests.RequestDeleteMailItems;
import pl.solnelix.gonetdroid.requests.RequestGetLookupItems;
import pl.solnelix.gonetdroid.requests.RequestGetMailItem;
import pl.solnelix.gonetdroid.requests.RequestGetMailItems;
import pl.solnelix.gonetdroid.requests.RequestMarkMailItems;
import pl.solnelix.gonetdroid.requests.RequestReadMailItem;
import pl.solnelix.gonetdroid.requests.RequestReadMailItems;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseBoolean;
import pl.solnelix.gonetdroid.responses.ResponseGetLookupItems;
import pl.solnelix.gonetdroid.responses.ResponseGetMailItem;
import pl.solnelix.gonetdroid.responses.ResponseGetMailItems;
import pl.solnelix.gonetdroid.responses.ResponseInteger;
import pl.solnelix.gonetdroid.services.ServiceNotification;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;
import pl.solnelix.gonetdroid.ui.base.ActivityList;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;

/**
 * List screen for mail; the list machinery, dialogs and request execution come from ActivityList,
 * and this class adds mail-specific actions and response handling.
 */
public class ActivityMailBox extends ActivityList {

    /**
     * Menu ids for the mail actions. onGetListActions registers them and onExtrasClick dispatches
     * on them, so the two must stay in sync.
     */
    private static final int MENU_MAILDELETE = 302;
    private static final int MENU_MAILMARK = 305;
    private static final int MENU_MAILMARKALL = 306;
    private static final int MENU_MAILOPEN = 304;
    private static final int MENU_MAILREAD = 303;

    /**
     * The base controller cast to the mail controller type, so mail-specific calls such as
     * selection, refresh and fetchMore can be made; it is null until initController has run.
     */
    protected ActivityMailBoxController listController;

    /**
     * Tells the base class which controller class to use for this screen; initController relies on
     * the controller being of this class when it casts.
     */
    @Override
    public Class getControllerClass() {
        return ActivityMailBoxController.class;
    }

    /**
     * The cast must come after super.initController, because the inherited controller field is
     * read here and would not be ready before that call.
     */
    @Override
    protected void initController(Bundle savedInstanceState) {
        super.initController(savedInstanceState);
        listController = (ActivityMailBoxController) controller;
    }

    /**
     * Runs every answer through the base class first and handles only those still unprocessed. The
     * switch splits the two-step mail opening chain (task POBIERZ_MAIL) from all other requests,
     * which are told apart by request class.
     */
    @Override
    public void onResponse(Response response) {
        // A failed list load updates the status bar before the base class sees the answer; the
        // default branch updates it again after handling.
        if (response.getRequest() instanceof RequestGetMailItems && !response.isOK()) {
            updateStatusBar();
        }
        super.onResponse(response);
        if (!response.isProcessed()) {
            switch (response.getRequest().getTaskId()) {
                // Step one of opening a mail: the answer to RequestGetMailItem carries the mail
                // metadata; step two, if needed, is the RequestGetLookupItems answer handled just
                // below.
                case Const.Tasks.POBIERZ_MAIL: {
                    if (response.getRequest() instanceof RequestGetMailItem) {
                        if (response.isOK()) {
                            ResponseGetMailItem rp = (ResponseGetMailItem) response;
                            RequestGetMailItem rq = (RequestGetMailItem) response.getRequest();
                            // The Intent was built in otworz and travels with the request, so the
                            // item screen gets everything put into it along the way.
                            Intent intent = rq.getIntent();
                            MetadataItems metadataItems = new MetadataItems(rp.getDataSet());
                            metadataItems.exportBlobs();
                            intent.putExtra("pl.solnelix.gonetdroid.METADATAITEMS", metadataItems);
                            JSONArray unresolvedValues = metadataItems.getUnresolvedValues();
                            // When metadata holds values that still need lookup, a second request
                            // is sent under the same task id so its answer returns to this case.
                            // The row id is kept in the Intent, because the lookup request has no
                            // other field for it.
                            if (unresolvedValues != null) {
                                Request request = new RequestGetLookupItems(unresolvedValues);
                                request.setTaskId(Const.Tasks.POBIERZ_MAIL);
                                intent.putExtra("pl.solnelix.gonetdroid.RECID", rq.getRecid());
                                request.setIntent(intent);
                                executeRequest(request);
                            } else {
                                // With nothing left to resolve, the row is shown as seen at once
                                // and the item screen is opened.
                                oznaczJakoWidziana(rq.getRecid());
                                startActivityForResult(intent, Const.RequestCodes.VIEW);
                            }
                        } else {
                            processResponseError(response);
                        }
                    }
                    if (response.getRequest() instanceof RequestGetLookupItems) {
                        if (response.isOK()) {
                            ResponseGetLookupItems rp = (ResponseGetLookupItems) response;
                            Intent intent = response.getRequest().getIntent();
                            intent.putExtra("pl.solnelix.gonetdroid.LOOKUPITEMS", new LookupItems(rp.getDataSet()));
                            // Reads back the row id stored in step one; the default of -1 is
                            // ignored by oznaczJakoWidziana's recId >= 0 check.
                            oznaczJakoWidziana(intent.getIntExtra("pl.solnelix.gonetdroid.RECID", -1));
                            startActivityForResult(intent, Const.RequestCodes.VIEW);
                        } else {
                            processResponseError(response);
                        }
                    }
                    // Marked processed whatever the outcome, so an answer under this task never
                    // reaches later handling.
                    response.setProcessed(true);
                    break;
                }
                // Every branch below ends in break, so at most one request class is handled per
                // answer.
                default: {
                    if (response.getRequest() instanceof RequestGetMailItems) {
                        if (response.isOK()) {
                            ResponseGetMailItems rp = (ResponseGetMailItems) response;
                            RequestGetMailItems rq = (RequestGetMailItems) rp.getRequest();
                            // The controller and the adapter both receive the new dataset, so the
                            // field getters (which read the adapter) and oznaczJakoWidziana (which
                            // reads the controller) see the same rows after a load.
                            listController.setDataSet(rp.getDataSet());
                            listController.setResponseTime(response.timeLoad, response.timeParse);
                            adapter.setMappingWithData(listController.getCurrentMappingWithData());
                            adapter.setDataSet(rp.getDataSet());
                            adapter.setGroupBy(listController.getGroupBy(), null, null);
                            // A filter text left in the search box is applied again to the fresh
                            // data by posting a search message.
                            if (edtFilter != null && !Utils.isEmpty(edtFilter.getText().toString())) {
                                handler.sendEmptyMessage(Const.Msg.SEARCH);
                            }
                            // The scroll flag set when the load was asked for is read back from
                            // the request itself.
                            if (rq.getScrollToTop()) {
                                list.setSelectionAfterHeaderView();
                            }
                            // The load may succeed and still carry partial errors; they are shown
                            // in an alert over the loaded list.
                            if (rp.hasInfo()) {
                                executeDialog(3, getDialogAlertArgs("W czasie pobierania wiadomości wystąpiły błędy!", rp.getFormattedInfo()));
                            }
                        } else {
                            processResponseError(response);
                        }
                        updateStatusBar();
                        response.setProcessed(true);
                        break;
                    }
                    if (response.getRequest() instanceof RequestDeleteMailItem) {
                        if (response.isOK()) {
                            ResponseBoolean rp = (ResponseBoolean) response;
                            // The list reloads only when the server answers true; with false the
                            // list stays as it is.
                            if (rp.getValue()) {
                                refresh(false);
                            }
                        } else {
                            processResponseError(response);
                        }
                        response.setProcessed(true);
                        // Notifications are refreshed after a single delete whether or not it
                        // succeeded.
                        BaseActivity.refreshNotification(this, getPref(), true);
                        break;
                    }
                    if (response.getRequest() instanceof RequestReadMailItem) {
                        if (response.isOK()) {
                            ResponseInteger rp = (ResponseInteger) response;
                            // The list reloads only for a positive count; an answer of 0 leaves
                            // the list unchanged.
                            if (rp.getValue() > 0) {
                                refresh(false);
                            }
                        } else {
                            processResponseError(response);
                        }
                        response.setProcessed(true);
                        // After any read or bulk change the current notification is cancelled and
                        // the notification service set up again, so the unread state shown outside
                        // the app follows the server.
                        ServiceNotification.cancelNotification(this);
                        BaseActivity.setupNotificationService(this, getPref(), true);
                        break;
                    }
                    // Bulk delete and bulk read reload the list on success without checking a
                    // result value.
                    if (response.getRequest() instanceof RequestDeleteMailItems) {
                        if (response.isOK()) {
                            refresh(false);
                        } else {
                            processResponseError(response);
                        }
                        response.setProcessed(true);
                        ServiceNotification.cancelNotification(this);
                        BaseActivity.setupNotificationService(this, getPref(), true);
                        break;
                    }
                    if (response.getRequest() instanceof RequestReadMailItems) {
                        if (response.isOK()) {
                            refresh(false);
                        } else {
                            processResponseError(response);
                        }
                        response.setProcessed(true);
                        ServiceNotification.cancelNotification(this);
                        BaseActivity.setupNotificationService(this, getPref(), true);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Changes the local row so it looks seen, without contacting the server. Rows with a negative
     * id, or rows already read, are left alone. Each icon field is swapped only when it holds its
     * one listed value, so a second call finds no matching icons; color and background are always
     * set. The background value written here is the one markuj and markujZaznaczone2 test to tell
     * that a row is already marked.
     */
    private void oznaczJakoWidziana(int recId) {
        if (recId >= 0 && !getReaded(recId)) {
            DataSet dataSet = listController.getDataSet();
            // locate positions the controller's dataset on the row with this id; the setValue
            // calls then write to that row, and nothing is changed when no row matches.
            if (dataSet.locate("id", recId)) {
                if (dataSet.getValue("statusico").asInteger() == 221) {
                    dataSet.setValue("statusico", Value.getValue(Integer.valueOf(978), 2));
                }
                if (dataSet.getValue("statusico").asInteger() == 261) {
                    dataSet.setValue("statusico", Value.getValue(Integer.valueOf(979), 2));
                }
                if (dataSet.getValue("statusico").asInteger() == 71) {
                    dataSet.setValue("statusico", Value.getValue(Integer.valueOf(980), 2));
                }
                if (dataSet.getValue("attachmentico").asInteger() == 543) {
                    dataSet.setValue("attachmentico", Value.getValue(Integer.valueOf(981), 2));
                }
                if (dataSet.getValue("priorityico").asInteger() == 201) {
                    dataSet.setValue("priorityico", Value.getValue(Integer.valueOf(982), 2));
                }
                dataSet.setValue("color", Value.getValue(Integer.valueOf(8421504), 2));
                dataSet.setValue("background", Value.getValue(Integer.valueOf(14211288), 2));
                // The adapter is notified so the changed row is redrawn at once.
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected int getInitMultiSelectMode() {
        return 3;
    }

    /**
     * Drops inherited action 28 and adds the send-mail action and the mail actions. The first
     * argument of each call is the menu id that onExtrasClick switches on.
     */
    @Override
    protected void onGetListActions(Menu menu) {
        super.onGetListActions(menu);
        deleteListAction(28);
        addListAction(7, "Wyślij e-mail", 977, 2, 50, false, true, Const.Rights.UPR_KORESPONDENCJA_DODAWANIE, false);
        addListAction(MENU_MAILDELETE, "Usuń z serwera", 109, 6, 401, true, true, Const.Rights.UPR_KORESPONDENCJA_USUWANIE_Z_SERWERA, true);
        addListAction(MENU_MAILMARK, "Oznacz jako widziane", 361, 6, 402, true, true, null, true);
        addListAction(MENU_MAILREAD, "Oznacz jako przeczytane", 976, 6, 403, true, true, null, true);
        addListAction(MENU_MAILMARKALL, "Oznacz wsz. jako widziane", 361, 0, 241, false, true, null, false);
        addListAction(MENU_MAILOPEN, "Otwórz", 192, 2, 404, false, true, null, true);
    }

    /**
     * Returns true for the mail actions handled here and passes all other ids to the base class.
     * For delete, read and mark, an id above 0 means a single row; 0 or less means the action
     * applies to the current selection.
     */
    @Override
    public boolean onExtrasClick(int menuId, int id) {
        boolean result = true;
        switch (menuId) {
            case 7: {
                // Action 7 opens an empty send-mail form.
                wyslijEmail("", "", null, null, -1, 0, -1, -1, -1, -1, null, 1);
                break;
            }
            case MENU_MAILDELETE: {
                if (id > 0) {
                    usun(id);
                } else {
                    usunZaznaczone();
                }
                break;
            }
            case MENU_MAILREAD: {
                if (id > 0) {
                    przeczytaj(id);
                } else {
                    przeczytajZaznaczone();
                }
                break;
            }
            case MENU_MAILOPEN: {
                otworz(id);
                break;
            }
            case MENU_MAILMARK: {
                if (id > 0) {
                    markuj(id);
                } else {
                    markujZaznaczone();
                }
                break;
            }
            case MENU_MAILMARKALL: {
                markujWszystkie();
                break;
            }
            default: {
                result = super.onExtrasClick(menuId, id);
                break;
            }
        }
        return result;
    }

    /**
     * With nothing selected only a toast is shown; otherwise the question names the selected count
     * in the right inflected form, e.g. 1, 3 or 5 messages, and the request is built only after
     * the positive button.
     */
    private void przeczytajZaznaczone() {
        if (listController.selectedCount() == 0) {
            getApp().toastLong("Najpierw zaznacz wiadomości!");
        } else {
            String question = "Oznaczyć " + Utils.inflect(listController.selectedCount(), "zaznaczoną wiadomość", "zaznaczone wiadomości", "zaznaczonych wiadomości") + " jako przeczytane ?";
            executeDialog(4, getDialogQuestionArgs(question, "Operacja jest nieodwracalna!", new ParcelableOnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    super.onClick(dialog, which);
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        przeczytajZaznaczone2();
                    }
                }
            }));
        }
    }

    /**
     * Same confirmation flow as przeczytajZaznaczone, leading to markujZaznaczone2.
     */
    private void markujZaznaczone() {
        if (listController.selectedCount() == 0) {
            getApp().toastLong("Najpierw zaznacz wiadomości!");
        } else {
            String question = "Oznaczyć " + Utils.inflect(listController.selectedCount(), "zaznaczoną wiadomość", "zaznaczone wiadomości", "zaznaczonych wiadomości") + " jako widziane ?";
            executeDialog(4, getDialogQuestionArgs(question, "Operacja jest nieodwracalna!", new ParcelableOnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    super.onClick(dialog, which);
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        markujZaznaczone2();
                    }
                }
            }));
        }
    }

    /**
     * Adds a selected row to the request only if it is not read and not already shown as seen,
     * i.e. its background differs from the value oznaczJakoWidziana writes. Each row added is also
     * updated locally right away; onResponse has no branch for RequestMarkMailItems, so no reload
     * follows. The selection is cleared after the request is sent.
     */
    private void markujZaznaczone2() {
        RequestMarkMailItems rq = new RequestMarkMailItems();
        for (int i = 0; i < listController.selectedCount(); i++) {
            int recId = listController.getSelected().get(i);
            if (!getReaded(recId) && getBackground(recId) != 14211288) {
                rq.add(getMailBoxId(recId), getUidl(recId));
                oznaczJakoWidziana(recId);
            }
        }
        executeRequest(rq);
        listController.unselectAll();
        BaseActivity.refreshNotification(this, getPref(), true);
    }

    /**
     * The empty check is on the whole list, not the selection, since this action marks every row.
     */
    private void markujWszystkie() {
        if (listController.isEmpty()) {
            getApp().toastShort("Brak wiadomości!");
        } else {
            String question = "Oznaczyć wszystkie wiadomości jako widziane ?";
            executeDialog(4, getDialogQuestionArgs(question, "Operacja jest nieodwracalna!", new ParcelableOnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    super.onClick(dialog, which);
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        markujWszystkie2();
                    }
                }
            }));
        }
    }

    /**
     * Selects every row of the controller's dataset and then runs the same filter and local update
     * as markujZaznaczone2, clearing the selection at the end.
     */
    private void markujWszystkie2() {
        RequestMarkMailItems rq = new RequestMarkMailItems();
        listController.selectAll(listController.getDataSet());
        for (int i = 0; i < listController.selectedCount(); i++) {
            int recId = listController.getSelected().get(i);
            if (!getReaded(recId) && getBackground(recId) != 14211288) {
                rq.add(getMailBoxId(recId), getUidl(recId));
                oznaczJakoWidziana(recId);
            }
        }
        executeRequest(rq);
        listController.unselectAll();
        BaseActivity.refreshNotification(this, getPref(), true);
    }

    /**
     * Only unread selected rows become MailItem entries; the answer is handled by the
     * RequestReadMailItems branch of onResponse, which reloads the list.
     */
    private void przeczytajZaznaczone2() {
        ArrayList<MailItem> items = new ArrayList<MailItem>(listController.count());
        for (int i = 0; i < listController.selectedCount(); i++) {
            int recId = listController.getSelected().get(i);
            if (!getReaded(recId)) {
                items.add(new MailItem(getMailBoxId(recId), getUidl(recId), getNumber(recId), getMailBox(recId), getSubject(recId), getMsgId(recId)));
            }
        }
        executeRequest(new RequestReadMailItems(items).setCancellable(true));
        BaseActivity.refreshNotification(this, getPref(), true);
    }

    /**
     * Same confirmation flow as the other bulk actions, leading to usunZaznaczone2.
     */
    private void usunZaznaczone() {
        if (listController.selectedCount() == 0) {
            getApp().toastLong("Najpierw zaznacz wiadomości!");
        } else {
            String question = "Usunąć " + Utils.inflect(listController.selectedCount(), "zaznaczoną wiadomość", "zaznaczone wiadomości", "zaznaczonych wiadomości") + " z serwera pocztowego ?";
            executeDialog(4, getDialogQuestionArgs(question, "Operacja jest nieodwracalna!", new ParcelableOnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    super.onClick(dialog, which);
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        usunZaznaczone2();
                    }
                }
            }));
        }
    }

    /**
     * Unlike the read and mark paths, every selected row is included, read or not.
     */
    private void usunZaznaczone2() {
        ArrayList<MailItem> items = new ArrayList<MailItem>(listController.selectedCount());
        for (int i = 0; i < listController.selectedCount(); i++) {
            int recId = listController.getSelected().get(i);
            items.add(new MailItem(getMailBoxId(recId), getUidl(recId), getNumber(recId), getMailBox(recId), getSubject(recId), getMsgId(recId)));
        }
        executeRequest(new RequestDeleteMailItems(items).setCancellable(true));
        BaseActivity.refreshNotification(this, getPref(), true);
    }

    /**
     * Returns -1 when the adapter is empty, no row has this id, or the field is missing; callers
     * such as markuj compare against a value it cannot match in that case.
     */
    private int getCurrentIntegerField(int recId, String field) {
        int result = -1;
        if (!adapter.isEmpty()) {
            if (adapter.getDataSet().locate("id", recId)) {
                Value value = adapter.getDataSet().getValue(field);
                if (value != null) {
                    result = value.asInteger();
                }
            }
        }
        return result;
    }

    /**
     * Returns an empty string in each case where the integer version returns -1.
     */
    private String getCurrentStringField(int recId, String field) {
        String text;
        if (adapter.isEmpty()) {
            text = "";
        } else {
            if (adapter.getDataSet().locate("id", recId)) {
                Value value = adapter.getDataSet().getValue(field);
                text = (value == null) ? "" : value.asString();
            } else {
                text = "";
            }
        }
        return text;
    }

    /**
     * Returns false in each case where the integer version returns -1, so an unknown row counts as
     * unread.
     */
    private Boolean getCurrentBooleanField(int recId, String field) {
        Boolean flag;
        if (adapter.isEmpty()) {
            flag = false;
        } else {
            if (adapter.getDataSet().locate("id", recId)) {
                Value value = adapter.getDataSet().getValue(field);
                flag = (value == null) ? false : value.asBoolean();
            } else {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * The getters below each locate the row again by id, so a run of them moves the adapter's
     * dataset to the same row each time.
     */
    private boolean getReaded(int recId) {
        return getCurrentBooleanField(recId, "readed");
    }

    private int getMailBoxId(int recId) {
        return getCurrentIntegerField(recId, "mailboxid");
    }

    private int getNumber(int recId) {
        return getCurrentIntegerField(recId, "number");
    }

    private int getBackground(int recId) {
        return getCurrentIntegerField(recId, "background");
    }

    private String getMailBox(int recId) {
        return getCurrentStringField(recId, "mailbox");
    }

    private String getUidl(int recId) {
        return getCurrentStringField(recId, "uidl");
    }

    private String getSubject(int recId) {
        return getCurrentStringField(recId, "subject");
    }

    private String getMsgId(int recId) {
        return getCurrentStringField(recId, "msgid");
    }

    /**
     * A tap on a row opens it, the same as the open action.
     */
    @Override
    protected void onItemClick(int id) {
        otworz(id);
    }

    /**
     * Builds the Intent for the item screen of the mail header table, in mode 0 with an empty
     * action, and sends RequestGetMailItem carrying it and the row id. The answer lands in the
     * POBIERZ_MAIL case of onResponse, which fills the Intent and starts the screen.
     */
    private void otworz(int recId) {
        final int mailBoxId = getMailBoxId(recId);
        final String uidl = getUidl(recId);
        final int number = getNumber(recId);
        Intent intent = new Intent(this, ActivityItem.getClass(Const.TableId.T_POCZTAHEAD));
        Action action = Action.getEmpty(Const.TableId.T_POCZTAHEAD, 0);
        intent.putExtra("pl.solnelix.gonetdroid.ACTIVITYITEMMODE", 0);
        intent.putExtra("pl.solnelix.gonetdroid.ACTION", action);
        executeRequest(new RequestGetMailItem(mailBoxId, uidl, number, recId).setCancellable(true).setTaskId(Const.Tasks.POBIERZ_MAIL).setIntent(intent));
    }

    /**
     * Stops early with a toast for a row already read; the subject read here is only for the
     * question text.
     */
    private void przeczytaj(final int recId) {
        if (getReaded(recId)) {
            getApp().toastLong("Ta wiadomość jest już oznaczona jako przeczytana");
        } else {
            final String subject = getSubject(recId);
            String question = "Oznaczyć wiadomość \"" + subject + "\" jako przeczytaną ?";
            executeDialog(4, getDialogQuestionArgs(question, "Operacja jest nieodwracalna!", new ParcelableOnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    super.onClick(dialog, which);
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        przeczytaj2(recId);
                    }
                }
            }));
        }
    }

    /**
     * A row counts as already seen if it is read or its background has the value
     * oznaczJakoWidziana writes.
     */
    private void markuj(final int recId) {
        if (getReaded(recId) || (getBackground(recId) == 14211288)) {
            getApp().toastLong("Ta wiadomość jest już oznaczona jako widziana");
        } else {
            final String subject = getSubject(recId);
            String question = "Oznaczyć wiadomość \"" + subject + "\" jako widzianą ?";
            executeDialog(4, getDialogQuestionArgs(question, "Operacja jest nieodwracalna!", new ParcelableOnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    super.onClick(dialog, which);
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        markuj2(recId);
                    }
                }
            }));
        }
    }

    /**
     * Sends the mark request and updates the row locally at once, the same as the bulk path.
     */
    private void markuj2(final int recId) {
        int mailBoxId = getMailBoxId(recId);
        String uidl = getUidl(recId);
        executeRequest(new RequestMarkMailItems(mailBoxId, uidl));
        oznaczJakoWidziana(recId);
        BaseActivity.refreshNotification(this, getPref(), true);
    }

    /**
     * The row id goes into the request, and the RequestReadMailItem branch of onResponse reloads
     * the list when the server reports a positive count.
     */
    private void przeczytaj2(final int recId) {
        int mailBoxId = getMailBoxId(recId);
        String uidl = getUidl(recId);
        String mailBox = getMailBox(recId);
        String subject = getSubject(recId);
        String msgId = getMsgId(recId);
        executeRequest(new RequestReadMailItem(mailBoxId, uidl, mailBox, subject, msgId, recId).setCancellable(true));
        BaseActivity.refreshNotification(this, getPref(), true);
    }

    /**
     * No read or empty check here: any row can be asked about for deletion.
     */
    private void usun(final int recId) {
        final String subject = getSubject(recId);
        String question = "Usunąć wiadomość \"" + subject + "\" z serwera ?";
        executeDialog(4, getDialogQuestionArgs(question, "Operacja jest nieodwracalna!", new ParcelableOnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                super.onClick(dialog, which);
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    usun2(recId);
                }
            }
        }));
    }

    /**
     * Collects the same fields as a bulk delete item plus the row id; the RequestDeleteMailItem
     * branch of onResponse reloads only on a true answer.
     */
    private void usun2(int recId) {
        int mailBoxId = getMailBoxId(recId);
        String uidl = getUidl(recId);
        int number = getNumber(recId);
        String mailbox = getMailBox(recId);
        String subject = getSubject(recId);
        String msgId = getMsgId(recId);
        executeRequest(new RequestDeleteMailItem(mailBoxId, uidl, number, mailbox, subject, msgId, recId).setCancellable(true));
        BaseActivity.refreshNotification(this, getPref(), true);
    }

    /**
     * The dialog's entry 0 means no sort order, so field positions are shifted by one. Example:
     * sort order at index 2 preselects entry 3, and picking entry 3 reads getOrderItem(2). An
     * order not found (-1) preselects entry 0.
     */
    @Override
    protected void changeSortOrder() {
        int current = listController.getViewDefinition().getOrderIndex(listController.getSortOrder());
        if (current >= 0) {
            ++current;
        } else {
            current = 0;
        }
        executeDialog(12, getDialogInputChooseArgs("Sortuj według", listController.getViewDefinition().getOrderFields(false), current, new ParcelableOnClickListener() {
            @Override
            public void onSetValue(DialogInterface dialog, Object value, int which) {
                if (which == 0) {
                    listController.setSortOrder("");
                } else {
                    int position = which - 1;
                    ViewItem viewItem = listController.getViewDefinition().getOrderItem(position);
                    listController.setSortOrder(viewItem.getKey());
                }
                // A new order restarts paging from the first record and the list reloads scrolled
                // to the top.
                listController.setFromRec(0);
                refresh(true);
            }
        }));
    }

    /**
     * A right-to-left swipe loads the next page, subject to the limit in fetchMore.
     */
    @Override
    public void onSlideRightToLeft(int position) {
        fetchMore();
    }

    @Override
    public void onSlideLeftToRight(int position) {
        // nie reagujemy
    }

    /**
     * The no-argument refresh keeps the current scroll position.
     */
    @Override
    public void refresh() {
        refresh(false);
    }

    /**
     * The scroll flag goes to the controller; when the list answer arrives, onResponse reads it
     * back with getScrollToTop.
     */
    public void refresh(boolean scrollToTop) {
        listController.refresh(scrollToTop);
        updateStatusBar();
    }

    /**
     * Refuses a page that would pass Const.Max.MAIL_COUNT: with 40 records loaded and a page size
     * of 20 it loads only if 60 does not exceed that limit.
     */
    public void fetchMore() {
        if ((listController.getRecCount() + listController.getDefRecCount()) > Const.Max.MAIL_COUNT) {
            getApp().toastShort("Osiągnięto maksymalną ilość wpisów na stronę");
        } else {
            listController.fetchMore();
            updateStatusBar();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * No sum menu for this list.
     */
    @Override
    protected boolean hasSumMenu() {
        return false;
    }

    /**
     * Same entry-0 shift as changeSortOrder, but for grouping; paging is not reset here, and the
     * list reloads scrolled to the top.
     */
    @Override
    protected void changeGroupBy() {
        int current = listController.getViewDefinition().getGroupIndex(listController.getGroupBy());
        if (current >= 0) {
            ++current;
        } else {
            current = 0;
        }
        executeDialog(12, getDialogInputChooseArgs("Grupuj według", listController.getViewDefinition().getGroupFields(), current, new ParcelableOnClickListener() {
            @Override
            public void onSetValue(DialogInterface dialog, Object value, int which) {
                if (which == 0) {
                    listController.setGroupBy("");
                } else {
                    int position = which - 1;
                    ViewItem viewItem = listController.getViewDefinition().getGroupItem(position);
                    listController.setGroupBy(viewItem.getKey());
                }
                refresh(true);
            }
        }));
    }

    /**
     * Returns an empty action set, so no item actions are offered.
     */
    @Override
    protected Actions getItemActions() {
        return new Actions();
    }
}
