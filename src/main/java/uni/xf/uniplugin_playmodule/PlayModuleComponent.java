/*
 * Hosts a native video player view inside a uni-app page and connects it to JavaScript in both
 * directions. Page props arrive through dataList, which builds a PlayUIConfig and KernelConfig and
 * initialises the player; JS methods then drive playback, danmu, text logos and snapshots through
 * the same servicePlayer. The player reports clicks, completion and errors back through the
 * IControlPLayer callbacks. Those callbacks move the view between its original parent and the
 * activity content root for full screen, and forward events to JS only for names the page
 * registered via addEvent. mActivity, contentView and the cached parent and layout params are set
 * once at view creation and are shared by every method that reparents the view.
 */
package uni.xf.uniplugin_playmodule;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.britezo.ijkplayer.kernel.IjkSnapshotListener;
import com.britezo.ijkplayer.kernel.KernelConfig;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import uni.xf.uniplugin_playmodule.view.IControlPLayer;
import uni.xf.uniplugin_playmodule.view.IjkPlayerService;
import uni.xf.uniplugin_playmodule.view.PlayUIConfig;
import uni.xf.uniplugin_playmodule.view.UtilsBriteZo;

/**
 * Passed as the IControlPLayer receiver to videoViewInit and playUrl, so the player's button
 * clicks and playback events arrive in the override methods below.
 */
public class PlayModuleComponent extends UniComponent<IjkPlayerService> implements IControlPLayer {
    /**
     * Resolved once by unwrapping the creation context; used for orientation changes, window
     * system UI flags and the cache directory.
     */
    private Activity mActivity;
    /**
     * The activity's android.R.id.content root; the player view is moved here, at full size, while
     * in full screen.
     */
    private ViewGroup contentView;
    /**
     * Original parent of the player view, read in a deferred post after creation so that unfull
     * and the back and full buttons can put the view back where it came from; it stays null until
     * that post has run.
     */
    private ViewGroup parentCache;
    /**
     * Layout params the view had in its original parent, reapplied on every return from full
     * screen so the view regains its page size.
     */
    private ViewGroup.LayoutParams paramsCache;
    /**
     * Each of these flags is set only by addEvent and gates exactly one kind of _fireEvent call,
     * so events the page never registered are not sent.
     */
    private boolean moduleBackBtnContext;
    private boolean moduleFullContext;
    private boolean moduleUnfullContext;
    private boolean moduleEndPlayContext;
    private boolean moduleErrorPlayContext;
    private boolean moduleDownContext;
    private boolean moduleFenxiangContext;
    private boolean moduleBuyContext;
    private IjkPlayerService servicePlayer;
    /**
     * Decor view system UI flags captured at creation, before any immersive change; showActionBar
     * writes this value back.
     */
    private int systemUiVisibility = 0;

    public PlayModuleComponent(UniSDKInstance instance, AbsVContainer parent, int type, AbsComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
    }

