// Stand-in for Google Play services: the options of the telemetry logging client.
package service;

public final class LoggingOptions {
}
