package uni.xf.uniplugin_playmodule.view;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

/**
 * Turns a swipe on the player into seek, brightness or volume. reset() at touch down, then check()
 * for each scroll step; the first check of a gesture picks its kind and it stays for the gesture.
 */
public class VideoGestureUtil {

    private static final int NONE = 0;
    private static final int SEEK = 1;
    private static final int BRIGHTNESS = 2;
    private static final int VOLUME = 3;

    /** 横向滑过整个宽度对应的进度变化（毫秒） */
    private static final int SEEK_SPAN = 100 * 1000;

    private Window mWindow;
    private AudioManager mAudioManager;
    private int mMaxVolume;
    private VideoGestureListener mListener;

    private int mMode = NONE;
    private int mViewWidth;
    // Values at touch down; each step is measured from the down point, not from the last step.
    private int mDownProgress;
    private float mDownBrightness;
    private int mDownVolume;

    public VideoGestureUtil(Context context) {
        mWindow = ((Activity) context).getWindow();
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void setVideoGestureListener(VideoGestureListener listener) {
        mListener = listener;
    }

    /**
     * 手指按下时调用
     *
     * @param viewWidth  播放器宽度
     * @param progressMs 按下时的播放进度（毫秒）
     */
    public void reset(int viewWidth, int progressMs) {
        mMode = NONE;
        mViewWidth = viewWidth;
        mDownProgress = progressMs;
        mDownVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mDownBrightness = mWindow.getAttributes().screenBrightness;
        if (mDownBrightness < 0) {
            // The window follows the system setting (0..255) until a gesture overrides it.
            mDownBrightness = Settings.System.getInt(mWindow.getContext().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, 127) / 255f;
        }
    }

    /**
     * @param height brightness and volume change by their full range over this many pixels
     */
    public void check(int height, MotionEvent down, MotionEvent move, float distanceX, float distanceY) {
        float dx = move.getX() - down.getX();
        float dy = down.getY() - move.getY(); // 向上为正
        if (mMode == NONE) {
            if (Math.abs(dx) > Math.abs(dy)) {
                mMode = SEEK;
            } else if (down.getX() < mViewWidth / 2f) {
                mMode = BRIGHTNESS;
            } else {
                mMode = VOLUME;
            }
        }
        // The overlay passed in as height is 0 until it has been shown once.
        if (height <= 0) {
            height = mViewWidth;
        }
        switch (mMode) {
            case SEEK:
                mListener.onSeekGesture(mDownProgress + (int) (dx / mViewWidth * SEEK_SPAN));
                break;
            case BRIGHTNESS:
                float brightness = Math.max(0f, Math.min(1f, mDownBrightness + dy / height));
                WindowManager.LayoutParams lp = mWindow.getAttributes();
                lp.screenBrightness = brightness;
                mWindow.setAttributes(lp);
                mListener.onBrightnessGesture(brightness);
                break;
            case VOLUME:
                int volume = Math.round(mDownVolume + dy / height * mMaxVolume);
                volume = Math.max(0, Math.min(mMaxVolume, volume));
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                mListener.onVolumeGesture(volume * 100f / mMaxVolume);
                break;
        }
    }

    public interface VideoGestureListener {
        /** 新的窗口亮度 0..1，已作用到窗口 */
        void onBrightnessGesture(float newBrightness);

        /** 媒体音量百分比 0..100，已作用到 AudioManager */
        void onVolumeGesture(float volumePercent);

        /** 目标进度（毫秒），未按时长截断 */
        void onSeekGesture(int seekProgress);
    }
}
