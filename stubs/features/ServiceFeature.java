// Stand-in for Google Play services: one feature of a service, by name and version.
package features;

public final class ServiceFeature {
    public final String name;
    public final long version;

    public ServiceFeature(String name, long version) {
        this.name = name;
        this.version = version;
    }
}
