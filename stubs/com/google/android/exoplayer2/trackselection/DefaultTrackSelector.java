// Stand-in for ExoPlayer 2's DefaultTrackSelector (no tracks to select without decoders).
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
    public DefaultTrackSelector() {
    }
}
