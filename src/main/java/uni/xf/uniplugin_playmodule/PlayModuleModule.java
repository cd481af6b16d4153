/*
 * Embeds a single video player in the hosting uni-app page and drives it from JavaScript. play
 * finds the Activity, reads JSON options into a PlayUIConfig with an attached KernelConfig, and
 * adds the player's root view to the activity's content view at a rect given in dp. Every later JS
 * method works on that one stored player and replies through its callback with a status JSON, or
 * with status false when play has not yet been called. The module also implements IControlPLayer,
 * so the player calls back here for button clicks, completion and errors. Those events go to JS
 * callbacks stored by addEvent and are kept alive for repeated use. Switching to and from full
 * screen moves the player view between a match-parent layout and the cached windowed layout, while
 * also changing the requested orientation and the system UI flags.
 */
package uni.xf.uniplugin_playmodule;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.britezo.ijkplayer.kernel.IjkSnapshotListener;
import com.britezo.ijkplayer.kernel.KernelConfig;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import uni.xf.uniplugin_playmodule.view.IControlPLayer;
import uni.xf.uniplugin_playmodule.view.IjkPlayerService;
import uni.xf.uniplugin_playmodule.view.PlayUIConfig;
import uni.xf.uniplugin_playmodule.view.UtilsBriteZo;

/**
 * The state is shared across calls. play sets mActivity, contentView, paramsCache and
 * systemUiVisibility, and the later JS methods and player callbacks read them back without
 * checking them again.
 */
public class PlayModuleModule extends UniModule  implements IControlPLayer
{
    /**
     * Holds the one live player. It is null before play and after stop, and every JS method except
     * addEvent and removeEvent checks it first.
     */
    private IjkPlayerService servicePlayer;
    /**
     * Parent for the player's root view. It is the activity's android.R.id.content frame, looked
     * up afresh on each play.
     */
    private ViewGroup contentView;
    private Activity mActivity;
    /**
     * Windowed layout built from the rect in play. unfull, clickBackBtn and clickFullBtn(false)
     * reuse it to put the view back where it was after full screen.
     */
    private FrameLayout.LayoutParams paramsCache;
    /**
     * Decor view flags captured in play before the player can switch to immersive mode.
     * showActionBar writes them back.
     */
    private int systemUiVisibility = 0;


    /**
     * Each event slot holds at most one JS callback. A second addEvent for the same slot replaces
     * the first, and removeEvent sets the slot back to null so the matching event is dropped.
     */
    private UniJSCallback moduleBackBtnContext;
    private UniJSCallback moduleFullContext;
    private UniJSCallback moduleUnfullContext;
    /**
     * Shared slot, filled by both "onCompletion" and "onPlayEnd" in addEvent and fired by
     * playerCompletion.
     */
    private UniJSCallback moduleEndPlayContext;
    /**
     * Shared slot, filled by both "onEndPlay" and "onPlayError" in addEvent and fired by
     * playerErrorEnd with the error code.
     */
    private UniJSCallback moduleErrorPlayContext;

    private UniJSCallback moduleDownContext;
    private UniJSCallback moduleFenxiangContext;
    private UniJSCallback moduleBuyContext;

    @UniJSMethod(uiThread = true)
    public void addEvent(JSONObject config, UniJSCallback callback){
        // A config without "type" leaves the empty string, which matches no branch, so the
        // callback is simply not stored. Unknown types are ignored in the same way.
        String type = "";
        if (config.containsKey("type"))
        {
            type = config.getString("type");
        }
        // Two pairs of names write to the same field: onCompletion/onPlayEnd and
        // onEndPlay/onPlayError. Registering one name of a pair therefore replaces a callback
        // registered under the other.
        if (type.equals("onBackClick")){
            moduleBackBtnContext = callback;
        }else if (type.equals("onFull")){
            moduleFullContext = callback;
        }else if (type.equals("onUnFull")){
            moduleUnfullContext = callback;
        }else if (type.equals("onCompletion")){
            moduleEndPlayContext = callback;
        }else if (type.equals("onEndPlay")){
            moduleErrorPlayContext = callback;
        }else if (type.equals("onDown")){
            moduleDownContext = callback;
        }else if (type.equals("onShare")){
            moduleFenxiangContext = callback;
        }else if (type.equals("onBuy")){
            moduleBuyContext = callback;
        }else if (type.equals("onPlayEnd")){
            moduleEndPlayContext = callback;
        }else if (type.equals("onPlayError")){
            moduleErrorPlayContext = callback;
        }
    }

    @UniJSMethod(uiThread = true)
    public void removeEvent(JSONObject config){
        // Uses the same name-to-slot mapping as addEvent. Removing one name of an aliased pair
        // also clears the callback registered under its partner, because both names point at one
        // field.
        String type = "";
        if (config.containsKey("type"))
        {
            type = config.getString("type");
        }
        if (type.equals("onBackClick")){
            moduleBackBtnContext = null;
        }else if (type.equals("onFull")){
            moduleFullContext = null;
        }else if (type.equals("onUnFull")){
            moduleUnfullContext = null;
        }else if (type.equals("onCompletion")){
            moduleEndPlayContext = null;
        }else if (type.equals("onEndPlay")){
            moduleErrorPlayContext = null;
        }else if (type.equals("onDown")){
            moduleDownContext = null;
        }else if (type.equals("onShare")){
            moduleFenxiangContext = null;
        }else if (type.equals("onBuy")){
            moduleBuyContext = null;
        }else if (type.equals("onPlayEnd")){
            moduleEndPlayContext = null;
        }else if (type.equals("onPlayError")){
            moduleErrorPlayContext = null;
        }
    }

