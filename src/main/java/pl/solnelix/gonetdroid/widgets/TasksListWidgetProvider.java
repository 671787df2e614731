/*
 * Draws task list widgets from the saved widget state. On update, a check is requested at once
 * when no task data is loaded and the state is not 1; otherwise only stale data is refreshed. A
 * resize redraws the instance and always requests a check.
 */
package pl.solnelix.gonetdroid.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

import pl.solnelix.gonetdroid.services.ServiceNotification;

public class TasksListWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The state is loaded once and shared by all instances, so each one draws the same data.
        WidgetState st = WidgetState.load(context);
        for (int id : appWidgetIds) {
            WidgetRenderer.updateList(context, appWidgetManager, id, WidgetItem.TYPE_TASK, st);
        }
        // No task data yet: request a check right away instead of waiting for staleness.
        if (st.tasks == -1 && st.state != 1) {
            ServiceNotification.checkNowForWidgets(context);
        } else {
            WidgetRenderer.refreshIfStale(context);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        WidgetRenderer.updateList(context, appWidgetManager, appWidgetId, WidgetItem.TYPE_TASK,
                WidgetState.load(context));
        ServiceNotification.checkNowForWidgets(context);
    }
}
