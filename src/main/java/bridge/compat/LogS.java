package bridge.compat;

import android.support.annotation.Keep;

import org.json.JSONObject;

@Keep
public class LogS {
    static final String TAG = "";

    /**
     * Every logging method here has an empty body, so calls are accepted and do nothing.
     */
    public static void SetLogParams(String adId, JSONObject params) {
    }

    public static void InitializeAD(String adType) {
    }

    public static void ReqAD(String adType, String agentName) {
    }

    public static void LoadOk(String adType, String agentName) {
    }

    public static void Load(String adType, String agentName) {
    }

    public static void LoadFailed(String adType, String agentName) {
    }

    public static void ShowOk(String adType, String agentName) {
    }

    public static void ShowAD(String adType, String agentName) {
    }

    public static void InvokeShowAD(String adType, String agentName) {
    }

    public static void ShowFailed(String adType, String agentName) {
    }

    public static void AdClicked(String adType, String agentName) {
    }

    public static void AdClosed(String adType, String agentName) {
    }

    static final String esUrl_ = "";
    static final JSONObject logParams_ = null;

    /**
     * Always returns null, since logParams_ is final and initialised to null.
     */
    static JSONObject getLogParams() {
        return logParams_;
    }

    private static void post(JSONObject msgJson) {
    }

}
