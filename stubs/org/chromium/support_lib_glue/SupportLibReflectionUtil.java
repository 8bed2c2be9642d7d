/*
 * Stand-in for the Chromium WebView's support-library glue, which Robolectric lacks. androidx.webkit
 * loads this class through WebView.getWebViewClassLoader() (answered by WebViewGlueShadow) and talks
 * to it through InvocationHandlers, by method name. It offers only WEB_MESSAGE_LISTENER, keeps the
 * listeners and the reply proxy of each WebView, lets a run post a message as the page (post) and
 * read what the app posted back (replies), and forgets all of it between runs.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.Features;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

public final class SupportLibReflectionUtil {
    private record Listener(List<String> origins, InvocationHandler handler) {}

    // What one WebView holds: its listeners by name, the page's reply proxy and what it received.
    private static final class Page {
        final Map<String, Listener> listeners = new HashMap<>();
        final List<String> replies = new ArrayList<>();
        Object peer;
        final InvocationHandler replyProxy = (proxy, method, args) -> switch (method.getName()) {
            case "getOrCreatePeer" -> peer != null ? peer : (peer = ((Callable<?>) args[0]).call());
            case "postMessage" -> replies.add((String) args[0]);
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }

    private static final Map<WebView, Page> pages = new WeakHashMap<>();

    private static Page page(WebView view) {
        return pages.computeIfAbsent(view, key -> new Page());
    }

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> switch (method.getName()) {
            case "getSupportedFeatures" -> new String[]{Features.WEB_MESSAGE_LISTENER};
            case "createWebView" -> provider((WebView) args[0]);
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }

    private static InvocationHandler provider(WebView view) {
        return (proxy, method, args) -> switch (method.getName()) {
            case "addWebMessageListener" -> page(view).listeners.put(
                    (String) args[0], new Listener(Arrays.asList((String[]) args[1]), (InvocationHandler) args[2]));
            case "removeWebMessageListener" -> page(view).listeners.remove((String) args[0]);
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }

    /**
     * Posts data from the main frame of a page of origin to the listener name of view, as the page's
     * name.postMessage(data) does; false when no such listener takes messages from that origin.
     */
    public static boolean post(WebView view, String name, String origin, String data) throws Throwable {
        Page page = page(view);
        Listener listener = page.listeners.get(name);
        if (listener == null || !listener.origins().contains(origin)) {
            return false;
        }
        InvocationHandler message = (proxy, method, args) -> switch (method.getName()) {
            case "getData" -> data;
            case "getPorts" -> new InvocationHandler[0];
            case "getSupportedFeatures" -> new String[0];
            default -> throw new UnsupportedOperationException(method.getName());
        };
        Method onPostMessage = WebMessageListenerBoundaryInterface.class.getMethod("onPostMessage",
                WebView.class, InvocationHandler.class, Uri.class, boolean.class, InvocationHandler.class);
        listener.handler().invoke(null, onPostMessage, new Object[]{view, message, Uri.parse(origin), true, page.replyProxy});
        return true;
    }

    /** The messages that the app posted to the page of view, oldest first. */
    public static List<String> replies(WebView view) {
        return page(view).replies;
    }

    static void forget() {
        pages.clear();
    }
}
