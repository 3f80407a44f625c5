/*
 * Caches client interfaces to named remote services and rebuilds one whenever its cached binder is
 * found dead. Each ServiceHolder looks the binder up by its interface class name, converts it with
 * the Stub's asInterface, wraps it with IpcBinderProxy and caches the result. create() builds a
 * holder from a fetcher and records it in HOLDERS so that resetAll() can drop every cache at once.
 * PERFORMANCE_SERVICE, SPECIAL_SERVICE and ADS_SERVICE are plain singletons, not holders, so
 * resetAll() leaves them alone.
 */
package core.meta.metaapp.clvoc.client;

import android.os.IBinder;
import android.os.IInterface;

import com.tencent.ados.AppLog;
import com.tencent.ados.BinderAlive;

import core.meta.metaapp.clvoc.server.extension.AdsService;
import core.meta.metaapp.clvoc.server.extension.IActivityService;
import core.meta.metaapp.clvoc.server.extension.IApkFileService;
import core.meta.metaapp.clvoc.server.extension.IAppService;
import core.meta.metaapp.clvoc.server.extension.IFavoritesService;
import core.meta.metaapp.clvoc.server.extension.IInstallService;
import core.meta.metaapp.clvoc.server.extension.IMetaService;
import core.meta.metaapp.clvoc.server.extension.IPackageService;
import core.meta.metaapp.clvoc.server.extension.PerformanceService;
import core.meta.metaapp.clvoc.server.extension.SpecialService;

import java.util.HashSet;
import java.util.Set;

import meta.core.client.ipc.IpcBinderProxy;
import meta.core.client.ipc.IpcServiceLookup;

public class ServiceManager {

    /**
     * Must stay declared above the holder fields: static fields initialise in order, and create()
     * adds to this set while they are built. Holders keep default identity equality, so each
     * create() call adds a new entry.
     */
    private static Set<ServiceHolder<?>> HOLDERS = new HashSet<>();

    public static abstract class ServiceHolder<T extends IInterface> {
        private final Class<T> serviceClass;
        private T cachedInterface = null;
        private final String tag;

        public ServiceHolder(Class<T> cls) {
            this.serviceClass = cls;
            this.tag = cls.getSimpleName() + " - " + "<Services>";
        }

        public abstract T asInterface(IBinder binder);

        /**
         * The alive check runs outside the lock, so two threads may both look the service up and
         * the last one to cache wins. If the lookup yields no service, the old cached value, which
         * may be dead or null, is returned unchanged.
         */
        public T get() {
            T iface = cachedInterface;

            final boolean isAlive = BinderAlive.isAlive(iface);

            AppLog.log(tag, "get() start", isAlive ? "alive" : "dead");

            if (!isAlive) {
                // Locks on the interface Class object, the same lock reset() takes.
                synchronized (serviceClass) {
                    IBinder obj = IpcServiceLookup.getService(serviceClass.getName());
                    IInterface service = asInterface(obj);

                    AppLog.log(tag, "asInterface", service);

                    if (service != null) {
                        iface = (T) IpcBinderProxy.wrap(serviceClass, service);
                        cachedInterface = iface;
                    }
                }
            }

            AppLog.log(tag, "finally", iface);
            return iface;
        }

        /**
         * Drops the cached interface under the same lock that get() uses for its lookup.
         */
        public void reset() {
            synchronized (serviceClass) {
                cachedInterface = null;
            }
        }
    }

    /**
     * Lets create() take Stub::asInterface method references as the conversion step.
     */
    private interface ServiceFetcher<T extends IInterface> {
        T fetch(IBinder binder);
    }

    private static <T extends IInterface> ServiceHolder<T> create(Class<T> cls,
                                                                  final ServiceFetcher<T> concreteFetcher) {
        ServiceHolder<T> holder = new ServiceHolder<T>(cls) {
            @Override
            public T asInterface(IBinder binder) {
                return concreteFetcher.fetch(binder);
            }
        };

        HOLDERS.add(holder);
        return holder;
    }

    /**
     * Clears only the holders built by create(); the singleton services are not in HOLDERS.
     */
    public static void resetAll() {
        for (ServiceHolder<?> item : HOLDERS) {
            item.reset();
        }
    }

    public static final ServiceHolder<IInstallService> INSTALL_SERVICE = create(
            IInstallService.class,
            IInstallService.Stub::asInterface);

    public static final ServiceHolder<IApkFileService> APK_FILE_SERVICE = create(
            IApkFileService.class,
            IApkFileService.Stub::asInterface);

    public static final PerformanceService PERFORMANCE_SERVICE = PerformanceService.getInstance();

    public static final ServiceHolder<IActivityService> ACTIVITY_SERVICE = create(
            IActivityService.class,
            IActivityService.Stub::asInterface);

    public static final ServiceHolder<IAppService> APP_SERVICE = create(
            IAppService.class,
            IAppService.Stub::asInterface);

    public static final ServiceHolder<IMetaService> META_SERVICE = create(
            IMetaService.class,
            IMetaService.Stub::asInterface);

    public static final SpecialService SPECIAL_SERVICE = SpecialService.getInstance();

    public static final ServiceHolder<IFavoritesService> FAVORITES_SERVICE = create(
            IFavoritesService.class,
            IFavoritesService.Stub::asInterface);

    public static final ServiceHolder<IPackageService> PACKAGE_SERVICE = create(
            IPackageService.class,
            IPackageService.Stub::asInterface);


    public static final AdsService ADS_SERVICE = AdsService.getInstance();


}
