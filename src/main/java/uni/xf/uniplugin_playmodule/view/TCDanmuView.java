/*
 * A scrolling comment overlay. Items are given as maps of text, color and textSize and wait in a
 * pending list, and a background handler thread moves them onto the screen one at a time at random
 * gaps under 1.5 s. init prepares the engine with an empty parser, and its prepared callback
 * starts drawing. toggle turns showing on and off, sendDanmu queues or replaces items and can loop
 * them, addDanmaku adds one item, and release stops the engine and the thread. The two lists are
 * shared between caller threads and the handler thread under one lock.
 */
package uni.xf.uniplugin_playmodule.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.britezo.ijkplayer.kernel.UZUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.ui.widget.DanmakuView;

public class TCDanmuView extends DanmakuView {

    private Context mContext;
    private DanmakuContext mDanmakuContext;
    /**
     * Parses to an empty set, so the engine starts with nothing and every item arrives through
     * addDanmaku.
     */
    private BaseDanmakuParser mParser = new BaseDanmakuParser() {
        @Override
        protected IDanmakus parse() {
            return new Danmakus();
        }
    };

    /**
     * Pending items, next one at index 0; danmuRunList keeps already sent items in send order.
     * Both are touched by callers and by the handler thread, under the lock of danmuTempList.
     */
    private ArrayList<HashMap<String, String>> danmuTempList = new ArrayList<>();
    private ArrayList<HashMap<String, String>> danmuRunList = new ArrayList<>();
    /**
     * When true, items already shown are queued again once the pending list runs dry; set on each
     * sendDanmu call, outside the lock.
     */
    boolean mIsLoop = false;
    /**
     * Gates both paths. The handler sends only while it is true, and addDanmaku draws at once when
     * true and queues otherwise.
     */
    private boolean mShowDanmu;
    /**
     * Null until the first of prepared, toggle or sendDanmu creates it, and null again after
     * release.
     */
    private DanmuHandler mDanmuHandler;

    private HandlerThread mHandlerThread;

    public TCDanmuView(Context context) {
        super(context);
        init(context);
    }

    public TCDanmuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TCDanmuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        enableDanmakuDrawingCache(true);
        // Once the engine is prepared, start drawing and create the handler thread that feeds
        // items, unless toggle or sendDanmu already made it.
        setCallback(new DrawHandler.Callback() {
            @Override
            public void prepared() {
                TCDanmuView.this.start();
                if (mDanmuHandler == null) {
                    generateDanmaku();
                }
            }

            @Override
            public void updateTimer(DanmakuTimer timer) {

            }

            @Override
            public void danmakuShown(BaseDanmaku danmaku) {

            }

            @Override
            public void drawingFinished() {

            }

        });

