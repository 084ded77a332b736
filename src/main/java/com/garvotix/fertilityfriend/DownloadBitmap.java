/*
 * Fetches one widget's stored image off the main thread and shows it in that widget.
 * doInBackground reads the URL saved for the widget id in the default shared preferences, then
 * opens and decodes it. onPostExecute runs on the main thread and sends the bitmap to
 * AppWidgetManager. A missing URL, a failed download or a stream that does not decode all yield
 * null, and the widget then keeps whatever it showed before.
 */
package com.garvotix.fertilityfriend;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the ticker image stored for one widget id off the main thread, then shows it in that
 * widget. The argument of execute is the log tag.
 */
public class DownloadBitmap extends AsyncTask<String, Void, Bitmap> {

	private final Context context;
	private final int appWidgetId;
	private final AppWidgetManager appWidgetManager;

	public DownloadBitmap(Context context, int appWidgetId, AppWidgetManager appWidgetManager) {
		this.context = context;
		this.appWidgetId = appWidgetId;
		this.appWidgetManager = appWidgetManager;
	}

	@Override
	protected Bitmap doInBackground(String... tag) {
		// There is one key per widget, so widget id 7 reads "url7"; if the key is absent, there is
		// nothing to fetch.
		String url = PreferenceManager.getDefaultSharedPreferences(context).getString("url" + appWidgetId, null);
		if (url == null) return null;
		try (InputStream in = new URL(url).openStream()) {
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			Log.e(tag[0], "Download failed widgetId=" + appWidgetId + " url=" + url, e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap == null) return;
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_ticker);
		views.setImageViewBitmap(R.id.ticker_image, bitmap);
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}
}
