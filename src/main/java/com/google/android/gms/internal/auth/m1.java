package com.google.android.gms.internal.auth;

/**
 * What a factory knows of one message type.
 */
public interface m1 {
}
