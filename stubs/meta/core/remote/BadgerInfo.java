package meta.core.remote;

/**
 * Stand-in for the virtual-app runtime's badge record: the launcher badge of one component.
 */
public class BadgerInfo {
    public String packageName;
    public String className;
    public int count;
}
