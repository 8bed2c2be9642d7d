/*
 * Stand-in: a Robolectric shadow of WebView that hands androidx.webkit the class loader holding
 * SupportLibReflectionUtil, the glue stand-in, where a device hands the WebView package's loader.
 * Registered for every run in robolectric.properties.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewGlueShadow extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return SupportLibReflectionUtil.class.getClassLoader();
    }

    @Resetter
    public static void reset() {
        ShadowWebView.reset();
        SupportLibReflectionUtil.forget();
    }
}
