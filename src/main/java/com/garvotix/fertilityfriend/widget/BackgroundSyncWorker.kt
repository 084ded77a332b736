/*
 * Keeps widget data fresh in the background. schedule enqueues one named periodic job that needs a
 * network connection. Each run fetches data with a stored access token, converts the response and
 * projects the next seven days plus a refresh marker. It saves both as JSON in shared preferences,
 * then calls CycleWheelWidgetProvider.updateAllWidgets. A run while the app is in the foreground
 * does nothing and reports success.
 */
package com.garvotix.fertilityfriend.widget

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.gson.Gson
import java.time.LocalDate
import java.util.concurrent.TimeUnit

/**
 * Background sync worker.
 * Runs every 4h+ via WorkManager to keep widget data fresh.
 * Skips if app is in foreground (uses ProcessLifecycleOwner check).
 */
class BackgroundSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        /**
         * Serves as both the unique work name and the tag, so schedule and cancel address the same
         * single job.
         */
        private const val WORK_NAME = "CycleWheelBackgroundSync"

        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = PeriodicWorkRequestBuilder<BackgroundSyncWorker>(4, TimeUnit.HOURS)
                .setConstraints(constraints)
                .addTag(WORK_NAME)
                .build()

            // KEEP leaves an already enqueued job and its timing untouched, so repeated schedule
            // calls never reset the four-hour period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }

    override suspend fun doWork(): Result {
        // Skip if app is in foreground
        if (isAppInForeground()) return Result.success()

        val apiClient = WidgetApiClient(applicationContext)
        // A missing token ends the run as failed, whereas a null fetch result below returns retry
        // so WorkManager tries again with backoff.
        val token = apiClient.getAccessToken() ?: return Result.failure()

        val response = apiClient.fetchWidgetData(token) ?: return Result.retry()
        val widgetData = response.toWidgetData()
        val timeline = generateTimelineEntries(widgetData)

        // Store and update
        val gson = Gson()
        val sharedPrefs = applicationContext.getSharedPreferences(
            "group.com.garvotix.fertilityfriend",
            Context.MODE_PRIVATE
        )
        // Both keys are written in one edit, and commit blocks until they are stored, so the data
        // is written before updateAllWidgets runs.
        sharedPrefs.edit()
            .putString("widgetData", gson.toJson(widgetData))
            .putString("timelineEntries", gson.toJson(timeline))
            .commit() // commit (synchronous) - not apply

        CycleWheelWidgetProvider.updateAllWidgets(applicationContext)
        return Result.success()
    }

    private fun isAppInForeground(): Boolean {
        return try {
            // STARTED or later means an activity is visible; any failure to read the lifecycle
            // counts as background, so the sync still runs.
            val processLifecycle = ProcessLifecycleOwner.get().lifecycle
            processLifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Generate timeline entries for Days 1-7 + expired marker on Day 8.
     */
    private fun generateTimelineEntries(data: WidgetData): List<TimelineEntry> {
        // No data or a miscarriage status yields an empty timeline; either branch below always
        // ends with eight entries.
        if (!data.hasData || data.specialStatus == "miscarriage") return emptyList()

        val today = LocalDate.now()
        val entries = mutableListOf<TimelineEntry>()

        if (data.specialStatus == "pregnant" && data.pregnancy != null) {
            val preg = data.pregnancy
            for (i in 1..7) {
                val entryDate = today.plusDays(i.toLong())
                // Pregnancy age is advanced in days and split back into weeks: at week 10 day 5
                // with i = 3, totalDays is 78, giving week 11 day 1, trimester 1.
                val totalDays = preg.weekNumber * 7 + preg.dayOfWeek + i
                val weekNumber = totalDays / 7
                val dayOfWeek = totalDays % 7
                val trimester = when {
                    weekNumber <= 12 -> 1; weekNumber <= 26 -> 2; else -> 3
                }
                entries.add(TimelineEntry(
                    date = entryDate.toString() + "T00:00:00",
                    timelineVersion = data.timelineVersion,
                    currentCycleDay = data.currentCycleDay + i,
                    cycleLength = data.cycleLength,
                    periodLength = data.periodLength,
                    hasData = true,
                    isVip = data.isVip,
                    specialStatus = "pregnant",
                    pregnancyWeek = weekNumber,
                    pregnancyDay = dayOfWeek,
                    trimester = trimester
                ))
            }
            entries.add(entries.last().copy(
                date = today.plusDays(8).toString() + "T00:00:00",
                needsRefresh = true
            ))
            return entries
        }

        for (i in 1..7) {
            val entryDate = today.plusDays(i.toLong())
            val futureCycleDay = data.currentCycleDay + i
            // Goes negative past the cycle end: cycleLength 28, current day 25 and i = 5 give day
            // 30 and -2.
            val futureDaysUntil = data.cycleLength - futureCycleDay

            val phase = if (data.phases != null) {
                val p = data.phases
                // Order matters: days beyond cycleLength stay luteal instead of wrapping to
                // period; with limits 5, 10 and 16, day 3 is period, 8 follicular, 12 fertile and
                // 20 luteal.
                when {
                    futureCycleDay > data.cycleLength -> "luteal"
                    futureCycleDay <= p.periodEnd -> "period"
                    futureCycleDay in p.fertileStart..p.fertileEnd -> "fertile"
                    futureCycleDay < p.fertileStart -> "follicular"
                    else -> "luteal"
                }
            } else null

            // Days past ovulation are counted only after ovulationDay; on or before it, or without
            // an ovulation day, dpo stays null.
            val daysSinceOvulation = if (data.ovulationDay != null && futureCycleDay > data.ovulationDay) {
                futureCycleDay - data.ovulationDay
            } else null

            entries.add(TimelineEntry(
                date = entryDate.toString() + "T00:00:00",
                timelineVersion = data.timelineVersion,
                currentCycleDay = futureCycleDay,
                cycleLength = data.cycleLength,
                periodLength = data.periodLength,
                nextPeriodDate = data.nextPeriodDate,
                nextPeriodDaysUntil = futureDaysUntil,
                hasData = true,
                isVip = data.isVip,
                phases = data.phases,
                currentPhase = phase,
                ovulationDay = data.ovulationDay,
                ovulationStatus = data.ovulationStatus,
                dpo = daysSinceOvulation
            ))
        }

        // The loop always adds seven entries, so last() never runs on an empty list here.
        entries.add(entries.last().copy(
            date = today.plusDays(8).toString() + "T00:00:00",
            needsRefresh = true
        ))

        return entries
    }
}
