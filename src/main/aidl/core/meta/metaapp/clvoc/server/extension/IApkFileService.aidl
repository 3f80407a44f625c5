package core.meta.metaapp.clvoc.server.extension;

/**
 * Maps package names to APK files on the device.
 */
interface IApkFileService {
    void addApk(String path);
    void clear();
    String getApkPath(String packageName);
    String getApkPathFromSystem(String packageName);
    void scanApps();
    void showInfo();
}
