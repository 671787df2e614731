/*
 * Holds one entry shown in a widget and converts it to and from JSON, which is how items travel in
 * intent extras. key() gives a short string that tells tasks, mails and messages apart.
 */
package pl.solnelix.gonetdroid.widgets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item displayed by a widget.
 */
public class WidgetItem {
    /**
     * Item types and counter kinds share one int space; isTask and key branch on these values.
     */
    public static final int TYPE_MESSAGE = 11;
    public static final int TYPE_MAIL = 12;
    public static final int TYPE_TASK = 13;
    public static final int TYPE_CALENDAR = 14;
    public static final int TYPE_MAILBOX = 15;
    public static final int TYPE_TOKEN = 16;
    public static final int COUNT_RIGHTS = 17;
    public static final int COUNT_DELETE = 18;
    public static final int TYPE_NEXT_MESSAGE = 19;
    public static final int COUNT_TASKS = 3;

    /**
     * Combinable bits; for example RIGHT_FINISH | RIGHT_ADD_MAIL is 9.
     */
    public static final int RIGHT_FINISH = 1;
    public static final int RIGHT_CEDE = 1 << 1;
    public static final int RIGHT_ADD_TASK = 1 << 2;
    public static final int RIGHT_ADD_MAIL = 1 << 3;

    public static final int STATUS_NOT_STARTED = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_FINISHED = 2;
    public static final int STATUS_POSTPONED = 3;

    public static final int FLAG_CAN_DELETE = 1;
    public static final int FLAG_TASK_GROUP = 1 << 1;

    public static final int STATE_NOT_RECOGNIZED = 0;
    public static final int STATE_RECOGNIZED = 1;
    public static final int STATE_MULTI = 2;

    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_LOW = 2;

    public int type;
    public int id;
    public String from;
    public String subject;
    public String date;
    public int mailboxId;
    public String uidl;
    public int number;
    /**
     * -1 marks these fields as unset, and fromJson uses the same defaults for missing keys.
     */
    public int color = -1;
    public int priority;
    public int state = -1;
    public String preview;
    public int flags;
    public String info;
    public String kh;
    public String start;
    public int status = -1;
    public int progress = -1;

    /**
     * Missing int keys give 0, except color, state, status and progress, which give -1; missing
     * strings give an empty string rather than null, so callers can test length directly.
     */
    public static WidgetItem fromJson(JSONObject o) {
        final WidgetItem it = new WidgetItem();
        it.type = o.optInt("type");
        it.id = o.optInt("id");
        it.from = o.optString("from", "");
        it.subject = o.optString("subject", "");
        it.date = o.optString("date", "");
        it.mailboxId = o.optInt("mb");
        it.uidl = o.optString("uidl", "");
        it.number = o.optInt("nr");
        it.color = o.optInt("color", -1);
        it.priority = o.optInt("prio", 0);
        it.state = o.optInt("state", -1);
        it.preview = o.optString("preview", "");
        it.flags = o.optInt("flags", 0);
        it.info = o.optString("info", "");
        it.kh = o.optString("kh", "");
        it.start = o.optString("start", "");
        it.status = o.optInt("status", -1);
        it.progress = o.optInt("progress", -1);
        return it;
    }

    public JSONObject toJson() throws JSONException {
        // The keys match those read by fromJson; a null string field drops its key and comes back
        // as an empty string.
        return new JSONObject().put("type", type).put("id", id).put("from", from)
                .put("subject", subject).put("date", date).put("mb", mailboxId)
                .put("uidl", uidl).put("nr", number).put("color", color)
                .put("prio", priority).put("state", state).put("preview", preview)
                .put("flags", flags).put("info", info).put("kh", kh)
                .put("start", start).put("status", status).put("progress", progress);
    }

    public boolean isTask() {
        return type == TYPE_TASK || type == TYPE_CALENDAR;
    }

    public boolean canDelete() {
        return (flags & FLAG_CAN_DELETE) != 0;
    }

    /** A key identifying the item: tasks by id, mails by mailbox and UIDL, messages by id. */
    public String key() {
        // Calendar items count as tasks, and any other non-mail type takes the w form; for
        // example, mailbox 3 with UIDL abc gives m3:abc, and task id 5 gives z5.
        return isTask() ? "z" + id : type == TYPE_MAIL
                ? "m" + mailboxId + ":" + uidl : "w" + id;
    }
}
