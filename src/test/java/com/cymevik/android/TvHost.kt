package com.cymevik.android

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/**
 * Starts MainActivity in Robolectric as a TV device and plays the page's side through the WebView
 * stand-in: the tests and the start command go through it.
 */
object TvHost {
    const val ORIGIN = "https://appassets.androidplatform.net"

    fun launch(intent: Intent = Intent(), leanback: Boolean = true, webViewVersion: String = "120.0.6099.0"): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, leanback)
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = webViewVersion
        })
        return Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java))
            .setup().get()
    }

    /** The screen's layout: the player view first, the WebView above it. */
    fun layout(activity: Activity): ViewGroup =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    fun webView(activity: Activity) = layout(activity).getChildAt(1) as WebView

    /** Posts a message as the bundled page does, through the bridge "lumaAndroid". */
    fun post(view: WebView, message: String) = SupportLibReflectionUtil.post(view, "lumaAndroid", ORIGIN, message)

    fun replies(view: WebView) = SupportLibReflectionUtil.replies(view).map(::JSONObject)

    /** Runs the main looper for about millis of real time, so that the player's events arrive. */
    fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    fun request(url: String): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
