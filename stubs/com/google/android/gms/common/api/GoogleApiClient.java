// Stand-in for Play services' GoogleApiClient: nothing to connect to, so connect() and disconnect() do nothing.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;

public class GoogleApiClient {
    private final ArrayList<Api> apis;

    private GoogleApiClient(ArrayList<Api> apis) {
        this.apis = apis;
    }

    public void connect() {
    }

    public void disconnect() {
    }

    public static final class Builder {
        private final ArrayList<Api> apis = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(apis);
        }
    }
}
