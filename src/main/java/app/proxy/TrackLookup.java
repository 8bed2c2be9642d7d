package app.proxy;

import androidx.media3.common.Tracks;

import kotlin.jvm.functions.Function1;

// Per-track lookup on a track group: kind 0 yields whether the track is selected, any other kind its bitrate.
public final class TrackLookup implements Function1 {
    public final int kind;
    public final Tracks.Group trackGroup;

    public TrackLookup(Tracks.Group group, int kind) {
        this.kind = kind;
        this.trackGroup = group;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument must be an Integer index into this group; any other type throws
        // ClassCastException.
        int index = ((Integer) obj).intValue();
        switch (kind) {
            case 0:
                return trackGroup.isTrackSelected(index);
            default:
                return this.trackGroup.getTrackFormat(index).bitrate;
        }
    }
}
