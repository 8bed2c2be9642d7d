package com.cymevik.android

import android.content.Intent
import fixtures.FixtureServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start command (see README): MainActivity as a TV device, with the page's side played through
 * the WebView stand-in. It posts "connect", then each line of the file -Dmessages names, and prints
 * what the app sends back. Surefire runs it only when named with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val demo = System.getProperty("demo").toBoolean()
        // In demo mode the fixture server's stand-in serves the demo channels' streams.
        val fixtures = if (demo) FixtureServer.start(FixtureServer.port()) else null
        val activity = TvHost.launch(Intent().putExtra("demoFixtures", demo)).get()
        val view = TvHost.webView(activity)
        val lines = System.getProperty("messages")?.let { File(it).readLines() }.orEmpty()
        var shown = 0
        for ((index, message) in (listOf("""{"type":"connect"}""") + lines.filter { it.isNotBlank() }).withIndex()) {
            println("page -> app: $message")
            TvHost.post(view, message)
            // Only the file's messages wait for the player; the opening connect is answered at once.
            TvHost.idle(if (index == 0) 0 else 3000)
            val replies = TvHost.replies(view)
            replies.drop(shown).forEach { println("app -> page: $it") }
            shown = replies.size
        }
        println("activity finishing: ${activity.isFinishing}")
        fixtures?.stop(0)
    }
}
