package core.meta.metaapp.clvoc.proxies;

import android.app.IActivityManager;
import android.app.IActivityTaskManager;

import com.tencent.ados.SingletonReflect;

import meta.core.client.hook.base.BinderHook;
import mirror.android.app.ActivityManager;
import mirror.android.app.ActivityTaskManager;

/**
 * The hook of the host's activity managers: starts and binds of this process go through the
 * MetaProxies activity-manager proxies.
 */
public class MetaHostActivityManagerStub {
    /**
     * Puts a hook in place of the binder proxy that each manager's singleton holds; from API 29 on
     * activities start through the task manager.
     */
    public void inject() {
        hook(IActivityManager.class, ActivityManager.IActivityManagerSingleton.get());
        // Both singletons are hooked the same way, so a start is caught whichever manager it goes
        // through.
        hook(IActivityTaskManager.class, ActivityTaskManager.IActivityTaskManagerSingleton.get());
    }

    private static void hook(Class<?> type, Object singleton) {
        BinderHook hook = new BinderHook(type, SingletonReflect.get.call(singleton));
        // Every manager's hook gets the same proxies, added before the swap below.
        hook.addMethodProxy(new MetaProxies.AM.StartActivity());
        hook.addMethodProxy(new MetaProxies.AM.BindService());
        // From API 33 on ContextImpl binds through bindServiceInstance, whose intent, connection
        // and flags sit where bindService has them.
        hook.addMethodProxy(new MetaProxies.AM.BindService() {
            @Override
            public String getMethodName() {
                return "bindServiceInstance";
            }
        });
        // The hook takes effect only here. Until then the singleton still hands out the original
        // binder proxy.
        SingletonReflect.mInstance.set(singleton, hook.getProxy());
    }
}