        mDanmakuContext = DanmakuContext.create();
        prepare(mParser, mDanmakuContext);
    }

    /**
     * Clears the flag and the handler before quitting the thread, so a message already running
     * sees the null handler and does not reschedule.
     */
    @Override
    public void release() {
        super.release();
        mShowDanmu = false;
        if (mDanmuHandler != null) {
            mDanmuHandler.removeCallbacksAndMessages(null);
            mDanmuHandler = null;
        }

        if (mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
        }
    }
    /**
     * Each call starts a new thread; callers check mDanmuHandler first so only one exists at a
     * time.
     */
    private void generateDanmaku() {
        mHandlerThread = new HandlerThread("Danmu");
        mHandlerThread.start();
        mDanmuHandler = new DanmuHandler(mHandlerThread.getLooper());
    }

    public void toggle(boolean show) {
        if (mDanmuHandler == null) {
            generateDanmaku();
        }

        if (show) {
            mShowDanmu = true;
            // The time is absolute uptime, so 100 ms is already past and the message is handled as
            // soon as the thread is free.
            mDanmuHandler.sendEmptyMessageAtTime(DanmuHandler.MSG_SEND_DANMU, 100);
        } else {
            mShowDanmu = false;
            mDanmuHandler.removeMessages(DanmuHandler.MSG_SEND_DANMU);
        }
    }

    /**
     * isClear wipes the screen and both lists before the new items are added, replacing the whole
     * feed; otherwise the items go after those already pending. A null list throws at addAll.
     */
    public void sendDanmu(boolean isClear, boolean isLoop, List<HashMap<String, String>> list) {
        mIsLoop = isLoop;
        synchronized (danmuTempList) {
            if (isClear) {
                clearDanmakusOnScreen();
                danmuTempList.clear();
                danmuRunList.clear();
            }

            danmuTempList.addAll(list);
        }

        if (mDanmuHandler == null) {
            generateDanmaku();
        }

        mDanmuHandler.sendEmptyMessageAtTime(DanmuHandler.MSG_SEND_DANMU, 100);
    }

    /**
     * 弹幕显示时直接添加，否则放入待发送列表的最前面
     *
     * @param text      弹幕文字
     * @param color     颜色字符串，交给 UZUtility.parseColor 解析
     * @param hasBorder 是否加绿色边框
     * @param textSize  字号，按屏幕密度换算为像素
     */
    public void addDanmaku(String text, String color, boolean hasBorder, float textSize) {
        if (mShowDanmu) {
            // Scaled by density and rounded: 12 at density 3 gives 36.5, cast to 36 px.
            int size = sp2px(mContext, textSize);

            BaseDanmaku danmaku = mDanmakuContext.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
            if (danmaku == null) {
                return;
            }

            danmaku.text = text;
            danmaku.padding = 5;
            danmaku.textSize = size;
            danmaku.textColor = UZUtility.parseColor(color);
            // Stamped with the engine's current time so it starts scrolling now instead of waiting
            // for a later timestamp.
            danmaku.setTime(getCurrentTime());

            if (hasBorder) {
                danmaku.borderColor = Color.GREEN;
            }

            // The library's own addDanmaku overload, which takes the built item.
            addDanmaku(danmaku);
        } else {
            // Stored as strings for the handler to read back; the border flag is not kept, so a
            // queued item is later shown without a border.
            HashMap<String, String> data = new HashMap<>();
            data.put("text", text);
            data.put("color", color);
            data.put("textSize", String.valueOf(textSize));
            synchronized (danmuTempList) {
                // Index 0 is sent next, so a queued single item goes ahead of every item already
                // pending.
                danmuTempList.add(0, data);
            }
        }
    }

    public static int sp2px(Context context, float spValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (spValue * scale + 0.5f);
    }

    public boolean isShowDanmu() {
        return mShowDanmu;
    }

    /**
     * An inner class, so it reads and changes the outer view's lists and flags directly from the
     * handler thread.
     */
    public class DanmuHandler extends Handler {

        public static final int MSG_SEND_DANMU = 1001;

        public DanmuHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Sends one item and reschedules itself 0 to 1499 ms later, so a single message keeps
            // the feed running until removed. Messages that toggle or sendDanmu queued meanwhile
            // are dropped, so the feed stays one chain; after release it stops here.
            if (msg.what == MSG_SEND_DANMU) {
                synchronized (danmuTempList) {
                    sendDanmu();
                }
                int randomMillis = new Random().nextInt(1500);
                if (mDanmuHandler == null) {
                    return;
                }
                removeMessages(MSG_SEND_DANMU);
                sendEmptyMessageDelayed(MSG_SEND_DANMU, randomMillis);
            }
        }

        private void sendDanmu() {
            // While hidden the items stay pending, for toggle(true) to show them.
            if (!mShowDanmu) {
                return;
            }
            // 待发送列表空了：循环模式下把已发送的重新放回，否则全部清空
            if (danmuTempList.size() == 0) {
                // Example: pending [A, B] with loop on. Two ticks send A and B, leaving pending
                // empty and sent [A, B]. The third tick moves both back, so A is sent again. With
                // loop off the third tick empties both lists and sends nothing.
                if (mIsLoop) {
                    danmuTempList.addAll(danmuRunList);
                    danmuRunList.clear();
                } else {
                    danmuTempList.clear();
                    danmuRunList.clear();
                }
            }
            if (danmuTempList.size() == 0) {
                return;
            }
            HashMap<String, String> data = danmuTempList.get(0);
            String text = data.get("text");
            String color = data.get("color");
            String textSize = data.get("textSize");

            // A missing or empty size falls back to 12.
            if (TextUtils.isEmpty(textSize)) {
                addDanmaku(text, color, false, 12);
            } else {
                // Sizes queued by addDanmaku come back in float text form such as "12.0", which
                // parseDouble reads; a non-numeric string throws NumberFormatException on the
                // handler thread.
                addDanmaku(text, color, false, (float) Double.parseDouble(textSize));
            }
            // Removed only after a successful add, then kept in send order for loop mode.
            danmuTempList.remove(0);
            danmuRunList.add(data);
        }
    }
}
