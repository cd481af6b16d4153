/*
 * Mutable settings holder for a player: autoplay and loop flags, a progress value, request headers
 * and kernel options as fastjson objects, a scaling mode and local cache settings. The empty
 * constructor sets nothing, so fields start at false, 0 or null until a setter is called.
 */
package com.britezo.ijkplayer.kernel;

import com.alibaba.fastjson.JSONObject;

public class KernelConfig {
    private boolean isAutoPlay;//是否自动播放
    private boolean isLoop;//是否循环播放
    private int process;//设置视频播放的进度
    private JSONObject headers;//请求头
    private JSONObject options;//设置播放器内核参数
    private int scalingMode;//默认比例
    private boolean isLocalCache;//是否开启本地缓存
    private String localCachePath;//本地缓存路径

    public KernelConfig() {
    }

    public boolean isAutoPlay() {
        return isAutoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        isAutoPlay = autoPlay;
    }

    public boolean isLoop() {
        return isLoop;
    }

    public void setLoop(boolean loop) {
        isLoop = loop;
    }

    public int getProcess() {
        return process;
    }

    public void setProcess(int process) {
        this.process = process;
    }

    public JSONObject getHeaders() {
        return headers;
    }

    /**
     * The object is stored as given, not copied, so later edits by the caller show through
     * getHeaders; setOptions stores its argument the same way.
     */
    public void setHeaders(JSONObject headers) {
        this.headers = headers;
    }

    public JSONObject getOptions() {
        return options;
    }

    public void setOptions(JSONObject options) {
        this.options = options;
    }

    public int getScalingMode() {
        return scalingMode;
    }

    public void setScalingMode(int scalingMode) {
        this.scalingMode = scalingMode;
    }

    public boolean isLocalCache() {
        return isLocalCache;
    }

    public void setLocalCache(boolean localCache) {
        isLocalCache = localCache;
    }

    public String getLocalCachePath() {
        return localCachePath;
    }

    public void setLocalCachePath(String localCachePath) {
        this.localCachePath = localCachePath;
    }
}
