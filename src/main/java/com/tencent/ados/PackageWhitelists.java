package com.tencent.ados;

import java.util.Collections;
import java.util.Set;

/**
 * Package names that a rule lets through: DEFAULT names the outside apps a guest may start though
 * the virtual space cannot see them. No list ships with the code, so it is empty.
 */
public class PackageWhitelists {
    public static final PackageWhitelists DEFAULT = new PackageWhitelists(Collections.emptySet());

    private final Set<String> packages;

    private PackageWhitelists(Set<String> packages) {
        this.packages = packages;
    }

    public boolean isWhitelisted(String packageName) {
        return packages.contains(packageName);
    }
}
