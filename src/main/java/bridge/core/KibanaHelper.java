package bridge.core;

import com.tencent.ados.AppLog;

import java.lang.reflect.Method;
import java.util.Map;

public class KibanaHelper {
    private static final String TAG="Kibana";
    private static Method impl;
    public static void setImpl(Method method){
        impl=method;
    }
    /**
     * Until setImpl is called this only logs a warning. The method must be static, since invoke
     * gets a null receiver, and its errors are logged rather than thrown.
     */
    public static void upload(final  String event,  final  Map<String, Object> extra){
        AppLog.d(TAG,"lib upload",event,extra);
        if (impl == null) {
            AppLog.w(TAG,"lib impl is null");
            return;
        }
        try {
            AppLog.d(TAG,"lib invoke");
            impl.invoke(null,event,extra);
        } catch (Throwable e) {
            AppLog.d(TAG,"lib error",e);
        }
    }
}
