/*
 * Plays one stream in a SurfaceView through an ijkplayer IjkMediaPlayer and reports to an
 * IjkKernelListener on the main thread. startVideo releases any earlier player, resets the
 * per-stream state, applies config options, the cache and the headers, then prepares
 * asynchronously. A single PlayerEvents object receives every player's callbacks and drops those
 * whose player is no longer mediaPlayer; a generation counter does the same for posted setup
 * errors. While playing, progressTick reports the position every 500 ms. onMeasure sizes the
 * surface from the reported video size and the scaling mode, and after a release the position and
 * duration queries answer the last values seen.
 */
package com.britezo.ijkplayer.kernel;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 播放器内核: a SurfaceView that owns one ijkplayer IjkMediaPlayer and reports its events to an
 * IjkKernelListener on the main thread.
 */
public class IjkplayerKernel extends SurfaceView {

    /**
     * Prefixing the url with this makes ijkplayer read through its cache files; startVideo skips
     * urls that already carry it, so the prefix is never doubled.
     */
    private static final String CACHE_PROTOCOL = "ijkio:cache:ffio:";
    /**
     * Delay in ms between progress reports, both for the first tick after a start and for each
     * tick after that.
     */
    private static final int PROGRESS_INTERVAL = 500;
    // ijkplayer's aspect modes
    private static final int SCALE_FIT_PARENT = 0;
    /**
     * scalingMode accepts only 0 to 5 and turns any other value into SCALE_FIT_PARENT.
     */
    private static final int SCALE_FILL_PARENT = 1;
    private static final int SCALE_WRAP_CONTENT = 2;
    private static final int SCALE_MATCH_PARENT = 3;
    private static final int SCALE_16_9 = 4;
    private static final int SCALE_4_3 = 5;
    // onError type: reported by the player, or the player could not be set up
    private static final int ERROR_TYPE_PLAYER = 0;
    private static final int ERROR_TYPE_SETUP = 1;

    /**
     * Progress ticks, setup errors and PixelCopy answers all run through this handler, so the
     * listener is called only on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One instance serves every player this view creates; its callbacks tell the current player
     * apart by identity.
     */
    private final PlayerEvents playerEvents = new PlayerEvents();
    /**
     * Null before the first start, after stopPlayback and after a failed setup; each control
     * method checks it first and then does nothing.
     */
    private IjkMediaPlayer mediaPlayer;
    private IjkKernelListener listener;
    private KernelConfig kernelConfig;
    // set while the surface exists
    private SurfaceHolder surfaceHolder;
    // bumped by every stop, so events posted for an older player are dropped
    private int generation;
    /**
     * seekTo only records a position until this is set in onPrepared.
     */
    private boolean prepared;
    private boolean completed;
    // where playback starts, applied on prepared
    private int startPosition;
    private int bufferPercent;
    /**
     * Reset to 1 by startVideo; getSpeed falls back to it when the player reports no positive
     * speed.
     */
    private float speed = 1.0f;
    // what the queries answer once the player is released
    private int lastPosition;
    private int lastDuration;
    /**
     * Video size and sample aspect ratio from onVideoSizeChanged, read by onMeasure; zero means no
     * size is known yet.
     */
    private int videoWidth;
    private int videoHeight;
    private int videoSarNum;
    private int videoSarDen;

    public IjkplayerKernel(Context context) {
        super(context);
        init();
    }

