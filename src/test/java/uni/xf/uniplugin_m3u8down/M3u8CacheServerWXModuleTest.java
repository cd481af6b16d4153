/*
 * Drives M3u8CacheServerWXModule through its callback API under Robolectric, against a JDK
 * HttpServer origin started once for the class. hits counts the requests per path, which lets
 * tests prove that a segment was not fetched again. Cb gathers callback answers from any thread
 * and polls them. setUp registers the shared events callback through eventListener, and tearDown
 * clears the whole cache so that a video finished in one test does not count as complete in the
 * next. The slowAsked and slowGate latches let a test pause while segment 1 is in flight.
 */
package uni.xf.uniplugin_m3u8down;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Environment;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.britezo.ijkplayer.kernel.UZUtility;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

/**
 * The cache module as the host calls it, against an HLS origin on 127.0.0.1: any
 * "&lt;dir&gt;/index.m3u8" is a media playlist of three 5000-byte segments s0..s2.ts,
 * "m/master.m3u8" points at the variant "m/hi/index.m3u8", "bad/s1.ts" is missing and
 * "slow/s1.ts" waits for slowGate.
 */
@RunWith(RobolectricTestRunner.class)
public class M3u8CacheServerWXModuleTest {
    private static final String PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\ns0.ts\n"
            + "#EXTINF:2.0,\ns1.ts\n#EXTINF:2.0,\ns2.ts\n#EXT-X-ENDLIST\n";
    /**
     * Seeding each segment by its index gives the same distinct bytes on every run, so served
     * files can be compared byte for byte.
     */
    private static final byte[][] SEGS = new byte[3][5000];
    /**
     * Static because the origin handler uses it; setUp clears it for each test.
     */
    private static final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private static HttpServer origin;
    /**
     * These are volatile because origin threads read them, and only the pause test sets them,
     * fresh each time.
     */
    private static volatile CountDownLatch slowAsked;
    private static volatile CountDownLatch slowGate;

    private M3u8CacheServerWXModule module;
    private final Cb events = new Cb();

