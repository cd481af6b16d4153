package uni.xf.uniplugin_m3u8down.m3u8downloader;

import android.content.Context;

/**
 * Settings of the downloader. The module builds it before every use; the downloader and the
 * local server read the save dir from here each time they need it.
 */
public class M3U8DownloaderConfig {
    private static final M3U8DownloaderConfig config = new M3U8DownloaderConfig();

    private volatile String saveDir;
    private volatile boolean debugMode;

    public static M3U8DownloaderConfig build(Context context) {
        // 只有一份配置，context 暂时用不到
        return config;
    }

    public M3U8DownloaderConfig setSaveDir(String saveDir) {
        this.saveDir = saveDir;
        return this;
    }

    public M3U8DownloaderConfig setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        return this;
    }

    public static String getSaveDir() {
        return config.saveDir;
    }

    public static boolean isDebugMode() {
        return config.debugMode;
    }
}
