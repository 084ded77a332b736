package com.garvotix.fertilityfriend.widget

import android.app.Activity
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.garvotix.fertilityfriend.DeviceHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A class of its own: ProcessLifecycleOwner stays bound to the first application of its JVM. */
@RunWith(RobolectricTestRunner::class)
class ForegroundSyncTest {
    @Test
    fun syncIsSkippedWhileTheAppIsInTheForeground() {
        DeviceHost.start()
        Robolectric.buildActivity(Activity::class.java).setup()
        // Without a token a background run fails; in the foreground the run ends before reading it.
        val worker = TestListenableWorkerBuilder.from(RuntimeEnvironment.getApplication(), BackgroundSyncWorker::class.java).build()
        assertEquals(Result.success(), runBlocking { worker.doWork() })
    }
}
