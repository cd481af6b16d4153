/*
 * Stand-in for ijkplayer's decoder (ijkplayer-java, tv.danmaku.ijk.media.player), which is native
 * and not served by any registry. Same names and signatures as the real library, only the members
 * that IjkplayerKernel uses. It decodes and draws nothing: it reads the source for real (an HLS
 * playlist and its segments) and keeps the playback clock.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_SWS = 3;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private static final String CACHE_PROTOCOL = "ijkio:cache:ffio:";
    private static final int TIMEOUT_MS = 15000;
    private static final int MAX_PLAYLIST_BYTES = 4 * 1024 * 1024;

    private static final int STATE_IDLE = 0;
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_PREPARING = 2;
    private static final int STATE_PREPARED = 3;
    private static final int STATE_STARTED = 4;
    private static final int STATE_PAUSED = 5;
    private static final int STATE_COMPLETED = 6;
    private static final int STATE_ERROR = 7;
    private static final int STATE_END = 8;

    // events go to the main looper, like the real player's event handler
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Options are only stored, and the stub reads just two of them: cache_file_path in the format
     * group and start-on-prepared in the player group. Any other option, such as a codec or
     * frame-drop setting, changes nothing here, unlike ijkplayer, which passes its options to the
     * native player.
     */
    private final Map<Integer, Map<String, String>> mOptions = new HashMap<>();
    private String mDataSource;
    private Map<String, String> mHeaders = Collections.emptyMap();
    private SurfaceHolder mSurfaceHolder;
    private int mState = STATE_IDLE;
    private boolean mLooping;
    private float mSpeed = 1.0f;
    private long mDuration;
    // playback clock: the position at mBaseTime (uptime ms), advancing by mSpeed while started
    private long mBasePosition;
    private long mBaseTime;
    private long mPendingSeek = -1;
    // start()/pause() while preparing; null keeps the start-on-prepared option
    private Boolean mStartOnPrepared;
    private boolean mRenderingReported;
    private volatile long mTcpSpeed;
    private SourceReader mReader;

    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;

    private final Runnable mEndCheck = new Runnable() {
        @Override
        public void run() {
            onEndCheck();
        }
    };

    public IjkMediaPlayer() {
    }

    public synchronized void setOption(int category, String name, String value) {
        if (name == null) {
            return;
        }
        Map<String, String> group = mOptions.get(category);
        if (group == null) {
            group = new HashMap<>();
            mOptions.put(category, group);
        }
        if (value == null) {
            group.remove(name);
        } else {
            group.put(name, value);
        }
    }

    public void setOption(int category, String name, long value) {
        setOption(category, name, String.valueOf(value));
    }

    private String getOption(int category, String name) {
        Map<String, String> group = mOptions.get(category);
        return group == null ? null : group.get(name);
    }

    public synchronized void setDataSource(String path, Map<String, String> headers)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        if (mState != STATE_IDLE) {
            throw new IllegalStateException("setDataSource in state " + mState);
        }
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("empty data source");
        }
        mDataSource = path;
        mHeaders = headers == null ? Collections.<String, String>emptyMap() : new LinkedHashMap<>(headers);
        mState = STATE_INITIALIZED;
    }

    @Override
    public synchronized void setDisplay(SurfaceHolder sh) {
        // nothing is drawn; the holder is only kept
        mSurfaceHolder = sh;
    }

    @Override
    public synchronized void prepareAsync() throws IllegalStateException {
        if (mState != STATE_INITIALIZED) {
            throw new IllegalStateException("prepareAsync in state " + mState);
        }
        String source = mDataSource;
        String cachePath = null;
        // Only an HLS playlist can be played here: whether the source is a local path or a URL,
        // its text must start with #EXTM3U, or preparing fails with MEDIA_ERROR_MALFORMED.
        // ijkplayer, by contrast, opens any format its ffmpeg build supports, such as an mp4 file.
        if (source.startsWith(CACHE_PROTOCOL)) {
            source = source.substring(CACHE_PROTOCOL.length());
            cachePath = getOption(OPT_CATEGORY_FORMAT, "cache_file_path");
        }
        mState = STATE_PREPARING;
        mRenderingReported = false;
        mReader = new SourceReader(source, mHeaders, cachePath);
        mReader.start();
    }

    @Override
    public synchronized void start() throws IllegalStateException {
        switch (mState) {
            case STATE_PREPARING:
                mStartOnPrepared = Boolean.TRUE;
                return;
            case STATE_COMPLETED:
                // starts over, as ijkplayer does after completion
                mBasePosition = 0;
                play();
                return;
            case STATE_PREPARED:
            case STATE_PAUSED:
                play();
                return;
            case STATE_STARTED:
                return;
            default:
                throw new IllegalStateException("start in state " + mState);
        }
    }

    @Override
    public synchronized void pause() throws IllegalStateException {
        switch (mState) {
            case STATE_PREPARING:
                mStartOnPrepared = Boolean.FALSE;
                return;
            case STATE_STARTED:
                mBasePosition = position();
                mState = STATE_PAUSED;
                mHandler.removeCallbacks(mEndCheck);
                return;
            case STATE_PREPARED:
                mState = STATE_PAUSED;
                return;
            case STATE_PAUSED:
            case STATE_COMPLETED:
                return;
            default:
                throw new IllegalStateException("pause in state " + mState);
        }
    }

    @Override
    public synchronized boolean isPlaying() {
        return mState == STATE_STARTED;
    }

    @Override
    public void seekTo(long msec) throws IllegalStateException {
        synchronized (this) {
            switch (mState) {
                case STATE_PREPARING:
                    mPendingSeek = Math.max(0, msec);
                    return;
                case STATE_PREPARED:
                case STATE_STARTED:
                case STATE_PAUSED:
                case STATE_COMPLETED:
                    mBasePosition = Math.max(0, Math.min(msec, mDuration));
                    mBaseTime = SystemClock.uptimeMillis();
                    if (mState == STATE_COMPLETED) {
                        mState = STATE_PAUSED;
                    }
                    scheduleEnd();
                    break;
                default:
                    throw new IllegalStateException("seekTo in state " + mState);
            }
        }
        postSeekComplete();
    }

    @Override
    public synchronized long getCurrentPosition() {
        return position();
    }

    @Override
    public synchronized long getDuration() {
        return mDuration;
    }

    public synchronized void setSpeed(float speed) {
        if (speed <= 0) {
            return;
        }
        if (mState == STATE_STARTED) {
            mBasePosition = position();
            mBaseTime = SystemClock.uptimeMillis();
        }
        mSpeed = speed;
        scheduleEnd();
    }

    /**
     * The argument is ignored, as in ijkplayer.
     */
    public synchronized float getSpeed(float speed) {
        return mSpeed;
    }

    /**
     * Bytes per second of the last reading of the source.
     */
    public long getTcpSpeed() {
        return mTcpSpeed;
    }

    @Override
    public synchronized void setLooping(boolean looping) {
        mLooping = looping;
    }

    @Override
    public synchronized void release() {
        mState = STATE_END;
        if (mReader != null) {
            mReader.cancel();
            mReader = null;
        }
        mHandler.removeCallbacksAndMessages(null);
        mSurfaceHolder = null;
        mOnPreparedListener = null;
        mOnCompletionListener = null;
        mOnBufferingUpdateListener = null;
        mOnSeekCompleteListener = null;
        mOnVideoSizeChangedListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
    }

    @Override
    public synchronized void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public synchronized void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public synchronized void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    @Override
    public synchronized void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    /**
     * Kept, never called: the stand-in decodes no frames, so it learns no video size.
     */
    @Override
    public synchronized void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    @Override
    public synchronized void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public synchronized void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    /* ---------- playback clock (called with the lock held) ---------- */

    private long position() {
        if (mState != STATE_STARTED) {
            return mBasePosition;
        }
        // The position comes from the uptime clock alone, not from the data read. It keeps running
        // while segments are still downloading and never waits for them. ijkplayer instead holds
        // its position when its buffer runs dry and reports MEDIA_INFO_BUFFERING_START and
        // MEDIA_INFO_BUFFERING_END, which this stub never sends.
        long pos = mBasePosition + (long) ((SystemClock.uptimeMillis() - mBaseTime) * mSpeed);
        return Math.min(pos, mDuration);
    }

    private void play() {
        mBaseTime = SystemClock.uptimeMillis();
        mState = STATE_STARTED;
        scheduleEnd();
        // MEDIA_INFO_VIDEO_RENDERING_START is posted on the first play() after prepareAsync, even
        // with no surface set, since no frame is decoded. ijkplayer sends it only once a first
        // video frame has been rendered.
        if (!mRenderingReported) {
            mRenderingReported = true;
            postInfo(MEDIA_INFO_VIDEO_RENDERING_START, 0);
        }
    }

    private void scheduleEnd() {
        mHandler.removeCallbacks(mEndCheck);
        if (mState == STATE_STARTED) {
            long remaining = mDuration - position();
            long delay = (long) Math.ceil(remaining / (double) mSpeed);
            mHandler.postDelayed(mEndCheck, Math.max(0, delay));
        }
    }

    private void onEndCheck() {
        OnCompletionListener listener;
        synchronized (this) {
            if (mState != STATE_STARTED) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            long pos = mBasePosition + (long) ((now - mBaseTime) * mSpeed);
            if (pos < mDuration) {
                scheduleEnd();
                return;
            }
            if (mLooping) {
                mBasePosition = (pos - mDuration) % mDuration;
                mBaseTime = now;
                scheduleEnd();
                return;
            }
            mBasePosition = mDuration;
            mState = STATE_COMPLETED;
            listener = mOnCompletionListener;
        }
        if (listener != null) {
            listener.onCompletion(this);
        }
    }

    /* ---------- events, on the main looper ---------- */

    private void postInfo(final int what, final int extra) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                OnInfoListener listener;
                synchronized (IjkMediaPlayer.this) {
                    if (mState == STATE_END) {
                        return;
                    }
                    listener = mOnInfoListener;
                }
                if (listener != null) {
                    listener.onInfo(IjkMediaPlayer.this, what, extra);
                }
            }
        });
    }

    private void postSeekComplete() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                OnSeekCompleteListener listener;
                synchronized (IjkMediaPlayer.this) {
                    if (mState == STATE_END) {
                        return;
                    }
                    listener = mOnSeekCompleteListener;
                }
                if (listener != null) {
                    listener.onSeekComplete(IjkMediaPlayer.this);
                }
            }
        });
    }

    private void deliverPrepared(SourceReader reader, long duration) {
        OnPreparedListener listener;
        boolean seeked = false;
        synchronized (this) {
            if (mReader != reader || mState != STATE_PREPARING) {
                return;
            }
            mDuration = duration;
            mState = STATE_PREPARED;
            mBasePosition = 0;
            if (mPendingSeek >= 0) {
                mBasePosition = Math.min(mPendingSeek, mDuration);
                mPendingSeek = -1;
                seeked = true;
            }
            boolean autoStart = mStartOnPrepared != null ? mStartOnPrepared : !"0".equals(getOption(OPT_CATEGORY_PLAYER, "start-on-prepared"));
            if (autoStart) {
                play();
            }
            listener = mOnPreparedListener;
        }
        if (listener != null) {
            listener.onPrepared(this);
        }
        if (seeked) {
            postSeekComplete();
        }
    }

    private void deliverBufferingUpdate(SourceReader reader, int percent) {
        OnBufferingUpdateListener listener;
        synchronized (this) {
            if (mReader != reader || mState == STATE_END) {
                return;
            }
            listener = mOnBufferingUpdateListener;
        }
        if (listener != null) {
            listener.onBufferingUpdate(this, percent);
        }
    }

    private void deliverError(SourceReader reader, int what, int extra) {
        OnErrorListener errorListener;
        OnCompletionListener completionListener;
        synchronized (this) {
            if (mReader != reader || mState == STATE_END || mState == STATE_ERROR) {
                return;
            }
            mBasePosition = position();
            mState = STATE_ERROR;
            mHandler.removeCallbacks(mEndCheck);
            errorListener = mOnErrorListener;
            completionListener = mOnCompletionListener;
        }
        // as in ijkplayer: an error that no listener handles ends in completion
        boolean handled = errorListener != null && errorListener.onError(this, what, extra);
        if (!handled && completionListener != null) {
            completionListener.onCompletion(this);
        }
    }

    /* ---------- reading the source, on its own thread ---------- */

    /**
     * A source that can't be used; extra is one of the MEDIA_ERROR_* codes.
     */
    private static final class SourceException extends IOException {
        private static final long serialVersionUID = 1L;
        final int extra;

        SourceException(int extra, String message) {
            super(message);
            this.extra = extra;
        }
    }

    private static final class Segment {
        final URL url;
        final double seconds;

        Segment(URL url, double seconds) {
            this.url = url;
            this.seconds = seconds;
        }
    }

    private static final class Playlist {
        final List<Segment> segments = new ArrayList<>();
        URL variant;
        double seconds;
    }

    private final class SourceReader extends Thread {
        private final String mSource;
        private final Map<String, String> mRequestHeaders;
        private final String mCachePath;
        private volatile boolean mCancelled;

        SourceReader(String source, Map<String, String> headers, String cachePath) {
            super("IjkMediaPlayer-source");
            setDaemon(true);
            mSource = source;
            mRequestHeaders = headers;
            mCachePath = cachePath;
        }

        void cancel() {
            mCancelled = true;
            interrupt();
        }

        @Override
        public void run() {
            OutputStream cache = openCache();
            try {
                URL url = toUrl(mSource);
                Playlist playlist = readPlaylist(url, cache);
                if (playlist.segments.isEmpty() && playlist.variant != null) {
                    // a master playlist: play its first variant
                    playlist = readPlaylist(playlist.variant, cache);
                }
                // The playlist is read once and treated as complete whether or not it ends with
                // #EXT-X-ENDLIST. A live playlist therefore plays as the fixed list of segments it
                // held at first, while ijkplayer reloads a live playlist to pick up new segments.
                if (playlist.segments.isEmpty() || playlist.seconds <= 0) {
                    throw new SourceException(MEDIA_ERROR_MALFORMED, "no media segments");
                }
                final long duration = Math.round(playlist.seconds * 1000);
                double readSeconds = 0;
                int count = playlist.segments.size();
                // Every segment is downloaded in order at full speed from the start, whatever the
                // play position and even after a seek. ijkplayer reads only a bounded buffer ahead
                // of playback and, after a seek, reads from the seek target.
                for (int i = 0; i < count && !mCancelled; i++) {
                    Segment segment = playlist.segments.get(i);
                    fetch(segment.url, cache, null);
                    readSeconds += segment.seconds;
                    final int percent = i == count - 1 ? 100 : (int) (readSeconds * 100 / playlist.seconds);
                    if (i == 0) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                deliverPrepared(SourceReader.this, duration);
                            }
                        });
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            deliverBufferingUpdate(SourceReader.this, percent);
                        }
                    });
                }
            } catch (SourceException e) {
                postError(e.extra);
            } catch (IOException | RuntimeException e) {
                postError(MEDIA_ERROR_IO);
            } finally {
                if (cache != null) {
                    try {
                        cache.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        private void post(Runnable r) {
            if (!mCancelled) {
                mHandler.post(r);
            }
        }

        private void postError(final int extra) {
            post(new Runnable() {
                @Override
                public void run() {
                    deliverError(SourceReader.this, MEDIA_ERROR_UNKNOWN, extra);
                }
            });
        }

        private OutputStream openCache() {
            if (mCachePath == null || mCachePath.isEmpty()) {
                return null;
            }
            try {
                File file = new File(mCachePath);
                File dir = file.getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                return new FileOutputStream(file);
            } catch (IOException e) {
                // plays without the cache
                return null;
            }
        }

        private URL toUrl(String source) throws SourceException {
            try {
                if (source.startsWith("/") || !source.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*")) {
                    return new File(source).toURI().toURL();
                }
                return new URL(source);
            } catch (MalformedURLException e) {
                throw new SourceException(MEDIA_ERROR_IO, "unsupported source " + source);
            }
        }

        private Playlist readPlaylist(URL url, OutputStream cache) throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            URL base = fetch(url, cache, body);
            String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
            if (text.startsWith("\uFEFF")) {
                text = text.substring(1);
            }
            if (!text.trim().startsWith("#EXTM3U")) {
                throw new SourceException(MEDIA_ERROR_MALFORMED, "not a playlist: " + url);
            }
            Playlist playlist = new Playlist();
            double pending = -1;
            boolean streamInf = false;
            for (String raw : text.split("\r\n|\r|\n")) {
                String line = raw.trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (line.startsWith("#EXTINF:")) {
                    pending = parseSeconds(line.substring("#EXTINF:".length()));
                } else if (line.startsWith("#EXT-X-STREAM-INF")) {
                    streamInf = true;
                } else if (!line.startsWith("#")) {
                    URL uri;
                    try {
                        uri = new URL(base, line);
                    } catch (MalformedURLException e) {
                        throw new SourceException(MEDIA_ERROR_MALFORMED, "bad uri " + line);
                    }
                    if (streamInf) {
                        if (playlist.variant == null) {
                            playlist.variant = uri;
                        }
                        streamInf = false;
                    } else if (pending >= 0) {
                        playlist.segments.add(new Segment(uri, pending));
                        playlist.seconds += pending;
                        pending = -1;
                    }
                }
            }
            return playlist;
        }

        private double parseSeconds(String value) throws SourceException {
            int end = value.indexOf(',');
            String number = (end >= 0 ? value.substring(0, end) : value).trim();
            int space = number.indexOf(' ');
            if (space >= 0) {
                number = number.substring(0, space);
            }
            try {
                double seconds = Double.parseDouble(number);
                if (seconds < 0 || Double.isNaN(seconds) || Double.isInfinite(seconds)) {
                    throw new NumberFormatException(number);
                }
                return seconds;
            } catch (NumberFormatException e) {
                throw new SourceException(MEDIA_ERROR_MALFORMED, "bad #EXTINF " + value);
            }
        }

        /**
         * Reads url to its end, into body when given, and into the cache; measures the tcp
         * speed. Answers the url that was read (after redirects).
         */
        private URL fetch(URL url, OutputStream cache, ByteArrayOutputStream body) throws IOException {
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            HttpURLConnection http = connection instanceof HttpURLConnection ? (HttpURLConnection) connection : null;
            InputStream in = null;
            try {
                if (http != null) {
                    for (Map.Entry<String, String> header : mRequestHeaders.entrySet()) {
                        if (header.getKey() != null && header.getValue() != null) {
                            http.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    int code = http.getResponseCode();
                    if (code < 200 || code >= 300) {
                        throw new SourceException(MEDIA_ERROR_IO, "HTTP " + code + " " + url);
                    }
                }
                in = connection.getInputStream();
                byte[] buffer = new byte[16 * 1024];
                long started = System.nanoTime();
                long bytes = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (mCancelled) {
                        break;
                    }
                    bytes += n;
                    if (body != null) {
                        if (body.size() + n > MAX_PLAYLIST_BYTES) {
                            throw new SourceException(MEDIA_ERROR_MALFORMED, "not a playlist: " + url);
                        }
                        body.write(buffer, 0, n);
                    }
                    if (cache != null) {
                        cache.write(buffer, 0, n);
                    }
                    updateSpeed(bytes, started);
                }
                updateSpeed(bytes, started);
                return connection.getURL();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                if (http != null) {
                    http.disconnect();
                }
            }
        }

        private void updateSpeed(long bytes, long startedNanos) {
            // at least 1 ms, so a local read gives a large but finite speed
            long elapsed = Math.max(System.nanoTime() - startedNanos, 1000000L);
            if (bytes > 0) {
                mTcpSpeed = bytes * 1000000000L / elapsed;
            }
        }
    }
}
