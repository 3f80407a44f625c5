/**
 * Stand-in for the virtual-app runtime's caller identity: the uid of the binder call being served.
 */
package meta.core.os;

import android.os.Binder;

public class CallerIds {
    public static int get() {
        return Binder.getCallingUid();
    }
}
