/*
 * Holds a global switch, parsed from "true" at class load.
 */
package meta.core;

public final class Flags {
    public static final boolean ENABLED = Boolean.parseBoolean("true");
}
