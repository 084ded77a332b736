package com.garvotix.fertilityfriend;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/** The ticker widget: each update shows the image stored for each placed id again. */
public class TickerWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			new DownloadBitmap(context, appWidgetId, appWidgetManager).execute("Ticker");
		}
	}
}
