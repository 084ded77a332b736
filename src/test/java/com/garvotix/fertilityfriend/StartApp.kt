/*
 * Launches MainActivity with the launcher's MAIN intent and prints the URL its bridge loaded and
 * the names of the registered plugins. It asserts nothing, so it passes whenever startup does not
 * throw.
 */
package com.garvotix.fertilityfriend

import android.content.Intent
import com.getcapacitor.Bridge
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: launches MainActivity as the launcher does and prints what came up. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        DeviceHost.start()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val bridge = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get().bridge
        // plugins is a private Bridge map, read by reflection.
        val plugins = Bridge::class.java.getDeclaredField("plugins").apply { isAccessible = true }.get(bridge) as Map<*, *>
        println("MainActivity is up; the bridge loaded ${shadowOf(bridge.webView).lastLoadedUrl}")
        println("Plugins registered: ${plugins.keys.joinToString()}")
    }
}