    public PlayModuleComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected IjkPlayerService initComponentHostView(Context context) {
        // Walks the ContextWrapper chain, because the component may be handed a wrapper rather
        // than the Activity itself.
        mActivity = scanForActivity(context);
        // With no Activity found, the framework's default host view is returned and servicePlayer
        // stays null.
        if (mActivity == null) {
            return super.initComponentHostView(context);
        }
        // Saved before the player can switch to immersive mode, so showActionBar can later restore
        // the page's original flags.
        systemUiVisibility = mActivity.getWindow().getDecorView().getSystemUiVisibility();
        servicePlayer = new IjkPlayerService(0, null, mActivity);
        // Deferred with post so that the parent and layout params are read after the returned view
        // has been attached; read at this point, before returning, the new view has no parent yet.
        servicePlayer.post(new Runnable() {
            @Override
            public void run() {
                servicePlayer.setBackgroundColor(Color.BLACK);
                paramsCache = servicePlayer.getLayoutParams();
                parentCache = (ViewGroup) servicePlayer.getParent();
            }
        });
        contentView = mActivity.findViewById(android.R.id.content);
        return servicePlayer;
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    /**
     * The component's own teardown runs first, then the player releases its playback through
     * onDestroy.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        servicePlayer.onDestroy();
    }

    /**
     * Maps each JS listener name to a flag. Two names enable each of the end and error flags, so
     * registering either onCompletion or onPlayEnd makes playerCompletion fire onPlayEnd. Unknown
     * names are ignored.
     */
    @Override
    public void addEvent(String event) {
        if (event.equals("onBackClick")) {
            moduleBackBtnContext = true;
        } else if (event.equals("onFull")) {
            moduleFullContext = true;
        } else if (event.equals("onUnFull")) {
            moduleUnfullContext = true;
        } else if (event.equals("onCompletion")) {
            moduleEndPlayContext = true;
        } else if (event.equals("onEndPlay")) {
            moduleErrorPlayContext = true;
        } else if (event.equals("onDown")) {
            moduleDownContext = true;
        } else if (event.equals("onShare")) {
            moduleFenxiangContext = true;
        } else if (event.equals("onBuy")) {
            moduleBuyContext = true;
        } else if (event.equals("onPlayEnd")) {
            moduleEndPlayContext = true;
        } else if (event.equals("onPlayError")) {
            moduleErrorPlayContext = true;
        }
    }

    /**
     * Runs when the page sets the dataList prop. It reads every key with a default when the key is
     * absent, for example no isMaxOpenGesture gives true and no scalingMode gives 0. It then
     * builds a fresh config and initialises the view from it.
     */
    @UniComponentProp(name = "dataList")
    public void dataList(JSONObject jsonObject) {
        int key = 0;
        if (jsonObject.containsKey("key")) {
            key = jsonObject.getIntValue("key");
        }
        String url = null;
        if (jsonObject.containsKey("url")) {
            url = jsonObject.getString("url");
        }
        String title = null;
        if (jsonObject.containsKey("title")) {
            title = jsonObject.getString("title");
        }
        String background = null;
        if (jsonObject.containsKey("background")) {
            background = jsonObject.getString("background");
        }
        JSONArray urlDatas = null;
        if (jsonObject.containsKey("urlDatas")) {
            urlDatas = jsonObject.getJSONArray("urlDatas");
        }
        // With neither a url nor a non-empty urlDatas there is nothing to play, so it returns
        // silently and the player is not initialised; playUrl reports the same case through its
        // callback instead.
        if (TextUtils.isEmpty(url) && (urlDatas == null || urlDatas.size() == 0)) {
            return;
        }
        boolean enableFull = false;
        if (jsonObject.containsKey("enableFull")) {
            enableFull = jsonObject.getBoolean("enableFull");
        }
        boolean isSmallOpenGesture = false;
        if (jsonObject.containsKey("isSmallOpenGesture")) {
            isSmallOpenGesture = jsonObject.getBoolean("isSmallOpenGesture");
        }
        boolean isMaxOpenGesture = true;
        if (jsonObject.containsKey("isMaxOpenGesture")) {
            isMaxOpenGesture = jsonObject.getBoolean("isMaxOpenGesture");
        }
        boolean isSmallImmerse = true;
        if (jsonObject.containsKey("isSmallImmerse")) {
            isSmallImmerse = jsonObject.getBoolean("isSmallImmerse");
        }
        boolean isMaxImmerse = false;
        if (jsonObject.containsKey("isMaxImmerse")) {
            isMaxImmerse = jsonObject.getBoolean("isMaxImmerse");
        }
        int freeProcess = 0;
        if (jsonObject.containsKey("freeProcess")) {
            freeProcess = jsonObject.getIntValue("freeProcess");
        }
        boolean isShowDownload = true;
        if (jsonObject.containsKey("isShowDownload")) {
            isShowDownload = jsonObject.getBoolean("isShowDownload");
        }
        boolean isSmallIShowBack = true;
        if (jsonObject.containsKey("isSmallIShowBack")) {
            isSmallIShowBack = jsonObject.getBoolean("isSmallIShowBack");
        }
        boolean isSmallIShowShare = true;
        if (jsonObject.containsKey("isSmallIShowShare")) {
            isSmallIShowShare = jsonObject.getBoolean("isSmallIShowShare");
        }
        PlayUIConfig config = new PlayUIConfig();
        config.setMaxImmerse(isMaxImmerse);
        config.setSmallImmerse(isSmallImmerse);
        config.setBackgroundPath(background);
        config.setMaxOpenGesture(isMaxOpenGesture);
        config.setSmallOpenGesture(isSmallOpenGesture);
        config.setFreeProcess(freeProcess);
        config.setShowDownload(isShowDownload);
        config.setSmallIShowBack(isSmallIShowBack);
        config.setSmallIShowShare(isSmallIShowShare);
        boolean isAutoPlay = true;
        if (jsonObject.containsKey("isAutoPlay")) {
            isAutoPlay = jsonObject.getBoolean("isAutoPlay");
        }
        boolean isLoop = false;
        if (jsonObject.containsKey("isLoop")) {
            isLoop = jsonObject.getBoolean("isLoop");
        }
        int process = 0;
        if (jsonObject.containsKey("process")) {
            process = jsonObject.getIntValue("process");
        }
        JSONObject headers = null;
        if (jsonObject.containsKey("headers")) {
            headers = jsonObject.getJSONObject("headers");
        }
        JSONObject options = null;
        if (jsonObject.containsKey("options")) {
            options = jsonObject.getJSONObject("options");
        }
        int scalingMode = 0;
        if (jsonObject.containsKey("scalingMode")) {
            scalingMode = jsonObject.getIntValue("scalingMode");
        }
        boolean isLocalCache = false;
        if (jsonObject.containsKey("isLocalCache")) {
            isLocalCache = jsonObject.getBoolean("isLocalCache");
        }
        KernelConfig kernelConfig = new KernelConfig();
        kernelConfig.setAutoPlay(isAutoPlay);
        kernelConfig.setLoop(isLoop);
        kernelConfig.setProcess(process);
        kernelConfig.setHeaders(headers);
        kernelConfig.setOptions(options);
        kernelConfig.setScalingMode(scalingMode);
        kernelConfig.setLocalCache(isLocalCache);
        // Passes the app cache directory through the context; local caching is only switched on
        // when isLocalCache is true.
        kernelConfig.setLocalCachePath(getContext().getCacheDir().getPath());
        config.setKernelConfig(kernelConfig);

        // A single url is wrapped as a one-entry list named 标清, and key is forced to 0 so it
        // indexes that only entry. When urlDatas is given, it wins and url is ignored.
        if (urlDatas == null) {
            urlDatas = new JSONArray();
            JSONObject urlData = new JSONObject();
            urlData.put("name", "标清");
            urlData.put("url", url);
            urlDatas.add(urlData);
            key = 0;
        }
        config.setUrlDatas(urlDatas);
        config.setKey(key);
        config.setTitle(title);
        // The config is stored before videoViewInit so initialisation sees it; this component is
        // passed as the callback receiver.
        servicePlayer.setConfig(config);
        servicePlayer.videoViewInit(this);
        // Only the player's full-screen state is set here; unlike full(), the view is not moved
        // into contentView and the orientation is not changed.
        if (enableFull) {
            servicePlayer.syncScreenFullState(true, false);
        } else {
            servicePlayer.syncScreenFullState(false, false);
        }
    }

    /**
     * Switches to a new source while keeping the current full-screen state. It starts from the
     * config the player already holds, so fields not read here, such as isSmallImmerse and
     * isMaxImmerse, keep the values from dataList. Fields read here fall back to defaults when
     * absent, so a call without background sets the background path to null.
     */
    @UniJSMethod(uiThread = true)
    public void playUrl(JSONObject jsonObject, UniJSCallback callback) {
        int key = 0;
        if (jsonObject.containsKey("key")) {
            key = jsonObject.getIntValue("key");
        }
        String url = null;
        if (jsonObject.containsKey("url")) {
            url = jsonObject.getString("url");
        }
        String title = null;
        if (jsonObject.containsKey("title")) {
            title = jsonObject.getString("title");
        }
        String background = null;
        if (jsonObject.containsKey("background")) {
            background = jsonObject.getString("background");
        }
        JSONArray urlDatas = null;
        if (jsonObject.containsKey("urlDatas")) {
            urlDatas = jsonObject.getJSONArray("urlDatas");
        }
        // Reports failure through the callback with status false and a message, and leaves the
        // current playback untouched.
        if (TextUtils.isEmpty(url) && (urlDatas == null || urlDatas.size() == 0)) {
            JSONObject data = new JSONObject();
            data.put("status", false);
            data.put("msg", "播放地址不能为空");
            callback.invoke(data);
            return;
        }
        boolean isSmallOpenGesture = false;
        if (jsonObject.containsKey("isSmallOpenGesture")) {
            isSmallOpenGesture = jsonObject.getBoolean("isSmallOpenGesture");
        }
        boolean isMaxOpenGesture = true;
        if (jsonObject.containsKey("isMaxOpenGesture")) {
            isMaxOpenGesture = jsonObject.getBoolean("isMaxOpenGesture");
        }
        int freeProcess = 0;
        if (jsonObject.containsKey("freeProcess")) {
            freeProcess = jsonObject.getIntValue("freeProcess");
        }
        boolean isShowDownload = true;
        if (jsonObject.containsKey("isShowDownload")) {
            isShowDownload = jsonObject.getBoolean("isShowDownload");
        }
        boolean isSmallIShowBack = true;
        if (jsonObject.containsKey("isSmallIShowBack")) {
            isSmallIShowBack = jsonObject.getBoolean("isSmallIShowBack");
        }
        boolean isSmallIShowShare = true;
        if (jsonObject.containsKey("isSmallIShowShare")) {
            isSmallIShowShare = jsonObject.getBoolean("isSmallIShowShare");
        }
        // Reuses the player's existing config rather than building a new one, unlike dataList.
        PlayUIConfig config = servicePlayer.getConfig();

        config.setBackgroundPath(background);
        config.setMaxOpenGesture(isMaxOpenGesture);
        config.setSmallOpenGesture(isSmallOpenGesture);
        config.setFreeProcess(freeProcess);
        config.setShowDownload(isShowDownload);
        config.setSmallIShowBack(isSmallIShowBack);
        config.setSmallIShowShare(isSmallIShowShare);
        boolean isAutoPlay = true;
        if (jsonObject.containsKey("isAutoPlay")) {
            isAutoPlay = jsonObject.getBoolean("isAutoPlay");
        }
        boolean isLoop = false;
        if (jsonObject.containsKey("isLoop")) {
            isLoop = jsonObject.getBoolean("isLoop");
        }
        int process = 0;
        if (jsonObject.containsKey("process")) {
            process = jsonObject.getIntValue("process");
        }
        JSONObject headers = null;
        if (jsonObject.containsKey("headers")) {
            headers = jsonObject.getJSONObject("headers");
        }
        JSONObject options = null;
        if (jsonObject.containsKey("options")) {
            options = jsonObject.getJSONObject("options");
        }
        int scalingMode = 0;
        if (jsonObject.containsKey("scalingMode")) {
            scalingMode = jsonObject.getIntValue("scalingMode");
        }
        boolean isLocalCache = false;
        if (jsonObject.containsKey("isLocalCache")) {
            isLocalCache = jsonObject.getBoolean("isLocalCache");
        }
        //配置播放器参数
        KernelConfig kernelConfig = new KernelConfig();
        kernelConfig.setAutoPlay(isAutoPlay);
        kernelConfig.setLoop(isLoop);
        kernelConfig.setProcess(process);
        kernelConfig.setHeaders(headers);
        kernelConfig.setOptions(options);
        kernelConfig.setScalingMode(scalingMode);
        kernelConfig.setLocalCache(isLocalCache);
        // The cache path comes from the activity here, while dataList uses the component context.
        kernelConfig.setLocalCachePath(mActivity.getCacheDir().getPath());
        config.setKernelConfig(kernelConfig);

        // Read before onDestroy tears the playback down, then reapplied after playUrl, so
        // switching sources in full screen stays full screen.
        boolean isFull = servicePlayer.isScreenFull();

        servicePlayer.onDestroy();
        servicePlayer.setConfig(config);
        // Same single-url fallback as in dataList: one entry named 标清 with key reset to 0.
        if (urlDatas == null) {
            urlDatas = new JSONArray();
            JSONObject urlData = new JSONObject();
            urlData.put("name", "标清");
            urlData.put("url", url);
            urlDatas.add(urlData);
            key = 0;
        }
        config.setUrlDatas(urlDatas);
        config.setKey(key);
        config.setTitle(title);
        // The new source starts through playUrl with this component as the receiver; videoViewInit
        // is not called again here.
        servicePlayer.playUrl(config, this);
        servicePlayer.syncScreenFullState(isFull, false);

        // status true only means the request was handed to the player, not that playback has
        // started.
        JSONObject data = new JSONObject();
        data.put("status", true);
        callback.invoke(data);
    }

    @UniJSMethod(uiThread = true)
    public void stop(UniJSCallback callback) {
        servicePlayer.onDestroy();
        JSONObject data = new JSONObject();
        data.put("status", true);
        callback.invoke(data);
    }

    /**
     * Enters full screen from JS. It forces landscape, moves the view from its cached parent into
     * contentView at MATCH_PARENT with zero margins, then syncs the player state. It needs
     * parentCache from the deferred post and, unlike clickFullBtn, fires no onFull event.
     */
    @UniJSMethod(uiThread = true)
    public void full(UniJSCallback callback) {
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        parentCache.removeView(servicePlayer.getRootView());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = 0;
        params.topMargin = 0;
        contentView.addView(servicePlayer.getRootView(), params);
        servicePlayer.syncScreenFullState(true, true);
        JSONObject data = new JSONObject();
        data.put("status", true);
        callback.invoke(data);

    }

    /**
     * Reverses full(): it forces portrait, removes the view from contentView and re-adds it to the
     * original parent with the cached params. No onUnFull event is fired.
     */
    @UniJSMethod(uiThread = true)
    public void unfull(UniJSCallback callback) {
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        contentView.removeView(servicePlayer.getRootView());
        parentCache.addView(servicePlayer.getRootView(), paramsCache);
        servicePlayer.syncScreenFullState(false, true);
        JSONObject data = new JSONObject();
        data.put("status", true);
        callback.invoke(data);
    }

    /**
     * Converts a JS danmu array into string maps for the player. Missing color gives #FFFAFA and
     * missing textSize gives 12, stored as a string. For example {text:"hi"} becomes text hi,
     * color #FFFAFA, textSize "12.0". Items with empty or missing text are dropped without error.
     */
    @UniJSMethod(uiThread = true)
    public void sendDanmuList(JSONObject jsonObject, UniJSCallback callback) {
        boolean isLoop = false;
        if (jsonObject.containsKey("isLoop")) {
            isLoop = jsonObject.getBoolean("isLoop");
        }
        boolean isCleanCache = false;
        if (jsonObject.containsKey("isCleanCache")) {
            isCleanCache = jsonObject.getBoolean("isCleanCache");
        }
        JSONArray data = null;
        if (jsonObject.containsKey("data")) {
            data = jsonObject.getJSONArray("data");
        }
        // An absent or empty array fails through the callback before anything reaches the player.
        if (data == null || data.size() == 0) {
            JSONObject callObj = new JSONObject();
            callObj.put("status", false);
            callObj.put("msg", "data length is 0");
            callback.invoke(callObj);
            return;
        }
        ArrayList<HashMap<String, String>> danmuDatas = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            HashMap<String, String> hashMap = new HashMap<>();
            JSONObject itemObj = data.getJSONObject(i);
            String text = itemObj.getString("text");
            String color = "#FFFAFA";
            if (itemObj.containsKey("color")) {
                color = itemObj.getString("color");
            }
            Double textSize = 12d;
            if (itemObj.containsKey("textSize")) {
                textSize = itemObj.getDouble("textSize");
            }
            if (!TextUtils.isEmpty(text)) {
                hashMap.put("text", text);
                hashMap.put("color", color);
                hashMap.put("textSize", String.valueOf(textSize));
                danmuDatas.add(hashMap);
            }
        }
        // isCleanCache and isLoop are passed straight through to the player, each defaulting to
        // false.
        servicePlayer.sendDanmu(isCleanCache, isLoop, danmuDatas);
        JSONObject callObj = new JSONObject();
        callObj.put("status", true);
        callback.invoke(callObj);
    }

