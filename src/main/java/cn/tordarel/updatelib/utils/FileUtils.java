/*
 * Grants read permission on a file to all users, not only its owner.
 */
package cn.tordarel.updatelib.utils;

import java.io.File;

public class FileUtils {

    /**
     * 让安装程序能读取缓存目录中下载的 APK
     */
    public static void modifyFile(File file) {
        file.setReadable(true, false);
    }
}
