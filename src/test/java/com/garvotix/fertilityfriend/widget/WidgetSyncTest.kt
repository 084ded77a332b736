/*
 * Runs the widget's workers against a local WidgetApiServer, reached through the widget.api.url
 * system property. It then checks what they store in shared preferences: widgetData for today and
 * timelineEntries for the coming days. signIn creates a server user at a given cycle day and puts
 * the tokens in encrypted preferences, run executes a worker directly, and daysPass shifts the
 * stored dates as the calendar would. The tests cover sync, the midnight swap, token refresh, and
 * the failure and retry results.
 */
package com.garvotix.fertilityfriend.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.garvotix.fertilityfriend.DeviceHost
import com.garvotix.fertilityfriend.R
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.WidgetApiServer
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetSyncTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("group.com.garvotix.fertilityfriend", Context.MODE_PRIVATE)
    private val today = LocalDate.now()
    private val size = (200 * context.resources.displayMetrics.density).toInt()
    private lateinit var server: WidgetApiServer

    @Before
    fun setUp() {
        DeviceHost.start()
        server = WidgetApiServer.start()
        // The property is reset for each test, so a test may point it at an unreachable server.
        System.setProperty("widget.api.url", server.url())
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("widget.api.url")
    }

    /** The tokens, where the app's web layer keeps them. */
    private fun secure() = EncryptedSharedPreferences.create(context, "_cap_secure_storage",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)

    /**
     * The period started cycleDay − 1 days ago, so today is cycle day cycleDay: cycleDay 10 means
     * a start nine days back.
     */
    private fun signIn(cycleDay: Int, dueDate: LocalDate? = null) =
        server.addUser(today.minusDays(cycleDay - 1L), 28, 5, false, dueDate).also {
            secure().edit().putString("_cap_ff_access_token_v2", it.accessToken)
                .putString("_cap_ff_refresh_token", it.refreshToken).commit()
        }

    private fun run(worker: Class<out CoroutineWorker>): Result =
        runBlocking { TestListenableWorkerBuilder.from(context, worker).build().doWork() }

    private fun stored(): WidgetData? = Gson().fromJson(prefs.getString("widgetData", null), WidgetData::class.java)

    private fun timeline(): List<TimelineEntry> =
        Gson().fromJson(prefs.getString("timelineEntries", null), object : TypeToken<List<TimelineEntry>>() {}.type)

    /** A day later: each stored entry's date moves back by [days], as the calendar moves on. */
    private fun daysPass(days: Long) = prefs.edit().putString("timelineEntries", Gson().toJson(timeline().map {
        // take(10) keeps the date part. Moving each date back means daysPass(1) turns tomorrow's
        // entry into today's, and a negative count moves entries forward.
        it.copy(date = LocalDate.parse(it.date.take(10)).minusDays(days).toString() + "T00:00:00")
    })).commit()

    private fun placedWidget(): Int {
        val manager = AppWidgetManager.getInstance(context)
        val id = shadowOf(manager).createWidget(CycleWheelWidgetProvider::class.java, R.layout.widget_cycle_wheel_small)
        CycleWheelWidgetProvider.setViewType(context, id, "period")
        return id
    }

    /**
     * A null title expects the locked "Tap to update" wheel.
     */
    private fun shows(id: Int, title: String?) {
        val view = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id)
        val drawn = (view.findViewById<ImageView>(R.id.wheel_image).drawable as BitmapDrawable).bitmap
        val expected = if (title == null) WheelRenderer.renderLockedWheel(context, size, "Tap to update")
            else WheelRenderer.renderCycleWheel(context, stored()!!, "period", size, title = title)
        assertTrue(title, drawn.sameAs(expected))
    }

    /**
     * Each swap run books the next one, so the unique work must still be unfinished afterwards.
     */
    private fun midnightSwapIsBooked() =
        assertFalse(WorkManager.getInstance(context).getWorkInfosForUniqueWork("CycleWheelMidnightSwap").get().single().state.isFinished)

    @Test
    fun syncStoresServerDataAndTimelineThenMidnightSwapMovesTheWidgetOn() {
        val id = placedWidget()
        signIn(cycleDay = 10)
        assertEquals(Result.success(), run(BackgroundSyncWorker::class.java))
        val data = stored()!!
        // Cycle day 10 of 28 means the next period is in 28 − 10 = 18 days, and the timeline holds
        // the eight days after today.
        assertEquals(10, data.currentCycleDay)
        assertEquals(18, data.nextPeriodDaysUntil)
        assertEquals(PhaseData(5, 9, 15, 28), data.phases)
        assertEquals((1..8).map { today.plusDays(it.toLong()).toString() + "T00:00:00" }, timeline().map { it.date })
        shows(id, "Period in 18d")

        // One day on, the swap takes tomorrow's entry: day 11, 17 days to go, inside fertile days
        // 9 to 15.
        daysPass(1)
        assertEquals(Result.success(), run(MidnightSwapWorker::class.java))
        assertEquals(11, stored()!!.currentCycleDay)
        assertEquals(17, stored()!!.nextPeriodDaysUntil)
        assertEquals("fertile", stored()!!.currentPhase)
        shows(id, "Period in 17d")
        midnightSwapIsBooked()

        // With the dates moved back to where they were, no entry matches today, so the data stays
        // but is flagged for refresh.
        daysPass(-1)
        run(MidnightSwapWorker::class.java)
        assertEquals(11, stored()!!.currentCycleDay)
        assertTrue("no entry for today", stored()!!.needsRefresh)
        shows(id, null)

        // Eight days on, today matches the eighth entry. It repeats the seventh entry's day 17 and
        // carries needsRefresh.
        daysPass(8)
        run(MidnightSwapWorker::class.java)
        assertEquals(17, stored()!!.currentCycleDay)
        assertTrue("the expired eighth day", stored()!!.needsRefresh)
        shows(id, null)
    }

    @Test(timeout = 60_000)
    fun expiredTokenIsRefreshedStoredAndTheFetchRetriedOnce() {
        val user = signIn(cycleDay = 3)
        val expired = user.accessToken
        val oldRefresh = user.refreshToken
        server.expire(expired)
        // The first fetch is refused, so the worker refreshes, stores both new tokens and fetches
        // again.
        assertEquals(Result.success(), run(BackgroundSyncWorker::class.java))
        assertEquals(3, stored()!!.currentCycleDay)
        assertNotEquals(expired, user.accessToken)
        assertEquals(user.accessToken, secure().getString("_cap_ff_access_token_v2", null))
        assertNotEquals(oldRefresh, user.refreshToken)
        assertEquals(user.refreshToken, secure().getString("_cap_ff_refresh_token", null))

        // Still 401 after a good refresh: no endless refresh loop, the sync tries again later.
        user.dataRefused = true
        // Clearing the preferences lets assertNull show that this run stored nothing.
        prefs.edit().clear().commit()
        assertEquals(Result.retry(), run(BackgroundSyncWorker::class.java))
        assertNull(stored())
    }

    @Test
    fun noTokenFailsUnreachableServerRetries() {
        assertEquals(Result.failure(), run(BackgroundSyncWorker::class.java))
        signIn(cycleDay = 3)
        System.setProperty("widget.api.url", "http://127.0.0.1:9/mapp6")
        assertEquals(Result.retry(), run(BackgroundSyncWorker::class.java))
        assertNull(stored())
    }

    @Test
    fun midnightSwapWithoutStoredDataOnlyReschedules() {
        assertEquals(Result.success(), run(MidnightSwapWorker::class.java))
        assertNull(stored())
        midnightSwapIsBooked()
    }

    @Test
    fun timelineRules() {
        fun days(cycleDay: Int, dueDate: LocalDate? = null): List<TimelineEntry> {
            signIn(cycleDay, dueDate)
            run(BackgroundSyncWorker::class.java)
            return timeline()
        }
        val early = days(3)
        // Starting from day 3, the seven coming days are 4 to 10. An eighth entry then repeats day
        // 10 with needsRefresh set and is otherwise equal to the seventh.
        assertEquals((4..10).toList() + 10, early.map { it.currentCycleDay })
        // Against periodEnd 5, fertile 9 to 15: days 4 and 5 are period, 6 to 8 follicular, and 9
        // and 10 fertile.
        assertEquals(listOf("period", "period", "follicular", "follicular", "follicular", "fertile", "fertile"),
            early.take(7).map { it.currentPhase })
        assertEquals(listOf(false, false, false, false, false, false, false, true), early.map { it.needsRefresh })
        assertEquals(early[6], early[7].copy(date = early[6].date, needsRefresh = false))

        val afterOvulation = days(13)
        // Starting from day 13: day 14 has no DPO, day 15 is 1 DPO while still fertile, and the
        // luteal phase begins on day 16.
        assertEquals(listOf(null, 1, 2, 3, 4, 5, 6), afterOvulation.take(7).map { it.dpo })
        assertEquals(listOf("fertile", "fertile", "luteal"), afterOvulation.take(3).map { it.currentPhase })

        val late = days(26)
        // Starting from day 26 of 28, the days until the period count 1, 0, then go negative, and
        // the phase stays luteal.
        assertEquals(listOf(1, 0, -1, -2), late.take(4).map { it.nextPeriodDaysUntil })
        assertEquals(listOf("luteal", "luteal", "luteal"), late.take(3).map { it.currentPhase })

        // Week 12 day 5 today: three days on is week 13 day 1, in the second trimester.
        val pregnant = days(100, dueDate = today.plusDays(280 - 89))
        // Today is day 89 (280 − 191), so the entries start at day 90, which is week 12 day 6, and
        // then day 91, which is week 13 day 0.
        assertEquals(listOf(12, 13, 13), pregnant.take(3).map { it.pregnancyWeek })
        assertEquals(listOf(6, 0, 1), pregnant.take(3).map { it.pregnancyDay })
        assertEquals(listOf(1, 2, 2), pregnant.take(3).map { it.trimester })
        daysPass(3)
        run(MidnightSwapWorker::class.java)
        // Three days on, that day's week, day and trimester are stored together with the due date,
        // today + 191.
        assertEquals(PregnancyData(13, 1, 2, today.plusDays(191).toString(), 40), stored()!!.pregnancy)
    }
}
