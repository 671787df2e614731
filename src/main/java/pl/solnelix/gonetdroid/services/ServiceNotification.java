package pl.solnelix.gonetdroid.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.receivers.MessageDueReceiver;
import pl.solnelix.gonetdroid.requests.RequestCheckMessageCount;
import pl.solnelix.gonetdroid.widgets.CalendarWidgetProvider;
import pl.solnelix.gonetdroid.widgets.TasksListWidgetProvider;
import pl.solnelix.gonetdroid.widgets.WidgetItem;
import pl.solnelix.gonetdroid.widgets.WidgetPrefs;
import pl.solnelix.gonetdroid.widgets.WidgetRenderer;
import pl.solnelix.gonetdroid.widgets.WidgetState;

public class ServiceNotification extends JobService {
    private static final int JOB_ID_PERIODIC = 1001;
    private static final int JOB_ID_NOW = 1002;
    private static final int JOB_ID_WIDGET = 1003;
    private static final int JOB_ID_WIDGET_SOON = 1004;
    private static final int JOB_ID_WIDGET_READ = 20000;
    private static final String EXTRA_WIDGET = "widget";
    private static final String EXTRA_READ = "read";
    private static final String EXTRA_POSTPONE = "postpone";
    private static final String EXTRA_POSTPONE_MIN = "postponeMin";
    private static final String EXTRA_DELETE_MB = "deleteMb";
    private static final String EXTRA_DELETE_UIDL = "deleteUidl";
    private static final String EXTRA_DELETE_NR = "deleteNr";
    private static final String EXTRA_DELETE_SUBJECT = "deleteSubject";
    private static final String EXTRA_READ_MB = "readMb";
    private static final String EXTRA_READ_UIDL = "readUidl";
    private static final String EXTRA_READ_SUBJECT = "readSubject";
    private static final String EXTRA_READ_SEEN = "readSeen";
    private static final String EXTRA_ROUTINE = "routine";
    private static final String EXTRA_AFTER_ACTION = "afterAction";
    private static final String EXTRA_ACTION_KEY = "actionKey";
    private static final String EXTRA_ACTION_TYPE = "actionType";
    private static final String CHANNEL_NAME = "GoNet CRM - powiadomienia";
    private static final String CHANNEL_DESC = "";
    private static final String CHANNEL_ID = "SolneLix2";
    private static final String P_NOTIFY_KEYS = "notif_last_keys";
    private static final String P_NOTIFY_TOTAL = "notif_last_total";
    private static final int NOTIFY_ITEMS = 5;
    private static final long ROUTINE_SKIP_MS = 60L * 1000L;
    private static final int ROUTINE_FRESH_MIN = 5;
    private static final long WIDGET_ACTION_REFRESH_MS = 2000L;
    private static final String[] OLD_CHANNEL_IDS = {"SolneLix", "SolneLix3"};
    private static long lastCheckStart = 0L;
    private static volatile boolean notificationVisible = false;

