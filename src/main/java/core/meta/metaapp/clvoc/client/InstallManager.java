package core.meta.metaapp.clvoc.client;

/**
 * The client side of installing apps into the virtual space; the host reaches it by name through
 * CoreBridge.
 */
public class InstallManager {
    /**
     * Made with the class; every caller shares this one instance.
     */
    private static final InstallManager sMgr = new InstallManager();

    public static InstallManager get() {
        return sMgr;
    }
}
