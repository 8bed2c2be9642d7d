/*
 * Stand-in: a Robolectric shadow of WebView that hands androidx.webkit the class loader holding
 * SupportLibReflectionUtil, the glue stand-in, where a device hands the WebView package's loader,
 * and that takes the size its parent gives it, as a device's WebView does. Registered for every run
 * in robolectric.properties.
 */
package org.chromium.support_lib_glue;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(WebView.class)
public class WebViewGlueShadow extends ShadowWebView {
    @RealObject
    private WebView view;

    @Implementation
    protected void onMeasure(int widthSpec, int heightSpec) {
        ReflectionHelpers.callInstanceMethod(View.class, view, "setMeasuredDimension",
                ClassParameter.from(int.class, View.MeasureSpec.getSize(widthSpec)),
                ClassParameter.from(int.class, View.MeasureSpec.getSize(heightSpec)));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        boolean changed = view.getLeft() != left || view.getTop() != top || view.getRight() != right || view.getBottom() != bottom;
        view.setLeft(left);
        view.setTop(top);
        view.setRight(right);
        view.setBottom(bottom);
        return changed;
    }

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
