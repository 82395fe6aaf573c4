/*
 * Combines message factories. A lookup asks the first two entries of the array in order and uses
 * the first that accepts the class, so their order decides which factory wins.
 */
package com.google.android.gms.internal.auth;

public final class z0_2 implements e1_2 {
    public final e1_2[] a;

    public z0_2(e1_2... factories) {
        this.a = factories;
    }

    @Override
    public final m1 a(Class cls) {
        for (int i = 0; i < 2; i++) {
            e1_2 factory = this.a[i];
            if (factory.b(cls)) {
                return factory.a(cls);
            }
        }
        // Reached when neither factory accepts the class.
        throw new UnsupportedOperationException("No factory is available for message type: ".concat(cls.getName()));
    }

    @Override
    public final boolean b(Class cls) {
        for (int i = 0; i < 2; i++) {
            if (this.a[i].b(cls)) {
                return true;
            }
        }
        return false;
    }
}
