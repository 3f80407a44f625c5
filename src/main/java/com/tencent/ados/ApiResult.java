/*
 * Turns a JSON reply body into a result code and an optional message. The code is OK only when
 * returnType equals SUCCESS. It is FAILED for null or empty input, a missing returnType, JSON that
 * cannot be parsed, or a parameter-error returnMsg. The two known returnMsg keys each set a fixed
 * message; any other value leaves the message null.
 */
package com.tencent.ados;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResult {
    /**
     * OK is -1 and FAILED is 0, so a result must be compared against these constants, not tested
     * for zero or nonzero.
     */
    public static int OK = -1;
    public static int FAILED = 0;
    public static int TYPE_1 = 1;
    public static int TYPE_2 = 2;

    private final String successType = "SUCCESS";
    private final String paramErrorKey = "Error_ParamError";
    private final String identityErrorKey = "Error_IdentityError";

    private String message;
    private int code;

    public ApiResult(String json) {
        if (json != null && json.length() > 0) {
            parse(json);
        } else {
            code = FAILED;
        }
    }

    private void parse(String json) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
            if (jsonObject.has("returnType")) {
                String returnType = jsonObject.getString("returnType");
                code = successType.equals(returnType) ? OK : FAILED;
            } else {
                code = FAILED;
            }
            if (jsonObject.has("returnMsg")) {
                String returnMsg = jsonObject.getString("returnMsg");
                // Example: {"returnType":"SUCCESS","returnMsg":"Error_ParamError"} first sets code
                // to OK, then this case sets the message and forces FAILED. The identity-error
                // case sets only the message and keeps the code that returnType gave.
                switch (returnMsg) {
                    case paramErrorKey:
                        message = "参数错误";
                        code = FAILED;
                        break;
                    case identityErrorKey:
                        message = "身份验证错误";
                        break;
                    default:
                        message = null;
                        break;
                }
            } else {
                message = null;
            }
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
            code = FAILED;
        }
    }


    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
