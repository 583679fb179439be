// Stand-in for Google Play services' GoogleApiClient (the real one is not served here).
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Map<Api<?>, Object> mApis;

    private GoogleApiClient(Map<Api<?>, Object> apis) {
        mApis = apis;
    }

    public static final class Builder {

        private final Map<Api<?>, Object> mApis = new HashMap<>();

        public Builder(Context context) {
        }

        public <O> Builder addApi(Api<O> api, O options) {
            mApis.put(api, options);
            return this;
        }

        /**
         * Play services' build throws when no API was added; this one never checks.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(mApis);
        }
    }
}
