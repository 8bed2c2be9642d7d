package app.proxy;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import com.cymevik.android.MainActivity;

// Answers the page's requests to the asset host: /assets/ from the app's assets, any other path
// with a 404. Requests to other hosts load as usual.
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
        return path != null && path.startsWith("/assets/") ? loader.shouldInterceptRequest(url) : activity.emptyResponse();
    }
}
