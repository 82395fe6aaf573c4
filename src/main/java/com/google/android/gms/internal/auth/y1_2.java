package com.google.android.gms.internal.auth;

import sun.misc.Unsafe;

/**
 * Reads and writes an object's double, float and boolean fields at a field offset through Unsafe.
 */
public abstract class y1_2 {
    public final Unsafe a;

    public y1_2(Unsafe unsafe) {
        this.a = unsafe;
    }

    public abstract double a(Object obj, long j);

    public abstract float b(Object obj, long j);

    public abstract void c(Object obj, long j, boolean z);

    public abstract void d(Object obj, long j, double d);

    public abstract void e(Object obj, long j, float f);

    public abstract boolean f(Object obj, long j);
}
