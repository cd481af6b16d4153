/*
 * Exposes M3U8 downloading and caching to uni-app JavaScript: each JS method replies through its
 * callback with a JSON object whose "status" flag says whether the call succeeded, plus fields
 * such as msg, videoId or data. Each method that touches the downloader first builds
 * M3U8DownloaderConfig with the cache root <cacheDir>/M3u8Downloader from createDir, then calls
 * M3U8Downloader.getInstance(). A video is identified by the MD5 hex of its URL, returned as
 * videoId and used by getCacheSize and clearCache as its folder name under that root. Download
 * state changes reach JS only through the callback given to eventListener.
 */
package uni.xf.uniplugin_m3u8down;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.britezo.ijkplayer.kernel.UZUtility;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.Enumeration;

import uni.xf.uniplugin_m3u8down.m3u8downloader.M3U8Downloader;
import uni.xf.uniplugin_m3u8down.m3u8downloader.M3U8DownloaderConfig;
import uni.xf.uniplugin_m3u8down.m3u8downloader.OnM3U8DownloadListener;
import uni.xf.uniplugin_m3u8down.m3u8downloader.bean.M3U8Task;

public class M3u8CacheServerWXModule extends UniModule {
    //获取内存大小
    @UniJSMethod(uiThread = true)
    public void storageSize(UniJSCallback callback) {
        // Runs on the UI thread and replies once with total and used byte counts, as decimal
        // strings, for the internal data partition and for external storage.
        JSONObject objectData = new JSONObject();
        objectData.put("status", true);
        getROMSize(objectData);
        getStorageSize(objectData);
        callback.invoke(objectData);
    }

    private void getROMSize(JSONObject objectData) {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long totalBlocks = stat.getBlockCountLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        long blockSize = stat.getBlockSizeLong();
        // Sizes are block count times block size, and used is total minus available: 1000 blocks
        // of 4096 bytes with 400 available gives total 4096000 and used 2457600.
        long memorySize = totalBlocks * blockSize;
        long memorySizeAvailable = availableBlocks * blockSize;
        objectData.put("memory_total_size", String.valueOf(memorySize));
        objectData.put("memory_used_size", String.valueOf(memorySize - memorySizeAvailable));
    }


    private void getStorageSize(JSONObject objectData) {
        // Same calculation as getROMSize, for the primary external storage, stored under the
        // memory_card keys.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long totalBlocks = stat.getBlockCountLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        long blockSize = stat.getBlockSizeLong();
        long memorySize = totalBlocks * blockSize;
        long memorySizeAvailable = availableBlocks * blockSize;
        objectData.put("memory_card_total_size", String.valueOf(memorySize));
        objectData.put("memory_card_used_size", String.valueOf(memorySize - memorySizeAvailable));
    }

