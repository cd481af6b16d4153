/*
 * Plain stand-in for the DanmakuFlameMaster renderer (master.flame.danmaku), which no registry serves.
 * Only the members that TCDanmuView uses.
 */
package master.flame.danmaku.danmaku.model;

/**
 * Current danmaku time in ms.
 */
public class DanmakuTimer {
    public long currMillisecond;
}