    @UniJSMethod(uiThread = true)
    public void play(JSONObject config, UniJSCallback callback){
        // The uni-app context may be a ContextWrapper, so scanForActivity unwraps it. If no
        // Activity is found, the method returns without invoking the callback at all.
        mActivity = scanForActivity(mUniSDKInstance.getContext());
        if (mActivity == null) {
            return;
        }
        contentView = mActivity.findViewById(android.R.id.content);
        // Read before any player exists, so the saved value is the page's own UI state and not the
        // immersive flags the player may set later.
        systemUiVisibility = mActivity.getWindow().getDecorView().getSystemUiVisibility();

        int key = 0;
        String url = null;
        String title = null;
        String background = null;
        // Defaults to an empty object, so a call without "rect" gets a match-parent view at
        // margins 0,0.
        JSONObject rect = new JSONObject();
        JSONArray urlDatas = null;

        if (config.containsKey("key"))
        {
            key = config.getIntValue("key");
        }

        if (config.containsKey("url"))
        {
            url = config.getString("url");
        }
        if (config.containsKey("title"))
        {
            title = config.getString("title");
        }
        if (config.containsKey("background"))
        {
            background = config.getString("background");
        }
        if (config.containsKey("rect"))
        {
            rect = config.getJSONObject("rect");
        }

        if (config.containsKey("urlDatas"))
        {
            urlDatas = config.getJSONArray("urlDatas");
        }

        // At least one source is required: a non-empty url, or a non-empty urlDatas array.
        // Otherwise the call fails with status false before any existing player is touched.
        if (TextUtils.isEmpty(url) && (urlDatas == null || urlDatas.size() ==0))
        {
            JSONObject res = new JSONObject();
            res.put("status",false);
            res.put("msg","播放地址不能为空");
            callback.invoke(res);
            return;
        }

        // A previous player is detached and destroyed before the new one is built, so the content
        // view never holds two player views from this module.
        if (servicePlayer != null)
        {
            contentView.removeView(servicePlayer.getRootView());
            servicePlayer.onDestroy();
            servicePlayer = null;
        }

        // Each option below keeps the default written on its declaration unless the key is present
        // in config. For example, omitting "isMaxOpenGesture" leaves it true, while omitting
        // "isSmallOpenGesture" leaves it false.
        boolean isScreenFull = false;
        if (config.containsKey("enableFull"))
        {
            isScreenFull = config.getBoolean("enableFull");
        }

        boolean isSmallOpenGesture = false;
        if (config.containsKey("isSmallOpenGesture"))
        {
            isSmallOpenGesture = config.getBoolean("isSmallOpenGesture");
        }

        boolean isMaxOpenGesture = true;
        if (config.containsKey("isMaxOpenGesture"))
        {
            isMaxOpenGesture = config.getBoolean("isMaxOpenGesture");
        }

        boolean isSmallImmerse = true;
        if (config.containsKey("isSmallImmerse"))
        {
            isSmallImmerse = config.getBoolean("isSmallImmerse");
        }

        boolean isMaxImmerse = false;
        if (config.containsKey("isMaxImmerse"))
        {
            isMaxImmerse = config.getBoolean("isMaxImmerse");
        }

        int freeProcess = 0;
        if (config.containsKey("freeProcess"))
        {
            freeProcess = config.getIntValue("freeProcess");
        }

        boolean isShowDownload = true;
        if (config.containsKey("isShowDownload"))
        {
            isShowDownload = config.getBoolean("isShowDownload");
        }

        boolean isSmallIShowBack = true;
        if (config.containsKey("isSmallIShowBack"))
        {
            isSmallIShowBack = config.getBoolean("isSmallIShowBack");
        }
        boolean isSmallIShowShare = true;
        if (config.containsKey("isSmallIShowShare"))
        {
            isSmallIShowShare = config.getBoolean("isSmallIShowShare");
        }

        // View-level options are gathered here. The playback-level KernelConfig built below is
        // attached to this object at the setKernelConfig call.
        PlayUIConfig playUIConfig = new PlayUIConfig();
        playUIConfig.setMaxImmerse(isMaxImmerse);
        playUIConfig.setSmallImmerse(isSmallImmerse);
        playUIConfig.setBackgroundPath(background);
        playUIConfig.setMaxOpenGesture(isMaxOpenGesture);
        playUIConfig.setSmallOpenGesture(isSmallOpenGesture);
        playUIConfig.setFreeProcess(freeProcess);
        playUIConfig.setShowDownload(isShowDownload);
        playUIConfig.setSmallIShowBack(isSmallIShowBack);
        playUIConfig.setSmallIShowShare(isSmallIShowShare);


        // These defaults (auto play on, loop off, start position 0, scaling mode 0, no cache)
        // apply whenever the key is absent.
        boolean isAutoPlay = true;
        if (config.containsKey("isAutoPlay"))
        {
            isAutoPlay = config.getBoolean("isAutoPlay");
        }
        boolean isLoop = false;
        if (config.containsKey("isLoop"))
        {
            isLoop = config.getBoolean("isLoop");
        }
        int process = 0;
        if (config.containsKey("process"))
        {
            process = config.getIntValue("process");
        }

        JSONObject headers = null;
        if (config.containsKey("headers"))
        {
            headers = config.getJSONObject("headers");
        }

        JSONObject options = null;
        if (config.containsKey("options"))
        {
            options = config.getJSONObject("options");
        }

        int scalingMode = 0;
        if (config.containsKey("scalingMode"))
        {
            scalingMode = config.getIntValue("scalingMode");
        }

        boolean isLocalCache = false;
        if (config.containsKey("isLocalCache"))
        {
            isLocalCache = config.getBoolean("isLocalCache");
        }


        KernelConfig kernelConfig = new KernelConfig();
        kernelConfig.setAutoPlay(isAutoPlay);
        kernelConfig.setLoop(isLoop);
        kernelConfig.setProcess(process);
        kernelConfig.setHeaders(headers);
        kernelConfig.setOptions(options);
        kernelConfig.setScalingMode(scalingMode);
        kernelConfig.setLocalCache(isLocalCache);
        // The cache directory is set even when isLocalCache is false, so the path is always
        // available to the kernel.
        kernelConfig.setLocalCachePath(mActivity.getCacheDir().getPath());

        playUIConfig.setKernelConfig(kernelConfig);

        // A lone url is wrapped into a one-entry list labelled "标清", and key is forced to 0 so
        // that it selects that entry. For example, {url:"a.mp4", key:3} becomes
        // urlDatas=[{name:"标清", url:"a.mp4"}] with key 0. When urlDatas is supplied, key is passed
        // through unchanged.
        if (urlDatas == null){
            urlDatas = new JSONArray();

            JSONObject urlData = new JSONObject();
            urlData.put("name","标清");
            urlData.put("url",url);
            urlDatas.add(urlData);
            key = 0;
        }
        playUIConfig.setUrlDatas(urlDatas);
        playUIConfig.setKey(key);
        playUIConfig.setTitle(title);




        // The rect is given in dp and converted to pixels. For example, x=10 on a density-3.0
        // screen becomes a left margin of 30 px.
        int x = 0;
        int y = 0;
        // A rect without w or h fills the content view in that direction. The x and y margins
        // still apply.
        int w = FrameLayout.LayoutParams.MATCH_PARENT;
        int h = FrameLayout.LayoutParams.MATCH_PARENT;
        if (rect.containsKey("x"))
        {
            x = dipToPix(mActivity,rect.getInteger("x"));
        }
        if (rect.containsKey("y"))
        {
            y = dipToPix(mActivity,rect.getInteger("y"));
        }
        if (rect.containsKey("w"))
        {
            w = dipToPix(mActivity,rect.getInteger("w"));
        }
        if (rect.containsKey("h"))
        {
            h = dipToPix(mActivity,rect.getInteger("h"));
        }

        // This same object is stored and handed to addView, so later restores reuse exactly the
        // windowed position and size.
        paramsCache = new FrameLayout.LayoutParams(w, h);
        paramsCache.leftMargin = x;
        paramsCache.topMargin = y;

        servicePlayer = new IjkPlayerService(0, playUIConfig, mActivity);
        // Passes this module, an IControlPLayer, to the player. That is how the click, completion
        // and error methods at the bottom of this class are reached.
        servicePlayer.videoViewInit(this);
        // Only the player's own full-screen state is synced here. Orientation is not changed, and
        // the view is added with paramsCache even when enableFull is true. The second argument is
        // false here, while full, unfull and the click handlers pass true.
        if (isScreenFull)
        {
            servicePlayer.syncScreenFullState(true,false);
        }else
        {
            servicePlayer.syncScreenFullState(false,false);
        }
        contentView.addView(servicePlayer.getRootView(), paramsCache);

        // status true only means the view was attached. Playback outcomes arrive later through the
        // registered events.
        JSONObject res = new JSONObject();
        res.put("status",true);
        callback.invoke(res);
    }


