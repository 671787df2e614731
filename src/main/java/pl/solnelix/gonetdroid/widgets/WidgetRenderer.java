/*
 * Rebuilds every placed home-screen widget from a cached WidgetState, loaded once per pass and
 * shared by all widgets in that pass. updateAll fans out over the widget ids of each provider to
 * updateInbox, updateCounter or updateList, then tells the list widgets that their data changed so
 * their remote adapters reload. afterAppRequest sends finished app requests through a relevance
 * filter and asks ServiceNotification for a soon check only when a widget is placed. Palette
 * applies dynamic system colors by reflection on API 31+ and otherwise leaves the layout colors.
 * PendingIntent request codes are widgetId * 8 plus a slot from 0 to 7, so intents from different
 * widgets and views do not replace one another.
 */
package pl.solnelix.gonetdroid.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.lang.reflect.Method;
import java.util.Calendar;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.requests.Request;
import pl.solnelix.gonetdroid.requests.RequestDeleteMailItem;
import pl.solnelix.gonetdroid.requests.RequestDeleteMailItems;
import pl.solnelix.gonetdroid.requests.RequestGetMailItem;
import pl.solnelix.gonetdroid.requests.RequestItem;
import pl.solnelix.gonetdroid.requests.RequestMarkMailItems;
import pl.solnelix.gonetdroid.requests.RequestReadMailItem;
import pl.solnelix.gonetdroid.requests.RequestReadMailItems;
import pl.solnelix.gonetdroid.services.ServiceNotification;

/**
 * Renders the home-screen widgets from the cached {@link WidgetState}.
 */
public final class WidgetRenderer {

    /**
     * Action of the broadcast that refreshIntent sends to CheckMessagesWidgetProvider; every
     * refresh button uses it with request code 0.
     */
    public static final String ACTION_REFRESH = "pl.solnelix.gonetdroid.widgets.REFRESH";
    public static final String PREF_MSG_PREVIEW = "pref_widget_msg_preview";
    public static final String PREF_POSTPONE = "pref_widget_postpone";

    /**
     * Selects the value updateCounter shows; any kind other than KIND_MAIL renders the messages
     * counter.
     */
    public static final int KIND_MAIL = 1;
    public static final int KIND_MESSAGES = 2;

    /**
     * Floor for wantedListItems, also returned when no widget manager is available.
     */
    private static final int MIN_LIST_ITEMS = 5;
    // Hard cap for list refills.
    public static final int MAX_LIST_ITEMS = 20;

    /**
     * Mask bitmap that iconShape builds once and reuses for every counter widget; only read and
     * written inside the synchronized iconShape.
     */
    private static Bitmap iconShapeCache;

    private WidgetRenderer() {
    }

    /**
     * A request reached the server. Refresh the widgets, but only when the
     * request plausibly changed something the widget shows.
     */
    public static void afterAppRequest(final Context context, final Request request) {
        // A null context or request returns without scheduling anything.
        if (context == null || request == null) {
            return;
        }
        // These mail request types count as relevant whatever table they touch.
        boolean relevant = request instanceof RequestGetMailItem
                || request instanceof RequestReadMailItem
                || request instanceof RequestReadMailItems
                || request instanceof RequestMarkMailItems
                || request instanceof RequestDeleteMailItem
                || request instanceof RequestDeleteMailItems;
        // Other requests that carry a main table id qualify only through that table.
        if (!relevant && request instanceof RequestItem) {
            int table = ((RequestItem) request).getMainTableId();
            relevant = table == Const.TableId.T_WIADOMOSCHEAD_OK || table == Const.TableId.T_KORESPONDENCJADZIENNIK_OK;
            // For the tasks table the result is replaced, not combined: task requests matter only
            // while a tasks-list or calendar widget is placed.
            if (table == Const.TableId.T_ZADANIA) {
                relevant = hasProvider(context, TasksListWidgetProvider.class)
                        || hasProvider(context, CalendarWidgetProvider.class);
            }
        }

        // Because && short-circuits, the widget manager lookups in hasWidgets run only for
        // relevant requests.
        if (relevant && hasWidgets(context)) {
            ServiceNotification.checkSoonForWidgets(context);
        }
    }

