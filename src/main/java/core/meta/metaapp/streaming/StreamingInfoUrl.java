/*
 * Singleton HTTP client for the streaming catalogue. StreamingApkManager requests "/list" and
 * "/<package>" against its prefix, which resetPrefix replaces.
 */
package core.meta.metaapp.streaming;

import com.tencent.ados.HttpClient;

public class StreamingInfoUrl extends HttpClient {
    public static StreamingInfoUrl INSTANCE = new StreamingInfoUrl("https://www.appstore.example/streaming/info");

    private StreamingInfoUrl(String prefix) {
        super(prefix);
    }

    public void resetPrefix(String prefix) {
        this.baseUrl = prefix;
    }

}