    /**
     * Sends one danmu; color and size fall back to #FFFAFA and 12, and the Double size is narrowed
     * to float for the player.
     */
    @UniJSMethod(uiThread = true)
    public void sendDanmu(JSONObject jsonObject, UniJSCallback callback) {
        String text = jsonObject.getString("text");
        String color = "#FFFAFA";
        if (jsonObject.containsKey("color")) {
            color = jsonObject.getString("color");
        }
        Double textSize = 12d;
        if (jsonObject.containsKey("textSize")) {
            textSize = jsonObject.getDouble("textSize");
        }
        // Text is checked only after the defaults are read; an empty or missing text returns
        // status false and nothing is sent.
        if (TextUtils.isEmpty(text)) {
            JSONObject callObj = new JSONObject();
            callObj.put("status", false);
            callObj.put("msg", "text is null");
            callback.invoke(callObj);
            return;
        }
        servicePlayer.sendDanmu(text, color, textSize.floatValue());
        JSONObject callObj = new JSONObject();
        callObj.put("status", true);
        callback.invoke(callObj);
    }

    /**
     * Shows a text overlay with the same color and size defaults as danmu, plus a step value that
     * defaults to 1 and is handed to the player as given.
     */
    @UniJSMethod(uiThread = true)
    public void showTextLogo(JSONObject jsonObject, UniJSCallback callback) {
        int step = 1;
        if (jsonObject.containsKey("step")) {
            step = jsonObject.getIntValue("step");
        }
        String text = jsonObject.getString("text");
        String color = "#FFFAFA";
        if (jsonObject.containsKey("color")) {
            color = jsonObject.getString("color");
        }
        Double textSize = 12d;
        if (jsonObject.containsKey("textSize")) {
            textSize = jsonObject.getDouble("textSize");
        }
        if (TextUtils.isEmpty(text)) {
            JSONObject callObj = new JSONObject();
            callObj.put("status", false);
            callObj.put("msg", "text is null");
            callback.invoke(callObj);
            return;
        }
        servicePlayer.showTextLogo(text, color, textSize.floatValue(), step);
        JSONObject callObj = new JSONObject();
        callObj.put("status", true);
        callback.invoke(callObj);
    }

