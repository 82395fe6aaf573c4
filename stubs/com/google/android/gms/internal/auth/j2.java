// Stand-in for Google Play services: the builder of an API's client.
package com.google.android.gms.internal.auth;

public final class j2 {
    public final int kind;

    public j2(int kind) {
        this.kind = kind;
    }
}
