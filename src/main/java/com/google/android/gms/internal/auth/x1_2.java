/*
 * Reads and writes double and float fields at raw offsets by moving their bit patterns through the
 * Unsafe instance in the inherited field a, so no conversion or rounding happens. Boolean access
 * goes to static helpers of z1_2.
 */
package com.google.android.gms.internal.auth;

import sun.misc.Unsafe;

public final class x1_2 extends y1_2 {
    public x1_2(Unsafe unsafe) {
        super(unsafe);
    }

    @Override
    public final double a(Object obj, long j) {
        return Double.longBitsToDouble(this.a.getLong(obj, j));
    }

    @Override
    public final float b(Object obj, long j) {
        return Float.intBitsToFloat(this.a.getInt(obj, j));
    }

    @Override
    public final void c(Object obj, long j, boolean z) {
        // The z1_2.f flag picks which of the two helper pairs handles boolean access, both here
        // and in f below.
        if (z1_2.f) {
            z1_2.f(obj, j, z);
        } else {
            z1_2.g(obj, j, z);
        }
    }

    @Override
    public final void d(Object obj, long j, double d) {
        this.a.putLong(obj, j, Double.doubleToLongBits(d));
    }

    @Override
    public final void e(Object obj, long j, float f) {
        this.a.putInt(obj, j, Float.floatToIntBits(f));
    }

    @Override
    public final boolean f(Object obj, long j) {
        if (z1_2.f) {
            return z1_2.k(obj, j);
        }
        return z1_2.l(obj, j);
    }
}
