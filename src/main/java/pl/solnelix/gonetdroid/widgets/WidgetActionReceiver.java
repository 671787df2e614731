/*
 * Turns taps on widget views into app actions: opening a list or link in the launcher activity,
 * hiding a mail or message and passing read, seen or postpone to the notification service, or
 * deleting a mail, with an optional confirmation. For read, seen, postpone and delete, the item is
 * hidden and every widget is redrawn before the service is told, so the widget changes at once.
 */
package pl.solnelix.gonetdroid.widgets;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.GoNetURL;
import pl.solnelix.gonetdroid.services.ServiceNotification;

/**
 * It receives widget actions.
 */
public class WidgetActionReceiver extends BroadcastReceiver {
    public static final String EXTRA_ACTION = "pl.solnelix.gonetdroid.widget.ACTION";
    public static final String EXTRA_ITEM = "pl.solnelix.gonetdroid.widget.ITEM";

    /**
     * Values of EXTRA_ACTION; other names such as "reply", "delete" or task actions fall through
     * to opening the item with that action in the link.
     */
    public static final String HEADER = "header";
    public static final String LIST = "list";
    public static final String READ = "read";
    public static final String SEEN = "seen";
    public static final String POSTPONE = "postpone";
    public static final String DELETE_NOW = "delete_now";
    public static final String OPEN = "open";

    public static final String EXTRA_TABLE = "pl.solnelix.gonetdroid.widget.TABLE";
    public static final String EXTRA_LINK_ACTION = "pl.solnelix.gonetdroid.widget.LINK_ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            handle(context, intent);
        } catch (Exception e) {
            // The widget should not break because of an incorrect action.
        }
    }

    /**
     * LIST and HEADER need no item; all other actions need both an action and the item JSON, and
     * malformed JSON throws here and is absorbed by onReceive.
     */
    private static void handle(Context context, Intent intent) throws Exception {
        if (intent == null) return;

        String action = intent.getStringExtra(EXTRA_ACTION);
        if (LIST.equals(action)) {
            openList(context, intent.getIntExtra(EXTRA_TABLE, Const.TableId.T_POCZTAHEAD));
            return;
        }
        if (HEADER.equals(action)) {
            int table = intent.getIntExtra(EXTRA_TABLE, Const.TableId.T_POCZTAHEAD);
            String linkAction = intent.getStringExtra(EXTRA_LINK_ACTION);
            openLink(context, "gonet://" + table + "?action=" + linkAction);
            return;
        }
        String json = intent.getStringExtra(EXTRA_ITEM);
        if (action == null || json == null) return;
        final WidgetItem item = WidgetItem.fromJson(new JSONObject(json));

        if (DELETE_NOW.equals(action)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The preference defaults to true, so without a saved value the confirmation activity
            // is shown and the item JSON is passed on unchanged.
            if (!prefs.getBoolean("pref_widget_delete_confirm", true)) {
                deleteNow(context, item);
            } else {
                Intent activity = new Intent(context, WidgetDeleteActivity.class);
                activity.putExtra(EXTRA_ITEM, json);
                activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(activity);
            }
            return;
        }

        // Postpone applies only to messages with a positive id. Seen applies only to mail and also
        // counts as read. Read needs a mail with a positive mailbox and a non-empty UIDL, or a
        // message with a positive id; anything else falls through to opening the item.
        boolean postpone = POSTPONE.equals(action) && item.type == WidgetItem.TYPE_MESSAGE
                && item.id > 0;
        boolean seen = SEEN.equals(action) && item.type == WidgetItem.TYPE_MAIL;
        boolean read = (READ.equals(action) || seen) && (item.type == WidgetItem.TYPE_MAIL
                ? item.mailboxId > 0 && item.uidl != null && item.uidl.length() > 0
                : item.type == WidgetItem.TYPE_MESSAGE && item.id > 0);

        if (postpone || read) {
            WidgetState.hideItem(context, item);
            WidgetRenderer.updateAll(context);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int minutes = 60;
            // A stored "30" gives 30 minutes; a missing or non-numeric value leaves 60.
            try {
                minutes = Integer.parseInt(prefs.getString("pref_widget_postpone", "60"));
            } catch (NumberFormatException e) {
                // Default.
            }
            ServiceNotification.widgetItemAction(context, item, postpone, minutes, seen);
            return;
        }

        String link;
        if (item.isTask()) {
            link = "gonet://46/" + item.id;
            if (WidgetPendingAction.isTaskAction(action)) link += "?action=" + action;
        } else if (item.type == WidgetItem.TYPE_MAIL) {
            link = "gonet://34/0?mb=" + item.mailboxId
                    + "&uh=" + GoNetURL.toHex(item.uidl) + "&nr=" + item.number;
            if ("reply".equals(action) || "delete".equals(action)) link += "&action=" + action;
        } else {
            link = "gonet://45/" + item.id;
            if ("reply".equals(action)) link += "?action=" + action;
        }
        openLink(context, link);
    }

    // The item is hidden from the widget at once, then the service deletes the mail.
    static void deleteNow(Context context, WidgetItem item) {
        WidgetState.hideItem(context, item);
        WidgetRenderer.updateAll(context);
        ServiceNotification.widgetDeleteMail(context, item);
    }

    private static void openLink(Context context, String link) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The explicit component sends the link to the app's launcher activity; NEW_TASK is needed
        // because a receiver context has no activity task.
        i.setComponent(new ComponentName("pl.solnelix.gonetdroid",
                "pl.solnelix.gonetdroid.ui.ActivityLauncher"));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    private static void openList(Context context, int table) {
        Intent i = new Intent("pl.solnelix.gonetdroid.ui.ActivityLauncher");
        i.setComponent(new ComponentName("pl.solnelix.gonetdroid", "pl.solnelix.gonetdroid.ui.ActivityLauncher"));
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("pl.solnelix.gonetdroid.TABLEIDS", new int[] {table});
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
