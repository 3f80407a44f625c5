// Stand-in for the virtual-app runtime's user handle: the virtual space has the user of the host's process.
package meta.core.os;

import android.os.UserHandle;

public class VUserHandle {
    public static int myUserId() {
        return UserHandle.myUserId();
    }
}
