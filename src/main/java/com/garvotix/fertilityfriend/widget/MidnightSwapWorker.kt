package com.garvotix.fertilityfriend.widget

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * WorkManager job that swaps widget data at midnight.
 *
 * Scheduled to run at the next local midnight. Reads today's entry from
 * the stored timelineEntries in SharedPreferences and writes it as
 * the widgetData key the widget reads.
 *
 * If no timelineEntries or widgetData exist, only reschedules itself.
 */
class MidnightSwapWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val prefs = applicationContext.getSharedPreferences(
            "group.com.garvotix.fertilityfriend", Context.MODE_PRIVATE
        )
        val timelineJson = prefs.getString("timelineEntries", null)
        val currentWidgetJson = prefs.getString("widgetData", null)

        // With either key missing there is nothing to swap, so stored data is left as is and only
        // the next run is booked.
        if (timelineJson.isNullOrEmpty() || currentWidgetJson.isNullOrEmpty()) {
            schedule(applicationContext)
            return Result.success()
        }

        // Any parse or lookup failure leaves widgetData untouched, and the reschedule after the
        // catch still runs.
        try {
            val gson = Gson()
            val currentWidget = gson.fromJson(currentWidgetJson, WidgetData::class.java)
            val entries: List<TimelineEntry> = gson.fromJson(
                timelineJson,
                object : TypeToken<List<TimelineEntry>>() {}.type
            )

            val todayStr = LocalDate.now().toString()
            // LocalDate.toString() is yyyy-MM-dd, so the prefix match also accepts dates carrying
            // a time part. If days repeat, the first entry wins.
            val todayEntry = entries.firstOrNull { it.date.startsWith(todayStr) }

            val updatedData = if (todayEntry != null) {
                todayEntry.toWidgetData(currentWidget)
            } else {
                // No entry for today — mark as needing refresh
                currentWidget.copy(needsRefresh = true)
            }

            // commit() must finish before the redraw, because updateAllWidgets reloads widgetData
            // from these prefs.
            prefs.edit().putString("widgetData", gson.toJson(updatedData)).commit()
            CycleWheelWidgetProvider.updateAllWidgets(applicationContext)
        } catch (e: Exception) {
            // Silently fail — widget will show stale data
        }

        // Always reschedule for tomorrow
        schedule(applicationContext)
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "CycleWheelMidnightSwap"

        /** Schedule a one-time job that fires at the next midnight. */
        fun schedule(context: Context) {
            val now = LocalDateTime.now()
            val nextMidnight = now.toLocalDate().plusDays(1).atStartOfDay()
            // Run at 22:30, the delay is 1 h 30 min. Run at exactly 00:00, it is a full 24 h.
            val delay = Duration.between(now, nextMidnight)

            val workRequest = OneTimeWorkRequest.Builder(MidnightSwapWorker::class.java)
                .setInitialDelay(delay)
                .addTag(WORK_NAME)
                .build()

            // REPLACE keeps a single pending run however often schedule is called.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                workRequest
            )
        }

        /** Cancel the midnight job (called when all widgets are removed). */
        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