    @Override
    public boolean onStartJob(final JobParameters params) {
        return startCheck(params);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    public static void schedule(Context context, int interval) {
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        ComponentName component = new ComponentName(context, ServiceNotification.class);
        long newInterval = interval * 60L * 1000L;
        JobInfo pending = findPendingJob(js, JOB_ID_PERIODIC);
        if (pending == null || pending.getIntervalMillis() != newInterval) {
            js.schedule(new JobInfo.Builder(JOB_ID_PERIODIC, component)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setPeriodic(newInterval)
                    .build());
        }
        js.schedule(new JobInfo.Builder(JOB_ID_NOW, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(10 * 1000L)
                .build());
    }

    public static void checkNowForWidgets(Context context) {
        scheduleWidgetJob(context, JOB_ID_WIDGET, new PersistableBundle(), 0);
    }

    public static void checkIfNotFresh(Context context) {
        PersistableBundle routine = new PersistableBundle();
        routine.putInt(EXTRA_ROUTINE, 1);
        scheduleWidgetJob(context, JOB_ID_WIDGET, routine, 0);
    }

    public static void checkSoonForWidgets(Context context) {
        refreshAfterWidgetAction(context, WIDGET_ACTION_REFRESH_MS);
    }

    // Po zmianie zawartosci listy: odswiezenie, gdy sa widgety albo wlaczone sprawdzanie.
    public static void checkSoonAfterChange(Context context) {
        boolean follow = WidgetRenderer.hasWidgets(context)
                || !"0".equals(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_notification_check2", "0"));
        if (follow) checkSoonForWidgets(context);
    }

    public static void scheduleNextMessage(Context context, long nextTime) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent intent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, MessageDueReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean liveMode = "2".equals(pref.getString("pref_notification_check2", "0"))
                || WidgetRenderer.hasWidgets(context);
        if (nextTime > 0 && liveMode) {
            // nie wczesniej niz minute od teraz
            long earliest = System.currentTimeMillis() + 60L * 1000L;
            long trigger = Math.max(nextTime + 5L * 1000L, earliest);
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, intent);
        } else {
            am.cancel(intent);
        }
    }

    // Wywolane przez alarm na odlozona wiadomosc (MessageDueReceiver).
    public static void checkForDueMessage(Context context) {
        if (Utils.checkNetwork(context) == null) {
            checkSoonForWidgets(context);
            return;
        }
        PersistableBundle bundle = new PersistableBundle();
        scheduleWidgetJob(context, JOB_ID_WIDGET, bundle, 0);
    }

    // Odswiezenie listy w widgetach z opoznieniem (co najmniej 300 ms).
    private static void refreshAfterWidgetAction(Context context, long latencyMs) {
        PersistableBundle bundle = new PersistableBundle();
        bundle.putInt(EXTRA_AFTER_ACTION, 1);
        scheduleWidgetJob(context, JOB_ID_WIDGET_SOON, bundle, Math.max(latencyMs, 300L));
    }

    private static void scheduleWidgetAction(Context context, WidgetItem item,
                                             PersistableBundle bundle, String cls) {
        bundle.putString(EXTRA_ACTION_KEY, item.key());
        bundle.putInt(EXTRA_ACTION_TYPE, item.type);
        // jobId akcji z hasha klucza+rodzaju: ta sama akcja na tym samym wpisie zastepuje
        // istniejacy job, rozne akcje dostaja osobne joby.
        int rndId = ((item.key() + cls).hashCode() & 0x7FFFFFFF) % 10000;
        scheduleWidgetJob(context, JOB_ID_WIDGET_READ + rndId, bundle, 0);
        refreshAfterWidgetAction(context, WIDGET_ACTION_REFRESH_MS);
    }

    public static void widgetItemAction(Context context, WidgetItem item,
                                        boolean postpone, int postponeMinutes, boolean seenOnly) {
        PersistableBundle bundle = new PersistableBundle();
        if (item.type == 12) {
            bundle.putInt(EXTRA_READ_MB, item.mailboxId);
            bundle.putString(EXTRA_READ_UIDL, item.uidl);
            bundle.putString(EXTRA_READ_SUBJECT, item.subject);
            bundle.putInt(EXTRA_READ_SEEN, seenOnly ? 1 : 0);
        } else if (postpone) {
            bundle.putInt(EXTRA_POSTPONE, item.id);
            bundle.putInt(EXTRA_POSTPONE_MIN, postponeMinutes);
        } else {
            bundle.putInt(EXTRA_READ, item.id);
        }
        scheduleWidgetAction(context, item, bundle, postpone ? "p" : "r");
    }

    public static void widgetDeleteMail(Context context, WidgetItem item) {
        PersistableBundle bundle = new PersistableBundle();
        bundle.putInt(EXTRA_DELETE_MB, item.mailboxId);
        bundle.putString(EXTRA_DELETE_UIDL, item.uidl);
        bundle.putInt(EXTRA_DELETE_NR, item.number);
        bundle.putString(EXTRA_DELETE_SUBJECT, item.subject);
        scheduleWidgetAction(context, item, bundle, "d");
    }

    private static void scheduleWidgetJob(Context context, int jobId, PersistableBundle bundle,
                                          long delayMs) {
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        bundle.putInt(EXTRA_WIDGET, 1);
        JobInfo.Builder builder = new JobInfo.Builder(jobId,
                new ComponentName(context, ServiceNotification.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(bundle);
        if (delayMs > 0) {
            // opoznienie z gorna granica 2 s po nim
            builder.setMinimumLatency(delayMs);
            builder.setOverrideDeadline(delayMs + 2000L);
        }
        js.schedule(builder.build());
    }

    public static void cancelSchedule(Context context) {
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js != null) {
            js.cancel(JOB_ID_PERIODIC);
            js.cancel(JOB_ID_NOW);
        }
        scheduleNextMessage(context, 0);
    }

    private static boolean isSleepTime(SharedPreferences pref) {
        String time = Utils.formatDateTime(new Date(), "HH:mm");
        String sleepFrom = pref.getString("pref_notification_sleep_from", "16:00");
        String sleepTo = pref.getString("pref_notification_sleep_to", "08:00");
        boolean afterSleep = false, beforeSleep = false;
        if (sleepFrom.equals(sleepTo)) return false;
        if (time.compareTo(sleepFrom) >= 0) afterSleep = true;
        if (time.compareTo(sleepTo) < 0) beforeSleep = true;
        if (sleepFrom.compareTo(sleepTo) < 0) return afterSleep && beforeSleep;
        return afterSleep || beforeSleep;
    }

    private static JobInfo findPendingJob(JobScheduler js, int jobId) {
        for (JobInfo job : js.getAllPendingJobs())
            if (job.getId() == jobId) return job;
        return null;
    }

    @SuppressLint("NewApi")
    public static boolean createChannel(Context context) {
        if (Build.VERSION.SDK_INT < 26) return true;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String id : OLD_CHANNEL_IDS)
            if (nm.getNotificationChannel(id) != null) nm.deleteNotificationChannel(id);
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return true;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(CHANNEL_DESC);
        channel.enableVibration(true);
        channel.setLightColor(Color.BLUE);
        channel.enableLights(true);
        nm.createNotificationChannel(channel);
        return false;
    }

    @SuppressLint("NewApi")
    public static boolean isBlocked(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 24 && !nm.areNotificationsEnabled()) return true;
        if (Build.VERSION.SDK_INT < 26) return false;
        NotificationChannel channel = nm.getNotificationChannel(CHANNEL_ID);
        return channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
    }

