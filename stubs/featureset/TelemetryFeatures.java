// Stand-in for Google Play services: the features of the telemetry service.
package featureset;

import features.ServiceFeature;

public final class TelemetryFeatures {
    public static final ServiceFeature[] FEATURES = {new ServiceFeature("client_telemetry", 1L)};
}
