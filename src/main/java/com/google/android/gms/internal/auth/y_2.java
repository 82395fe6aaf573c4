/*
 * Wraps one value and always reports it as present. Equality, hash and text all come from the
 * wrapped value, and the text is printed as Optional.of(value).
 */
package com.google.android.gms.internal.auth;

public final class y_2 extends x_2 {
    public final Object h;

    public y_2(Object obj) {
        this.h = obj;
    }

    @Override
    public final Object a() {
        return this.h;
    }

    @Override
    public final boolean b() {
        return true;
    }

    @Override
    public final boolean equals(Object obj) {
        // Only another y_2 can be equal, and then the two wrapped values are compared with equals.
        if (obj instanceof y_2) {
            return this.h.equals(((y_2) obj).h);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.h.hashCode() + 1502476572;
    }

    @Override
    public final String toString() {
        String obj = this.h.toString();
        return "Optional.of(" + obj + ")";
    }
}
