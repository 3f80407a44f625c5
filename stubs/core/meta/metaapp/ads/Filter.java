// Stand-in for the vendor ad code that the host reaches by name through CoreBridge: it shows no ad.
package core.meta.metaapp.ads;

public class Filter {
    /**
     * Whether a guest's activity is an ad that the host replaces; no activity is.
     */
    public static boolean check(String activityClassName) {
        return false;
    }
}
