package app.proxy;

import android.os.SystemClock;
import android.util.Log;

import e2.g0;
import e2.w0_2;

import java.util.ArrayList;
import java.util.List;

import lambdas.IndexedLambda;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import q.a1_2;
import q.b1_2;
import q.c0_2;
import q.c1_2;
import q.f0_2;
import q.g1_2;
import q.h0_2;
import q.k0_2;
import q.l0_2;
import q.m0_2;
import q.n0_2;
import q.o0_2;
import q.p0_2;
import q.r_2;

import v.u_2;

// Reports playback events for one session; callbacks for a session that is no longer active are ignored.
public final class PlaybackEventReporter implements o0_2 {
    public boolean firstFrameSeen;
    public String lastState;
    public final boolean detailedEvents;
    public final long sessionId;
    public final c0_2 player;
    public final long startTimeMs;
    public final PlaybackController host;
    public final boolean verbose;
    public boolean retried;
    public boolean wasPlaying;

    public PlaybackEventReporter(PlaybackController controller, long sessionId, c0_2 player, boolean detailedEvents, boolean verbose) {
        this.host = controller;
        this.sessionId = sessionId;
        this.player = player;
        this.detailedEvents = detailedEvents;
        this.verbose = verbose;
        this.startTimeMs = SystemClock.elapsedRealtime();
        this.lastState = "";
    }

    @Override
    public final void q(int state) {
        if (host.activeReporter != this) {
            return;
        }
        reportTimeline();
        // State 4, which reportState maps to "ended", becomes a retryable network error when
        // detailed events are off, so it never reaches reportState.
        if (state == 4 && !detailedEvents) {
            handleError("end_of_stream", true, "network");
            return;
        }
        reportState();
    }

    @Override
    public final void y(k0_2 error) {
    }

    @Override
    public final void G(boolean value) {
        if (host.activeReporter == this) {
            reportState();
        }
    }

    @Override
    public final void h() {
        if (host.activeReporter != this) {
            return;
        }
        if (!this.firstFrameSeen) {
            // Logged only before the first frame; handleError clears the flag on retry, so a
            // retried session logs its first-frame time again.
            long elapsedMs = SystemClock.elapsedRealtime() - this.startTimeMs;
            Log.i("DemoFixturePlayer", "session=" + sessionId + " first_frame_ms=" + elapsedMs);
        }
        this.firstFrameSeen = true;
        reportState();
    }

    @Override
    public final void e(k0_2 error) {
        if (host.activeReporter != this) {
            return;
        }
        int errorCode = error.g;
        Throwable cause = error.getCause();
        Integer responseCode = null;
        // An HTTP response code is available only when the cause is a u_2; any other cause leaves
        // it null.
        u_2 httpDataSourceException = cause instanceof u_2 ? (u_2) cause : null;
        if (httpDataSourceException != null) {
            responseCode = httpDataSourceException.i;
        }
        int code = error.g;
        // Network failures and HTTP 5xx responses are worth one retry.
        boolean retryable = true;
        // Codes 2001, 2002 and 1002 retry regardless of status. Any other code needs a response
        // code in 500..599: 503 retries, while 404 or no response code does not.
        if (code != 2001 && code != 2002 && code != 1002) {
            if (responseCode == null) {
                retryable = false;
            } else if (500 > responseCode.intValue() || responseCode.intValue() >= 600) {
                retryable = false;
            }
        }
        // The kind is "network" for codes 2000–2999 or any retryable error, otherwise "decode".
        // For example, 1002 gives "network" and 4001 with no HTTP status gives "decode".
        handleError("error_code=" + errorCode, retryable, 2000 <= errorCode && errorCode < 3000 ? "network" : retryable ? "network" : "decode");
    }

