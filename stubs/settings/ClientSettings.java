// Stand-in for Google Play services: the client settings a service client is built with.
package settings;

public final class ClientSettings {
}
