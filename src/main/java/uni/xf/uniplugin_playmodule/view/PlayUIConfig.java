/*
 * Holds the settings for one playback UI. These are a cover image path, gesture and immersion
 * flags for small and full screen, visibility flags for the download, back and share buttons, a
 * player kernel configuration, a title, and a JSON list of address entries with the index of the
 * current one. Every member is a plain getter or setter except getCurrentUrl, which combines the
 * list and the index to pick the address to play.
 */
package uni.xf.uniplugin_playmodule.view;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.britezo.ijkplayer.kernel.KernelConfig;

/**
 * 播放的参数配置
 */
public class PlayUIConfig {
    private String backgroundPath;//封面图片路径
    private boolean isMaxOpenGesture;//全屏时是否打开手势
    private boolean isSmallOpenGesture;//小屏时是否打开手势
    private KernelConfig kernelConfig;//播放器的配置参数
    private boolean isShowDownload;//是否显示下载功能
    private boolean isSmallIShowBack;//小屏时是否显示返回键
    private boolean isSmallIShowShare;//小屏时是否显示分享按钮
    private boolean isSmallImmerse;//小屏时是否沉浸
    private boolean isMaxImmerse;//全屏时是否沉浸
    private int freeProcess;
    private JSONArray urlDatas;//播放的地址列表，每项的 "url" 为播放地址
    private String title;//播放的视频标题
    /**
     * Defaults to 0, so getCurrentUrl picks the first entry when setKey is never called; setting it
     * to null makes getCurrentUrl throw on unboxing.
     */
    private Integer key = 0;//当前播放地址在列表中的下标

    public JSONArray getUrlDatas() {
        return urlDatas;
    }

    public void setUrlDatas(JSONArray urlDatas) {
        this.urlDatas = urlDatas;
    }

    public Integer getKey() {
        return key;
    }

    /**
     * No range check here; getCurrentUrl falls back to index 0 for any value outside the list.
     */
    public void setKey(Integer key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isSmallImmerse() {
        return isSmallImmerse;
    }

    public void setSmallImmerse(boolean smallImmerse) {
        isSmallImmerse = smallImmerse;
    }

    public boolean isMaxImmerse() {
        return isMaxImmerse;
    }

    public void setMaxImmerse(boolean maxImmerse) {
        isMaxImmerse = maxImmerse;
    }

    public String getBackgroundPath() {
        return backgroundPath;
    }

    public void setBackgroundPath(String backgroundPath) {
        this.backgroundPath = backgroundPath;
    }

    public boolean isMaxOpenGesture() {
        return isMaxOpenGesture;
    }

    public void setMaxOpenGesture(boolean maxOpenGesture) {
        isMaxOpenGesture = maxOpenGesture;
    }

    public boolean isSmallOpenGesture() {
        return isSmallOpenGesture;
    }

    public void setSmallOpenGesture(boolean smallOpenGesture) {
        isSmallOpenGesture = smallOpenGesture;
    }

    public KernelConfig getKernelConfig() {
        return kernelConfig;
    }

    public void setKernelConfig(KernelConfig kernelConfig) {
        this.kernelConfig = kernelConfig;
    }

    public int getFreeProcess() {
        return freeProcess;
    }

    public void setFreeProcess(int freeProcess) {
        this.freeProcess = freeProcess;
    }

    public boolean isShowDownload() {
        return isShowDownload;
    }

    public void setShowDownload(boolean showDownload) {
        isShowDownload = showDownload;
    }

    public boolean isSmallIShowBack() {
        return isSmallIShowBack;
    }

    public void setSmallIShowBack(boolean smallIShowBack) {
        isSmallIShowBack = smallIShowBack;
    }

    public boolean isSmallIShowShare() {
        return isSmallIShowShare;
    }

    public void setSmallIShowShare(boolean smallIShowShare) {
        isSmallIShowShare = smallIShowShare;
    }

    /**
     * Reads the "url" string of the entry at key, falling back to the first entry when key is out
     * of range. With three entries and key 5, or key -1, the range test fails, so k stays 0 and
     * entry 0's address is returned; with key 2, entry 2's is. A null urlDatas throws
     * NullPointerException at the size check, and an empty list still asks for index 0.
     */
    public String getCurrentUrl() {
        int k = 0;
        if(key>=0 && key<urlDatas.size()){
            k=key;
        }
        JSONObject jsonObject = urlDatas.getJSONObject(k);
        // A null entry gives null instead of an address; an entry without "url" also yields null
        // from getString.
        if(null==jsonObject){
            return null;
        }
        return jsonObject.getString("url");
    }
}
