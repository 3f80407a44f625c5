package core.meta.metaapp.tools;

/**
 * Reached by the host by name through CoreBridge ("NHE"); no caller uses a member of it.
 */
public class NHE {
}
