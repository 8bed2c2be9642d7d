/*
 * Static helpers for WebView request handling: one checks a URL string for a plain absolute
 * http(s) URI, and one builds a body-less plain-text error response.
 */
package app.proxy;

import android.webkit.WebResourceResponse;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;

import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

public abstract class WebResponses {
    public static final Set redirectCodes = SetsKt.setOf(new Integer[]{301, 302, 303, 307, 308});

    // Accepts only absolute http(s) URIs with a host and without user info or fragment.
    public static URI parseHttpUri(String str) {
        // Null input and strings longer than 8192 chars are rejected before any parsing.
        if (str == null || str.length() > 8192) {
            return null;
        }
        URI parsedUri;
        try {
            // A syntax error becomes null here, so every rejection reaches the caller as the same
            // null.
            parsedUri = new URI(str);
        } catch (URISyntaxException error) {
            parsedUri = null;
        }
        if (parsedUri == null || !SetsKt.setOf(new String[]{"http", "https"}).contains(parsedUri.getScheme()) || parsedUri.getHost() == null || parsedUri.getUserInfo() != null || parsedUri.getFragment() != null) {
            return null;
        }
        return parsedUri;
    }

    public static WebResourceResponse errorResponse(int statusCode) {
        return new WebResourceResponse("text/plain", "UTF-8", statusCode, "Unavailable", MapsKt.emptyMap(), null);
    }
}