    public static Intent getSettingsIntent(Context context) {
        return Build.VERSION.SDK_INT >= 26
                ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
    }

    private boolean startCheck(final JobParameters params) {
        boolean widgetJob = params != null && params.getExtras() != null
                && params.getExtras().getInt(EXTRA_WIDGET, 0) == 1;
        String actionKey = widgetJob ? params.getExtras().getString(EXTRA_ACTION_KEY) : null;
        int actionType = widgetJob ? params.getExtras().getInt(EXTRA_ACTION_TYPE, 0) : 0;
        try {
            // odswiezenie po akcji czeka, az zakoncza sie wszystkie oczekujace akcje
            if (widgetJob && params.getExtras().getInt(EXTRA_AFTER_ACTION, 0) == 1
                    && WidgetState.hasPendingActions(getBaseContext())) return false;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            String notifySet = pref.getString("pref_notification_check2", "0");
            boolean sleep = isSleepTime(pref);
            boolean notify = actionKey == null && !sleep && (!widgetJob
                    ? true : Utils.getApp() != null ? !"0".equals(notifySet) : "2".equals(notifySet));
            if (!widgetJob && sleep) return false;
            if (Utils.getApp() == null && !widgetJob && !"2".equals(pref.getString("pref_notification_check2", "0")))
                return false;
            // bez lacznosci przerywamy od razu, widget dostaje stan "offline"
            if (Utils.checkNetwork(getBaseContext()) != null) {
                actionAborted(actionKey, actionType);
                widgetsState(2);
                return false;
            }
            // zwykle sprawdzenie pomijane, gdy poprzednie bylo niedawno albo stan jest swiezy
            boolean routine = !widgetJob || params.getExtras().getInt(EXTRA_ROUTINE, 0) == 1;
            long now = System.currentTimeMillis();
            if (routine && (now - lastCheckStart < ROUTINE_SKIP_MS
                    || !WidgetState.load(getBaseContext()).isOlderThan(ROUTINE_FRESH_MIN)))
                return false;
            lastCheckStart = now;
            RequestCheckMessageCount request = RequestCheckMessageCount.getNewRequest(getBaseContext());
            if (!request.isComplete()) {
                actionAborted(actionKey, actionType);
                widgetsState(3);
                return false;
            }
            int items = WidgetRenderer.wantedListItems(getBaseContext());
            if (actionKey == null) {
                if (WidgetRenderer.hasListWidgets(getBaseContext())) request.setItems(items);
                else if (notify && !WidgetPrefs.discreet(getBaseContext())) request.setItems(NOTIFY_ITEMS);
            }
            if (actionKey == null && WidgetRenderer.hasProvider(getBaseContext(), TasksListWidgetProvider.class))
                request.setTasks(items);
            if (actionKey == null && WidgetRenderer.hasProvider(getBaseContext(), CalendarWidgetProvider.class))
                request.setCalendarDays(WidgetPrefs.calendarDays(getBaseContext()));
            request.setMailboxes(true, WidgetPrefs.mailboxesOff(getBaseContext()));
            if (widgetJob) {
                PersistableBundle extras = params.getExtras();
                request.setReadId(extras.getInt(EXTRA_READ, 0));
                request.setReadMail(extras.getInt(EXTRA_READ_MB, 0),
                        extras.getString(EXTRA_READ_UIDL), extras.getString(EXTRA_READ_SUBJECT),
                        extras.getInt(EXTRA_READ_SEEN, 0) == 1);
                request.setPostpone(extras.getInt(EXTRA_POSTPONE, 0), extras.getInt(EXTRA_POSTPONE_MIN, 60));
                request.setDeleteMail(extras.getInt(EXTRA_DELETE_MB, 0), extras.getString(EXTRA_DELETE_UIDL),
                        extras.getInt(EXTRA_DELETE_NR, -1), extras.getString(EXTRA_DELETE_SUBJECT));
            }
            new NotificationTask(params, notify, actionKey, actionType).execute(getBaseContext(), request);
            return true;
        } catch (Exception e) {
            actionAborted(actionKey, actionType);
            widgetsState(2);
            return false;
        }
    }

