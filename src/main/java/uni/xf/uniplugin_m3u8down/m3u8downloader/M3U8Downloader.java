/*
 * Downloads one HLS video at a time into a folder under the save dir and serves those folders over
 * a local HTTP server on port 8686. download() puts a task in the shared tasks map and queues
 * runTask on the single worker thread. runTask reads the playlist, following the first variant if
 * the playlist is a master, and fetches each missing segment as 0.ts, 1.ts and so on. It writes
 * local.m3u8 last, and checkM3U8IsExist takes that file as the sign of completion. pause() only
 * drops the map entry; the worker checks the entry before each segment. Listener events follow the
 * order pending, prepare, progress per segment, then success, pause or error.
 */
package uni.xf.uniplugin_m3u8down.m3u8downloader;

import android.util.Log;

import com.britezo.ijkplayer.kernel.UZUtility;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import fi.iki.elonen.NanoHTTPD;
import uni.xf.uniplugin_m3u8down.FileOperator;
import uni.xf.uniplugin_m3u8down.IControlServer;
import uni.xf.uniplugin_m3u8down.m3u8downloader.bean.M3U8Task;

/**
 * Downloads m3u8 videos one at a time into saveDir/&lt;md5 of url&gt;/ and serves that folder
 * over a local HTTP server on port 8686.
 */
public class M3U8Downloader {
    private static final String TAG = "M3U8Downloader";
    private static final int PORT = 8686;
    // 下载完成后写入的本地播放列表，它存在即表示已下载完成
    private static final String LOCAL_M3U8 = "local.m3u8";

    /**
     * Built eagerly and shared by every caller, so the tasks map and the single worker are shared
     * by all downloads in the process.
     */
    private static final M3U8Downloader instance = new M3U8Downloader();

    // 一个线程按顺序下载，后加入的任务排队等待
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    // 排队中和下载中的任务，按 url；暂停时移除
    private final Map<String, M3U8Task> tasks = new ConcurrentHashMap<>();
    /**
     * Starts as the base listener, whose methods do nothing, so events go nowhere until one is
     * set. It is volatile because the worker thread reads it while another thread may replace it.
     */
    private volatile OnM3U8DownloadListener listener = new OnM3U8DownloadListener();

    private M3U8Downloader() {
    }

    public static M3U8Downloader getInstance() {
        return instance;
    }

    public void setOnM3U8DownloadListener(OnM3U8DownloadListener listener) {
        this.listener = listener;
    }

