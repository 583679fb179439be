// Stand-in for Google Play services' Api (the real one is not served here).
package com.google.android.gms.common.api;

/** Names a Play services API; O is the type of the options it is added with. */
public final class Api<O> {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