    private void actionAborted(String actionKey, int type) {
        if (actionKey != null) {
            WidgetState.actionFinished(getBaseContext(), actionKey, type, false);
            afterWidgetAction(getBaseContext());
        }
    }

    private void widgetsState(final int status) {
        if (WidgetRenderer.hasWidgets(getBaseContext())) {
            WidgetState.saveState(getBaseContext(), status);
            WidgetRenderer.updateAll(getBaseContext());
        }
    }

    // Po ostatniej zakonczonej akcji odswiezenie listy ok. 2 s po niej.
    private static void afterWidgetAction(Context context) {
        if (WidgetState.hasPendingActions(context)) return;
        long sendIn = WidgetState.lastActionTime(context) + WIDGET_ACTION_REFRESH_MS
                - System.currentTimeMillis();
        refreshAfterWidgetAction(context, sendIn);
    }

    @SuppressLint("NewApi")
    private static boolean isNotificationShowing(NotificationManager nm) {
        // API >= 23: lista aktywnych powiadomien; starsze lub blad - zapamietana flaga.
        if (Build.VERSION.SDK_INT < 23) return getNotificationVisible();
        try {
            for (StatusBarNotification sbn : nm.getActiveNotifications())
                if (sbn.getId() == 1) return true;
            return false;
        } catch (Exception e) { return getNotificationVisible(); }
    }