    /** Re-apply every widget from cached state. */
    public static void updateAll(final Context context) {
        // Without a widget manager nothing is drawn and no list is notified.
        final AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) {
            return;
        }
        // One snapshot serves the whole pass, so all widgets show the same counts and status.
        final WidgetState state = WidgetState.load(context);

        for (int id : manager.getAppWidgetIds(new ComponentName(context, CheckMessagesWidgetProvider.class))) {
            updateInbox(context, manager, id, state);
        }
        for (int id : manager.getAppWidgetIds(new ComponentName(context, CounterMailWidgetProvider.class))) {
            updateCounter(context, manager, id, KIND_MAIL, state);
        }
        for (int id : manager.getAppWidgetIds(new ComponentName(context, CounterMessagesWidgetProvider.class))) {
            updateCounter(context, manager, id, KIND_MESSAGES, state);
        }
        final int[] mails = manager.getAppWidgetIds(new ComponentName(context, MailListWidgetProvider.class));
        for (int id : mails) {
            // The list type codes are 12 mail, 11 messages, 13 tasks and 14 calendar. updateList
            // branches on them and passes them on to WidgetListService.
            updateList(context, manager, id, 12, state);
        }
        final int[] messages = manager.getAppWidgetIds(new ComponentName(context, MessagesListWidgetProvider.class));
        for (int id : messages) {
            updateList(context, manager, id, 11, state);
        }
        final int[] tasks = manager.getAppWidgetIds(new ComponentName(context, TasksListWidgetProvider.class));
        for (int id : tasks) {
            updateList(context, manager, id, 13, state);
        }
        final int[] calendar = manager.getAppWidgetIds(new ComponentName(context, CalendarWidgetProvider.class));
        for (int id : calendar) {
            updateList(context, manager, id, 14, state);
        }

