/*
 * Plays media through the page's play, pause, resume, stop, track, seek and position messages,
 * with a loopback HttpServer from FixtureServer serving the streams. Replies such as state,
 * tracks, timeline, size, subtitle and seeked are read back and filtered by item id. One test
 * builds a PlaybackController and PlaybackEventReporter directly, to step the retry timer on the
 * handler's looper. Before each test serve starts a fresh server, which adds /busy (always 503)
 * and /master.m3u8 (one 64000 bit/s variant), and stopServing stops it afterwards.
 */
package com.cymevik.android

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import app.proxy.PlaybackController
import app.proxy.PlaybackEventReporter
import com.sun.net.httpserver.HttpServer
import fixtures.FixtureServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** The page's playback messages through MainActivity, the media from a loopback server. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private lateinit var server: HttpServer
    private lateinit var host: ActivityController<MainActivity>
    private lateinit var view: WebView

    @Before
    fun serve() {
        // Port 0 lets the system pick a free port; play builds its URLs from server.address.port.
        server = FixtureServer.start(0)
        server.createContext("/busy") { FixtureServer.answer(it, 503, "text/plain", ByteArray(0)) }
        // A master playlist whose single variant declares BANDWIDTH 64000, used to check the
        // bitrate in a live item's size reply.
        server.createContext("/master.m3u8") {
            FixtureServer.answer(it, 200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=64000\nlive.m3u8\n".toByteArray())
        }
    }

    @After
    fun stopServing() = server.stop(0)

    private fun connect(intent: Intent = Intent()) {
        // Launches with the given intent, keeps its WebView and posts connect, so later messages
        // reach a connected page.
        host = TvHost.launch(intent)
        view = TvHost.webView(host.get())
        TvHost.post(view, """{"type":"connect"}""")
    }

    private fun send(message: String) = TvHost.post(view, message)

    /** Connects and plays /live.ts as item 1 without autoplay, until it is ready. */
    private fun connectToAReadyItem() {
        connect()
        play(1, "/live.ts", autoplay = false)
        TvHost.awaitState(view, 1, "ready")
    }

    /**
     * Posts a play message for a path on the loopback server; vod and autoplay default to true.
     */
    private fun play(id: Long, path: String, vod: Boolean = true, autoplay: Boolean = true) =
        send("""{"type":"play","id":$id,"url":"http://127.0.0.1:${server.address.port}$path","vod":$vod,"autoplay":$autoplay}""")

    /**
     * Returns the replies for the given id, optionally of one type only; optLong counts replies
     * without an id as id 0.
     */
    private fun sent(id: Long, type: String? = null) =
        TvHost.replies(view).filter { it.optLong("id") == id && (type == null || it.getString("type") == type) }

    private fun states(id: Long) = sent(id, "state").map { it.getString("state") }

    /**
     * TvHost.player gives the view that MainActivity shows the player in, and exoPlayer is the
     * Player attached to that view.
     */
    private val playerView get() = TvHost.player(host.get()) as PlayerView

    private val exoPlayer: Player get() = playerView.player!!

    @Test
    fun playTakesRisingIdsOnlyWhileStarted() {
        connect()
        // A non-http URL is answered at once with "unsupported", and the player stays hidden.
        send("""{"type":"play","id":1,"url":"ftp://127.0.0.1/live.ts"}""")
        assertEquals(listOf("unsupported"), states(1))
        assertEquals(View.GONE, playerView.visibility)
        play(2, "/live.ts", autoplay = false)
        TvHost.awaitState(view, 2, "ready")
        // Item 2 is current, so a play for the lower id 1 and a repeat of id 2 are both ignored:
        // after idling 500 ms, item 2's states are still just loading and ready.
        play(1, "/live.ts")
        play(2, "/live.ts")
        TvHost.idle(500)
        assertEquals(listOf("loading", "ready"), states(2))
        // Stopping the activity ends item 2 with "idle", and a play sent while stopped gets no
        // reply at all.
        host.stop()
        assertEquals("idle", states(2).last())
        play(3, "/live.ts")
        assertEquals(emptyList<JSONObject>(), sent(3))
    }

    @Test
    fun demoChannelsPlayTheFixtureStreams() {
        // The demo channels point at a fixture server on the fixed port 8787, so one is started
        // here and stopped in the finally block.
        val fixtures = FixtureServer.start(8787)
        try {
            connect(Intent().putExtra("demoFixtures", true))
            // In demo mode a play names a channel instead of a url, and "hls" plays live.m3u8 from
            // that server.
            send("""{"type":"play","id":1,"channel":"hls"}""")
            TvHost.awaitState(view, 1, "playing")
            assertEquals("http://127.0.0.1:8787/live.m3u8", exoPlayer.currentMediaItem!!.localConfiguration!!.uri.toString())
            send("""{"type":"play","id":2,"channel":"ts"}""")
            TvHost.awaitState(view, 2, "playing")
            // A play by url is answered with "unsupported" in demo mode.
            play(3, "/live.ts")
            assertEquals(listOf("unsupported"), states(3))
        } finally {
            fixtures.stop(0)
        }
    }

    @Test
    fun reporterSendsTheEventsOfAPlayedItem() {
        connect()
        play(1, "/live.ts")
        // With autoplay, /live.ts plays to its end through loading, playing and ended.
        TvHost.awaitState(view, 1, "ended")
        assertEquals(listOf("loading", "playing", "ended"), states(1))
        val tracks = sent(1, "tracks").last()
        // Track ids take the form "group:track", so the first audio track is "1:0". The timeline
        // reports the 2.8 s duration, and the size reply reports the 64 px width.
        assertEquals("1:0", tracks.getJSONArray("audio").getJSONObject(0).getString("id"))
        assertEquals(2.8, sent(1, "timeline").last().getDouble("duration"), 0.0)
        assertEquals(64, sent(1, "size").last().getInt("width"))
        // A live item (vod false) gets no timeline or tracks; its size carries the variant's bitrate.
        play(2, "/master.m3u8", vod = false)
        TvHost.idle(20_000) { sent(2, "size").isNotEmpty() }
        // The bitrate in the live item's size reply is the variant's BANDWIDTH from /master.m3u8.
        assertEquals(64000, sent(2, "size").first().getInt("bitrate"))
        assertEquals(emptyList<JSONObject>(), sent(2, "timeline") + sent(2, "tracks"))
    }

    @Test
    fun failuresRetryOnceWhenWorthIt() {
        connect()
        // /busy answers 503, and the first failure is retried once, so "loading" appears twice
        // before an "error" of kind "network".
        play(1, "/busy")
        TvHost.awaitState(view, 1, "error")
        assertEquals(listOf("loading", "loading", "error"), states(1))
        assertEquals("network", sent(1, "state").last().getString("kind"))
        // A 404 for /missing.ts goes straight to error with no retry.
        play(2, "/missing.ts")
        TvHost.awaitState(view, 2, "error")
        assertEquals(listOf("loading", "error"), states(2))
        // An ended live item is a network error: one retry, then the error, and never "ended".
        play(3, "/live.ts", vod = false)
        // Item 3 plays twice, once at first and once after the retry, then ends in error.
        TvHost.awaitState(view, 3, "error")
        TvHost.idle(500)
        assertEquals(listOf(2, "error"), listOf(states(3).count { it == "playing" }, states(3).last()))
        assertTrue("ended" !in states(3))
    }

    @Test
    fun retryRulesOfTheReporter() {
        // The controller's sender collects each message it is given, and its visibility callback
        // does nothing.
        val sent = mutableListOf<JSONObject>()
        val controller = PlaybackController(RuntimeEnvironment.getApplication(), { sent.add(it) }, {})
        val item = MediaItem.fromUri("http://127.0.0.1:1/a.ts")
        // The reporter is built for this controller but is not yet its session.
        val reporter = PlaybackEventReporter(controller, 4, item, true, false)
        // Callbacks of a reporter that is not the session are ignored.
        reporter.onPlayerError(PlaybackException("gone", null, 1002))
        assertTrue(sent.isEmpty())
        controller.session = reporter
        // Once the reporter is the session, code 4001 gives an error of kind "decode" at once.
        reporter.onPlayerError(PlaybackException("bad picture", null, 4001))
        assertEquals("decode", sent.last().getString("kind"))
        // Code 1002 first sends "loading" and schedules a retry on the controller's handler.
        reporter.onPlayerError(PlaybackException("timeout", null, 1002))
        assertEquals("loading", sent.last().getString("state"))
        // The retry runs after 1200 ms: at 1199 ms the player has no item, and at 1200 ms the same
        // MediaItem is back in the player.
        shadowOf(controller.handler.looper).idleFor(Duration.ofMillis(1199))
        assertEquals(0, controller.player.mediaItemCount)
        shadowOf(controller.handler.looper).idleFor(Duration.ofMillis(1))
        assertEquals(item, controller.player.currentMediaItem)
        // A second 1002 from the same reporter is not retried again, and it ends in an error of
        // kind "network".
        reporter.onPlayerError(PlaybackException("timeout", null, 1002))
        assertEquals(listOf("error", "network"), listOf(sent.last().getString("state"), sent.last().getString("kind")))
    }

    @Test
    fun pauseResumeAndStopActOnTheirIdOnly() {
        // Item 1 is ready but not playing, since it has no autoplay; messages for id 9 are checked
        // to leave it unchanged.
        connectToAReadyItem()
        send("""{"type":"resume","id":9}""")
        TvHost.idle(300)
        assertEquals(false, exoPlayer.playWhenReady)
        // resume and pause for id 1 set playWhenReady and are answered with "playing" and
        // "paused".
        send("""{"type":"resume","id":1}""")
        TvHost.awaitState(view, 1, "playing")
        send("""{"type":"pause","id":9}""")
        assertEquals(true, exoPlayer.playWhenReady)
        send("""{"type":"pause","id":1}""")
        TvHost.awaitState(view, 1, "paused")
        // Positioning makes the view visible. A stop for id 9 leaves it shown, and a stop for id 1
        // hides it and leaves the player idle.
        send("""{"type":"position","id":1,"x":0,"y":0,"width":480,"height":270,"viewportWidth":960}""")
        send("""{"type":"stop","id":9}""")
        assertEquals(View.VISIBLE, playerView.visibility)
        send("""{"type":"stop","id":1}""")
        assertEquals(listOf(View.GONE, Player.STATE_IDLE), listOf(playerView.visibility, exoPlayer.playbackState))
    }

    @Test
    fun trackChoicesSetTheOverrides() {
        connectToAReadyItem()
        // The video group, an index out of range, no track part and a non-number change nothing.
        for (choice in listOf("0:0", "1:7", "1", "x:0")) send("""{"type":"track","id":1,"kind":"audio","track":"$choice"}""")
        assertTrue(exoPlayer.trackSelectionParameters.overrides.isEmpty())
        // The valid choice "1:0" sets one audio override for track 0 of that group.
        send("""{"type":"track","id":1,"kind":"audio","track":"1:0"}""")
        val override = exoPlayer.trackSelectionParameters.overrides.values.single()
        assertEquals(listOf(C.TRACK_TYPE_AUDIO, 0), listOf(override.type, override.trackIndices.single()))
        // A null subtitle track disables the text track type and sends an empty subtitle text.
        send("""{"type":"track","id":1,"kind":"subtitles","track":null}""")
        assertTrue(C.TRACK_TYPE_TEXT in exoPlayer.trackSelectionParameters.disabledTrackTypes)
        assertEquals("", sent(1, "subtitle").single().getString("text"))
    }

    @Test
    fun seekIsCappedAndAnswered() {
        connectToAReadyItem()
        // 1.2345 s is 1234.5 ms, and the player lands at position 1234.
        send("""{"type":"seek","id":1,"seconds":1.2345,"token":6}""")
        assertEquals(1234L, exoPlayer.currentPosition)
        // 9999 s is past the end, so the position is capped at the duration. A timeline reply goes
        // out, then "seeked" with token 7 and succeeded true.
        send("""{"type":"seek","id":1,"seconds":9999,"token":7}""")
        val (timeline, seeked) = TvHost.replies(view).takeLast(2)
        assertEquals(listOf("timeline", "seeked", 7L, true),
            listOf(timeline.getString("type"), seeked.getString("type"), seeked.getLong("token"), seeked.getBoolean("succeeded")))
        assertEquals(exoPlayer.duration / 1000.0, timeline.getDouble("position"), 0.001)
        // A negative time is answered with succeeded false.
        send("""{"type":"seek","id":1,"seconds":-1,"token":8}""")
        assertEquals(false, sent(1, "seeked").last().getBoolean("succeeded"))
        // A seek with no token gets no seeked reply, so the count stays at the three replies for
        // tokens 6, 7 and 8.
        send("""{"type":"seek","id":1,"seconds":1}""")
        assertEquals(3, sent(1, "seeked").size)
    }

    @Test
    fun positionLaysThePlayerOutScaled() {
        connectToAReadyItem()
        // Page coordinates assume a 960 px viewport and are scaled to the WebView's width.
        val scale = view.width / 960.0
        send("""{"type":"position","id":1,"x":100,"y":50,"width":400,"height":225,"viewportWidth":960}""")
        val params = playerView.layoutParams as FrameLayout.LayoutParams
        // The width is the rounded right edge minus the rounded left edge. For example, with a
        // 1920 px view the scale is 2, giving left 200, top 100 and width 1000 − 200 = 800.
        assertEquals(listOf(Math.round(100 * scale).toInt(), Math.round(50 * scale).toInt(), Math.round(500 * scale).toInt() - Math.round(100 * scale).toInt()),
            listOf(params.leftMargin, params.topMargin, params.width))
        // A shown player makes the WebView background transparent, so the video shows through.
        assertEquals(listOf(View.VISIBLE, Color.TRANSPARENT), listOf(playerView.visibility, shadowOf(view).backgroundColor))
        // A zero width hides the player and gives the WebView back MainActivity.ROOT_BG.
        send("""{"type":"position","id":1,"x":100,"y":50,"width":0,"height":225,"viewportWidth":960}""")
        assertEquals(listOf(View.GONE, MainActivity.ROOT_BG), listOf(playerView.visibility, shadowOf(view).backgroundColor))
    }
}
