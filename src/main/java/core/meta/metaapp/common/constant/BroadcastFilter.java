/*
 * Holds the broadcast action strings that senders and receivers in the app share to find each
 * other; every one starts with the same package-style prefix.
 */
package core.meta.metaapp.common.constant;

import com.tencent.ados.AppContextHolder;

public class BroadcastFilter extends AppContextHolder {
    public static final String ADS_BROADCAST_FILTER = "core.meta.metaapp.ADS";

    public static final String GAME_PAY_BROADCAST_FILTER = "core.meta.metaapp.GAME_PAY";
    /**
     * Action matching is exact, so this failure action is a separate action from
     * GAME_PAY_BROADCAST_FILTER even though it shares that prefix.
     */
    public static final String GAME_PAY_FAIL_BROADCAST_FILTER = "core.meta.metaapp.GAME_PAY.FAIL";

    public static final String PROCESS_X_RESTART = "core.meta.metaapp.PROCESS_X_RESTART";

    public static final String SHARE_BROADCAST_FILTER = "core.meta.metaapp.SHARE";

    public static final String WX_QQ_LOGIN_PRESSED = "core.meta.metaapp.WX_QQ_LOGIN_PRESSED";
}
