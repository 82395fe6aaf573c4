// Stand-in for Google Play services: the settings an API's client is built with.
package client;

public final class ApiSettings {
}
