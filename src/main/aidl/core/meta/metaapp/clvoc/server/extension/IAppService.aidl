package core.meta.metaapp.clvoc.server.extension;

import core.meta.metaapp.common.progress.IProgressHandler;
import core.meta.metaapp.common.serialize.item.AppInfo;

/**
 * The install queue: prepare (download and install) apps by priority, stop, resume and ask after them.
 */
interface IAppService {
    AppInfo getAppInfoStatus(in AppInfo appInfo);
    void installSilence(String pkgName, String originPath);
    boolean installStreamingAppLocal(String packageName, String assetFile, String originPath);
    boolean isInstalling();
    void prepareApp(in AppInfo info, IProgressHandler handler, int priority, boolean unique);
    void prepareAppFromAssets(String packageName, String assetFile, boolean streaming, IProgressHandler handler);
    void pretendToStopPrepareApp(in AppInfo info);
    void removePrepareApp(in AppInfo info);
    void resumeAllPrepare();
    void setPrepareAppBackEnable(boolean backgroundEnabled);
    void stopAllPrepare();
    void stopPrepareApp(in AppInfo info);
}
