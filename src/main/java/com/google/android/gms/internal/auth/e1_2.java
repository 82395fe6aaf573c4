package com.google.android.gms.internal.auth;

/**
 * Builds the message info of the message types it takes.
 */
public interface e1_2 {
    m1 a(Class cls);

    boolean b(Class cls);
}
