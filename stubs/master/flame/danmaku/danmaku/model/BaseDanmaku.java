/*
 * Plain stand-in for the DanmakuFlameMaster renderer (master.flame.danmaku), which no registry serves.
 * Only the members that TCDanmuView uses.
 */
package master.flame.danmaku.danmaku.model;

/**
 * One comment: its text, look, and the time (ms on the view's clock) it enters from the right.
 */
public class BaseDanmaku {

    /** 从右向左滚动 */
    public static final int TYPE_SCROLL_RL = 1;

    public CharSequence text;
    public int padding = 0;
    public float textSize = -1;
    public int textColor = 0;
    /** 0 means no border. */
    public int borderColor = 0;

    private long time;

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
