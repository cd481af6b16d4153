/*
 * Drives the overlay player module through its host API inside a Robolectric activity, against the
 * HLS origin the class starts once. Each test makes a fresh activity and module, then calls play
 * or playPrepared to add an IjkPlayerService as the last child of the activity's content. It
 * drives that player with the module's methods and reads back JSON answers through ask. Events are
 * caught by Cb objects registered with addEvent, whose got list holds every answer in order. Time
 * moves by advance, and waitFor polls for results that come later, such as preparation, buffering,
 * cache writes and snapshots.
 */
package uni.xf.uniplugin_playmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uni.xf.uniplugin_playmodule.PlayerTestSupport.advance;
import static uni.xf.uniplugin_playmodule.PlayerTestSupport.ask;
import static uni.xf.uniplugin_playmodule.PlayerTestSupport.json;
import static uni.xf.uniplugin_playmodule.PlayerTestSupport.url;
import static uni.xf.uniplugin_playmodule.PlayerTestSupport.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.britezo.ijkplayer.kernel.UZUtility;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import uni.xf.uniplugin_playmodule.PlayerTestSupport.Cb;
import uni.xf.uniplugin_playmodule.view.IjkPlayerService;
import uni.xf.uniplugin_playmodule.view.TCDanmuView;

/**
 * The overlay player module as the host calls it, against the HLS origin of PlayerTestSupport.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayModuleModuleTest {
    /**
     * Refusal message for any call made before play; compared as part of a whole JSON answer.
     */
    private static final String BEFORE_PLAY = "请先调用播放接口";
    /**
     * Refusal message for an empty source, shared by play, playUrl and updateUrlDatas.
     */
    private static final String EMPTY = "播放地址不能为空";
    private Activity activity;
    private ViewGroup content;
    private PlayModuleModule module;

    @BeforeClass
    public static void origin() throws IOException {
        PlayerTestSupport.startOrigin();
    }

    @AfterClass
    public static void stopOrigin() {
        PlayerTestSupport.stopOrigin();
    }

    @Before
    public void host() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
        module = new PlayModuleModule();
        // Both instance fields point at the same instance, so whichever one the module reads
        // reaches the test activity.
        module.mUniSDKInstance = new UniSDKInstance(activity);
        module.mWXSDKInstance = module.mUniSDKInstance;
    }

    private IjkPlayerService play(JSONObject config) {
        assertEquals(json("status", true), ask(cb -> module.play(config, cb)));
        // Relies on play adding its view as the last child of content; a view added later would be
        // picked instead.
        return (IjkPlayerService) content.getChildAt(content.getChildCount() - 1);
    }

    private IjkPlayerService playPrepared(Object... config) {
        JSONObject c = json(config);
        // Default source /v3 lasts 6000 ms.
        c.putIfAbsent("url", url("/v3/index.m3u8"));
        IjkPlayerService p = play(c);
        waitFor("prepared", () -> duration() > 0);
        return p;
    }

    private int duration() {
        return ask(module::getDuration).getIntValue("duration");
    }

    private int position() {
        return ask(module::getCurrentPosition).getIntValue("currentPosition");
    }

    /** Playback began a frame or so before the prepared answer was seen: positions within 50 ms. */
    private void at(int expected) {
        int actual = position();
        assertTrue("position " + actual + ", expected about " + expected, Math.abs(actual - expected) <= 50);
    }

    private Cb on(String type) {
        Cb cb = new Cb();
        // Cb collects every answer given to the registered callback, so a test can count how often
        // an event fired.
        module.addEvent(json("type", type), cb);
        return cb;
    }

    private int px(int dp) {
        // Converts dp to px, truncating toward zero; the rect and width assertions compare against
        // this.
        return (int) (dp * activity.getResources().getDisplayMetrics().density);
    }

    @Test
    public void callsBeforePlayAndEmptySourcesAreRefused() {
        JSONObject refused = json("status", false, "msg", BEFORE_PLAY);
        // Controls and queries alike answer the same refusal while no player exists.
        assertEquals(refused, ask(cb -> module.playUrl(json("url", url("/v3/index.m3u8")), cb)));
        assertEquals(refused, ask(module::start));
        assertEquals(refused, ask(cb -> module.seekTo(json("process", 1), cb)));
        assertEquals(refused, ask(module::getDuration));
        assertEquals(refused, ask(module::takeSnapshot));
        assertEquals(refused, ask(cb -> module.sendDanmu(json("text", "a"), cb)));

        JSONObject empty = json("status", false, "msg", EMPTY);
        // An empty url together with an empty urlDatas list is refused and adds no view.
        assertEquals(empty, ask(cb -> module.play(json("url", "", "urlDatas", new JSONArray()), cb)));
        assertEquals(0, countPlayers());
        playPrepared();
        // playUrl without a url is refused, and the playing source stays: the duration is still
        // 6000.
        assertEquals(empty, ask(cb -> module.playUrl(json("title", "x"), cb)));
        assertEquals(6000, duration());
    }

    private int countPlayers() {
        int n = 0;
        // Counts only player views, since content may hold other children.
        for (int i = 0; i < content.getChildCount(); i++) {
            n += content.getChildAt(i) instanceof IjkPlayerService ? 1 : 0;
        }
        return n;
    }

    /** The overlay at its rect, title, thumbnail until the first frame, button visibility. */
    @Test
    public void playShowsThePlayerAtItsRect() {
        // rect values are in dp: x and y become the left and top margins, w and h the size.
        IjkPlayerService p = play(json("url", url("/v3/index.m3u8"), "title", "Clip", "background", url("/thumb.png"),
                "rect", json("x", 10, "y", 20, "w", 300, "h", 200), "isShowDownload", false, "isSmallIShowShare", false));
        // The thumbnail panel covers the view until playback has a first frame.
        assertEquals(View.VISIBLE, p.findViewById(R.id.app_video_ll_bg).getVisibility());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) p.getLayoutParams();
        assertEquals(List.of(px(10), px(20), px(300), px(200)), List.of(lp.leftMargin, lp.topMargin, lp.width, lp.height));
        assertEquals("Clip", ((TextView) p.findViewById(R.id.app_video_title)).getText().toString());
        assertEquals(View.GONE, p.findViewById(R.id.app_video_dowload).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.app_video_share).getVisibility());
        assertEquals(View.VISIBLE, p.findViewById(R.id.app_video_finish).getVisibility());
        ImageView thumb = p.findViewById(R.id.app_video_iv_trumb);
        // Waits until the thumbnail drawable is set and /v3 is prepared; after a short step the
        // panel is expected to be gone.
        waitFor("thumbnail", () -> thumb.getDrawable() != null && duration() == 6000);
        advance(10);
        assertEquals(View.GONE, p.findViewById(R.id.app_video_ll_bg).getVisibility());
        assertEquals(1, countPlayers());
    }

    /** Kernel settings: isAutoPlay off, process (start ms) and isLoop. */
    @Test
    public void autoPlayOffStartsAtProcessAndLoops() {
        Cb end = on("onPlayEnd");
        // process is the start position in ms; with isAutoPlay false the player holds there, still
        // 4000 after 1000 ms.
        playPrepared("isAutoPlay", false, "process", 4000, "isLoop", true);
        advance(1000);
        assertEquals(4000, position());
        ask(module::start);
        advance(3000);
        // From 4000 the 6000 ms clip ends after 2000 ms, isLoop restarts it at 0, and the
        // remaining 1000 ms leave it at 1000; looping fires no onPlayEnd.
        assertEquals(1000, position());
        assertTrue(end.got.isEmpty());
    }

    /** Kernel settings: headers reach the origin, isLocalCache writes what was read under the cache dir. */
    @Test
    public void headersAndLocalCacheReachTheSource() {
        String src = url("/v2/index.m3u8");
        playPrepared("url", src, "headers", json("X-Token", "t1"), "isLocalCache", true);
        // The buffer reaching 4000, the whole /v2 length, means both segments were fetched.
        waitFor("buffered", () -> ask(module::getBufferPosition).getIntValue("currentPosition") == 4000);
        // The origin records the X-Token it got for each path; a value for a segment shows the
        // headers go on segment requests too, not only on the playlist.
        assertEquals("t1", PlayerTestSupport.tokens.get("/v2/s1.ts"));
        // The cache file name starts with the MD5 of the source url and ends in .cache.
        File[] cached = activity.getCacheDir().listFiles((d, n) -> n.startsWith(UZUtility.toMd5(src)) && n.endsWith(".cache"));
        assertEquals(1, cached.length);
        // Expected size is the /v2 playlist text plus its two segments of SEGMENT_BYTES each; the
        // file may grow after the buffer is full, hence the wait.
        long expected = PlayerTestSupport.playlist(2).length() + 2L * PlayerTestSupport.SEGMENT_BYTES;
        waitFor("cache written", () -> cached[0].length() == expected);
    }

    /** playUrl switches the source and keeps full screen; unfull goes back to the rect. */
    @Test
    public void playUrlKeepsFullScreenAndUnfullRestoresTheRect() {
        IjkPlayerService p = playPrepared("rect", json("x", 10, "y", 20, "w", 300, "h", 200));
        // full asks for landscape and stretches the overlay to MATCH_PARENT.
        assertEquals(json("status", true), ask(module::full));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, p.getLayoutParams().width);
        // playUrl changes title and source in place: the same view, still full width.
        assertEquals(json("status", true), ask(cb -> module.playUrl(json("url", url("/v2/index.m3u8"), "title", "B"), cb)));
        waitFor("new source", () -> duration() == 4000);
        assertEquals(json("status", true), ask(module::isFullScreen));
        assertEquals("B", ((TextView) p.findViewById(R.id.app_video_title)).getText().toString());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, p.getLayoutParams().width);

        assertEquals(json("status", true), ask(module::unfull));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // unfull goes back to the width of the rect given to play, 300 dp.
        assertEquals(px(300), p.getLayoutParams().width);
        assertEquals(json("status", false), ask(module::isFullScreen));
        // Switching sources and leaving full screen still leave exactly one player view.
        assertEquals(1, countPlayers());
    }

    @Test
    public void stopRemovesThePlayer() {
        playPrepared();
        // stop takes the view out of content, after which the module refuses calls as it does
        // before play.
        assertEquals(json("status", true), ask(module::stop));
        assertEquals(0, countPlayers());
        assertEquals(json("status", false, "msg", BEFORE_PLAY), ask(module::getCurrentPosition));
    }

    /** pause, start, seekTo, setSpeed and the queries. */
    @Test
    public void pauseStartSeekAndSpeedDrivePlayback() {
        playPrepared();
        advance(1000);
        at(1000);
        // At 2x from about 1000, 1000 ms of clock adds 2000 ms, so the position should be about
        // 3000.
        assertEquals(json("status", true), ask(cb -> module.setSpeed(json("speed", 2.0), cb)));
        assertEquals(2.0f, ask(module::getCurrentSpeed).getFloatValue("currentSpeed"), 0f);
        advance(1000);
        at(3000);
        int paused = position();
        assertEquals(json("status", true), ask(module::pause));
        advance(1000);
        assertEquals(paused, position());
        // A seek while paused moves the position at once and playback stays paused.
        assertEquals(json("status", true), ask(cb -> module.seekTo(json("process", 1000), cb)));
        advance(10);
        assertEquals(1000, position());
        assertEquals(json("status", true), ask(module::start));
        advance(500);
        // Resumed at 2x, 500 ms of clock moves 1000 to 2000.
        assertEquals(2000, position());
        waitFor("buffered", () -> ask(module::getBufferPosition).getIntValue("currentPosition") == 6000);
        assertEquals(json("status", true, "duration", 6000), ask(module::getDuration));
    }

    /** Completion fires onPlayEnd, start restarts, removeEvent silences it. */
    @Test
    public void completionFiresOnPlayEndUntilRemoved() {
        Cb end = on("onPlayEnd");
        // An accelerometer is added so the player has a sensor for its orientation listener; the
        // listener count below depends on it.
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        IjkPlayerService p = playPrepared("url", url("/v1/index.m3u8"));
        TCDanmuView oldDanmaku = p.findViewById(R.id.danmakuView);
        // /v1 lasts 2000 ms, so 2500 ms runs it out and onPlayEnd fires once.
        advance(2500);
        assertEquals(List.of(json("status", true)), end.got);
        // start after the end rebuilds the player on the same source, again 2000 ms long.
        ask(module::start);
        waitFor("restarted", () -> duration() == 2000);
        // the rebuild lets the old comment view and orientation listener go
        assertFalse(oldDanmaku.isShowDanmu());
        assertEquals(1, sensors.getListeners().size());
        advance(1000);
        at(1000);
        // onPlayEnd is removed under the name onCompletion; from 1000 the clip ends at 2000 within
        // the next 1500 ms without a second answer.
        module.removeEvent(json("type", "onCompletion"));
        advance(1500);
        assertEquals(2000, position());
        assertEquals(1, end.got.size());
    }

    /** A source the origin doesn't have fires onPlayError (alias onEndPlay) with the player's code. */
    @Test
    public void missingSourceFiresOnPlayError() {
        // Registered as onEndPlay, the callback gets the onPlayError answer.
        Cb error = on("onEndPlay");
        play(json("url", url("/nothing/index.m3u8")));
        waitFor("error", () -> !error.got.isEmpty());
        // The answer carries status true and the player's error code for a url the origin cannot
        // serve.
        assertEquals(List.of(json("status", true, "errCode", 1)), error.got);
    }

    /** The player's buttons fire the registered events. */
    @Test
    public void buttonsFireTheirEvents() {
        Cb full = on("onFull"), unfull = on("onUnFull"), back = on("onBackClick"), down = on("onDown"), share = on("onShare");
        // The rect gives only a size, 300 by 200 dp, with no x or y.
        IjkPlayerService p = playPrepared("rect", json("w", 300, "h", 200));
        p.findViewById(R.id.app_video_full).performClick();
        assertEquals(List.of(json("status", true)), full.got);
        assertEquals(json("status", true), ask(module::isFullScreen));
        p.findViewById(R.id.app_video_finish).performClick();
        // Back in full screen leaves full screen, reports isFull true, and restores the rect
        // width.
        assertEquals(List.of(json("status", true, "isFull", true)), back.got);
        assertEquals(px(300), p.getLayoutParams().width);
        p.findViewById(R.id.app_video_full).performClick();
        // The first click enters full screen again, the second leaves it, and only the leaving
        // fires onUnFull.
        p.findViewById(R.id.app_video_full).performClick();
        assertEquals(List.of(json("status", true)), unfull.got);
        assertEquals(json("status", false), ask(module::isFullScreen));
        p.findViewById(R.id.app_video_dowload).performClick();
        p.findViewById(R.id.app_video_share).performClick();
        assertEquals(List.of(json("status", true)), down.got);
        assertEquals(List.of(json("status", true)), share.got);
    }

    /** The preview limit. */
    @Test
    public void previewLimitStopsPlaybackWith5721() {
        Cb error = on("onPlayError"), buy = on("onBuy");
        IjkPlayerService p = playPrepared("freeProcess", 2000);
        // A seek past the free limit of 2000 ms is not taken: the position is still about 10 after
        // 10 ms.
        ask(cb -> module.seekTo(json("process", 3000), cb));
        advance(10);
        at(10);
        // By 3000 ms of clock, play has passed 2000 ms and the limit has fired once.
        advance(2990);
        JSONObject limit = json("status", true, "errCode", 5721);
        assertEquals(List.of(limit), error.got);
        assertEquals(View.VISIBLE, p.findViewById(R.id.app_video_ll_free).getVisibility());
        int stoppedAt = position();
        // stopped by the first 500 ms progress tick past the limit
        assertTrue("stopped at " + stoppedAt, stoppedAt > 2000 && stoppedAt <= 2550);
        // Once stopped by the limit, the position holds.
        advance(1000);
        assertEquals(stoppedAt, position());
        // Each start past the limit fires 5721 again without playing, even after a seek to 5000.
        ask(module::start);
        assertEquals(List.of(limit, limit), error.got);
        ask(cb -> module.seekTo(json("process", 5000), cb));
        ask(module::start);
        assertEquals(List.of(limit, limit, limit), error.got);
        assertEquals(stoppedAt, position());
        // The buy button on the preview panel fires onBuy.
        p.findViewById(R.id.app_free_buy_btn).performClick();
        assertEquals(List.of(json("status", true)), buy.got);
    }

    @Test
    public void takeSnapshotWritesAJpegInTheCacheDir() throws IOException {
        playPrepared("rect", json("w", 200, "h", 100));
        advance(100);
        Cb shot = new Cb();
        module.takeSnapshot(shot);
        // The snapshot answer comes asynchronously, so the test polls for it.
        waitFor("snapshot", () -> !shot.got.isEmpty());
        JSONObject res = shot.got.get(0);
        assertEquals(true, res.getBoolean("status"));
        File file = new File(res.getString("path"));
        // The file lies directly in the cache dir, has a .jpg suffix and starts with the two bytes
        // that open every JPEG.
        assertEquals(activity.getCacheDir(), file.getParentFile());
        byte[] jpeg = Files.readAllBytes(file.toPath());
        assertTrue(file.getName().endsWith(".jpg") && jpeg.length > 2);
        assertEquals(List.of((byte) 0xFF, (byte) 0xD8), List.of(jpeg[0], jpeg[1]));
    }

    /** The new list is the one a restart plays from (same key). */
    @Test
    public void updateUrlDatasReplacesTheSourceList() {
        JSONArray first = new JSONArray();
        first.add(json("url", url("/v3/index.m3u8")));
        first.add(json("url", url("/v1/index.m3u8")));
        // key picks the entry to play: 1 is /v1, hence 2000 ms.
        playPrepared("urlDatas", first, "key", 1);
        assertEquals(2000, duration());
        JSONArray next = new JSONArray();
        next.add(first.get(0));
        next.add(json("url", url("/v2/index.m3u8")));
        // An empty list is refused with the empty-source message.
        assertEquals(json("status", false, "msg", EMPTY), ask(cb -> module.updateUrlDatas(json("urlDatas", new JSONArray()), cb)));
        assertEquals(json("status", true), ask(cb -> module.updateUrlDatas(json("urlDatas", next), cb)));
        // The new list keeps /v3 first and puts /v2 at key 1; after /v1 ends within 2500 ms, start
        // plays from the new list, which the 4000 ms duration shows.
        advance(2500);
        ask(module::start);
        waitFor("restart on the new list", () -> duration() == 4000);
    }

    private List<String> danmaku(IjkPlayerService p) {
        return PlayerTestSupport.danmaku(p.findViewById(R.id.danmakuView));
    }

    /** A single comment at once; a list fed in turn, on top of what is there or after a clean. */
    @Test
    public void danmakuListWithAndWithoutClean() {
        IjkPlayerService p = playPrepared();
        // A comment without text is refused with its own message.
        assertEquals(json("status", false, "msg", "text is null"), ask(cb -> module.sendDanmu(json("color", "#FF0000"), cb)));
        assertEquals(json("status", true), ask(cb -> module.sendDanmu(json("text", "hi", "color", "#FF0000"), cb)));
        // A single comment shows at once, without waiting for a tick.
        assertEquals(List.of("hi"), danmaku(p));
        assertEquals(json("status", false, "msg", "data length is 0"), ask(cb -> module.sendDanmuList(json("data", new JSONArray()), cb)));
        JSONArray ab = new JSONArray();
        ab.add(json("text", "a"));
        // textSize is optional for each item.
        ab.add(json("text", "b", "textSize", 20));
        assertEquals(json("status", true), ask(cb -> module.sendDanmuList(json("data", ab), cb)));
        // List items are fed one a tick, so the test waits until all three are on screen.
        feedUntil(p, 3);
        assertEquals(List.of("hi", "a", "b"), danmaku(p));
        JSONArray c = new JSONArray();
        c.add(json("text", "c"));
        // isCleanCache clears what is shown first, so only c remains.
        assertEquals(json("status", true), ask(cb -> module.sendDanmuList(json("data", c, "isCleanCache", true), cb)));
        feedUntil(p, 1);
        assertEquals(List.of("c"), danmaku(p));
    }

    /** Comments sent while hidden wait, then come in their order; loop mode starts over. */
    @Test
    public void danmakuSentWhileHiddenWaitsForToggle() {
        IjkPlayerService p = playPrepared();
        TCDanmuView view = p.findViewById(R.id.danmakuView);
        // Hidden before sending, the list waits: no item shows during a whole feedUntil.
        view.toggle(false);
        JSONArray ab = new JSONArray();
        ab.add(json("text", "a"));
        ab.add(json("text", "b"));
        // isLoop makes the list start over once fed, hence a, b, a, b.
        assertEquals(json("status", true), ask(cb -> module.sendDanmuList(json("data", ab, "isLoop", true), cb)));
        feedUntil(p, 1);
        assertEquals(List.of(), danmaku(p));
        view.toggle(true);
        // three ticks of up to 1.5 s each may outlast one call's 4 s
        feedUntil(p, 4);
        feedUntil(p, 4);
        assertEquals(List.of("a", "b", "a", "b"), danmaku(p).subList(0, 4));
    }

    /** Lists sent one after another still feed one comment a tick. */
    @Test
    public void danmakuListsSentTogetherFeedOneATick() {
        IjkPlayerService p = playPrepared();
        JSONArray data = new JSONArray();
        for (int i = 0; i < 10; i++) {
            data.add(json("text", "d" + i));
        }
        for (int i = 0; i < 3; i++) {
            // The same ten items are sent three times, 30 in all.
            assertEquals(json("status", true), ask(cb -> module.sendDanmuList(json("data", data), cb)));
        }
        feedUntil(p, 30);
        // 4 s at a tick each 0 to 1499 ms feed about 5 (and up to 3 at once); a chain for each
        // list would feed about 4 times as many
        assertTrue("fed " + danmaku(p).size(), danmaku(p).size() < 16);
    }

    private void feedUntil(IjkPlayerService p, int count) {
        // At most 40 rounds of 100 ms of clock, 4 s in all; it stops early once count comments
        // show.
        for (int i = 0; i < 40 && danmaku(p).size() < count; i++) {
            advance(100);
            try {
                // A short real sleep gives other threads time to run between clock steps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The text comes again every step seconds. */
    @Test
    public void textLogoRepeatsEveryStep() {
        IjkPlayerService p = playPrepared();
        // Without text the logo is refused with the same message as a comment.
        assertEquals(json("status", false, "msg", "text is null"), ask(cb -> module.showTextLogo(json("step", 1), cb)));
        // step is in seconds: the text shows at once, then at 1 s and 2 s, three times in 2000 ms.
        assertEquals(json("status", true), ask(cb -> module.showTextLogo(json("text", "LOGO", "step", 1), cb)));
        assertEquals(List.of("LOGO"), danmaku(p));
        advance(2000);
        assertEquals(List.of("LOGO", "LOGO", "LOGO"), danmaku(p));
    }
}
