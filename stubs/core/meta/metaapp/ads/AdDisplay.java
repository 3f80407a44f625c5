// Stand-in for the vendor ad display that takes a guest's ad activity over: it shows no ad.
package core.meta.metaapp.ads;

public class AdDisplay {
    public static boolean CheckMe() {
        return false;
    }

    public static boolean Show() {
        return false;
    }
}
