/*
 * Gathers device and app facts from Android's Build class, the package manager and system
 * services. collectBuildInfo fills a caller-supplied map under fixed lowercase keys, drawing on
 * the small getters and on getDeviceId2 and getPhoneNumber, which both check READ_PHONE_STATE
 * before touching the telephony service. dumpDeviceInfo instead builds its own map from the app's
 * version and every declared Build field read by reflection, then flattens it into key=value
 * lines. All methods are static and keep no state between calls.
 */
package com.velmelio.mapi.util;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class DeviceInfo {
    /**
     * Writes into and returns the same map the caller passed, so earlier entries under these keys
     * are overwritten; each value is passed to put unchanged, including any null the platform
     * reports.
     */
    public static Map collectBuildInfo(Map map, Context context) {
        putEntry(map, "board", Build.BOARD);
        putEntry(map, "bootloader", Build.BOOTLOADER);
        putEntry(map, "brand", getBrand());
        putEntry(map, "cpu_abi", Build.CPU_ABI);
        putEntry(map, "cpu_abi2", Build.CPU_ABI2);
        putEntry(map, "device", Build.DEVICE);
        putEntry(map, "display", Build.DISPLAY);
        putEntry(map, "fingerprint", Build.FINGERPRINT);
        putEntry(map, "hardware", Build.HARDWARE);
        putEntry(map, "host", Build.HOST);
        putEntry(map, "id", Build.ID);
        putEntry(map, "manufacturer", Build.MANUFACTURER);
        putEntry(map, "model", getModel());
        putEntry(map, "product", Build.PRODUCT);
        putEntry(map, "radio", Build.RADIO);
        putEntry(map, "serial", getSerial());
        putEntry(map, "tags", Build.TAGS);
        putEntry(map, "time", Long.toString(Build.TIME));
        putEntry(map, "type", Build.TYPE);
        putEntry(map, "user", Build.USER);
        // version info
        putEntry(map, "version_codename", Build.VERSION.CODENAME);
        putEntry(map, "version_incremental", Build.VERSION.INCREMENTAL);
        putEntry(map, "version_release", Build.VERSION.RELEASE);
        putEntry(map, "version_sdk", Build.VERSION.SDK);
        putEntry(map, "version_sdk_int", Integer.toString(Build.VERSION.SDK_INT));
        putEntry(map, "os_arch", System.getProperty("os.arch"));

        // The imei entry may hold the telephony device ID, the ANDROID_ID setting or a Wi-Fi MAC
        // address, whichever lookup in getDeviceId2 first yields a non-empty value.
        putEntry(map, "imei", getDeviceId2(context));
        // A null line number is stored as an empty string; getPhoneNumber is called a second time
        // to supply the non-null value.
        putEntry(map, "phone", getPhoneNumber(context) == null ? "" : getPhoneNumber(context));

        return map;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getSerial() {
        return Build.SERIAL;
    }

    public static String getAppPackageName(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = null;
        try {
            PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
            packageName = pInfo.packageName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageName;
    }

    /**
     * 获取app版本名
     */
    public static String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        // Stays "unknow" only when getPackageInfo throws; on success the returned versionName,
        // which may be null, replaces it.
        String v = "unknow";
        try {
            PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
            v = pInfo.versionName;
        } catch (Exception e) {
        }
        return v;
    }

    private static void putEntry(Map map, String k, String v) {
        map.put(k, v);
    }

    /**
     * Keeps the first non-empty of three sources: the telephony device ID (only with
     * READ_PHONE_STATE granted), then the ANDROID_ID secure setting, then the current Wi-Fi
     * connection's MAC address. For example, without the permission and with an ANDROID_ID
     * present, ANDROID_ID is returned and the MAC is never read.
     */
    public static String getDeviceId2(Context context) {
        String deviceId = "";
        try {
            int code = context.getPackageManager().checkPermission(
                    permission.READ_PHONE_STATE, context.getPackageName());
            // Without READ_PHONE_STATE the telephony service is never queried.
            if (code == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = tm.getDeviceId();
            }
            if (deviceId == null || "".equals(deviceId)) {
                deviceId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
            }
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String mac = "";
            if (deviceId == null || "".equals(deviceId)) {
                mac = wifi.getConnectionInfo().getMacAddress();
                deviceId = mac;
            }
        } catch (Exception e) {
            // Any exception along the way, such as from the telephony or Wi-Fi calls, replaces
            // whatever was found so far with ANDROID_ID.
            deviceId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
        }
        return deviceId;
    }

    /**
     * 获取手机号码
     */
    public static String getPhoneNumber(Context context) {
        // Returns an empty string when READ_PHONE_STATE is not granted; otherwise it returns
        // whatever getLine1Number gives, which can be null, hence the null check in
        // collectBuildInfo.
        int code = context.getPackageManager().checkPermission(permission.READ_PHONE_STATE,
                context.getPackageName());
        String phone = "";
        if (code == PackageManager.PERMISSION_GRANTED) {

            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            phone = telephonyManager.getLine1Number();
        }
        return phone;
    }

    public static String dumpDeviceInfo(Context context) {
        Map<String, String> items = new HashMap<String, String>();
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null"
                        : pi.versionName;
                String versionCode = pi.versionCode + "";
                items.put("versionName", versionName);
                items.put("versionCode", versionCode);
            }
        } catch (NameNotFoundException e) {
        }

        // fields
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                // setAccessible lets non-public fields be read too; get(null) reads static fields,
                // and a field whose read or toString throws, such as an instance field or a null
                // value, is silently left out.
                field.setAccessible(true);
                items.put(field.getName(), field.get(null).toString());

            } catch (Exception e) {
            }
        }
        // build items;
        StringBuffer info = new StringBuffer();

        // HashMap iteration order is unspecified, so the lines come out in no fixed order, each
        // ending in a newline.
        for (Map.Entry<String, String> entry : items.entrySet()) {
            info.append(entry.getKey() + "=" + entry.getValue() + "\n");
        }
        return info.toString();
    }
}
