/*
 * Static file helpers: recursive copy, move, delete and size of directory trees, plus saving a
 * bitmap as PNG and a TCP reachability probe. The download module uses getDirSize and deleteFile
 * to measure and clear its cache. copyDir walks a tree, creating target folders and copying each
 * file with copyFile. moveFile chains copyDir and deleteFile, so the source is removed only after
 * a full copy. The copy helpers report failure as false rather than throwing, while deleteFile
 * reports nothing.
 */
package uni.xf.uniplugin_m3u8down;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class FileOperator {

    /**
     * 复制文件夹（以及文件夹下的所有文件到指定位置）
     *
     * @param srcPath 源地址
     * @param newPath 新地址
     */
    public static boolean copyDir(String srcPath, String newPath) {

        File dir = new File(srcPath);
        // A missing source, or any file under it that could not be copied, returns false.
        if (!dir.exists()) {//源目录不存在
            return false;
        }
        boolean copied = true;
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();//源文件夹下的所有文件
            File targetFile = new File(newPath);
            if (!targetFile.exists()) {//如果该目录不存在
                targetFile.mkdirs();//新建目录
            }
            // Children are written to newPath + name with no separator added, so newPath must end
            // with one: copyDir("/a", "/b/") copies /a/x.ts to /b/x.ts and /a/d/ to /b/d/.
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {//如果文件还有文件夹，递归调用
                    // &= keeps copied false once any file or subtree fails, while the loop still
                    // tries the remaining entries.
                    copied &= copyDir(files[i].getPath() + "/", newPath + files[i].getName() + "/");
                } else {
                    copied &= copyFile(files[i].getPath(), newPath + files[i].getName());
                }
            }
        } else {
            // A plain file is copied into newPath treated as a folder, keeping its own name.
            copied = copyFileToDir(srcPath, newPath);
        }
        return copied;
    }

    /**
     * 自定义文件复制位置
     *
     * @param src  源路径（包括文件名和后缀名）
     * @param desc 目标路径（包括文件名和后缀名）
     * @return true：复制成功      false：复制失败
     */
    private static boolean copyFile(String src, String desc) {
        // Overwrites desc if it exists; any exception, including a missing source, returns false,
        // and try-with-resources closes both streams either way.
        try (//源文件
             InputStream in = new FileInputStream(src);
             //新文件
             OutputStream out = new FileOutputStream(desc)) {
            //每次复制1024个字节
            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 at end of file, which ends the loop; the file moves in chunks of up
            // to 1024 bytes.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * 将文件复制到指定文件夹下
     *
     * @param src  源路径（包括文件名和后缀名）
     * @param desc 目标文件夹
     * @return true：复制成功      false：复制失败
     */
    public static boolean copyFileToDir(String src, String desc) {
        //将源路径用文件表示出
        File srcPath = new File(src);
        //将目标路径用文件表示出
        File descPath = new File(desc);
        //目标文件夹不存在则新建
        if (!descPath.exists()) {
            // mkdir creates only the last path level, so the parent of desc must already exist for
            // the copy to succeed.
            descPath.mkdir();
        }
        //将文件名与目标文件夹拼接在一起，以形成新的路径
        descPath = new File(desc + File.separator + srcPath.getName());
        //将descPath对象再次转换成目标路径
        desc = descPath.toString();
        try (//源文件
             InputStream in = new FileInputStream(src);
             //新文件
             OutputStream out = new FileOutputStream(desc)) {
            //每次复制1024个字节
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * 移动文件
     */
    public static boolean moveFile(String oldPath, String newPath) {
        // The source is deleted only after copyDir returns true, that is when every file was copied.
        if (copyDir(oldPath, newPath)) {
            File file = new File(oldPath);
            deleteFile(file);
            return true;
        }
        return false;
    }

    /**
     * 删除文件
     */
    public static void deleteFile(File file) {
        // Depth-first: children go before their directory because File.delete fails on a non-empty
        // directory; delete results are ignored.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File file1 : files) {
                deleteFile(file1);
            }
        } else {
            file.delete();
        }
        file.delete();
    }

    /**
     * 计算文件或目录的大小（以“兆”为单位）
     */
    public static double getDirSize(File file) {

        //判断文件是否存在
        if (file.exists()) {
            //如果是目录则递归计算其内容的总大小
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                double size = 0;
                // Sizes add up recursively in megabytes, e.g. a 3145728-byte file counts 3.0, and
                // an empty directory adds 0.
                for (File f : children)
                    size += getDirSize(f);
                return size;
            } else {//如果是文件则直接返回其大小,以“兆”为单位
                return (double) file.length() / 1024 / 1024;
            }
        } else {
            // A missing path prints a message and counts as 0.0 instead of failing.
            System.out.println("文件或者文件夹不存在，请检查路径是否正确！");
            return 0.0;
        }

    }

    /**
     * Replaces any existing file at path with the bitmap as PNG; Android ignores the quality value
     * for PNG. Returns false when compress fails or an IOException occurs.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 90, out)) {
                out.flush();
                return true;
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True only when a TCP connect to host:port succeeds; no timeout is given, so the call blocks
     * until the system connect completes or fails, and an unresolvable host gives false. The
     * socket is closed in every case, ignoring close errors.
     */
    public static boolean isHostConnectable(String host, int port) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port));
        } catch (Exception e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (Exception e) {

            }
        }

        return true;
    }
}
