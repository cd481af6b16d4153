/*
 * Shows the trial-playback prompt overlay. The constructors inflate its layout into this view and
 * route taps on the back, share and buy buttons to a single ISelectFreeControl set by
 * initListener. The other public methods only resize parts of the inflated layout for full-screen
 * or windowed mode, and they read nothing but the view tree. onClick calls freeControl without a
 * null check, so initListener must run before any of the three buttons can be tapped.
 */
package uni.xf.uniplugin_playmodule.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.britezo.ijkplayer.kernel.UZUtility;

import uni.xf.uniplugin_playmodule.R;

/**
 * 试看播放提示框
 *
 */
public class TCVideoFreeLayout extends RelativeLayout implements View.OnClickListener {

    /**
     * Receives every button tap. It is null until initListener is called, and each later call
     * replaces it rather than adding another receiver.
     */
    private ISelectFreeControl freeControl;

    public TCVideoFreeLayout(Context context) {
        super(context);
        init(context);
    }

    public TCVideoFreeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Inflating with this as the root attaches the layout as children at once, so the
        // findViewById calls below and in the other methods search this view's own tree.
        View view = LayoutInflater.from(context).inflate(R.layout.mo_freevideo_layout, this);

        view.findViewById(R.id.app_free_finish).setOnClickListener(this);
        view.findViewById(R.id.app_free_share).setOnClickListener(this);
        view.findViewById(R.id.app_free_buy_btn).setOnClickListener(this);
    }

    public void initListener(ISelectFreeControl control) {
        freeControl = control;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.app_free_finish) {//返回框
            freeControl.clickBackBtn();
        } else if (v.getId() == R.id.app_free_share) {//分享框
            freeControl.clickShareBtn();
        } else if (v.getId() == R.id.app_free_buy_btn) {//购买按钮
            freeControl.clickBuyBtn();
        }
    }

    /**
     * statusHeight is added to a pixel value, so it must be in pixels. Example: in full screen the
     * bar is 48dp converted to pixels plus statusHeight; otherwise it is 38dp plus statusHeight.
     */
    public void updateTopBar(boolean isFullScreenMode, int statusHeight) {
        // Assumes the top view is a RelativeLayout whose parent is also a
        // RelativeLayout, so its params are RelativeLayout.LayoutParams.
        RelativeLayout relativeLayout = findViewById(R.id.app_free_top_view);
        LayoutParams layoutParams = (LayoutParams) relativeLayout.getLayoutParams();
        if (isFullScreenMode) {//横屏
            layoutParams.height = UZUtility.dipToPix(getContext(), 48) + statusHeight;//状态栏加标题栏的高度
        } else {
            layoutParams.height = UZUtility.dipToPix(getContext(), 38) + statusHeight;
        }
        relativeLayout.setLayoutParams(layoutParams);
    }
    /**
     * Sets the two top corner text views to 40dp wide in full screen and 10dp otherwise. Each call
     * overwrites the earlier width, so the modes can be switched in either order.
     */
    public void updateViewLayout(boolean isFullScreenMode) {
        if (isFullScreenMode) {//横屏
            TextView textView = findViewById(R.id.app_video_topleft2);
            showTextAutoWidth(textView,40);
            TextView textView2 = findViewById(R.id.app_video_topright2);
            showTextAutoWidth(textView2,40);
        } else {//竖屏
            TextView textView = findViewById(R.id.app_video_topleft2);
            showTextAutoWidth(textView,10);
            TextView textView2 = findViewById(R.id.app_video_topright2);
            showTextAutoWidth(textView2,10);
        }
    }

    /**
     * Converts dp to pixels with UZUtility.dipToPix and writes the result as the width. The cast
     * needs the text view's parent to be a RelativeLayout, or it throws ClassCastException.
     */
    private void showTextAutoWidth(TextView textView, int dp) {
        LayoutParams layoutParams = (LayoutParams) textView.getLayoutParams();
        layoutParams.width = UZUtility.dipToPix(getContext(), dp);
        textView.setLayoutParams(layoutParams);
    }

    /**
     * Implemented by the owner of this overlay; each method matches one button id in onClick.
     */
    public interface ISelectFreeControl {
        void clickBackBtn();

        void clickBuyBtn();

        void clickShareBtn();
    }
}
