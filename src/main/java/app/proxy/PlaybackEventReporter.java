/*
 * Turns ExoPlayer listener callbacks for one playback session into JSON messages: state, timeline,
 * tracks, size, subtitle and seeked. State strings go through host.sendState; every other message
 * goes through host.sender. Every active callback first compares host.session with this reporter,
 * so a replaced reporter sends nothing. detailedEvents gates the timeline, tracks, subtitle and
 * "ended" messages, while size and basic states are sent in both modes. Errors pass through
 * handleError, which allows one delayed re-prepare per reporter before it reports a final error.
 */
package app.proxy;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

// Reports playback events for one session; callbacks for a session that is no longer active are ignored.
public final class PlaybackEventReporter implements Player.Listener {
    /**
     * Set by onRenderedFirstFrame and cleared on retry. It gates the first-frame log and holds
     * back "playing" for video.
     */
    public boolean firstFrameSeen;
    /**
     * Last state sent by reportState. It starts empty, so the first computed state is always sent.
     * The sendState calls in handleError do not update it.
     */
    public String lastState;
    /**
     * When false, timeline, tracks and subtitle messages are skipped, and end of stream is handled
     * as a retryable error.
     */
    public final boolean detailedEvents;
    /**
     * Sent as "id" in every message and written in the log lines.
     */
    public final long sessionId;
    public final MediaItem mediaItem;
    /**
     * Monotonic start time from elapsedRealtime. A retry does not reset it, so first_frame_ms
     * after a retry also counts the failed attempt.
     */
    public final long startTimeMs;
    public final PlaybackController host;
    public final boolean autoplay;
    /**
     * Set once handleError schedules a retry; any later retryable error becomes final.
     */
    public boolean retried;
    /**
     * Set on the first "playing" and never cleared. A later paused STATE_READY then reports
     * "paused" instead of "ready".
     */
    public boolean wasPlaying;

    public PlaybackEventReporter(PlaybackController controller, long sessionId, MediaItem mediaItem, boolean detailedEvents, boolean autoplay) {
        this.host = controller;
        this.sessionId = sessionId;
        this.mediaItem = mediaItem;
        this.detailedEvents = detailedEvents;
        this.autoplay = autoplay;
        this.startTimeMs = SystemClock.elapsedRealtime();
        this.lastState = "";
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        if (host.session != this) {
            return;
        }
        // The timeline goes out before the state message, and this also happens at end of stream.
        reportTimeline();
        // STATE_ENDED, which reportState maps to "ended", becomes a retryable network error when
        // detailed events are off, and reportState then sends nothing for it.
        if (state == Player.STATE_ENDED && !detailedEvents) {
            handleError("end_of_stream", true, "network");
            return;
        }
        reportState();
    }

    /**
     * Errors are reported from onPlayerError; this callback sends nothing.
     */
    @Override
    public final void onPlayerErrorChanged(PlaybackException error) {
    }

    @Override
    public final void onIsPlayingChanged(boolean value) {
        if (host.session == this) {
            reportState();
        }
    }