    @UniJSMethod(uiThread = true)
    public void startServer(JSONObject options, UniJSCallback jsCallback) {
        String saveDir = this.createDir("");
        M3U8DownloaderConfig.build(mWXSDKInstance.getContext())
                .setSaveDir(saveDir)
                .setDebugMode(false);
        // Replies once from onSucc: only the exact status "succ" yields status true with an IP and
        // port 8686, and any other status string comes back as msg with status false.
        M3U8Downloader.getInstance().StartM3u8Server(new IControlServer() {
            @Override
            public void onSucc(String status) {
                if ("succ".equals(status)) {
                    JSONObject objectData = new JSONObject();
                    objectData.put("status", true);
                    String ip = getIp();
                    // getIp gives null with no active network or on ethernet, and "" when Wi-Fi
                    // has no address yet; both fall back to the loopback address.
                    if (TextUtils.isEmpty(ip)) {
                        ip = "127.0.0.1";
                    }
                    objectData.put("ip", ip);
                    objectData.put("port", 8686);
                    jsCallback.invoke(objectData);
                } else {
                    JSONObject objectData = new JSONObject();
                    objectData.put("status", false);
                    objectData.put("msg", status);
                    jsCallback.invoke(objectData);
                }
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void eventListener(JSONObject options, UniJSCallback jsCallback) {
        String saveDir = this.createDir("");
        M3U8DownloaderConfig.build(mWXSDKInstance.getContext())
                .setSaveDir(saveDir)
                .setDebugMode(false);
        // Every event goes to the same JS callback, and invokeAndKeepAlive keeps that callback
        // usable for each later event instead of only the first.
        M3U8Downloader.getInstance().setOnM3U8DownloadListener(new OnM3U8DownloadListener() {
            @Override
            public void onDownloadPending(M3U8Task task) {
                super.onDownloadPending(task);
                JSONObject objectData = new JSONObject();
                objectData.put("url", task.getUrl());
                objectData.put("videoId", task.getVideoId());
                objectData.put("state", task.getState());
                JSONObject back = new JSONObject();
                back.put("status", true);
                // Each event carries status true and its name under the key evenType, which JS
                // must read with that exact spelling, with url, videoId and state nested under
                // data.
                back.put("evenType", "onDownloadPending");
                back.put("data", objectData);
                jsCallback.invokeAndKeepAlive(back);
            }

            @Override
            public void onDownloadPrepare(M3U8Task task) {
                super.onDownloadPrepare(task);
                JSONObject objectData = new JSONObject();
                objectData.put("url", task.getUrl());
                objectData.put("videoId", task.getVideoId());
                objectData.put("state", task.getState());
                JSONObject back = new JSONObject();
                back.put("status", true);
                back.put("evenType", "onDownloadPrepare");
                back.put("data", objectData);
                jsCallback.invokeAndKeepAlive(back);
            }

            @Override
            public void onDownloadProgress(M3U8Task task) {
                super.onDownloadProgress(task);
                JSONObject objectData = new JSONObject();
                objectData.put("url", task.getUrl());
                objectData.put("videoId", task.getVideoId());
                objectData.put("state", task.getState());
                // Progress is added only while downloading. getProgress is a fraction: 0.456 is sent
                // as "45.6 ", with a trailing space.
                if (task.getState() == M3U8Task.DOWNLOADING) {
                    objectData.put("progress", String.format("%.1f ", task.getProgress() * 100));
                }
                JSONObject back = new JSONObject();
                back.put("status", true);
                back.put("evenType", "onDownloadProgress");
                back.put("data", objectData);
                jsCallback.invokeAndKeepAlive(back);
            }

            @Override
            public void onDownloadSuccess(M3U8Task task) {
                super.onDownloadSuccess(task);
                JSONObject objectData = new JSONObject();
                objectData.put("url", task.getUrl());
                objectData.put("videoId", task.getVideoId());
                objectData.put("state", task.getState());
                objectData.put("totalSize", task.getFormatTotalSize());
                JSONObject back = new JSONObject();
                back.put("status", true);
                back.put("evenType", "onDownloadSuccess");
                back.put("data", objectData);
                jsCallback.invokeAndKeepAlive(back);
            }

            @Override
            public void onDownloadPause(M3U8Task task) {
                super.onDownloadPause(task);
                JSONObject objectData = new JSONObject();
                objectData.put("url", task.getUrl());
                objectData.put("videoId", task.getVideoId());
                objectData.put("state", task.getState());
                // Pause sends progress whatever the state, in the same "%.1f " format, together
                // with the formatted total size.
                objectData.put("progress", String.format("%.1f ", task.getProgress() * 100));
                objectData.put("totalSize", task.getFormatTotalSize());
                JSONObject back = new JSONObject();
                back.put("status", true);
                back.put("evenType", "onDownloadPause");
                back.put("data", objectData);
                jsCallback.invokeAndKeepAlive(back);
            }

            @Override
            public void onDownloadError(M3U8Task task, Throwable errorMsg) {
                super.onDownloadError(task, errorMsg);
                JSONObject objectData = new JSONObject();
                objectData.put("url", task.getUrl());
                objectData.put("videoId", task.getVideoId());
                objectData.put("state", task.getState());
                // Errors still send status true; the failure shows in evenType onDownloadError and
                // in this message, which is null when the throwable has none.
                objectData.put("errorMsg", errorMsg.getMessage());
                JSONObject back = new JSONObject();
                back.put("status", true);
                back.put("evenType", "onDownloadError");
                back.put("data", objectData);
                jsCallback.invokeAndKeepAlive(back);
            }
        });

    }

    @UniJSMethod(uiThread = false)
    public void start(JSONObject options, UniJSCallback callback) {
        // Starts downloading url and replies with its videoId; an empty or missing url, or one
        // that checkM3U8IsExist reports as already complete, gets status false and no download
        // starts.
        String url = options.getString("url");
        if (TextUtils.isEmpty(url)) {
            JSONObject objectData = new JSONObject();
            objectData.put("status", false);
            objectData.put("msg", "url is null");
            callback.invoke(objectData);
            return;
        }
        String saveDir = this.createDir("");
        M3U8DownloaderConfig.build(mWXSDKInstance.getContext())
                .setSaveDir(saveDir)
                .setDebugMode(false);
        if (M3U8Downloader.getInstance().checkM3U8IsExist(url)) {
            JSONObject objectData = new JSONObject();
            objectData.put("status", false);
            objectData.put("msg", "Already downloaded completion");
            callback.invoke(objectData);
            return;
        }
        M3U8Downloader.getInstance().download(url);

        JSONObject objectData = new JSONObject();
        objectData.put("status", true);
        // This is the same MD5 hex that names the video's cache folder, so JS can pass it to later
        // calls in place of the URL.
        objectData.put("videoId", UZUtility.toMd5(url));
        callback.invoke(objectData);
    }

    @UniJSMethod(uiThread = false)
    public void pause(JSONObject options, UniJSCallback callback) {
        // Mirrors start: the same url and completion checks, then pauses that url; a finished
        // download gets status false instead of being paused.
        String url = options.getString("url");
        if (TextUtils.isEmpty(url)) {
            JSONObject objectData = new JSONObject();
            objectData.put("status", false);
            objectData.put("msg", "url is null");
            callback.invoke(objectData);
            return;
        }
        String saveDir = this.createDir("");
        M3U8DownloaderConfig.build(mWXSDKInstance.getContext())
                .setSaveDir(saveDir)
                .setDebugMode(false);
        if (M3U8Downloader.getInstance().checkM3U8IsExist(url)) {
            JSONObject objectData = new JSONObject();
            objectData.put("status", false);
            objectData.put("msg", "Already downloaded completion");
            callback.invoke(objectData);
            return;
        }
        M3U8Downloader.getInstance().pause(url);

        JSONObject objectData = new JSONObject();
        objectData.put("status", true);
        objectData.put("videoId", UZUtility.toMd5(url));
        callback.invoke(objectData);
    }

    @UniJSMethod(uiThread = false)
    public void isDownloadFinish(JSONObject options, UniJSCallback jsCallback) {
        String url = options.getString("url");
        if (TextUtils.isEmpty(url)) {
            JSONObject objectData = new JSONObject();
            objectData.put("status", false);
            objectData.put("msg", "url is null");
            jsCallback.invoke(objectData);
            return;
        }
        String saveDir = this.createDir("");
        M3U8DownloaderConfig.build(mWXSDKInstance.getContext())
                .setSaveDir(saveDir)
                .setDebugMode(false);
        // The local server is started first, and onSucc then checks for a completed download
        // without looking at the status string, so the check runs for any status.
        M3U8Downloader.getInstance().StartM3u8Server(new IControlServer() {
            @Override
            public void onSucc(String status) {
                if (M3U8Downloader.getInstance().checkM3U8IsExist(url)) {
                    // A completed video yields status true with the local URL from
                    // createLocalHttpUrl and its videoId; otherwise only status false is sent,
                    // with no msg.
                    String localUrl = M3U8Downloader.getInstance().createLocalHttpUrl(url);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("localUrl", localUrl);
                    jsonObject.put("videoId", UZUtility.toMd5(url));
                    Log.i("M3u8Cache", "M3u8Cache|back localUrl:" + localUrl);
                    JSONObject objectData = new JSONObject();
                    objectData.put("status", true);
                    objectData.put("data", jsonObject);
                    jsCallback.invoke(objectData);
                } else {
                    JSONObject objectData = new JSONObject();
                    objectData.put("status", false);
                    jsCallback.invoke(objectData);
                }
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void getCacheSize(JSONObject options, UniJSCallback callback) {
        // Measures the cache in megabytes: the url's own folder when url is given, else the whole
        // M3u8Downloader folder; a missing folder gives 0.
        String url = options.getString("url");
        String cachePath = this.createDir("");
        M3U8DownloaderConfig.build(mWXSDKInstance.getContext())
                .setSaveDir(cachePath)
                .setDebugMode(false);
        if (!TextUtils.isEmpty(url)) {
            // createDir returns File.getPath, which drops the trailing slash of
            // ".../M3u8Downloader/", so one is added back before the MD5 folder name.
            if (!cachePath.endsWith("/")) {
                cachePath = cachePath + "/";
            }
            cachePath = cachePath + UZUtility.toMd5(url);
        }
        File cacheFile = new File(cachePath);
        double size = FileOperator.getDirSize(cacheFile);
        // Two decimals always, e.g. 3.14159 becomes "3.14" and 0.0 becomes "0.00".
        DecimalFormat df = new DecimalFormat("0.00");
        JSONObject objectData = new JSONObject();
        objectData.put("status", true);
        objectData.put("cacheSize", df.format(size));
        callback.invoke(objectData);
    }

    @UniJSMethod(uiThread = false)
    public void clearCache(JSONObject options, UniJSCallback callback) {
        // Deletes the url's folder, or the whole M3u8Downloader folder when url is empty, and
        // always replies status true since deleteFile reports no failures.
        String url = options.getString("url");
        String cachePath = this.createDir("");
        M3U8DownloaderConfig.build(mWXSDKInstance.getContext())
                .setSaveDir(cachePath)
                .setDebugMode(false);
        if (!TextUtils.isEmpty(url)) {
            if (!cachePath.endsWith("/")) {
                cachePath = cachePath + "/";
            }
            cachePath = cachePath + UZUtility.toMd5(url);
        }
        FileOperator.deleteFile(new File(cachePath));
        M3U8DownloaderConfig.build(mWXSDKInstance.getContext())
                .setSaveDir(cachePath)
                .setDebugMode(false);
        JSONObject objectData = new JSONObject();
        objectData.put("status", true);
        callback.invoke(objectData);
    }

    private String createDir(String tsDir) {
        // Every caller here passes "", so the result is the downloader root; mkdirs also creates
        // missing parents, and the returned path has no trailing separator.
        String path = mWXSDKInstance.getContext().getCacheDir() + "/M3u8Downloader/" + tsDir;
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }

    private String getIp() {
        // Picks an address by active network type: Wi-Fi asks the Wi-Fi manager, mobile scans
        // network interfaces, and ethernet or any other type gives null.
        ConnectivityManager cm = (ConnectivityManager) mWXSDKInstance.getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return null;

        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            return null;
        }
        String ip = null;
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            ip = getLocalWifiIpAddress();
        } else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            // 有线网络不取地址
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            ip = getLocal3gIpAddress();
        }
        return ip;
    }

    public String getLocalWifiIpAddress() {
        WifiManager wifiManager = (WifiManager) mWXSDKInstance.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // 判断wifi是否开启
        if (!wifiManager.isWifiEnabled() || wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            return null;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return null;
        }
        int addr = wifiInfo.getIpAddress();
        // Zero means no address; "" is returned rather than null, and startServer treats both the
        // same way.
        if (addr == 0) {
            return "";
        }
        return (addr & 0xFF) + "." + ((addr >> 8) & 0xFF) + "." + ((addr >> 16) & 0xFF) + "." + (addr >> 24 & 0xFF);
    }

    // 获取Mobile ip
    public String getLocal3gIpAddress() {
        // Returns the first non-loopback IPv4 address on any interface in enumeration order, not
        // only the mobile one; a SocketException or no match gives null.
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface nif = en.nextElement();
                Enumeration<InetAddress> inet = nif.getInetAddresses();
                while (inet.hasMoreElements()) {
                    InetAddress netAddress = inet.nextElement();
                    if (netAddress instanceof Inet4Address && !netAddress.isLoopbackAddress()) {
                        return netAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
        }
        return null;
    }
}
