/*
 * Checks the hospital upload actions UploadReport, UploadMessage and UploadQA against a local HTTP
 * server that records every request and answers the same JSON status. Each call passes the page's
 * data object, with httpUrl pointing at the server, and a JSON array of photo URIs. The tests read
 * the multipart body back as name=content pairs to check which fields and files were sent, and in
 * what order. Other tests cover the WebView cookie and two overlapping calls. They also cover
 * failures, which must answer before any request is made.
 */
package com.neusoft.plugins.hospital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.valnono.pregnant.AppHarness;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadsTest {
    private final AppHarness app = new AppHarness();
    /**
     * Filled on the server's threads and read by the test with a timed poll, so a request that
     * never arrives fails the test instead of hanging it.
     */
    private final LinkedBlockingQueue<Object[]> requests = new LinkedBlockingQueue<Object[]>();
    private HttpServer server;
    private String url;
    private Headers headers;
    private String body;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(new Object[] {exchange.getRequestHeaders(),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)});
            byte[] answer = "{\"status\":\"saved\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hospital/upload";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Sends the action as the page does. */
    private AppHarness.Results send(String feature, String action, JSONObject data, String... files) throws Exception {
        JSONArray photos = new JSONArray();
        for (String file : files) {
            photos.put(file);
        }
        // The target address travels inside the data object, so every action posts to this server.
        data.put("httpUrl", url);
        return app.exec(feature, action, data.toString(), photos.toString());
    }

    /** Sends the action and keeps the request the server got. */
    private void upload(String feature, String action, JSONObject data, String... files) throws Exception {
        // The server's JSON answer comes back to the page unchanged as the success message.
        assertEquals("{\"status\":\"saved\"}", send(feature, action, data, files).next().getStrMessage());
        Object[] request = requests.poll(10, TimeUnit.SECONDS);
        headers = (Headers) request[0];
        body = (String) request[1];
    }

    private static String file(String content) throws Exception {
        File file = File.createTempFile("upload", ".jpg");
        Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        return "file://" + file.getPath();
    }

    /** Each part's name and content, in order, as "name=content;". */
    private String parts() {
        StringBuilder parts = new StringBuilder();
        // A part's name comes from its header and its content runs from the blank line to the next
        // boundary line; DOTALL lets the lazy match cross header lines.
        Matcher part = Pattern.compile("name=\"([^\"]+)\".*?\r\n\r\n(.*?)\r\n--", Pattern.DOTALL).matcher(body);
        while (part.find()) {
            parts.append(part.group(1)).append('=').append(part.group(2)).append(';');
        }
        return parts.toString();
    }

    @Test
    public void reportGoesUpWithItsPhotosAndTheWebViewCookie() throws Exception {
        JSONObject data = new JSONObject().put("userId", "u1").put("productId", "p2").put("trialsId", "t3")
                .put("reportTitle", "B-scan").put("reportContent", "normal").put("imgUrl", "");
        upload("UploadReport", "uploadReport", data, file("photo one"));
        // The first photo goes before the data fields and any further photos follow them, as the
        // three-photo call below shows.
        assertEquals("uploadFile=photo one;userId=u1;productId=p2;trialsId=t3;reportTitle=B-scan;reportContent=normal;imgUrl=;",
                parts());
        // With no cookie set for the URL no Cookie header is sent; after setCookie, the WebView's
        // session cookie goes along with the upload.
        assertNull(headers.getFirst("Cookie"));

        CookieManager.getInstance().setCookie(url, "JSESSIONID=abc123");
        upload("UploadReport", "uploadReport", data, file("photo one"), file("photo two"), file("photo three"));
        assertEquals("uploadFile=photo one;userId=u1;productId=p2;trialsId=t3;reportTitle=B-scan;reportContent=normal;imgUrl=;"
                + "uploadFile=photo two;uploadFile=photo three;", parts());
        assertEquals("JSESSIONID=abc123", headers.getFirst("Cookie"));
    }

    @Test
    public void messageAndItsReplyGoUpWithPhotosAndSound() throws Exception {
        JSONObject data = new JSONObject().put("userId", "u1").put("hospitalId", "h9").put("messageTitle", "fever")
                .put("message", "38.5").put("imgUrl", "").put("soundUrl", "");
        upload("UploadMessage", "uploadMessage", data);
        // Without files there is no file part at all, only the data fields in their order.
        assertEquals("userId=u1;hospitalId=h9;messageTitle=fever;message=38.5;imgUrl=;soundUrl=;", parts());

        String sound = file("voice");
        upload("UploadMessage", "uploadMessage", data.put("soundUrl", sound), file("photo one"), file("photo two"));
        // The sound file's content goes last under uploadSound, while soundUrl still carries the
        // path the page gave.
        assertEquals("uploadFile=photo one;userId=u1;hospitalId=h9;messageTitle=fever;message=38.5;imgUrl=;soundUrl=" + sound
                + ";uploadFile=photo two;uploadSound=voice;", parts());

        upload("UploadMessage", "uploadRepliedMessage",
                new JSONObject().put("userId", "u1").put("messageId", "m4").put("content", "thanks").put("soundUrl", ""));
        assertEquals("userId=u1;messageId=m4;content=thanks;soundUrl=;", parts());
    }

    @Test
    public void questionAndItsReplyGoUpWithPhotosAndSound() throws Exception {
        JSONObject data = new JSONObject().put("userId", "u1").put("goldcoinNum", "5").put("content", "diet?")
                .put("imgUrl", "").put("soundUrl", "");
        upload("UploadQA", "uploadQA", data);
        // For questions the user id is sent under the name data.userId, unlike in the other
        // uploads.
        assertEquals("data.userId=u1;goldcoinNum=5;content=diet?;imgUrl=;soundUrl=;", parts());

        upload("UploadQA", "uploadQA", data, file("a"), file("b"), file("c"), file("d"), file("e"));
        assertEquals("uploadFile=a;data.userId=u1;goldcoinNum=5;content=diet?;imgUrl=;soundUrl=;"
                + "uploadFile=b;uploadFile=c;uploadFile=d;uploadFile=e;", parts());

        String sound = file("voice");
        upload("UploadQA", "uploadRepliedQA",
                new JSONObject().put("userId", "u1").put("answerId", "a7").put("content", "ok").put("soundUrl", sound));
        // A reply sends its sound file first, before the fields.
        assertEquals("uploadSound=voice;data.userId=u1;answerId=a7;content=ok;soundUrl=" + sound + ";", parts());
    }

    /** One data object with the fields of every upload. */
    private static JSONObject everyField() throws Exception {
        return new JSONObject().put("userId", "u1").put("hospitalId", "h9").put("messageTitle", "t")
                .put("message", "m").put("goldcoinNum", "5").put("content", "c").put("productId", "p2").put("trialsId", "t3")
                .put("reportTitle", "r").put("reportContent", "c").put("messageId", "m4").put("answerId", "a7")
                .put("imgUrl", "").put("soundUrl", "");
    }

    @Test
    public void overlappingUploadsEachAnswerTheirOwnCaller() throws Exception {
        // Both calls are sent before either answer is read, so each Results must still get its own
        // reply.
        for (String[] call : new String[][] {{"UploadMessage", "uploadMessage"}, {"UploadQA", "uploadQA"}}) {
            AppHarness.Results first = send(call[0], call[1], everyField());
            AppHarness.Results second = send(call[0], call[1], everyField());
            assertEquals("{\"status\":\"saved\"}", first.next().getStrMessage());
            assertEquals("{\"status\":\"saved\"}", second.next().getStrMessage());
        }
    }

    private static void assertError(AppHarness.Results results) throws Exception {
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.next().getStatus());
    }

    @Test
    public void failedUploadsAnswerAnError() throws Exception {
        String missing = "file:///no/such/file.jpg";
        JSONObject everyField = everyField();
        assertError(send("UploadMessage", "uploadMessage", everyField, missing));
        assertError(send("UploadQA", "uploadQA", everyField, missing));
        // A content URI with no provider behind it cannot be opened either, and also answers an
        // error.
        assertError(send("UploadQA", "uploadQA", everyField, "content://media/external/images/media/1"));
        assertError(send("UploadReport", "uploadReport", everyField, missing));
        String photo = file("p");
        for (String[] call : new String[][] {{"UploadReport", "uploadReport"}, {"UploadMessage", "uploadMessage"}, {"UploadQA", "uploadQA"}}) {
            // Six photos exceed the limit of five, and each upload answers this message instead of
            // sending.
            assertEquals("最多上传5张图片", send(call[0], call[1], everyField, photo, photo, photo, photo, photo, photo).next().getStrMessage());
        }
        // A missing sound file makes the reply actions fail the same way a missing photo does.
        everyField.put("soundUrl", missing);
        assertError(send("UploadMessage", "uploadRepliedMessage", everyField));
        assertError(send("UploadQA", "uploadRepliedQA", everyField));
        // No failing call reached the server, so every check happens before a request is opened.
        assertTrue(requests.isEmpty());
    }
}