    /**
     * Replaces the list of source entries; unlike the other methods, the callback status carries
     * the player's own boolean result instead of a fixed true.
     */
    @UniJSMethod(uiThread = true)
    public void updateUrlDatas(JSONObject jsonObject, UniJSCallback callback) {
        JSONArray urlDatas = null;
        if (jsonObject.containsKey("urlDatas")) {
            urlDatas = jsonObject.getJSONArray("urlDatas");
        }
        if (urlDatas == null || urlDatas.size() == 0) {
            JSONObject callObj = new JSONObject();
            callObj.put("status", false);
            callObj.put("msg", "播放地址不能为空");
            callback.invoke(callObj);
            return;
        }
        boolean status = servicePlayer.updateUrlDatas(urlDatas);
        JSONObject callObj = new JSONObject();
        callObj.put("status", status);
        callback.invoke(callObj);

    }

    @UniJSMethod(uiThread = true)
    public void pause(UniJSCallback callback) {
        servicePlayer.pause();
        JSONObject callObj = new JSONObject();
        callObj.put("status", true);
        callback.invoke(callObj);

    }

    @UniJSMethod(uiThread = true)
    public void start(UniJSCallback callback) {
        servicePlayer.start();
        JSONObject callObj = new JSONObject();
        callObj.put("status", true);
        callback.invoke(callObj);

    }

