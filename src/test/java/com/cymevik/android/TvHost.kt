package com.cymevik.android

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.view.Surface
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.media3.ui.PlayerView
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/**
 * Starts MainActivity in Robolectric as a TV device and plays the page's side through the WebView
 * stand-in: the tests and the start command go through it.
 */
object TvHost {
    const val ORIGIN = "https://appassets.androidplatform.net"

    /** Robolectric's controller of the started activity: get() is the activity, stop() stops it. */
    fun launch(intent: Intent = Intent(), leanback: Boolean = true, webViewVersion: String = "120.0.6099.0"): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, leanback)
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = webViewVersion
        })
        // The manifest's android:enableOnBackInvokedCallback, which Debian's aapt (API 29) can't write.
        ShadowApplication.setEnableOnBackInvokedCallback(true)
        addDecoders()
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java))
            .setup()
        // The surface that a device's SurfaceView hands the player; Robolectric's has none.
        (player(controller.get()) as? PlayerView)?.player?.setVideoSurface(Surface(SurfaceTexture(1)))
        return controller
    }

    /** A device's decoders for the demo clip's H.264 and AAC: Robolectric's codecs pass the input on. */
    private fun addDecoders() {
        for (mime in listOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC)) {
            val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
            if (mime.startsWith("video")) capabilities.setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder().setName("pass.$mime").setCapabilities(capabilities.build()).build()
            )
            ShadowMediaCodec.addDecoder("pass.$mime", ShadowMediaCodec.CodecConfig(65536, 65536) { input, output ->
                // A silent AAC frame decodes to 1024 silent 16-bit samples; a picture stays as it came.
                if (mime.startsWith("audio")) output.put(ByteArray(2048)) else output.put(input)
            })
        }
    }

    /** The screen's layout: the player view first, the WebView above it. */
    fun layout(activity: Activity): ViewGroup =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    fun webView(activity: Activity) = layout(activity).getChildAt(1) as WebView

    /** The player view, or what stands in its place when the launch showed no player. */
    fun player(activity: Activity) = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as? ViewGroup)?.getChildAt(0)

    /** Posts a message as the bundled page does, through the bridge "lumaAndroid". */
    fun post(view: WebView, message: String) = SupportLibReflectionUtil.post(view, "lumaAndroid", ORIGIN, message)

    fun replies(view: WebView) = SupportLibReflectionUtil.replies(view).map(::JSONObject)

    /** Runs the main looper and the app's clock for about millis of real time, or until done. */
    fun idle(millis: Long, done: () -> Boolean = { false }) {
        for (step in 0 until millis / 20) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** Idles until the page got the state for the id, for at most 20 s. */
    fun awaitState(view: WebView, id: Long, state: String) =
        idle(20_000) { replies(view).any { it.optString("state") == state && it.optLong("id") == id } }

    fun request(url: String): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
