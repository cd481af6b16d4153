package com.britezo.ijkplayer.kernel;

/**
 * Player events from IjkplayerKernel, always on the main thread.
 */
public interface IjkKernelListener {
    /**
     * Ready to play; duration in ms.
     */
    void onPrepared(int duration);

    /**
     * Played to the end (not called while looping).
     */
    void onCompletion(int code);

    /**
     * ijkplayer's error codes (IMediaPlayer.MEDIA_ERROR_*). type 0: reported by the player;
     * type 1: the player could not be set up with the source.
     */
    void onError(int what, int extra, int type);

    /**
     * The first frame is shown (MEDIA_INFO_VIDEO_RENDERING_START).
     */
    void onRenderingView(int code);

    /**
     * MEDIA_INFO_BUFFERING_START.
     */
    void onBufferStart(int code);

    /**
     * MEDIA_INFO_BUFFERING_END.
     */
    void onBufferEnd(int code);

    /**
     * A seek finished; the position in ms.
     */
    void onSeekComplete(int seek);

    /**
     * About every 500 ms while playing, and once more at the end; both in ms.
     */
    void onVideoProcess(int current, int total);
}
