/*
 * Static helpers: a lowercase MD5 hex digest of a string, a dp-to-pixel conversion by screen
 * density, and a direct pass-through to Color.parseColor.
 */
package com.britezo.ijkplayer.kernel;

import android.content.Context;
import android.graphics.Color;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UZUtility {

    public static String toMd5(String data) {
        byte[] tmp = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5"); //加密工具对象MD5
            //加密[进行摘要]  把传过来的数据先转变为字节数组,然后加密返回
            tmp = md.digest(data.getBytes());
        } catch (NoSuchAlgorithmException e) {
            //没有加密算法放回运行时异常
            throw new RuntimeException("NoSuchAlgorithmException", e);
        }
        // tmp的字节数组的每一位类型转为16进制 并且拼接为字符串
        StringBuilder sb = new StringBuilder(tmp.length * 2);
        // Each byte becomes exactly two hex digits, so the digest is always 32 characters; byte
        // 0x0a gives "a" from toHexString, and the padding makes it "0a".
        for (byte aTmp : tmp) {
            //先转换为 0xFF 16进制
            int v = aTmp & 0xff;
            //代表数据还没达到16进制统一换算成2位
            if (v < 16) {
                sb.append(0);//补0
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }

    /**
     * 返回值 是乘以密度
     *
     * @param context Activity activity
     * @param dipVal  dp值
     */
    public static int dipToPix(Context context, int dipVal) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding ±0.5 before the int cast rounds half away from zero: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28, and -10 dp gives -28.
        return (int) (dipVal * scale + (dipVal >= 0 ? 1 : -1) * 0.5f);
    }

    public static int parseColor(String colorString) {
        return Color.parseColor(colorString);
    }
}