        // Rebinding the views does not refill list rows. These calls make each list's remote
        // adapter reload its data for the ids collected above. An empty id array affects nothing.
        manager.notifyAppWidgetViewDataChanged(mails, R.id.wList);
        manager.notifyAppWidgetViewDataChanged(messages, R.id.wList);
        manager.notifyAppWidgetViewDataChanged(tasks, R.id.wList);
        manager.notifyAppWidgetViewDataChanged(calendar, R.id.wList);
    }

    /**
     * True when at least one widget of the given provider class is placed; false when there is no
     * manager.
     */
    public static boolean hasProvider(final Context context, final Class<?> provider) {
        final AppWidgetManager manager = AppWidgetManager.getInstance(context);
        return manager != null
                && manager.getAppWidgetIds(new ComponentName(context, provider)).length > 0;
    }

    /**
     * Covers every provider that updateAll renders. Mail and message lists are checked through
     * hasListWidgets.
     */
    public static boolean hasWidgets(final Context context) {
        final AppWidgetManager manager = AppWidgetManager.getInstance(context);
        return manager != null && (manager.getAppWidgetIds(new ComponentName(context, CheckMessagesWidgetProvider.class)).length > 0
                || manager.getAppWidgetIds(new ComponentName(context, CounterMailWidgetProvider.class)).length > 0
                || manager.getAppWidgetIds(new ComponentName(context, CounterMessagesWidgetProvider.class)).length > 0
                || hasListWidgets(context)
                || hasProvider(context, TasksListWidgetProvider.class)
                || hasProvider(context, CalendarWidgetProvider.class));
    }

    /**
     * Only mail and message lists count here; task and calendar lists are excluded.
     */
    public static boolean hasListWidgets(final Context context) {
        final AppWidgetManager manager = AppWidgetManager.getInstance(context);
        return manager != null && (manager.getAppWidgetIds(new ComponentName(context, MailListWidgetProvider.class)).length > 0
                || manager.getAppWidgetIds(new ComponentName(context, MessagesListWidgetProvider.class)).length > 0);
    }

    /**
     * How many items the next list fill should request: enough rows for the
     * tallest placed list widget (5 minimum, capped by {@link #MAX_LIST_ITEMS}).
     */
    public static int wantedListItems(final Context context) {
        // With no manager the minimum of 5 is returned.
        final AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) {
            return MIN_LIST_ITEMS;
        }
        int items = MIN_LIST_ITEMS;
        // Calendar widgets are not measured, so their height never raises the item count.
        final Class<?>[] providers = new Class<?>[]{
                MailListWidgetProvider.class, MessagesListWidgetProvider.class,
                TasksListWidgetProvider.class};
        for (Class<?> provider : providers) {
            for (int id : manager.getAppWidgetIds(new ComponentName(context, provider))) {
                // A missing options bundle or height gives 0, which leaves that widget out of the
                // calculation.
                final Bundle options = manager.getAppWidgetOptions(id);
                final int maxHeightDp = options == null ? 0
                        : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
                if (maxHeightDp > 0) {
                    // One row covers the first 56 dp and one more row comes with each further full
                    // 56 dp. A 300 dp maximum gives (300 - 56) / 56 + 1 = 4 + 1 = 5, and 600 dp
                    // gives 9 + 1 = 10.
                    items = Math.max(items, (maxHeightDp - 56) / 56 + 1);
                }
            }
        }
        // A 1200 dp widget gives (1144 / 56) + 1 = 21, which is capped to 20.
        return Math.min(MAX_LIST_ITEMS, items);
    }

    /** The refresh tap: show "checking" on every widget, then run a check now. */
    public static void requestRefresh(final Context context) {
        // statusText renders state 1 as "checking". Saving it before updateAll makes every widget
        // show that status while the check runs.
        WidgetState.saveState(context, 1);
        updateAll(context);
        ServiceNotification.checkNowForWidgets(context);
    }

    /**
     * Runs a check now when list widgets lack item support, otherwise re-checks
     * when the last check is older than 15 minutes; nothing while a check is running.
     */
    public static void refreshIfStale(final Context context) {
        final WidgetState state = WidgetState.load(context);
        // When a mail or message list is placed but the server lacks item support, a check runs
        // right away, unless one is already running (state 1).
        if ((!state.itemsSupported && hasListWidgets(context))
                && state.state != 1) {
            ServiceNotification.checkNowForWidgets(context);
            return;
        }
        // State 1 means a check is in progress, so no second one is started.
        if (state.state == 1) {
            return;
        }
        // Otherwise only the 15-minute freshness rule applies, and checkIfNotFresh decides
        // further.
        if (state.isOlderThan(15)) {
            ServiceNotification.checkIfNotFresh(context);
        }
    }

    /**
     * Builds one list widget: header icon, title and actions, count pill, status line, remote
     * adapter, empty-view text and click intents. type selects the content: 13 tasks, 14 calendar,
     * 12 mail, and any other value messages.
     */
    static void updateList(final Context context, final AppWidgetManager manager,
                           final int widgetId, final int type, final WidgetState state) {
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_list);
        final Palette palette = Palette.get(context);

        final boolean mail = type == 12;
        final boolean tasks = type == 13;
        final boolean calendar = type == 14;
        int count;
        final int iconRes;
        final int titleRes;
        final int emptyRes;
        final int table;
        if (tasks) {
            count = state.tasks;
            iconRes = R.drawable.ic_w_task;
            titleRes = R.string.widget_tasks_list_title;
            emptyRes = R.string.widget_empty_tasks;
            table = Const.TableId.T_ZADANIA;
        } else if (calendar) {
            // The calendar list has no count; -1 keeps its pill hidden. It uses the tasks table
            // for its open and add intents.
            count = -1;
            iconRes = R.drawable.ic_w_calendar;
            titleRes = R.string.widget_calendar_list_title;
            emptyRes = R.string.widget_empty_calendar;
            table = Const.TableId.T_ZADANIA;
        } else if (mail) {
            count = state.mails;
            iconRes = R.drawable.ic_w_mail;
            titleRes = R.string.widget_mail_list_title;
            emptyRes = R.string.widget_empty_mail;
            table = Const.TableId.T_POCZTAHEAD;
        } else {
            count = state.messages;
            iconRes = R.drawable.ic_w_chat;
            titleRes = R.string.widget_messages_list_title;
            emptyRes = R.string.widget_empty_messages;
            table = Const.TableId.T_WIADOMOSCHEAD_OK;
        }
        // When logged out (state 3) the pill is hidden whatever the cached count.
        if (state.state == 3) {
            count = -1;
        }

        views.setImageViewResource(R.id.wHdrIco, iconRes);
        views.setTextViewText(R.id.wTitle, context.getString(titleRes));
        // Mail gets a compose button only with right 8. Messages (type 11) get new-message and
        // reminder buttons. Tasks and calendar get an add button only with right 4. Buttons that
        // are not offered are set GONE.
        if (mail) {
            if (WidgetState.hasRight(context, 8)) {
                headerAction(context, views, R.id.wHdrAct1, R.drawable.ic_w_compose,
                        R.string.widget_new_mail, widgetId * 8 + 0, table, "new");
            } else {
                views.setViewVisibility(R.id.wHdrAct1, View.GONE);
            }
            views.setViewVisibility(R.id.wHdrAct2, View.GONE);
        } else if (type == 11) {
            headerAction(context, views, R.id.wHdrAct1, R.drawable.ic_w_add,
                    R.string.widget_new_message, widgetId * 8 + 0, table, "new");
            headerAction(context, views, R.id.wHdrAct2, R.drawable.ic_w_reminder,
                    R.string.widget_new_reminder, widgetId * 8 + 1, table, "remind");
        } else {
            if (WidgetState.hasRight(context, 4)) {
                headerAction(context, views, R.id.wHdrAct1, R.drawable.ic_w_add,
                        R.string.widget_new_task, widgetId * 8 + 0, table, "add");
            } else {
                views.setViewVisibility(R.id.wHdrAct1, View.GONE);
            }
            views.setViewVisibility(R.id.wHdrAct2, View.GONE);
        }
        palette.apply(views, R.id.wHdrAct1, "setColorFilter", palette.onvL, palette.onvD);
        palette.apply(views, R.id.wHdrAct2, "setColorFilter", palette.onvL, palette.onvD);

        // A count of 0 or below hides the pill; above 99 it reads "99+" through countText.
        if (count > 0) {
            views.setViewVisibility(R.id.wPill, View.VISIBLE);
            views.setTextViewText(R.id.wPill, countText(count));
        } else {
            views.setViewVisibility(R.id.wPill, View.GONE);
        }
        views.setTextViewText(R.id.wStatus, statusText(context, state));

        final Intent svc = new Intent(context, WidgetListService.class);
        svc.putExtra("pl.solnelix.gonetdroid.widget.TYPE", type);
        svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Intent comparison ignores extras. Putting the intent's own URI into its data makes the
        // adapter intent differ per widget id and type, so each widget gets its own list factory
        // instead of sharing one.
        svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.wList, svc);
        // The empty view is shown whenever the adapter has no rows.
        views.setEmptyView(R.id.wList, R.id.wEmpty);
        final int emptyText;
        // Priority of the empty text: logged out first, then missing server support when there
        // would be something to list, then the per-type text. For example, with item support
        // missing, mails = 3 shows the needs-server text, while mails = 0 shows the no-mail text.
        if (state.state == 3) {
            emptyText = R.string.widget_status_login;
        } else if (!state.itemsSupported && (count > 0 || tasks || calendar)) {
            emptyText = R.string.widget_list_needs_server;
        } else {
            emptyText = emptyRes;
        }
        views.setTextViewText(R.id.wEmpty, context.getString(emptyText));

        // Row fill-in intents from the list service are merged into this template. The data URI
        // carries the widget id, so each widget keeps its own template under request code slot 5.
        final Intent tpl = new Intent(context, WidgetActionReceiver.class);
        tpl.setData(Uri.parse("gonetwidget://" + widgetId));
        views.setPendingIntentTemplate(R.id.wList, PendingIntent.getBroadcast(context,
                widgetId * 8 + 5, tpl, PendingIntent.FLAG_UPDATE_CURRENT));
        // Slots 6 and 7 both open the app on the list's table, from the header and from the empty
        // view.
        views.setOnClickPendingIntent(R.id.wHeader,
                openIntent(context, widgetId * 8 + 6, new int[]{table}));
        views.setOnClickPendingIntent(R.id.wEmpty,
                openIntent(context, widgetId * 8 + 7, new int[]{table}));
        // All widgets share one refresh intent, because every refresh does the same thing.
        views.setOnClickPendingIntent(R.id.wRefresh, refreshIntent(context));

        palette.apply(views, R.id.wBg, "setColorFilter", palette.bgL, palette.bgD);
        palette.apply(views, R.id.wHdrIco, "setColorFilter", palette.onL, palette.onD);
        palette.apply(views, R.id.wTitle, "setTextColor", palette.onL, palette.onD);
        palette.apply(views, R.id.wStatus, "setTextColor", palette.onvL, palette.onvD);
        palette.apply(views, R.id.wRefresh, "setColorFilter", palette.onvL, palette.onvD);
        palette.apply(views, R.id.wEmpty, "setTextColor", palette.onvL, palette.onvD);

        // Replaces the widget's whole view hierarchy with these RemoteViews.
        manager.updateAppWidget(widgetId, views);
    }

    /**
     * Inbox widget with a mail chip and a messages chip, in one of three layouts chosen from the
     * widget's current size.
     */
    static void updateInbox(final Context context, final AppWidgetManager manager, final int widgetId,
                            final WidgetState state) {
        final int layout = chooseLayout(manager, widgetId);
        final int layoutRes;
        if (layout == LAYOUT_COMPACT) {
            layoutRes = R.layout.widget_inbox_compact;
        } else if (layout == LAYOUT_TALL) {
            layoutRes = R.layout.widget_inbox_tall;
        } else {
            layoutRes = R.layout.widget_inbox_wide;
        }
        // The compact layout has no labels or status row. A label id of 0 tells bindChip to skip
        // labels, and the status views are left alone.
        final boolean showLabel = layout != LAYOUT_COMPACT;
        final boolean showStatusRow = layout != LAYOUT_COMPACT;

        final RemoteViews views = new RemoteViews(context.getPackageName(), layoutRes);
        final Palette palette = Palette.get(context);

        // When logged out both chips show -1, which countText renders as a dash.
        final boolean loggedOut = state.state == 3;
        final int mailShow = loggedOut ? -1 : state.mails;
        final int msgShow = loggedOut ? -1 : state.messages;

        // An unsupported feature hides its chip, unless both are unsupported.
        final boolean mailVisible = !(mailShow == -2 && msgShow != -2);
        // A value of -2 marks an unsupported feature. With mails = -2 and messages = 4,
        // mailVisible is false and msgVisible is true; with both at -2, both chips stay visible.
        final boolean msgVisible = !(msgShow == -2 && mailShow != -2);
        views.setViewVisibility(R.id.wChipMail, mailVisible ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.wChipMsg, msgVisible ? View.VISIBLE : View.GONE);

        bindChip(context, views, palette, mailShow,
                R.id.wChipMailBg, R.id.wIcoMail, R.id.wCntMail,
                showLabel ? R.id.wLblMail : 0, R.plurals.widget_mail_new);
        bindChip(context, views, palette, msgShow,
                R.id.wChipMsgBg, R.id.wIcoMsg, R.id.wCntMsg,
                showLabel ? R.id.wLblMsg : 0, R.plurals.widget_messages_new);

        palette.apply(views, R.id.wBg, "setColorFilter", palette.bgL, palette.bgD);

        // The refresh button is bound only in layouts that have a status row.
        if (showStatusRow) {
            views.setTextViewText(R.id.wStatus, statusText(context, state));
            palette.apply(views, R.id.wStatus, "setTextColor", palette.onvL, palette.onvD);
            palette.apply(views, R.id.wRefresh, "setColorFilter", palette.onvL, palette.onvD);
            views.setOnClickPendingIntent(R.id.wRefresh, refreshIntent(context));
        }

        // Slots 1 and 2 open the app on the mail or messages table. The background, in slot 3,
        // opens it without a table extra.
        views.setOnClickPendingIntent(R.id.wChipMail, openIntent(context, widgetId * 8 + 1, new int[]{Const.TableId.T_POCZTAHEAD}));
        views.setOnClickPendingIntent(R.id.wChipMsg, openIntent(context, widgetId * 8 + 2, new int[]{Const.TableId.T_WIADOMOSCHEAD_OK}));
        views.setOnClickPendingIntent(android.R.id.background,
                openIntent(context, widgetId * 8 + 3, null));

        manager.updateAppWidget(widgetId, views);
    }

    /**
     * A chip is active only for positive values. Zero or the -1 and -2 markers get the idle
     * drawable and the item tint.
     */
    private static void bindChip(final Context context, final RemoteViews views, final Palette palette,
                                 final int value, final int chipId, final int icoId,
                                 final int countId, final int labelId, final int pluralRes) {
        final boolean active = value > 0;
        views.setTextViewText(countId, countText(value));
        if (labelId != 0) {
            // Negative values pick the plural form for 5, so the label stays grammatical next to a
            // dash.
            views.setTextViewText(labelId, context.getResources().getQuantityString(pluralRes,
                    value < 0 ? 5 : value));
        }
        // The drawable and the tint pair are switched together on active.
        views.setImageViewResource(chipId, active ? R.drawable.widget_chip_active : R.drawable.widget_chip_idle);
        if (active) {
            palette.apply(views, chipId, "setColorFilter", palette.contL, palette.contD);
        } else {
            palette.apply(views, chipId, "setColorFilter", palette.itemL, palette.itemD);
        }
        palette.apply(views, icoId, "setColorFilter", palette.onContL, palette.onContD);
        palette.apply(views, countId, "setTextColor", palette.onContL, palette.onContD);
        if (labelId != 0) {
            palette.apply(views, labelId, "setTextColor", palette.onContL, palette.onContD);
        }
    }

    /**
     * Layout codes returned by chooseLayout and mapped to layout resources in updateInbox.
     */
    private static final int LAYOUT_WIDE = 0;
    private static final int LAYOUT_COMPACT = 1;
    private static final int LAYOUT_TALL = 2;

    /**
     * Below 220 dp of width, a maximum height of 120 dp or more gives tall and less gives compact.
     * A width of 220 dp or more, or an unknown width of 0, gives wide. For example, 180×140 is
     * tall, 180×100 is compact and 300×100 is wide.
     */
    private static int chooseLayout(final AppWidgetManager manager, final int widgetId) {
        final Bundle options = manager.getAppWidgetOptions(widgetId);
        final int minWidth = options == null ? 0
                : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
        final int maxHeight = options == null ? 0
                : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
        if (minWidth > 0) {
            if (minWidth < 220 && maxHeight >= 120) {
                return LAYOUT_TALL;
            }
            if (minWidth < 220) {
                return LAYOUT_COMPACT;
            }
        }
        return LAYOUT_WIDE;
    }

    static void updateCounter(final Context context, final AppWidgetManager manager, final int widgetId,
                              final int kind, final WidgetState state) {
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_counter);
        final Palette palette = Palette.get(context);

        final int value;
        final int action;
        if (kind == KIND_MAIL) {
            value = state.mails;
            action = Const.TableId.T_POCZTAHEAD;
            views.setImageViewResource(R.id.wIco, R.drawable.ic_w_mail);
            views.setTextViewText(R.id.wLabel, context.getString(R.string.widget_mail_short));
        } else {
            value = state.messages;
            action = Const.TableId.T_WIADOMOSCHEAD_OK;
            views.setImageViewResource(R.id.wIco, R.drawable.ic_w_chat);
            views.setTextViewText(R.id.wLabel, context.getString(R.string.widget_messages_short));
        }
        final boolean loggedOut = state.state == 3;
        // The badge is hidden when logged out or when the value is 0 or less.
        final int show = loggedOut ? -1 : value;
        if (show > 0) {
            views.setViewVisibility(R.id.wBadge, View.VISIBLE);
            views.setTextViewText(R.id.wBadge, countText(show));
        } else {
            views.setViewVisibility(R.id.wBadge, View.GONE);
        }

        // On API 26+ the circle takes the launcher's adaptive icon shape;
        // below that the layout's own shape stays.
        final Bitmap shape = iconShape(context);
        // A null shape leaves the layout's own circle drawable in place.
        if (shape != null) {
            views.setImageViewBitmap(R.id.wCircle, shape);
        }

        palette.apply(views, R.id.wCircle, "setColorFilter", palette.contL, palette.contD);
        palette.apply(views, R.id.wIco, "setColorFilter", palette.onContL, palette.onContD);

        // Slot 4 opens the app on the counter's table.
        views.setOnClickPendingIntent(R.id.wRoot, openIntent(context, widgetId * 8 + 4, new int[]{action}));
        manager.updateAppWidget(widgetId, views);
    }

    /**
     * synchronized, so concurrent renders build the mask only once. Below API 26 there is no
     * adaptive icon mask, and null is returned.
     */
    private static synchronized Bitmap iconShape(final Context context) {
        if (Build.VERSION.SDK_INT < 26) {
            return null;
        }
        if (iconShapeCache == null) {
            try {
                // A 54 dp square in pixels; at density 2.0 it is 108 px.
                final int size = Math.round(54 * context.getResources().getDisplayMetrics().density);
                // Only the mask path of this drawable is used, so its layers just need to be valid
                // drawables.
                final AdaptiveIconDrawable aid =
                        new AdaptiveIconDrawable(new ColorDrawable(0xffffffff), new ColorDrawable(0));
                aid.setBounds(0, 0, size, size);
                // The mask is scaled to the bounds, so setBounds must come first, or the path
                // would not match the bitmap size.
                final Path mask = aid.getIconMask();
                final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(0xffffffff);
                // The shape is filled opaque white, so the later color filter tints it in the
                // palette color.
                new Canvas(bitmap).drawPath(mask, paint);
                iconShapeCache = bitmap;
            } catch (Exception e) {
                return null;
            }
        }
        return iconShapeCache;
    }

    /**
     * Negative values become an en dash, 0 to 99 are shown as is, and anything above 99 is capped:
     * 150 gives "99+" and -2 gives the dash.
     */
    static String countText(final int count) {
        if (count < 0) {
            return String.valueOf('\u2013');
        }
        return count > 99 ? "99+" : String.valueOf(count);
    }

    /**
     * States 1, 2 and 3 map to fixed strings. Any other state shows the last check time, or
     * "never" when time is 0 or below.
     */
    private static String statusText(final Context context, final WidgetState state) {
        switch (state.state) {
            case 1:
                return context.getString(R.string.widget_status_checking);
            case 2:
                return context.getString(R.string.widget_status_offline);
            case 3:
                return context.getString(R.string.widget_status_login);
            default:
                if (state.time <= 0) {
                    return context.getString(R.string.widget_status_never);
                }
                final Calendar checked = Calendar.getInstance();
                final Calendar today = Calendar.getInstance();
                checked.setTimeInMillis(state.time);
                // Compares the year and day of year in the default time zone. A check from
                // yesterday at 23:50 shows "dd.MM", one from today shows "HH:mm".
                final boolean sameDay = today.get(Calendar.YEAR) == checked.get(Calendar.YEAR)
                        && today.get(Calendar.DAY_OF_YEAR) == checked.get(Calendar.DAY_OF_YEAR);
                return Utils.formatDateTime(state.time, sameDay ? "HH:mm" : "dd.MM");
        }
    }

    /**
     * FLAG_IMMUTABLE exists from API 23; on older versions no extra flag is added.
     */
    private static int immutable() {
        return Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    /**
     * Targets the launcher activity by explicit component. FLAG_UPDATE_CURRENT replaces the extras
     * of an existing intent with the same request code, so distinct codes keep different table
     * extras apart. A null tableIds adds no extra.
     */
    private static PendingIntent openIntent(final Context context, final int requestCode, final int[] tableIds) {
        final Intent intent = new Intent("pl.solnelix.gonetdroid.ui.ActivityLauncher");
        intent.setComponent(new ComponentName("pl.solnelix.gonetdroid", "pl.solnelix.gonetdroid.ui.ActivityLauncher"));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (tableIds != null) {
            intent.putExtra("pl.solnelix.gonetdroid.TABLEIDS", tableIds);
        }
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | immutable());
    }

    /**
     * Shows the button and binds a broadcast to WidgetActionReceiver that carries "header", the
     * table and the link action. The data URI holds the request code, so each button's intent
     * stays distinct.
     */
    private static void headerAction(final Context context, final RemoteViews views, final int viewId,
                                     final int iconRes, final int descRes, final int requestCode,
                                     final int table, final String action) {
        views.setViewVisibility(viewId, View.VISIBLE);
        views.setImageViewResource(viewId, iconRes);
        views.setContentDescription(viewId, context.getString(descRes));
        final Intent intent = new Intent(context, WidgetActionReceiver.class);
        intent.putExtra("pl.solnelix.gonetdroid.widget.ACTION", "header");
        intent.putExtra("pl.solnelix.gonetdroid.widget.TABLE", table);
        intent.putExtra("pl.solnelix.gonetdroid.widget.LINK_ACTION", action);
        intent.setData(Uri.parse("gonetwidget://hdr/" + requestCode));
        views.setOnClickPendingIntent(viewId, PendingIntent.getBroadcast(context, requestCode,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | immutable()));
    }

    /**
     * Request code 0 and identical content mean that all widgets share a single PendingIntent.
     */
    private static PendingIntent refreshIntent(final Context context) {
        final Intent intent = new Intent(context, CheckMessagesWidgetProvider.class);
        intent.setAction(ACTION_REFRESH);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | immutable());
    }

    /**
     * Tonal palette of the widgets. On Android 12+ (API 31) the dynamic
     * system tonal colors are applied via RemoteViews.setColorInt; below that,
     * or when the method is unavailable, the layout's own colors stay.
     */
    static final class Palette {
        /**
         * When false, apply does nothing and all color fields stay 0.
         */
        final boolean dynamic;

        /**
         * Each L/D pair holds the light and dark colors passed to setColorInt. A 0 means the
         * system color was not found, and apply skips that view.
         */
        int bgL, bgD, onvL, onvD, onL, onD;
        int contL, contD, onContL, onContD, itemL, itemD;

        private Palette(final boolean dynamic) {
            this.dynamic = dynamic;
        }

        /**
         * Builds a new palette on each call, resolving the system colors by resource name.
         */
        static Palette get(final Context context) {
            // The reflection check guards against RemoteViews lacking setColorInt even on API 31+.
            if (Build.VERSION.SDK_INT < 31 || colorIntMethod() == null) {
                return new Palette(false);
            }
            final Palette palette = new Palette(true);
            final Resources resources = context.getResources();
            palette.bgL = sys(resources, "system_accent2_50");
            palette.bgD = sys(resources, "system_neutral1_900");
            palette.onvL = sys(resources, "system_neutral2_700");
            palette.onvD = sys(resources, "system_neutral2_200");
            palette.onL = sys(resources, "system_neutral1_900");
            palette.onD = sys(resources, "system_neutral1_100");
            palette.contL = sys(resources, "system_accent2_200");
            palette.contD = sys(resources, "system_accent2_700");
            palette.onContL = sys(resources, "system_accent2_900");
            palette.onContD = sys(resources, "system_accent2_100");
            palette.itemL = sys(resources, "system_accent2_100");
            palette.itemD = sys(resources, "system_neutral2_800");
            return palette;
        }

        /**
         * getIdentifier returns 0 for an unknown name, which becomes color 0, treated as missing
         * by apply.
         */
        private static int sys(final Resources resources, final String name) {
            final int id = resources.getIdentifier(name, "color", "android");
            return id == 0 ? 0 : resources.getColor(id);
        }

        /**
         * Cached result of the reflection lookup. The checked flag stops a failed lookup from
         * being repeated on every call.
         */
        private static Method setColorInt;
        private static boolean setColorIntChecked;

        private static synchronized Method colorIntMethod() {
            if (!setColorIntChecked) {
                setColorIntChecked = true;
                try {
                    setColorInt = RemoteViews.class.getMethod("setColorInt",
                            int.class, String.class, int.class, int.class);
                } catch (Exception e) {
                    setColorInt = null;
                }
            }
            return setColorInt;
        }

        void apply(final RemoteViews views, final int viewId, final String method,
                   final int light, final int dark) {
            // If either color is 0, the view keeps its layout color rather than receiving a
            // partial pair.
            if (!dynamic || light == 0 || dark == 0) {
                return;
            }
            try {
                // Reflection errors are swallowed, so a failed tint leaves the view's layout color
                // in place.
                colorIntMethod().invoke(views, viewId, method, light, dark);
            } catch (Exception ignored) {
            }
        }
    }
}
