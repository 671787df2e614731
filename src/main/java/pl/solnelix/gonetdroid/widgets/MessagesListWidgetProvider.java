/*
 * Draws message list widgets from the saved widget state. A periodic update only refreshes stale
 * data, while a resize redraws that instance and always requests a check right away.
 */
package pl.solnelix.gonetdroid.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

import pl.solnelix.gonetdroid.services.ServiceNotification;

public class MessagesListWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetState st = WidgetState.load(context);
        for (int id : appWidgetIds) {
            WidgetRenderer.updateList(context, appWidgetManager, id, WidgetItem.TYPE_MESSAGE, st);
        }
        WidgetRenderer.refreshIfStale(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        WidgetRenderer.updateList(context, appWidgetManager, appWidgetId, WidgetItem.TYPE_MESSAGE,
                WidgetState.load(context));
        ServiceNotification.checkNowForWidgets(context);
    }
}
