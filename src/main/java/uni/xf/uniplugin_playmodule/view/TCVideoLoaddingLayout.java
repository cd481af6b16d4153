/*
 * Shows a buffering indicator: an image that spins unless its type is "gif", plus a text line for
 * download speed. startLoading shows the view and records whether speed text is wanted.
 * updateLoading then fills that text according to the flag, and stopLoading halts the spin and
 * hides the view.
 */
package uni.xf.uniplugin_playmodule.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import uni.xf.uniplugin_playmodule.R;

/**
 * 视频加载框
 *
 */
public class TCVideoLoaddingLayout extends RelativeLayout {

    private GifImageView loadingView;
    private ObjectAnimator objectAnimator;
    private TextView downspeed;
    /**
     * Set by each startLoading call and read by updateLoading, so the speed text follows the most
     * recent start.
     */
    private boolean isNetworkSpeed = true;
    /**
     * With the default "png", the image rotates unless setOLImage passes "gif".
     */
    private String imageType = "png";

    public TCVideoLoaddingLayout(Context context) {
        super(context);
        init(context);
    }

    public TCVideoLoaddingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.mo_loadding_layout, this);

        loadingView = view.findViewById(R.id.app_video_iv_loading);
        downspeed = view.findViewById(R.id.app_video_downspeed);
    }

    public void setOLImage(GifDrawable drawable,String type) {
        imageType = type;
        loadingView.setImageDrawable(drawable);
    }
    public void setOLImage(int resId,String type) {
        imageType = type;
        loadingView.setImageResource(resId);
    }

    public void startLoading(boolean networkSpeed) {
        isNetworkSpeed = networkSpeed;
        // The test asks whether imageType is a suffix of "gif". So "gif" skips rotation, while
        // "png" passes the test and rotates.
        if (!"gif".endsWith(imageType)) {
            // Built once and reused by later starts. It makes one full 360-degree turn per 1000 ms
            // at constant speed and repeats until stopLoading.
            if (objectAnimator == null) {
                objectAnimator = ObjectAnimator.ofFloat(loadingView, "rotation", 0f, 360f);
                objectAnimator.setDuration(1000);
                objectAnimator.setInterpolator(new LinearInterpolator());
                objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
            }
            objectAnimator.start();
        }
        setVisibility(VISIBLE);
    }

    public void stopLoading() {
        if (objectAnimator != null) {
            // end() jumps to the final value of 360 degrees, which looks the same as the starting
            // angle.
            objectAnimator.end();
        }
        setVisibility(GONE);
    }

    public void updateLoading(String speed) {
        if (isNetworkSpeed) {
            // A null or empty speed shows the buffering placeholder text instead.
            if (TextUtils.isEmpty(speed)) {
                downspeed.setText("缓冲中...");
            } else {
                downspeed.setText(speed);
            }
        }else {
            downspeed.setText("");
        }
    }
}
