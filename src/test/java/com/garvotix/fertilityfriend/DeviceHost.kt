package com.garvotix.fertilityfriend

import android.content.pm.PackageInfo
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowWebView
import stubs.AndroidKeyStoreStub

/** Does the device's part that Robolectric leaves to the caller, before the app runs. */
object DeviceHost {
    fun start() {
        AndroidKeyStoreStub.install()
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "131.0.6778.200"
        })
    }
}
