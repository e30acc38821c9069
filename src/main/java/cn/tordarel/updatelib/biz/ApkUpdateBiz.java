/*
 * Talks to the update server. parseUpdateInfo posts apptype=1 plus the caller's parameters to a
 * URL and maps the JSON reply into an ApkUpdateInfo. downLoadFile adds the parameters to the file
 * URL as a query string and streams the response into the app cache directory. While downloading,
 * it reports progress and polls for cancellation through IDownloadCallback, then checks the result
 * against an expected MD5.
 */
package cn.tordarel.updatelib.biz;

import android.content.Context;
import android.util.Pair;

import cn.tordarel.updatelib.http.HttpClientHelper;
import cn.tordarel.updatelib.http.HttpResult;
import cn.tordarel.updatelib.http.NetWorkHelper;
import cn.tordarel.updatelib.models.ApkUpdateInfo;
import cn.tordarel.updatelib.utils.MD5Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

public class ApkUpdateBiz {

    private static OkHttpClient CLIENT;

    static {
        CLIENT = new OkHttpClient.Builder().build();
    }

    /**
     * 根据 url 从服务器下载文件
     *
     * @param context    context
     * @param fileUrl    文件 url
     * @param fileName   要存储的文件的文件名
     * @param parameters 下载的参数
     * @return 存储的文件路径 如果下载被中止返回 <c>null</c>
     * @throws Exception 下载失败抛出异常
     */
    public static String downLoadFile(Context context, String fileUrl, String fileName, HashMap<String, String> parameters, String fileMD5, IDownloadCallback callback) throws Exception {
        // The target file sits in the app cache directory, and any existing file with the same
        // name is deleted first.
        File file = new File(context.getCacheDir().getAbsolutePath(), fileName);


        if (file.exists()) {
            file.delete();
        }

        StringBuilder urlStringBuilder = new StringBuilder();
        urlStringBuilder.append(fileUrl);
        if (fileUrl.contains("?")) {
            urlStringBuilder.append("&");
        } else {
            urlStringBuilder.append("?");
        }

        urlStringBuilder.append(convertToQueryStr(parameters));

        String url = urlStringBuilder.toString();

        InputStream is = null;
        FileOutputStream fos = null;
        try {
            if (file.exists() && MD5Util.getFileMD5String(file).equalsIgnoreCase(fileMD5)) {
                if (callback != null)
                    callback.onDownloadCompleted(file);
                return file.getAbsolutePath();
            }

            if (file.exists()) {
                file.delete();
            }

            URLConnection conn = new URL(url).openConnection();
            conn.setDoInput(true);
            conn.setDefaultUseCaches(false);
            is = new BufferedInputStream(conn.getInputStream());

            int total = conn.getContentLength();
            fos = new FileOutputStream(file);
            byte[] bytes = new byte[1024 * 8];
            int len;
            int totalLen = 0;
            int reportedProgress = 0;
            if (callback != null)
                callback.onDownloadStart();
            while (true) {
                len = is.read(bytes);
                if (len == -1)
                    break;
                fos.write(bytes, 0, len);
                totalLen += len;
                boolean cancel = false;

                if (callback != null) {
                    // Progress is a float percentage. For example, 2,500,000 of 10,000,000 bytes
                    // gives 25. It is reported only after rising by at least one whole point, so
                    // each percentage is passed to the callback at most once.
                    int currentProgress = (int) (totalLen * 1.0f / total * 100);
                    if (currentProgress - reportedProgress >= 1) {
                        callback.onProgressUpdate(currentProgress);
                        reportedProgress = currentProgress;
                    }
                }

                // needStop is polled after every chunk of up to 8 KB. On a stop, the partial file
                // is deleted, onDownloadStopped fires and the method returns null.
                if (callback != null)
                    if (callback.needStop()) {
                        cancel = true;
                    }

                if (cancel) {
                    fos.close();
                    file.delete();
                    callback.onDownloadStopped();
                    return null;
                }
            }
            // The stream is closed before hashing so that the whole file is on disk. It is then
            // set to null so the finally block does not close it again.
            fos.close();
            fos = null;
            // A null expected MD5 skips verification. On a mismatch, the file is deleted and an
            // exception is thrown, so onDownloadCompleted is not called.
            if (fileMD5 != null && !fileMD5.equalsIgnoreCase(MD5Util.getFileMD5String(file))) {
                file.delete();
                throw new Exception("MD5 of downloaded file does not match");
            }
            if (callback != null)
                callback.onDownloadCompleted(file);
            return file.getAbsolutePath();
        } finally {
            if (is != null)
                is.close();
            if (fos != null)
                fos.close();
        }
    }

    /**
     * 获取更新信息
     *
     * @param context    context
     * @param url        url
     * @param parameters 参数
     * @return ApkUpdateInfo
     * @throws Exception 调用 HTTP 网络接口抛出异常
     */
    public static ApkUpdateInfo parseUpdateInfo(Context context, String url, HashMap<String, String> parameters) throws Exception {
        // The method returns null without any request when no network is available, and also when
        // the POST yields no result. Callers must handle null.
        if (!NetWorkHelper.isNetworkAvailable(context)) {
            return null;
        }
        try {
            List params = new ArrayList<>();
            // apptype=1 is always sent first, followed by the caller's parameters.
            params.add(new Pair("apptype", "1"));
            if (parameters != null && !parameters.isEmpty()) {
                params.addAll(HttpClientHelper.mapToPairsList(parameters));
            }
            HttpResult result = HttpClientHelper.post(url, params);
            if (result == null) {
                return null;
            }
            JSONObject json = new JSONObject(result.getText(null));

            ApkUpdateInfo info = new ApkUpdateInfo();

            // getString and getInt throw if a key is missing or has the wrong type, and that
            // exception propagates to the caller.
            info.setApkMd5(json.getString("apkmd5"));
            info.setApkUrl(json.getString("apkurl"));
            info.setAppName(json.getString("appname"));
            info.setInstruction(json.getString("instruction"));
            info.setType(json.getInt("type"));
            info.setVerCode(json.getInt("verCode"));
            info.setVerName(json.getString("verName"));


            return info;

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 将参数转换为 Query String
     */
    private static String convertToQueryStr(HashMap<String, String> parameters) throws UnsupportedEncodingException {
        // Null parameters give an empty string. Otherwise each key and value is UTF-8 URL-encoded
        // and followed by "&", so the result always ends in "&". For example, {a: "b c"} gives
        // "a=b+c&". The order follows HashMap iteration, not insertion order.
        if (parameters == null) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            Iterator<String> sit = parameters.keySet().iterator();
            while (sit.hasNext()) {
                String key = sit.next();
                String value = parameters.get(key);
                sb.append(String.format(Locale.CHINA, "%s=%s", URLEncoder.encode(key, "UTF-8"), URLEncoder.encode(value, "UTF-8")));
                sb.append("&");
            }
            return sb.toString();
        }
    }

    /**
     * During a streamed download, onDownloadStart fires once before the first read. Each chunk may
     * then trigger onProgressUpdate and always triggers needStop. The download ends in
     * onDownloadCompleted or onDownloadStopped, or in neither if an exception is thrown.
     */
    public interface IDownloadCallback {
        void onDownloadStart();

        void onProgressUpdate(int percent);

        void onDownloadCompleted(File file);

        boolean needStop();

        void onDownloadStopped();
    }
}