    public IjkplayerKernel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IjkplayerKernel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        getHolder().addCallback(surfaceCallback);
    }

    public void setCustomListener(IjkKernelListener listener) {
        this.listener = listener;
    }

    /**
     * The config carries the scaling mode, so the view must be measured again.
     */
    public void setKernelConfig(KernelConfig config) {
        this.kernelConfig = config;
        requestLayout();
    }

    /**
     * New player for url; playback starts at position ms, or at the config's process when 0.
     */
    public void startVideo(String url, int position) {
        // Releasing first bumps the generation, so a setup error still posted for the earlier
        // stream is dropped.
        stopPlayback();
        KernelConfig config = kernelConfig != null ? kernelConfig : new KernelConfig();
        prepared = false;
        completed = false;
        bufferPercent = 0;
        speed = 1.0f;
        lastPosition = 0;
        lastDuration = 0;
        videoWidth = 0;
        videoHeight = 0;
        videoSarNum = 0;
        videoSarDen = 0;
        // A caller position wins when positive; otherwise the config's process is used, clamped at
        // 0. Example: position 0 with process 3000 gives 3000, and process -1 gives 0, meaning no
        // seek.
        startPosition = position > 0 ? position : Math.max(0, config.getProcess());
        // No player is made; the error reaches the listener later on the main thread, never inside
        // this call.
        if (TextUtils.isEmpty(url)) {
            postSetupError(IMediaPlayer.MEDIA_ERROR_IO);
            return;
        }

        IjkMediaPlayer player = new IjkMediaPlayer();
        mediaPlayer = player;
        applyOptions(player, config.getOptions());
        // With autoplay off, playback waits after prepare until start() is called.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", config.isAutoPlay() ? 1 : 0);
        player.setLooping(config.isLoop());
        String source = url;
        // Caching needs a path; the cache and map files are named from UZUtility.toMd5(url), so
        // the same url maps onto the same files again.
        if (config.isLocalCache() && !TextUtils.isEmpty(config.getLocalCachePath()) && !url.startsWith(CACHE_PROTOCOL)) {
            File dir = new File(config.getLocalCachePath());
            dir.mkdirs();
            String name = UZUtility.toMd5(url);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "cache_file_path", new File(dir, name + ".cache").getPath());
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "cache_map_path", new File(dir, name + ".map").getPath());
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "parse_cache_map", 1);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "auto_save_map", 1);
            source = CACHE_PROTOCOL + url;
        }
        // Every listener is the same PlayerEvents, which filters by the player passed in.
        player.setOnPreparedListener(playerEvents);
        player.setOnCompletionListener(playerEvents);
        player.setOnErrorListener(playerEvents);
        player.setOnInfoListener(playerEvents);
        player.setOnSeekCompleteListener(playerEvents);
        player.setOnBufferingUpdateListener(playerEvents);
        player.setOnVideoSizeChangedListener(playerEvents);
        try {
            player.setDataSource(source, toHeaders(config.getHeaders()));
            // Without a surface yet, surfaceCreated attaches the display later.
            if (surfaceHolder != null) {
                player.setDisplay(surfaceHolder);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            postSetupError(IMediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * Releases the player. The queries keep answering the last position and duration.
     */
    public void stopPlayback() {
        // Invalidates any setup error already posted for the current stream.
        generation++;
        stopProgress();
        if (mediaPlayer != null) {
            // Read while the player still exists; afterwards getCurrentPosition and getDuration
            // answer these values.
            lastPosition = getCurrentPosition();
            lastDuration = getDuration();
            releasePlayer();
        }
        prepared = false;
    }

    /**
     * A player not ready to start throws IllegalStateException, and then completed and the
     * progress ticks stay as they were.
     */
    public void start() {
        IjkMediaPlayer player = mediaPlayer;
        if (player == null) {
            return;
        }
        try {
            player.start();
        } catch (IllegalStateException e) {
            return;
        }
        // Completion is over once playback restarts, and ticking resumes.
        completed = false;
        startProgress();
    }

    public void pause() {
        IjkMediaPlayer player = mediaPlayer;
        if (player == null) {
            return;
        }
        try {
            player.pause();
        } catch (IllegalStateException e) {
            return;
        }
        // Only after a successful pause do the progress reports stop.
        stopProgress();
    }

    public void seekTo(int ms) {
        IjkMediaPlayer player = mediaPlayer;
        if (player == null) {
            return;
        }
        // Negative targets clamp to 0.
        ms = Math.max(0, ms);
        // Before prepare the target becomes startPosition, which onPrepared seeks to; a 0 there
        // means no seek.
        if (!prepared) {
            // applied on prepared
            startPosition = ms;
            return;
        }
        try {
            player.seekTo(ms);
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Zero or negative speeds are ignored; a valid one is remembered even without a player.
     */
    public void setSpeed(float speed) {
        if (speed <= 0) {
            return;
        }
        this.speed = speed;
        if (mediaPlayer != null) {
            mediaPlayer.setSpeed(speed);
        }
    }

    public float getSpeed() {
        if (mediaPlayer != null) {
            // Passes 0 as the default value, so a player that reports no positive speed falls back
            // to the stored field.
            float current = mediaPlayer.getSpeed(0f);
            if (current > 0) {
                return current;
            }
        }
        return speed;
    }

    /**
     * In ms; 0 until prepared.
     */
    public int getDuration() {
        IjkMediaPlayer player = mediaPlayer;
        if (player == null) {
            return lastDuration;
        }
        try {
            // Falls back to lastDuration when the player refuses the query in its current state.
            return (int) player.getDuration();
        } catch (IllegalStateException e) {
            return lastDuration;
        }
    }

    public int getCurrentPosition() {
        IjkMediaPlayer player = mediaPlayer;
        if (player == null) {
            return lastPosition;
        }
        try {
            return (int) player.getCurrentPosition();
        } catch (IllegalStateException e) {
            return lastPosition;
        }
    }

    /**
     * The buffered part in ms: buffering percent of the duration.
     */
    public int getBufferPosition() {
        // Computed in long to avoid int overflow: 100 percent of a 30,000,000 ms duration gives
        // 3,000,000,000 in int math, but 30,000,000 here.
        return (int) ((long) bufferPercent * getDuration() / 100);
    }

    public boolean isPlaying() {
        IjkMediaPlayer player = mediaPlayer;
        if (player == null) {
            return false;
        }
        try {
            return player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * True from completion until playback starts again.
     */
    public boolean isCompleted() {
        return completed;
    }

    /**
     * The player's download speed, bytes per second.
     */
    public long getTcpSpeed() {
        IjkMediaPlayer player = mediaPlayer;
        // Zero when there is no player.
        return player == null ? 0 : player.getTcpSpeed();
    }

    /**
     * Copies the surface into a bitmap of the view's size; the listener gets null when that fails.
     */
    public void takeSnapshot(final IjkSnapshotListener snapshotListener) {
        if (snapshotListener == null) {
            return;
        }
        // Makes sure the listener is answered once, whichever of the copy callback or the
        // exception path gets there.
        final AtomicBoolean answered = new AtomicBoolean(false);
        int width = getWidth();
        int height = getHeight();
        // PixelCopy from a SurfaceView needs API 24 (N), and a view with no size has nothing to
        // copy, so null is answered at once.
        if (width <= 0 || height <= 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            snapshotListener.getBitmap(null);
            return;
        }
        try {
            // A new bitmap for each call; on success the listener receives it, on failure it gets
            // null.
            final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            PixelCopy.request(this, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int copyResult) {
                    if (answered.compareAndSet(false, true)) {
                        snapshotListener.getBitmap(copyResult == PixelCopy.SUCCESS ? bitmap : null);
                    }
                }
            }, mainHandler);
        } catch (RuntimeException e) {
            // e.g. no valid surface yet
            if (answered.compareAndSet(false, true)) {
                snapshotListener.getBitmap(null);
            }
        }
    }

    /* ---------- internals ---------- */

    private void releasePlayer() {
        // The field is cleared before release so callbacks arriving from this player fail the
        // identity check in PlayerEvents.
        IjkMediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        if (player != null) {
            try {
                player.release();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void postSetupError(final int extra) {
        // Captured now and compared when the task runs. Example: startVideo("") followed at once
        // by startVideo(url) moves the generation, so the error for the empty url is dropped.
        final int expected = generation;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (expected == generation && listener != null) {
                    // what is always MEDIA_ERROR_UNKNOWN here; the specific code travels in extra.
                    listener.onError(IMediaPlayer.MEDIA_ERROR_UNKNOWN, extra, ERROR_TYPE_SETUP);
                }
            }
        });
    }

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            IjkMediaPlayer player = mediaPlayer;
            // The chain ends when nothing plays; start() or onPrepared begins a new one.
            if (player == null || !isPlaying()) {
                // start() or the next prepare starts it again
                return;
            }
            if (listener != null) {
                // The listener may stop or restart playback, so the player and its state are
                // checked again before rescheduling.
                listener.onVideoProcess(getCurrentPosition(), getDuration());
            }
            if (mediaPlayer == player && isPlaying()) {
                mainHandler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    /**
     * Removing first keeps at most one tick pending, however often start is called.
     */
    private void startProgress() {
        mainHandler.removeCallbacks(progressTick);
        mainHandler.postDelayed(progressTick, PROGRESS_INTERVAL);
    }

    private void stopProgress() {
        mainHandler.removeCallbacks(progressTick);
    }

    /**
     * options JSON: {"format": {name: value}, "codec": {...}, "sws": {...}, "player": {...}}.
     * Whole numbers and booleans go as long, the rest as String.
     */
    private static void applyOptions(IjkMediaPlayer player, JSONObject options) {
        if (options == null) {
            return;
        }
        // Keys other than these four are ignored, and so is a group that is not a map.
        applyCategory(player, IjkMediaPlayer.OPT_CATEGORY_FORMAT, options.get("format"));
        applyCategory(player, IjkMediaPlayer.OPT_CATEGORY_CODEC, options.get("codec"));
        applyCategory(player, IjkMediaPlayer.OPT_CATEGORY_SWS, options.get("sws"));
        applyCategory(player, IjkMediaPlayer.OPT_CATEGORY_PLAYER, options.get("player"));
    }

    private static void applyCategory(IjkMediaPlayer player, int category, Object group) {
        if (!(group instanceof Map)) {
            return;
        }
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) group).entrySet()) {
            Object value = entry.getValue();
            // Entries with a null key or value are skipped.
            if (entry.getKey() == null || value == null) {
                continue;
            }
            String name = entry.getKey().toString();
            // Example: {"framedrop": true} gives 1L, 5.0 gives 5L, and 0.5 goes as the string
            // "0.5".
            if (value instanceof Boolean) {
                player.setOption(category, name, (Boolean) value ? 1L : 0L);
            } else if (value instanceof Number && isWhole((Number) value)) {
                player.setOption(category, name, ((Number) value).longValue());
            } else {
                player.setOption(category, name, value.toString());
            }
        }
    }

    private static boolean isWhole(Number number) {
        if (number instanceof BigDecimal) {
            BigDecimal decimal = (BigDecimal) number;
            // fastjson parses decimals as BigDecimal, so "5.00" counts as whole after stripping
            // zeros; a zero of any scale is whole too.
            return decimal.signum() == 0 || decimal.stripTrailingZeros().scale() <= 0;
        }
        if (number instanceof Double || number instanceof Float) {
            double d = number.doubleValue();
            // NaN fails the comparison and infinity is excluded, so both go as strings.
            return !Double.isInfinite(d) && d == Math.rint(d);
        }
        // Any other Number type is not whole here and goes as a string.
        return number instanceof Long || number instanceof Integer || number instanceof Short
                || number instanceof Byte || number instanceof BigInteger;
    }

    private static Map<String, String> toHeaders(JSONObject headers) {
        // Keeps the headers in their JSON order; values become strings and null keys or values are
        // left out.
        Map<String, String> map = new LinkedHashMap<>();
        if (headers != null) {
            for (Map.Entry<String, Object> entry : headers.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    map.put(entry.getKey(), entry.getValue().toString());
                }
            }
        }
        return map;
    }

    private int scalingMode() {
        int mode = kernelConfig != null ? kernelConfig.getScalingMode() : SCALE_FIT_PARENT;
        return mode >= SCALE_FIT_PARENT && mode <= SCALE_4_3 ? mode : SCALE_FIT_PARENT;
    }

    /**
     * Sizes the surface against the video size by the scaling mode; without a video size it
     * takes what the parent gives.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int videoW = videoWidth;
        int videoH = videoHeight;
        // The sample aspect ratio stretches the width. Example: 720x576 with sar 16:11 measures as
        // 1047x576.
        if (videoSarNum > 0 && videoSarDen > 0) {
            videoW = (int) ((long) videoW * videoSarNum / videoSarDen);
        }
        // Without a video size these defaults are the result.
        int width = getDefaultSize(videoW, widthMeasureSpec);
        int height = getDefaultSize(videoH, heightMeasureSpec);
        int mode = scalingMode();
        // SCALE_MATCH_PARENT always keeps the defaults, ignoring the video size.
        if (videoW > 0 && videoH > 0 && mode != SCALE_MATCH_PARENT) {
            int specW = MeasureSpec.getSize(widthMeasureSpec);
            int specH = MeasureSpec.getSize(heightMeasureSpec);
            boolean boundW = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
            boolean boundH = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED;
            float ratio;
            if (mode == SCALE_16_9) {
                ratio = 16f / 9f;
            } else if (mode == SCALE_4_3) {
                ratio = 4f / 3f;
            } else {
                ratio = (float) videoW / videoH;
            }
            // Wrap content uses the natural size only when it fits every bounded side; otherwise
            // it falls through to the fit rules below.
            if (mode == SCALE_WRAP_CONTENT && (!boundW || videoW <= specW) && (!boundH || videoH <= specH)) {
                width = videoW;
                height = videoH;
            } else if (boundW && boundH && specH > 0) {
                // Example: a 640x480 video (ratio 1.333) in a 1000x500 spec is not wider, so fit
                // gives 667x500 and fill gives 1000x750.
                boolean wider = ratio > (float) specW / specH;
                if (mode == SCALE_FILL_PARENT ? !wider : wider) {
                    width = specW;
                    height = Math.round(specW / ratio);
                } else {
                    height = specH;
                    width = Math.round(specH * ratio);
                }
            } else if (boundW) {
                width = specW;
                height = Math.round(specW / ratio);
            } else if (boundH) {
                height = specH;
                width = Math.round(specH * ratio);
            } else {
                // Fully unbounded: the video width and a height from the ratio, which with 16:9 or
                // 4:3 differs from the video height.
                width = videoW;
                height = Math.round(videoW / ratio);
            }
        }
        setMeasuredDimension(width, height);
    }

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Kept so a later startVideo can attach it before prepare.
            surfaceHolder = holder;
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Detached so the player does not keep drawing to a destroyed surface.
            surfaceHolder = null;
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(null);
            }
        }
    };

    /**
     * The player's listeners. ijkplayer calls them on the looper of the thread that made the
     * player (startVideo runs on the main thread); events of a released player are dropped.
     */
    private final class PlayerEvents implements IMediaPlayer.OnPreparedListener, IMediaPlayer.OnCompletionListener,
            IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener, IMediaPlayer.OnSeekCompleteListener,
            IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnVideoSizeChangedListener {

        @Override
        public void onPrepared(IMediaPlayer mp) {
            // Events of a released or replaced player are dropped.
            if (mp != mediaPlayer) {
                return;
            }
            prepared = true;
            // The stored position is applied once and cleared, so a later prepare does not seek
            // again.
            if (startPosition > 0) {
                int position = startPosition;
                startPosition = 0;
                try {
                    mediaPlayer.seekTo(position);
                } catch (IllegalStateException ignored) {
                }
            }
            if (listener != null) {
                listener.onPrepared(getDuration());
            }
            // Ticks begin only when autoplay already started playback and the listener did not
            // stop it.
            if (mp == mediaPlayer && isPlaying()) {
                startProgress();
            }
        }

        @Override
        public void onCompletion(IMediaPlayer mp) {
            if (mp != mediaPlayer) {
                return;
            }
            stopProgress();
            // a last progress report, so a limit between the last tick and the end still counts
            int duration = getDuration();
            if (listener != null) {
                listener.onVideoProcess(duration, duration);
            }
            // The listener may have stopped or replaced playback inside the progress call.
            if (mp != mediaPlayer) {
                // the listener stopped playback
                return;
            }
            completed = true;
            if (listener != null) {
                listener.onCompletion(0);
            }
        }

        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            // Answers true in every branch, whether the event is dropped or forwarded.
            if (mp != mediaPlayer) {
                return true;
            }
            stopProgress();
            if (listener != null) {
                listener.onError(what, extra, ERROR_TYPE_PLAYER);
            }
            return true;
        }

        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            if (mp != mediaPlayer || listener == null) {
                return true;
            }
            switch (what) {
                case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    listener.onRenderingView(what);
                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                    listener.onBufferStart(what);
                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                    listener.onBufferEnd(what);
                    break;
                // Other info codes are not forwarded.
                default:
                    break;
            }
            return true;
        }

        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            if (mp != mediaPlayer) {
                return;
            }
            if (listener != null) {
                listener.onSeekComplete(getCurrentPosition());
            }
        }

        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            if (mp != mediaPlayer) {
                return;
            }
            // Clamped to 0..100, so getBufferPosition never exceeds the duration.
            bufferPercent = Math.max(0, Math.min(100, percent));
        }

        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
            if (mp != mediaPlayer) {
                return;
            }
            // Layout is requested only on a real change, since onMeasure depends on these values.
            if (width != videoWidth || height != videoHeight || sarNum != videoSarNum || sarDen != videoSarDen) {
                videoWidth = width;
                videoHeight = height;
                videoSarNum = sarNum;
                videoSarDen = sarDen;
                requestLayout();
            }
        }
    }
}
