/*
 * Plain stand-in for the DanmakuFlameMaster renderer (master.flame.danmaku), which no registry serves.
 * Only the members that TCDanmuView uses.
 */
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

/**
 * Keeps the items added and draws each one's text scrolling right to left, starting at its time
 * on the clock that start() sets going. addDanmaku and clearDanmakusOnScreen may be called from
 * any thread.
 */
public class DanmakuView extends View {

    /** 一条弹幕从右边进入到完全离开左边所用的时间 */
    private static final long SCROLL_DURATION = 4000;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Guarded by itself. */
    private final List<Item> mItems = new ArrayList<>();
    private int mNextRow = 0;
    private DrawHandler.Callback mCallback;
    /** Uptime of start(), or -1 while stopped. */
    private volatile long mStartTime = -1;

    public DanmakuView(Context context) {
        super(context);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DanmakuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Nothing is cached here. */
    public void enableDanmakuDrawingCache(boolean enable) {
    }

    public void setCallback(DrawHandler.Callback callback) {
        mCallback = callback;
    }

    /**
     * Takes the parser's items, then calls prepared() on the main looper.
     */
    public void prepare(BaseDanmakuParser parser, DanmakuContext config) {
        for (BaseDanmaku danmaku : parser.getDanmakus().getCollection()) {
            addDanmaku(danmaku);
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.prepared();
                }
            }
        });
    }

    public void start() {
        mStartTime = SystemClock.uptimeMillis();
        postInvalidate();
    }

    /**
     * Drops all items, stops the clock and any pending prepared() call.
     */
    public void release() {
        mStartTime = -1;
        mMainHandler.removeCallbacksAndMessages(null);
        clearDanmakusOnScreen();
    }

    public void clearDanmakusOnScreen() {
        synchronized (mItems) {
            mItems.clear();
        }
        postInvalidate();
    }

    /**
     * Milliseconds since start(), 0 while stopped.
     */
    public long getCurrentTime() {
        long start = mStartTime;
        return start < 0 ? 0 : SystemClock.uptimeMillis() - start;
    }

    public void addDanmaku(BaseDanmaku danmaku) {
        synchronized (mItems) {
            mItems.add(new Item(danmaku, mNextRow++));
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mStartTime < 0) {
            return;
        }
        long now = getCurrentTime();
        int width = getWidth();
        boolean more = false;
        synchronized (mItems) {
            Iterator<Item> it = mItems.iterator();
            while (it.hasNext()) {
                Item item = it.next();
                BaseDanmaku d = item.danmaku;
                long elapsed = now - d.getTime();
                if (elapsed > SCROLL_DURATION) {
                    // 已经滚出屏幕
                    it.remove();
                    continue;
                }
                more = true;
                if (elapsed < 0 || d.text == null) {
                    continue;
                }
                String text = d.text.toString();
                if (d.textSize > 0) {
                    mPaint.setTextSize(d.textSize);
                }
                float w = mPaint.measureText(text) + 2 * d.padding;
                float h = mPaint.descent() - mPaint.ascent() + 2 * d.padding;
                // x 从 width 移到 -w
                float x = width - (width + w) * elapsed / SCROLL_DURATION;
                int rows = Math.max(1, (int) (getHeight() / h));
                float top = (item.row % rows) * h;
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(d.textColor);
                canvas.drawText(text, x + d.padding, top + d.padding - mPaint.ascent(), mPaint);
                if (d.borderColor != 0) {
                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setColor(d.borderColor);
                    canvas.drawRect(x, top, x + w, top + h, mPaint);
                }
            }
        }
        if (more) {
            postInvalidateOnAnimation();
        }
    }

    private static class Item {
        final BaseDanmaku danmaku;
        /** Rows are taken in turn, so items added together don't overlap. */
        final int row;

        Item(BaseDanmaku danmaku, int row) {
            this.danmaku = danmaku;
            this.row = row;
        }
    }
}
