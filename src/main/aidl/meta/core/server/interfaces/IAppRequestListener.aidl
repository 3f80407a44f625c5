package meta.core.server.interfaces;

/**
 * The host's answer to a guest asking to install an APK file or to uninstall a package.
 */
interface IAppRequestListener {
    void onRequestInstall(String path);
    void onRequestUninstall(String pkg);
}