    /**
     * Seeks to process, which is 0 when the key is absent, so a call without it goes back to the
     * start.
     */
    @UniJSMethod(uiThread = true)
    public void seekTo(JSONObject jsonObject, UniJSCallback callback) {
        int process = 0;
        if (jsonObject.containsKey("process")) {
            process = jsonObject.getInteger("process");
        }
        servicePlayer.seekTo(process);
        JSONObject callObj = new JSONObject();
        callObj.put("status", true);
        callback.invoke(callObj);
    }

    /**
     * Speed defaults to 0 when absent and is passed to the player as a float without range checks.
     */
    @UniJSMethod(uiThread = true)
    public void setSpeed(JSONObject jsonObject, UniJSCallback callback) {
        Double speed = 0d;
        if (jsonObject.containsKey("speed")) {
            speed = jsonObject.getDouble("speed");
        }
        servicePlayer.setSpeed(speed.floatValue());
        JSONObject callObj = new JSONObject();
        callObj.put("status", true);
        callback.invoke(callObj);
    }

    @UniJSMethod(uiThread = true)
    public void getDuration(UniJSCallback callback) {
        JSONObject callObj = new JSONObject();
        callObj.put("status", true);
        callObj.put("duration", servicePlayer.getDuration());
        callback.invoke(callObj);
    }

