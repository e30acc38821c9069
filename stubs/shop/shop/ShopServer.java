// Replacement for the shop's PHP back end (index.php?ctrl=app&action=...&datatype=json) and its
// update server: not the shop's code. It runs in-process on 127.0.0.1 at a free port, keeps users,
// orders, QQ and WeChat bindings, WeChat sign-in codes and SMS codes in memory, and answers
// {"error":"true"|"false","msg":...} as the app parses it. An SMS code goes to the phone alone
// (sentCode), and binding checks it. Tests and the start point MyApp.siteurl at url().
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * start() must run before url(), updateUrl() or putRelease(), which read the bound port; it makes
 * an RSA key pair and registers three handlers. /index.php passes the query and form fields to
 * answer(), which dispatches on action: payment needs uid and pwd to match and an order owned by
 * that uid, wxinfo consumes a code once, sendregphone needs an MD5 of deviceId plus phone, and the
 * login actions bind an openid once the SMS code matches, creating a user for an unknown phone.
 * /update returns the putRelease() JSON only when apptype is 1, and /apk/ sends half the file,
 * waits on downloadGate up to 20 seconds, then sends the rest.
 */
public class ShopServer {
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String[]> users = new HashMap<String, String[]>();   // uid -> password, phone, balance
    private final Map<String, String[]> orders = new HashMap<String, String[]>();  // id -> cost, title, uid
    private final Set<String> paidOrders = new HashSet<String>();
    private final Map<String, String> qqBindings = new HashMap<String, String>();  // openid -> uid
    private final Map<String, String> wxBindings = new HashMap<String, String>();
    private final Map<String, String> wxCodes = new HashMap<String, String>();     // code -> openid
    private final Map<String, String> smsCodes = new HashMap<String, String>();    // phone -> code
    private final Map<String, Map<String, String>> received = new HashMap<String, Map<String, String>>();  // path -> last params
    private final StringBuilder accessLog = new StringBuilder();
    private final String wxPayKey = new BigInteger(128, random).toString(16);
    private KeyPair alipayKeys;
    private HttpServer server;
    private byte[] apk;
    private JSONObject release;
    private volatile CountDownLatch downloadGate = new CountDownLatch(0);

