/*
 * The bottom bar of a video player. init inflates its layout and wires the play, full-screen and
 * speed buttons. initListener supplies the receiver for those taps and the seek bar listener, and
 * setters fill the seek bar and the two time labels. updatePausePlay swaps the icons and
 * updateViewLayout widens two side labels in full screen.
 */
package uni.xf.uniplugin_playmodule.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.britezo.ijkplayer.kernel.UZUtility;

import uni.xf.uniplugin_playmodule.R;

public class TCVideoButtomControlLayout extends RelativeLayout implements View.OnClickListener {

    private TextView currentTimeView;
    private TextView endTimeView;
    private SeekBar seekBar;
    /**
     * Set only by initListener. onClick calls it with no null check, so initListener must run
     * before any button can be tapped.
     */
    private ISelectButtomControl buttomControl;

    /**
     * Receives the bar's three button taps; the seek bar reports through its own listener instead.
     */
    public interface ISelectButtomControl {
        void clickPlayAndPauseBtn();

        void clickFullAndUnFullBtn();

        void clickSpeedBtn();
    }

    public TCVideoButtomControlLayout(Context context) {
        super(context);
        init(context);
    }

    public TCVideoButtomControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.mo_player_buttom, this);
        // Child views get their touches first, so the buttons and seek bar still work. Returning
        // true only swallows touches on the bar's own background, so they do not reach views
        // beneath or the parent.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //底部的控制栏，禁止触摸
                return true;
            }
        });
        findViewById(R.id.app_video_play).setOnClickListener(this);
        findViewById(R.id.app_video_full).setOnClickListener(this);
        findViewById(R.id.app_video_speed).setOnClickListener(this);
        seekBar = findViewById(R.id.app_video_seekBar);
        currentTimeView = findViewById(R.id.app_video_currentTime_left);
        endTimeView = findViewById(R.id.app_video_endTime_left);
    }

    public void initListener(ISelectButtomControl buttomControl, SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        this.buttomControl = buttomControl;
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    /**
     * The bar stores plain integers; the caller picks the unit and must use the same one for
     * progress and secondary progress.
     */
    public void setMax(int max) {
        seekBar.setMax(max);
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress);
    }

    public void setSecondaryProgress(int secProgress) {
        seekBar.setSecondaryProgress(secProgress);
    }

    public int getProgress() {
        return seekBar.getProgress();
    }

    public void setCurrentTime(String currentTime) {
        currentTimeView.setText(currentTime);
    }

    public void setEndTime(String endTime) {
        endTimeView.setText(endTime);
    }

    /**
     * The play icon shows pause while playing and play otherwise. The full-screen icon shows
     * shrink while full and expand otherwise, so each shows what a tap would do.
     */
    public void updatePausePlay(boolean isPlay, boolean isFull) {
        ImageView play = findViewById(R.id.app_video_play);
        if (isPlay) {
            play.setImageResource(R.drawable.mo_player_icon_media_pause);
        } else {
            play.setImageResource(R.drawable.mo_player_icon_media_play);
        }
        ImageView full = findViewById(R.id.app_video_full);
        if (isFull) {
            full.setImageResource(R.drawable.mo_player_icon_media_small);
        } else {
            full.setImageResource(R.drawable.mo_player_icon_media_max);
        }
    }

    @Override
    public void onClick(View v) {
        // Ids are compared with if/else rather than a switch, which also works in a library module
        // where resource ids are not constants.
        if (v.getId() == R.id.app_video_play) {
            buttomControl.clickPlayAndPauseBtn();
        } else if (v.getId() == R.id.app_video_full) {
            buttomControl.clickFullAndUnFullBtn();
        }else if (v.getId() == R.id.app_video_speed) {
            buttomControl.clickSpeedBtn();
        }
    }

    /**
     * Sets both side labels to 40 dp in full screen and 10 dp otherwise.
     */
    public void updateViewLayout(boolean isFull) {
        if (isFull) {
            TextView app_video_buttomleft2 = findViewById(R.id.app_video_buttomleft2);
            showTextAutoWidth(app_video_buttomleft2, 40);
            TextView app_video_buttomright2 = findViewById(R.id.app_video_buttomright2);
            showTextAutoWidth(app_video_buttomright2, 40);
        } else {
            TextView app_video_buttomleft2 = findViewById(R.id.app_video_buttomleft2);
            showTextAutoWidth(app_video_buttomleft2, 10);
            TextView app_video_buttomright2 = findViewById(R.id.app_video_buttomright2);
            showTextAutoWidth(app_video_buttomright2, 10);
        }
    }

    /**
     * Sets the label's width in dp. The cast requires the label's direct parent to be a
     * RelativeLayout.
     */
    private void showTextAutoWidth(TextView textView, int dp) {
        LayoutParams layoutParams = (LayoutParams) textView.getLayoutParams();
        layoutParams.width = UZUtility.dipToPix(getContext(), dp);
        textView.setLayoutParams(layoutParams);
    }
}
