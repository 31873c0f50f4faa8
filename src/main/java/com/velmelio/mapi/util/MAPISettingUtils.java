/*
 * Reads and writes settings in one private preferences file. Each write is committed before it
 * returns, so a following read already sees the new value.
 */
package com.velmelio.mapi.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地设置，保存在 SharedPreferences 中
 */
public class MAPISettingUtils {

    private static final String SP_NAME = "_mapi_settings";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A key must keep one type: reading a boolean from a key stored as a string makes
     * SharedPreferences throw ClassCastException.
     */
    public static boolean getSetting(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static String getSetting(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void setSetting(Context context, String key, boolean value) {
        // commit() writes synchronously. Its boolean result is not checked.
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static void setSetting(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }
}
