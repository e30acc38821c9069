package cn.tordarel.updatelib.http;

/**
 * http cookie 信息（参数中使用，暂不读取）
 */
public class CookieInfo {
}
