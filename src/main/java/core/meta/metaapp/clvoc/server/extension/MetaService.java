package core.meta.metaapp.clvoc.server.extension;

import com.tencent.ados.SingletonHolder;

import core.meta.metaapp.clvoc.server.item.Config;

/**
 * Keeps the configuration for the processes that keep none of their own: Config goes through
 * MetaCore to here when USE_LOCAL_CONFIG is off.
 */
public class MetaService extends IMetaService.Stub {
    private static final SingletonHolder<MetaService> holder = new SingletonHolder<MetaService>() {
        @Override
        protected MetaService create() {
            return new MetaService();
        }
    };

    public static MetaService get() {
        return holder.get();
    }

    @Override
    public Config getMetaConfig() {
        // The configuration is the local one of the process this service runs in.
        return Config.local();
    }

    @Override
    public void setMetaConfig(int key, String value) {
        // Values arrive as text because MetaCore.setMetaConfig sends String.valueOf of what it was
        // given.
        Config.local().setValue(key, value);
    }
}
