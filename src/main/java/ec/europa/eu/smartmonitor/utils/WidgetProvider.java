/*
 * onUpdate walks the given ids and routes each to updateAppWidget, which other code can also call
 * for a single id; isWidgetActive tells whether any widget of this provider is placed.
 */
package ec.europa.eu.smartmonitor.utils;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

/**
 * The home-screen widget: shows the current Wi-Fi or mobile connection through WidgetHelper.
 */
public class WidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int id : appWidgetIds) {
			updateAppWidget(context, appWidgetManager, id);
		}
	}

	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		new WidgetHelper(context, null).updateWidget(appWidgetManager, appWidgetId);
	}

	public static boolean isWidgetActive(Context context) {
		// True when the manager lists at least one id for this provider class.
		return AppWidgetManager.getInstance(context)
				.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)).length > 0;
	}
}
