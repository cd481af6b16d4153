/*
 * A transient overlay with an icon and a progress bar that hides itself. Each show makes it
 * visible and reschedules a single HideRunnable, so the view disappears duration ms after the last
 * show call.
 */
package uni.xf.uniplugin_playmodule.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import uni.xf.uniplugin_playmodule.R;

public class TCVolumeBrightnessProgressLayout extends RelativeLayout {

    private HideRunnable mHideRunnable;
    private int duration = 1000;
    private ImageView iv_center;
    private ProgressBar pb;

    public TCVolumeBrightnessProgressLayout(Context context) {
        super(context);
        init(context);
    }

    public TCVolumeBrightnessProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.mo_volume_brightness_progress, this);

        iv_center = view.findViewById(R.id.iv_center);
        pb = view.findViewById(R.id.progress_pb_bar);
        mHideRunnable = new HideRunnable();
        // Starts hidden until the first show.
        setVisibility(View.GONE);
    }

    public void show() {
        setVisibility(View.VISIBLE);
        // Removing the pending runnable first restarts the countdown. With duration 1000, shows at
        // 0 ms and 600 ms hide the view at 1600 ms, not at 1000 ms.
        removeCallbacks(mHideRunnable);
        postDelayed(mHideRunnable, duration);
    }

    public void setProgress(int progress) {
        pb.setProgress(progress);
    }

    /**
     * Takes effect at the next show; a hide that is already scheduled keeps its old delay.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setImageResource(int id) {
        iv_center.setImageResource(id);
    }

    private class HideRunnable implements Runnable {

        @Override
        public void run() {
            TCVolumeBrightnessProgressLayout.this.setVisibility(View.GONE);
        }
    }

}
