/*
 * Draws the home-screen cycle wheel for each placed widget from a JSON snapshot stored under
 * widgetData in a shared preferences file, which MidnightSwapWorker also rewrites. Refreshes enter
 * through onUpdate or updateAllWidgets and reach updateWidget, which loads the snapshot and the
 * widget's view type. It then picks exactly one render state, and that state sets the wheel bitmap
 * and the tap action on the same small layout. The view type is stored per widget id in the same
 * preferences file. Adding the first widget schedules the background workers and removing the last
 * one cancels them.
 */
package com.garvotix.fertilityfriend.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import com.google.gson.Gson
import com.garvotix.fertilityfriend.MainActivity
import com.garvotix.fertilityfriend.R

/**
 * Android Home Screen Widget provider for the cycle wheel.
 *
 * Data is read from the shared "widgetData" SharedPreferences key.
 */
class CycleWheelWidgetProvider : AppWidgetProvider() {

    /**
     * Everything lives in the companion so MidnightSwapWorker can call updateAllWidgets without a
     * provider instance.
     */
    companion object {
        /**
         * The same file name is used by MidnightSwapWorker, so both read and write one widgetData
         * value.
         */
        private const val PREFS_NAME = "group.com.garvotix.fertilityfriend"
        private const val WIDGET_DATA_KEY = "widgetData"
        /**
         * Per-widget keys append the widget id, so widget 42 stores "widget_view_type_42" and
         * "widget_view_override_42".
         */
        private const val VIEW_TYPE_KEY_PREFIX = "widget_view_type_"
        private const val VIEW_OVERRIDE_KEY_PREFIX = "widget_view_override_"

        /** Refresh all widget instances. */
        fun updateAllWidgets(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, CycleWheelWidgetProvider::class.java)
            // When no widget is placed this array is empty and nothing is redrawn.
            val widgetIds = appWidgetManager.getAppWidgetIds(componentName)
            widgetIds.forEach { widgetId ->
                updateWidget(context, appWidgetManager, widgetId)
            }
        }

        /**
         * Get the view type for a widget.
         * Returns "ovulation" unless the user has chosen a view; a stored choice defaults to "period".
         */
        fun getViewType(context: Context, appWidgetId: Int): String {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The override flag separates "never chosen" from a stored choice. Without it a widget
            // with no choice would get the "period" fallback below instead of "ovulation".
            val hasOverride = prefs.getBoolean("${VIEW_OVERRIDE_KEY_PREFIX}$appWidgetId", false)
            if (!hasOverride) return "ovulation" // Default: fertility view
            // The elvis covers a value stored as null, giving "period" here as well.
            return prefs.getString("${VIEW_TYPE_KEY_PREFIX}$appWidgetId", "period") ?: "period"
        }

