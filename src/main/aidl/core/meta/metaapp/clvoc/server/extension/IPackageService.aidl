package core.meta.metaapp.clvoc.server.extension;

import meta.core.server.pm.parser.VPackage;

/**
 * Queries of the virtual package registry.
 */
interface IPackageService {
    List<String> getInstalledPackageNames();
    VPackage getVPackage(String packageName);
    boolean mergeAdsManifest(String xmlContent);
}
