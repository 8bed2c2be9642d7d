/*
 * Static helpers for newer Android APIs. prepare does nothing, one helper builds a route discovery
 * preference, and one sets how system bars reappear.
 */
package app.proxy;

import android.media.RouteDiscoveryPreference;
import android.view.WindowInsetsController;

import java.util.List;

public abstract class PlatformCompat {
    public static void prepare() {
    }

    public static RouteDiscoveryPreference.Builder newRouteDiscoveryBuilder(List<String> preferredFeatures) {
        // false is the activeScan flag, so route discovery is passive.
        return new RouteDiscoveryPreference.Builder(preferredFeatures, false);
    }

    public static void hideSystemBars(WindowInsetsController windowInsetsController) {
        // Sets only the swipe-to-show transient behavior; this method does not hide any bars
        // itself.
        windowInsetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
