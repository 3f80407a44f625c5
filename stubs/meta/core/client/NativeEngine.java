// Stand-in for the Java front of the runtime's native IO-redirect engine: no path is redirected, so a guest's path is the real one.
package meta.core.client;

public class NativeEngine {
    public static String getRedirectedPath(String path) {
        return path;
    }
}
