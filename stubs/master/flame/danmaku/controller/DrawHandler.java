/*
 * Plain stand-in for the DanmakuFlameMaster renderer (master.flame.danmaku), which no registry serves.
 * Only the members that TCDanmuView uses.
 */
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;

public class DrawHandler {

    /**
     * DanmakuView calls prepared() on the main looper once prepare has taken the parser's items.
     */
    public interface Callback {
        void prepared();

        void updateTimer(DanmakuTimer timer);

        void danmakuShown(BaseDanmaku danmaku);

        void drawingFinished();
    }
}
