/*
 * Decides whether an APK entry name falls in a category by looking up a predicate keyed by a
 * single-bit mask value and applying it to the name. The static initializer fills the table once,
 * and it is only read afterwards.
 */
package com.tencent.ados;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class ApkEntryFilter {

    public static class PredicateTable {

        @SuppressLint("UseSparseArrays")
        private static final Map<Integer, EntryPredicate> PREDICATES = new HashMap<>();

        static {
            // Pattern.matches must match the whole name, and ".*" may cross slashes, so both
            // lib/x86/libfoo.so and deeper paths under lib/ pass.
            PREDICATES.put(1, name -> Pattern.matches("lib/.*/.*[.]so", name));
            PREDICATES.put(2, name -> Pattern.matches("lib/armeabi/.*[.]so", name));
            PREDICATES.put(4, name -> Pattern.matches("lib/armeabi-v7a/.*[.]so", name));
            PREDICATES.put(8, name -> name.equals("AndroidManifest.xml"));
            PREDICATES.put(16, name -> name.equals("resources.arsc"));
            // The empty alternative covers classes.dex, and the digit group covers numbered files
            // such as classes2.dex.
            PREDICATES.put(32, name -> Pattern.matches("classes(?:|(\\d+))[.]dex", name));
            PREDICATES.put(64, name -> name.startsWith("res/"));
            PREDICATES.put(128, name -> name.startsWith("assets/"));
            PREDICATES.put(256, name -> name.startsWith("META-INF/"));
            PREDICATES.put(512, name -> Pattern.matches("META-INF/.*[.](?:RSA|DSA|EC)", name));
        }
    }

    private interface EntryPredicate {

        boolean test(String entryName);
    }

    /**
     * Only exact keys are looked up, so a combined value such as 3 (1|2), or any unknown mask,
     * returns false without testing the name.
     */
    public static boolean accepts(String name, int typeMask) {
        return PredicateTable.PREDICATES.containsKey(typeMask) && PredicateTable.PREDICATES.get(typeMask).test(name);
    }
}
