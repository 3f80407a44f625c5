// Stand-in for the virtual-app runtime's binder hook: a Proxy in place of a binder interface that hands each call to the MethodProxy registered under the method's name.
package meta.core.client.hook.base;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinderHook implements InvocationHandler {
    private final Map<String, MethodProxy> methodProxies = new ConcurrentHashMap<>();
    private final Object base;
    private final Object proxy;

    public BinderHook(Class<?> type, Object base) {
        this.base = base;
        proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
    }

    /**
     * Takes the place of the one registered under the same method name.
     */
    public void addMethodProxy(MethodProxy methodProxy) {
        methodProxies.put(methodProxy.getMethodName(), methodProxy);
    }

    /**
     * What the hooked object is replaced with.
     */
    public Object getProxy() {
        return proxy;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        MethodProxy methodProxy = methodProxies.get(method.getName());
        try {
            if (methodProxy != null && methodProxy.isEnable()) {
                return methodProxy.call(base, method, args);
            }
            return method.invoke(base, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
