package com.zendeza.android.batterysaver;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The battery widget. BatteryWidgetService draws it; this provider starts that service and, when
 * the last widget is removed, stops it and clears its "BatteryWidgetService" flag.
 */
public class widgetBattery extends AppWidgetProvider {

	@Override
	public void onEnabled(Context context) {
		context.startService(new Intent(context, BatteryWidgetService.class));
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, BatteryWidgetService.class));
	}

	@Override
	public void onDisabled(Context context) {
		context.stopService(new Intent(context, BatteryWidgetService.class));
		context.getSharedPreferences("TaskManager", Context.MODE_PRIVATE).edit()
				.putBoolean("BatteryWidgetService", false).commit();
	}
}
