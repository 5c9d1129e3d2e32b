/*
 * Checks the SystemInfo plugin and SystemUtil: the version and storage path, the free-space check
 * against a 20 MiB bound on mounted storage, the network type preferring wifi, and the screen size
 * cached in shared preferences after the first read. Storage and network state are set through
 * Robolectric shadows before each call.
 */
package com.neusoft.plugins.systeminfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.valnono.pregnant.AppHarness;
import com.valnono.pregnant.R;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoTest {
    private final AppHarness app = new AppHarness();

    private PluginResult call(String action) throws Exception {
        // Each call gets its own Results, and next() waits for that call's first answer.
        return app.exec("SystemInfo", action).next();
    }

    private void freeBlocks(int blocks) {
        // Registers 100000 blocks in total, with the given count both free and available. The
        // check sees blocks times ShadowStatFs.BLOCK_SIZE bytes, so 5120 blocks of 4096 bytes are
        // exactly 20 MiB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, blocks, blocks);
    }

    @Test
    public void pageReadsVersionStoragePathAndFreeSpace() throws Exception {
        assertEquals("1.0", call("getClientVersion").getStrMessage());
        assertEquals(Environment.getExternalStorageDirectory().toString(), call("checkSDCardPath").getStrMessage());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One block more than 20 MiB passes. getStatus returns the status's ordinal, hence the
        // comparison with OK.ordinal().
        freeBlocks(20 * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE + 1);
        assertEquals(PluginResult.Status.OK.ordinal(), call("checkFreeSpace").getStatus());
    }

    @Test
    public void freeSpaceNeedsMoreThan20MiBOnMountedStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Exactly 20 MiB is refused, so the bound is strictly more than 20 MiB.
        freeBlocks(20 * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
        PluginResult result = call("checkFreeSpace");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals(app.activity.getString(R.string.no_free_space_alert), result.getStrMessage());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the answer is the no-sdcard text rather than the free-space one.
        assertEquals(app.activity.getString(R.string.no_sdcard_alert), call("checkFreeSpace").getStrMessage());
    }

    @Test
    public void netTypePrefersWifi() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With mobile connected and wifi disconnected the answer is mobile; once wifi connects
        // too, wifi wins while mobile stays connected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(SystemUtil.NETWOKR_TYPE_MOBILE, SystemUtil.getCurrentNetType(context));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(SystemUtil.NETWORK_TYPE_WIFI, SystemUtil.getCurrentNetType(context));
    }

    @Test
    public void screenInfoIsReadOnceThenCached() {
        Context context = RuntimeEnvironment.getApplication();
        ScreenInfo first = SystemUtil.getScreenInfo(context);
        // New qualifiers change the display, yet the second call returns the first size; the first
        // width is also stored under ScreenWidth in the ScreenInfo preferences.
        RuntimeEnvironment.setQualifiers("w200dp-h300dp-mdpi");
        ScreenInfo second = SystemUtil.getScreenInfo(context);
        assertEquals(first.screenWidth, second.screenWidth);
        assertEquals(first.screenHeight, second.screenHeight);
        assertEquals(first.screenWidth, context.getSharedPreferences("ScreenInfo", Context.MODE_PRIVATE).getInt("ScreenWidth", 0));
    }
}
