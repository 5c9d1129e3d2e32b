/*
 * Static helpers that read device and app facts from Android system services and Build constants:
 * the active network kind, screen size and density, phone identifiers, OS and CPU strings, and the
 * installed version name. Each method stands alone and takes a Context where a system service or
 * package lookup is needed. getScreenInfo is the only one with state: it keeps measured display
 * values in the private SharedPreferences file "ScreenInfo" and serves later calls from there.
 */
package com.neusoft.plugins.systeminfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 系统信息获取
 */
public final class SystemUtil {

    /**
     * Return codes of getCurrentNetType; -1 means neither Wi-Fi nor mobile is connected.
     */
    public static final int NETWORK_TYPE_NONE = -1;
    public static final int NETWORK_TYPE_WIFI = 1;
    public static final int NETWOKR_TYPE_MOBILE = 2;

    /**
     * Wi-Fi is checked first, so a device connected on both reports NETWORK_TYPE_WIFI; a null
     * NetworkInfo, as for an unsupported network type, counts as not connected.
     */
    public static int getCurrentNetType(Context context) {
        NetworkInfo ni;
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
            return NETWORK_TYPE_WIFI;
        }
        ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
            return NETWOKR_TYPE_MOBILE;
        }
        return NETWORK_TYPE_NONE;
    }

    /**
     * get ScreenInfo
     *
     * @param context the Context
     * @return get ScreenInfo 获取屏幕宽度高度等信息
     */
    public static ScreenInfo getScreenInfo(Context context) {
        ScreenInfo ret = new ScreenInfo();
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("ScreenInfo", Context.MODE_PRIVATE);
        ret.screenWidth = sharedPreferences.getInt("ScreenWidth", 0);
        ret.screenHeight = sharedPreferences.getInt("ScreenHeight", 0);
        // Density falls back to 1.0 when nothing is stored; it is overwritten whenever the display
        // is measured below.
        ret.screenDensity = sharedPreferences.getFloat("ScreenDensity", 1.0f);
        // A width or height of 0 means nothing is stored yet, since 0 is the getInt default; only
        // then is the display measured and saved, so later calls return the stored values without
        // querying the display.
        if ((ret.screenWidth == 0) || (ret.screenHeight == 0)) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            ret.screenWidth = wm.getDefaultDisplay().getWidth();
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            ret.screenDensity = dm.density;
            ret.screenHeight = wm.getDefaultDisplay().getHeight();
            Editor editor = sharedPreferences.edit();
            editor.putInt("ScreenWidth", ret.screenWidth);
            editor.putInt("ScreenHeight", ret.screenHeight);
            editor.putFloat("ScreenDensity", ret.screenDensity);
            // commit writes synchronously, so the values are persisted before this method returns.
            editor.commit();
        }
        return ret;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getIMSI(Context context) {
        TelephonyManager mTelephonyMgr =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return mTelephonyMgr.getSubscriberId();
    }

    public static String getIMEI(Context context) {
        TelephonyManager mTelephonyMgr =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return mTelephonyMgr.getDeviceId();
    }

    public static String getOS() {
        return Build.DISPLAY;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getCPU() {
        return Build.CPU_ABI;
    }

    /**
     * Returns the installed package's versionName, or "0" when the package manager cannot find
     * this package.
     */
    public static String getClientVersion(Context context) {
        PackageInfo packInfo;
        String version;
        try {
            packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packInfo.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            version = "0";
        }
        return version;
    }

}