    @UniJSMethod(uiThread = true)
    public void playUrl(JSONObject config,final  UniJSCallback callback){

        // Switches the source of the existing player without detaching or re-adding its view, so
        // play must have succeeded first.
        if (servicePlayer == null)
        {
            JSONObject res = new JSONObject();
            res.put("status",false);
            res.put("msg","请先调用播放接口");
            callback.invoke(res);
            return;
        }
        int key = 0;
        String url = null;
        String title = null;
        String background = null;
        JSONArray urlDatas = null;

        if (config.containsKey("key"))
        {
            key = config.getIntValue("key");
        }
        if (config.containsKey("url"))
        {
            url = config.getString("url");
        }
        if (config.containsKey("title"))
        {
            title = config.getString("title");
        }
        if (config.containsKey("background"))
        {
            background = config.getString("background");
        }
        if (config.containsKey("urlDatas"))
        {
            urlDatas = config.getJSONArray("urlDatas");
        }

        // Same source check as play: a url or a non-empty urlDatas array is required before
        // anything changes.
        if (TextUtils.isEmpty(url) && (urlDatas == null || urlDatas.size() ==0))
        {
            JSONObject res = new JSONObject();
            res.put("status",false);
            res.put("msg","播放地址不能为空");
            callback.invoke(res);
            return;
        }

        // Unlike play, this method does not read isSmallImmerse, isMaxImmerse or enableFull. Those
        // settings stay as they are on the reused config.
        boolean isSmallOpenGesture = false;
        if (config.containsKey("isSmallOpenGesture"))
        {
            isSmallOpenGesture = config.getBoolean("isSmallOpenGesture");
        }

        boolean isMaxOpenGesture = true;
        if (config.containsKey("isMaxOpenGesture"))
        {
            isMaxOpenGesture = config.getBoolean("isMaxOpenGesture");
        }


        int freeProcess = 0;
        if (config.containsKey("freeProcess"))
        {
            freeProcess = config.getIntValue("freeProcess");
        }

        boolean isShowDownload = true;
        if (config.containsKey("isShowDownload"))
        {
            isShowDownload = config.getBoolean("isShowDownload");
        }

        boolean isSmallIShowBack = true;
        if (config.containsKey("isSmallIShowBack"))
        {
            isSmallIShowBack = config.getBoolean("isSmallIShowBack");
        }
        boolean isSmallIShowShare = true;
        if (config.containsKey("isSmallIShowShare"))
        {
            isSmallIShowShare = config.getBoolean("isSmallIShowShare");
        }

        // The player's current config is changed in place and then passed back with setConfig
        // after onDestroy. Any field not set below keeps its earlier value, including the title
        // and list until they are overwritten further down.
        PlayUIConfig playUIConfig = servicePlayer.getConfig();
        playUIConfig.setBackgroundPath(background);
        playUIConfig.setMaxOpenGesture(isMaxOpenGesture);
        playUIConfig.setSmallOpenGesture(isSmallOpenGesture);
        playUIConfig.setFreeProcess(freeProcess);
        playUIConfig.setShowDownload(isShowDownload);
        playUIConfig.setSmallIShowBack(isSmallIShowBack);
        playUIConfig.setSmallIShowShare(isSmallIShowShare);


        boolean isAutoPlay = true;
        if (config.containsKey("isAutoPlay"))
        {
            isAutoPlay = config.getBoolean("isAutoPlay");
        }
        boolean isLoop = false;
        if (config.containsKey("isLoop"))
        {
            isLoop = config.getBoolean("isLoop");
        }
        int process = 0;
        if (config.containsKey("process"))
        {
            process = config.getIntValue("process");
        }

        JSONObject headers = null;
        if (config.containsKey("headers"))
        {
            headers = config.getJSONObject("headers");
        }

        JSONObject options = null;
        if (config.containsKey("options"))
        {
            options = config.getJSONObject("options");
        }

        int scalingMode = 0;
        if (config.containsKey("scalingMode"))
        {
            scalingMode = config.getIntValue("scalingMode");
        }

        boolean isLocalCache = false;
        if (config.containsKey("isLocalCache"))
        {
            isLocalCache = config.getBoolean("isLocalCache");
        }

        // A fresh KernelConfig is built on every call. Kernel options that this call omits fall
        // back to the defaults here rather than keeping the values from play.
        KernelConfig kernelConfig = new KernelConfig();
        kernelConfig.setAutoPlay(isAutoPlay);
        kernelConfig.setLoop(isLoop);
        kernelConfig.setProcess(process);
        kernelConfig.setHeaders(headers);
        kernelConfig.setOptions(options);
        kernelConfig.setScalingMode(scalingMode);
        kernelConfig.setLocalCache(isLocalCache);
        kernelConfig.setLocalCachePath(mActivity.getCacheDir().getPath());

        playUIConfig.setKernelConfig(kernelConfig);

        // The full-screen state is read before onDestroy and applied again after playUrl. This way
        // the new source opens in the same screen mode the player was in.
        boolean isFull = servicePlayer.isScreenFull();
        servicePlayer.onDestroy();
        servicePlayer.setConfig(playUIConfig);


        // Same lone-url wrapping as in play: one entry labelled "标清", with key forced to 0.
        if (urlDatas == null){
            urlDatas = new JSONArray();

            JSONObject urlData = new JSONObject();
            urlData.put("name","标清");
            urlData.put("url",url);
            urlDatas.add(urlData);
            key = 0;
        }
        playUIConfig.setUrlDatas(urlDatas);
        playUIConfig.setKey(key);
        playUIConfig.setTitle(title);

        servicePlayer.playUrl(playUIConfig,this);

        servicePlayer.syncScreenFullState(isFull,false);

        JSONObject res = new JSONObject();
        res.put("status",true);
        callback.invoke(res);
    }

