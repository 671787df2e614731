/*
 * Drives the inbox home-screen widget: a custom refresh broadcast calls
 * WidgetRenderer.requestRefresh, while system update and resize callbacks load WidgetState and
 * redraw widgets through WidgetRenderer.updateInbox.
 */
package pl.solnelix.gonetdroid.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class CheckMessagesWidgetProvider extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only this custom action is handled here; every other intent goes to super, which
        // dispatches onUpdate and onAppWidgetOptionsChanged.
        if (intent != null && "pl.solnelix.gonetdroid.widgets.REFRESH".equals(intent.getAction())) {
            WidgetRenderer.requestRefresh(context);
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Loaded once and shared by every widget id in this batch.
        WidgetState state = WidgetState.load(context);
        for (int appWidgetId : appWidgetIds) {
            WidgetRenderer.updateInbox(context, appWidgetManager, appWidgetId, state);
        }
        // Runs once, after all widgets are drawn from the stored state.
        WidgetRenderer.refreshIfStale(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Redraws only the resized widget, with no refreshIfStale call.
        WidgetRenderer.updateInbox(context, appWidgetManager, appWidgetId, WidgetState.load(context));
    }
}