        /**
         * Store the view type chosen for a widget.
         */
        fun setViewType(context: Context, appWidgetId: Int, viewType: String) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // commit writes before returning, so a refresh issued right after this call reads the
            // new view type.
            prefs.edit()
                .putString("${VIEW_TYPE_KEY_PREFIX}$appWidgetId", viewType)
                .putBoolean("${VIEW_OVERRIDE_KEY_PREFIX}$appWidgetId", true)
                .commit()
        }

        /** Load widget data from SharedPreferences. */
        fun loadWidgetData(context: Context): WidgetData? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val stored = prefs.getString(WIDGET_DATA_KEY, null)
            // A missing or empty value yields null, which updateWidget renders as the no-data
            // state.
            if (stored.isNullOrEmpty()) return null

            // Malformed JSON throws inside Gson; the catch turns it into null, so it is treated
            // the same as missing data.
            return try {
                Gson().fromJson(stored, WidgetData::class.java)
            } catch (e: Exception) {
                null
            }
        }

        /** Update a single widget instance. */
        private fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            val data = loadWidgetData(context)
            val viewType = getViewType(context, appWidgetId)

            // Every state uses this one layout and sets only wheel_image and the click on
            // widget_root.
            val views = RemoteViews(context.packageName, R.layout.widget_cycle_wheel_small)

            // The first matching branch wins. needsRefresh is checked before specialStatus, so a
            // stale snapshot shows "Tap to update" even for miscarriage. A non-VIP user with no
            // stored choice gets "ovulation" and so the upgrade prompt. After choosing "period",
            // the same user sees the normal wheel, unless pregnant.
            if (data == null || !data.hasData) {
                renderNoDataState(context, views, data)
            } else if (data.needsRefresh) {
                renderTapToUpdateState(context, views)
            } else if (data.specialStatus == "miscarriage") {
                // Open app to reconfigure
                renderOpenAppState(context, views)
            } else if (data.specialStatus == "pregnant" && !data.isVip) {
                renderUpgradeCTA(context, views)
            } else if (viewType == "ovulation" && !data.isVip) {
                // Full Fertility view is a VIP perk.
                renderUpgradeCTA(context, views)
            } else {
                renderNormalState(context, views, data, viewType)
            }

            // This replaces the widget's whole displayed content with these views.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        // ----------------------------------------------------------------
        // State: Normal (data available)
        // ----------------------------------------------------------------
        private fun renderNormalState(
            context: Context,
            views: RemoteViews,
            data: WidgetData,
            viewType: String,
        ) {
            // The wheel is 200 dp converted to pixels; at a density of 2.75 that is 550 px.
            val density = context.resources.displayMetrics.density
            val wheelSizePx = (200 * density).toInt()
            // A pregnant status with a null pregnancy object skips the trimester branch and falls
            // through to the view-type branches.
            val isPregnant = data.specialStatus == "pregnant"
            val centerText: String
            val statusText: String?

            if (isPregnant && data.pregnancy != null) {
                // Pregnancy view: trimester on wheel
                centerText = trimesterLabel(data.pregnancy.trimester)
                statusText = null
            } else if (viewType == "ovulation") {
                // Full Fertility View: CD in wheel with DPO, or days to ovulation
                val dpo = data.dpo
                // With dpo 4 on cycle day 18, the centre shows "CD 18" and the subtitle "4 DPO". A
                // dpo of 0 or null shows the countdown to ovulation instead.
                if (dpo != null && dpo > 0) {
                    statusText = "$dpo DPO"
                    centerText = "CD ${data.currentCycleDay}"
                } else {
                    statusText = null
                    centerText = daysToOvulationLabel(data)
                }
            } else {
                // Period View: next period countdown in wheel
                centerText = periodCountdown(data)
                statusText = null
            }

            // The chosen texts become the wheel's title and subtitle; a null subtitle is passed
            // when there is no status line.
            val bitmap = WheelRenderer.renderCycleWheel(
                context, data, viewType, wheelSizePx,
                title = centerText,
                subtitle = statusText,
            )
            views.setImageViewBitmap(R.id.wheel_image, bitmap)

            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // This uses request code 0 and the same intent as setOpenAppIntent, so every open-app
            // tap shares one PendingIntent. FLAG_UPDATE_CURRENT keeps its extras current, and
            // FLAG_IMMUTABLE meets the mutability flag newer Android releases require.
            val pendingIntent = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
        }

        // ----------------------------------------------------------------
        // State: No data
        // ----------------------------------------------------------------
        private fun renderNoDataState(
            context: Context,
            views: RemoteViews,
            data: WidgetData?,
        ) {
            val density = context.resources.displayMetrics.density
            val wheelSizePx = (200 * density).toInt()
            // Non-null data here means the JSON parsed but hasData was false.
            val subText = if (data != null) {
                "Log your period to get started"
            } else {
                "Open Fertility Friend"
            }

            val bitmap = WheelRenderer.renderLockedWheel(context, wheelSizePx,
                subtitle = subText,
            )
            views.setImageViewBitmap(R.id.wheel_image, bitmap)
            setOpenAppIntent(context, views)
        }

        // ----------------------------------------------------------------
        // State: Open app (miscarriage reconfigure)
        // ----------------------------------------------------------------
        private fun renderOpenAppState(context: Context, views: RemoteViews) {
            val density = context.resources.displayMetrics.density
            val wheelSizePx = (200 * density).toInt()

            val bitmap = WheelRenderer.renderLockedWheel(context, wheelSizePx,
                subtitle = "Open Fertility Friend",
            )
            views.setImageViewBitmap(R.id.wheel_image, bitmap)
            setOpenAppIntent(context, views)
        }

        // ----------------------------------------------------------------
        // State: Tap to update (data needs refresh)
        // ----------------------------------------------------------------
        private fun renderTapToUpdateState(context: Context, views: RemoteViews) {
            val density = context.resources.displayMetrics.density
            val wheelSizePx = (200 * density).toInt()

            val bitmap = WheelRenderer.renderLockedWheel(context, wheelSizePx,
                subtitle = "Tap to update",
            )
            views.setImageViewBitmap(R.id.wheel_image, bitmap)
            setOpenAppIntent(context, views)
        }

        /**
         * This is the shared tap target for the no-data, open-app and tap-to-update states; it
         * opens MainActivity.
         */
        private fun setOpenAppIntent(context: Context, views: RemoteViews) {
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            val pendingIntent = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
        }

        // ----------------------------------------------------------------
        // State: Upgrade CTA (free user)
        // Taps deep-link to the upgrade screen.
        // ----------------------------------------------------------------
        private fun renderUpgradeCTA(context: Context, views: RemoteViews) {
            val density = context.resources.displayMetrics.density
            val wheelSizePx = (200 * density).toInt()

            val bitmap = WheelRenderer.renderLockedWheel(context, wheelSizePx,
                subtitle = "Upgrade to VIP",
                subtitle2 = "or edit widget",
            )
            views.setImageViewBitmap(R.id.wheel_image, bitmap)

            // The upgrade deep link is limited by setPackage to activities in this app's own
            // package.
            val intent = Intent(Intent.ACTION_VIEW,
                    Uri.parse("fertilityfriend://upgrade")).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                setPackage(context.packageName)
            }
            // Request code 1 keeps this PendingIntent apart from the request-code-0 one used by
            // the other states.
            val pendingIntent = PendingIntent.getActivity(
                context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
        }

        /**
         * Days to the next predicted ovulation day. Falls back to the phase label
         * when there is no prediction or ovulation has passed.
         */
        private fun daysToOvulationLabel(data: WidgetData): String {
            // With no predicted ovulation day, the phase label is shown instead.
            val ovulationDay = data.ovulationDay ?: return phaseLabel(data.currentPhase)
            // With ovulation on day 14 and cycle day 11, diff is 3 and the label is "3 days to O".
            // On cycle day 16 diff is -2, so the phase label is shown.
            val diff = ovulationDay - data.currentCycleDay
            return when {
                diff > 0 -> "$diff days to O"
                diff == 0 -> "Ovulation day"
                else -> phaseLabel(data.currentPhase)
            }
        }

        /**
         * Days to next period prediction for the Period View.
         * Examples: "Period in 3d", "Period 12d late".
         */
        private fun periodCountdown(data: WidgetData): String {
            // With no prediction, the centre text is empty.
            val daysUntil = data.nextPeriodDaysUntil ?: return ""
            return when {
                // A daysUntil of -12 reaches the else branch and shows "Period 12d late".
                daysUntil > 0 -> "Period in ${daysUntil}d"
                daysUntil == 0 -> "Period expected"
                else -> "Period ${-daysUntil}d late"
            }
        }

        /** Phase label for the widget status line. */
        private fun phaseLabel(phase: String?): String {
            // A null or unrecognised phase gives an empty string.
            return when (phase) {
                "period" -> "Period"
                "follicular" -> "Follicular phase"
                "fertile" -> "Fertile window"
                "luteal" -> "Luteal phase"
                else -> ""
            }
        }

        private fun trimesterLabel(trimester: Int): String {
            // A trimester outside 1 to 3 gives an empty label.
            return when (trimester) {
                1 -> "1st Trimester"
                2 -> "2nd Trimester"
                3 -> "3rd Trimester"
                else -> ""
            }
        }

        /** Format "2026-05-07" as "May 7" for display. */
        private fun formatDate(dateString: String): String {
            // "2026-05-07" splits into three parts, month 5 indexes months[4] "May", and the day
            // becomes 7, giving "May 7". Text without three dash-separated parts comes back
            // unchanged.
            return try {
                val parts = dateString.split("-")
                if (parts.size == 3) {
                    val months = arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun",
                                         "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
                    // A month of 0 or above 12 throws an index error, and a non-numeric part
                    // throws NumberFormatException. The catch returns the input in both cases.
                    val month = months[parts[1].toInt() - 1]
                    val day = parts[2].toInt()
                    "$month $day"
                } else dateString
            } catch (e: Exception) { dateString }
        }
    }

    /**
     * The system passes the ids due for refresh, and each one is redrawn on its own with its own
     * view type.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * This runs when the first widget instance is added, starting the midnight data swap and the
     * background sync.
     */
    override fun onEnabled(context: Context) {
        MidnightSwapWorker.schedule(context)
        BackgroundSyncWorker.schedule(context)
    }

    /**
     * This runs when the last widget instance is removed, so neither worker keeps running without
     * a widget.
     */
    override fun onDisabled(context: Context) {
        MidnightSwapWorker.cancel(context)
        BackgroundSyncWorker.cancel(context)
    }
}
