package app.proxy;

import android.window.OnBackInvokedCallback;

import com.cymevik.android.MainActivity;

// Forwards the system back gesture to the activity.
public final class BackPressForwarder implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackPressForwarder(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        // All back handling lives in MainActivity.goBack; this callback keeps only the
        // activity reference.
        this.activity.goBack();
    }
}
