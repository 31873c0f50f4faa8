/*
 * Checks Repository's stored values and DeviceInfo's reads under Robolectric, using
 * ContextHolder's context directly with no activity started. It covers the first-launch flag, the
 * remembered-login list of up to five entries, the pending verify-timeout order and device details
 * read from the app's own package and the Android ID.
 */
package com.velmelio.mapi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.velmelio.mapi.api.ContextHolder;
import com.velmelio.mapi.api.model.SaveUser;
import com.velmelio.mapi.api.model.VerifyTimeoutOrderData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RepositoryDeviceInfoTest {

    private final Context context = ContextHolder.getContext();

    /**
     * Lists the remembered emails in stored order; it is only called after a save, since the list
     * is null before any.
     */
    private List<String> rememberedEmails() {
        List<String> emails = new ArrayList<>();
        for (SaveUser user : Repository.getRememberUserList(context)) {
            emails.add(user.getEmail());
        }
        return emails;
    }

    @Test
    public void firstLaunchUntilMarkedForThisVersion() {
        // A fresh test has no flag stored, so the first check is true, and setFirstLaunch turns it
        // off.
        assertTrue(Repository.isFirstLaunch(context));
        Repository.setFirstLaunch(context);
        assertFalse(Repository.isFirstLaunch(context));
    }

    @Test
    public void rememberedListKeepsFiveNewestLast() {
        assertNull(Repository.getRememberUserList(context));
        // Six saves into a five-entry list: u1, the oldest, is dropped, leaving u2 to u6 with the
        // newest last.
        for (int i = 1; i <= 6; i++) {
            Repository.saveRememberUserList(context, new SaveUser("u" + i + "@example.com", "pw" + i));
        }
        assertEquals(Arrays.asList("u2@example.com", "u3@example.com", "u4@example.com", "u5@example.com", "u6@example.com"),
                rememberedEmails());
        // Saving an email already in the list moves it to the end and replaces its password
        // without growing the list.
        Repository.saveRememberUserList(context, new SaveUser("u4@example.com", "new"));
        assertEquals(Arrays.asList("u2@example.com", "u3@example.com", "u5@example.com", "u6@example.com", "u4@example.com"),
                rememberedEmails());
        assertEquals("new", Repository.getRememberUserList(context).get(4).getPwd());

        Repository.removeRemembedUser(context, "u5@example.com");
        // An empty email matches no entry, so only u5 is removed.
        Repository.removeRemembedUser(context, "");
        assertEquals(Arrays.asList("u2@example.com", "u3@example.com", "u6@example.com", "u4@example.com"), rememberedEmails());
    }

    @Test
    public void verifyTimeoutOrderIsKeptUntilCleared() {
        assertNull(Repository.getVerifyTimeoutOrder(context));
        Repository.saveVerifyTimeoutOrder(context, new VerifyTimeoutOrderData("10001", "order-1"));
        assertEquals("order-1", Repository.getVerifyTimeoutOrder(context).getOrderId());
        Repository.clearVerifyTimeoutOrderData(context);
        assertNull(Repository.getVerifyTimeoutOrder(context));
        // arrayToJson writes a compact JSON array of quoted strings.
        assertEquals("[\"a\",\"b\"]", Repository.arrayToJson(Arrays.asList("a", "b")));
    }

    @Test
    public void deviceInfoComesFromTheAppsOwnPackage() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        // Package name and version are fixed by the app under test.
        assertEquals("com.draviza.jltx.my.gp", DeviceInfo.getAppPackageName(context));
        assertEquals("1.0.8", DeviceInfo.getVersionName(context));
        // getDeviceId2 returns the Android ID set above, and the phone number reads as "".
        assertEquals("device-7", DeviceInfo.getDeviceId2(context));
        assertEquals("", DeviceInfo.getPhoneNumber(context));

        Map<String, String> info = DeviceInfo.collectBuildInfo(new HashMap<String, String>(), context);
        // collectBuildInfo fills the given map and puts the Android ID under "imei".
        assertEquals("device-7", info.get("imei"));
        assertEquals("", info.get("phone"));
        assertEquals(DeviceInfo.getModel(), info.get("model"));
        String dump = DeviceInfo.dumpDeviceInfo(context);
        // The dump writes one key=value pair per line, each ending in a newline.
        assertTrue(dump.contains("versionName=1.0.8\n"));
        assertTrue(dump.contains("versionCode=8\n"));
    }
}
