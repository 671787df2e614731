/*
 * Builds the widget's view from the widget_lock layout, makes its wLock view open LockAuthActivity
 * when tapped, and applies those same views to every widget id that onUpdate receives.
 */
package pl.solnelix.gonetdroid.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import pl.solnelix.gonetdroid.R;

/**
 * Lock-screen login widget: its one button starts LockAuthActivity, which scans a login QR code.
 */
public class LockWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_lock);
        // Request code 0 and FLAG_UPDATE_CURRENT mean all widgets share one PendingIntent, and
        // Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE.
        views.setOnClickPendingIntent(R.id.wLock, PendingIntent.getActivity(context, 0,
                new Intent(context, LockAuthActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