    @UniJSMethod(uiThread = true)
    public void stop(UniJSCallback callback){
        if (servicePlayer == null)
        {
            JSONObject res = new JSONObject();
            res.put("status",false);
            res.put("msg","请先调用播放接口");
            callback.invoke(res);
            return;
        }

        // After this point servicePlayer is null, so every other JS method answers status false
        // until play is called again.
        contentView.removeView(servicePlayer);
        servicePlayer.onDestroy();
        servicePlayer = null;

        JSONObject res = new JSONObject();
        res.put("status",true);
        callback.invoke(res);
    }

    @UniJSMethod(uiThread = true)
    public void full(UniJSCallback callback){
        if (servicePlayer == null)
        {
            JSONObject res = new JSONObject();
            res.put("status",false);
            res.put("msg","请先调用播放接口");
            callback.invoke(res);
            return;
        }
        // Forces landscape before re-parenting. paramsCache is left untouched, so unfull can later
        // restore the windowed rect.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);


        // Removing and re-adding the view applies the match-parent params with zero margins. It
        // also makes the view the last child of the FrameLayout, so it draws above the page
        // content. The registered onFull callback is not fired from this path.
        contentView.removeView(servicePlayer.getRootView());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = 0;
        params.topMargin = 0;
        contentView.addView(servicePlayer.getRootView(),params);

        servicePlayer.syncScreenFullState(true,true);

        JSONObject res = new JSONObject();
        res.put("status",true);
        callback.invoke(res);
    }

