/*
 * The player's top control bar, with back, download and share buttons and a title. Taps go to an
 * ISelectTopControl that is passed, along with the title, to initListener. Each button's
 * visibility comes from a PlayUIConfig set by setPlayUIConfig, combined with the screen mode
 * passed in. onlyShowBackBtn and showTopBar both read uiConfig without a null check, so
 * setPlayUIConfig must run first, just as onClick needs initListener to run first.
 */
package uni.xf.uniplugin_playmodule.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.britezo.ijkplayer.kernel.UZUtility;

import uni.xf.uniplugin_playmodule.R;

/**
 * 视频顶部控制栏
 *
 */
public class TCVideoTopControlLayout extends RelativeLayout implements View.OnClickListener {
    private ISelectTopControl topControl;
    /**
     * Supplies isSmallIShowBack, isSmallIShowShare and isShowDownload to the visibility methods.
     */
    private PlayUIConfig uiConfig;

    public TCVideoTopControlLayout(Context context) {
        super(context);
        init(context);
    }

    public TCVideoTopControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.mo_player_topbar, this);
        // Consuming every touch on the bar keeps taps on its empty parts from reaching the parent.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        findViewById(R.id.app_video_finish).setOnClickListener(this);
        findViewById(R.id.app_video_dowload).setOnClickListener(this);
        findViewById(R.id.app_video_share).setOnClickListener(this);
    }

    public void setPlayUIConfig(PlayUIConfig config){
        uiConfig = config;
    }

    public void initListener(String title, ISelectTopControl control) {
        topControl = control;
        TextView textView = findViewById(R.id.app_video_title);
        // A null or empty title leaves whatever text the layout already has.
        if (!TextUtils.isEmpty(title)) {
            textView.setText(title);
        }
    }

    /**
     * Hides the title box but still applies the config to back, share and download, in the same
     * way as the windowed branch of showTopBar.
     */
    public void onlyShowBackBtn() {
        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        if(uiConfig.isSmallIShowBack()){
            findViewById(R.id.app_video_finish).setVisibility(View.VISIBLE);
            // The copy view follows the back button's visibility but has no click listener, so
            // only app_video_finish reacts to taps.
            findViewById(R.id.app_video_finish_copy).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.app_video_finish).setVisibility(View.GONE);
            findViewById(R.id.app_video_finish_copy).setVisibility(View.GONE);
        }
        if(uiConfig.isSmallIShowShare()){
            findViewById(R.id.app_video_share).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.app_video_share).setVisibility(View.GONE);
        }
        if(uiConfig.isShowDownload()){
            findViewById(R.id.app_video_dowload).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.app_video_dowload).setVisibility(View.GONE);
        }
    }

    /**
     * The visibility argument applies only to the title box and, in full screen, to the back
     * buttons; share and download follow the mode and the config instead. Example:
     * showTopBar(false, GONE) hides the title box, yet back and share stay VISIBLE when their
     * config flags are true.
     */
    public void showTopBar(boolean isFullScreenMode, int visibility) {
        findViewById(R.id.app_video_top_box).setVisibility(visibility);
        if (isFullScreenMode) {//横屏
            findViewById(R.id.app_video_finish).setVisibility(visibility);
            findViewById(R.id.app_video_finish_copy).setVisibility(visibility);
            // Share is always hidden in full screen, whatever the visibility argument or the
            // config asks for.
            findViewById(R.id.app_video_share).setVisibility(View.GONE);
        } else {
            if(uiConfig.isSmallIShowBack()){
                findViewById(R.id.app_video_finish).setVisibility(View.VISIBLE);
                findViewById(R.id.app_video_finish_copy).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.app_video_finish).setVisibility(View.GONE);
                findViewById(R.id.app_video_finish_copy).setVisibility(View.GONE);
            }
            if(uiConfig.isSmallIShowShare()){
                findViewById(R.id.app_video_share).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.app_video_share).setVisibility(View.GONE);
            }
        }
        // Download depends only on the config, in both modes and for any visibility value.
        if(uiConfig.isShowDownload()){
            findViewById(R.id.app_video_dowload).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.app_video_dowload).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.app_video_finish) {//返回框
            topControl.clickBackBtn();
        } else if (v.getId() == R.id.app_video_dowload) {//下载框
            topControl.clickDownBtn();
        } else if (v.getId() == R.id.app_video_share) {//分享框
            topControl.clickShareBtn();
        }
    }

    /**
     * Sets three corner text views to 40dp wide in full screen and 10dp otherwise, overwriting any
     * earlier width.
     */
    public void updateViewLayout(boolean isFullScreenMode) {
        if (isFullScreenMode) {//横屏
            TextView textView = findViewById(R.id.app_video_topleft);
            showTextAutoWidth(textView,40);
            TextView textView1 = findViewById(R.id.app_video_topleft1);
            showTextAutoWidth(textView1,40);
            TextView textView2 = findViewById(R.id.app_video_topright);
            showTextAutoWidth(textView2,40);
        } else {//竖屏
            TextView textView = findViewById(R.id.app_video_topleft);
            showTextAutoWidth(textView,10);
            TextView textView1 = findViewById(R.id.app_video_topleft1);
            showTextAutoWidth(textView1,10);
            TextView textView2 = findViewById(R.id.app_video_topright);
            showTextAutoWidth(textView2,10);
        }
    }

    /**
     * The cast needs the text view's parent to be a RelativeLayout. The width written is the pixel
     * value that dipToPix returns for dp.
     */
    private void showTextAutoWidth(TextView textView, int dp) {
        LayoutParams layoutParams = (LayoutParams) textView.getLayoutParams();
        layoutParams.width = UZUtility.dipToPix(getContext(), dp);
        textView.setLayoutParams(layoutParams);
    }

    public interface ISelectTopControl {
        void clickBackBtn();

        void clickDownBtn();

        void clickShareBtn();

        void clickSpeedBtn();
    }
}
