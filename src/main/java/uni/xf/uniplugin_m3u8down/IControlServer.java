/*
 * Single-method callback through which a server start reports its status string.
 */
package uni.xf.uniplugin_m3u8down;

public interface IControlServer {
    void onSucc(String status);
}
