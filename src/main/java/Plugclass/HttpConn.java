/*
 * Fetches a URL and returns the whole reply as UTF-8 text. getStr passes a null form to postStr,
 * so both share one path: open the connection with 10-second connect and read timeouts and
 * m.RequestVersion as User-Agent, optionally write a form body, then read the reply in 1024-char
 * chunks. Any exception, including an HTTP error status that makes getInputStream throw, yields ""
 * rather than null.
 */
package Plugclass;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import myapp.MyApp;

/**
 * 访问商城接口，以文本返回结果
 */
public class HttpConn {

	/**
	 * GET 请求 url，返回内容；出错时返回空字符串，不返回 null
	 */
	public static String getStr(String url, MyApp m) {
		return postStr(url, null, m);
	}

	/**
	 * form 不为空时以表单 POST 提交（如密码，不放进 url），否则同 getStr
	 */
	public static String postStr(String url, Map<String, String> form, MyApp m) {
		StringBuilder sb = new StringBuilder();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("User-Agent", m.RequestVersion);
			if (form != null) {
				StringBuilder body = new StringBuilder();
				for (Map.Entry<String, String> entry : form.entrySet()) {
					// Pairs are joined with & only after the first, and each key and value is
					// UTF-8 percent-encoded, so {a=1, b=x y} becomes a=1&b=x+y; a null value makes
					// encode throw and ends in the "" return.
					body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
							.append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			Reader reader = new InputStreamReader(conn.getInputStream(), "UTF-8");
			char[] buf = new char[1024];
			int len;
			while ((len = reader.read(buf)) != -1) {
				sb.append(buf, 0, len);
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return sb.toString();
	}
}
