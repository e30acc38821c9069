/*
 * Streams a file through MessageDigest in 8 KB blocks and returns its MD5 as 32 lowercase hex
 * characters.
 */
package cn.tordarel.updatelib.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /**
     * 文件内容的 MD5，十六进制
     */
    public static String getFileMD5String(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // A missing MD5 provider is rethrown as IOException, so callers deal with a single
            // checked exception type.
            throw new IOException(e);
        }
        InputStream is = new FileInputStream(file);
        try {
            byte[] buffer = new byte[1024 * 8];
            int len;
            while ((len = is.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        } finally {
            // The stream is closed even when a read fails partway.
            is.close();
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            // Masking with 0xff stops negative bytes from sign-extending, and %02x pads, so byte
            // 0x0a gives "0a", not "a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
