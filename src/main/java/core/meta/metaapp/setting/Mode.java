package core.meta.metaapp.setting;

/**
 * Reached by the host by name through CoreBridge ("Mode").
 */
public class Mode {
}
