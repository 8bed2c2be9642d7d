package app.proxy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

// Holds the player, its view and the current PlaybackEventReporter session of MainActivity.
public final class PlaybackController {
    public final ExoPlayer player;
    public final PlayerView view;
    public final Function1<JSONObject, Unit> sender;
    // Told true while the view shows, so the WebView above it turns transparent.
    public final Function1<Boolean, Unit> onVisible;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public PlaybackEventReporter session;
    public Runnable retryTask;
    public long latestId;

    public PlaybackController(Context context, Function1<JSONObject, Unit> sender, Function1<Boolean, Unit> onVisible) {
        this.sender = sender;
        this.onVisible = onVisible;
        this.player = new ExoPlayer.Builder(context).build();
        this.view = new PlayerView(context);
        view.setUseController(false);
        view.setPlayer(player);
        view.setVisibility(View.GONE);
    }

    // Sends {"type":"state","id":id,"state":state}, with "kind" when it is not null.
    public void sendState(long id, String state, String kind) {
        try {
            JSONObject message = new JSONObject().put("type", "state").put("id", id).put("state", state);
            sender.invoke(kind == null ? message : message.put("kind", kind));
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    public void setVisible(boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        onVisible.invoke(visible);
    }

    // Plays the reporter's MediaItem, starting at once when it asked for autoplay.
    public void prepare(PlaybackEventReporter reporter) {
        player.setMediaItem(reporter.mediaItem);
        player.setPlayWhenReady(reporter.autoplay);
        player.prepare();
    }

    public void stopCurrent(boolean hide) {
        if (retryTask != null) {
            handler.removeCallbacks(retryTask);
            retryTask = null;
        }
        if (session != null) {
            player.removeListener(session);
            session = null;
        }
        player.stop();
        player.clearMediaItems();
        if (hide) {
            setVisible(false);
        }
    }

    // Drops the previous item's track choices: no overrides, text tracks on.
    public void reset() {
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .clearOverrides().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).build());
    }
}