    @SuppressLint("NewApi")
    private static boolean richNotification(Context context, Notification.Builder builder,
                                            String title, String text,
                                            List<WidgetItem> items, int total) {
        boolean discreet = WidgetPrefs.discreet(context);
        if (Build.VERSION.SDK_INT >= 21) {
            builder.setVisibility(Notification.VISIBILITY_PRIVATE);
            builder.setCategory(Notification.CATEGORY_EMAIL);
            // wersja publiczna (ekran blokady) pokazuje tylko liczniki, bez listy
            Notification.Builder pub = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
            pub.setSmallIcon(R.drawable.ico864)
                    .setContentTitle(title)
                    .setContentText(text);
            builder.setPublicVersion(pub.build());
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // alarm tylko na swieze rzeczy - to, czego jeszcze nie bylo w powiadomieniu
        String prevKeys = pref.getString(P_NOTIFY_KEYS, "");
        String keys = "|";
        boolean fresh = items.isEmpty() ? total > pref.getInt(P_NOTIFY_TOTAL, 0) : false;
        for (WidgetItem item : items) {
            String key = item.key();
            keys += key + "|";
            if (!prevKeys.contains("|" + key + "|")) fresh = true;
        }
        pref.edit().putString(P_NOTIFY_KEYS, keys).putInt(P_NOTIFY_TOTAL, total).commit();
        if (!fresh) builder.setOnlyAlertOnce(true);
        if (discreet || items.isEmpty()) return fresh;
        if (items.size() == 1) {
            WidgetItem it = items.get(0);
            String body = Utils.isEmpty(it.preview) ? "" : "\n" + it.preview;
            builder.setContentText(notifyLine(context, it));
            builder.setStyle(new Notification.BigTextStyle()
                    .setBigContentTitle(title)
                    .bigText(TextUtils.concat(notifyLine(context, it), body)));
        } else {
            Notification.InboxStyle style = new Notification.InboxStyle().setBigContentTitle(title);
            for (int i = 0; i < items.size() && i < NOTIFY_ITEMS; i++)
                style.addLine(notifyLine(context, items.get(i)));
            if (items.size() > NOTIFY_ITEMS) style.setSummaryText("+" + (items.size() - NOTIFY_ITEMS));
            builder.setContentText(notifyLine(context, items.get(0)));
            builder.setStyle(style);
        }
        return fresh;
    }

    private static CharSequence notifyLine(Context context, WidgetItem item) {
        String from = Utils.isEmpty(item.from) ? context.getString(R.string.widget_sender_system) : item.from;
        String subject = Utils.isEmpty(item.subject) ? context.getString(R.string.widget_no_subject) : item.subject;
        String icon = item.type == 12
                ? new String(Character.toChars(0x2709)) + '\ufe0f' + " "
                : item.type == 11 ? new String(Character.toChars(0x1F4AC)) + " " : "";
        SpannableString text = new SpannableString(icon + from + "  " + subject);
        text.setSpan(new StyleSpan(Typeface.BOLD), icon.length(), icon.length() + from.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    private static void setNotificationVisible(boolean visible) {
        notificationVisible = visible;
    }

    private static boolean getNotificationVisible() {
        return notificationVisible;
    }

    public static void cancelNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
        setNotificationVisible(false);
    }

    private class NotificationTask extends AsyncTask<Object, Void, ArrayList<Integer>> {
        private Context context;
        private final JobParameters params;
        private final boolean notify;
        private final String actionKey;
        private final int actionType;
        private ArrayList<WidgetItem> notifyItems = new ArrayList<>();

        NotificationTask(JobParameters params, boolean notify, String actionKey, int actionType) {
            this.params = params;
            this.notify = notify;
            this.actionKey = actionKey;
            this.actionType = actionType;
        }

        @Override
        protected ArrayList<Integer> doInBackground(Object... params) {
            context = (Context) params[0];
            RequestCheckMessageCount request = (RequestCheckMessageCount) params[1];
            long started = System.currentTimeMillis();
            MessageCountChecker.Result result = MessageCountChecker.check(context, request);
            // nieudane kasowanie - komunikat Toast na watku glownym
            boolean deleteFailed = request.hasDeleteMail()
                    && (result == null || !result.deleted);
            if (deleteFailed) {
                final Context appContext = context.getApplicationContext();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(appContext, R.string.widget_delete_failed, Toast.LENGTH_LONG).show();
                    }
                });
            }
            if (actionKey != null) {
                WidgetState.actionFinished(context, actionKey, actionType,
                        result != null && !deleteFailed);
                if (result != null) scheduleNextMessage(context, result.nextMessage);
                else if (MessageCountChecker.isLoginError())
                    WidgetState.saveState(context, 3);
                afterWidgetAction(context);
                return null;
            }
            if (result != null) {
                WidgetState.saveResult(context, result, started);
                scheduleNextMessage(context, result.nextMessage);
                if (request.getItemsCount() > 0 && !result.itemsSupported)
                    WidgetState.saveItemsUnsupported(context);
            } else {
                WidgetState.saveState(context, MessageCountChecker.isLoginError() ? 3 : 2);
            }
            if (result != null) {
                // do powiadomienia tylko wiadomosci i maile
                for (WidgetItem it : result.items)
                    if (it.type == 11 || it.type == 12)
                        notifyItems.add(it);
                ArrayList<Integer> values = new ArrayList<Integer>(3);
                values.add(result.messagesOrZero());
                values.add(result.mailsOrZero());
                values.add(result.serverIndex);
                return values;
            }
            return null;
        }

