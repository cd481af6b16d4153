/*
 * Hosts one video player as a FrameLayout. It inflates the player layout, connects the kernel,
 * control bars, gesture detector, speed, trial-end and danmaku views, and passes user actions to
 * an IControlPLayer callback tagged with index. Kernel callbacks drive the loading view, the
 * thumbnail background and a main-looper handler that polls download speed every 500 ms and
 * refreshes progress about once a second while the panel is shown. The fields isScreenFull,
 * isLock, isShowControlPanl and isDragging decide what operatorPanl shows. videoViewInit or
 * playUrl must run first, since they build the views and kernel that the other methods use.
 */
package uni.xf.uniplugin_playmodule.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.britezo.ijkplayer.kernel.IjkKernelListener;
import com.britezo.ijkplayer.kernel.IjkSnapshotListener;
import com.britezo.ijkplayer.kernel.IjkplayerKernel;
import com.britezo.ijkplayer.kernel.UZUtility;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.droidsonroids.gif.GifImageView;

import uni.xf.uniplugin_playmodule.R;

/**
 * Ijk播放器
 */
public class IjkPlayerService extends FrameLayout implements IjkKernelListener {

    /**
     * Message ids for mHandler: SHOW_PROGRESS refreshes the bottom bar, SEEK_NEW_POSITION applies
     * a seek chosen by gesture, and START_DOWNLOAD_SPEED polls and shows the network speed.
     */
    private static final int MESSAGE_SHOW_PROGRESS = 1001;
    private static final int MESSAGE_SEEK_NEW_POSITION = 1003;
    private static final int MESSAGE_START_DOWNLOAD_SPEED = 9999;
    //屏幕UIPlayView对象
    private IjkplayerKernel playerKernel;
    //屏幕控制中心接口对象
    private IControlPLayer mControl;
    //播放器配置类
    private PlayUIConfig uiConfig;
    //播放器管理中心Activity
    private Activity mActivity;
    //索引值，用户标记播放器的索引
    private int index = 0;
    //是否锁屏
    private boolean isLock = false;
    /**
     * True while the seek bar or a seek gesture is being dragged. syncProgress skips its update
     * while this is set, so the kernel position does not overwrite the value under the finger. It
     * is cleared on seek completion, on seek bar release and when a gesture seek is applied.
     */
    private boolean isDragging = false;
    //控制面板是否显示
    private boolean isShowControlPanl = false;
    //是否为满屏
    private boolean isScreenFull = false;
    //底部控制条(常用的播放，暂停等)
    private TCVideoButtomControlLayout buttomControlLayout;
    //顶部控制条
    private TCVideoTopControlLayout topControlLayout;
    //普通Loading条，只有线性动画
    private TCVideoLoaddingLayout loaddingLayout;
    //普通速度调整
    private TCVideoSpeedLayout speedLayout;
    //试看播放结束视图
    private TCVideoFreeLayout freeLayout;
    //控制层
    private TCVideoControlLayout controlLayout;
    //手势管理
    protected VideoGestureUtil mVideoGestureUtil;
    /**
     * Overlays shown by the gesture callbacks in viewPublic: one for brightness or volume, one for
     * a seek preview with time text.
     */
    protected TCVolumeBrightnessProgressLayout mGestureVolumeBrightnessProgressLayout;
    protected TCVideoProgressLayout mGestureVideoProgressLayout;
    //屏幕方向滚感管理类
    protected OrientationSensorUtils mOrientationSensorUtils;
    // 弹幕视图
    private TCDanmuView mDanmuView;
    //控制面板定时自动隐藏
    private AutoHideRunnable mAutoHideRunnable = new AutoHideRunnable();


