/*
 * Checks the upgrade flow against a local HTTP server. On success, showUpgradeDialog shows a
 * progress dialog, downloads the .apk to external storage, starts the package installer on it and
 * closes the dialog. On failure it shows an error dialog, and closing that dialog answers "0". The
 * server fills apk with seeded random bytes and records each Range header in ranges; the chunked
 * flag switches it from a known length to a reply without one.
 */
package com.neusoft.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.valnono.pregnant.AppHarness;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpgradeDialogTest {
    private final byte[] apk = new byte[5000];
    /**
     * Range headers in the order the requests sent them; the first test expects at least one
     * request to have carried one.
     */
    private final List<String> ranges = new ArrayList<String>();
    private HttpServer server;
    private boolean chunked;

    /** Serves the .apk in bursts of 1500 bytes a connection, so the app's reads come back short. */
    private String serve() throws Exception {
        new Random(7).nextBytes(apk);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Strips every non-digit, so "bytes=1500-" gives 1500 and the reply starts there; a
            // request without a Range gets the whole file with status 200.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (range != null) {
                ranges.add(range);
            }
            // A length of 0 makes HttpServer send the body chunked with no Content-Length;
            // otherwise the length is what is left from the start offset, 5000 minus 1500 in the
            // example above.
            exchange.sendResponseHeaders(range == null ? 200 : 206, chunked ? 0 : apk.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int at = from; at < apk.length; at += 1500) {
                    out.write(apk, at, Math.min(1500, apk.length - at));
                    out.flush();
                    // With a pause after each burst, the 5000 bytes arrive as 1500, 1500, 1500 and
                    // 500 over about 400 ms.
                    Thread.sleep(100);
                }
            } catch (Exception clientLeft) {
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The page asks for the upgrade; the .apk is downloaded whole and its install started. */
    private void downloadAndInstall() throws Exception {
        AppHarness app = new AppHarness();
        app.exec("UpgradeDialog", "showUpgradeDialog", serve() + "PregnantManagement.apk");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // The download finishes some time after exec returns, so the test waits until an activity
        // has been started.
        AppHarness.await(() -> shadowOf(app.activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(app.activity).getNextStartedActivity();
        File saved = new File(Environment.getExternalStorageDirectory(), "PregnantManagement.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(saved.getAbsolutePath(), install.getData().getPath());
        // The saved file must equal the served bytes exactly, which checks that every short read
        // was kept.
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        AppHarness.idle();
        assertTrue(!progress.isShowing());
    }

    @Test
    public void downloadsTheApkWithProgressThenInstallsIt() throws Exception {
        downloadAndInstall();
        assertTrue(ranges.get(0).matches("bytes=\\d+-"));
    }

    @Test
    public void anApkSentWithoutALengthIsInstalledToo() throws Exception {
        chunked = true;
        downloadAndInstall();
    }

    private void errorDialog(String url, String message, int dismissBy) throws Exception {
        AppHarness app = new AppHarness();
        AppHarness.Results results = app.exec("UpgradeDialog", "showUpgradeDialog", url);
        // The progress dialog shows first; waiting until the latest alert is no longer a
        // ProgressDialog catches the error dialog that follows it.
        AppHarness.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        // Passing 0 takes the other branch and cancels the dialog, which must answer the same
        // result as the positive button.
        if (dismissBy == DialogInterface.BUTTON_POSITIVE) {
            dialog.getButton(dismissBy).performClick();
        } else {
            dialog.cancel();
        }
        PluginResult result = results.next();
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals("0", result.getMessage());
    }

    @Test
    public void aFileThatIsNoApkShowsTheTypeError() throws Exception {
        errorDialog(serve() + "notes.txt", "文件件类型异常，请稍后重试", DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void anUnreachableServerShowsTheNetworkError() throws Exception {
        String url = serve() + "PregnantManagement.apk";
        // Stopping the server before the call leaves its port closed, so the connection fails;
        // server is cleared so the After method does not stop it again.
        server.stop(0);
        server = null;
        errorDialog(url, "网络连接异常，请稍后重试", 0);
    }
}
