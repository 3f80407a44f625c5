package core.meta.metaapp.hooks;

/**
 * Reached by the host by name through CoreBridge ("FCManager"); no caller uses a member of it.
 */
public class FCManager {
}
