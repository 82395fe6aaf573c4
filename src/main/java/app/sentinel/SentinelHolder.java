/*
 * Provides one shared static Marker instance built from 0 and "NULL".
 */
package app.sentinel;

import marker.Marker;

public abstract class SentinelHolder {

    /**
     * Created once when the class initializes, so every reference shares it.
     */
    public static final Marker nullValue = new Marker(0, "NULL");
}