    @UniJSMethod(uiThread = true)
    public void getCurrentPosition(UniJSCallback callback) {
        JSONObject callObj = new JSONObject();
        callObj.put("status", true);
        callObj.put("currentPosition", servicePlayer.getCurrentPosition());
        callback.invoke(callObj);
    }

    /**
     * The buffer position is returned under the key currentPosition, the same key
     * getCurrentPosition uses, so callers read that key here too.
     */
    @UniJSMethod(uiThread = true)
    public void getBufferPosition(UniJSCallback callback) {
        JSONObject callObj = new JSONObject();
        callObj.put("status", true);
        callObj.put("currentPosition", servicePlayer.getBufferPosition());
        callback.invoke(callObj);
    }

    /**
     * Here status is the full-screen flag itself, not a success indicator.
     */
    @UniJSMethod(uiThread = true)
    public void isFullScreen(UniJSCallback callback) {
        JSONObject callObj = new JSONObject();
        callObj.put("status", servicePlayer.isScreenFull());
        callback.invoke(callObj);
    }

    /**
     * Completes asynchronously: the callback runs inside the snapshot listener, once per outcome.
     * A null bitmap fails with a message. Otherwise the bitmap is written as a JPEG at quality 100
     * to <cacheDir>/<current millis>.jpg and that path is returned. A write error returns the
     * exception message instead.
     */
    @UniJSMethod(uiThread = true)
    public void takeSnapshot(UniJSCallback callback) {
        servicePlayer.takeSnapshot(new IjkSnapshotListener() {
            @Override
            public void getBitmap(Bitmap bitmap) {
                if (bitmap == null) {
                    JSONObject object = new JSONObject();
                    object.put("status", false);
                    object.put("msg", "截图失败");
                    callback.invoke(object);
                    return;
                }
                String path = mActivity.getCacheDir().getPath() + "/" + new Date().getTime() + ".jpg";
                try {
                    FileOutputStream out = new FileOutputStream(path);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                } catch (IOException e) {
                    JSONObject object = new JSONObject();
                    object.put("status", false);
                    object.put("msg", e.getMessage());
                    callback.invoke(object);
                    return;
                }
                JSONObject object = new JSONObject();
                object.put("status", true);
                object.put("path", path);
                callback.invoke(object);

            }
        });

    }