    @BeforeClass
    public static void startOrigin() throws IOException {
        for (int i = 0; i < 3; i++) {
            new Random(i).nextBytes(SEGS[i]);
        }
        // Port 0 lets the system pick a free port, and url() reads it back.
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps other requests going while /slow/s1.ts blocks.
        origin.setExecutor(Executors.newCachedThreadPool());
        origin.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            byte[] body = null;
            if (path.equals("/m/master.m3u8")) {
                body = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nhi/index.m3u8\n".getBytes();
            } else if (path.endsWith("/index.m3u8")) {
                body = PLAYLIST.getBytes();
            } else if (path.matches(".*/s[0-2]\\.ts") && !path.equals("/bad/s1.ts")) {
                if (path.equals("/slow/s1.ts")) {
                    // This tells the test that the segment request has arrived; the handler then
                    // holds the response for up to 10 s until slowGate opens.
                    slowAsked.countDown();
                    try {
                        slowGate.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                // The digit before ".ts": in "/v/s2.ts", which has 8 characters, index 4 is '2'.
                body = SEGS[path.charAt(path.length() - 4) - '0'];
            }
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        origin.start();
    }

    @AfterClass
    public static void stopOrigin() {
        origin.stop(0);
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new M3u8CacheServerWXModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        module.mWXSDKInstance = new UniSDKInstance(activity);
        hits.clear();
        // Every download event of the test lands in events through this registration.
        module.eventListener(new JSONObject(), events);
    }

    @After
    public void tearDown() {
        call(module::clearCache, null);
    }

    @Test
    public void storageSizeGivesTotalAndUsedBytes() {
        // The expected used sizes are total minus available blocks: 100 - 30 = 70 for internal and
        // 50 - 10 = 40 for the card.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 30);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 50, 10, 10);
        JSONObject r = call((o, cb) -> module.storageSize(cb), null);
        long b = ShadowStatFs.BLOCK_SIZE;
        assertTrue(r.getBooleanValue("status"));
        assertEquals(String.valueOf(100 * b), r.getString("memory_total_size"));
        assertEquals(String.valueOf(70 * b), r.getString("memory_used_size"));
        assertEquals(String.valueOf(50 * b), r.getString("memory_card_total_size"));
        assertEquals(String.valueOf(40 * b), r.getString("memory_card_used_size"));
    }

    @Test
    public void startServerListensOn8686AlsoWhenAlreadyListening() {
        // The second call finds 8686 already listening and must still report success with the port
        // and an ip.
        for (int i = 0; i < 2; i++) {
            JSONObject r = call(module::startServer, null);
            assertTrue(r.toString(), r.getBooleanValue("status"));
            assertEquals(8686, r.getIntValue("port"));
            assertFalse(TextUtils.isEmpty(r.getString("ip")));
        }
        assertTrue(FileOperator.isHostConnectable("127.0.0.1", 8686));
    }

    @Test
    public void eventListenerGetsEachStepOfADownload() {
        String url = url("v");
        download(url);
        List<String> seen = new ArrayList<>();
        for (JSONObject e : events.data) {
            JSONObject d = e.getJSONObject("data");
            assertEquals(url, d.getString("url"));
            assertEquals(UZUtility.toMd5(url), d.getString("videoId"));
            seen.add(e.getString("evenType") + " " + d.getIntValue("state") + " " + d.getString("progress"));
        }
        // State numbers match M3U8Task: pending -1, prepare 1, downloading 2, success 3. Progress
        // is given only on progress events, for example 1/3 as "33.3 ".
        assertEquals(Arrays.asList("onDownloadPending -1 null", "onDownloadPrepare 1 null",
                "onDownloadProgress 2 33.3 ", "onDownloadProgress 2 66.7 ", "onDownloadProgress 2 100.0 ",
                "onDownloadSuccess 3 null"), seen);
        // Three segments of 5000 bytes make 15000 bytes, which is 14.648 KB, shown as "14.65KB".
        assertEquals("14.65KB", events.data.get(5).getJSONObject("data").getString("totalSize"));
    }

    @Test
    public void startAnswersVideoIdAndRefusesACompleteVideo() {
        String url = url("v");
        JSONObject r = call(module::start, url);
        assertTrue(r.getBooleanValue("status"));
        assertEquals(UZUtility.toMd5(url), r.getString("videoId"));
        events.await("onDownloadSuccess", url);
        for (BiConsumer<JSONObject, UniJSCallback> m : Arrays.<BiConsumer<JSONObject, UniJSCallback>>asList(
                module::start, module::pause)) {
            r = call(m, url);
            assertFalse(r.getBooleanValue("status"));
            assertEquals("Already downloaded completion", r.getString("msg"));
        }
        // A single fetch of the playlist shows that the refused start did not download again.
        assertEquals(1, hits.get("/v/index.m3u8").get());
    }

    @Test
    public void pauseStopsAfterTheSegmentInFlightAndStartGoesOn() throws Exception {
        slowAsked = new CountDownLatch(1);
        slowGate = new CountDownLatch(1);
        String url = url("slow");
        call(module::start, url);
        // Waiting here makes the pause arrive while s1.ts is being served.
        assertTrue(slowAsked.await(10, TimeUnit.SECONDS));
        JSONObject r = call(module::pause, url);
        assertTrue(r.getBooleanValue("status"));
        assertEquals(UZUtility.toMd5(url), r.getString("videoId"));
        // Opening the gate lets s1 finish; the worker then sees the pause before s2, so progress
        // stops at 2/3, shown as "66.7 ".
        slowGate.countDown();
        JSONObject paused = events.await("onDownloadPause", url).getJSONObject("data");
        assertEquals(5, paused.getIntValue("state"));
        assertEquals("66.7 ", paused.getString("progress"));
        assertFalse(call(module::isDownloadFinish, url).getBooleanValue("status"));

        // The second run finds 0.ts and 1.ts on disk and fetches only s2.
        download(url);
        // every segment fetched once: the second run went on from the first two
        for (int i = 0; i < 3; i++) {
            assertEquals(1, hits.get("/slow/s" + i + ".ts").get());
        }
    }

    @Test
    public void isDownloadFinishGivesALocalUrlServedFromTheCache() throws Exception {
        // a master playlist: its first variant is what gets cached
        String url = "http://127.0.0.1:" + origin.getAddress().getPort() + "/m/master.m3u8";
        assertFalse(call(module::isDownloadFinish, url).getBooleanValue("status"));
        download(url);
        JSONObject data = call(module::isDownloadFinish, url).getJSONObject("data");
        String md5 = UZUtility.toMd5(url);
        assertEquals(md5, data.getString("videoId"));
        URL localUrl = new URL(data.getString("localUrl"));
        assertEquals("http://127.0.0.1:8686/" + md5 + "/local.m3u8", localUrl.toString());
        // The local server's content types are checked for both the playlist and the segments.
        String playlist = new String(fetch(localUrl, "application/vnd.apple.mpegurl"));
        int n = 0;
        for (String line : playlist.split("\n")) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                // Each rewritten line such as 0.ts is resolved against localUrl, which gives
                // .../<videoId>/0.ts on the local server.
                assertArrayEquals(SEGS[n++], fetch(new URL(localUrl, line), "video/mp2t"));
            }
        }
        assertEquals(3, n);
        // The segments came from the variant's folder, each fetched once.
        assertEquals(1, hits.get("/m/hi/s2.ts").get());
    }

    @Test
    public void getCacheSizeOfOneVideoAndOfAll() {
        download(url("v"));
        download(url("w"));
        // 15000 bytes of segments and the local playlist a video
        assertEquals("0.01", call(module::getCacheSize, url("v")).getString("cacheSize"));
        assertEquals("0.03", call(module::getCacheSize, null).getString("cacheSize"));
    }

