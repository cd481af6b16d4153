/*
 * Plain stand-in for the DanmakuFlameMaster renderer (master.flame.danmaku), which no registry serves.
 * Only the members that TCDanmuView uses.
 */
package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.danmaku.parser.DanmakuFactory;

public class DanmakuContext {

    public final DanmakuFactory mDanmakuFactory = new DanmakuFactory();

    public static DanmakuContext create() {
        return new DanmakuContext();
    }
}
