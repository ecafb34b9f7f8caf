/*
 * Issues int ids from a synchronized counter.
 */
package com.renbefen.app.core.util.common.id;

public final class UndefinedIds {
    public static int current;
    public static final UndefinedIds INSTANCE = new UndefinedIds();

    public final synchronized int next() {
        // Keeps the low 24 bits, adds one and sets fixed high bits, so starting from 0 the first
        // id is 335544321.
        current = (current & 16777215) + 1 | 335544320;
        return current;
    }
}
