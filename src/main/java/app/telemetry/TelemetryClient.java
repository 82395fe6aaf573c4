/*
 * API client tied to the "ClientTelemetry.API" spec. TELEMETRY_API is built once in the static
 * initializer from a ClientKey and a builder object. Each constructor call passes its context,
 * activity, spec, options and settings unchanged to ApiClient.
 */
package app.telemetry;

import android.app.Activity;
import android.content.Context;

import api.ApiSpec;

import client.ApiClient;
import client.ApiOptions;
import client.ApiSettings;

import com.google.android.gms.internal.auth.j2;

import common.ClientKey;

public final class TelemetryClient extends ApiClient {
    public static final ApiSpec TELEMETRY_API;

    static {
        ClientKey clientKey = new ClientKey(24);
        j2 clientBuilder = new j2(5);
        TELEMETRY_API = new ApiSpec("ClientTelemetry.API", clientBuilder, clientKey);
    }

    public TelemetryClient(Context context, Activity activity, ApiSpec api, ApiOptions options, ApiSettings settings) {
        super(context, activity, api, options, settings);
    }
}
