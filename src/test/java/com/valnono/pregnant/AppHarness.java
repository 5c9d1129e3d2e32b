/*
 * Builds the app's host activity with Robolectric and calls Cordova plugins the way the page's
 * bridge would. Their answers are collected in a queue that tests read while the main looper runs.
 * It also installs packages on the shadow PackageManager, and makes and later removes absolute
 * folders that a test needs.
 */
package com.valnono.pregnant;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;

/** Starts the app as its host does and calls its plugins as the page does. */
public class AppHarness {
    public final PregnantManagement activity = Robolectric.buildActivity(PregnantManagement.class).setup().get();
    public final CordovaWebView webView = activity.findViewById(100);

    public CordovaPlugin plugin(String feature) {
        return webView.pluginManager.getPlugin(feature);
    }

    /** Runs the plugin's action with the given args and returns what it answers. */
    public Results exec(String feature, String action, Object... args) throws Exception {
        Results results = new Results();
        // The varargs become the JSON argument array. A plugin may answer later from another
        // thread, so callers read the answer with Results.next().
        plugin(feature).execute(action, new JSONArray(args), results);
        return results;
    }

    /** Lets the main looper run what other threads posted to it. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs a client app, such as QQ or WeChat, on the device. */
    public void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private static final List<File> madeFolders = new ArrayList<File>();

    /** Makes one of the code's own absolute folders for a test; removeFolders removes what it made. */
    public static File folder(String path) {
        File top = new File(path);
        // Climbs to the highest folder that does not exist yet and records only that one, so
        // removeFolders deletes everything mkdirs makes. For example, /a/b/c with only /a present
        // records /a/b.
        while (!top.getParentFile().exists()) {
            top = top.getParentFile();
        }
        if (!top.exists()) {
            madeFolders.add(top);
        }
        new File(path).mkdirs();
        return new File(path);
    }

    public static void removeFolders() throws Exception {
        for (File top : madeFolders) {
            try (Stream<Path> paths = Files.walk(top.toPath())) {
                // Files.walk lists parents before children; reverse order deletes children first,
                // so each folder is empty when it is deleted.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        madeFolders.clear();
    }

    /** Runs the main looper until the condition holds, 10 s at the most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 waits of 20 ms make about 10 s; a condition that is already true returns at once
        // without idling.
        for (int wait = 0; !condition.getAsBoolean(); wait++) {
            if (wait == 500) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }

    public class Results extends CallbackContext {
        /**
         * A thread-safe queue, since plugins may answer from background threads, such as the stub
         * Weibo runner's.
         */
        private final LinkedBlockingQueue<PluginResult> queue = new LinkedBlockingQueue<PluginResult>();

        Results() {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Every answer is queued in order instead of reaching the web view.
            queue.add(result);
        }

        /** The next result, waited for while the main looper runs. */
        public PluginResult next() throws InterruptedException {
            await(() -> !queue.isEmpty());
            return queue.poll();
        }

        public boolean isEmpty() {
            // Idles once so that answers already posted arrive; answers still on other threads are
            // not waited for.
            idle();
            return queue.isEmpty();
        }
    }
}
