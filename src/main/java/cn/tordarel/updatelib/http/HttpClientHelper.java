/*
 * Static helpers that run synchronous GET and POST requests through one shared OkHttp client and
 * wrap each response in an HttpResult, returning null when the call throws. Short overloads fill
 * in nulls and SO_TIMEOUT and delegate to the full get or post. getContent and getBinary turn a
 * result into text or bytes only for 2xx responses. The client stores cookies per host in a static
 * map, so cookies set by one response go out on later requests to that host. The class also offers
 * a reachability check over HttpURLConnection and converters from a map to key/value pairs.
 */
package cn.tordarel.updatelib.http;

import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClientHelper {

    /**
     * Seconds: the client builder applies both timeouts with TimeUnit.SECONDS.
     */
    private static final int CONNECT_TIMEOUT = 6;
    private static final int READ_TIMEOUT = 6;

    private static final String USER_AGENT = "Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1";
    /**
     * Default handed to the full get and post as soTimeout by the shorter overloads.
     */
    private static final int SO_TIMEOUT = 5000;
    /**
     * Cookie lists keyed only by host name, so paths, ports and schemes of the same host share one
     * entry.
     */
    private static final HashMap<String, List<Cookie>> COOKIE_STORE = new HashMap<>();
    /**
     * Shared empty list handed back for hosts with no stored cookies, so loadForRequest never
     * returns null.
     */
    private static final List<Cookie> EMPTY_COOKIE = new ArrayList<>(0);
    private static final ExecutorService POOL_INTERNAL = Executors.newSingleThreadExecutor();

    /**
     * One client for every call, so the connection pool and the cookie jar are shared;
     * retryOnConnectionFailure lets OkHttp retry a request after a failed connection.
     */
    private static OkHttpClient CLIENT = new OkHttpClient.Builder()
            .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .cookieJar(new CookieJar() {
                @Override
                public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                    // put replaces the whole list, so a later response from the same host drops
                    // cookies stored from an earlier one, even ones with other names.
                    COOKIE_STORE.put(url.host(), cookies);
                }

                @Override
                public List<Cookie> loadForRequest(HttpUrl url) {
                    List<Cookie> cookies = COOKIE_STORE.get(url.host());
                    return cookies == null ? EMPTY_COOKIE : cookies;
                }
            })
            .retryOnConnectionFailure(true)
            .build();

    /**
     * Appends params as a query string, adds headers, then executes on the calling thread and
     * blocks until the response arrives. Any exception, such as a bad URL or a network failure,
     * gives null. A non-2xx response still yields an HttpResult, so callers must check isStatusOk.
     */
    public static HttpResult get(String url, HeaderInfo[] headerInfos, List<Pair<String, String>> params, CookieInfo[] cookieInfos, int soTimeout) {
        Request.Builder builder = new Request.Builder().get();
        try {
            if (params != null && params.size() > 0) {
                StringBuilder sb;
                if (url.indexOf("?") >= 0) {
                    sb = new StringBuilder("&");
                } else {
                    sb = new StringBuilder("?");
                }
                for (int i = 0; i < params.size(); i++) {
                    if (i > 0)
                        sb.append("&");

                    Pair<String, String> pair = params.get(i);
                    // Only values are URL-encoded as UTF-8; names are appended as given, and a
                    // null value yields an empty one such as "b=".
                    String value = pair.second == null ? "" : URLEncoder.encode(pair.second, "UTF-8");
                    sb.append(String.format("%s=%s", pair.first, value));
                }

                url += sb.toString();
            }

            if (headerInfos != null && headerInfos.length > 0) {
                for (HeaderInfo headerInfo : headerInfos) {
                    builder.addHeader(headerInfo.getName(), headerInfo.getValue());
                }
            }

            builder.url(url);
            Response response = CLIENT.newCall(builder.build()).execute();
            return new HttpResult(response);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resolves a fixed host with the client's Dns and joins the addresses with no separator, so
     * addresses A and B give "AB"; a failed lookup throws UnknownHostException.
     */
    private static String getDnsResult() throws UnknownHostException {
        List<InetAddress> lookup = CLIENT.dns().lookup("update-host.example");
        if (lookup == null)
            return "";

        StringBuilder result = new StringBuilder();
        if (lookup != null) {
            for (int i = 0; i < lookup.size(); i++) {
                result.append(lookup.get(i).getHostAddress());
            }
        }

        return result.toString();
    }

    /**
     * This and the following GET overloads pass null for omitted arguments and SO_TIMEOUT as the
     * timeout.
     */
    public static HttpResult get(String url, HeaderInfo[] headerInfos) {
        return get(url, headerInfos, null, null, SO_TIMEOUT);
    }

    public static HttpResult get(String url, HeaderInfo[] headerInfos, List<Pair<String, String>> params) {
        return get(url, headerInfos, params, null, SO_TIMEOUT);
    }

    public static HttpResult get(String url, List<Pair<String, String>> params) {
        return get(url, null, params, null, SO_TIMEOUT);
    }

    public static HttpResult get(String url) {
        return get(url, null, null, null, SO_TIMEOUT);
    }

    public static String getContent(String url) {
        return getContent(url, null, null);
    }

    public static String getContent(String url, List<Pair<String, String>> params) {
        return getContent(url, null, params);
    }

    /**
     * Decodes the body as UTF-8 only for a 2xx response; a failed call and a non-2xx status both
     * give null, so callers cannot tell them apart.
     */
    public static String getContent(String url, HeaderInfo[] headerInfos, List<Pair<String, String>> params) {
        HttpResult result = get(url, headerInfos, params);
        if (result != null && result.isStatusOk()) {
            return result.getHtml();
        }

        return null;
    }

    /**
     * Sends params as a URL-encoded form body, an empty form when there are none. Exceptions are
     * printed before the method returns null.
     */
    public static HttpResult post(String url, HeaderInfo[] headerInfos, List<Pair<String, String>> params, CookieInfo[] cookieInfos, int soTimeout) {
        Request.Builder builder = new Request.Builder().url(url);
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        try {
            if (params != null && params.size() > 0) {
                for (Pair<String, String> pair : params) {
                    formBodyBuilder.add(pair.first, pair.second);
                }
            }

            if (headerInfos != null && headerInfos.length > 0) {
                for (HeaderInfo headerInfo : headerInfos) {
                    builder.addHeader(headerInfo.getName(), headerInfo.getValue());
                }
            }

            builder.post(formBodyBuilder.build());

            Response response = CLIENT.newCall(builder.build()).execute();
            return new HttpResult(response);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 提交文件
     *
     * @param url
     * @param headerInfos
     * @param params
     * @param filePaths
     * @param key
     * @param cookieInfos
     * @param soTimeout
     * @return
     */
    public static HttpResult post(String url, HeaderInfo[] headerInfos, List<Pair<String, String>> params, List<String> filePaths, String key, CookieInfo[] cookieInfos, int soTimeout) {
        // Builds a multipart form in which every path becomes a file part under the same field
        // name key, typed image/png whatever the file holds, followed by one text part per param.
        // Params pass through a HashMap, so a duplicate name keeps only its last value and the
        // parts lose the list order.
        Request.Builder builder = new Request.Builder().url(url);
        MultipartBody.Builder formBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        MediaType fileType = MediaType.parse("image/png");
        try {
            HashMap<String,String> imagesTarget = new HashMap<>();
            if (params != null && params.size() > 0) {
                for (Pair<String, String> pair : params) {
                    imagesTarget.put(pair.first, pair.second);//所需数据放入map中
                }
            }

            if (headerInfos != null && headerInfos.length > 0) {
                for (HeaderInfo headerInfo : headerInfos) {
                    builder.addHeader(headerInfo.getName(), headerInfo.getValue());
                }
            }
            //取出图片的数据
            List<File> list =new ArrayList<>();
            // filePaths must not be null; a null list throws here and the method returns null. A
            // missing file fails only when the body is written during the call, which also ends in
            // null.
            for (int i=0;i<filePaths.size();i++){
                File file = new File(filePaths.get(i));
                list.add(file);
            }
            for (File filepath : list){
                formBodyBuilder.addFormDataPart(key, filepath.getName(), RequestBody.create(fileType, filepath));//将文件数据放入封装里，发送到服务端
            }
            if (!imagesTarget.isEmpty()){
                Iterator<String> keyIter = imagesTarget.keySet().iterator();
                while (keyIter.hasNext()){
                    String keyItem= keyIter.next();
                    // With no media type the value is encoded as UTF-8 and the part carries no
                    // Content-Type header, only the Content-Disposition naming the field.
                    RequestBody itemBody = RequestBody.create(null,imagesTarget.get(keyItem));
                    formBodyBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + keyItem+"\""), itemBody);//将文件以外的数据放在同一个封装里
                }
            }
            builder.post(formBodyBuilder.build());
            Response response = CLIENT.newCall(builder.build()).execute();//发送
            return new HttpResult(response);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * These form-post overloads fill in nulls and SO_TIMEOUT and end in the five-argument post.
     */
    public static HttpResult post(String url, HeaderInfo[] headerInfos, List<Pair<String, String>> params) {
        return post(url, headerInfos, params, null, SO_TIMEOUT);
    }

    public static HttpResult post(String url, HeaderInfo[] headerInfos, List<Pair<String, String>> params, CookieInfo[] cookieInfos) {
        return post(url, headerInfos, params, cookieInfos, SO_TIMEOUT);
    }

    public static HttpResult post(String url, HeaderInfo[] headerInfos) {
        return post(url, headerInfos, null, null, SO_TIMEOUT);
    }

    public static HttpResult post(String url, List<Pair<String, String>> params) {
        return post(url, null, params, null, SO_TIMEOUT);
    }

    /**
     * 提交文件
     *
     * @param url
     * @param params
     * @param filePaths
     * @param name
     * @return
     */
    public static HttpResult post(String url, List<Pair<String, String>> params, List<String> filePaths, String name) {
        // Multipart upload without headers; name becomes the field name shared by every file part.
        return post(url, null, params, filePaths, name, null, SO_TIMEOUT);
    }

    /**
     * Returns a copy of the body bytes for a 2xx GET, or null on failure or any other status.
     */
    public static byte[] getBinary(String url) {
        HttpResult result = get(url);
        if (result != null && result.isStatusOk()) {
            return result.getResponse();
        }

        return null;
    }

    /**
     * Uses a plain HttpURLConnection outside the shared client, so neither stored cookies nor the
     * client timeouts apply. getResponseCode sends the default GET and follows same-protocol
     * redirects. Only a final 200 returns true, so a 204 or any other 2xx returns false, as does
     * any exception.
     */
    public static boolean isAccessible(String url) {
        if (TextUtils.isEmpty(url))
            return false;

        try {
            URL urlObj = new URL(url);
            HttpURLConnection urlCon = (HttpURLConnection) urlObj.openConnection();
            int responseCode = urlCon.getResponseCode();
            urlCon.disconnect();
            if (responseCode == 200) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String getResultRedirecUrl(String url) {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            return urlConnection.getURL().toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return url;
        } catch (IOException e) {
            e.printStackTrace();
            return url;
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    /**
     * 将map转换为pair类型的数组
     *
     * @param map
     * @return
     */
    public static Pair<String, String>[] mapToPairs(Map<String, String> map) {
        // Makes one pair per key in the map's iteration order; an empty map gives null rather than
        // an empty array, and a null map throws NullPointerException.
        Set<String> keys = map.keySet();
        if (keys == null || keys.size() == 0)
            return null;

        String[] keyArr = keys.toArray(new String[0]);
        // Java cannot create a generic array directly, so a raw Pair array is created and assigned
        // unchecked.
        Pair<String, String>[] pairs = new Pair[keyArr.length];

        for (int i = 0; i < keyArr.length; i++) {
            pairs[i] = new Pair<String, String>(keyArr[i], map.get(keyArr[i]));
        }

        return pairs;
    }

    /**
     * 将map转换为pair List类型
     *
     * @param map
     * @return
     */
    public static List<Pair<String, String>> mapToPairsList(Map<String, String> map) {
        // Same result as mapToPairs but as a list; an empty map gives null, which get and post
        // treat as having no params.
        Set<String> keys = map.keySet();
        if (keys == null || keys.size() == 0)
            return null;

        String[] keyArr = keys.toArray(new String[0]);
        List<Pair<String, String>> pairs = new ArrayList<>();

        for (int i = 0; i < keyArr.length; i++) {
            pairs.add(new Pair<String, String>(keyArr[i], map.get(keyArr[i])));
        }

        return pairs;
    }
}
