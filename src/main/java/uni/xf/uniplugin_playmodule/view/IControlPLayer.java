/*
 * Callbacks for playback ending or failing, for taps on the back, full-screen, buy, share and
 * download buttons, for hiding and showing the small-screen action bar, and for filling a GIF
 * image view from a PlayUIConfig. Most methods carry an int key; nothing here says what it
 * identifies.
 */
package uni.xf.uniplugin_playmodule.view;

import pl.droidsonroids.gif.GifImageView;

public interface IControlPLayer {
    /**
     * 播放结束退出全屏
     */
    public void playerCompletion(int key);

    /**
     * 播放出错，退出全屏
     */
    public void playerErrorEnd(int key, int errorCode);

    /**
     * 单击退出后
     */
    public void clickBackBtn(int key, boolean isFull);

    /**
     * 切换为全屏和非全屏
     */
    public void clickFullBtn(int key, boolean isFull);

    /**
     * 单击购买按钮
     */
    public void clickBuyBtn(int key);

    /**
     * 单击分享按钮
     */
    public void clickShareBtn(int key);

    /**
     * 小屏隐藏
     */
    public void hideActionBar();

    /**
     * 小屏出现
     */
    public void showActionBar();


    /**
     * 显示缩略图
     *
     * @param imageView gif展示图
     * @param playerUI  播放配置
     */
    public void onShowThumbnail(GifImageView imageView, PlayUIConfig playerUI);


    /**
     * 展示下载列表
     */

    public void clickDownBtn(int key);
}