    @UniJSMethod(uiThread = true)
    public void unfull(UniJSCallback callback){
        if (servicePlayer == null)
        {
            JSONObject res = new JSONObject();
            res.put("status",false);
            res.put("msg","请先调用播放接口");
            callback.invoke(res);
            return;
        }

        // Returns to portrait and re-adds the view with the cached windowed params. The onUnFull
        // callback is not fired from this path.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        contentView.removeView(servicePlayer.getRootView());
        contentView.addView(servicePlayer.getRootView(), paramsCache);

        servicePlayer.syncScreenFullState(false,true);

        JSONObject res = new JSONObject();
        res.put("status",true);
        callback.invoke(res);
    }

    @UniJSMethod(uiThread = true)
    public void sendDanmuList(JSONObject config, UniJSCallback callback){

        if (servicePlayer == null)
        {
            JSONObject res = new JSONObject();
            res.put("status",false);
            res.put("msg","请先调用播放接口");
            callback.invoke(res);
            return;
        }

        boolean isLoop = false;
        if (config.containsKey("isLoop"))
        {
            isLoop = config.getBoolean("isLoop");
        }
        boolean isCleanCache = false;
        if (config.containsKey("isCleanCache"))
        {
            isCleanCache = config.getBoolean("isCleanCache");
        }
        JSONArray data = null;
        if (config.containsKey("data"))
        {
            data = config.getJSONArray("data");
        }

        // A missing or empty "data" array fails before anything is sent. A non-empty array whose
        // items all lack text still sends an empty list and returns status true.
        if (data == null || data.size() == 0)
        {
            JSONObject res = new JSONObject();
            res.put("status",false);
            res.put("msg","data length is 0");
            callback.invoke(res);
            return;
        }

        // Each danmu item becomes a string map that the player reads, with three keys: text, color
        // and textSize.
        ArrayList<HashMap<String,String>> temp = new ArrayList<HashMap<String,String>>();

        for (int i=0; i<data.size();i++){
            HashMap<String,String> item = new HashMap<String,String>();

            JSONObject element = data.getJSONObject(i);

            String text = element.getString("text");
            // Items default to colour #FFFAFA and size 12.0 when those keys are absent.
            String color = "#FFFAFA";
            if (element.containsKey("color")){
                color = element.getString("color");
            }

            Double textSize = 12.0;
            if (element.containsKey("textSize")){
                textSize = element.getDouble("textSize").doubleValue();
            }

            // Items with a null or empty text are skipped silently rather than failing the whole
            // call.
            if (!TextUtils.isEmpty(text)){
                item.put("text",text);
                item.put("color",color);
                // The size is stored as a decimal string. For example, textSize 14 becomes "14.0"
                // and the default becomes "12.0".
                item.put("textSize",String.valueOf(textSize));
                temp.add(item);
            }
        }

        // isCleanCache and isLoop go to the player unchanged, and both default to false.
        servicePlayer.sendDanmu(isCleanCache,isLoop,temp);

        JSONObject res = new JSONObject();
        res.put("status",true);
        callback.invoke(res);
    }

    @UniJSMethod(uiThread = true)
    public void sendDanmu(JSONObject config, UniJSCallback callback){
        if (servicePlayer == null)
        {
            JSONObject res = new JSONObject();
            res.put("status",false);
            res.put("msg","请先调用播放接口");
            callback.invoke(res);
            return;
        }

        // A missing "text" key yields null, and the isEmpty check below rejects it with "text is
        // null". Color and size are read before that check but are not used on failure.
        String text = config.getString("text");
        String color = "#FFFAFA";
        if (config.containsKey("color")){
            color = config.getString("color");
        }

        Double textSize = 12.0;
        if (config.containsKey("textSize")){
            textSize = config.getDouble("textSize").doubleValue();
        }

        if (TextUtils.isEmpty(text)){
            JSONObject res = new JSONObject();
            res.put("status",false);
            res.put("msg","text is null");
            callback.invoke(res);
            return;
        }

        // The size is narrowed to float. For example, textSize 16 is sent as 16.0f.
        servicePlayer.sendDanmu(text,color,textSize.floatValue());

        JSONObject res = new JSONObject();
        res.put("status",true);
        callback.invoke(res);
    }

    @UniJSMethod(uiThread = true)
    public void showTextLogo(JSONObject config, UniJSCallback callback){
        if (servicePlayer == null)
        {
            JSONObject res = new JSONObject();
            res.put("status",false);
            res.put("msg","请先调用播放接口");
            callback.invoke(res);
            return;
        }

        // step defaults to 1 and is passed to the player unchanged, together with the same text,
        // colour and size defaults that sendDanmu uses.
        int step = 1;
        if (config.containsKey("step")){
            step = config.getIntValue("step");
        }

        String text = config.getString("text");
        String color = "#FFFAFA";
        if (config.containsKey("color")){
            color = config.getString("color");
        }

        Double textSize = 12.0;
        if (config.containsKey("textSize")){
            textSize = config.getDouble("textSize").doubleValue();
        }

        if (TextUtils.isEmpty(text)){
            JSONObject res = new JSONObject();
            res.put("status",false);
            res.put("msg","text is null");
            callback.invoke(res);
            return;
        }

        servicePlayer.showTextLogo(text,color,textSize.floatValue(),step);

        JSONObject res = new JSONObject();
        res.put("status",true);
        callback.invoke(res);
    }