        @Override
        @SuppressLint("InlinedApi")
        protected void onPostExecute(ArrayList<Integer> result) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            WidgetRenderer.updateAll(context);
            if (!notify) {
                ServiceNotification.this.jobFinished(params, false);
                return;
            }
            if (result != null && result.size() == 3 && result.get(0) + result.get(1) > 0) {
                NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                String ticker = Utils.info(result.get(0), result.get(1), false);
                String message = Utils.info(result.get(0), result.get(1), true);
                Intent notifyIntent = new Intent("pl.solnelix.gonetdroid.ui.ActivityLauncher");
                int[] which = result.get(0) > 0 && result.get(1) > 0 ? new int[]{Const.TableId.T_WIADOMOSCHEAD_OK, Const.TableId.T_POCZTAHEAD} : result.get(0) > 0 ? new int[]{Const.TableId.T_WIADOMOSCHEAD_OK} : new int[]{Const.TableId.T_POCZTAHEAD};
                notifyIntent.putExtra("pl.solnelix.gonetdroid.TABLEIDS", which);
                notifyIntent.setComponent(new ComponentName("pl.solnelix.gonetdroid", "pl.solnelix.gonetdroid.ui.ActivityLauncher"));
                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                Notification.Builder builder;
                if (Build.VERSION.SDK_INT >= 26) {
                    createChannel(context);
                    builder = new Notification.Builder(ServiceNotification.this, CHANNEL_ID);
                } else builder = new Notification.Builder(ServiceNotification.this);
                builder.setAutoCancel(true);
                if (Build.VERSION.SDK_INT < 26 && !getNotificationVisible()) {
                    int flags = 0;
                    if (pref.getBoolean("pref_notification_vibrate", true))
                        flags |= Notification.DEFAULT_VIBRATE;
                    if (pref.getBoolean("pref_notification_lights", true))
                        flags |= Notification.DEFAULT_LIGHTS;
                    builder.setDefaults(flags);
                    if (!Utils.isEmpty(pref.getString("pref_notification_sound", "")))
                        builder.setSound(Uri.parse(pref.getString("pref_notification_sound", "")));
                }
                builder.setContentIntent(pendingIntent);
                builder.setTicker(ticker);
                builder.setContentTitle(ticker);
                builder.setContentText(message);
                builder.setSmallIcon(R.drawable.ico864);
                builder.setOngoing(false);
                boolean fresh = richNotification(context, builder, ticker, message, notifyItems,
                        result.get(0) + result.get(1));
                // bez nowosci aktualizujemy tylko juz widoczne powiadomienie
                if (fresh || isNotificationShowing(notifyManager)) {
                    Notification notification = builder.build();
                    notifyManager.notify(1, notification);
                    setNotificationVisible(true);
                }
            } else if (result != null && result.size() == 3 && result.get(0) + result.get(1) == 0) {
                // nic nieprzeczytanego - usuniecie powiadomienia
                cancelNotification(context);
                pref.edit().remove(P_NOTIFY_KEYS).putInt(P_NOTIFY_TOTAL, 0).commit();
            }
            if (result != null && result.size() == 3) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("pref_server_last_notification", result.get(2));
                editor.commit();
            }
            ServiceNotification.this.jobFinished(params, false);
        }
    }
}
