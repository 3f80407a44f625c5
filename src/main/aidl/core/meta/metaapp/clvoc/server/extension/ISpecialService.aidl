package core.meta.metaapp.clvoc.server.extension;

/**
 * Switches of special features.
 */
interface ISpecialService {
    boolean getWechatShareGuide();
    void setWechatShareGuide(boolean enabled);
}
