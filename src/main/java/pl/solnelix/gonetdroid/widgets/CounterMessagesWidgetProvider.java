/*
 * Draws counter widgets of kind 2 for each listed instance from a single loaded widget state, then
 * lets the renderer refresh stale data.
 */
package pl.solnelix.gonetdroid.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class CounterMessagesWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetState st = WidgetState.load(context);
        for (int id : appWidgetIds) {
            WidgetRenderer.updateCounter(context, appWidgetManager, id, 2, st);
        }
        WidgetRenderer.refreshIfStale(context);
    }
}