    @Override
    public final void onRenderedFirstFrame() {
        if (host.session != this) {
            return;
        }
        // Logged only for the first frame of each attempt. handleError clears the flag, so a
        // retried attempt logs again.
        if (!this.firstFrameSeen) {
            long elapsedMs = SystemClock.elapsedRealtime() - this.startTimeMs;
            Log.i("DemoFixturePlayer", "session=" + sessionId + " first_frame_ms=" + elapsedMs);
        }
        this.firstFrameSeen = true;
        // Re-evaluated because the first frame can release a "playing" that reportState held back.
        reportState();
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        if (host.session != this) {
            return;
        }
        int errorCode = error.errorCode;
        Throwable cause = error.getCause();
        Integer responseCode = null;
        // An HTTP response code is available only when the cause is an
        // InvalidResponseCodeException; any other cause leaves it null.
        if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
            responseCode = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
        }
        // Network failures and HTTP 5xx responses are worth one retry.
        boolean retryable = true;
        // A failed or timed-out connection, and falling behind the live window, retry regardless
        // of status. Any other code needs a response code in 500..599: 503 retries, while 404 or
        // no response code does not.
        if (errorCode != PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                && errorCode != PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                && errorCode != PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            if (responseCode == null) {
                retryable = false;
            } else if (500 > responseCode.intValue() || responseCode.intValue() >= 600) {
                retryable = false;
            }
        }
        // The kind is "network" for codes 2000–2999 or any retryable error, otherwise "decode".
        // For example, ERROR_CODE_BEHIND_LIVE_WINDOW (1002) gives "network" and 4001 with no HTTP
        // status gives "decode".
        handleError("error_code=" + errorCode, retryable, 2000 <= errorCode && errorCode < 3000 ? "network" : retryable ? "network" : "decode");
    }

    @Override
    public final void onTracksChanged(Tracks tracks) {
        try {
            if (host.session != this) {
                return;
            }
            // The size is sent before the detailedEvents check, so it goes out in both modes;
            // sendVideoSize checks the dimensions again.
            VideoSize videoSize = this.host.player.getVideoSize();
            if (videoSize.width > 0) {
                int height = videoSize.height;
                if (height > 0) {
                    sendVideoSize(videoSize.width, height);
                }
            }
            if (!this.detailedEvents) {
                return;
            }
            JSONArray audioTracks = new JSONArray();
            JSONArray subtitleTracks = new JSONArray();
            ImmutableList<Tracks.Group> groups = tracks.getGroups();
            // Track ids are "<group index>:<track index>" over all groups.
            int groupIndex = 0;
            // For example, with groups [video, audio, text], the audio tracks get ids "1:0" and
            // "1:1" and the subtitle track gets "2:0".
            for (Tracks.Group trackGroup : groups) {
                int nextGroupIndex = groupIndex + 1;
                int trackType = trackGroup.getType();
                JSONArray target;
                // Audio groups go to audio and text groups to subtitles. Other groups are skipped
                // but still advance groupIndex, so ids keep each group's position in the full list.
                if (trackType == C.TRACK_TYPE_AUDIO) {
                    target = audioTracks;
                } else if (trackType == C.TRACK_TYPE_TEXT) {
                    target = subtitleTracks;
                } else {
                    groupIndex = nextGroupIndex;
                    continue;
                }
                int trackCount = trackGroup.length;
                for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                    // Only supported tracks are listed.
                    if (trackGroup.isTrackSupported(trackIndex)) {
                        Format format = trackGroup.getTrackFormat(trackIndex);
                        String language = format.language;
                        JSONObject entry = new JSONObject().put("id", groupIndex + ":" + trackIndex);
                        String label = format.label;
                        // The label falls back to the language and then to "". The label is cut to
                        // 100 chars and the language to 32. A null language makes JSONObject.put
                        // drop the "language" key.
                        target.put(entry.put("label", StringsKt.take(label != null ? label : language == null ? "" : language, 100)).put("language", language == null ? null : StringsKt.take(language, 32)).put("selected", trackGroup.isTrackSelected(trackIndex)));
                    }
                }
                groupIndex = nextGroupIndex;
            }
            // Sent even when both arrays are empty.
            this.host.sender.invoke(new JSONObject().put("type", "tracks").put("id", this.sessionId).put("audio", audioTracks).put("subtitles", subtitleTracks));
        } catch (Throwable thrown) {
            // sneakyThrow rethrows the checked JSONException unwrapped. The throw keyword keeps
            // the compiler's flow analysis satisfied.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
        if (this.host.session != this) {
            return;
        }
        sendVideoSize(videoSize.width, videoSize.height);
    }

    /**
     * Maps STATE_BUFFERING to "loading" and STATE_ENDED to "ended" (only with detailed events).
     * STATE_READY gives "playing", "paused" or "ready". Any other state sends nothing.
     */
    public final void reportState() {
        String state;
        ExoPlayer player = this.host.player;
        int playbackState = player.getPlaybackState();
        if (playbackState != Player.STATE_BUFFERING) {
            if (playbackState != Player.STATE_READY) {
                if (playbackState != Player.STATE_ENDED || !this.detailedEvents) {
                    return;
                }
                state = "ended";
            } else if (!player.getPlayWhenReady()) {
                // When playWhenReady is false, the state is "paused" once this reporter has sent
                // "playing", otherwise "ready".
                state = this.wasPlaying ? "paused" : "ready";
            } else {
                // STATE_READY with playWhenReady set but not playing, as happens while playback is
                // suppressed, sends nothing and leaves lastState unchanged.
                if (!player.isPlaying()) {
                    return;
                }
                // Before the first frame, "playing" is held back unless an audio track is selected
                // and no video track is.
                if (!this.firstFrameSeen && (!player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_AUDIO) || player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_VIDEO))) {
                    return;
                }
                state = "playing";
            }
        } else {
            state = "loading";
        }
        if (state.equals("playing")) {
            this.wasPlaying = true;
        }
        // Repeated callbacks in an unchanged state produce one message, because equal states are
        // not resent.
        if (!state.equals(this.lastState)) {
            this.lastState = state;
            // The error kind is null for every state other than "error".
            this.host.sendState(this.sessionId, state, null);
        }
    }

    public final void reportTimeline() {
        try {
            long duration = this.host.player.getDuration();
            // getDuration returns C.TIME_UNSET, which is negative, while the duration is unknown,
            // so nothing is sent until a duration exists.
            if (!this.detailedEvents || duration <= 0) {
                return;
            }
            JSONObject message = new JSONObject().put("type", "timeline").put("id", this.sessionId);
            long position = this.host.player.getCurrentPosition();
            // Position is clamped to [0, duration]; both are sent in seconds.
            this.host.sender.invoke(message.put("position", Math.min(Math.max(position, 0L), duration) / 1000.0d).put("duration", duration / 1000.0d));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void handleError(String reason, boolean retryable, String errorKind) {
        // For example, the first network error logs retry=true, sends "loading" and re-prepares
        // after 1200 ms. The next retryable error sends "error" with errorKind.
        boolean willRetry = retryable && !this.retried;
        Log.i("DemoFixturePlayer", "session=" + this.sessionId + " " + reason + " retry=" + willRetry);
        if (!willRetry) {
            this.host.sendState(this.sessionId, "error", errorKind);
            return;
        }
        this.retried = true;
        // Cleared so that the first-frame log and the hold on "playing" apply to the new attempt.
        this.firstFrameSeen = false;
        this.host.sendState(this.sessionId, "loading", null);
        Runnable retryTask = () -> {
            // The session is checked again when the task runs, so a reporter replaced during the
            // 1.2 s delay does not re-prepare.
            if (this.host.session == this) this.host.prepare(this);
        };
        // The pending task is stored on host before it is posted to host.handler.
        this.host.retryTask = retryTask;
        this.host.handler.postDelayed(retryTask, 1200);
    }

    @Override
    public final void onCues(CueGroup cueGroup) {
        try {
            if (this.host.session != this || !this.detailedEvents) {
                return;
            }
            ImmutableList<Cue> cues = cueGroup.cues;
            List<CharSequence> texts = new ArrayList<>();
            // Cues without text, such as bitmap cues, are skipped.
            int cueCount = cues.size();
            int cueIndex = 0;
            while (cueIndex < cueCount) {
                Cue cue = cues.get(cueIndex);
                cueIndex++;
                CharSequence text = cue.text;
                if (text != null) {
                    texts.add(text);
                }
            }
            // Cue texts are joined by newlines without prefix or suffix.
            String joined = TextUtils.join("\n", texts);
            // The text is capped at 4096 chars. An empty cue group, or one with only bitmap cues,
            // sends an empty text.
            this.host.sender.invoke(new JSONObject().put("type", "subtitle").put("id", this.sessionId).put("text", StringsKt.take(joined, 4096)));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The empty overrides from here down send no messages.
     */
    @Override
    public final void onTrackSelectionParametersChanged(TrackSelectionParameters value) {
    }

    @Override
    public final void onMediaMetadataChanged(MediaMetadata value) {
    }

    @Override
    public final void onPlaybackSuppressionReasonChanged(int value) {
    }

    @Override
    public final void onIsLoadingChanged(boolean value) {
    }

    @Override
    public final void onShuffleModeEnabledChanged(boolean value) {
    }

    @Override
    public final void onRepeatModeChanged(int value) {
    }

    @Override
    public final void onSurfaceSizeChanged(int first, int second) {
    }

    @Override
    public final void onEvents(Player player, Player.Events value) {
    }

    @Override
    public final void onPlaybackParametersChanged(PlaybackParameters value) {
    }

    @Override
    public final void onAvailableCommandsChanged(Player.Commands value) {
    }

    @Override
    public final void onAudioSessionIdChanged(int value) {
    }

    @Override
    public final void onSkipSilenceEnabledChanged(boolean value) {
    }

    /**
     * This is the List-based onCues overload; cues are handled by the CueGroup overload above.
     */
    @Override
    public final void onCues(List list) {
    }

    @Override
    public final void onPositionDiscontinuity(int value) {
    }

    @Override
    public final void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
    }

    @Override
    public final void onMetadata(Metadata value) {
    }

    @Override
    public final void onDeviceVolumeChanged(int value, boolean flag) {
    }

    @Override
    public final void onMediaItemTransition(MediaItem mediaItem, int reason) {
    }

    @Override
    public final void onPlayWhenReadyChanged(boolean flag, int value) {
    }

    /**
     * The token and the success flag are sent as given. Unlike the other senders here, this method
     * declares JSONException to its callers.
     */
    public final void sendSeeked(long token, boolean succeeded) throws JSONException {
        this.host.sender.invoke(new JSONObject().put("type", "seeked").put("id", this.sessionId).put("token", token).put("succeeded", succeeded));
    }

    public final void sendVideoSize(int width, int height) {
        try {
            // Non-positive dimensions are dropped, which also covers the unconditional call from
            // onVideoSizeChanged.
            if (width <= 0 || height <= 0) {
                return;
            }
            JSONObject message = new JSONObject().put("type", "size").put("id", this.sessionId).put("width", width).put("height", height);
            Format format = this.host.player.getVideoFormat();
            // Format.bitrate is NO_VALUE (-1) when unknown, and the next check turns it into null.
            Integer bitrate = format == null ? null : Integer.valueOf(format.bitrate);
            if (bitrate != null && bitrate.intValue() <= 0) {
                bitrate = null;
            }
            if (bitrate == null) {
                // Fall back to the first positive bitrate found among the current track groups.
                ImmutableList<Tracks.Group> groups = this.host.player.getCurrentTracks().getGroups();
                Object found = null;
                Sequence<Tracks.Group> groupSequence = CollectionsKt.asSequence(groups);
                // Lazily walks every track of every group. TrackLookup kind 0 keeps only selected
                // tracks and kind 1 maps them to bitrates. Groups of any type count, so a selected
                // audio track's bitrate can be used.
                Sequence bitrates = SequencesKt.flatMap(groupSequence, group -> SequencesKt.map(SequencesKt.filter(
                        CollectionsKt.asSequence(RangesKt.until(0, group.length)), new TrackLookup(group, 0)), new TrackLookup(group, 1)));
                Iterator iterator = bitrates.iterator();
                // Stops at the first positive bitrate. If there is none, bitrate stays null and
                // the "bitrate" key is omitted.
                while (iterator.hasNext()) {
                    Object candidate = iterator.next();
                    if (((Number) candidate).intValue() > 0) {
                        found = candidate;
                        break;
                    }
                }
                bitrate = (Integer) found;
            }
            if (bitrate != null) {
                message.put("bitrate", bitrate.intValue());
            }
            this.host.sender.invoke(message);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * T is inferred as RuntimeException at each call site and the cast is erased, so any Throwable
     * propagates unchanged without a throws clause.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
