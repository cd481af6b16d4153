/*
 * Holds one download's url, folder name, state, progress and byte count. The worker thread writes
 * these values while listener code reads them, which is why the mutable fields are volatile.
 * videoId is the same toMd5 of the url that names the video's folder and its local server path.
 */
package uni.xf.uniplugin_m3u8down.m3u8downloader.bean;

import com.britezo.ijkplayer.kernel.UZUtility;

import java.util.Locale;

/**
 * One video's download: its url, its folder name (videoId), state and progress.
 */
public class M3U8Task {
    /**
     * These numbers are what listeners and the host see as the state. They are codes, not an
     * order: PENDING is -1.
     */
    public static final int PENDING = -1;
    public static final int DEFAULT = 0;
    public static final int PREPARE = 1;
    public static final int DOWNLOADING = 2;
    public static final int SUCCESS = 3;
    public static final int ERROR = 4;
    public static final int PAUSE = 5;

    private final String url;
    private final String videoId;
    private volatile int state = DEFAULT;
    private volatile float progress;//0..1
    private volatile long totalSize;//已下载的字节数

    public M3U8Task(String url) {
        this.url = url;
        this.videoId = UZUtility.toMd5(url);
    }

    public String getUrl() {
        return url;
    }

    public String getVideoId() {
        return videoId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    // e.g. 1310720 bytes gives "1.25MB"
    public String getFormatTotalSize() {
        String[] units = {"B", "KB", "MB", "GB"};
        double size = totalSize;
        int i = 0;
        // 15000 bytes gives 14.648 after one division, shown as "14.65KB". The loop stops at GB,
        // so 2^40 bytes shows as "1024.00GB".
        while (size >= 1024 && i < units.length - 1) {
            size /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.2f%s", size, units[i]);
    }
}
