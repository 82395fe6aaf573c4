package com.google.android.gms.internal.auth;

import java.lang.reflect.Field;
import java.nio.ByteOrder;

import sun.misc.Unsafe;

/**
 * A boolean field is one byte; these helpers reach it through the aligned int that holds it, for
 * either byte order. f tells whether this machine is big-endian.
 */
public final class z1_2 {
    public static final boolean f = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
    private static final Unsafe UNSAFE = unsafe();

    private static Unsafe unsafe() {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            return (Unsafe) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte getByte(Object obj, long j, int shift) {
        return (byte) (UNSAFE.getInt(obj, j & ~3L) >>> shift);
    }

    private static void putByte(Object obj, long j, int shift, byte value) {
        int word = UNSAFE.getInt(obj, j & ~3L);
        UNSAFE.putInt(obj, j & ~3L, (word & ~(0xff << shift)) | ((value & 0xff) << shift));
    }

    private static int bigEndianShift(long j) {
        return (3 - (int) (j & 3)) << 3;
    }

    private static int littleEndianShift(long j) {
        return ((int) (j & 3)) << 3;
    }

    /** Writes a boolean on a big-endian machine. */
    public static void f(Object obj, long j, boolean z) {
        putByte(obj, j, bigEndianShift(j), (byte) (z ? 1 : 0));
    }

    /** Writes a boolean on a little-endian machine. */
    public static void g(Object obj, long j, boolean z) {
        putByte(obj, j, littleEndianShift(j), (byte) (z ? 1 : 0));
    }

    /** Reads a boolean on a big-endian machine. */
    public static boolean k(Object obj, long j) {
        return getByte(obj, j, bigEndianShift(j)) != 0;
    }

    /** Reads a boolean on a little-endian machine. */
    public static boolean l(Object obj, long j) {
        return getByte(obj, j, littleEndianShift(j)) != 0;
    }
}
