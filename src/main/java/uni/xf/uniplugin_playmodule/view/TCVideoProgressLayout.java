package uni.xf.uniplugin_playmodule.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uni.xf.uniplugin_playmodule.R;

/**
 * Seek overlay for the swipe gesture: a percent bar and a time text. Like
 * TCVolumeBrightnessProgressLayout, it hides itself a set time after the last show call.
 */
public class TCVideoProgressLayout extends RelativeLayout {

    private HideRunnable mHideRunnable;
    private int duration = 1000;
    private ProgressBar pb;
    private TextView tvTime;

    public TCVideoProgressLayout(Context context) {
        super(context);
        init(context);
    }

    public TCVideoProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.mo_video_progress, this);

        pb = view.findViewById(R.id.progress_pb_bar);
        tvTime = view.findViewById(R.id.tv_progress_time);
        mHideRunnable = new HideRunnable();
        // Starts hidden; only show makes it visible.
        setVisibility(View.GONE);
    }

    /**
     * Each call cancels the pending hide and posts a new one, so a swipe keeps it visible until
     * duration ms after its last step.
     */
    public void show() {
        setVisibility(View.VISIBLE);
        removeCallbacks(mHideRunnable);
        postDelayed(mHideRunnable, duration);
    }

    /**
     * 0..100
     */
    public void setProgress(int progress) {
        pb.setProgress(progress);
    }

    public void setTimeText(String text) {
        tvTime.setText(text);
    }

    private class HideRunnable implements Runnable {

        @Override
        public void run() {
            TCVideoProgressLayout.this.setVisibility(View.GONE);
        }
    }

}
