/*
 * Holds a snapshot of an OkHttp response. The constructor reads the status code, success flag,
 * headers, cookies and the whole body at once, so the getters keep working after the response is
 * consumed. The text getters decode the stored bytes with a chosen charset. A null response leaves
 * status -1, failure and no body.
 */
package cn.tordarel.updatelib.http;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.Headers;
import okhttp3.Response;

public class HttpResult {
    private static final String TAG = "ViviTV/HttpResult";
    private byte[] response;
    private Cookie[] cookies;
    private Headers headers;
    private HeaderInfo[] headerInfoArray;
    /**
     * -1 marks a result built without a response.
     */
    private int statusCode = -1;
    private boolean succeed = false;

    public HttpResult(Response response) {
        if (response == null) {
            return;
        }
        headers = response.headers();
        // Parsed from this response's Set-Cookie headers against the request URL, separately from
        // the client's cookie jar.
        cookies = Cookie.parseAll(response.request().url(), headers).toArray(new Cookie[0]);
        statusCode = response.code();
        succeed = response.isSuccessful();

        try {
            // bytes() reads the whole body into memory and closes it; if reading fails the body
            // stays null, while the status and headers are kept.
            this.response = response.body().bytes();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    public Cookie[] getCookies() {
        return cookies;
    }


    /**
     * 获取http响应头信息
     *
     * @return
     */
    public HeaderInfo[] getHeaders() {
        // Builds one HeaderInfo per distinct name, and for a repeated header headers.get keeps
        // only the last value. The list is rebuilt on every call; toArray reuses the cached array
        // when its length fits.
        if (headers == null)
            return null;

        if (headerInfoArray == null) {
            headerInfoArray = new HeaderInfo[headers.names().size()];
        }
        List<HeaderInfo> listHeaderInfoList = new ArrayList<>();
        for (String name : headers.names()) {
            listHeaderInfoList.add(new HeaderInfo(name, headers.get(name)));
        }

        headerInfoArray = listHeaderInfoList.toArray(headerInfoArray);
        return headerInfoArray;
    }

    /**
     * 获取http响应头信息
     *
     * @return
     */
    public HeaderInfo getHeader(String headerName) {
        if (headers == null || TextUtils.isEmpty(headerName))
            return null;

        for (String name : headers.names()) {
            // Matches case-insensitively but returns the name as the server sent it.
            if (headerName.equalsIgnoreCase(name)) {
                return new HeaderInfo(name, headers.get(name));
            }
        }
        return null;
    }

    public String getHtml() {
        try {
            return (getText("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getHtml(String charset) {
        return getText(charset);
    }

    /**
     * 获取http响应结果
     *
     * @return
     */
    public byte[] getResponse() {
        if (response == null)
            return null;

        // Returns a copy so callers cannot alter the stored body.
        return Arrays.copyOf(response, response.length);
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * 获取返回值，字符集默认utf-8
     *
     * @return
     */
    public String getText() {
        return getText("UTF-8");
    }

    /**
     * A null or empty charset falls back to UTF-8; an unknown charset name is logged and gives
     * null.
     */
    public String getText(String charset) {
        if (response == null)
            return null;

        // 字符集
        if (TextUtils.isEmpty(charset))
            charset = "utf-8";

        try {
            return new String(response, charset);

        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * http响应状态是否为成功(2xx)
     *
     * @return
     */
    public final boolean isStatusOk() {
        // Mirrors OkHttp's isSuccessful, true only for codes 200 to 299; setStatusCode does not
        // change it.
        return succeed;
    }

    @Override
    public String toString() {
        return "HttpResult [cookies=" + Arrays.toString(cookies) + ", statusCode=" + statusCode + "]";
    }

}