    public void start() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        alipayKeys = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/index.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String answer;
                logRequest(exchange);
                try {
                    answer = answer(params(exchange)).toString();
                } catch (JSONException e) {
                    answer = "{\"error\":\"true\",\"msg\":" + JSONObject.quote(e.getMessage()) + "}";
                }
                send(exchange, answer.getBytes("UTF-8"));
            }
        });
        server.createContext("/update", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String answer = "1".equals(receive(exchange).get("apptype")) && release != null ? release.toString() : "{}";
                send(exchange, answer.getBytes("UTF-8"));
            }
        });
        server.createContext("/apk/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                receive(exchange);
                byte[] body = apk == null ? new byte[0] : apk;
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body, 0, body.length / 2);
                out.flush();
                try {
                    downloadGate.await(20, TimeUnit.SECONDS);
                    out.write(body, body.length / 2, body.length - body.length / 2);
                    out.close();
                } catch (Exception e) {
                    exchange.close();
                }
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String updateUrl() {
        return url() + "/update";
    }

    public synchronized void addUser(String uid, String password, String phone, String balance) {
        users.put(uid, new String[]{password, phone, balance});
    }

    public synchronized void addOrder(String id, String cost, String title, String uid) {
        orders.put(id, new String[]{cost, title, uid});
    }

    /** A WeChat sign-in code, as WeChat's server would turn it into the user's openid. */
    public synchronized void addWxCode(String code, String openid) {
        wxCodes.put(code, openid);
    }

    /** Binds a QQ ("qq") or WeChat ("wx") openid to a user. */
    public synchronized void bind(String platform, String openid, String uid) {
        ("qq".equals(platform) ? qqBindings : wxBindings).put(openid, uid);
    }

    /** The SMS code last sent to that phone. */
    public synchronized String sentCode(String phone) {
        return smsCodes.get(phone);
    }

    /** Until releaseDownloads(), an APK download sends half the file and waits: a download under way. */
    public void holdDownloads() {
        downloadGate = new CountDownLatch(1);
    }

    public void releaseDownloads() {
        downloadGate.countDown();
    }

    /** The parameters of the last request to that path ("/update" or "/apk/app.apk"). */
    public synchronized Map<String, String> lastParams(String path) {
        return received.get(path);
    }

    /** The request lines of the shop's pages, as a web server's access log keeps them. */
    public synchronized String accessLog() {
        return accessLog.toString();
    }

    private synchronized void logRequest(HttpExchange exchange) {
        accessLog.append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI()).append('\n');
    }

    private synchronized Map<String, String> receive(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        received.put(exchange.getRequestURI().getPath(), params);
        return params;
    }

    public synchronized String balanceOf(String uid) {
        return users.get(uid)[2];
    }

    public synchronized boolean isPaid(String orderId) {
        return paidOrders.contains(orderId);
    }

    /** The release the update check answers with; apkmd5 is computed from the file's bytes. */
    public synchronized void putRelease(byte[] apkBytes, int verCode, String verName, int type, String instruction)
            throws Exception {
        apk = apkBytes;
        release = new JSONObject().put("apkmd5", md5(apkBytes)).put("apkurl", url() + "/apk/app.apk")
                .put("appname", "ttxxp").put("instruction", instruction).put("type", type)
                .put("verCode", verCode).put("verName", verName);
    }

    private synchronized JSONObject answer(Map<String, String> p) throws JSONException {
        String action = String.valueOf(p.get("action"));
        if (action.equals("apppaydata") || action.equals("appacoutpay")) {
            String[] user = users.get(p.get("uid"));
            if (user == null || !user[0].equals(p.get("pwd"))) {
                return reply("true", "nologin");
            }
            String[] order = orders.get(p.get("orderid"));
            if (order == null || !order[2].equals(p.get("uid"))) {
                return reply("true", "订单不存在");
            }
            return action.equals("apppaydata") ? payData(p.get("orderid"), order, user) : accountPay(p.get("orderid"), order, user);
        } else if (action.equals("qqinfo")) {
            if (isEmpty(p.get("access_token")) || isEmpty(p.get("openid"))) {
                return reply("true", "QQ授权无效");
            }
            return reply("false", userMsg(qqBindings.get(p.get("openid"))));
        } else if (action.equals("wxinfo")) {
            String openid = wxCodes.remove(p.get("code"));
            if (openid == null) {
                return reply("true", "微信授权码无效");
            }
            return reply("false", userMsg(wxBindings.get(openid)).put("openid", openid));
        } else if (action.equals("sendregphone")) {
            String phone = String.valueOf(p.get("phone"));
            if (!md5((p.get("deviceId") + phone).getBytes()).equals(p.get("token"))) {
                return reply("true", "请求验证失败");
            }
            if (!phone.matches("^1[3-9]\\d{9}$")) {
                return reply("false", "录入的手机号错误验证失败");
            }
            String code = String.format("%06d", random.nextInt(1000000));
            smsCodes.put(phone, code);
            return reply("false", "验证码已发送");
        } else if (action.equals("wxlogin") || action.equals("qqlogin")) {
            String phone = p.get("phone");
            String code = smsCodes.get(phone);
            if (isEmpty(p.get("openid")) || code == null || !code.equals(p.get("phonecode"))) {
                return reply("true", "验证码错误");
            }
            smsCodes.remove(phone);
            String uid = null;
            for (Map.Entry<String, String[]> user : users.entrySet()) {
                if (user.getValue()[1].equals(phone)) {
                    uid = user.getKey();
                }
            }
            if (uid == null) {
                uid = String.valueOf(users.size() + 1000);
                addUser(uid, new BigInteger(64, random).toString(16), phone, "0");
            }
            bind(action.startsWith("qq") ? "qq" : "wx", p.get("openid"), uid);
            return reply("false", userMsg(uid));
        }
        return reply("true", "未知接口");
    }

    private JSONObject payData(String orderId, String[] order, String[] user) throws JSONException {
        JSONObject alipay = new JSONObject().put("support", "1").put("PARTNER", "2088000000000000")
                .put("SELLER", "pay@shop.example")
                .put("RSA_PRIVATE", Base64.getEncoder().encodeToString(alipayKeys.getPrivate().getEncoded()))
                .put("RSA_PUBLIC", Base64.getEncoder().encodeToString(alipayKeys.getPublic().getEncoded()))
                .put("Notify_Url", url() + "/alipay_notify.php").put("wmrid", orderId)
                .put("paytype", order[1]).put("allcost", order[0]);
        String prepayId = "wx" + new BigInteger(64, random).toString(16);
        String nonceStr = new BigInteger(64, random).toString(16);
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String sign = md5(("appid=wxshopapp&noncestr=" + nonceStr + "&package=Sign=WXPay&partnerid=1900000000&prepayid="
                + prepayId + "&timestamp=" + timestamp + "&key=" + wxPayKey).getBytes()).toUpperCase();
        JSONObject weixin = new JSONObject().put("support", "1").put("appid", "wxshopapp")
                .put("partnerid", "1900000000").put("prepayid", prepayId).put("noncestr", nonceStr)
                .put("timestamp", timestamp).put("package", "Sign=WXPay").put("sign", sign);
        JSONObject plate = new JSONObject().put("support", "1").put("acountcost", user[2]);
        return reply("false", new JSONObject().put("alipay", alipay).put("weixin", weixin).put("plate", plate)
                .put("allcost", order[0]).put("titlename", order[1]));
    }

    private JSONObject accountPay(String orderId, String[] order, String[] user) throws JSONException {
        if (paidOrders.contains(orderId)) {
            return reply("true", "订单已支付");
        }
        BigDecimal balance = new BigDecimal(user[2]);
        if (balance.compareTo(new BigDecimal(order[0])) < 0) {
            return reply("true", "账户余额不足");
        }
        user[2] = balance.subtract(new BigDecimal(order[0])).toPlainString();
        paidOrders.add(orderId);
        return reply("false", "支付成功");
    }

    private JSONObject userMsg(String uid) throws JSONException {
        if (uid == null) {
            return new JSONObject().put("phone", "");
        }
        String[] user = users.get(uid);
        return new JSONObject().put("uid", uid).put("phone", user[1]).put("logo", "/upload/logo/" + uid + ".png")
                .put("temp_password", user[0]);
    }

    private static JSONObject reply(String error, Object msg) throws JSONException {
        return new JSONObject().put("error", error).put("msg", msg);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The query string's parameters, and a POST's form fields. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int len; (len = in.read(buf)) != -1; ) {
            body.write(buf, 0, len);
        }
        Map<String, String> params = new HashMap<String, String>();
        for (String part : ((query == null ? "" : query) + "&" + body.toString("UTF-8")).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
