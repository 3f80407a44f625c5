/**
 * Stand-in for the virtual-app runtime's activity-manager method proxies: the switches that turn
 * a hook's filtering off.
 */
package meta.core.client.hook.proxies.am;

public class MethodProxies {
    public static class GetRunningAppProcesses {
        public static boolean enable = true;
    }
}
