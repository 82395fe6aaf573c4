// Stand-in for Google Play services: a listener of a service client's connection.
package callbacks;

public interface ConnectionListener {
}
