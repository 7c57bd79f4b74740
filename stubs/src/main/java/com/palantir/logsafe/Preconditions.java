/*
 * Stand-in for the logsafe Preconditions that the library calls: only checkNotNull and checkState.
 */
package com.palantir.logsafe;

public final class Preconditions {

    private Preconditions() {}

    /** Returns the reference, or throws NullPointerException with the message when it is null. */
    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }

    /** Throws IllegalStateException with the message when the expression is false. */
    public static void checkState(boolean expression, String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }
}