    public void download(String url) {
        final M3U8Task task = new M3U8Task(url);
        // 已在排队或下载中
        if (tasks.putIfAbsent(url, task) != null) {
            return;
        }
        task.setState(M3U8Task.PENDING);
        listener.onDownloadPending(task);
        // The runnable keeps this exact task object, and runTask compares it by identity with the
        // map entry, so a run queued before a pause and a re-download cannot be mistaken for the
        // newer task.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                runTask(task);
            }
        });
    }

    // 下载中的任务在当前分片下完后停止，排队中的任务轮到它时直接报暂停
    public void pause(String url) {
        // Pausing a url that is not queued does nothing. No event fires here; onDownloadPause
        // comes later from the worker.
        tasks.remove(url);
    }

    public boolean checkM3U8IsExist(String url) {
        // A folder holding segments of a paused or failed run has no local.m3u8, so it counts as
        // not downloaded.
        return new File(videoDir(url), LOCAL_M3U8).exists();
    }

    public String createLocalHttpUrl(String url) {
        return "http://127.0.0.1:" + PORT + "/" + UZUtility.toMd5(url) + "/" + LOCAL_M3U8;
    }

    public void StartM3u8Server(final IControlServer controlServer) {
        // 连接检测是网络操作，不放在调用线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                String status = "succ";
                // Locking on the downloader means two concurrent calls cannot both find the port
                // free and both start a server; the second call sees the first server listening.
                synchronized (M3U8Downloader.this) {
                    // If anything already answers on 8686, nothing is started and status stays
                    // "succ".
                    if (!FileOperator.isHostConnectable("127.0.0.1", PORT)) {
                        try {
                            new LocalServer().start();
                        } catch (IOException e) {
                            // onSucc is called on failure too, with the exception message instead
                            // of "succ", so callers have to compare the string.
                            status = e.getMessage();
                        }
                    }
                }
                controlServer.onSucc(status);
            }
        }).start();
    }

    private File videoDir(String url) {
        return new File(M3U8DownloaderConfig.getSaveDir(), UZUtility.toMd5(url));
    }

    private void runTask(M3U8Task task) {
        String url = task.getUrl();
        // The task was paused or replaced while it waited in the queue, so it reports pause
        // without any network call.
        if (tasks.get(url) != task) {
            task.setState(M3U8Task.PAUSE);
            listener.onDownloadPause(task);
            return;
        }
        try {
            task.setState(M3U8Task.PREPARE);
            listener.onDownloadPrepare(task);
            File dir = videoDir(url);
            // If the folder cannot be made, the first save throws and the task ends in
            // onDownloadError.
            dir.mkdirs();

            URL playlistUrl = new URL(url);
            List<String> lines = readLines(playlistUrl);
            // 主播放列表：取第一个码率
            for (int i = 0; i < lines.size() - 1; i++) {
                if (lines.get(i).startsWith("#EXT-X-STREAM-INF")) {
                    playlistUrl = new URL(playlistUrl, lines.get(i + 1).trim());
                    lines = readLines(playlistUrl);
                    break;
                }
            }

            List<String> segments = new ArrayList<>();
            StringBuilder local = new StringBuilder();
            // Tag lines and blank lines are copied unchanged, and each URI line is replaced by its
            // index. For example, s0.ts, s1.ts and s2.ts become 0.ts, 1.ts and 2.ts.
            for (String line : lines) {
                String s = line.trim();
                if (s.length() > 0 && !s.startsWith("#")) {
                    // 分片按顺序保存为 0.ts、1.ts ...
                    segments.add(s);
                    local.append(segments.size() - 1).append(".ts\n");
                } else {
                    local.append(line).append('\n');
                }
            }

            // No event is sent for this state itself; the first progress event carries it.
            task.setState(M3U8Task.DOWNLOADING);
            long totalSize = 0;
            for (int i = 0; i < segments.size(); i++) {
                // The check runs before each segment, so a segment already in flight finishes and
                // is saved before the pause is reported.
                if (tasks.get(url) != task) {
                    task.setState(M3U8Task.PAUSE);
                    listener.onDownloadPause(task);
                    return;
                }
                File file = new File(dir, i + ".ts");
                // 已存在的分片不再下载，暂停后继续时从断点开始
                if (!file.exists()) {
                    // Segment URIs are resolved against playlistUrl, which is the variant's URL
                    // when a master playlist was followed.
                    HttpURLConnection conn = open(new URL(playlistUrl, segments.get(i)));
                    try {
                        save(conn.getInputStream(), file);
                    } finally {
                        conn.disconnect();
                    }
                }
                // Segments kept from an earlier run are counted too, because their length is read
                // even when they are skipped.
                totalSize += file.length();
                task.setTotalSize(totalSize);
                // With 3 segments, progress goes 0.333, 0.667, 1.0. With no segments the loop
                // never runs, progress stays 0, and the task still succeeds.
                task.setProgress((i + 1f) / segments.size());
                listener.onDownloadProgress(task);
            }

            // This is written only after every segment is on disk, so its presence means the video
            // is complete.
            save(new ByteArrayInputStream(local.toString().getBytes("UTF-8")),
                    new File(dir, LOCAL_M3U8));
            // The two-argument remove only takes out this task's own entry, so a newer task queued
            // after a pause stays in the map.
            tasks.remove(url, task);
            task.setState(M3U8Task.SUCCESS);
            if (M3U8DownloaderConfig.isDebugMode()) {
                Log.d(TAG, "success " + url + " " + task.getFormatTotalSize());
            }
            listener.onDownloadSuccess(task);
        } catch (Exception e) {
            // Segments already saved stay on disk, so a later download() resumes from them.
            tasks.remove(url, task);
            task.setState(M3U8Task.ERROR);
            if (M3U8DownloaderConfig.isDebugMode()) {
                Log.d(TAG, "error " + url, e);
            }
            listener.onDownloadError(task, e);
        }
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 15 s to connect and 30 s for each read.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        // The request is sent here. Any code other than 200 becomes an IOException such as "HTTP
        // 404 <url>", and that message reaches onDownloadError.
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " " + url);
        }
        return conn;
    }

    private static List<String> readLines(URL url) throws IOException {
        HttpURLConnection conn = open(url);
        List<String> lines = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
        } finally {
            conn.disconnect();
        }
        return lines;
    }

    // 先写临时文件再改名，半截的文件不会被当成已下载
    private static void save(InputStream in, File file) throws IOException {
        // The temporary file sits beside the target, for example 0.ts.tmp. A leftover one from an
        // interrupted run is overwritten by FileOutputStream.
        File tmp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            out.close();
            // save owns both streams and closes the input too, including the in-memory playlist
            // stream.
            in.close();
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("rename failed: " + file);
        }
    }

    // 本地服务：按路径返回保存目录下的文件
    private static class LocalServer extends NanoHTTPD {
        LocalServer() {
            super(PORT);
        }

        @Override
        public Response serve(IHTTPSession session) {
            // A request for /h/0.ts maps to saveDir/h/0.ts.
            File file = new File(M3U8DownloaderConfig.getSaveDir(), session.getUri());
            try {
                // The content type comes from the file name's extension, for example .m3u8 or .ts.
                // NanoHTTPD sends file.length() bytes from the stream.
                return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()),
                        new FileInputStream(file), file.length());
            } catch (FileNotFoundException e) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
            }
        }
    }
}
