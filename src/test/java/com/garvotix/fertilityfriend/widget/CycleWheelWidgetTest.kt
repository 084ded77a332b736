/*
 * Tests the cycle wheel widget by comparing, pixel by pixel, the bitmap in its wheel ImageView
 * with what WheelRenderer draws for the expected state. store writes the widget data as Gson JSON
 * into the shared preferences file the provider reads. place adds a widget, configure drives
 * WidgetConfigActivity, and tap clicks the widget root and returns the activity that click
 * started. The tests cover configuration, each stored state with its tap target, the centre texts,
 * and the two background works booked and cancelled as widgets come and go.
 */
package com.garvotix.fertilityfriend.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.garvotix.fertilityfriend.DeviceHost
import com.garvotix.fertilityfriend.MainActivity
import com.garvotix.fertilityfriend.R
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CycleWheelWidgetTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)
    /**
     * The wheel is 200 density-independent pixels, so 400 pixels at density 2.0. Reference bitmaps
     * must be drawn at this size for sameAs to match.
     */
    private val size = (200 * context.resources.displayMetrics.density).toInt()
    /**
     * The base state most tests copy and vary: cycle day 25 of 28, with the period due in 3 days.
     */
    private val periodData = WidgetData(currentCycleDay = 25, nextPeriodDaysUntil = 3, hasData = true,
        phases = PhaseData(periodEnd = 5, fertileStart = 9, fertileEnd = 15, cycleLength = 28))

    @Before
    fun setUp() = DeviceHost.start()

    private fun store(data: WidgetData?) {
        // Passing null removes the widgetData key, because putString with a null value acts as
        // remove.
        context.getSharedPreferences("group.com.garvotix.fertilityfriend", Context.MODE_PRIVATE).edit()
            .putString("widgetData", data?.let { Gson().toJson(it) }).commit()
    }

    private fun place(): Int = shadowOf(manager).createWidget(CycleWheelWidgetProvider::class.java, R.layout.widget_cycle_wheel_small)

    private fun wheel(id: Int): Bitmap =
        (shadowOf(manager).getViewFor(id).findViewById<ImageView>(R.id.wheel_image).drawable as BitmapDrawable).bitmap

    private fun tap(id: Int): Intent {
        shadowOf(manager).getViewFor(id).findViewById<android.view.View>(R.id.widget_root).performClick()
        // Returns the next started activity's intent and consumes it, so each tap is checked
        // against its own launch.
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }

    private fun locked(text: String, text2: String? = null) = WheelRenderer.renderLockedWheel(context, size, text, text2)

    private fun assertOpensApp(intent: Intent) = assertEquals(MainActivity::class.java.name, intent.component?.className)

    /**
     * A null id starts the activity without the id extra and returns it untouched. Otherwise the
     * helper checks period or ovulation and confirms.
     */
    private fun configure(id: Int?, ovulation: Boolean): Activity {
        val intent = Intent(context, WidgetConfigActivity::class.java)
        if (id != null) intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val activity = Robolectric.buildActivity(WidgetConfigActivity::class.java, intent).setup().get()
        if (id == null) return activity
        activity.findViewById<RadioButton>(if (ovulation) R.id.radio_ovulation else R.id.radio_period).isChecked = true
        activity.findViewById<Button>(R.id.btn_confirm).performClick()
        return activity
    }

    @Test
    fun placeAndConfigureDrawsTheWheelAtOnce() {
        store(periodData)
        val id = place()
        val activity = configure(id, ovulation = false)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        // Confirming stores the view type for this id and draws the wheel at once.
        assertEquals("period", CycleWheelWidgetProvider.getViewType(context, id))
        assertTrue(wheel(id).sameAs(WheelRenderer.renderCycleWheel(context, periodData, "period", size, title = "Period in 3d")))
        assertOpensApp(tap(id))
    }

    @Test
    fun configurationCancelsWithoutWidgetIdOrOnBack() {
        val noId = configure(null, ovulation = false)
        assertTrue(noId.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noId).resultCode)

        val controller = Robolectric.buildActivity(WidgetConfigActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, place())).setup()
        // Ovulation is the preselected choice, and going back leaves the result cancelled.
        assertTrue(controller.get().findViewById<RadioButton>(R.id.radio_ovulation).isChecked)
        controller.get().onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).resultCode)
    }

    @Test
    fun eachStoredStateDrawsItsWheelAndTapTarget() {
        val id = place()
        CycleWheelWidgetProvider.setViewType(context, id, "period")
        fun draw(data: WidgetData?): Bitmap {
            store(data)
            CycleWheelWidgetProvider.updateAllWidgets(context)
            return wheel(id)
        }
        // No data, data without hasData, a needsRefresh flag and a miscarriage status each draw a
        // locked wheel with its own text. Taps on these still open the app.
        assertTrue(draw(null).sameAs(locked("Open Fertility Friend")))
        assertOpensApp(tap(id))
        assertTrue(draw(WidgetData(hasData = false)).sameAs(locked("Log your period to get started")))
        assertTrue(draw(periodData.copy(needsRefresh = true)).sameAs(locked("Tap to update")))
        assertOpensApp(tap(id))
        assertTrue(draw(periodData.copy(specialStatus = "miscarriage")).sameAs(locked("Open Fertility Friend")))

        val pregnancy = PregnancyData(weekNumber = 20, dayOfWeek = 3, trimester = 2)
        // Pregnancy for a user without VIP draws the upgrade lock. Its tap sends a VIEW intent for
        // the upgrade URI, limited to this package, which resolves to MainActivity.
        assertTrue(draw(periodData.copy(specialStatus = "pregnant", pregnancy = pregnancy)).sameAs(locked("Upgrade to VIP", "or edit widget")))
        val upgrade = tap(id)
        assertEquals(Intent.ACTION_VIEW, upgrade.action)
        assertEquals("fertilityfriend://upgrade", upgrade.dataString)
        assertEquals(context.packageName, upgrade.`package`)
        assertEquals(MainActivity::class.java.name,
            context.packageManager.resolveActivity(upgrade, 0)!!.activityInfo.name)

        // Plain data again draws the normal wheel, where nextPeriodDaysUntil = 3 gives "Period in
        // 3d".
        assertTrue(draw(periodData).sameAs(WheelRenderer.renderCycleWheel(context, periodData, "period", size, title = "Period in 3d")))
        assertOpensApp(tap(id))
    }

    @Test
    fun unconfiguredWidgetShowsTheVipOnlyOvulationView() {
        store(periodData)
        val id = place()
        // An unconfigured widget reads the ovulation view, which stays locked until isVip is
        // stored.
        assertEquals("ovulation", CycleWheelWidgetProvider.getViewType(context, id))
        assertTrue(wheel(id).sameAs(locked("Upgrade to VIP", "or edit widget")))
        store(periodData.copy(isVip = true, dpo = 11))
        CycleWheelWidgetProvider.updateAllWidgets(context)
        // The renderer takes the subtitle before the title, so here the title is "CD 25" (the
        // cycle day) and the subtitle is "11 DPO".
        assertTrue(wheel(id).sameAs(WheelRenderer.renderCycleWheel(context, periodData.copy(isVip = true, dpo = 11), "ovulation", size, "11 DPO", "CD 25")))
    }

    @Test
    fun centreTextsFollowTheViewAndTheDay() {
        val id = place()
        // Sets the view type and data, redraws every widget and compares the result; the title
        // also serves as the failure message.
        fun shows(viewType: String, data: WidgetData, title: String, subtitle: String? = null) {
            CycleWheelWidgetProvider.setViewType(context, id, viewType)
            store(data)
            CycleWheelWidgetProvider.updateAllWidgets(context)
            assertTrue(title, wheel(id).sameAs(WheelRenderer.renderCycleWheel(context, data, viewType, size, subtitle, title)))
        }
        val vip = periodData.copy(isVip = true, ovulationDay = 14, ovulationStatus = "predicted")
        // In the period view, 0 days gives "Period expected", -3 gives "Period 3d late", and no
        // prediction gives an empty title.
        shows("period", periodData.copy(nextPeriodDaysUntil = 0), "Period expected")
        shows("period", periodData.copy(nextPeriodDaysUntil = -3), "Period 3d late")
        shows("period", periodData.copy(nextPeriodDaysUntil = null), "")
        // With ovulation predicted on day 14: a known DPO shows the cycle day over it, day 10
        // counts down 14 − 10 = 4 days, day 14 names the day, and otherwise the current phase is
        // named.
        shows("ovulation", vip.copy(currentCycleDay = 17, dpo = 3), "CD 17", "3 DPO")
        shows("ovulation", vip.copy(currentCycleDay = 10), "4 days to O")
        shows("ovulation", vip.copy(currentCycleDay = 14), "Ovulation day")
        shows("ovulation", vip.copy(currentCycleDay = 16, currentPhase = "luteal"), "Luteal phase")
        shows("ovulation", vip.copy(ovulationDay = null, currentCycleDay = 12, currentPhase = "fertile"), "Fertile window")
        // Pregnancy overrides the period view and shows the trimester, the 3rd for week 30.
        shows("period", vip.copy(specialStatus = "pregnant", pregnancy = PregnancyData(weekNumber = 30, dayOfWeek = 1, trimester = 3)), "3rd Trimester")
    }

    @Test
    fun firstWidgetSchedulesBothWorksAndLastCancelsThem() {
        val provider = CycleWheelWidgetProvider()
        val works = WorkManager.getInstance(context)
        // single() requires exactly one work under each unique name.
        fun state(name: String) = works.getWorkInfosForUniqueWork(name).get().single().state
        // The first widget's ENABLED broadcast books both works, and the last one's DISABLED
        // broadcast cancels them.
        provider.onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        assertFalse(state("CycleWheelMidnightSwap").isFinished)
        assertFalse(state("CycleWheelBackgroundSync").isFinished)
        provider.onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        assertEquals(WorkInfo.State.CANCELLED, state("CycleWheelMidnightSwap"))
        assertEquals(WorkInfo.State.CANCELLED, state("CycleWheelBackgroundSync"))
    }
}
