/*
 * Exercises CommAPI requests against account servers. With encryption enabled in AQueryManager,
 * requests use an RSA public key and a server holding the private key must read them. A stored
 * verify-timeout order is posted to the server after another request answers and removed only when
 * the server accepts it. A failed user lookup leaves the stored login user in place. anyAnswer
 * sends a password reset for an unknown address just to get an answer.
 */
package com.velmelio.mapi.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.velmelio.mapi.AppTestBase;
import com.velmelio.mapi.api.model.MAPIUser;
import com.velmelio.mapi.api.model.ResultModel;
import com.velmelio.mapi.api.model.VerifyTimeoutOrderData;
import com.velmelio.mapi.util.MAPISettingUtils;
import com.velmelio.mapi.util.Repository;

import gamegate.AccountServer;

import org.junit.Test;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public class RequestTest extends AppTestBase {

    private static ResultModel anyAnswer() throws InterruptedException {
        // The reset's result is not checked; the stored-order tests only need some answer to
        // arrive.
        return await(cb -> CommAPI.getInstance().doResetPassword("nobody@example.com", cb));
    }

    @Test
    public void encryptedRequestsReachTheServerDecrypted() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key has a 128-byte modulus, so the 200-character password cannot fit in a
        // single block.
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        AccountServer secure = new AccountServer(0);
        secure.setPrivateKey(keys.getPrivate());
        secure.start();
        // Points the client at the encrypting server instead of the shared one.
        MAPISettingUtils.setSetting(context(), "_mapi_server_url", secure.getBaseUrl());
        AQueryManager manager = AQueryManager.getInstance();
        try {
            assertEquals(500, anyAnswer().getStatusCode());   // plain requests are refused

            // The public key goes over as Base64 of its standard X.509 encoding.
            manager.setPublicKey(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
            manager.setEncryptEnabled(true);
            // a password longer than one RSA block
            String password = "p".repeat(200);
            MAPIUser registered = register("secure@example.com", password);
            ResultModel login = await(cb -> CommAPI.getInstance().doUserLogin("secure@example.com", password, cb));
            assertEquals(0, login.getStatusCode());
            assertEquals(registered.getId(), ((MAPIUser) login.getData()).getId());

            // requestSync, through the background post
            Repository.saveVerifyTimeoutOrder(context(), new VerifyTimeoutOrderData(registered.getId(), "order-secure"));
            anyAnswer();
            // The order is gone once the server accepted the post, and the server's pay log shows
            // it arrived readable.
            waitUntil(() -> Repository.getVerifyTimeoutOrder(context()) == null);
            assertEquals("order-secure", secure.getPayLogs().get(0).get("orderId"));
        } finally {
            // AQueryManager.getInstance() is shared, so encryption is turned off again whether or
            // not the checks passed.
            manager.setEncryptEnabled(false);
            secure.stop();
        }
    }

    @Test
    public void storedOrderIsPostedAfterAnAnswerAndClearedOnceAccepted() throws Exception {
        anyAnswer();
        // A fixed wait, since no post is expected when nothing is stored and there is nothing to
        // wait for.
        Thread.sleep(200);
        assertEquals(0, server.getPayLogs().size());

        Repository.saveVerifyTimeoutOrder(context(), new VerifyTimeoutOrderData("10001", "order-1"));
        anyAnswer();
        waitUntil(() -> Repository.getVerifyTimeoutOrder(context()) == null);
        List<Map<String, String>> logs = server.getPayLogs();
        assertEquals(1, logs.size());
        assertEquals("order-1", logs.get(0).get("orderId"));
        assertEquals("10001", logs.get(0).get("userId"));

        // an order the server refuses stays for the next try
        Repository.saveVerifyTimeoutOrder(context(), new VerifyTimeoutOrderData("", "order-2"));
        anyAnswer();
        // Nothing changes here to wait on, so a fixed sleep is used: the order is still stored and
        // the log still holds one entry.
        Thread.sleep(300);
        assertNotNull(Repository.getVerifyTimeoutOrder(context()));
        assertEquals(1, server.getPayLogs().size());
    }

    @Test
    public void failedRequestsKeepTheStoredUser() throws Exception {
        MAPIUser stored = (MAPIUser) await(cb -> CommAPI.getInstance().doDeviceLogin(cb)).getData();
        ResultModel rm = await(cb -> CommAPI.getInstance().doRequestUser("no-such-id", cb));
        // An unknown id answers 502 with no data, and the stored guest stays the login user.
        assertEquals(502, rm.getStatusCode());
        assertNull(rm.getData());
        assertEquals(stored.getId(), CommAPI.getInstance().getLoginUser().getId());
    }
}
