/* Stand-in for Google Play services sign-in: the sign-in service cannot run here. */
package com.google.android.gms.common.api;

public final class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }
}
