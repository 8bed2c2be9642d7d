package app.proxy;

import q.b1_2;

// Per-track lookup on a track group: kind 0 yields whether the track is selected, any other kind its bitrate.
public final class TrackLookup implements t2.l_2 {
    public final int kind;
    public final b1_2 trackGroup;

    public TrackLookup(b1_2 group, int kind) {
        this.kind = kind;
        this.trackGroup = group;
    }

    @Override
    public final Object a_3(Object obj) {
        int selector = kind;
        // The argument must be an Integer index into this group; any other type throws
        // ClassCastException.
        int index = ((Integer) obj).intValue();
        switch (selector) {
            case 0:
                return trackGroup.e[index];
            default:
                return this.trackGroup.b.d[index].j;
        }
    }
}
