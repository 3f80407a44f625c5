package com.tencent.ados;

import android.net.Uri;
import android.os.Looper;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.streaming.StreamingApkManager;

import loopback.LoopbackServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import static com.tencent.ados.InstallStepsTest.waitFor;
import static core.meta.metaapp.common.HelpersTest.serverTypeFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LoopbackServer server;
    private File root;

    @Before
    public void start() throws Exception {
        MetaCore.get().startup(RuntimeEnvironment.getApplication());
        root = tmp.newFolder("www");
        server = new LoopbackServer(root);
    }

    @After
    public void stop() {
        server.close();
    }

    private void serve(String path, String text) {
        assertTrue(FileIo.writeText(new File(root, path), text));
    }

    @Test
    public void jsonClientGetsAndPostsAndReportsFailures() {
        serve("api/cfg.json", "{\"a\":1}");
        serve("api/list.json", "[\"x\",\"y\"]");
        // Request paths are appended to this base, so the server sees "/api/..." as the path.
        HttpClient client = new HttpClient(server.url("api"));

        assertEquals(1, client.get("/cfg.json", new HttpClient.QueryParams().put("k", "v")).toJsonObject().optInt("a"));
        assertEquals(2, client.get("/list.json").toJsonArray().length());
        assertEquals(Arrays.asList("x", "y"), client.get("/list.json").toStringList(new ArrayList<>()));
        // A null value is left out of the JSON body, as the recorded "{\"n\":5}" shows.
        assertTrue(client.post("/cfg.json", new HttpClient.JsonParams().put("n", 5).put("skip", null)).isSuccess());
        // The server records the method and path with its query, and for POST also the body.
        assertEquals(Arrays.asList("GET /api/cfg.json?k=v", "GET /api/list.json", "GET /api/list.json",
                "POST /api/cfg.json {\"n\":5}"), server.requests);

        HttpClient.HttpResponse missing = client.get("/none.json");
        assertFalse(missing.isSuccess());
        assertTrue(missing.toString().contains("404"));
        assertNull(missing.toJsonObject());
        // An empty body is a failure even though the file exists.
        serve("api/empty.json", "");
        assertFalse(client.get("/empty.json").isSuccess());
    }

    /**
     * Reads a query value from the last recorded GET. The dummy host only makes the request line
     * parseable as a URI, which also percent-decodes the value.
     */
    private String lastQueryValue(String key) {
        String request = server.requests.get(server.requests.size() - 1);
        return Uri.parse("http://h" + request.substring("GET ".length())).getQueryParameter(key);
    }

    @Test
    public void queryValuesReachTheServerWhole() {
        serve("api/cfg.json", "{}");
        // Ampersand, equals, hash, space and a non-ASCII letter must all be escaped to arrive as
        // one value.
        String value = "a&b=c #d \u00e9";
        new HttpClient(server.url("api")).get("/cfg.json", new HttpClient.QueryParams().put("k", value).put("n", 1));
        assertEquals(value, lastQueryValue("k"));
        assertEquals("1", lastQueryValue("n"));
    }

    @Test
    public void base64QueryValuesDecodeOnTheServer() {
        serve("api/cfg.json", "{}");
        // Base64 "Pj4+Pz8=": a plus and padding
        String value = ">>>??";
        new HttpClient(server.url("api")).get("/cfg.json", new HttpClient.QueryParams(true).put("k", value));
        // Decoded here as the server would decode it; this fails if the plus or the padding was
        // not escaped.
        assertEquals(value, new String(Base64.getDecoder().decode(lastQueryValue("k")), StandardCharsets.UTF_8));
    }

    @Test
    public void blockingPostAndAsyncGetOnTheMainLooper() throws Exception {
        // Both bodies say SUCCESS; only the returnMsg decides whether the result is OK or FAILED.
        serve("login", "{\"returnType\":\"SUCCESS\",\"returnMsg\":\"Error_IdentityError\"}");
        serve("bad", "{\"returnType\":\"SUCCESS\",\"returnMsg\":\"Error_ParamError\"}");
        ApiResult ok = HttpUtil.post(server.url("login"), "{\"u\":1}", HttpClientHolder.JSON);
        assertEquals(ApiResult.OK, ok.getCode());
        assertEquals("身份验证错误", ok.getMessage());
        assertEquals(ApiResult.FAILED, HttpUtil.post(server.url("bad"), "{}", HttpClientHolder.JSON).getCode());
        // A missing path comes back as FAILED instead of throwing.
        assertEquals(ApiResult.FAILED, HttpUtil.post(server.url("none"), "{}", HttpClientHolder.JSON).getCode());

        java.util.List<String> results = new ArrayList<>();
        StringCallback callback = new StringCallback() {
            @Override
            public void onSuccess(String result) {
                results.add((Looper.myLooper() == Looper.getMainLooper() ? "main:" : "other:") + result);
            }

            @Override
            public void onError(String error) {
                results.add((Looper.myLooper() == Looper.getMainLooper() ? "main:" : "other:") + error);
            }
        };
        HttpUtil.get(server.url("login"), callback);
        HttpUtil.get(server.url("none"), callback);
        waitFor(() -> results.size() >= 2);
        // The two replies may arrive in either order. The error sorts first because 'r' comes
        // before '{'.
        Collections.sort(results);
        assertEquals(Arrays.asList("main:response error ", "main:{\"returnType\":\"SUCCESS\",\"returnMsg\":\"Error_IdentityError\"}"),
                results);
    }

    @Test
    public void nestedParametersBecomeAQueryString() {
        // Nested maps and lists are flattened with bracketed keys. The nested keys come out sorted
        // (x before y, though y was added first).
        RequestParams params = new RequestParams(Collections.singletonMap("q", "a b"));
        Map<String, Object> filter = new LinkedHashMap<>();
        filter.put("y", "z");
        filter.put("x", Arrays.asList(1, 2));
        params.putObject("f", filter);
        // A null value is dropped from both forms.
        params.putString("nothing", null);
        assertEquals("q=a b&f[x][0]=1&f[x][1]=2&f[y]=z", params.toString());
        // encode() escapes the brackets, and the space becomes %20.
        assertEquals("q=a%20b&f%5Bx%5D%5B0%5D=1&f%5Bx%5D%5B1%5D=2&f%5By%5D=z", params.encode());
    }

    /**
     * Clears the allocator's static caches and fetch time, so the next rewrite fetches again and
     * later tests start clean.
     */
    private static void forgetCdnState() {
        for (String cache : new String[]{"allocCache", "ruleCache"}) {
            ReflectionHelpers.setField(ReflectionHelpers.getStaticField(CdnFluxAllocator.class, cache), "value", null);
        }
        ReflectionHelpers.setStaticField(CdnFluxAllocator.class, "lastFetch", 0L);
    }

    @Test
    public void downloadUrlIsRewrittenByTheServersRule() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            // A zone where it is now noon: the rule server is not asked at night.
            long hour = System.currentTimeMillis() / 3_600_000L % 24;
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (36 - hour) % 24 - 12)));
            // In proxy mode, absolute URLs are recorded whole and served from root/<host>/<path>.
            server.proxy();
            assertEquals(1, serverTypeFor("test"));

            String apk = "http://gamecdn.portal.example/games/a.apk";
            forgetCdnState();
            // With no rule to fetch, the URL is returned unchanged.
            assertEquals(apk, CdnFluxAllocator.rewrite(apk));

            // The config path is keyed by the local date in the default zone just set. The English
            // locale keeps the digits ASCII.
            String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(System.currentTimeMillis());
            serve("test7niu.portal.example/alloc/flux/config/" + day,
                    "{\"estimateUser\":1,\"guessDAU\":1,\"forceAllocChance\":0}");
            long now = System.currentTimeMillis();
            // The rule window runs from now to one hour later, so it is in force during the
            // rewrite.
            serve("test.portal.example/apiserv/api/cdn/fluxAlloc/getRule", new JSONObject()
                    .put("return_code", 200)
                    .put("data", new JSONObject("{\"srcWeight\":0,\"dstWeight\":1,"
                            + "\"rules\":[{\"src\":\"http://gamecdn.portal.example/\",\"rep\":\"http://cdn2.example/\"}]}")
                            .put("begin", now).put("end", now + 3_600_000L)).toString());
            // Clears the state again so the empty result of the first fetch is not reused.
            forgetCdnState();
            assertEquals("http://cdn2.example/games/a.apk", CdnFluxAllocator.rewrite(apk));
            // A URL that does not start with a rule's src passes through untouched.
            assertEquals("http://other.example/b.apk", CdnFluxAllocator.rewrite("http://other.example/b.apk"));
            assertTrue(server.requests.contains("GET http://test.portal.example/apiserv/api/cdn/fluxAlloc/getRule"));
        } finally {
            TimeZone.setDefault(zone);
            forgetCdnState();
        }
    }

    @Test
    public void segmentsAreClaimedSavedAndResumed() {
        // Starts at offset 100 and covers 2,500,000 bytes in 1 MiB (1,048,576-byte) segments. That
        // gives three segments, the last one 402,848 bytes long.
        DownloadTask.SegmentedDownloadTask task = new DownloadTask.SegmentedDownloadTask("http://h/a.apk",
                tmp.getRoot() + "/a.apk", 100, 2_500_000);
        assertEquals(2_500_000, task.expectedBytes());
        DownloadSegment first = task.claimNextSegment();
        DownloadSegment second = task.claimNextSegment();
        assertEquals(100, first.getStart());
        assertEquals(100 + (1 << 20), second.getStart());
        first.advance(1 << 20);
        // The first segment is complete and released. The second is left part-done at 1,000 bytes.
        first.setDownloading(false);
        second.advance(1000);

        File state = new File(tmp.getRoot(), "a.apk.zsg4");
        task.saveTo(state);
        DownloadTask.SegmentedDownloadTask resumed = new DownloadTask.SegmentedDownloadTask();
        assertTrue(resumed.loadFrom(state));
        // 1,048,576 + 1,000 = 1,049,576 bytes are restored from the saved state.
        assertEquals((1 << 20) + 1000, resumed.downloadedBytes());
        assertEquals(2_500_000, resumed.remainingBytes() + resumed.downloadedBytes());
        DownloadSegment next = resumed.claimNextSegment();
        // The claim resumes mid-segment: bytes 1,049,676 to 2,097,251, an inclusive end.
        assertEquals("bytes=" + (100 + (1 << 20) + 1000) + "-" + (100 + (2 << 20) - 1), next.rangeHeader());
        assertEquals(100 + (2 << 20), resumed.claimNextSegment().getStart());
        // After the third segment there is nothing left to claim.
        assertNull(resumed.claimNextSegment());
    }

    @Test
    public void aStreamingChunkResumesFromItsMatchingStateOnly() {
        StreamingApkManager.ChunkInfo chunk = new StreamingApkManager.ChunkInfo(4096, 70000, 6, 0, 64, 69000);
        DownloadTask.CachedDownloadTask task = new DownloadTask.CachedDownloadTask("com.game", chunk, "http://h/meta");
        // The path is derived from the package name, under streaming_cache.
        assertTrue(task.getPath().endsWith("streaming_cache/com.game/sequence.bytes"));
        task.claimNextSegment().advance(500);
        File state = new File(task.getPath() + ".seg");
        task.saveTo(state);

        // Only a task with the same meta URL picks up the saved 500 bytes. The check must run
        // before the mismatched load below, which deletes the state file.
        assertEquals(500, new DownloadTask.CachedDownloadTask("com.game", chunk, "http://h/meta").downloadedBytes());
        assertEquals(0, new DownloadTask.CachedDownloadTask("com.game", chunk, "http://h/other").downloadedBytes());
        assertFalse(state.exists());
    }
}
