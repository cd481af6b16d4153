/*
 * While the activity is asked for landscape, it follows the device between landscape and reverse
 * landscape. The sensor listener maps the angle to a target orientation and posts mApply on the
 * handler, and mApply changes the request only if the activity is still in landscape. onResume
 * enables the sensor. destory disables it and drops any apply that is still pending, so call it
 * before the activity goes away.
 */
package uni.xf.uniplugin_playmodule.view;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.view.OrientationEventListener;

/**
 * 全屏（横屏）时跟随设备在横屏与反向横屏之间切换。Portrait is left alone: leaving full screen
 * stays with the full/unfull calls.
 */
public class OrientationSensorUtils {

    private Activity mActivity;
    private Handler mHandler;
    private OrientationEventListener mListener;
    private int mTarget;

    private final Runnable mApply = new Runnable() {
        @Override
        public void run() {
            // This is checked again because the activity may have left full screen between the
            // post and the run; without the check it would be forced back to landscape.
            if (isLandscape() && mActivity.getRequestedOrientation() != mTarget) {
                mActivity.setRequestedOrientation(mTarget);
            }
        }
    };

    public OrientationSensorUtils(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
        mListener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN || !isLandscape()) {
                    return;
                }
                // 90: 左侧朝上 → 反向横屏；270: 右侧朝上 → 横屏。Angles between keep the current one.
                if (orientation >= 60 && orientation <= 120) {
                    mTarget = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                } else if (orientation >= 240 && orientation <= 300) {
                    mTarget = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    return;
                }
                if (mActivity.getRequestedOrientation() != mTarget) {
                    // Removing before posting keeps at most one apply pending, so a burst of
                    // sensor events does not stack up orientation changes.
                    mHandler.removeCallbacks(mApply);
                    mHandler.post(mApply);
                }
            }
        };
    }

    /** Full screen is when the Activity was asked for landscape (either way round). */
    private boolean isLandscape() {
        int requested = mActivity.getRequestedOrientation();
        return requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || requested == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    }

    /** 开始监听（设备没有方向传感器时什么也不做） */
    public void onResume() {
        mListener.enable();
    }

    public void destory() {
        mListener.disable();
        mHandler.removeCallbacks(mApply);
    }
}
