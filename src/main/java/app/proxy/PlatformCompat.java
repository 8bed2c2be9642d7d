package app.proxy;

import android.media.RouteDiscoveryPreference;
import android.view.WindowInsetsController;

import e2.w0_2;

public abstract class PlatformCompat {
    public static void prepare() {
    }

    public static RouteDiscoveryPreference.Builder newRouteDiscoveryBuilder(w0_2 preferredFeatures) {
        // false is the builder's activeScan argument, so discovery is passive.
        return new RouteDiscoveryPreference.Builder(preferredFeatures, false);
    }

    public static void hideSystemBars(WindowInsetsController windowInsetsController) {
        // Hidden bars reappear temporarily when the user swipes from the edge.
        windowInsetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
