/*
 * Plain stand-in for the DanmakuFlameMaster renderer (master.flame.danmaku), which no registry serves.
 * Only the members that TCDanmuView uses.
 */
package master.flame.danmaku.danmaku.model;

import java.util.Collection;

/**
 * A set of comments, as a parser gives them.
 */
public interface IDanmakus {

    boolean addItem(BaseDanmaku item);

    Collection<BaseDanmaku> getCollection();
}
