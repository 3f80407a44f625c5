package com.tencent.ados;

import android.content.Context;
import android.os.Looper;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import loopback.LoopbackServer;

import okhttp3.Dispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.tencent.ados.InstallStepsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GeocodeLocationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    /**
     * Each outcome is kept as one string holding the delivering thread, status and detail, so a
     * single list equality checks all three.
     */
    private final GeocodeCallback callback = new GeocodeCallback() {
        @Override
        public void onSuccess(int statusCode, GeocodeResult result) {
            GeocodeResponse.GeocodeLocation location = ((GeocodeResponse) result).location;
            results.add(main() + statusCode + " " + result.isSuccess() + " " + (location == null ? "" : location.address));
        }

        @Override
        public void onFailure(int statusCode, String message, Throwable error) {
            results.add(main() + statusCode + " " + message + (error == null ? "" : " " + error.getClass().getSimpleName()));
        }
    };
    private LoopbackServer server;
    private File root;

    /**
     * Tags which looper ran the callback, so the tests can require delivery on the main looper.
     */
    private static String main() {
        return Looper.myLooper() == Looper.getMainLooper() ? "main:" : "other:";
    }

    @Before
    public void start() throws IOException {
        root = tmp.newFolder("www");
        server = new LoopbackServer(root);
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void geocodeWithoutADeveloperKeyFailsAndSendsNothing() {
        // The shared client's dispatcher is read so the test can show that no call was ever queued
        // or run.
        Dispatcher dispatcher = HttpConfigs.instance.getClient().dispatcher();
        new GeocoderRequest(context).geocode(new GeocodeOptions().setAddress("Shenzhen"), callback);
        assertEquals(1, results.size());
        // The missing key is reported at once with status -1 on the calling thread, since no
        // waitFor comes before this check.
        assertTrue(results.get(0).startsWith("main:-1 "));
        assertEquals(0, dispatcher.queuedCallsCount() + dispatcher.runningCallsCount());

        // Options without an address are only logged: no callback, no request.
        new GeocoderRequest(context).geocode(new GeocodeOptions(), callback);
        // A null options object and a null callback are also dropped without a call.
        new GeocoderRequest(context).geocode(null, callback);
        new GeocoderRequest(context).geocode(new GeocodeOptions().setAddress("x"), null);
        assertEquals(1, results.size());
        assertEquals(0, dispatcher.queuedCallsCount() + dispatcher.runningCallsCount());
        // The test application has no developer key, which is why the first geocode fails.
        assertNull(ApiKeyUtil.getApiKey(context));
    }

    @Test
    public void theRequestBehindTheKeyCheckGetsParsesAndReportsOnTheMainLooper() throws Exception {
        assertTrue(FileIo.writeText(new File(root, "geo"), "{\"status\":0,\"message\":\"ok\",\"location\":{\"address\":\"Nanshan\"}}"));
        assertTrue(FileIo.writeText(new File(root, "denied"), "{\"status\":311,\"message\":\"key\"}"));
        assertTrue(FileIo.writeText(new File(root, "html"), "<html>"));
        RequestParams params = new GeocodeOptions().setAddress("a b").getRequestParams();
        params.addValue("output", "json");
        // Calls the HTTP layer directly to step past the key check and reach the loopback server.
        HttpClient.execute(context, server.url("geo"), params, GeocodeResponse.class, callback);
        waitFor(() -> results.size() >= 1);
        assertEquals(Arrays.asList("main:200 true Nanshan"), results);
        // The space is sent as %20, not as "+", and the parameters keep the order they were added
        // in.
        assertEquals(Arrays.asList("GET /geo?address=a%20b&output=json"), server.requests);

        results.clear();
        HttpClient.execute(context, server.url("denied"), null, GeocodeResponse.class, callback);
        HttpClient.execute(context, server.url("html"), null, GeocodeResponse.class, callback);
        HttpClient.execute(context, server.url("none"), null, GeocodeResponse.class, callback);
        int closedPort;
        // The port of a socket that has just been closed has no listener, so this request should
        // fail with a refused connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        HttpClient.execute(context, "http://127.0.0.1:" + closedPort + "/geo", null, GeocodeResponse.class, callback);
        waitFor(() -> results.size() >= 4);
        // The four calls finish in any order, so the list is sorted. "main:-1" sorts first because
        // '-' comes before the digits.
        results.sort(null);
        // A non-JSON body still counts as HTTP 200 and reports the raw text. Status 311 parses but
        // is not a success and has no location. A missing file gives 404.
        assertEquals(Arrays.asList("main:200 <html>", "main:200 false ", "main:404 Not Found"), results.subList(1, 4));
        assertTrue(results.get(0), results.get(0).startsWith("main:-1 java.net.ConnectException"));
    }

    /**
     * Holds one field of each type that has a custom adapter, so one document exercises them all.
     */
    public static class Path {
        public List<LatLng> points;
        public RouteResult.RouteLocation ends;
        public RouteResult.RouteBase route;
        public PoiResult.PoiDetail poi;
        public Ranges.RangePair ranges;
    }

    @Test
    public void jsonTextBecomesTypedResultsThroughTheRegisteredAdapters() {
        GeocodeResponse geocode = JsonUtil.fromJson("{\"status\":0,\"message\":\"ok\",\"location\":{\"address\":\"Futian\"}}",
                GeocodeResponse.class);
        assertTrue(geocode.isSuccess());
        assertEquals("Futian", geocode.location.address);

        // Points are flat lat,lng pairs, ends are "lat,lng" strings, the mode picks the route
        // subclass, and "1,2,3.5,4" becomes two ranges.
        Path path = JsonUtil.fromJson("{\"points\":[22.5,114.0,22.6,114.1],\"ends\":{\"origin\":\"22.5,114\","
                + "\"destination\":\"22.6,114.1\"},\"route\":{\"mode\":\"DRIVING\"},\"poi\":{\"uid\":\"p1\",\"name\":\"Park\","
                + "\"categories\":[3,7],\"location\":{\"lat\":22.5,\"lng\":114.25}},\"ranges\":\"1,2,3.5,4\"}", Path.class);
        assertEquals("[lat:22.5  lng:114.0, lat:22.6  lng:114.1]", path.points.toString());
        assertEquals("lat:22.5  lng:114.0 lat:22.6  lng:114.1", path.ends.origin + " " + path.ends.destination);
        assertTrue(path.route instanceof RouteResult.DrivingRoute);
        assertEquals("p1 Park [3, 7] 22.5 114.25", path.poi.uid + " " + path.poi.name + " " + path.poi.categories
                + " " + path.poi.latitude + " " + path.poi.longitude);
        assertEquals("1.0 2.0 3.5 4.0", path.ranges.first.lower + " " + path.ranges.first.upper + " "
                + path.ranges.second.lower + " " + path.ranges.second.upper);
        // The mode is accepted in both upper case ("DRIVING") and lower case ("transit").
        assertTrue(JsonUtil.fromJson("{\"mode\":\"transit\"}", RouteResult.RouteBase.class) instanceof RouteResult.TransitRoute);
    }

    @Test
    public void textThatDoesNotFitItsShapeGivesNull() {
        // Three numbers cannot form two ranges, so the whole value is null.
        assertNull(JsonUtil.fromJson("\"1,2,3\"", Ranges.RangePair.class));
        // An empty range string only nulls that field, and the rest of the object still parses.
        assertNull(JsonUtil.fromJson("{\"ranges\":\"\"}", Path.class).ranges);
        // A range given as an object fails the whole parse, not just the field.
        assertNull(JsonUtil.fromJson("{\"ranges\":{\"a\":1}}", Path.class));
        // An odd count of numbers leaves a point without its lng and fails the parse.
        assertNull(JsonUtil.fromJson("{\"points\":[22.5,114.0,22.6]}", Path.class));
        assertNull(JsonUtil.fromJson("{\"ends\":{\"origin\":\"22.5\"}}", Path.class));
        // A mode with no matching subclass gives null.
        assertNull(JsonUtil.fromJson("{\"mode\":\"walking\"}", RouteResult.RouteBase.class));
        // Truncated or empty text gives null instead of throwing.
        assertNull(JsonUtil.fromJson("{\"status\":", GeocodeResult.class));
        assertNull(JsonUtil.fromJson("", GeocodeResult.class));
    }

    @Test
    public void locationFixesCellsAndErrors() {
        assertTrue(GpsUtil.isGpsLocation(new LocationData("gps")));
        assertFalse(GpsUtil.isGpsLocation(new LocationData("network")));
        assertFalse(GpsUtil.isGpsLocation(null));

        // For GPRS, the eight hex digits split into the LAC (first four, 0x1234 = 4660) and the
        // CID (last four, 0xabcd = 43981).
        NeighboringCellInfo cell = new NeighboringCellInfo(-70, "1234abcd", TelephonyManager.NETWORK_TYPE_GPRS);
        assertEquals(0x1234, CellInfoReflect.mLac.get(cell));
        assertEquals(0xabcd, CellInfoReflect.mCid.get(cell));
        // A write through the reflected field is seen by the public getter.
        CellInfoReflect.mCid.set(cell, 42);
        assertEquals(42, cell.getCid());

        // The error code is kept by identity, and it stays null when none is given or only a cause
        // is wrapped.
        ErrorCode code = new ErrorCode(7);
        assertSame(code, new LocationException(code).errorCode);
        assertNull(new LocationException().errorCode);
        IOException cause = new IOException("no fix");
        AdException wrapped = new AdException(cause);
        assertSame(cause, wrapped.getCause());
        assertNull(wrapped.errorCode);
    }
}
