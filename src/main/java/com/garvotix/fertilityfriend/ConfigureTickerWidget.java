/*
 * Activity that configures a home-screen widget by collecting an image URL for it, one URL per
 * widget id. onCreate first sets a canceled result, reads the widget id from the launching
 * intent's extras and wires five buttons to onClick. The paste and two prefix buttons only edit
 * the text field. The set button checks the URL and saves it in default shared preferences under
 * "url" plus the widget id, starts a DownloadBitmap task and returns RESULT_OK. The cancel button
 * returns RESULT_CANCELED.
 */
package com.garvotix.fertilityfriend;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URL;

public class ConfigureTickerWidget extends Activity implements View.OnClickListener {

	/**
	 * Stays INVALID_APPWIDGET_ID until read from the intent extras; it keys the saved preference
	 * and is echoed back in every result intent.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	private Button setButton, pasteButton, ffButton, tfButton, cancelButton;

	public void onCreate(Bundle savedInstanceState) {

		Log.i("DEBUG","Configure");

		super.onCreate(savedInstanceState);

		// Set the result to CANCELED.  This will cause the widget host to cancel
		// out of the widget placement if the user presses the back button.
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_CANCELED, resultValue);

		// Find the widget id from the intent. 
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Without extras, no layout is set and the button fields stay null, so the canceled result
		// set above stands.
		if (extras != null) {
			mAppWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID, 
					AppWidgetManager.INVALID_APPWIDGET_ID);

			// Set the view layout resource to use.
			setContentView(R.layout.config_widget);

			// Bind the actions for the buttons.
			setButton = findViewById(R.id.button1);
			setButton.setOnClickListener(this);
			pasteButton = findViewById(R.id.button2);
			pasteButton.setOnClickListener(this);
			ffButton = findViewById(R.id.button3);
			ffButton.setOnClickListener(this);
			tfButton = findViewById(R.id.button4);
			tfButton.setOnClickListener(this);
			cancelButton = findViewById(R.id.button5);
			cancelButton.setOnClickListener(this);
		}

	}

	/**
	 * Dispatches by comparing the clicked view's identity with the five button fields; only the
	 * set and cancel branches finish the activity.
	 */
	public void onClick(View v) {	

		boolean validUrl = true;
		final Context context = getApplicationContext();

		// When the button is clicked, save the string in our prefs and return that they clicked OK.
		if (v == setButton) {
			CharSequence text;

			String titleValue = ((EditText) findViewById(R.id.editText1)).getText().toString();

			URL url = null;
			// The URL constructor throws for text with no known protocol, such as "ticker/123",
			// and any exception here marks the input invalid.
			try {
				url = new URL(titleValue);
			} catch (Exception e) {
				validUrl = false;
				CharSequence tempText = "Invalid URL";
				int duration = Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(context, tempText, duration);
				toast.show();
			}

			if (!validUrl) {
				Toast.makeText(context, "Invalid URL", Toast.LENGTH_SHORT).show();
				return;
			}

			String host = url.getHost().toLowerCase().replace("www.","");
			if(host.endsWith("fertilityfriend.com") ||host.endsWith("tickerfactory.com") ){}
			else {
				text = "This widget is specific to FertilityFriend.com or Tickerfactory Tickers." + host ;
				int duration = Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
				return;
			}

			// The key joins "url" and the id, so widget 42 is stored under "url42".
			SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
			prefs.putString("url" + mAppWidgetId,titleValue);

			// commit() writes synchronously, so the URL is stored before the task starts and the
			// activity finishes.
			prefs.commit();

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

			new DownloadBitmap(context,mAppWidgetId,appWidgetManager).execute("Ticker");
			// Make sure we pass back the original appWidgetId
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			// An OK result carrying the same id tells the host to keep the placed widget.
			setResult(RESULT_OK, resultValue);
			Log.i("DEBUG","End widgetId="+ mAppWidgetId + " url=" + titleValue  );
			finish();
			return;
		}

		if (v == pasteButton) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

			EditText mText = findViewById(R.id.editText1);
			mText.setText(clipboard.getText());

		}
		if (v == ffButton) {
			SharedPreferences shared_prefs = PreferenceManager.getDefaultSharedPreferences(this);	
			// An empty default means no "home_page" value is set; then the typed text is appended
			// to the prefix, otherwise the value is used, e.g. "abc" gives
			// ".../ticker/abc/ttc.png".
			String tick_id = shared_prefs.getString("home_page", "");
			EditText mText = findViewById(R.id.editText1);
			if(tick_id.equals("")){
				mText.setText("https://www.FertilityFriend.com/ticker/" + mText.getText().toString());
			}else mText.setText("https://www.FertilityFriend.com/ticker/" +tick_id+ "/ttc.png");
			// Moves the cursor to the end so the user can keep typing after the inserted prefix.
			mText.setSelection(mText.getText().length());

		}
		if (v == tfButton) {
			EditText mText = findViewById(R.id.editText1);
			mText.setText("https://www.TickerFactory.com/" + mText.getText().toString());
			mText.setSelection(mText.getText().length());

		}
		// When the button is clicked, return that it was canceled.
		if (v == cancelButton) {
			// Make sure we pass back the original appWidgetId
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			// A canceled result makes the host drop the widget placement.
			setResult(RESULT_CANCELED, resultValue);
			Log.i("DEBUG","Cancel End widgetId="+ mAppWidgetId+ " url=" +  "" );
			finish();
			return;
		}
	}
}
