/*
 * Tests HttpClientHelper and ApkUpdateBiz.downLoadFile over real HTTP. Each test gets a fresh
 * loopback server that echoes the request line, Content-Type and body back as text, always sets a
 * cookie and answers 404 for /missing. Assertions can therefore compare exactly what the client
 * sent. The last test instead uses the local ShopServer for an APK download with an MD5 check.
 */
package cn.tordarel.updatelib.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Pair;

import cn.tordarel.updatelib.biz.ApkUpdateBiz;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import myapp.TestHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shop.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class HttpClientHelperTest {
    private HttpServer echo;
    private String url;

    /** Answers "METHOD uri content-type" and the request body, with a cookie; /missing answers 404. */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back after start to build url.
        echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        echo.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = exchange.getRequestBody();
                byte[] buf = new byte[4096];
                // The request body is drained fully before replying, since the echo reproduces it.
                for (int len; (len = in.read(buf)) != -1; ) {
                    body.write(buf, 0, len);
                }
                // The first line reads like "POST /f application/x-www-form-urlencoded"; a GET
                // sends no Content-Type, so that part prints null.
                byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + body.toString("UTF-8")).getBytes("UTF-8");
                exchange.getResponseHeaders().add("Set-Cookie", "sid=7; Path=/");
                // The length given is the byte count of the UTF-8 answer, which differs from its
                // char count when the body holds non-ASCII text.
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        echo.start();
        url = "http://127.0.0.1:" + echo.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Stopping with delay 0 frees the port immediately instead of waiting for open exchanges.
        echo.stop(0);
    }

    /**
     * Turns alternating key, value arguments into pairs, e.g. ("k","a b","n",null) gives [(k,a
     * b),(n,null)]; an odd count throws on the missing value.
     */
    private static List<Pair<String, String>> params(String... keyValues) {
        List<Pair<String, String>> params = new ArrayList<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.add(new Pair<>(keyValues[i], keyValues[i + 1]));
        }
        return params;
    }

    @Test
    public void getAppendsEncodedParamsToUrlWithOrWithoutQuery() {
        // A space is expected as + and a null value as an empty value; the trailing null is the
        // absent Content-Type of a GET.
        assertEquals("GET /a?k=a+b&n= null\n", HttpClientHelper.getContent(url + "/a", params("k", "a b", "n", null)));
        // When the URL already has a query, new params are appended with & instead of a second ?,
        // and the non-ASCII value is percent-encoded from its UTF-8 bytes.
        assertEquals("GET /a?x=1&k=%E4%B8%AD null\n", HttpClientHelper.getContent(url + "/a?x=1", params("k", "中")));
    }

    @Test
    public void postSendsFormAndMultipartUpload() throws Exception {
        HttpResult form = HttpClientHelper.post(url + "/f", params("apptype", "1", "name", "a&b"));
        // The & inside a value must be encoded as %26 so it is not read as a separator.
        assertEquals("POST /f application/x-www-form-urlencoded\napptype=1&name=a%26b", form.getText());
        // The echo server's Set-Cookie header is expected back parsed into name sid and value 7.
        assertEquals("sid", form.getCookies()[0].name());
        assertEquals("7", form.getCookies()[0].value());

        File image = File.createTempFile("upload", ".png");
        FileOutputStream out = new FileOutputStream(image);
        out.write(new byte[]{1, 2, 3});
        out.close();
        // The path list supplies the file parts under field name "file", while params become
        // ordinary form parts.
        String multipart = HttpClientHelper.post(url + "/u", params("uid", "7"),
                Arrays.asList(image.getAbsolutePath()), "file").getText();
        assertTrue(multipart, multipart.startsWith("POST /u multipart/form-data; boundary="));
        assertTrue(multipart, multipart.contains("name=\"file\"; filename=\"" + image.getName() + "\""));
        // A .png file is expected to be labelled image/png.
        assertTrue(multipart, multipart.contains("Content-Type: image/png"));
        assertTrue(multipart, multipart.contains("name=\"uid\"\r\nContent-Length: 1\r\n\r\n7"));
        // With a null path list this multipart post is expected to return null rather than a
        // result.
        assertNull(HttpClientHelper.post(url + "/u", params("uid", "7"), null, "file"));
    }

    @Test
    public void non2xxReplyKeepsStatusButGivesNoContent() {
        // get keeps the status of a 404 reply, while getContent and getBinary give null for it; a
        // string that is not a URL gives null from get.
        HttpResult result = HttpClientHelper.get(url + "/missing");
        assertEquals(404, result.getStatusCode());
        assertFalse(result.isStatusOk());
        assertNull(HttpClientHelper.getContent(url + "/missing"));
        assertNull(HttpClientHelper.getBinary(url + "/missing"));
        assertNull(HttpClientHelper.get("not a url"));
    }

    @Test
    public void downLoadFileReportsProgressAndRejectsWrongMd5() throws Exception {
        ShopServer shop = TestHost.startShop();
        // 256 KB of bytes from a fixed seed make a repeatable file big enough for many progress
        // steps.
        byte[] apk = new byte[256 * 1024];
        new Random(3).nextBytes(apk);
        shop.putRelease(apk, 91, "9.1", 0, "");
        // The expected MD5 is taken from the shop's update answer for apptype 1, the same way an
        // update check gets it.
        String md5 = new JSONObject(HttpClientHelper.post(shop.updateUrl(), params("apptype", "1")).getText()).getString("apkmd5");
        String apkUrl = shop.url() + "/apk/app.apk";
        final List<Integer> progress = new ArrayList<>();
        final File[] completed = new File[1];
        ApkUpdateBiz.IDownloadCallback callback = new ApkUpdateBiz.IDownloadCallback() {
            public void onDownloadStart() {
            }

            public void onProgressUpdate(int percent) {
                progress.add(percent);
            }

            public void onDownloadCompleted(File file) {
                completed[0] = file;
            }

            public boolean needStop() {
                return false;
            }

            public void onDownloadStopped() {
            }
        };
        // The callback records every progress percent and the completed file; null is passed as
        // the fourth argument.
        String path = ApkUpdateBiz.downLoadFile(RuntimeEnvironment.getApplication(), apkUrl, "new.apk", null, md5, callback);
        // Progress must end at 100 and arrive in more than ten steps.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertTrue(progress.size() > 10);
        assertEquals(path, completed[0].getAbsolutePath());
        assertEquals(apk.length, completed[0].length());

        try {
            // Replacing the first hex digit gives an altered digest; the call must throw and leave
            // no file at the earlier path.
            ApkUpdateBiz.downLoadFile(RuntimeEnvironment.getApplication(), apkUrl, "new.apk", null, "0" + md5.substring(1), null);
            fail("a wrong MD5 must throw");
        } catch (Exception expected) {
            assertFalse(new File(path).exists());
        }
        shop.stop();
    }
}
