/*
 * Fetches a URL with a blocking GET and returns the whole response body as bytes. A non-200 code
 * becomes an IOException carrying the code and the URL.
 */
package uni.xf.uniplugin_playmodule.view;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UtilsBriteZo {

    /**
     * 网络图片：GET 请求，返回响应体的字节。非 200 的响应或网络错误都抛出异常。
     * Blocks, so callers run it off the main thread.
     */
    public static byte[] getImage(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        // 6 s to connect and 6 s for each read.
        conn.setConnectTimeout(6000);
        conn.setReadTimeout(6000);
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                // The whole body is held in memory before it is returned.
                return out.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            // The outer finally also runs when the non-200 exception is thrown, so the connection
            // is released on every path.
            conn.disconnect();
        }
    }
}
