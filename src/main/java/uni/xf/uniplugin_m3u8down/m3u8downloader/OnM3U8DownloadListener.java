package uni.xf.uniplugin_m3u8down.m3u8downloader;

import uni.xf.uniplugin_m3u8down.m3u8downloader.bean.M3U8Task;

/**
 * Download events. All but pending are called on the download worker thread; override what you
 * need.
 */
public class OnM3U8DownloadListener {

    public void onDownloadPending(M3U8Task task) {
    }

    public void onDownloadPrepare(M3U8Task task) {
    }

    public void onDownloadProgress(M3U8Task task) {
    }

    public void onDownloadSuccess(M3U8Task task) {
    }

    public void onDownloadPause(M3U8Task task) {
    }

    public void onDownloadError(M3U8Task task, Throwable errorMsg) {
    }
}
