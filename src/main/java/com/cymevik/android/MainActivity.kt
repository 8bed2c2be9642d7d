/*
 * Runs a TV-only screen that shows a web page from bundled assets in a WebView and drives a native
 * media3 player underneath it as the page asks. Page messages arrive through a web message
 * listener limited to the asset origin, are parsed as JSON and routed by receive. Replies go back
 * through send to the reply proxy captured on the first "connect" message. PlaybackController
 * holds the player, its view and the current PlaybackEventReporter session; commands carrying an
 * id act only on the matching session. onStop ends playback, and onDestroy releases the thumbnail
 * executor, the player and the WebView.
 */
package com.cymevik.android

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import android.window.OnBackInvokedDispatcher
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.text.CueGroup
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.proxy.BackPressForwarder
import app.proxy.PlaybackController
import app.proxy.PlaybackEventReporter
import app.proxy.ProxyWebViewClient
import app.proxy.WebResponses
import app.proxy.ThumbnailCache
import com.cymevik.app.R
import org.json.JSONObject
import java.net.NetworkInterface
import kotlin.math.roundToInt

class MainActivity : Activity() {
    private var webView: WebView? = null
    /**
     * Reply proxy from the latest "connect"; while null, send drops everything and receive ignores
     * every command except "connect".
     */
    private var page: JavaScriptReplyProxy? = null
    private var playback: PlaybackController? = null
    /**
     * True between onStart and onStop; "play" requests are refused while it is false.
     */
    private var active = false
    /**
     * Created only when the WebView passes the version check, and shut down in onDestroy.
     */
    var thumbs: ThumbnailCache? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Devices without the leanback feature close at once, before any view or player is built.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            finish()
            return
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // From API 33 back presses arrive through this callback; onKeyUp covers the key-event
        // path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, BackPressForwarder(this)
            )
        }
        val view = WebView(this)
        // Takes the text before the first dot of versionName, so "120.0.6099.0" gives 120; a
        // missing package or unparsable text gives 0 and fails the check below.
        val major = WebViewCompat.getCurrentWebViewPackage(this)
            ?.versionName?.substringBefore('.')?.toIntOrNull() ?: 0
        if (major >= 105 && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            val demo = intent.getBooleanExtra("demoFixtures", false)
            // The callback makes the WebView background transparent so the player view beneath it
            // can show through, and restores ROOT_BG otherwise.
            playback = PlaybackController(this, ::send, { transparent ->
                webView?.setBackgroundColor(if (transparent) Color.TRANSPARENT else ROOT_BG)
            })
            thumbs = ThumbnailCache(applicationContext)
            val layout = FrameLayout(this).apply { setBackgroundColor(ROOT_BG) }
            // The player view is added first, at 0x0, so it sits under the full-size WebView until
            // a "position" message gives it a size and margins.
            layout.addView(playback!!.view, FrameLayout.LayoutParams(0, 0))
            layout.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            webView = view
            configureWebView(view, demo)
            setContentView(layout)
            view.requestFocus()
            // The demo flag is passed to the page as a query parameter on the asset URL.
            val suffix = if (demo) "?demo=fixtures" else ""
            view.loadUrl("$ASSET_ORIGIN/assets/android.html$suffix")
            return
        }
        // Without a new enough WebView, the unused view is destroyed and only a text notice is
        // shown.
        view.destroy()
        setContentView(TextView(this).apply {
            setText(R.string.webview_required)
            gravity = Gravity.CENTER
        })
    }

    @SuppressLint("SetJavaScriptEnabled", "RequiresFeature")
    private fun configureWebView(view: WebView, demo: Boolean) {
        // Serves app assets under /assets/ on ASSET_ORIGIN, so the page loads from a secure origin
        // that matches the origin the listener accepts.
        val loader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this)).build()
        view.setBackgroundColor(ROOT_BG)
        view.isFocusableInTouchMode = true
        view.overScrollMode = View.OVER_SCROLL_NEVER
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        view.webViewClient = ProxyWebViewClient(this, loader)
        // The listener is exposed only to pages from ASSET_ORIGIN, and the lambda also requires
        // the main frame and an exact origin match.
        WebViewCompat.addWebMessageListener(
            view, BRIDGE, setOf(ASSET_ORIGIN)
        ) { _, message, source, trusted, reply ->
            if (trusted && source == Uri.parse(ASSET_ORIGIN)) {
                // Payloads longer than 9216 characters, non-string payloads and invalid JSON are
                // dropped without any reply.
                message.data?.takeIf { it.length <= 9216 }?.let {
                    runCatching { JSONObject(it) }.getOrNull()
                        ?.let { receive(view, it, reply, demo) }
                }
            }
        }
    }

    private fun receive(view: WebView, message: JSONObject, reply: JavaScriptReplyProxy, demo: Boolean) {
        val type = message.optString("type")
        // Each "connect" rebinds page to the newest proxy, for example after a reload, and answers
        // with identity; mac and deviceId are omitted when they cannot be read.
        if (type == "connect") {
            page = reply
            val identity = JSONObject().put("type", "identity")
            readDeviceMac()?.let { identity.put("mac", it) }
            readAndroidId()?.let { identity.put("deviceId", it) }
            send(identity)
            return
        }
        // Every other command needs a player and a connected page; "exit" and "hideKeyboard" need
        // no id.
        val controller = playback ?: return
        val player = controller.player
        if (page == null) return
        if (type == "exit") { finish(); return }
        if (type == "hideKeyboard") {
            (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(view.windowToken, 0)
            return
        }
        // A missing id defaults to -1, so missing, zero and negative ids are all ignored.
        val id = message.optLong("id", -1L)
        if (id <= 0L) return
        when (type) {
            "pause" -> if (controller.session?.sessionId == id) {
                player.pause()
            }
            "resume" -> if (controller.session?.sessionId == id) {
                player.play()
            }
            "stop" -> if (controller.session?.sessionId == id) {
                controller.stopCurrent(true)
            }
            "play" -> {
                if (!active) return
                // Outside demo mode only a URL accepted by WebResponses.parseHttpUri is used; in demo
                // mode only the channel counts, and "hls" or "ts" map to fixed local streams.
                val url = if (!demo) WebResponses.parseHttpUri(message.opt("url") as? String)?.toString() else null
                val channel = if (demo) message.optString("channel") else null
                val vod = message.optBoolean("vod")
                val autoplay = message.optBoolean("autoplay", true)
                // Ids must rise strictly: with latestId 7, ids 5 or 7 are ignored and 8 is
                // accepted. latestId is updated before the source is checked, so an unsupported
                // request still uses up its id.
                if (id <= controller.latestId) return
                controller.latestId = id
                // The previous session is stopped and the controller reset before the new item is
                // built.
                controller.stopCurrent(false)
                controller.reset()
                val builder = when {
                    url != null -> MediaItem.Builder().setUri(url)
                    channel == "hls" -> MediaItem.Builder()
                        .setUri("http://127.0.0.1:8787/live.m3u8")
                        .setMimeType(MimeTypes.APPLICATION_M3U8)
                    channel == "ts" -> MediaItem.Builder()
                        .setUri("http://127.0.0.1:8787/live.ts")
                        .setMimeType(MimeTypes.VIDEO_MP2T)
                    else -> null
                }
                // When no source is usable, the player view is hidden and the page gets state
                // "unsupported" for this id.
                if (builder == null) {
                    controller.setVisible(false)
                    controller.sendState(id, "unsupported", null)
                    return
                }
                // The playback id becomes the media id.
                val media = builder.setMediaId(id.toString()).build()
                // The reporter is stored and registered as a player listener before prepare, so it
                // receives events from the start.
                val session = PlaybackEventReporter(
                    controller, id, media, vod, autoplay
                )
                controller.session = session
                player.addListener(session)
                controller.prepare(session)
            }
            "track" -> {
                val kind = message.optString("kind")
                val choice = message.opt("track") as? String
                val current = controller.session?.takeIf { it.sessionId == id } ?: return
                // Any other kind is ignored.
                val trackType = when (kind) {
                    "audio" -> C.TRACK_TYPE_AUDIO
                    "subtitles" -> C.TRACK_TYPE_TEXT
                    else -> return
                }
                val builder = player.trackSelectionParameters.buildUpon()
                // No subtitle choice turns text tracks off and clears the shown cues.
                if (choice == null && trackType == C.TRACK_TYPE_TEXT) {
                    builder.clearOverridesOfType(trackType)
                    builder.setTrackTypeDisabled(trackType, true)
                    player.trackSelectionParameters = builder.build()
                    current.onCues(CueGroup(emptyList(), 0))
                    return
                }
                // The choice is "<group index>:<track index>".
                val parts = choice?.split(':', limit = 2) ?: return
                // For example, "2:1" selects track 1 of group 2 in currentTracks; a null audio
                // choice, a missing part or a non-number returns with no change.
                val groupIndex = parts[0].toIntOrNull() ?: return
                val trackIndex = parts.getOrNull(1)?.toIntOrNull() ?: return
                val group = player.currentTracks.groups.getOrNull(groupIndex) ?: return
                // The group must match the requested kind, and the track index must be in range
                // and supported; otherwise the parameters stay as they are.
                if (group.type != trackType ||
                    trackIndex !in 0 until group.length || !group.isTrackSupported(trackIndex)
                ) return
                // Re-enables the type in case an earlier null subtitle choice disabled it.
                builder.setTrackTypeDisabled(trackType, false)
                builder.setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
                player.trackSelectionParameters = builder.build()
            }
            "seek" -> {
                // A missing seconds value reads as NaN and is answered as a failed seek; a missing
                // or non-positive token gets no answer at all.
                val seconds = message.optDouble("seconds")
                val token = message.optLong("token", -1L)
                val current = controller.session?.takeIf { it.sessionId == id } ?: return
                if (token <= 0L) return
                if (!seconds.isFinite() || seconds < 0.0 ||
                    player.duration <= 0L || !player.isCurrentMediaItemSeekable
                ) {
                    current.sendSeeked(token, false)
                    return
                }
                // Seconds become whole milliseconds, capped at the duration: 12.3456 gives 12345
                // ms, and 9999 s against a 600000 ms duration gives 600000.
                val target = (seconds * 1_000).toLong()
                val bounded = minOf(target, player.duration)
                player.seekTo(bounded)
                // The timeline is reported before the seek is acknowledged with its token.
                current.reportTimeline()
                current.sendSeeked(token, true)
            }
            "position" -> {
                val rootWidth = view.width
                val rootHeight = view.height
                val playerView = controller.view
                val current = controller.session?.takeIf { it.sessionId == id }
                // The WebView reports 0x0 before its first layout, so positions that arrive then
                // are ignored.
                if (current == null || rootWidth == 0 || rootHeight == 0) return
                val x = message.optDouble("x")
                val y = message.optDouble("y")
                val width = message.optDouble("width")
                val height = message.optDouble("height")
                val viewportWidth = message.optDouble("viewportWidth")
                val values = listOf(x, y, width, height, viewportWidth)
                if (values.any { !it.isFinite() } || viewportWidth <= 0.0 ||
                    width < 0.0 || height < 0.0
                ) return
                // Page coordinates are scaled by the ratio of view width to page viewport width.
                val scale = rootWidth / viewportWidth
                // With rootWidth 1920 and viewportWidth 960 the scale is 2, so x=100 and width=400
                // give left 200 and right 1000. right and bottom are clamped to at least left and
                // top, so the size is never negative.
                val left = (x * scale).coerceIn(0.0, rootWidth.toDouble()).roundToInt()
                val top = (y * scale).coerceIn(0.0, rootHeight.toDouble()).roundToInt()
                val right = ((x + width) * scale).coerceIn(left.toDouble(), rootWidth.toDouble()).roundToInt()
                val bottom = ((y + height) * scale).coerceIn(top.toDouble(), rootHeight.toDouble()).roundToInt()
                val currentParams = playerView.layoutParams as FrameLayout.LayoutParams
                // Layout params are replaced only when the rectangle changes, to avoid a relayout
                // on every repeated message.
                if (left != currentParams.leftMargin || top != currentParams.topMargin || right - left != currentParams.width || bottom - top != currentParams.height) {
                    val updated = FrameLayout.LayoutParams(right - left, bottom - top)
                    updated.leftMargin = left
                    updated.topMargin = top
                    playerView.layoutParams = updated
                }
                // The player is shown only when the rectangle has a non-zero width and height.
                controller.setVisible(right > left && bottom > top)
            }
        }
    }

    @SuppressLint("HardwareIds")
    private fun readDeviceMac(): String? =
        runCatching {
            // Interfaces are sorted by name so the same one is picked each time. Loopback
            // interfaces, unreadable addresses and addresses that are not 6 bytes long are
            // skipped, and the rest are written as uppercase hex separated by colons. Any
            // exception gives null.
            NetworkInterface.getNetworkInterfaces()?.toList()
                .orEmpty()
                .sortedBy { it.name }
                .asSequence()
                .filterNot { it.isLoopback }
                .mapNotNull { runCatching { it.hardwareAddress }.getOrNull() }
                .filter { it.size == 6 }
                .map { address -> address.joinToString(":") { "%02X".format(it) } }
                // Skips placeholder addresses reported instead of a real one.
                .firstOrNull {
                    it != "00:00:00:00:00:00" && it != "FF:FF:FF:FF:FF:FF" &&
                        it != "02:00:00:00:00:00"
                }
        }.getOrNull()

    private fun readAndroidId(): String? =
        runCatching {
            // The value is trimmed and used only if it has at least 8 characters; otherwise the
            // result is null.
            @Suppress("HardwareIds")
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)?.trim()
                ?.takeIf { it.length >= 8 }
        }.getOrNull()

    /**
     * Does nothing until a page has connected.
     */
    fun send(message: JSONObject) { page?.postMessage(message.toString()) }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Media and channel keys go to the page as "remoteKey" messages with their phase and a
        // repeat flag.
        val key = when (event.keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> "MediaPlayPause"
            KeyEvent.KEYCODE_MEDIA_PLAY -> "MediaPlay"
            KeyEvent.KEYCODE_MEDIA_PAUSE -> "MediaPause"
            KeyEvent.KEYCODE_MEDIA_REWIND -> "MediaRewind"
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> "MediaFastForward"
            KeyEvent.KEYCODE_CHANNEL_UP -> "ChannelUp"
            KeyEvent.KEYCODE_CHANNEL_DOWN -> "ChannelDown"
            else -> null
        }
        if (key != null && page != null) {
            if (event.action == KeyEvent.ACTION_DOWN || event.action == KeyEvent.ACTION_UP) {
                send(JSONObject()
                    .put("type", "remoteKey")
                    .put("key", key)
                    .put("phase", if (event.action == KeyEvent.ACTION_UP) "up" else "down")
                    .put("repeat", event.repeatCount > 0)
                )
            }
            // Once the page is connected, a mapped key is consumed even for actions other than
            // down or up, so the default handling never sees it. Other keys, or any key before
            // connect, go to super.
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Only a tracked, uncanceled back release counts as a back press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking && !event.isCanceled) {
            goBack()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    fun goBack() {
        // Before connect, back closes the activity; after it, the page decides what back does.
        if (page == null) finish() else send(JSONObject().put("type", "back"))
    }

    /**
     * A 404 with no body.
     */
    fun emptyResponse(): WebResourceResponse = WebResourceResponse(
        "text/plain", "UTF-8", 404, "Not Found", emptyMap(), null
    )

    override fun onStart() { super.onStart(); active = true }
    override fun onStop() {
        // active is cleared first, so "play" requests that arrive while stopping are refused. The
        // session is read before stopping so that "idle" can be reported for it.
        active = false
        playback?.let {
            it.session?.let { current ->
                it.stopCurrent(true)
                it.sendState(current.sessionId, "idle", null)
            }
        }
        super.onStop()
    }
    override fun onDestroy() {
        // The order matters: page is cleared first so nothing more is sent, and the player view is
        // detached from the player before the player is released.
        page = null
        thumbs?.executor?.shutdown()
        thumbs = null
        playback?.let {
            it.stopCurrent(true)
            it.view.player = null
            it.player.release()
        }
        playback = null
        webView?.let {
            // The listener is removed and the WebView is detached from its parent before it is
            // destroyed.
            WebViewCompat.removeWebMessageListener(it, BRIDGE)
            (it.parent as? FrameLayout)?.removeView(it)
            it.destroy()
        }
        webView = null
        super.onDestroy()
    }
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive mode is applied again each time the window regains focus, using the old flags
        // below API 30 and the insets controller from API 30 on.
        if (!hasFocus) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } else window.insetsController?.apply {
            hide(WindowInsets.Type.systemBars())
            systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }
    companion object {
        /**
         * The default domain of WebViewAssetLoader.
         */
        const val ASSET_HOST = "appassets.androidplatform.net"
        const val ASSET_ORIGIN = "https://$ASSET_HOST"
        const val BRIDGE = "lumaAndroid"
        /**
         * Shared by the layout and the WebView, and used whenever the WebView is not transparent.
         */
        val ROOT_BG = Color.rgb(7, 12, 20)
    }
}
