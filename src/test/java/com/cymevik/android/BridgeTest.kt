/*
 * Drives a launched MainActivity through its page bridge in Robolectric. Messages are posted into
 * the WebView with TvHost.post, and the activity's replies are read back with TvHost.replies; each
 * reply is a JSONObject with a "type". Most tests first post {"type":"connect"}, whose reply is
 * "identity", because exit, hideKeyboard, media keys and back only act for a connected page. The
 * remaining tests check teardown on destroy, the system bar behaviour on focus, and the app.proxy
 * helpers called directly.
 */
package com.cymevik.android

import android.content.Context
import android.view.KeyEvent
import android.view.WindowInsetsController
import android.view.inputmethod.InputMethodManager
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.proxy.JsonMessageSender
import app.proxy.PlatformCompat
import app.proxy.TrackLookup
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The bridge's own commands, keys, back, the lifecycle and the helpers. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * Posting this marks the page as connected, and the activity answers with an "identity" reply,
     * which is why reply lists here start with it.
     */
    private val connect = """{"type":"connect"}"""

    /**
     * Gives the "type" of every reply the activity has sent to its WebView so far, in order.
     */
    private fun types(activity: MainActivity) = TvHost.replies(TvHost.webView(activity)).map { it.getString("type") }

    @Test
    fun exitAndHideKeyboardNeedAConnectedPage() {
        val activity = TvHost.launch().get()
        val view = TvHost.webView(activity)
        val keyboard = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        keyboard.showSoftInput(view, 0)
        // Before connect, both commands are ignored: the keyboard stays shown and the activity
        // does not finish.
        TvHost.post(view, """{"type":"hideKeyboard"}""")
        TvHost.post(view, """{"type":"exit"}""")
        assertEquals(listOf(true, false), listOf(shadowOf(keyboard).isSoftInputVisible, activity.isFinishing))
        // Once the page is connected, the same two commands hide the keyboard and finish the
        // activity.
        TvHost.post(view, connect)
        TvHost.post(view, """{"type":"hideKeyboard"}""")
        assertFalse(shadowOf(keyboard).isSoftInputVisible)
        TvHost.post(view, """{"type":"exit"}""")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun mediaKeysReachTheConnectedPage() {
        val activity = TvHost.launch().get()
        val play = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)
        // With no connected page the key is not consumed, so dispatchKeyEvent returns false.
        assertFalse(activity.dispatchKeyEvent(play))
        TvHost.post(TvHost.webView(activity), connect)
        assertTrue(activity.dispatchKeyEvent(play))
        // A repeat of the same key is sent again with repeat true, and an ACTION_UP is sent with
        // phase "up". DPAD_CENTER is not forwarded at all, so exactly three key messages follow
        // the identity reply.
        activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(play, 0, 1))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CHANNEL_UP))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        // drop(1) skips the identity reply to connect.
        val keys = TvHost.replies(TvHost.webView(activity)).drop(1).map { listOf(it.getString("key"), it.getString("phase"), it.getBoolean("repeat")) }
        assertEquals(listOf(listOf("MediaPlay", "down", false), listOf("MediaPlay", "down", true), listOf("ChannelUp", "up", false)), keys)
    }

    /**
     * Sends a back press as a down event and then an up event; when canceled is true, the up event
     * carries FLAG_CANCELED.
     */
    private fun pressBack(activity: MainActivity, canceled: Boolean = false) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        val up = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)
        activity.dispatchKeyEvent(if (canceled) KeyEvent.changeFlags(up, KeyEvent.FLAG_CANCELED) else up)
    }

    @Test
    fun backGoesToTheConnectedPageElseFinishes() {
        val first = TvHost.launch().get()
        // A canceled press does nothing, while a full press with no connected page finishes the
        // activity.
        pressBack(first, canceled = true)
        assertFalse(first.isFinishing)
        pressBack(first)
        assertTrue(first.isFinishing)
        val activity = TvHost.launch().get()
        TvHost.post(TvHost.webView(activity), connect)
        // With a connected page, both the back key and the system callback send "back" to the page
        // instead of finishing.
        pressBack(activity)
        // The system back callback, registered from API 33.
        activity.window.decorView.viewRootImpl.onBackInvokedDispatcher.topCallback.onBackInvoked()
        assertEquals(listOf("identity", "back", "back"), types(activity))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun destroyReleasesPlayerThumbnailsAndWebView() {
        val host = TvHost.launch()
        val activity = host.get()
        val view = TvHost.webView(activity)
        val playerView = TvHost.player(activity) as PlayerView
        val player = playerView.player as ExoPlayer
        val executor = activity.thumbs!!.executor
        TvHost.post(view, connect)
        // Runs the activity through pause, stop and destroy. Afterwards neither activity.send nor
        // a new connect reaches the page, so only the first identity reply remains.
        host.pause().stop().destroy()
        activity.send(JSONObject().put("type", "late"))
        TvHost.post(view, connect)
        assertEquals(listOf("identity"), TvHost.replies(view).map { it.getString("type") })
        // Destroy shuts down the thumbnail executor, detaches and releases the player, and
        // destroys the WebView.
        assertEquals(listOf(true, null, true, true), listOf(executor.isShutdown, playerView.player, player.isReleased, shadowOf(view).wasDestroyCalled()))
    }

    @Test
    fun focusHidesTheSystemBars() {
        val activity = TvHost.launch().get()
        activity.onWindowFocusChanged(true)
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, activity.window.insetsController!!.systemBarsBehavior)
    }

    @Test
    fun helpersDoWhatTheirCommentsSay() {
        val activity = TvHost.launch().get()
        TvHost.post(TvHost.webView(activity), connect)
        // JsonMessageSender calls the activity's send method, looked up by its name and signature,
        // with the given JSONObject, so "hello" reaches the page after identity.
        JsonMessageSender(activity, MainActivity::class.java, "send", "send(Lorg/json/JSONObject;)V").invoke(JSONObject().put("type", "hello"))
        assertEquals(listOf("identity", "hello"), types(activity))
        // The discovery request keeps the given feature list and asks for no active scan.
        val discovery = PlatformCompat.newRouteDiscoveryBuilder(listOf("android.media.route.feature.REMOTE_PLAYBACK")).build()
        assertEquals(listOf(listOf("android.media.route.feature.REMOTE_PLAYBACK"), false), listOf(discovery.preferredFeatures, discovery.shouldPerformActiveScan()))
        val controller = activity.window.insetsController!!
        // The behaviour is reset to the default first, so the assertion shows that hideSystemBars
        // set the swipe behaviour itself.
        controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_DEFAULT
        PlatformCompat.hideSystemBars(controller)
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, controller.systemBarsBehavior)
        // Builds a group of two handled tracks: only the second is selected, and only the first
        // has an average bitrate, 96000.
        val group = Tracks.Group(TrackGroup(Format.Builder().setAverageBitrate(96000).build(), Format.Builder().build()), false,
            intArrayOf(C.FORMAT_HANDLED, C.FORMAT_HANDLED), booleanArrayOf(false, true))
        // With 0 as the second argument, TrackLookup gives each track's selected flag, false then
        // true; with 1, it gives track 0's average bitrate, 96000.
        assertEquals(listOf(false, true, 96000), listOf(TrackLookup(group, 0).invoke(0), TrackLookup(group, 0).invoke(1), TrackLookup(group, 1).invoke(0)))
    }
}
