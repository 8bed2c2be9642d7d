package app.proxy;

import android.webkit.WebResourceResponse;

import java.net.URI;
import java.util.Set;

import kotlin.Result;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

public abstract class WebResponses {
    public static final Set redirectCodes = SetsKt.setOf(new Integer[]{301, 302, 303, 307, 308});

    // Accepts only absolute http(s) URIs with a host and without user info or fragment.
    public static URI parseHttpUri(String str) {
        // Null input and input over 8192 characters are rejected before parsing.
        if (str == null || str.length() > 8192) {
            return null;
        }
        Object uri;
        try {
            uri = new URI(str);
        } catch (Throwable error) {
            uri = new Result.Failure(error);
        }
        if (uri instanceof Result.Failure) {
            uri = null;
        }
        URI parsedUri = (URI) uri;
        if (parsedUri == null || !SetsKt.setOf(new String[]{"http", "https"}).contains(parsedUri.getScheme()) || parsedUri.getHost() == null || parsedUri.getUserInfo() != null || parsedUri.getFragment() != null) {
            return null;
        }
        return parsedUri;
    }

    public static WebResourceResponse errorResponse(int statusCode) {
        return new WebResourceResponse("text/plain", "UTF-8", statusCode, "Unavailable", MapsKt.emptyMap(), null);
    }
}
