package com.zendeza.android.anniversarytimer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Home-screen widget showing the chosen anniversary. AnniversaryService draws it; the widget
 * starts that service while at least one widget is placed and stops it when the last is removed.
 */
public class AnniversaryWidget extends AppWidgetProvider {

	@Override
	public void onEnabled(Context context) {
		context.startService(new Intent(context, AnniversaryService.class));
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, AnniversaryService.class));
	}

	@Override
	public void onDisabled(Context context) {
		context.stopService(new Intent(context, AnniversaryService.class));
		// AnniversaryService sets this flag when it starts; with no widget left it must not be
		// restarted and the list must ask for a widget again.
		context.getSharedPreferences("TaskManager", Context.MODE_PRIVATE).edit()
				.putBoolean("AnniversaryService", false).commit();
	}
}
