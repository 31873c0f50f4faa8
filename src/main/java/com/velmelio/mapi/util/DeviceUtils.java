/*
 * Static screen-size check and lookup of messages for server result codes.
 */
package com.velmelio.mapi.util;

import android.content.Context;
import android.content.res.Configuration;

public class DeviceUtils {

    /**
     * 是否为平板（屏幕尺寸为 large 及以上）
     */
    public static boolean isTablet(Context context) {
        // The mask keeps only the size class, and >= LARGE counts both large and xlarge screens.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * 服务器返回码对应的提示：有 mapi_ret_error_code_[code] 时用它，否则用服务器的消息
     */
    public static String getErrorMessage(Context context, int code, String msg) {
        // Example: code 503 looks up mapi_ret_error_code_503. For -1 the name is
        // mapi_ret_error_code_-1, and a name with no string behind it returns msg unchanged, even
        // when msg is null.
        int id = context.getResources().getIdentifier("mapi_ret_error_code_" + code, "string",
                context.getPackageName());
        if (id != 0) {
            return context.getResources().getString(id);
        }
        return msg;
    }
}
