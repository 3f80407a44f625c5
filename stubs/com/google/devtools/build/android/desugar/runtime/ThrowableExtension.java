package com.google.devtools.build.android.desugar.runtime;

/**
 * Stand-in for the desugar runtime that old Android build tools put in: only the member the code
 * calls.
 */
public final class ThrowableExtension {
    public static void printStackTrace(Throwable t) {
        t.printStackTrace();
    }
}
