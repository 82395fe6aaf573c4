// Stand-in for Google Play services: the definition of one API, its name, client builder and key.
package api;

import com.google.android.gms.internal.auth.j2;

import common.ClientKey;

public final class ApiSpec {
    public final String name;
    public final j2 clientBuilder;
    public final ClientKey clientKey;

    public ApiSpec(String name, j2 clientBuilder, ClientKey clientKey) {
        this.name = name;
        this.clientBuilder = clientBuilder;
        this.clientKey = clientKey;
    }
}
