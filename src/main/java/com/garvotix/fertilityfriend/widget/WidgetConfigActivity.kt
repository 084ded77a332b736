/*
 * Runs when a cycle wheel widget is placed or reconfigured. It reads the widget id from the
 * launching intent and pre-checks the stored view type. On confirm it saves "period" or
 * "ovulation" through CycleWheelWidgetProvider, redraws only that widget and returns RESULT_OK
 * with the id. Every earlier exit keeps the CANCELED result.
 */
package com.garvotix.fertilityfriend.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup

import com.garvotix.fertilityfriend.R

/**
 * Configuration screen for a cycle wheel widget.
 * Lets the user choose between the period view and the ovulation view.
 */
class WidgetConfigActivity : Activity() {

    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Default to CANCELED so back-press cancels widget placement
        setResult(RESULT_CANCELED)
        setContentView(R.layout.activity_widget_config)

        // Missing extras or a missing key both fall back to INVALID_APPWIDGET_ID.
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // With no valid id there is nothing to configure, so the screen closes with the CANCELED
        // result already set.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        val radioGroup = findViewById<RadioGroup>(R.id.radio_view_type)
        val btnConfirm = findViewById<Button>(R.id.btn_confirm)

        // Pre-select based on existing config (if re-configuring)
        val currentType = CycleWheelWidgetProvider.getViewType(this, appWidgetId)
        // Any stored value other than "ovulation", including none, selects the period view.
        if (currentType == "ovulation") {
            findViewById<RadioButton>(R.id.radio_ovulation).isChecked = true
        } else {
            findViewById<RadioButton>(R.id.radio_period).isChecked = true
        }

        btnConfirm.setOnClickListener {
            // Any selection other than the ovulation button is saved as "period".
            val viewType = if (radioGroup.checkedRadioButtonId == R.id.radio_ovulation) {
                "ovulation"
            } else {
                "period"
            }

            // Save the config
            CycleWheelWidgetProvider.setViewType(this, appWidgetId, viewType)

            // Trigger an immediate widget update
            val appWidgetManager = AppWidgetManager.getInstance(this)
            // A fresh provider instance is called directly rather than through a broadcast, and it
            // updates just this one id.
            val provider = CycleWheelWidgetProvider()
            provider.onUpdate(this, appWidgetManager, intArrayOf(appWidgetId))

            // Return success
            val resultValue = Intent().apply {
                // The widget host reads this id from the result to confirm which widget was
                // configured.
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            setResult(RESULT_OK, resultValue)
            finish()
        }
    }
}