    @Override
    public final void D(c1_2 tracks) {
        try {
            if (host.activeReporter != this) {
                return;
            }
            x.c0_2 exoPlayer = this.host.player;
            exoPlayer.X();
            g1_2 videoSize = exoPlayer.l0;
            // The size is sent here even when detailed events are off, but only when width and
            // height are both positive.
            if (videoSize.a > 0) {
                int height = videoSize.b;
                if (height > 0) {
                    sendVideoSize(videoSize.a, height);
                }
            }
            if (!this.detailedEvents) {
                return;
            }
            JSONArray audioTracks = new JSONArray();
            JSONArray subtitleTracks = new JSONArray();
            g0 groups = tracks.a;
            int firstTrack = 0;
            // Track ids are "<group index>:<track index>" over all groups.
            int groupIndex = 0;
            for (Object group : groups) {
                int nextGroupIndex = groupIndex + 1;
                // groupIndex goes negative only after int overflow, so the check fails loudly
                // instead of producing negative ids.
                if (groupIndex < 0) {
                    throw new ArithmeticException("Index overflow has happened.");
                }
                b1_2 trackGroup = (b1_2) group;
                int trackType = trackGroup.b.c;
                JSONArray target;
                // Type 1 goes to audio and type 3 to subtitles. Other groups are skipped but still
                // advance groupIndex, so ids keep each group's position in the full list.
                if (trackType == 1) {
                    target = audioTracks;
                } else if (trackType == 3) {
                    target = subtitleTracks;
                } else {
                    groupIndex = nextGroupIndex;
                    continue;
                }
                int trackCount = trackGroup.a;
                for (int trackIndex = firstTrack; trackIndex < trackCount; trackIndex++) {
                    // Only tracks for which trackGroup.a returns true are listed.
                    if (trackGroup.a(trackIndex)) {
                        r_2 format = trackGroup.b.d[trackIndex];
                        String language = format.d;
                        StringBuilder sb = new StringBuilder();
                        sb.append(groupIndex);
                        String separator = ":";
                        sb.append(separator);
                        sb.append(trackIndex);
                        JSONObject entry = new JSONObject().put("id", sb.toString());
                        String label = format.b;
                        // The label falls back to the language, then to "". The language stays
                        // null when absent.
                        target.put(entry.put("label", z2.b_2.V(label != null ? label : language == null ? "" : language, 100)).put("language", language == null ? null : z2.b_2.V(language, 32)).put("selected", trackGroup.e[trackIndex]));
                    }
                }
                groupIndex = nextGroupIndex;
            }
            this.host.sender.a_3(new JSONObject().put("type", "tracks").put("id", this.sessionId).put("audio", audioTracks).put("subtitles", subtitleTracks));
        } catch (Throwable thrown) {
            // Rethrows JSONException and other checked exceptions unwrapped, even though this
            // callback does not declare them.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void b(g1_2 videoSize) {
        if (this.host.activeReporter != this) {
            return;
        }
        sendVideoSize(videoSize.a, videoSize.b);
    }

    /**
     * Maps player state 2 to "loading" and 4 to "ended". State 3 gives "playing", "paused" or
     * "ready". Any other state sends nothing.
     */
    public final void reportState() {
        String state;
        x.c0_2 statePlayer = this.host.player;
        x.c0_2 queryPlayer = this.host.player;
        int playbackState = statePlayer.B();
        if (playbackState != 2) {
            if (playbackState != 3) {
                if (playbackState != 4) {
                    return;
                }
                state = "ended";
            } else if (!queryPlayer.A()) {
                // "paused" is used only after "playing" has been reported by this reporter; before
                // that the state is "ready".
                state = this.wasPlaying ? "paused" : "ready";
            } else {
                if (!queryPlayer.g()) {
                    return;
                }
                // Before the first frame, "playing" is held back unless x().a(1) is true and
                // x().a(2) is false.
                if (!this.firstFrameSeen && (!queryPlayer.x().a(1) || queryPlayer.x().a(2))) {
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
        // A state equal to the last one sent is dropped, so repeated callbacks send nothing new.
        if (!state.equals(this.lastState)) {
            this.lastState = state;
            this.host.sendState(this.sessionId, state, null);
        }
    }

    public final void reportTimeline() {
        try {
            long duration = this.host.player.z();
            // Skipped when detailed events are off or the duration is not positive.
            if (!this.detailedEvents || duration <= 0) {
                return;
            }
            JSONObject message = new JSONObject().put("type", "timeline").put("id", this.sessionId);
            long position = this.host.player.u();
            if (0L > duration) {
                throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + duration
                        + " is less than minimum 0.");
            }
            // Position is clamped to [0, duration]; both are sent in seconds.
            this.host.sender.a_3(message.put("position", (position >= 0L ? position > duration ? duration : position : 0L) / 1000.0d).put("duration", ((double) duration) / 1000.0d));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void handleError(String reason, boolean retryable, String errorKind) {
        // Only one retry per reporter: a second retryable error is reported as "error".
        boolean willRetry = retryable && !this.retried;
        long id = this.sessionId;
        Log.i("DemoFixturePlayer", willRetry ? "session=" + id + " " + reason + " retry=true" : "session=" + id + " " + reason + " retry=false");
        if (!retryable || this.retried) {
            this.host.sendState(this.sessionId, "error", errorKind);
            return;
        }
        // Set before scheduling so any error before or after the retry goes straight to "error".
        this.retried = true;
        this.firstFrameSeen = false;
        this.host.sendState(this.sessionId, "loading", null);
        PlaybackController controller = this.host;
        androidx.webkit.e_2 retryTask = new androidx.webkit.e_2(this.host, this, 7);
        controller.retryTask = retryTask;
        // The retry runs 1200 ms later on the controller's handler and is kept in
        // controller.retryTask.
        this.host.handler.postDelayed(retryTask, 1200);
    }

    @Override
    public final void k(s.c_2 cueGroup) {
        try {
            if (this.host.activeReporter != this || !this.detailedEvents) {
                return;
            }
            w0_2 cues = cueGroup.a;
            ArrayList texts = new ArrayList();
            int cueCount = cues.j;
            int cueIndex = 0;
            while (cueIndex < cueCount) {
                Object cue = cues.get(cueIndex);
                cueIndex++;
                CharSequence text = ((s.b_2) cue).a;
                // Cues without text are left out, so an empty cue group sends "".
                if (text != null) {
                    texts.add(text);
                }
            }
            // Cue texts are joined by newlines without prefix or suffix.
            String suffix = "";
            // 0x3e & 2 and 0x3e & 4 are both nonzero, so prefix and suffix stay "".
            String prefix = (0x3e & 2) != 0 ? suffix : "[";
            if ((0x3e & 4) == 0) {
                suffix = "]";
            }
            StringBuilder sb = new StringBuilder();
            sb.append(prefix);
            int count = 0;
            for (Object item : texts) {
                int next = count + 1;
                if (count > 0) {
                    sb.append("\n");
                }
                if (item == null || (item instanceof CharSequence)) {
                    sb.append((CharSequence) item);
                } else if (item instanceof Character) {
                    sb.append(((Character) item).charValue());
                } else {
                    sb.append((CharSequence) item.toString());
                }
                count = next;
            }
            sb.append(suffix);
            String joined = sb.toString();
            this.host.sender.a_3(new JSONObject().put("type", "subtitle").put("id", this.sessionId).put("text", z2.b_2.V(joined, 4096)));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void A(a1_2 value) {
    }

    @Override
    public final void v(f0_2 value) {
    }

    @Override
    public final void f(int value) {
    }

    @Override
    public final void u(boolean value) {
    }

    @Override
    public final void i(boolean value) {
    }

    @Override
    public final void a(int value) {
    }

    @Override
    public final void w(int first, int second) {
    }

    @Override
    public final void p(n0_2 value) {
    }

    @Override
    public final void x(l0_2 value) {
    }

    @Override
    public final void z(m0_2 value) {
    }

    @Override
    public final void c(int value) {
    }

    @Override
    public final void g(boolean value) {
    }

    @Override
    public final void j(List list) {
    }

    @Override
    public final void o(int value) {
    }

    @Override
    public final void d(int reason, p0_2 oldPosition, p0_2 newPosition) {
    }

    @Override
    public final void r(h0_2 value) {
    }

    @Override
    public final void l(int value, boolean flag) {
    }

    @Override
    public final void n(c0_2 mediaItem, int reason) {
    }

    @Override
    public final void m(int value, boolean flag) {
    }

    /**
     * The caller's token is echoed so the receiver can match this result to its seek request.
     */
    public final void sendSeeked(long token, boolean succeeded) throws JSONException {
        this.host.sender.a_3(new JSONObject().put("type", "seeked").put("id", this.sessionId).put("token", token).put("succeeded", succeeded));
    }

    public final void sendVideoSize(int width, int height) {
        try {
            // Non-positive dimensions are dropped, which also covers the unconditional call from
            // b.
            if (width <= 0 || height <= 0) {
                return;
            }
            JSONObject message = new JSONObject().put("type", "size").put("id", this.sessionId).put("width", width).put("height", height);
            PlaybackController controller = this.host;
            x.c0_2 exoPlayer = controller.player;
            exoPlayer.X();
            r_2 format = exoPlayer.V;
            Integer bitrate = format == null ? null : Integer.valueOf(format.j);
            // A non-positive format bitrate is treated as absent, so the fallback search runs.
            if (bitrate != null && bitrate.intValue() <= 0) {
                bitrate = null;
            }
            if (bitrate == null) {
                // Fall back to the first positive bitrate found among the current track groups.
                g0 groups = controller.player.x().a;
                Object found = null;
                l2.h_2 groupSequence = new l2.h_2(groups);
                y2.b_2 formats = new y2.b_2(groupSequence, new IndexedLambda(11), 0);
                IndexedLambda bitrateOf = new IndexedLambda(12);
                y2.d_2 sequenceDefault = y2.d_2.n;
                y2.a_2 iterator = new y2.a_2(new y2.b_2(formats, bitrateOf), (byte) 0);
                while (iterator.hasNext()) {
                    Object candidate = iterator.next();
                    if (((Number) candidate).intValue() > 0) {
                        found = candidate;
                        break;
                    }
                }
                // found stays null when no positive bitrate exists; the message is then sent
                // without "bitrate".
                bitrate = (Integer) found;
            }
            if (bitrate != null) {
                message.put("bitrate", bitrate.intValue());
            }
            this.host.sender.a_3(message);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Erasure makes the cast unchecked, so checked exceptions propagate undeclared. The return
     * type lets callers write "throw sneakyThrow(...)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
