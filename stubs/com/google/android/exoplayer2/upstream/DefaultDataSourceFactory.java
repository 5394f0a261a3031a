// Stand-in for ExoPlayer 2's DefaultDataSourceFactory (file, content and http uris): its sources only record the uri.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private Uri uri;

            @Override
            public long open(DataSpec dataSpec) {
                uri = dataSpec.uri;
                return -1;
            }

            @Override
            public Uri getUri() {
                return uri;
            }
        };
    }
}
