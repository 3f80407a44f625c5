// Stand-in for the ad service: it shows no ad.
package core.meta.metaapp.clvoc.server.extension;

public class AdsService {
    private static final AdsService INSTANCE = new AdsService();

    public static AdsService getInstance() {
        return INSTANCE;
    }
}
