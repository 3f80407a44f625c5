package core.meta.metaapp.setting;

/**
 * Reached by the host by name through CoreBridge ("Mode").
 */
public class Mode {
    /**
     * The mode the host runs the core in; 3 is streaming, in which installed streaming apps are
     * pre-downloaded in the background.
     */
    public static int CURRENT;
}
