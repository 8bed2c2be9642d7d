/*
 * Requests /proxy and /thumb on the asset host through the WebViewClient of a launched
 * MainActivity. The requests go to a loopback HttpServer that serves redirect chains, a redirect
 * to ftp, a 404 and a counted JPEG. The server is started in serve and stopped after each test,
 * and each test gets a fresh activity. The last test runs ThumbnailCache.trimCache on its own over
 * sparse files.
 */
package com.cymevik.android

import android.net.Uri
import android.webkit.WebViewClient
import app.proxy.ThumbnailCache
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import fixtures.FixtureServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress

/** The page's /proxy and /thumb routes through the activity's ProxyWebViewClient. */
@RunWith(RobolectricTestRunner::class)
class ProxyTest {
    /**
     * The server is bound to loopback on a free port, and local builds URLs from that port.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private lateinit var activity: MainActivity
    private lateinit var client: WebViewClient
    /**
     * Counts requests to /thumb.jpg, to show that the cache answers the second one.
     */
    private var thumbFetches = 0

    private fun answer(exchange: HttpExchange, status: Int, type: String, body: String, location: String? = null) {
        location?.let { exchange.responseHeaders.set("Location", it) }
        FixtureServer.answer(exchange, status, type, body.toByteArray())
    }

    @Before
    fun serve() {
        // /hop/N redirects N times, by relative Locations, before the page.
        server.createContext("/hop/") {
            // The last path segment is the number of hops left. For example, /hop/2 answers 302 to
            // "1", which resolves against /hop/2 to /hop/1, and /hop/0 finally gives the page.
            val left = it.requestURI.path.substringAfterLast('/').toInt()
            if (left > 0) answer(it, 302, "text/plain", "", "${left - 1}") else answer(it, 200, "text/html; charset=utf-8", "<p>hello</p>")
        }
        server.createContext("/away") { answer(it, 302, "text/plain", "", "ftp://127.0.0.1/file") }
        server.createContext("/missing") { answer(it, 404, "text/plain", "gone") }
        server.createContext("/thumb.jpg") { thumbFetches++; answer(it, 200, "image/jpeg", "JPEG") }
        server.start()
        activity = TvHost.launch().get()
        client = shadowOf(TvHost.webView(activity)).webViewClient
    }

    @After
    fun stopServing() = server.stop(0)

    private fun get(route: String, url: String) =
        client.shouldInterceptRequest(null, TvHost.request("https://appassets.androidplatform.net/$route?url=${Uri.encode(url)}"))!!

    private fun local(path: String) = "http://127.0.0.1:${server.address.port}$path"

    @Test
    fun proxyFollowsRedirectsByHand() {
        // The charset in the Content-Type is split off into encoding, while the status and reason
        // phrase pass through.
        val page = get("proxy", local("/hop/1"))
        assertEquals(listOf(200, "OK", "text/html", "utf-8", "<p>hello</p>"),
            listOf(page.statusCode, page.reasonPhrase, page.mimeType, page.encoding, page.data.reader().readText()))
        // Five redirects are still accepted, and an upstream 404 is passed on as 404.
        assertEquals(200, get("proxy", local("/hop/5")).statusCode)
        assertEquals(404, get("proxy", local("/missing")).statusCode)
        // One redirect too many, a redirect away from http(s) and a closed port fail upstream.
        for (path in listOf("/hop/6", "/away")) assertEquals(502, get("proxy", local(path)).statusCode)
        assertEquals(502, get("proxy", "http://127.0.0.1:1/").statusCode)
        // parseHttpUri takes absolute http(s) URIs with a host, no user info, no fragment.
        for (url in listOf("ftp://127.0.0.1/", "/hop/0", "http://user@127.0.0.1/", local("/hop/0#top"), "http://" + "a".repeat(8200))) {
            assertEquals(url, 400, get("proxy", url).statusCode)
        }
    }

    @Test
    fun thumbnailsAreFetchedOnceThenReadFromTheCache() {
        val thumbs = activity.thumbs!!
        // An upstream 404 is passed on and a file URI is refused with 400; neither leaves anything
        // in the cache.
        assertEquals(404, get("thumb", local("/missing")).statusCode)
        assertEquals(400, get("thumb", "file:///etc/hosts").statusCode)
        assertEquals(emptyList<String>(), thumbs.cacheDir.list()!!.toList())
        val first = get("thumb", local("/thumb.jpg"))
        assertEquals(listOf("image/jpeg", "JPEG"), listOf(first.mimeType, first.data.reader().readText()))
        // With the server stopped, the second request is served from the cached file, so the
        // server saw only one fetch.
        server.stop(0)
        assertEquals("JPEG", get("thumb", local("/thumb.jpg")).data.reader().readText())
        assertEquals(1, thumbFetches)
        // The only file left has a 36-character UUID name followed by .jpg, and no temporary file
        // remains.
        assertEquals(listOf(".jpg"), thumbs.cacheDir.list()!!.map { it.substring(36) })
    }

    @Test
    fun trimCacheDeletesTheOldestJpegsDownTo36MiB() {
        val cache = ThumbnailCache(RuntimeEnvironment.getApplication())
        val mebibyte = 1L shl 20
        // setLength makes an 8 MiB sparse file without writing data. The last-modified time is a
        // fixed instant minus age, so a larger age means an older file and 6.jpg is the oldest.
        fun sparse(name: String, age: Long) = File(cache.cacheDir, name).apply {
            RandomAccessFile(this, "rw").use { it.setLength(8 * mebibyte) }
            setLastModified(1_000_000_000_000 - age)
        }
        // Six files of 8 MiB are 48 MiB, not over the bound: all stay.
        for (age in 1L..6L) sparse("$age.jpg", age * 1000)
        // other.bin is not a .jpg, so it is neither counted nor deleted.
        sparse("other.bin", 0)
        cache.trimCache()
        assertEquals(7, cache.cacheDir.list()!!.size)
        // At 56 MiB the three oldest go, leaving 32 MiB; other files stay.
        sparse("new.jpg", 0)
        cache.trimCache()
        // 4.jpg, 5.jpg and 6.jpg were the oldest and were deleted, leaving 56 − 24 = 32 MiB.
        assertEquals(listOf("1.jpg", "2.jpg", "3.jpg", "new.jpg", "other.bin"), cache.cacheDir.list()!!.sorted())
    }
}
