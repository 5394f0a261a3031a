// Stand-in for ExoPlayer 2's RawResourceDataSource: opening only records the uri (nothing is read), closing forgets it.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

public final class RawResourceDataSource implements DataSource {
    public static final String RAW_RESOURCE_SCHEME = "rawresource";

    private Uri uri;

    public RawResourceDataSource(Context context) {
    }

    public static Uri buildRawResourceUri(int rawResourceId) {
        return Uri.parse(RAW_RESOURCE_SCHEME + ":///" + rawResourceId);
    }

    @Override
    public long open(DataSpec dataSpec) {
        uri = dataSpec.uri;
        return -1;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    public void close() {
        uri = null;
    }
}
