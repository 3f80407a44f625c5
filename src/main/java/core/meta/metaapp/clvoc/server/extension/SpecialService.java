/*
 * Holds one on/off switch in the singleton's memory, read and written over its binder interface;
 * it starts false and is not saved anywhere by this class.
 */
package core.meta.metaapp.clvoc.server.extension;

import com.tencent.ados.SingletonHolder;

/**
 * 特殊功能开关.
 */
public class SpecialService extends ISpecialService.Stub {
    /**
     * 实现单例模式.
     */
    protected static final SingletonHolder<SpecialService> SINGLETON =
            new SingletonHolder<SpecialService>() {
                @Override
                protected SpecialService create() {
                    return new SpecialService();
                }
            };

    /**
     * 获取单例.
     */
    public static SpecialService getInstance() {
        return SINGLETON.get();
    }

    private boolean wechatShareGuide = false;

    @Override
    public boolean getWechatShareGuide() {
        return wechatShareGuide;
    }

    @Override
    public void setWechatShareGuide(boolean enabled) {
        // Each call simply replaces the value; the last writer wins.
        wechatShareGuide = enabled;
    }
}
