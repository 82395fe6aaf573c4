/*
 * Binder client for the client telemetry service, built on ServiceClientBase. The constructor
 * gives the base class the fixed value 270, the settings and both connection listeners, and keeps
 * the LoggingOptions. The overrides supply the service descriptor, the start action, the feature
 * list and a minimum version, and they wrap the bound IBinder in a TelemetryServiceProxy. Request
 * extras are always an empty Bundle.
 */
package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import callbacks.ConnectionListener;

import featureset.TelemetryFeatures;

import features.ServiceFeature;

import service.LoggingOptions;
import service.ServiceClientBase;

import settings.ClientSettings;

public final class TelemetryServiceClient extends ServiceClientBase {
    public final LoggingOptions options;

    public TelemetryServiceClient(Context context, Looper mainLooper, ClientSettings settings, LoggingOptions options, ConnectionListener connected, ConnectionListener reason) {
        super(context, mainLooper, 270, settings, connected, reason, 0);
        this.options = options;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    public final IInterface createServiceInterface(IBinder binder) {
        IInterface result;
        // With no binder there is nothing to wrap, so null is returned.
        if (binder == null) {
            return null;
        }
        // queryLocalInterface returns an object only when the service lives in this process. It is
        // reused only if it is already a TelemetryServiceProxy; otherwise the binder is wrapped in
        // a new proxy using the same descriptor.
        IInterface local = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        if (local instanceof TelemetryServiceProxy) {
            result = (TelemetryServiceProxy) local;
        } else {
            result = new TelemetryServiceProxy(binder, "com.google.android.gms.common.internal.service.IClientTelemetryService", 2);
        }
        return result;
    }

    @Override
    public final ServiceFeature[] getApiFeatures() {
        return TelemetryFeatures.FEATURES;
    }

    @Override
    public final Bundle getServiceRequestExtras() {
        this.options.getClass();
        return new Bundle();
    }

    @Override
    public final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    public final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final boolean usesDynamicLookup() {
        return true;
    }
}