    @UniJSMethod(uiThread = true)
    public void getCurrentSpeed(UniJSCallback callback) {
        JSONObject object = new JSONObject();
        object.put("status", true);
        object.put("currentSpeed", servicePlayer.getCurrentSpeed());
        callback.invoke(object);
    }

    /**
     * The key argument is ignored; onPlayEnd fires with an empty detail when onCompletion or
     * onPlayEnd was registered.
     */
    @Override
    public void playerCompletion(int key) {
        if (moduleEndPlayContext) {
            _fireEvent("onPlayEnd", new JSONObject());
        }
    }


    /**
     * When the back press comes from full screen, it first does what unfull does: portrait, then
     * back to the original parent. The event then carries isFull, the state before the press, so
     * JS can tell a leave-full-screen back from a normal one.
     */
    @Override
    public void clickBackBtn(int key, boolean isFull) {
        if (isFull) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            contentView.removeView(servicePlayer.getRootView());
            parentCache.addView(servicePlayer.getRootView(), paramsCache);
            servicePlayer.syncScreenFullState(false, true);
        }
        if (moduleBackBtnContext) {
            JSONObject object = new JSONObject();
            object.put("isFull", isFull);
            _fireEvent("onBackClick", object);
        }
    }

    /**
     * isFull is the state being requested. true moves the view into contentView in landscape and
     * fires onFull; false restores the original parent in portrait and fires onUnFull. Each event
     * fires only if registered.
     */
    @Override
    public void clickFullBtn(int key, boolean isFull) {
        if (isFull) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            parentCache.removeView(servicePlayer.getRootView());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.leftMargin = 0;
            params.topMargin = 0;
            contentView.addView(servicePlayer.getRootView(), params);
            servicePlayer.syncScreenFullState(true, true);
            if (moduleFullContext) {
                _fireEvent("onFull", new JSONObject());
            }
        } else {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            contentView.removeView(servicePlayer.getRootView());
            parentCache.addView(servicePlayer.getRootView(), paramsCache);
            servicePlayer.syncScreenFullState(false, true);
            if (moduleUnfullContext) {
                _fireEvent("onUnFull", new JSONObject());
            }
        }
    }

    /**
     * Forwards the player's error code as errCode in the onPlayError detail, but only when
     * onEndPlay or onPlayError was registered.
     */
    @Override
    public void playerErrorEnd(int key, int code) {
        if (moduleErrorPlayContext) {
            JSONObject object = new JSONObject();
            object.put("errCode", code);
            _fireEvent("onPlayError", object);
        }
    }

    @Override
    public void onShowThumbnail(final GifImageView ivThumbnail, PlayUIConfig config) {
        final String tempBackUrl = config.getBackgroundPath();
        if (TextUtils.isEmpty(tempBackUrl)) {
            return;
        }
        // Because the suffix match is case-sensitive and needs no dot, a path ending in .GIF takes
        // the bitmap branch.
        if (tempBackUrl.endsWith("gif")) {
            if (tempBackUrl.startsWith("http://") || tempBackUrl.startsWith("https://")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // 利用HttpURLConnection对象从网络中获取GIF数据
                            URL url = new URL(tempBackUrl);
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            // GET请求，读取超时为6秒
                            conn.setRequestMethod("GET");
                            // A 6000 ms read timeout limits how long the background thread waits
                            // for data.
                            conn.setReadTimeout(6000);
                            // 对响应码进行判断
                            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                // 得到输入流
                                InputStream inputStream = conn.getInputStream();
                                final GifDrawable gifDrawable;
                                // The stream is closed in finally, so it is released even when GIF
                                // decoding throws.
                                try {
                                    gifDrawable = new GifDrawable(inputStream);
                                } finally {
                                    inputStream.close();
                                }
                                // The decoded drawable is handed to the UI thread; only a 200
                                // response reaches this point.
                                servicePlayer.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ivThumbnail.setImageDrawable(gifDrawable);
                                    }
                                });
                            }
                            conn.disconnect();
                        } catch (Exception e) {
                        }
                    }
                }).start();
            } else {
                try {
                    // A local GIF path is decoded directly; an IOException, such as a missing
                    // file, is ignored.
                    ivThumbnail.setImageDrawable(new GifDrawable(tempBackUrl));
                } catch (IOException e) {
                }
            }
        } else {
            if (tempBackUrl.startsWith("http://") || tempBackUrl.startsWith("https://")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Fetches the raw bytes on the background thread; decodeByteArray
                            // returns null for undecodable data, and then nothing is posted.
                            byte[] image = UtilsBriteZo.getImage(tempBackUrl);
                            final Bitmap bitMap = BitmapFactory.decodeByteArray(image, 0, image.length);
                            if (bitMap != null) {
                                servicePlayer.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ivThumbnail.setImageBitmap(bitMap);
                                    }
                                });
                            }
                        } catch (Exception e) {
                        }
                    }
                }).start();
            } else {
                // decodeFile returns null for a missing or unreadable file, in which case the
                // thumbnail keeps its current image.
                Bitmap bitMap = BitmapFactory.decodeFile(tempBackUrl);
                if (bitMap != null) {
                    ivThumbnail.setImageBitmap(bitMap);
                }
            }
        }
    }

    /**
     * Switches the window to sticky immersive full screen, applied 500 ms later through the player
     * view's queue; the KITKAT check covers IMMERSIVE_STICKY, which needs API 19.
     */
    @Override
    public void hideActionBar() {
        servicePlayer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            }
        }, 500);
    }

    /**
     * Restores the flags saved in initComponentHostView, also after a 500 ms delay, so a hide
     * followed by a show applies in the order they were queued.
     */
    @Override
    public void showActionBar() {
        servicePlayer.postDelayed(new Runnable() {
            @Override
            public void run() {
                mActivity.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
            }
        }, 500);
    }

    /**
     * position is not used; the event detail is always an empty object.
     */
    @Override
    public void clickDownBtn(int position) {
        if (moduleDownContext) {
            _fireEvent("onDown", new JSONObject());
        }

    }

    @Override
    public void clickShareBtn(int position) {
        if (moduleFenxiangContext) {
            _fireEvent("onShare", new JSONObject());
        }

    }

    @Override
    public void clickBuyBtn(int position) {
        if (moduleBuyContext) {
            _fireEvent("onBuy", new JSONObject());
        }

    }

    /**
     * Recursively unwraps base contexts until it finds an Activity. For example, a ContextWrapper
     * around an Activity returns it after one step, while a chain that ends in a plain context
     * returns null.
     */
    private Activity scanForActivity(Context cont) {
        if (cont == null)
            return null;
        else if (cont instanceof Activity)
            return (Activity) cont;
        else if (cont instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper) cont).getBaseContext());
        return null;
    }

    /**
     * Wraps detail under the key detail in the params map given to fireEvent, so every event this
     * component sends has the same shape.
     */
    private void _fireEvent(String event, JSONObject detail) {
        Map<String, Object> params = new HashMap<>();
        params.put("detail", detail);
        fireEvent(event, params);
    }
}
