/*
 * Exposes one constant build flag, ENABLED, which parses to true.
 */
package meta.core;

public final class BuildFlags {
    public static final boolean ENABLED = Boolean.parseBoolean("true");
}
