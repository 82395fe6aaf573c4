/*
 * Proxy that passes the binder, the interface descriptor and an integer code unchanged to its base
 * class.
 */
package app.telemetry;

import android.os.IBinder;

public final class TelemetryServiceProxy extends com.google.android.gms.internal.auth.a_2 {
    public TelemetryServiceProxy(IBinder binder, String descriptor, int code) {
        super(binder, descriptor, code);
    }
}
