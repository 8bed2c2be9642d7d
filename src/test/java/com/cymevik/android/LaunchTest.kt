/*
 * Launches MainActivity under different device conditions and checks what it does first. The cases
 * are whether it finishes, whether only the WebView notice appears, which page URL the WebView
 * loads, the identity reply to connect, and how the asset host answers requests. Each test
 * launches its own activity through TvHost.
 */
package com.cymevik.android

import android.content.Intent
import android.provider.Settings
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.cymevik.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun withoutLeanbackFinishesAtOnce() {
        // A launch with leanback false leaves the activity finishing right after it starts.
        assertTrue(TvHost.launch(leanback = false).get().isFinishing)
    }

    @Test
    fun olderWebViewShowsOnlyTheNotice() {
        // With WebView 104.0.5112.97, the content root's first child is a TextView holding the
        // webview_required string.
        val activity = TvHost.launch(webViewVersion = "104.0.5112.97").get()
        val notice = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        assertEquals(activity.getString(R.string.webview_required), notice.text.toString())
    }

    @Test
    fun tvShowsThePlayerUnderTheBundledPage() {
        val activity = TvHost.launch().get()
        assertTrue(TvHost.player(activity) is PlayerView)
        val page = "https://appassets.androidplatform.net/assets/android.html"
        assertEquals(page, shadowOf(TvHost.webView(activity)).lastLoadedUrl)
        // The demoFixtures extra adds ?demo=fixtures to the same page URL.
        val demo = TvHost.launch(Intent().putExtra("demoFixtures", true)).get()
        assertEquals("$page?demo=fixtures", shadowOf(TvHost.webView(demo)).lastLoadedUrl)
    }

    @Test
    fun connectIsAnsweredWithIdentity() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // The id is stored with spaces around it, and the identity reply carries it trimmed.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, " 0123456789abcdef ")
        val view = TvHost.webView(TvHost.launch().get())
        TvHost.post(view, """{"type":"connect"}""")
        val identity = TvHost.replies(view).single()
        assertEquals("identity", identity.getString("type"))
        assertEquals("0123456789abcdef", identity.getString("deviceId"))
        // optString falls back to a well-formed value, so this passes when "mac" is absent and
        // checks its format of six upper-case hex pairs when it is present.
        assertTrue(identity.optString("mac", "00:11:22:AA:BB:CC").matches(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}")))
        // Too short an id is left out.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "1234567")
        TvHost.post(view, """{"type":"connect"}""")
        assertTrue(!TvHost.replies(view).last().has("deviceId"))
    }

    @Test
    fun assetHostServesTheBundledPageAndNothingElse() {
        val activity = TvHost.launch().get()
        val client = shadowOf(TvHost.webView(activity)).webViewClient
        // A bundled asset is served, and any other path on the asset host gives 404. The same path
        // on another host returns null, so the WebView loads it itself.
        val page = client.shouldInterceptRequest(null, TvHost.request("https://appassets.androidplatform.net/assets/android.html"))!!
        assertTrue(page.data.reader().readText().contains("lumaAndroid"))
        assertEquals(404, client.shouldInterceptRequest(null, TvHost.request("https://appassets.androidplatform.net/other"))!!.statusCode)
        assertNull(client.shouldInterceptRequest(null, TvHost.request("https://example.com/assets/android.html")))
    }
}
