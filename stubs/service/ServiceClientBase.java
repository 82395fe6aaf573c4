// Stand-in for Google Play services: the base of a client bound to a remote service; it binds to nothing here.
package service;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import callbacks.ConnectionListener;

import features.ServiceFeature;

import settings.ClientSettings;

/**
 * The constructor only stores its arguments, and this class never calls its abstract hooks, so
 * nothing connects and neither listener hears anything.
 */
public abstract class ServiceClientBase {
    public final Context context;
    public final Looper looper;
    public final int serviceId;
    public final ClientSettings settings;
    public final ConnectionListener connectedListener;
    public final ConnectionListener failedListener;
    public final int flags;

    public ServiceClientBase(Context context, Looper looper, int serviceId, ClientSettings settings, ConnectionListener connectedListener, ConnectionListener failedListener, int flags) {
        this.context = context;
        this.looper = looper;
        this.serviceId = serviceId;
        this.settings = settings;
        this.connectedListener = connectedListener;
        this.failedListener = failedListener;
        this.flags = flags;
    }

    public abstract int getMinApkVersion();

    public abstract IInterface createServiceInterface(IBinder binder);

    public abstract ServiceFeature[] getApiFeatures();

    public abstract Bundle getServiceRequestExtras();

    public abstract String getServiceDescriptor();

    public abstract String getStartServiceAction();

    public abstract boolean usesDynamicLookup();
}
