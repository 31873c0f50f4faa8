/*
 * Persists small pieces of app state in SharedPreferences, using Gson to turn objects and lists
 * into JSON strings. A pending timeout-order record and a list of remembered users each live in
 * their own private preferences file, whose name doubles as the single key inside it; an empty
 * string there means nothing is stored. The launch flag instead keeps the last seen versionCode in
 * the default preferences, so isFirstLaunch reports true until setFirstLaunch records the current
 * version. Every write uses commit, which saves synchronously.
 */
package com.velmelio.mapi.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.velmelio.mapi.api.model.SaveUser;
import com.velmelio.mapi.api.model.VerifyTimeoutOrderData;

import java.util.ArrayList;
import java.util.List;

public class Repository {
    public static final String SP_USER_AGREEMENT = "_mapi_user_agreement";
    public static final String SP_PERSONAL_INFO_AGREEMENT = "_mapi_personal_info_agreement";

    public static final String SP_VERIFY_TIMEOUT_ORDER = "sp_verify_timeout_order";

    private static final String SP_VERSION_KEY = "sp_version_key";

    public static final String SP_REMEMBER_USER_LIST = "sp_remember_user_list";

    private static final Gson gson = new GsonBuilder().create();

    /**
     * Serializes the list as a JSON array, so a list of a and b becomes ["a","b"].
     */
    public static String arrayToJson(List<String> list) {
        return gson.toJson(list);
    }

    public static void saveVerifyTimeoutOrder(Context context, VerifyTimeoutOrderData data) {
        SharedPreferences spf = context.getSharedPreferences(SP_VERIFY_TIMEOUT_ORDER,
                Context.MODE_PRIVATE);
        spf.edit().putString(SP_VERIFY_TIMEOUT_ORDER, gson.toJson(data)).commit();
    }

    public static VerifyTimeoutOrderData getVerifyTimeoutOrder(Context context) {
        SharedPreferences spf = context.getSharedPreferences(SP_VERIFY_TIMEOUT_ORDER,
                Context.MODE_PRIVATE);
        String json = spf.getString(SP_VERIFY_TIMEOUT_ORDER, "");
        // Returns null both when nothing was ever saved and after clearVerifyTimeoutOrderData,
        // which stores an empty string rather than removing the key.
        if (json != null && !"".equals(json) ) {
            return gson.fromJson(json, VerifyTimeoutOrderData.class);
        }
        return null;
    }

    public static void clearVerifyTimeoutOrderData(Context context) {
        SharedPreferences spf = context.getSharedPreferences(SP_VERIFY_TIMEOUT_ORDER,
                Context.MODE_PRIVATE);
        spf.edit().putString(SP_VERIFY_TIMEOUT_ORDER, "").commit();
    }

    public static ArrayList<SaveUser> getRememberUserList(Context context) {
        SharedPreferences spf = context.getSharedPreferences(SP_REMEMBER_USER_LIST, Context.MODE_PRIVATE);
        String result = spf.getString(SP_REMEMBER_USER_LIST, "");
        // Callers get null, not an empty list, when no user has been remembered yet.
        if (result != null && !"".equals(result)) {
            return gson.fromJson(result, new TypeToken<ArrayList<SaveUser>>() {
            }.getType());
        }
        return null;
    }

    public static void removeRemembedUser(Context context, String email) {
        if (email == null || "".equals(email)) {
            return;
        }
        SharedPreferences spf = context.getSharedPreferences(SP_REMEMBER_USER_LIST, Context.MODE_PRIVATE);
        String result = spf.getString(SP_REMEMBER_USER_LIST, "");
        ArrayList<SaveUser> userList;
        if (result != null && !"".equals(result)) {
            userList = gson.fromJson(result, new TypeToken<ArrayList<SaveUser>>() {
            }.getType());
            if (userList != null && userList.size() > 0) {
                for (int i = 0; i < userList.size(); i++) {

                    // Matches the email exactly, without trimming the stored value, unlike
                    // saveRememberUserList.
                    if (email.equals(userList.get(i).getEmail())) {
                        // Decrementing i after remove makes the next pass look again at the same
                        // index, where the following element has shifted, so consecutive matches
                        // are all removed.
                        userList.remove(i--);
                    }
                }
                // The list is written back even when no entry matched.
                spf.edit().putString(SP_REMEMBER_USER_LIST, gson.toJson(userList)).commit();

            }
        }
    }

    /**
     * 保存记住的用户名
     */
    public static void saveRememberUserList(Context context, SaveUser user) {
        ArrayList<SaveUser> userList = new ArrayList<>();
        SharedPreferences spf = context.getSharedPreferences(SP_REMEMBER_USER_LIST, Context.MODE_PRIVATE);
        String result = spf.getString(SP_REMEMBER_USER_LIST, "");
        if (result != null && !"".equals(result)) {
            userList.addAll(gson.<ArrayList<SaveUser>>fromJson(result, new TypeToken<ArrayList<SaveUser>>() {
            }.getType()));
            for (int i = 0; i < userList.size(); i++) {
                // Drops any stored user with the same email, comparing against the stored email
                // with surrounding spaces trimmed, so the new record replaces the old one and
                // moves to the end.
                if (user.getEmail().equals(userList.get(i).getEmail().trim())) {
                    userList.remove(i--);
                }
            }
            // Caps the list at five users: once duplicates are removed, the oldest entry at index 0
            // is dropped when five or more are still stored.
            if (userList.size() >= 5) {
                // For example, with a, b, c, d, e stored, saving c first removes it, leaving four,
                // so nothing is dropped and the result is a, b, d, e, c; saving f instead drops a
                // and gives b, c, d, e, f.
                userList.remove(0);
            }
            userList.add(user);
            spf.edit().putString(SP_REMEMBER_USER_LIST, gson.toJson(userList)).commit();
        } else {
            userList.add(user);
            spf.edit().putString(SP_REMEMBER_USER_LIST, gson.toJson(userList)).commit();
        }
    }

    /**
     * 判断是不是第一次启动
     */
    public static boolean isFirstLaunch(Context context) {
        int versionCode = 0;
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            // A failed package lookup counts as not a first launch.
            return false;
        }
        // versionCode stays 0 if packageInfo is null, and 0 is never greater than the stored
        // value, which defaults to 0.
        if (packageInfo != null)

            versionCode = packageInfo.versionCode;
        int lastVersionCode = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(SP_VERSION_KEY, 0);
        // Example: installed versionCode 3 with 2 stored returns true; once setFirstLaunch stores
        // 3 it returns false until a higher version is installed.
        return versionCode > lastVersionCode;
    }

    /**
     * 设置标志位
     */
    public static void setFirstLaunch(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        // Without package info nothing is stored, so isFirstLaunch keeps its previous answer.
        if (packageInfo == null)
            return;
        int versionCode = packageInfo.versionCode;
        pref.edit().putInt(SP_VERSION_KEY, versionCode).commit();
    }

}
