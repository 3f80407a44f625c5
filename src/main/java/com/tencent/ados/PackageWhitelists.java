package com.tencent.ados;

import java.util.Collections;
import java.util.Set;

/**
 * Package names that a rule lets through: DEFAULT names the outside apps a guest may start though
 * the virtual space cannot see them, ALL_ABIS the apps whose full-APK download keeps the
 * libraries of every ABI. No list ships with the code, so both are empty.
 */
public class PackageWhitelists {
    public static final PackageWhitelists DEFAULT = new PackageWhitelists(Collections.emptySet());
    public static final PackageWhitelists ALL_ABIS = new PackageWhitelists(Collections.emptySet());

    private final Set<String> packages;

    /**
     * Private, so DEFAULT and ALL_ABIS are the only lists.
     */
    private PackageWhitelists(Set<String> packages) {
        this.packages = packages;
    }

    public boolean contains(String packageName) {
        // Both sets are empty, so this is false for every name.
        return packages.contains(packageName);
    }
}
