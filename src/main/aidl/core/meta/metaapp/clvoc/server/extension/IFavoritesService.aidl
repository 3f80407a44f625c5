package core.meta.metaapp.clvoc.server.extension;

import core.meta.metaapp.clvoc.server.item.PackageLaunchInfo;

/**
 * Launch history of the virtual apps.
 */
interface IFavoritesService {
    void uninstallUseless(int reservedCount);
    PackageLaunchInfo[] getLastLaunchedInfo(int limitNum);
    PackageLaunchInfo[] getFirstLaunchedInfo(int limitNum);
    void launchOnce(String pkg);
}