    @Test
    public void clearCacheOfOneVideoThenOfAll() {
        download(url("v"));
        download(url("w"));
        assertTrue(call(module::clearCache, url("v")).getBooleanValue("status"));
        assertFalse(call(module::isDownloadFinish, url("v")).getBooleanValue("status"));
        assertTrue(call(module::isDownloadFinish, url("w")).getBooleanValue("status"));
        assertTrue(call(module::clearCache, null).getBooleanValue("status"));
        assertFalse(call(module::isDownloadFinish, url("w")).getBooleanValue("status"));
        // After clearing everything, the total cache size reads "0.00".
        assertEquals("0.00", call(module::getCacheSize, null).getString("cacheSize"));
    }

    @Test
    public void emptyUrlIsRefused() {
        for (BiConsumer<JSONObject, UniJSCallback> m : Arrays.<BiConsumer<JSONObject, UniJSCallback>>asList(
                module::start, module::pause, module::isDownloadFinish)) {
            // Both null and empty urls get the same refusal.
            for (String url : new String[]{null, ""}) {
                JSONObject r = call(m, url);
                assertFalse(r.getBooleanValue("status"));
                assertEquals("url is null", r.getString("msg"));
            }
        }
        // A refused call sends no download event.
        assertTrue(events.data.isEmpty());
    }

    @Test
    public void aMissingSegmentGivesTheErrorEvent() {
        String url = url("bad");
        call(module::start, url);
        JSONObject data = events.await("onDownloadError", url).getJSONObject("data");
        assertEquals(4, data.getIntValue("state"));
        // The HTTP code of the failing segment reaches the host in errorMsg.
        assertTrue(data.getString("errorMsg"), data.getString("errorMsg").contains("404"));
        assertFalse(call(module::isDownloadFinish, url).getBooleanValue("status"));
    }

    @Test
    public void moveKeepsTheSourceWhenAFileCannotBeCopied() throws IOException {
        File from = Files.createTempDirectory("from").toFile();
        File to = Files.createTempDirectory("to").toFile();
        Files.write(new File(from, "a.ts").toPath(), SEGS[0]);
        Files.write(new File(from, "b.ts").toPath(), SEGS[1]);
        // a folder where b.ts is to go, so that it can't be copied
        assertTrue(new File(to, "b.ts").mkdir());
        // The folder at to/b.ts blocks the copy, so the move fails and b.ts must still be in the
        // source.
        assertFalse(FileOperator.moveFile(from.getPath() + "/", to.getPath() + "/"));
        assertArrayEquals(SEGS[1], Files.readAllBytes(new File(from, "b.ts").toPath()));
        assertTrue(new File(to, "b.ts").delete());
        // With the blocker gone the move succeeds, and the source folder is gone afterwards.
        assertTrue(FileOperator.moveFile(from.getPath() + "/", to.getPath() + "/"));
        assertFalse(from.exists());
        assertArrayEquals(SEGS[1], Files.readAllBytes(new File(to, "b.ts").toPath()));
    }

    private static String url(String dir) {
        // The origin serves the same three-segment playlist for any folder, so each dir name gives
        // a separate video.
        return "http://127.0.0.1:" + origin.getAddress().getPort() + "/" + dir + "/index.m3u8";
    }

    // calls a module method with {url} and waits for its first answer
    private static JSONObject call(BiConsumer<JSONObject, UniJSCallback> method, String url) {
        JSONObject options = new JSONObject();
        options.put("url", url);
        Cb cb = new Cb();
        method.accept(options, cb);
        // With a null evenType, await returns the first answer of any kind, which here is the
        // method's reply.
        return cb.await(null, null);
    }

    private void download(String url) {
        assertTrue(call(module::start, url).getBooleanValue("status"));
        events.await("onDownloadSuccess", url);
    }

    private static byte[] fetch(URL url, String contentType) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        assertEquals(200, c.getResponseCode());
        assertEquals(contentType, c.getContentType());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** Collects every answer, from whatever thread. */
    private static class Cb implements UniJSCallback {
        /**
         * CopyOnWriteArrayList lets await iterate while worker threads add answers.
         */
        final List<JSONObject> data = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object d) {
            data.add((JSONObject) d);
        }

        @Override
        public void invokeAndKeepAlive(Object d) {
            data.add((JSONObject) d);
        }

        // the first answer of that evenType for that url (null: any), waiting up to 10 s
        JSONObject await(String evenType, String url) {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                for (JSONObject o : data) {
                    // && binds tighter than ||, so a null evenType matches any answer and url is
                    // never dereferenced.
                    if (evenType == null || evenType.equals(o.getString("evenType"))
                            && url.equals(o.getJSONObject("data").getString("url"))) {
                        return o;
                    }
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            // fail throws, so the return after it is never reached.
            fail("no " + evenType + " for " + url + " in " + data);
            return null;
        }
    }
}