    /**
     * Only the base behaviour runs here. This module does not pause or resume the player on
     * activity lifecycle changes.
     */
    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }


    @UniJSMethod(uiThread = true)
    public void updateUrlDatas(JSONObject config,  UniJSCallback callback){
        if (servicePlayer == null)
        {
            JSONObject res = new JSONObject();
            res.put("status",false);
            res.put("msg","请先调用播放接口");
            callback.invoke(res);
            return;
        }

        JSONArray urlDatas = null;
        if (config.containsKey("urlDatas"))
        {
            urlDatas = config.getJSONArray("urlDatas");
        }

        // An absent or empty list is rejected here, before the player is asked to do anything.
        if (urlDatas == null || urlDatas.size() == 0)
        {
            JSONObject res = new JSONObject();
            res.put("status",false);
            res.put("msg","播放地址不能为空");
            callback.invoke(res);
            return;
        }

        // Unlike most methods, the reply's status is the player's own boolean result rather than a
        // fixed true.
        boolean result = servicePlayer.updateUrlDatas(urlDatas);

        JSONObject res = new JSONObject();
        res.put("status",result);
        callback.invoke(res);
    }

    @UniJSMethod(uiThread = true)
    public void pause(UniJSCallback callback){
        if (servicePlayer == null)
        {
            JSONObject res = new JSONObject();
            res.put("status",false);
            res.put("msg","请先调用播放接口");
            callback.invoke(res);
            return;
        }

        // Once a player exists, the reply is always status true. It does not report whether the
        // player was actually playing.
        servicePlayer.pause();

        JSONObject res = new JSONObject();
        res.put("status",true);
        callback.invoke(res);
    }

    @UniJSMethod(uiThread = true)
    public void start(UniJSCallback callback){
        if (servicePlayer == null)
        {
            JSONObject res = new JSONObject();
            res.put("status",false);
            res.put("msg","请先调用播放接口");
            callback.invoke(res);
            return;
        }

        // Once a player exists, the reply is always status true. It does not report whether the
        // player was paused.
        servicePlayer.start();

        JSONObject res = new JSONObject();
        res.put("status",true);
        callback.invoke(res);
    }

    @UniJSMethod(uiThread = true)
    public void seekTo(JSONObject config,  UniJSCallback callback){
        if (servicePlayer == null)
        {
            JSONObject res = new JSONObject();
            res.put("status",false);
            res.put("msg","请先调用播放接口");
            callback.invoke(res);
            return;
        }

        // A missing "process" seeks to 0. The value reaches the player in the units the caller
        // used, with no conversion here.
        int process = 0;
        if (config.containsKey("process"))
        {
            process = config.getInteger("process");
        }

        servicePlayer.seekTo(process);

        JSONObject res = new JSONObject();
        res.put("status",true);
        callback.invoke(res);
    }

    @UniJSMethod(uiThread = true)
    public void setSpeed(JSONObject config,  UniJSCallback callback){
        if (servicePlayer == null)
        {
            JSONObject res = new JSONObject();
            res.put("status",false);
            res.put("msg","请先调用播放接口");
            callback.invoke(res);
            return;
        }

        // A missing "speed" sends 0.0f to the player. Any given value is narrowed from double to
        // float.
        Double speed = 0.0;
        if (config.containsKey("speed"))
        {
            speed = config.getDouble("speed");
        }

        servicePlayer.setSpeed(speed.floatValue());

        JSONObject res = new JSONObject();
        res.put("status",true);
        callback.invoke(res);
    }

    @UniJSMethod(uiThread = true)
    public void getDuration(UniJSCallback callback){
        if (servicePlayer == null)
        {
            JSONObject res = new JSONObject();
            res.put("status",false);
            res.put("msg","请先调用播放接口");
            callback.invoke(res);
            return;
        }

        JSONObject res = new JSONObject();
        res.put("status",true);
        // The value comes from the player as is, with no conversion here.
        res.put("duration",servicePlayer.getDuration());
        callback.invoke(res);
    }

    @UniJSMethod(uiThread = true)
    public void getCurrentPosition(UniJSCallback callback){
        if (servicePlayer == null)
        {
            JSONObject res = new JSONObject();
            res.put("status",false);
            res.put("msg","请先调用播放接口");
            callback.invoke(res);
            return;
        }

        JSONObject res = new JSONObject();
        res.put("status",true);
        // The player's position is returned under the key currentPosition.
        res.put("currentPosition",servicePlayer.getCurrentPosition());
        callback.invoke(res);
    }

    @UniJSMethod(uiThread = true)
    public void getBufferPosition(UniJSCallback callback){
        if (servicePlayer == null)
        {
            JSONObject res = new JSONObject();
            res.put("status",false);
            res.put("msg","请先调用播放接口");
            callback.invoke(res);
            return;
        }

        JSONObject res = new JSONObject();
        res.put("status",true);
        // The buffer position is also returned under the key currentPosition, the same key that
        // getCurrentPosition uses.
        res.put("currentPosition",servicePlayer.getBufferPosition());
        callback.invoke(res);
    }

    @UniJSMethod(uiThread = true)
    public void isFullScreen(UniJSCallback callback){
        if (servicePlayer == null)
        {
            JSONObject res = new JSONObject();
            res.put("status",false);
            res.put("msg","请先调用播放接口");
            callback.invoke(res);
            return;
        }

        JSONObject res = new JSONObject();
        // Here status carries the answer itself. A reply with status false and no msg means a
        // windowed player, while status false with a msg means no player exists.
        res.put("status",servicePlayer.isScreenFull());
        callback.invoke(res);
    }


    @UniJSMethod(uiThread = true)
    public void takeSnapshot(UniJSCallback callback){
        if (servicePlayer == null)
        {
            JSONObject res = new JSONObject();
            res.put("status",false);
            res.put("msg","请先调用播放接口");
            callback.invoke(res);
            return;
        }

        // The snapshot result arrives asynchronously through the listener, so the JS callback is
        // invoked from getBitmap and not before this method returns.
        servicePlayer.takeSnapshot(new IjkSnapshotListener(){
            @Override
            public void getBitmap(Bitmap image) {
                // The player reports a failed capture as a null bitmap, which produces status
                // false.
                if (image == null)
                {
                    JSONObject res = new JSONObject();
                    res.put("status",false);
                    res.put("msg","截图失败");
                    callback.invoke(res);
                    return;
                }
                // Each snapshot writes a new file in the activity cache directory, named after the
                // current time in milliseconds followed by ".jpg".
                String filePath = mActivity.getCacheDir().getPath() + "/" + new Date().getTime() + ".jpg";

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(filePath);
                    // JPEG at quality 100, the highest setting. On success the reply carries the
                    // absolute file path under "path".
                    image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();
                } catch (IOException e) {
                    // A write failure replies with status false and the exception's message.
                    JSONObject res = new JSONObject();
                    res.put("status",false);
                    res.put("msg",e.getMessage());
                    callback.invoke(res);
                    return;
                }

                JSONObject res = new JSONObject();
                res.put("status",true);
                res.put("path",filePath);
                callback.invoke(res);
            }
        });
    }




    @UniJSMethod(uiThread = true)
    public void getCurrentSpeed(UniJSCallback callback){
        if (servicePlayer == null)
        {
            JSONObject res = new JSONObject();
            res.put("status",false);
            res.put("msg","请先调用播放接口");
            callback.invoke(res);
            return;
        }

        JSONObject res = new JSONObject();
        res.put("status",true);
        // The value is returned exactly as the player reports it.
        res.put("currentSpeed",servicePlayer.getCurrentSpeed());
        callback.invoke(res);
    }



    @Override
    public void playerCompletion(int key) {
        // The key argument is not used. The callback is kept alive, so every completion fires it
        // again until removeEvent clears it.
        if (moduleEndPlayContext != null)
        {
            JSONObject res = new JSONObject();
            res.put("status",true);
            moduleEndPlayContext.invokeAndKeepAlive(res);
        }
    }

    @Override
    public void clickBackBtn(int key,boolean isFull) {
        // When back is pressed in full screen, the view first returns to portrait and the cached
        // windowed rect, and only then is JS told. onUnFull is not fired from this path.
        if (isFull)
        {//是横屏界面，
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            contentView.removeView(servicePlayer.getRootView());
            contentView.addView(servicePlayer.getRootView(), paramsCache);

            servicePlayer.syncScreenFullState(false,true);
        }

        if (moduleBackBtnContext != null)
        {
            JSONObject res = new JSONObject();
            res.put("status",true);
            // isFull reports the state at the moment of the click. This lets JS tell a back press
            // that only left full screen from a back press in windowed mode.
            res.put("isFull",isFull);
            moduleBackBtnContext.invokeAndKeepAlive(res);
        }
    }

    @Override
    public void clickFullBtn(int key,boolean isFull) {
        // isFull is the target state requested by the player's full-screen button. The layout work
        // matches full() and unfull(), but this path also fires onFull or onUnFull.
        if (isFull)
        {//需要横屏
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            contentView.removeView(servicePlayer.getRootView());
            // Match parent with zero margins covers the whole content view. paramsCache is kept
            // unchanged for the return trip.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.leftMargin = 0;
            params.topMargin = 0;
            contentView.addView(servicePlayer.getRootView(),params);

            servicePlayer.syncScreenFullState(true,true);

            if (moduleFullContext != null)
            {
                JSONObject res = new JSONObject();
                res.put("status",true);
                moduleFullContext.invokeAndKeepAlive(res);
            }
        }else
        {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            contentView.removeView(servicePlayer.getRootView());
            // The cached windowed params from play restore the original position and size.
            contentView.addView(servicePlayer.getRootView(), paramsCache);

            servicePlayer.syncScreenFullState(false,true);
            if (moduleUnfullContext != null)
            {
                JSONObject res = new JSONObject();
                res.put("status",true);
                moduleUnfullContext.invokeAndKeepAlive(res);
            }
        }
    }


    @Override
    public void playerErrorEnd(int key, int code) {
        // status true only means the event was delivered. The player's code is forwarded unchanged
        // as errCode.
        if (moduleErrorPlayContext != null)
        {
            JSONObject res = new JSONObject();
            res.put("status",true);
            res.put("errCode",code);
            moduleErrorPlayContext.invokeAndKeepAlive(res);
        }
    }

    @Override
    public void onShowThumbnail(final GifImageView ivThumbnail, final PlayUIConfig uiConfig) {

        // The thumbnail comes from the backgroundPath set by play or playUrl. An empty path leaves
        // the view unchanged.
        String tempBackUrl = uiConfig.getBackgroundPath();
        if (TextUtils.isEmpty(tempBackUrl)){
            return;
        }

        // The gif check is case sensitive and looks at the very end of the string. For example,
        // "a.GIF" or "a.gif?x=1" take the bitmap branch below.
        if (tempBackUrl.endsWith("gif")){//gif图片
            if (tempBackUrl.startsWith("http://") || tempBackUrl.startsWith("https://")){//网络URL

                // Network reads run on a new thread, and the result is posted to servicePlayer's
                // message queue because views are only touched on the UI thread.
                new Thread(new Runnable() {
                    @Override public void run() {
                        try {
                            URL imageUrl = new URL(tempBackUrl);
                            // A GET with a 6000 ms read timeout is used. Any response other than
                            // 200 leaves the thumbnail unchanged.
                            HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                            //设置访问方法为GET
                            conn.setRequestMethod("GET");
                            //设置超时响应时间
                            conn.setReadTimeout(6000);
                            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                InputStream ips = conn.getInputStream();
                                final GifDrawable gifDrawable;
                                try {
                                    // The whole stream is decoded into the GifDrawable before the
                                    // finally block closes it.
                                    gifDrawable = new GifDrawable(ips);
                                } finally {
                                    ips.close();
                                }


                                servicePlayer.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ivThumbnail.setImageDrawable(gifDrawable);
                                    }
                                });
                            }
                            conn.disconnect();
                        }catch (Exception e){
                        }
                    }
                }).start();


            }else{
                try {
                    // Local GIF paths are decoded synchronously on the calling thread. A read
                    // failure is ignored and the view is left as it was.
                    GifDrawable gifDrawable = new GifDrawable(tempBackUrl);
                    ivThumbnail.setImageDrawable(gifDrawable);
                } catch (IOException e) {
                }
            }
        }else{
            //不是Gif图片
            if (tempBackUrl.startsWith("http://") || tempBackUrl.startsWith("https://")){//网络URL
                new Thread(new Runnable() {
                    @Override public void run() {
                        try {
                            byte[] data = UtilsBriteZo.getImage(tempBackUrl);
                            // decodeByteArray returns null for bytes it cannot decode, and then
                            // nothing is posted. A null data array throws inside the try block and
                            // is swallowed like any other failure.
                            final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                            if (bitmap != null)
                            {
                                servicePlayer.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ivThumbnail.setImageBitmap(bitmap);
                                    }
                                });
                            }
                        }catch (Exception e){
                        }
                    }
                }).start();
            }else{
                // decodeFile returns null for a missing or unreadable file, which leaves the
                // thumbnail unchanged.
                Bitmap bitmap = BitmapFactory.decodeFile(tempBackUrl);
                if (bitmap != null)
                {
                    ivThumbnail.setImageBitmap(bitmap);
                }
            }

        }

    }

    @Override
    public void hideActionBar() {
        // The flags are applied 500 ms later through the player's queue. On API levels below
        // KITKAT nothing is changed, because the immersive sticky flag is only available from
        // KITKAT onward.
        servicePlayer.postDelayed(new Runnable() {
            @Override public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mActivity.getWindow()
                            .getDecorView()
                            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);//全屏幕
                }
            }
        }, 500);
    }

    @Override
    public void showActionBar() {
        // After the same 500 ms delay, the flags captured in play are written back, ending
        // immersive mode.
        servicePlayer.postDelayed(new Runnable() {
            @Override public void run() {
                mActivity.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
            }
        }, 500);
    }

    @Override
    public void clickDownBtn(int key) {
        // The key argument is ignored, and the kept-alive callback fires on every click of the
        // download button.
        if (moduleDownContext != null)
        {
            JSONObject res = new JSONObject();
            res.put("status",true);
            moduleDownContext.invokeAndKeepAlive(res);
        }
    }

    @Override
    public void clickShareBtn(int key) {
        // The key argument is ignored, and the kept-alive callback fires on every click of the
        // share button.
        if (moduleFenxiangContext != null)
        {
            JSONObject res = new JSONObject();
            res.put("status",true);
            moduleFenxiangContext.invokeAndKeepAlive(res);
        }
    }

    @Override
    public void clickBuyBtn(int key) {
        // The key argument is ignored, and the kept-alive callback fires on every click of the buy
        // button.
        if (moduleBuyContext != null)
        {
            JSONObject res = new JSONObject();
            res.put("status",true);
            moduleBuyContext.invokeAndKeepAlive(res);
        }
    }


    /**
     * 找到Activity
     */
    private Activity scanForActivity(Context cont) {
        // Walks the getBaseContext chain recursively until it reaches an Activity or a context
        // that is not a wrapper. For example, an Application unwraps to its base context, which is
        // neither, so the result is null.
        if (cont == null)
            return null;
        else if (cont instanceof Activity)
            return (Activity)cont;
        else if (cont instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper)cont).getBaseContext());

        return null;
    }

    private static int dipToPix(Context context, int dip) {
        // Multiplies dip by the display density and truncates toward zero. For example, 15 dp at
        // density 2.75 is 41.25, which becomes 41 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }
}
