/*
 * Tests the ticker widget end to end under Robolectric. place adds a widget for
 * TickerWidgetProvider, and configure opens ConfigureTickerWidget for that id. The tests press its
 * buttons, then read the stored preferences, toasts, the activity's result and the image in the
 * widget's view. A TickerImageServer is started before each test and stopped after it, and
 * downloaded images are expected to have its WIDTH and HEIGHT.
 */
package com.garvotix.fertilityfriend

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.EditText
import android.widget.ImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.TickerImageServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TickerWidgetTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    private lateinit var server: TickerImageServer

    @Before
    fun setUp() {
        server = TickerImageServer.start()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Returns the id of a newly placed ticker widget, which has no image yet.
     */
    private fun place(): Int = shadowOf(manager).createWidget(TickerWidgetProvider::class.java, R.layout.widget_ticker)

    private fun configure(id: Int): ConfigureTickerWidget = Robolectric.buildActivity(ConfigureTickerWidget::class.java,
        Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()

    private fun ConfigureTickerWidget.field() = findViewById<EditText>(R.id.editText1)

    private fun ConfigureTickerWidget.press(button: Int) = findViewById<android.view.View>(button).performClick()

    /** Waits for DownloadBitmap's download, then runs its main-thread part. */
    private fun tickerImage(id: Int): Bitmap? {
        // DownloadBitmap downloads on a background thread, so this loop idles the main looper up
        // to 100 times, 50 ms apart (about five seconds), until the ticker ImageView holds a
        // BitmapDrawable. It returns null if no image ever appears.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            val drawable = shadowOf(manager).getViewFor(id).findViewById<ImageView>(R.id.ticker_image).drawable
            if (drawable is BitmapDrawable) return drawable.bitmap
            Thread.sleep(50)
        }
        return null
    }

    @Test
    fun setStoresTheUrlAndShowsTheDownloadedTicker() {
        val id = place()
        val activity = configure(id)
        activity.field().setText("http://www.FertilityFriend.com/ticker/abc/ttc.png")
        activity.press(R.id.button1)
        // The URL is stored under "url" plus the widget id, which is the key DownloadBitmap reads.
        assertEquals("http://www.FertilityFriend.com/ticker/abc/ttc.png", prefs.getString("url$id", null))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result carries the same widget id, as a widget configuration result must.
        assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        val image = tickerImage(id)!!
        assertEquals(TickerImageServer.WIDTH, image.width)
        assertEquals(TickerImageServer.HEIGHT, image.height)
    }

    @Test
    fun providerUpdateShowsEachStoredTickerAgain() {
        val id = place()
        // The URL is stored directly, without the configure screen, so only onUpdate can trigger
        // the download.
        prefs.edit().putString("url$id", "http://www.tickerfactory.com/ezt/t/abc/weight.png").commit()
        TickerWidgetProvider().onUpdate(context, manager, intArrayOf(id))
        assertEquals(TickerImageServer.WIDTH, tickerImage(id)!!.width)
    }

    @Test
    fun setRefusesInvalidUrlsAndOtherHosts() {
        val id = place()
        val activity = configure(id)
        activity.field().setText("not a url")
        activity.press(R.id.button1)
        // Text that is not a URL gets one toast, and a URL with another host gets a different one.
        // Neither stores a URL or closes the screen.
        assertEquals("Invalid URL", ShadowToast.getTextOfLatestToast())
        activity.field().setText("http://example.com/ticker.png")
        activity.press(R.id.button1)
        assertEquals("This widget is specific to FertilityFriend.com or Tickerfactory Tickers.example.com",
            ShadowToast.getTextOfLatestToast())
        assertNull(prefs.getString("url$id", null))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun pasteAndTheFfAndTfButtonsFillTheField() {
        val activity = configure(place())
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("url", "http://www.tickerfactory.com/x.png"))
        // button2 copies the clipboard's plain text into the field.
        activity.press(R.id.button2)
        assertEquals("http://www.tickerfactory.com/x.png", activity.field().text.toString())

        activity.field().setText("abc/ttc.png")
        // button3 turns the field's path into a full ticker URL. Once a home_page preference is
        // stored, a second press builds the URL from that value instead, as the two expected texts
        // show.
        activity.press(R.id.button3)
        assertEquals("https://www.FertilityFriend.com/ticker/abc/ttc.png", activity.field().text.toString())
        prefs.edit().putString("home_page", "jane").commit()
        activity.press(R.id.button3)
        assertEquals("https://www.FertilityFriend.com/ticker/jane/ttc.png", activity.field().text.toString())

        activity.field().setText("ezt/t/abc.png")
        // button4 prefixes the field's path with the other ticker host.
        activity.press(R.id.button4)
        assertEquals("https://www.TickerFactory.com/ezt/t/abc.png", activity.field().text.toString())
    }

    @Test
    fun cancelAndMissingExtrasLeaveThePlacementCanceled() {
        val id = place()
        val activity = configure(id)
        // Cancelling still returns the widget id along with RESULT_CANCELED.
        activity.press(R.id.button5)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))

        // Started with no widget id extra, the activity sets RESULT_CANCELED during setup.
        val bare = Robolectric.buildActivity(ConfigureTickerWidget::class.java).setup().get()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(bare).resultCode)
    }
}
