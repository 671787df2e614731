/*
 * Draws every calendar list widget from one loaded widget state and then decides whether to
 * request a data check at once or only refresh stale data. A resize redraws just that instance
 * from a freshly loaded state.
 */
package pl.solnelix.gonetdroid.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

import pl.solnelix.gonetdroid.services.ServiceNotification;

public class CalendarWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetState st = WidgetState.load(context);
        for (int id : appWidgetIds) {
            WidgetRenderer.updateList(context, appWidgetManager, id, WidgetItem.TYPE_CALENDAR, st);
        }
        // When there are no calendar items and the state is not 1, a check is requested at once;
        // otherwise refreshIfStale decides.
        if (st.items(WidgetItem.TYPE_CALENDAR).isEmpty() && st.state != 1) {
            ServiceNotification.checkNowForWidgets(context);
        } else {
            WidgetRenderer.refreshIfStale(context);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        WidgetRenderer.updateList(context, appWidgetManager, appWidgetId, WidgetItem.TYPE_CALENDAR,
                WidgetState.load(context));
    }
}
