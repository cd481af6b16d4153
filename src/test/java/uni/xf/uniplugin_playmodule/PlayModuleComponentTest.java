/*
 * Drives the in-page player component inside a Robolectric activity, with a host instance whose
 * fireEvent is overridden to record each event as its type followed by its detail JSON. Each test
 * builds a fresh activity in host() and places the component's view in a FrameLayout parent at 300
 * by 180 px. It then sets the dataList prop through start() and waits until the player reports a
 * positive duration. Queries go through ask, which turns a callback answer into its JSON, so tests
 * compare whole status objects. The sources have known lengths: /v3 lasts 6000 ms, /v2 4000 ms and
 * /v1 2000 ms.
 */
package uni.xf.uniplugin_playmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static uni.xf.uniplugin_playmodule.PlayerTestSupport.advance;
import static uni.xf.uniplugin_playmodule.PlayerTestSupport.ask;
import static uni.xf.uniplugin_playmodule.PlayerTestSupport.json;
import static uni.xf.uniplugin_playmodule.PlayerTestSupport.tap;
import static uni.xf.uniplugin_playmodule.PlayerTestSupport.touch;
import static uni.xf.uniplugin_playmodule.PlayerTestSupport.url;
import static uni.xf.uniplugin_playmodule.PlayerTestSupport.waitFor;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import uni.xf.uniplugin_playmodule.view.IjkPlayerService;

