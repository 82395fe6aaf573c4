// Stand-in for Google Play services: the key that tells one API's clients apart.
package common;

public final class ClientKey {
    public final int id;

    public ClientKey(int id) {
        this.id = id;
    }
}
