package app.proxy;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import com.cymevik.android.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import kotlin.collections.MapsKt;

// Answers the page's requests to the asset host: /assets/ from the app's assets, /proxy?url= and
// /thumb?url= fetched natively for the page, any other path with a 404. Requests to other hosts
// load as usual.
public final class ProxyWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public final WebViewAssetLoader loader;

    public ProxyWebViewClient(MainActivity activity, WebViewAssetLoader loader) {
        this.activity = activity;
        this.loader = loader;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        if (!MainActivity.ASSET_HOST.equals(url.getHost())) {
            return null;
        }
        String path = url.getPath();
        if ("/proxy".equals(path)) {
            return proxy(url.getQueryParameter("url"));
        }
        if ("/thumb".equals(path)) {
            return thumbnail(url.getQueryParameter("url"));
        }
        return path != null && path.startsWith("/assets/") ? loader.shouldInterceptRequest(url) : activity.emptyResponse();
    }

    // The remote response with its status, reason phrase, MIME type and charset; its body closes
    // the connection when the WebView closes it.
    private WebResourceResponse proxy(String url) {
        URI uri = WebResponses.parseHttpUri(url);
        if (uri == null) {
            return WebResponses.errorResponse(400);
        }
        try {
            HttpURLConnection connection = fetch(uri);
            int status = connection.getResponseCode();
            InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            // "text/html; charset=utf-8" gives text/html and utf-8.
            String contentType = connection.getContentType();
            String[] type = contentType == null ? new String[]{null} : contentType.split("(?i);\\s*charset=", 2);
            return new WebResourceResponse(type[0], type.length > 1 ? type[1] : null, status, connection.getResponseMessage(), MapsKt.emptyMap(),
                    new ConnectionClosingStream(body == null ? new ByteArrayInputStream(new byte[0]) : body, connection));
        } catch (IOException | RuntimeException error) {
            return WebResponses.errorResponse(502);
        }
    }

    // Served from the cache as <key>.jpg, the key a name-based UUID of the url; else fetched, a 2xx
    // body written to a temporary file and renamed, so that a cached file is always whole.
    private WebResourceResponse thumbnail(String url) {
        URI uri = WebResponses.parseHttpUri(url);
        if (uri == null) {
            return ThumbnailCache.errorResponse(400);
        }
        try {
            ThumbnailCache thumbs = activity.getThumbs();
            String key = UUID.nameUUIDFromBytes(uri.toString().getBytes(StandardCharsets.UTF_8)).toString();
            File file = new File(thumbs.cacheDir, key + ".jpg");
            if (!file.isFile()) {
                HttpURLConnection connection = fetch(uri);
                int status = connection.getResponseCode();
                if (status < 200 || status > 299) {
                    connection.disconnect();
                    return ThumbnailCache.errorResponse(status);
                }
                File temp = new File(thumbs.cacheDir, key + "." + thumbs.counter.incrementAndGet() + ".tmp");
                try (InputStream body = new ConnectionClosingStream(connection.getInputStream(), connection);
                     OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = body.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                    }
                }
                temp.renameTo(file);
                thumbs.executor.execute(thumbs::trimCache);
            }
            return new WebResourceResponse("image/jpeg", null, new FileInputStream(file));
        } catch (IOException | RuntimeException error) {
            return ThumbnailCache.errorResponse(502);
        }
    }

    // Opens uri, following redirects by hand since a WebResourceResponse cannot carry a 3xx: at
    // most 5, each Location resolved against the current URI and checked again by parseHttpUri.
    private static HttpURLConnection fetch(URI uri) throws IOException {
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setInstanceFollowRedirects(false);
            if (!WebResponses.redirectCodes.contains(connection.getResponseCode())) {
                return connection;
            }
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            uri = redirects < 5 && location != null ? WebResponses.parseHttpUri(uri.resolve(location).toString()) : null;
            if (uri == null) {
                throw new IOException("Redirect refused: " + location);
            }
        }
    }
}