/**
 * The in-page player component as the host joins it: its view in a parent on the page, the
 * dataList prop, events through the instance's fireEvent. Also the on-screen controls.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayModuleComponentTest {
    private Activity activity;
    private ViewGroup content;
    private FrameLayout parent;
    /**
     * Kept so the unfull test can check that the view gets back this same params object, not just
     * equal sizes.
     */
    private FrameLayout.LayoutParams pageParams;
    private PlayModuleComponent component;
    private IjkPlayerService view;
    /** Events the page got, as "type detail". */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * One origin serves every test in the class; it starts before the first test and stops after
     * the last.
     */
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
        // Overrides fireEvent so nothing reaches a real page; the cast expects each event the
        // component fires to carry its detail as a JSONObject under "detail".
        UniSDKInstance instance = new UniSDKInstance(activity) {
            @Override
            public void fireEvent(UniComponent<?> c, String type, Map<String, Object> params) {
                events.add(type + " " + ((JSONObject) params.get("detail")).toJSONString());
            }
        };
        // The component is built straight on the instance, with null for the other two constructor
        // arguments, and asked for its host view as the host would.
        component = new PlayModuleComponent(instance, null, null);
        view = component.initComponentHostView(activity);
        parent = new FrameLayout(activity);
        // The parent fills the content view, so full screen can be seen as the view moving from
        // parent to content and back.
        content.addView(parent, new FrameLayout.LayoutParams(-1, -1));
        pageParams = new FrameLayout.LayoutParams(300, 180);
        parent.addView(view, pageParams);
        // A short clock step lets the posted layout pass run, so widths and heights are known
        // before a test taps at fractions of them.
        advance(20);
    }

    private void start(Object... props) {
        JSONObject p = json(props);
        // Tests that name their own url keep it; the rest play /v3, which lasts 6000 ms.
        p.putIfAbsent("url", url("/v3/index.m3u8"));
        component.dataList(p);
        // Preparation is not done on return from dataList, so the test polls until getDuration
        // answers with more than 0, then steps the clock once more for the UI updates that follow.
        waitFor("prepared", () -> duration() > 0);
        advance(20);
    }

    private int duration() {
        // getDuration answers through a callback; ask hands back that answer so the field can be
        // read as an int.
        return ask(component::getDuration).getIntValue("duration");
    }

    private int position() {
        return ask(component::getCurrentPosition).getIntValue("currentPosition");
    }

    private View v(int id) {
        return view.findViewById(id);
    }

    /** The prop starts the player in place; without a source it is ignored, and playUrl refuses. */
    @Test
    public void dataListStartsThePlayerInItsParent() {
        // An empty url with other props set must not start anything: the duration stays 0.
        component.dataList(json("url", "", "title", "x"));
        advance(100);
        assertEquals(0, duration());
        // playUrl, unlike the prop, answers an empty url with status false and a message.
        assertEquals(json("status", false, "msg", "播放地址不能为空"), ask(cb -> component.playUrl(json("url", ""), cb)));
        start("title", "Clip");
        assertEquals(6000, duration());
        assertEquals("Clip", ((TextView) v(R.id.app_video_title)).getText().toString());
        // Starting through the prop leaves the view where the page put it, and not in full screen.
        assertSame(parent, view.getParent());
        assertEquals(json("status", false), ask(component::isFullScreen));
    }

    /** full moves the view to the content, playUrl keeps it there, unfull puts it back. */
    @Test
    public void fullPlayUrlAndUnfullMoveTheViewWithItsParent() {
        start();
        // full reparents the view into the activity's content, stretches it to MATCH_PARENT and
        // asks for landscape.
        assertEquals(json("status", true), ask(component::full));
        assertSame(content, view.getParent());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(json("status", true), ask(cb -> component.playUrl(json("url", url("/v2/index.m3u8")), cb)));
        // /v2 lasts 4000 ms, so the duration reaching 4000 shows the new source is prepared while
        // full screen holds.
        waitFor("new source", () -> duration() == 4000);
        assertEquals(json("status", true), ask(component::isFullScreen));
        assertEquals(json("status", true), ask(component::unfull));
        assertSame(parent, view.getParent());
        // unfull must restore the very params object the page gave, so the page layout keeps its
        // sizes.
        assertSame(pageParams, view.getLayoutParams());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(json("status", false), ask(component::isFullScreen));
    }

    /** The view stays on the page, its player is released. */
    @Test
    public void stopReleasesThePlayer() {
        start();
        assertEquals(json("status", true), ask(component::stop));
        // Unlike a refusal, the released player still answers status true, with duration 0.
        assertEquals(json("status", true, "duration", 0), ask(component::getDuration));
        assertSame(parent, view.getParent());
    }

    /** Only the events the page listens to reach it, under their names, with their detail. */
    @Test
    public void eventsReachThePageThroughFireEvent() {
        // onShare is not registered, so the share click below must add nothing to events.
        for (String e : new String[] {"onFull", "onBackClick", "onCompletion", "onDown"}) {
            component.addEvent(e);
        }
        // /v1 lasts 2000 ms, so the 2500 ms step below runs it to its end.
        start("url", url("/v1/index.m3u8"));
        v(R.id.app_video_full).performClick();
        assertSame(content, view.getParent());
        // The back button in full screen leaves full screen and reports isFull true, the state it
        // was clicked in.
        v(R.id.app_video_finish).performClick();
        assertSame(parent, view.getParent());
        v(R.id.app_video_share).performClick();
        v(R.id.app_video_dowload).performClick();
        advance(2500);
        // The registered onCompletion arrives under the page name onPlayEnd; the order is the
        // order of the clicks, then the end.
        assertEquals(List.of("onFull {}", "onBackClick {\"isFull\":true}", "onDown {}", "onPlayEnd {}"), events);
    }

    /** The preview-ended panel and onPlayError 5721; its buy button fires onBuy. */
    @Test
    public void previewLimitFiresOnPlayErrorAndShowsThePanel() {
        component.addEvent("onPlayError");
        component.addEvent("onBuy");
        // freeProcess is the free preview length in ms: 1000 here, so 1600 ms of play passes it,
        // fires errCode 5721 and shows the panel.
        start("freeProcess", 1000);
        advance(1600);
        assertEquals(View.VISIBLE, v(R.id.app_video_ll_free).getVisibility());
        v(R.id.app_free_buy_btn).performClick();
        assertEquals(List.of("onPlayError {\"errCode\":5721}", "onBuy {}"), events);
    }

    /** A tap shows the controls, which hide 5 s later; play/pause and the speed panel. */
    @Test
    public void tapShowsControlsWhosePlayButtonAndSpeedPanelWork() {
        start();
        View bottom = v(R.id.ll_bottom_bar);
        assertEquals(View.GONE, bottom.getVisibility());
        // A tap at a quarter of the width and half the height shows the bars; the lock test taps
        // the same point.
        tap(view, view.getWidth() / 4f, view.getHeight() / 2f);
        assertEquals(View.VISIBLE, bottom.getVisibility());
        v(R.id.app_video_play).performClick();
        int paused = position();
        advance(500);
        // While paused the position must not move over 500 ms.
        assertEquals(paused, position());
        v(R.id.app_video_play).performClick();
        v(R.id.app_video_speed).performClick();
        View panel = v(R.id.app_video_ll_speed);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The small player (180 px high at mdpi) is lower than six 36dp items: all six must still fit.
        View speed200 = v(R.id.app_video_speed200);
        // Adds one level of nesting, so it treats the item's parent as placed directly in the
        // panel; both ends of the item must lie within the panel's height.
        int top = ((View) speed200.getParent()).getTop() + speed200.getTop();
        assertTrue(speed200.getHeight() > 0 && top >= 0 && top + speed200.getHeight() <= panel.getHeight());
        speed200.performClick();
        // The 200 item sets speed 2.0 exactly, hence the zero tolerance.
        assertEquals(2.0f, ask(component::getCurrentSpeed).getFloatValue("currentSpeed"), 0f);
        advance(1000);
        // At 2x, 1000 ms of clock plays 2000 ms of media: a pause at 800 should read 2800, within
        // 20 ms.
        assertEquals(paused + 2000, position(), 20);
        v(R.id.app_video_play).performClick();
        // The play button pauses again, and after 4000 more ms the bottom bar is expected to have
        // hidden on its own.
        advance(4000);
        assertEquals(View.GONE, bottom.getVisibility());
    }

    /** In full screen the lock button keeps the bars away; a tap then only toggles the lock. */
    @Test
    public void lockInFullScreenKeepsTheBarsHidden() {
        start();
        ask(component::full);
        advance(20);
        // After full the lock button shows; clicking it keeps the lock itself visible while the
        // bottom bar goes.
        View lock = v(R.id.app_video_lock);
        assertEquals(View.VISIBLE, lock.getVisibility());
        lock.performClick();
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals(View.GONE, v(R.id.ll_bottom_bar).getVisibility());
        // With the lock on, each tap toggles only the lock button between INVISIBLE and VISIBLE;
        // the bottom bar and the top box stay GONE.
        tap(view, view.getWidth() / 4f, view.getHeight() / 2f);
        assertEquals(View.INVISIBLE, lock.getVisibility());
        assertEquals(View.GONE, v(R.id.ll_bottom_bar).getVisibility());
        tap(view, view.getWidth() / 4f, view.getHeight() / 2f);
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals(View.GONE, v(R.id.ll_bottom_bar).getVisibility());
        assertEquals(View.GONE, v(R.id.app_video_top_box).getVisibility());
    }

    /** A horizontal swipe seeks (the whole width is 100 s), with the progress overlay. */
    @Test
    public void horizontalSwipeSeeks() {
        // isSmallOpenGesture turns gestures on for the small view, and isAutoPlay false keeps
        // playback still, so the position read after the swipe comes only from the seek.
        start("url", url("/v9/index.m3u8"), "isSmallOpenGesture", true, "isAutoPlay", false);
        // dx is a tenth of the width; with the whole width mapped to 100 s, the swipe should seek
        // to 10000 ms.
        float x = view.getWidth() / 4f, y = view.getHeight() / 2f, dx = view.getWidth() / 10f;
        // All events share one down time, as one gesture would.
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, x, y);
        advance(100);
        touch(view, MotionEvent.ACTION_MOVE, down, x + dx / 2, y);
        advance(100);
        touch(view, MotionEvent.ACTION_MOVE, down, x + dx, y);
        // The progress overlay shows while the finger is still down.
        assertEquals(View.VISIBLE, v(R.id.video_progress_layout).getVisibility());
        advance(100);
        touch(view, MotionEvent.ACTION_UP, down, x + dx, y);
        advance(20);
        // Read after the up event, within 10 ms of the 10000 expected.
        assertEquals(10000, position(), 10);
    }
}
