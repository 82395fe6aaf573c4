// Stand-in for Google Play services: the options an API's client is built with.
package client;

public interface ApiOptions {
}
