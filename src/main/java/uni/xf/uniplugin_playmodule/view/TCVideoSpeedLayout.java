/*
 * A side panel for picking playback speed from six fixed rates, from 0.75 to 2.0. init inflates
 * the panel, starts with 1.0 highlighted and registers this as the click listener on all six
 * options. onClick clears every highlight, marks the tapped option and reports its rate to the
 * ISelectSpeedControl set by setSpeedControl. show and hide slide the panel in from, and out to,
 * the right edge of its parent over 300 ms. The highlight is the only selection state, and it
 * lives in the views themselves.
 */
package uni.xf.uniplugin_playmodule.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uni.xf.uniplugin_playmodule.R;

/**
 * 速率选择框
 *
 */
public class TCVideoSpeedLayout extends RelativeLayout implements View.OnClickListener {

    /**
     * Optional receiver of chosen rates. onClick checks it for null, so a tap before
     * setSpeedControl only changes the highlight.
     */
    private ISelectSpeedControl speedControl;

    private TextView speed075;
    private TextView speed100;
    private TextView speed125;
    private TextView speed150;
    private TextView speed175;
    private TextView speed200;

    public TCVideoSpeedLayout(Context context) {
        super(context);
        init(context);
    }

    public TCVideoSpeedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.mo_speed_layout, this);

        // Returning true consumes touches that reach the panel itself, such as taps between
        // options, so they are not passed on to the parent.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        speed075 = view.findViewById(R.id.app_video_speed075);
        speed100 = view.findViewById(R.id.app_video_speed100);
        speed125 = view.findViewById(R.id.app_video_speed125);
        speed150 = view.findViewById(R.id.app_video_speed150);
        speed175 = view.findViewById(R.id.app_video_speed175);
        speed200 = view.findViewById(R.id.app_video_speed200);

        speed075.setOnClickListener(this);
        speed100.setOnClickListener(this);
        speed125.setOnClickListener(this);
        speed150.setOnClickListener(this);
        speed175.setOnClickListener(this);
        speed200.setOnClickListener(this);


        // The 1.0 option starts with the same background and blue text that onClick gives a chosen
        // option.
        speed100.setBackgroundResource(R.drawable.mo_playmodule_touch_bg);
        speed100.setTextColor(Color.BLUE);
    }

    @Override
    public void onClick(View v) {
        // Resetting all six first leaves exactly one option highlighted after the branch below,
        // whichever option was chosen before.
        speed075.setBackgroundColor(Color.TRANSPARENT);
        speed075.setTextColor(Color.WHITE);
        speed100.setBackgroundColor(Color.TRANSPARENT);
        speed100.setTextColor(Color.WHITE);
        speed125.setBackgroundColor(Color.TRANSPARENT);
        speed125.setTextColor(Color.WHITE);
        speed150.setBackgroundColor(Color.TRANSPARENT);
        speed150.setTextColor(Color.WHITE);
        speed175.setBackgroundColor(Color.TRANSPARENT);
        speed175.setTextColor(Color.WHITE);
        speed200.setBackgroundColor(Color.TRANSPARENT);
        speed200.setTextColor(Color.WHITE);
        // Example: tapping the 1.25 option highlights only speed125 and calls onSpeedSelect(1.25),
        // with the double boxed to Double for the interface.
        if (v.getId() == R.id.app_video_speed075) {
            speed075.setBackgroundResource(R.drawable.mo_playmodule_touch_bg);
            speed075.setTextColor(Color.BLUE);
            if(speedControl!=null){
                speedControl.onSpeedSelect(0.75);
            }
        } else if (v.getId() == R.id.app_video_speed100) {
            speed100.setBackgroundResource(R.drawable.mo_playmodule_touch_bg);
            speed100.setTextColor(Color.BLUE);
            if(speedControl!=null){
                speedControl.onSpeedSelect(1.0);
            }
        } else if (v.getId() == R.id.app_video_speed125) {
            speed125.setBackgroundResource(R.drawable.mo_playmodule_touch_bg);
            speed125.setTextColor(Color.BLUE);
            if(speedControl!=null){
                speedControl.onSpeedSelect(1.25);
            }
        } else if (v.getId() == R.id.app_video_speed150) {
            speed150.setBackgroundResource(R.drawable.mo_playmodule_touch_bg);
            speed150.setTextColor(Color.BLUE);
            if(speedControl!=null){
                speedControl.onSpeedSelect(1.5);
            }
        } else if (v.getId() == R.id.app_video_speed175) {
            speed175.setBackgroundResource(R.drawable.mo_playmodule_touch_bg);
            speed175.setTextColor(Color.BLUE);
            if(speedControl!=null){
                speedControl.onSpeedSelect(1.75);
            }
        } else if (v.getId() == R.id.app_video_speed200) {
            speed200.setBackgroundResource(R.drawable.mo_playmodule_touch_bg);
            speed200.setTextColor(Color.BLUE);
            if(speedControl!=null){
                speedControl.onSpeedSelect(2.0);
            }
        }
    }

    public void setSpeedControl(ISelectSpeedControl control) {
        speedControl = control;
    }

    public void show() {
        // X moves from one parent width to the right of the resting place down to zero, so the
        // panel slides in from the right while Y stays put.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        animation.setDuration(300);
        setAnimation(animation);
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1f,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        animation.setDuration(300);
        // Every callback is empty, so nothing happens when the slide ends; the visibility change
        // below is made right away.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        setAnimation(animation);
        // INVISIBLE keeps the panel's layout space, unlike GONE. The slide-out moves from zero to
        // one parent width to the right.
        setVisibility(View.INVISIBLE);
    }

    /**
     * Receives the rate as a boxed Double: one of 0.75, 1.0, 1.25, 1.5, 1.75 or 2.0.
     */
    public interface ISelectSpeedControl {
        void onSpeedSelect(Double speed);
    }

}
