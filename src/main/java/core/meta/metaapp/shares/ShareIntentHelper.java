package core.meta.metaapp.shares;

/**
 * Reached by the host by name through CoreBridge ("ShareIntentHelper").
 */
public class ShareIntentHelper {
}
