package core.meta.metaapp.clvoc.client;

/**
 * The client side of the APK path cache (ServiceManager.APK_FILE_SERVICE); the host reaches it by
 * name through CoreBridge.
 */
public class ApkCacheManager {
    /**
     * Made with the class; every caller shares this one instance.
     */
    private static final ApkCacheManager sMgr = new ApkCacheManager();

    public static ApkCacheManager get() {
        return sMgr;
    }
}
