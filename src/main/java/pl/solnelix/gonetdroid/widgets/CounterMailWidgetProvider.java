/*
 * Draws counter widgets of kind 1 for each listed instance from one loaded widget state, then lets
 * the renderer refresh the data if it is stale.
 */
package pl.solnelix.gonetdroid.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class CounterMailWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetState st = WidgetState.load(context);
        for (int id : appWidgetIds) {
            WidgetRenderer.updateCounter(context, appWidgetManager, id, 1, st);
        }
        WidgetRenderer.refreshIfStale(context);
    }
}
