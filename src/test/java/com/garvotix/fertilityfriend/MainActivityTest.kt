/*
 * Runs MainActivity under Robolectric and drives its Capacitor bridge the way the web page would.
 * call posts a JSON message to the bridge's JavaScript interface, settle drains the bridge's
 * plugin thread and then the main looper, and the answer is read back as the last script the
 * WebView evaluated. setUp counts each MainActivity creation in created, so tests can tell an
 * in-place update from a recreation. The tests cover startup, the DarkMode plugin's methods, and
 * when resuming after a pause recreates the activity.
 */
package com.garvotix.fertilityfriend

import android.app.Activity
import android.app.Application
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.HandlerThread
import android.os.Looper
import android.webkit.WebResourceRequest
import com.getcapacitor.Bridge
import com.getcapacitor.MessageHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration

/** The app's classes are instrumented so that its System.currentTimeMillis() reads the test clock. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.garvotix.fertilityfriend"])
class MainActivityTest {
    /**
     * Counts MainActivity creations, so a recreate shows as a step from 1 to 2.
     */
    private var created = 0

    @Before
    fun setUp() {
        DeviceHost.start()
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, state: Bundle?) { if (activity is MainActivity) created++ }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /** Sends a message as the web layer does and returns the script the bridge answers with. */
    private fun call(bridge: Bridge, callbackId: String, method: String, options: String = "{}"): String? {
        val web = shadowOf(bridge.webView)
        (web.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(
            """{"type":"message","callbackId":"$callbackId","pluginId":"DarkMode","methodName":"$method","options":$options}"""
        )
        // Without settle, lastEvaluatedJavascript could still hold an earlier script rather than
        // this call's answer.
        settle(bridge)
        return web.lastEvaluatedJavascript
    }

    private fun settle(bridge: Bridge) {
        // handlerThread is a private Bridge field, so it is read by reflection. Its looper is
        // idled first, so any work it hands to the main looper is then run by the second idle.
        val plugins = Bridge::class.java.getDeclaredField("handlerThread").apply { isAccessible = true }.get(bridge) as HandlerThread
        shadowOf(plugins.looper).idle()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Copies the configuration and replaces only the night bits: the inverted mask clears the
     * current night value and UI_MODE_NIGHT_YES is set, which leaves the UI mode type bits as they
     * were.
     */
    private fun night(config: Configuration) = Configuration(config).apply {
        uiMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or Configuration.UI_MODE_NIGHT_YES
    }

    @Test
    fun startsWithBridgeAndDarkModePlugin() {
        val bridge = start().get().bridge
        assertEquals("https://localhost", shadowOf(bridge.webView).lastLoadedUrl)
        assertTrue(bridge.getPlugin("DarkMode").instance is DarkModePlugin)
        val page = bridge.localServer.shouldInterceptRequest(object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://localhost/")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }).data.reader().readText()
        // The app's page, with Capacitor's native bridge script injected.
        assertTrue(page.contains("<h1>Fertility Friend</h1>") && page.contains("nativeBridge"))
    }

    @Test
    fun isDarkModeAnswersFromSystemNightMode() {
        assertTrue(call(start().get().bridge, "1", "isDarkMode")!!.contains(""""data":{"isDark":false}"""))
        // The night qualifier applies to activities built afterwards, so a second activity is
        // started for the second call.
        RuntimeEnvironment.setQualifiers("+night")
        assertTrue(call(start().get().bridge, "2", "isDarkMode")!!.contains(""""data":{"isDark":true}"""))
    }

    @Test
    fun restartAppRecreatesTheActivity() {
        val bridge = start().get().bridge
        assertEquals(1, created)
        call(bridge, "1", "restartApp")
        assertEquals(2, created)
    }

    @Test
    fun configurationChangeReachesListeners() {
        val controller = start()
        val bridge = controller.get().bridge
        call(bridge, "7", "addListener", """{"eventName":"darkModeChanged"}""")
        // The switch to night reaches the running activity, which must emit darkModeChanged to
        // callback 7; created staying at 1 shows this happened without recreating.
        controller.configurationChange(night(controller.get().resources.configuration))
        settle(bridge)
        val script = shadowOf(bridge.webView).lastEvaluatedJavascript
        assertTrue(script, script.contains(""""callbackId":"7"""") && script.contains(""""data":{"isDark":true}"""))
        assertEquals(1, created)
    }

    @Test
    fun resumeRecreatesOnlyAfterLongPauseWithChangedNightMode() {
        fun pauseThenResume(minutes: Long, toNight: Boolean): Int {
            created = 0
            val controller = start().pause()
            if (toNight) controller.configurationChange(night(controller.get().resources.configuration))
            // idleFor advances the test clock by the given minutes, and with the package
            // instrumented the activity's System.currentTimeMillis() sees that pause.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))
            controller.resume()
            shadowOf(Looper.getMainLooper()).idle()
            return created
        }
        // Ten minutes with a changed night mode recreate the activity (count 2), nine minutes do
        // not (count 1), and sixty minutes with no change do not either. So the limit lies above
        // nine and at most ten minutes, and both conditions are needed.
        assertEquals(2, pauseThenResume(10, toNight = true))
        assertEquals(1, pauseThenResume(9, toNight = true))
        assertEquals(1, pauseThenResume(60, toNight = false))
    }
}
