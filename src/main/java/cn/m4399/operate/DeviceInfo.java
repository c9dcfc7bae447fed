/*
 * Static device constants taken from android.os.Build, plus classification of the current
 * connection into one of the labels "NO NETWORK", "WIFI", "2G", "3G", "4G", "5G" or "MOBILE". The
 * is* predicates compare those labels, and getNetworkType queries ConnectivityManager fresh on
 * every call, including from toString. isMiui reads a system property through reflection.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class DeviceInfo {
    public static final String platform = "Android";
    public static final String model = Build.MODEL;
    public static final String systemVersion = Build.VERSION.RELEASE;
    @SuppressLint("AnnotateVersionCheck")
    public static final int sdkInt = Build.VERSION.SDK_INT;
    public static final String sdkVersion = String.valueOf(sdkInt);
    private static final String noNetworkType = "NO NETWORK";

    /**
     * @return Mobile network, e.g. 3G 4G
     */
    public static boolean isMobileNetwork() {
        // True for any cellular label, including "MOBILE", which getNetworkType uses for cellular
        // subtypes it does not classify.
        return isMobileType(getNetworkType());
    }

    public static boolean isMobileType(@NonNull String type) {
        return "2G".equals(type)
                || "3G".equals(type)
                || "4G".equals(type)
                || "5G".equals(type)
                || "MOBILE".equals(type);
    }

    /**
     * @return Wifi network, false if no network
     */
    public static boolean isWifi() {
        return isWifiType(getNetworkType());
    }

    public static boolean isWifiType(@NonNull String type) {
        return "WIFI".equals(type);
    }

    public static boolean isNoNetwork() {
        return noNetworkType.equals(getNetworkType());
    }

    /**
     * get current network type, e.g. 2G, 3G, 4G, WIFI, etc.
     *
     * @return network type
     */
    public static String getNetworkType() {
        Context context = AppContext.getContext();
        // The system service is looked up through the application context.
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return noNetworkType;
        }

        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
        // No active network, or one that is not available, yields "NO NETWORK" before any type is
        // checked.
        if (activeNetInfo == null || !activeNetInfo.isAvailable()) {
            return noNetworkType;
        }

        // Wi-Fi is checked first, so a Wi-Fi connection that is connected or connecting wins over
        // cellular.
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null) {
            NetworkInfo.State state = wifiInfo.getState();
            if (null != state) {
                if (state == NetworkInfo.State.CONNECTED
                        || state == NetworkInfo.State.CONNECTING) {
                    return "WIFI";
                }
            }
        }

        NetworkInfo niMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (niMobile != null
                && niMobile.getState() != null
                && (niMobile.getState() == NetworkInfo.State.CONNECTED
                || niMobile.getState() == NetworkInfo.State.CONNECTING)) {
            switch (niMobile.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS: // 2G
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case 11: // TelephonyManager.NETWORK_TYPE_IDEN
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_HSDPA: // 3G
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE: // 4G
                    return "4G";
                case 20: // TelephonyManager.NETWORK_TYPE_NR, 5G, api 29
                    return "5G";
                default:
                    String nwType;
                    // Unknown subtypes fall back to the subtype name: for example "WCDMA" gives
                    // "3G", and any other name gives "MOBILE", which still counts as mobile.
                    String subName = niMobile.getSubtypeName();
                    if (subName.equalsIgnoreCase("TD-SCDMA")
                            || subName.equalsIgnoreCase("WCDMA")
                            || subName.equalsIgnoreCase("CDMA2000")) {
                        nwType = "3G";
                    } else {
                        nwType = "MOBILE";
                    }
                    return nwType;
            }
        }

        // Reached when an active network exists but neither Wi-Fi nor cellular is connected or
        // connecting.
        return noNetworkType;
    }

    public static boolean isMiui() {
        try {
            // Calls the hidden SystemProperties.get(key, default) with "" as the default and
            // passes the result to ArrayUtils.allNotEmpty. Any reflection failure is logged and
            // gives false.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class, String.class);
            String version = (String) method.invoke(null, "ro.miui.ui.version.name", "");
            return ArrayUtils.allNotEmpty(new CharSequence[]{version});
        } catch (Exception e) {
            Logger2.errorValue(e);
            return false;
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "Device{" +
                "Platform='" + platform + '\'' +
                ", Model='" + model + '\'' +
                ", SystemVersion='" + systemVersion + '\'' +
                ", SDK_INT=" + sdkInt +
                ", SDK='" + sdkVersion + '\'' +
                ", networkType='" + getNetworkType() + '\'' +
                '}';
    }
}
