package bridge.core;

import android.content.Intent;

import com.tencent.ados.AppLog;

import java.lang.reflect.Method;

public class XEventBroadcaster {
    private static final String TAG="xEvent";
    private static Method impl;

    public static void setImpl(Method method){
        impl=method;
    }

    /**
     * Until setImpl is called this only logs a warning. The method must be static and accept
     * (String, Intent), and its errors are logged rather than thrown.
     */
    public static void broadcast(final String action,final Intent intent) {
        AppLog.d(TAG,"lib broadcast",action,intent);
        if(impl==null){
            AppLog.w(TAG,"lib impl is null");
            return;
        }
        try {
            AppLog.d(TAG,"lib invoke");
            impl.invoke(null,action,intent);
        } catch (Throwable e) {
            AppLog.d(TAG,"lib error",e);
        }
    }
}
