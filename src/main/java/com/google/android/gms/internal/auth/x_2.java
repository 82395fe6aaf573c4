package com.google.android.gms.internal.auth;

/**
 * An optional value: a() gives it, b() tells whether there is one.
 */
public abstract class x_2 {
    public abstract Object a();

    public abstract boolean b();
}
