package Plugclass;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import myapp.MyApp;

/**
 * 访问商城接口，以文本返回结果
 */
public class HttpConn {

	/**
	 * GET 请求 url，返回内容；出错时返回空字符串，不返回 null
	 */
	public static String getStr(String url, MyApp m) {
		StringBuilder sb = new StringBuilder();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("User-Agent", m.RequestVersion);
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
