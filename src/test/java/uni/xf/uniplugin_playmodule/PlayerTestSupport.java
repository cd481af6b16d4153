package uni.xf.uniplugin_playmodule;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.ui.widget.DanmakuView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared by the player tests. An HLS origin on 127.0.0.1: "/vN/index.m3u8" is a media playlist
 * of N segments of 2 s (so N * 2000 ms), each segment 300 bytes; "/thumb.png" a png; anything
 * else 404. It also keeps the last X-Token header per path. Plus a recording JS callback and the
 * looper steps (the playback clock is Robolectric's, so it moves only with {@link #advance}).
 */
final class PlayerTestSupport {
    static final int SEGMENT_BYTES = 300;
    private static final Pattern MEDIA = Pattern.compile("/v(\\d)/(index\\.m3u8|s(\\d)\\.ts)");
    static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static HttpServer server;

    private PlayerTestSupport() {
    }

    static String playlist(int segments) {
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n");
        for (int i = 0; i < segments; i++) {
            b.append("#EXTINF:2.0,\ns").append(i).append(".ts\n");
        }
        return b.append("#EXT-X-ENDLIST\n").toString();
    }

    static void startOrigin() throws IOException {
        byte[] png = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String token = ex.getRequestHeaders().getFirst("X-Token");
            if (token != null) {
                tokens.put(path, token);
            }
            Matcher m = MEDIA.matcher(path);
            byte[] body = null;
            if (path.equals("/thumb.png")) {
                body = png;
            } else if (m.matches() && m.group(3) == null) {
                body = playlist(Integer.parseInt(m.group(1))).getBytes();
            } else if (m.matches() && Integer.parseInt(m.group(3)) < Integer.parseInt(m.group(1))) {
                body = new byte[SEGMENT_BYTES];
            }
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.start();
    }

    static void stopOrigin() {
        server.stop(0);
    }

    static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static JSONObject json(Object... keyValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            o.put((String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    /** A JS callback that records every answer, kept alive or not. */
    static final class Cb implements UniJSCallback {
        final List<JSONObject> got = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object data) {
            got.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            got.add((JSONObject) data);
        }
    }

    /** Makes a call and answers the payload its callback got at once. */
    static JSONObject ask(Consumer<UniJSCallback> call) {
        Cb cb = new Cb();
        call.accept(cb);
        return cb.got.isEmpty() ? null : cb.got.get(cb.got.size() - 1);
    }

    /** Runs the main looper (clock stopped) until cond holds, waiting for the source's thread. */
    static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Moves the clock, and with it playback, by ms. */
    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The texts a DanmakuView (stand-in) holds, in the order added. */
    static List<String> danmaku(View view) {
        try {
            Field items = DanmakuView.class.getDeclaredField("mItems");
            items.setAccessible(true);
            List<String> texts = new ArrayList<>();
            List<?> list = (List<?>) items.get(view);
            synchronized (list) {
                for (Object item : list) {
                    Field d = item.getClass().getDeclaredField("danmaku");
                    d.setAccessible(true);
                    texts.add(String.valueOf(((BaseDanmaku) d.get(item)).text));
                }
            }
            return texts;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void touch(View v, int action, long downTime, float x, float y) {
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A single tap, confirmed once the double-tap time has passed. */
    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, t, x, y);
        touch(v, MotionEvent.ACTION_UP, t, x, y);
        advance(400);
    }
}
