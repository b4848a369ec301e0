/*
 * Holds a one-element attribute array, filled once in the static initializer.
 */
package com.syrovik.sunnytrack;

public final class AppAttrs {
    public static final int[] attrs = new int[1];

    static {
        attrs[0] = 2130968751;
    }
}
