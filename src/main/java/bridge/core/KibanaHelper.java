package bridge.core;

import com.tencent.ados.AdLog;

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
        AdLog.d(TAG,"lib upload",event,extra);
        if (impl == null) {
            AdLog.w(TAG,"lib impl is null");
            return;
        }
        try {
            AdLog.d(TAG,"lib invoke");
            impl.invoke(null,event,extra);
        } catch (Throwable e) {
            AdLog.d(TAG,"lib error",e);
        }
    }
}