    /**
     * Only stores the arguments; no child views or kernel exist until videoViewInit or playUrl
     * runs. The touch listener consumes every touch so nothing behind this view reacts before
     * viewPublic installs the real listener.
     */
    public IjkPlayerService(int index, PlayUIConfig config, Activity activity) {
        super(activity);
        this.index = index;
        this.uiConfig = config;
        this.mActivity = activity;
        this.setBackgroundColor(Color.BLACK);
        this.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * 获取配置项
     */
    public PlayUIConfig getConfig() {
        return uiConfig;
    }
    public void setConfig(PlayUIConfig config) {
        this.uiConfig = config;
    }

    /**
     * 获取是否为满屏
     */
    public boolean isScreenFull() {
        return isScreenFull;
    }

    /**
     * 刷新视频片源信息
     */
    public boolean updateUrlDatas(JSONArray datas) {
        // Only replaces the source list in the config. Playback is not restarted, and the result
        // is always true.
        uiConfig.setUrlDatas(datas);
        return true;
    }

    //防止重复初始化播放器
    private AtomicBoolean isRebuilding = new AtomicBoolean(false);

    //播放视频之前初始化
    public void videoViewInit(IControlPLayer control) {
        // compareAndSet ignores a call that arrives while a rebuild is already under way, instead
        // of queueing it.
        if (isRebuilding.compareAndSet(false,true)){
            // Clears the trial-end flag so that start() does not refuse the new video.
            isVodFree.set(false);
            this.mControl = control;
            removeAllViews();
            // onDestroy calls mControl.showActionBar first, so mControl must be assigned before
            // this line. It also stops the old kernel, the orientation helper, the danmaku view
            // and any repeating watermark messages.
            onDestroy();
            // The layout is inflated with no parent, so its root's own layout params are not
            // applied; the WRAP_CONTENT params given here are used instead.
            addView(LayoutInflater.from(mActivity).inflate(R.layout.mo_main_player, null), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            viewPublic();
            isRebuilding.set(false);
        }
    }

    /**
     * Replaces the config and callback, then rebuilds the views and starts the config's current
     * URL from the beginning. start() also calls it to replay a finished video.
     */
    public void playUrl(PlayUIConfig config, IControlPLayer control){
        if (!(isRebuilding.compareAndSet(false,true))){
            return;
        }
        this.uiConfig = config;
        this.mControl = control;
        // Unlike videoViewInit, this path does not call onDestroy. Pending watermark messages on
        // logoHandler therefore keep firing, and they draw onto the new danmaku view once it is
        // assigned. The old danmaku view and orientation helper are let go here, as viewPublic
        // makes new ones.
        mHandler.removeMessages(MESSAGE_SHOW_PROGRESS);
        mAutoHideRunnable.stop();
        if (playerKernel != null){
            playerKernel.stopPlayback();
            // Nulling the kernel makes mHandler drop any messages that are still queued until
            // viewPublic sets a new kernel.
            playerKernel = null;
        }
        if (mOrientationSensorUtils != null){
            mOrientationSensorUtils.destory();
        }
        if (mDanmuView != null){
            mDanmuView.release();
        }
        isVodFree.set(false);
        removeAllViews();
        addView(LayoutInflater.from(mActivity).inflate(R.layout.mo_main_player, null), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        viewPublic();
        // Released only after viewPublic returns, so a nested rebuild request made during
        // viewPublic is ignored.
        isRebuilding.set(false);
    }

    /**
     * 播放器控件的初始化信息以及状态重置参数
     */
    public void viewPublic() {
        // The orientation helper is given mHandler, so anything it posts is handled on the main
        // looper.
        mOrientationSensorUtils = new OrientationSensorUtils(mActivity, mHandler);
        //播放器
        playerKernel = this.findViewById(R.id.surfaceView);
        playerKernel.setCustomListener(this);
        playerKernel.setKernelConfig(uiConfig.getKernelConfig());

        // The detector routes taps and scrolls to PlayerGestureListener.
        GestureDetector detector = new GestureDetector(mActivity, new PlayerGestureListener());
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN stops auto-hide before the detector sees the event. ACTION_UP ends
                // the gesture only when the detector did not consume it. Returning true every time
                // keeps the rest of each gesture coming to this view.
                int action = event.getAction();
                switch (action & MotionEvent.ACTION_MASK){
                    case MotionEvent.ACTION_DOWN:
                        //用户接触屏幕暂停自动计划
                        mAutoHideRunnable.stop();
                        break;
                }
                if (detector.onTouchEvent(event))
                    return true;
                switch (action & MotionEvent.ACTION_MASK){
                    case MotionEvent.ACTION_UP:
                        endGesture();//结束手势
                        break;
                }
                return true;
            }
        });
        // Toggles the lock. isShowControlPanl is set to false first because operatorPanl flips it.
        // In the locked branch it ends true and the lock button appears; in the normal branch the
        // panel shows.
        findViewById(R.id.app_video_lock).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                isLock = !isLock;
                isShowControlPanl = false;
                ImageView lockBtn = findViewById(R.id.app_video_lock);
                if (isLock){
                    lockBtn.setImageResource(R.drawable.mo_player_landscape_screen_off_normal);
                }else {
                    lockBtn.setImageResource(R.drawable.mo_player_landscape_screen_on_normal);
                }
                // Arms auto-hide so that the lock button or panel fades after the timeout.
                mAutoHideRunnable.start();
                syncScreenFullState(isScreenFull, true);
            }
        });
        //动态播放器正常加载loading
        loaddingLayout = this.findViewById(R.id.app_video_loading);
        loaddingLayout.setOLImage(R.drawable.mo_loading_progress,"png");
        loaddingLayout.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        //速度调节
        speedLayout = this.findViewById(R.id.app_video_ll_speed);
        // A chosen speed goes straight to the kernel.
        speedLayout.setSpeedControl(new TCVideoSpeedLayout.ISelectSpeedControl() {
            @Override
            public void onSpeedSelect(Double speed) {
                playerKernel.setSpeed(speed.floatValue());
            }
        });
        controlLayout = this.findViewById(R.id.app_video_control);
        //上固定条
        topControlLayout = this.findViewById(R.id.app_video_top_view);
        topControlLayout.setPlayUIConfig(uiConfig);
        // The top bar starts with only the back button. Buffering and prepare callbacks return it
        // to this state.
        topControlLayout.onlyShowBackBtn();
        topControlLayout.initListener(uiConfig.getTitle(),new TCVideoTopControlLayout.ISelectTopControl() {
            @Override
            public void clickBackBtn() {
                mControl.clickBackBtn(index,isScreenFull);
            }
            @Override
            public void clickSpeedBtn() {
                speedLayout.show();
                operatorPanl();
            }
            @Override
            public void clickShareBtn() {
                mControl.clickShareBtn(index);
            }
            @Override
            public void clickDownBtn() {
                mControl.clickDownBtn(index);
            }
        });
        //下固定条
        buttomControlLayout = this.findViewById(R.id.ll_bottom_bar);
        // The bottom bar stays hidden until the panel is toggled open.
        buttomControlLayout.setVisibility(GONE);
        buttomControlLayout.initListener(new TCVideoButtomControlLayout.ISelectButtomControl() {
            @Override
            public void clickPlayAndPauseBtn() {
                if (!playerKernel.isPlaying()){
                    start();
                }else {
                    //暂停
                    pause();
                }
            }
            @Override
            public void clickSpeedBtn() {
                speedLayout.show();
                operatorPanl();
            }
            @Override
            public void clickFullAndUnFullBtn() {
                // isScreenFull is not changed here. The callback only receives the requested
                // state, and the flag changes only when syncScreenFullState is called.
                isLock = false;
                //切换全屏
                if (isScreenFull){
                    mControl.clickFullBtn(index,false);
                }else {
                    mControl.clickFullBtn(index,true);
                }
            }
        },mSeekListener);

        // 获取弹幕控件
        mDanmuView = findViewById(R.id.danmakuView);
        mDanmuView.setVisibility(View.VISIBLE);
        mDanmuView.toggle(true);
        freeLayout = this.findViewById(R.id.app_video_ll_free);
        freeLayout.initListener(new TCVideoFreeLayout.ISelectFreeControl() {
            @Override
            public void clickBackBtn() {
                mControl.clickBackBtn(index,isScreenFull);
            }
            @Override
            public void clickBuyBtn() {
                mControl.clickBuyBtn(index);
            }
            @Override
            public void clickShareBtn() {
                mControl.clickShareBtn(index);
            }
        });

        //初始化播放器(隐藏其它功能)
        final GifImageView iconThumbnail = findViewById(R.id.app_video_iv_trumb);
        // Drawing the thumbnail is left to the callback. The background that holds it stays
        // visible until rendering starts.
        mControl.onShowThumbnail(iconThumbnail,uiConfig);
        findViewById(R.id.app_video_ll_bg).setVisibility(VISIBLE); //基层背景显示为缩略图
        loaddingLayout.startLoading(true); //显示普通的加载条
        // Starts the speed loop. Each message reposts itself after 500 ms until onRenderingView,
        // onBufferEnd or onError removes it.
        mHandler.sendEmptyMessage(MESSAGE_START_DOWNLOAD_SPEED); //刷新下载速度

        //根据初始的全屏状态同步信息
        syncScreenFullState(isScreenFull,false);

        mOrientationSensorUtils.onResume();

        mGestureVolumeBrightnessProgressLayout = findViewById(R.id.gesture_progress);
        mGestureVideoProgressLayout = findViewById(R.id.video_progress_layout);
        mVideoGestureUtil = new VideoGestureUtil(mActivity);

        mVideoGestureUtil.setVideoGestureListener(new VideoGestureUtil.VideoGestureListener() {
            @Override
            public void onBrightnessGesture(float newBrightness) {
                if (mGestureVolumeBrightnessProgressLayout != null) {
                    mGestureVolumeBrightnessProgressLayout.setProgress((int) (newBrightness * 100));
                    mGestureVolumeBrightnessProgressLayout.setImageResource(R.drawable.mo_player_brightness_6_white_36dp);
                    mGestureVolumeBrightnessProgressLayout.show();
                }
            }

            @Override
            public void onVolumeGesture(float percent) {
                if (mGestureVolumeBrightnessProgressLayout != null) {
                    mGestureVolumeBrightnessProgressLayout.setImageResource(R.drawable.mo_player_volume_up_white_36dp);
                    mGestureVolumeBrightnessProgressLayout.setProgress((int) percent);
                    mGestureVolumeBrightnessProgressLayout.show();
                }
            }

            @Override
            public void onSeekGesture(int newPosition) {
                // Clamps the target to the range 0 to duration. For example, with a duration of
                // 60000, a target of 75000 becomes 60000 and the preview shows 100. The value is
                // stored in newPosition and applied by endGesture when the finger lifts.
                isDragging = true;
                if (mGestureVideoProgressLayout != null) {
                    if (newPosition > playerKernel.getDuration()) {
                        newPosition = playerKernel.getDuration();
                    }
                    if (newPosition < 0) {
                        newPosition = 0;
                    }
                    IjkPlayerService.this.newPosition = newPosition;
                    float progress = (float) newPosition / playerKernel.getDuration();
                    mGestureVideoProgressLayout.setProgress((int) (progress * 100));
                    mGestureVideoProgressLayout.show();
                    mGestureVideoProgressLayout.setTimeText(generateTime(newPosition) + " / " + generateTime(playerKernel.getDuration()));
                }
                buttomControlLayout.setProgress(newPosition);
            }
        });
        // The top bar is sized for the current mode before playback starts at position 0.
        updateTopBar();
        this.playerKernel.startVideo(uiConfig.getCurrentUrl(),0);
    }

    /**********
     * 视频回调函数
     ***********/
    //当视频加载成功时
    public void onPrepared(int duration) {
        // Kernel callbacks can arrive after onDestroy or playUrl has nulled the kernel. The view
        // updates are skipped in that case.
        if (this.playerKernel == null){
            return;
        }
        this.loaddingLayout.stopLoading();
        mHandler.sendEmptyMessage(MESSAGE_START_DOWNLOAD_SPEED);
        this.topControlLayout.onlyShowBackBtn();
        // The seek bar maximum is set from the kernel duration once the video is prepared.
        this.buttomControlLayout.setMax(playerKernel.getDuration());
    }

    //当视频播放完成时
    public void onCompletion(int code) {
        // Shows the background again, switches the button to play, informs the callback, and stops
        // progress refresh and auto-hide.
        findViewById(R.id.app_video_ll_bg).setVisibility(VISIBLE);
        buttomControlLayout.updatePausePlay(false,isScreenFull);
        mControl.playerCompletion(index);
        mHandler.removeMessages(MESSAGE_SHOW_PROGRESS);
        mAutoHideRunnable.stop();
    }

    //当视频加载出错时
    public void onError(int what, int extra, int type) {
        findViewById(R.id.app_video_ll_bg).setVisibility(VISIBLE);
        loaddingLayout.stopLoading();
        mHandler.removeMessages(MESSAGE_START_DOWNLOAD_SPEED);
        // Set to false because operatorPanl toggles it. The panel therefore ends up shown after
        // the error, unless the loading view is still visible.
        isShowControlPanl = false;
        operatorPanl();
        mControl.playerErrorEnd(index,what);
    }

    //开始渲染视图
    public void onRenderingView(int code) {
        // The first rendered frame hides the thumbnail background and ends the speed display.
        findViewById(R.id.app_video_ll_bg).setVisibility(GONE);
        loaddingLayout.stopLoading();
        mHandler.removeMessages(MESSAGE_START_DOWNLOAD_SPEED);
    }

    //当缓冲开始时
    public void onBufferStart(int code) {
        // Buffering shows the loading view, restarts the speed loop and reduces the top bar to the
        // back button.
        loaddingLayout.startLoading(true);
        mHandler.sendEmptyMessage(MESSAGE_START_DOWNLOAD_SPEED);
        topControlLayout.onlyShowBackBtn();
    }

    //当缓冲结束时
    public void onBufferEnd(int code) {
        loaddingLayout.stopLoading();
        mHandler.removeMessages(MESSAGE_START_DOWNLOAD_SPEED);
        topControlLayout.onlyShowBackBtn();
    }

    //当拖动完成时
    public void onSeekComplete(int seek) {
        // After a seek completes, dragging ends and the bar refreshes again 100 ms later.
        loaddingLayout.stopLoading();
        mHandler.removeMessages(MESSAGE_SHOW_PROGRESS);
        isDragging = false;
        mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_PROGRESS, 100);
    }

    //视频播放的进度值
    private AtomicBoolean isVodFree = new AtomicBoolean(false);
    public void onVideoProcess(int currentProcess, int totalProcess) {
        // A freeProcess above 0 turns the trial on. For example, with freeProcess 30000, a
        // progress of 30500 triggers the trial end. compareAndSet lets this happen only once until
        // the flag is cleared.
        if (uiConfig.getFreeProcess() > 0 && uiConfig.getFreeProcess() < currentProcess){
            if ( isVodFree.compareAndSet(false,true) ){
                mControl.playerErrorEnd(index,5721);
                findViewById(R.id.app_video_ll_bg).setVisibility(VISIBLE);
                freeLayout.setVisibility(View.VISIBLE);
                buttomControlLayout.updatePausePlay(false,isScreenFull);
                if (playerKernel!=null) {
                    playerKernel.stopPlayback();
                }
            }
        }
    }

    //执行暂停
    public void pause() {
        // Does nothing until a kernel exists. The background is hidden and the button is switched
        // to play before the kernel pauses.
        if (this.playerKernel == null){
            return;
        }
        findViewById(R.id.app_video_ll_bg).setVisibility(GONE);
        buttomControlLayout.updatePausePlay(false,isScreenFull);
        this.playerKernel.pause();
    }

    //执行开始
    public void start() {
        // With no kernel this does nothing. With the trial ended it only informs the callback. A
        // finished video is rebuilt through playUrl instead of being resumed.
        if (this.playerKernel == null){
            return;
        }
        findViewById(R.id.app_video_ll_bg).setVisibility(GONE);
        if ( isVodFree.get() ){
            mControl.playerErrorEnd(index,5721);
            return;
        }
        if (playerKernel.isCompleted()){
            this.playUrl(uiConfig,mControl);
        }else {
            this.playerKernel.start();
            buttomControlLayout.updatePausePlay(true,isScreenFull);
            // Starts the progress refresh loop, which continues only while the panel is shown.
            mHandler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS);
        }
    }

    //拖动视频
    public void seekTo(int msec) {
        if (this.playerKernel == null){
            return;
        }
        // Out-of-range targets become 0: a value above the duration and any value of 0 or below
        // both seek to the start.
        if (msec > playerKernel.getDuration()){
            msec = 0;
        }
        if (msec <= 0){
            msec = 0;
        }
        // With a trial set, only targets below the limit are applied. For example, with a limit of
        // 30000, a target of 20000 seeks and clears the trial flag, while 40000 is dropped.
        if( uiConfig.getFreeProcess() > 0 ){
            if ( msec < uiConfig.getFreeProcess() ){
                playerKernel.seekTo(msec);
                isVodFree.set(false);
            }
        } else {
            playerKernel.seekTo(msec);
            isVodFree.set(false);
        }
    }

    //设置速度
    public void setSpeed(float speed) {
        if (this.playerKernel == null){
            return;
        }
        this.playerKernel.setSpeed(speed);
    }

    //获取当前播放进度
    public int getCurrentPosition() {
        // Returns 0 until a kernel exists.
        if (this.playerKernel == null) {
            return 0;
        }
        return playerKernel.getCurrentPosition();
    }
    public int getBufferPosition() {
        return playerKernel.getBufferPosition();
    }

    //获取播放的总时间
    public int getDuration() {
        // Returns 0 until a kernel exists.
        if (this.playerKernel == null) {
            return 0;
        }
        return playerKernel.getDuration();
    }

    /**
     * Each call toggles isShowControlPanl, so callers that need a given result set the flag first.
     * While loading is visible the panel is forced hidden. When locked, only the lock button is
     * toggled. Otherwise the top bar, bottom bar and lock button are toggled together, and the
     * lock button appears only in fullscreen.
     */
    public void operatorPanl() {
        this.topControlLayout.updateViewLayout(isScreenFull);
        this.freeLayout.updateViewLayout(isScreenFull);
        // While loading, every control is hidden and progress refresh and auto-hide stop. The
        // danmaku view stays visible.
        if ( loaddingLayout.getVisibility() == View.VISIBLE ){
            isShowControlPanl = false;
            topControlLayout.onlyShowBackBtn();
            buttomControlLayout.setVisibility(GONE);
            findViewById(R.id.app_video_lock).setVisibility(GONE);
            mHandler.removeMessages(MESSAGE_SHOW_PROGRESS);
            mAutoHideRunnable.stop();
            if (isScreenFull){
                mControl.hideActionBar();
            }else {
                mControl.showActionBar();
            }
            if (mDanmuView != null){
                mDanmuView.setVisibility(VISIBLE);
            }
            return;
        }
        // Locked: the bars stay hidden and only the lock button is toggled. Progress refresh and
        // auto-hide still run, so the lock button fades on its own.
        if (isLock){
            isShowControlPanl = !isShowControlPanl;
            controlLayout.setBackgroundColor(Color.TRANSPARENT);
            if (isShowControlPanl){
                findViewById(R.id.app_video_lock).setVisibility(VISIBLE);
            }else {
                findViewById(R.id.app_video_lock).setVisibility(INVISIBLE);
            }
            topControlLayout.showTopBar(isScreenFull,GONE);
            buttomControlLayout.setVisibility(GONE);
            mDanmuView.setVisibility(VISIBLE);
            mHandler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS);
            mAutoHideRunnable.start();
            if (isScreenFull){
                mControl.hideActionBar();
            }else {
                mControl.showActionBar();
            }
            return;
        }
        // Normal case: the panel opens with a tinted control layer, the play state and a progress
        // loop, or closes and stops both loops.
        isShowControlPanl = !isShowControlPanl;
        buttomControlLayout.updateViewLayout(isScreenFull);
        if (isShowControlPanl){
            controlLayout.setBackgroundColor(UZUtility.parseColor("#33000000"));
            topControlLayout.showTopBar(isScreenFull,VISIBLE);
            if (isScreenFull){
                findViewById(R.id.app_video_lock).setVisibility(VISIBLE);
            }else {
                findViewById(R.id.app_video_lock).setVisibility(GONE);
            }
            buttomControlLayout.setVisibility(VISIBLE);
            buttomControlLayout.updatePausePlay(playerKernel.isPlaying(),isScreenFull);
            mHandler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS);
            mAutoHideRunnable.start();
        }else {
            controlLayout.setBackgroundColor(Color.TRANSPARENT);
            topControlLayout.showTopBar(isScreenFull,GONE);
            buttomControlLayout.setVisibility(GONE);
            findViewById(R.id.app_video_lock).setVisibility(GONE);
            mHandler.removeMessages(MESSAGE_SHOW_PROGRESS);
            mAutoHideRunnable.stop();
        }
        // In every branch that reaches here, the action bar follows the fullscreen state: hidden
        // in fullscreen, shown otherwise.
        if (isScreenFull){
            mControl.hideActionBar();
        }else {
            mControl.showActionBar();
        }
    }


    /**
     * A single pending hide timer. mShouldAutoHide records whether it is armed, so repeated
     * start() calls do not extend the window. The timer restarts only after stop() or after it has
     * run.
     */
    private class AutoHideRunnable implements Runnable {
        /**
         * Hide delay in milliseconds.
         */
        private int AUTO_HIDE_INTERVAL = 5000;
        private boolean mShouldAutoHide = false;

        public AutoHideRunnable() {
        }

        public void start() {
            // Every start also triggers an immediate progress refresh, even when the timer is
            // already armed.
            mHandler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS);
            if (!mShouldAutoHide) {
                mShouldAutoHide = true;
                // Removing the callback before posting keeps at most one hide pending.
                mHandler.removeCallbacks(this);
                mHandler.postDelayed(this, AUTO_HIDE_INTERVAL);
            }
        }

        public void stop() {
            if (mShouldAutoHide) {
                mHandler.removeCallbacks(this);
                mShouldAutoHide = false;
            }
        }

        @Override
        public void run() {
            // Hides the panel through operatorPanl's toggle. Its hide branch calls stop(), which
            // clears mShouldAutoHide so the next start() can arm the timer again.
            if (mShouldAutoHide) {
                mHandler.removeCallbacks(this);
                if (isShowControlPanl){
                    operatorPanl();
                }
            }
        }
    }

    /**
     * Uses mControl first, so it needs a callback set earlier. Each resource is checked for null
     * so the method can run before the first build or run twice.
     */
    public void onDestroy() {
        mControl.showActionBar();
        mHandler.removeMessages(MESSAGE_SHOW_PROGRESS);
        if (mAutoHideRunnable != null){
            mAutoHideRunnable.stop();
        }
        if (mOrientationSensorUtils != null){
            mOrientationSensorUtils.destory();
        }
        if (playerKernel != null){
            playerKernel.stopPlayback();
            playerKernel = null;
        }
        if (mDanmuView != null){
            mDanmuView.release();
            mDanmuView = null;

        }
        // Stops the repeating watermark messages that showTextLogo started.
        logoHandler.removeCallbacksAndMessages(null);
    }

    /***********变形*****************/
    ///同步状态
    public void syncScreenFullState(boolean isFull, boolean isEvent) {
        //是否进入全屏
        isScreenFull = isFull;
        if (isScreenFull){  //播放器横屏
            mControl.hideActionBar();
        }else {
            isLock = false;
            mControl.showActionBar();
        }
        updateTopBar();
        operatorPanl();
    }


    /**
     * The top bar is 48 dp tall in fullscreen or 38 dp otherwise, plus the status bar height when
     * that mode's immersive option is on. For example, if 48 dp is 144 px and the status bar is 72
     * px, the bar is 216 px tall.
     */
    private void updateTopBar(){
        int statusBarHeight = 0;
        if (isScreenFull){
            if (uiConfig.isMaxImmerse()){
                // getIdentifier returns 0 when the resource is missing. The status bar height then
                // stays 0.
                int resourceId = mActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    statusBarHeight = mActivity.getResources().getDimensionPixelSize(resourceId);
                }
            }
        }else {
            if (uiConfig.isSmallImmerse()){
                int resourceId = mActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    statusBarHeight = mActivity.getResources().getDimensionPixelSize(resourceId);
                }
            }
        }
        RelativeLayout topControlLayoutTmp = this.findViewById(R.id.app_video_top_view);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topControlLayoutTmp.getLayoutParams();
        if (isScreenFull){
            layoutParams.height = UZUtility.dipToPix(getContext(), 48) + statusBarHeight;
        }else {
            layoutParams.height = UZUtility.dipToPix(getContext(), 38) + statusBarHeight;
        }
        topControlLayoutTmp.setLayoutParams(layoutParams);
        freeLayout.updateTopBar(isScreenFull,statusBarHeight);
    }

    /**
     * Gestures are refused when the player is locked or when the config disables them for the
     * current mode. onScroll repeats the checks because the detector reports scrolls even after
     * onDown returns false.
     */
    public class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            if (isLock) {
                return false;
            }
            if (isScreenFull){
                if (!uiConfig.isMaxOpenGesture()){
                    return false;
                }
            }else {
                if (!uiConfig.isSmallOpenGesture()){
                    return false;
                }
            }
            // Gives the gesture helper the view width and the current bar progress as the starting
            // point for a seek.
            mVideoGestureUtil.reset(IjkPlayerService.this.getWidth(), buttomControlLayout.getProgress());
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (isLock) {
                return false;
            }
            if (isScreenFull){
                if (!uiConfig.isMaxOpenGesture()){
                    return false;
                }
            }else {
                if (!uiConfig.isSmallOpenGesture()){
                    return false;
                }
            }
            // The overlay height is passed to the helper as the scale for brightness and volume
            // drags.
            mVideoGestureUtil.check(mGestureVolumeBrightnessProgressLayout.getHeight(), e1, e2, distanceX, distanceY);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (freeLayout.getVisibility() == View.VISIBLE){
                return true;
            }
            if (speedLayout.getVisibility() == View.VISIBLE){
                speedLayout.hide();
            }
            operatorPanl();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double taps are consumed and have no effect.
            return true;
        }
    }

    /**
     * Refresh pauses while the thumb is held. On release the seek goes through seekTo's rules and
     * refresh resumes after 1 s. During a user drag only the time text follows the thumb.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            seekTo(bar.getProgress());
            mHandler.removeMessages(MESSAGE_SHOW_PROGRESS);
            isDragging = false;
            mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_PROGRESS, 1000);
        }
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            isDragging = true;
            mHandler.removeMessages(MESSAGE_SHOW_PROGRESS);
        }
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser) {
                return;
            }
            buttomControlLayout.setCurrentTime(generateTime(progress));
       }
    };

    /**
     * Target of a gesture seek; -1 means no seek is pending.
     */
    private int newPosition = -1;
    /**
     * The seek is posted through mHandler after removing any older request, so only the latest
     * target is applied. Auto-hide is armed again whether or not a seek happened.
     */
    private void endGesture() {
        if (newPosition >= 0) {
            mHandler.removeMessages(MESSAGE_SEEK_NEW_POSITION);
            mHandler.sendEmptyMessage(MESSAGE_SEEK_NEW_POSITION);
        }
        mAutoHideRunnable.start();
    }

    /**
     * Repeating watermark. Each message draws its text on the danmaku view and then reposts the
     * same data after arg1 seconds. Missing color and size fall back to defaults, with size 12.0.
     * It stops only when onDestroy clears the handler.
     */
    private Handler logoHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int intervalTime = msg.arg1;
            JSONObject obj = (JSONObject)msg.obj;
            String text = obj.getString("text");
            String color = "#FFFAFA" ;
            if (obj.containsKey("color")){
                color = obj.getString("color");
            }
            Double textSize = 12.0;
            if (obj.containsKey("textSize")){
                textSize = obj.getDouble("textSize");
            }
            mDanmuView.addDanmaku(text,color,false,textSize.floatValue());
            Message message = new Message();
            message.arg1 = intervalTime;
            message.obj = obj;
            // arg1 is in seconds, so an interval of 10 reposts after 10000 ms.
            logoHandler.sendMessageDelayed(message,intervalTime * 1000);
        }
    };


    /**
     * Runs on the main looper. All messages are dropped while no kernel exists.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (IjkPlayerService.this.playerKernel == null) {
                return;
            }
            switch (msg.what) {
                case MESSAGE_START_DOWNLOAD_SPEED:
                    // Formats with decimal units. For example, 1500000 gives "1.50 MB/s", 2500
                    // gives "2.5 KB/s", and 0 or less gives an empty string.
                    long fileSize = playerKernel.getTcpSpeed();
                    String strsize = "";
                    if (fileSize > 0){
                        float size = fileSize;
                        if (size >= 1000 * 1000) {
                            strsize = String.format("%.2f MB/s", size / 1000 / 1000);
                        } else if (size >= 1000) {
                            strsize = String.format("%.1f KB/s", size / 1000);
                        } else {
                            strsize = size + "  B/s";
                        }
                    }
                    IjkPlayerService.this.loaddingLayout.updateLoading(strsize);
                    sendEmptyMessageDelayed(MESSAGE_START_DOWNLOAD_SPEED, 500);
                    break;
                case MESSAGE_SHOW_PROGRESS:
                    // The next refresh is timed to the next whole second of playback. For example,
                    // pos 12345 gives a delay of 1000 - 345 = 655 ms. The loop continues only
                    // while the panel is shown and nothing is being dragged.
                    int pos = syncProgress();
                    if (!isDragging && isShowControlPanl) {
                        msg = obtainMessage(MESSAGE_SHOW_PROGRESS);
                        sendMessageDelayed(msg, 1000 - pos % 1000);
                        buttomControlLayout.updatePausePlay(playerKernel.isPlaying(),isScreenFull);
                    }
                    break;
                case MESSAGE_SEEK_NEW_POSITION:
                    // Applies the pending gesture seek once, then clears the target and the
                    // dragging flag.
                    if (newPosition >= 0) {
                        IjkPlayerService.this.seekTo(newPosition);
                        newPosition = -1;
                        isDragging = false;
                    }
                    break;
            }
        }
    };

    /**
     * Returns 0 without touching the bar while dragging or with no kernel. A position past the
     * duration is clamped to the duration before the bar and time labels are set.
     */
    private int syncProgress() {
        if (isDragging || playerKernel == null) {
            return 0;
        }
        int position = this.playerKernel.getCurrentPosition();
        int duration = this.playerKernel.getDuration();
        int buffer = this.playerKernel.getBufferPosition();
        if (position > duration) {
            position = duration;
        }
        this.buttomControlLayout.setMax(duration);
        this.buttomControlLayout.setProgress(position);
        this.buttomControlLayout.setSecondaryProgress(buffer);
        this.buttomControlLayout.setCurrentTime(generateTime(position));
        this.buttomControlLayout.setEndTime(generateTime(duration));
        return position;
    }

    /**
     * 转换文本
     */
    private String generateTime(int time) {
        // Converts milliseconds to mm:ss, or to hh:mm:ss from one hour up. For example, 3725000
        // gives 3725 s, which becomes 01:02:05, and 65000 becomes 01:05.
        int totalSeconds = time / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds) : String.format("%02d:%02d", minutes, seconds);
    }

    private void showTextAutoWidth(TextView logoTxt, int textLen) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) logoTxt.getLayoutParams();
        // The given length is treated as a width in dp and converted to pixels for the label.
        layoutParams.width = UZUtility.dipToPix(this.getContext(), textLen);
        logoTxt.setLayoutParams(layoutParams);
    }

    //发送弹幕信息
    public void sendDanmu(boolean isClear,boolean isLoop,List<HashMap<String,String>> list){
        // Passes the list to the danmaku view along with the clear and loop options.
        mDanmuView.sendDanmu(isClear,isLoop,list);
    }
    //单条消息
    public void sendDanmu(String text, String color, float textSize){
        mDanmuView.addDanmaku(text,color,false,textSize);
    }
    //时长水印文字
    public void showTextLogo(String text, String color, float textSize, int intervalTime){
        mDanmuView.addDanmaku(text,color,false,textSize);
        JSONObject object = new JSONObject();
        object.put("text",text);
        object.put("color",color);
        object.put("textSize",textSize);
        Message message = new Message();
        message.arg1 = intervalTime;
        message.obj = object;
        logoHandler.sendMessageDelayed(message,intervalTime * 1000);
    }

    public float getCurrentSpeed() {
        // Reads the speed from the kernel; a kernel must already exist.
        return playerKernel.getSpeed();
    }

    public void takeSnapshot(IjkSnapshotListener snapshotListener) {
        // The snapshot result goes to the listener through the kernel.
        playerKernel.takeSnapshot(snapshotListener);
    }

    @Override
    public FrameLayout getRootView() {
        return this;
    }
}
