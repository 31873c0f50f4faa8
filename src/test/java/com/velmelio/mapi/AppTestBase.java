/*
 * Shared base for Robolectric tests. Each test class starts an AccountServer once, and the server
 * URL setting is written before every test. Helpers drive MAPIAccountActivity by clicks and
 * typing, and run the main looper while waiting for answers. await and register call CommAPI
 * directly. The static controller set by start() is what leaveBeforeTheAnswer tears down, so
 * start() must run first.
 */
package com.velmelio.mapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.androidquery.util.AQUtility;
import com.velmelio.mapi.api.CommAPI;
import com.velmelio.mapi.api.ContextHolder;
import com.velmelio.mapi.api.RequestCallback;
import com.velmelio.mapi.api.model.MAPIUser;
import com.velmelio.mapi.api.model.ResultModel;
import com.velmelio.mapi.ui.MAPIAccountActivity;
import com.velmelio.mapi.util.MAPISettingUtils;

import gamegate.AccountServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Starts the stand-in account server and points the app at it through its own setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Shared by every test in a class and stopped once after the last one.
     */
    protected static AccountServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AccountServer(0);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() {
        // Rewritten before each test, so a test that changes the URL, as EmailAccountTest does,
        // does not affect the next one.
        MAPISettingUtils.setSetting(context(), "_mapi_server_url", server.getBaseUrl());
    }

    protected static Context context() {
        return ContextHolder.getContext();
    }

    protected static void agreeToTerms() {
        // Tests that open the account screens call this first; EmailAccountTest does it before
        // each test.
        MAPISettingUtils.setSetting(context(), "_mapi_user_agreement", "1");
        MAPISettingUtils.setSetting(context(), "_mapi_personal_info_agreement", "1");
    }

    private static ActivityController<MAPIAccountActivity> started;

    protected static MAPIAccountActivity start() {
        // setup() takes the activity through create, start and resume, so its views are ready to
        // click.
        started = Robolectric.buildActivity(MAPIAccountActivity.class).setup();
        return started.get();
    }

    /**
     * The player leaves the last started activity while its request is out; then the answer comes
     * back, and its callback must not fail (AQuery hands what a callback throws to its handler).
     */
    protected static void leaveBeforeTheAnswer(BooleanSupplier answered) throws InterruptedException {
        List<Throwable> thrown = new ArrayList<>();
        // Callback failures are collected instead of thrown, so each one shows up in the assertion
        // below.
        AQUtility.setExceptionHandler((thread, e) -> thrown.add(e));
        // The activity is destroyed while its request is still out; the answer arrives afterwards.
        started.pause().stop().destroy();
        waitUntil(answered);
        // Idling once more runs callbacks that were queued after the condition first held.
        idle();
        AQUtility.setExceptionHandler(null);
        // Comparing with an empty list makes a failure print the collected throwables.
        assertEquals(new ArrayList<Throwable>(), thrown);
    }

    /** As above, for a request that shows the loading dialog until its answer. */
    protected static void leaveBeforeTheAnswer() throws InterruptedException {
        // The request is taken as answered once the latest dialog, the loading dialog, is no
        // longer showing.
        leaveBeforeTheAnswer(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the server's answers come back. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds from the first check.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            // The pause gives the server and network threads time to post their answers.
            Thread.sleep(10);
        }
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Types the account into the login screen and logs in; gives the user handed back. */
    protected static MAPIUser logIn(Activity activity, String email, String password) throws InterruptedException {
        type(activity, R.id.email_edit_text, email);
        type(activity, R.id.password_edit_text, password);
        click(activity, R.id.login_button);
        // Only a successful login finishes the screen, so this also waits for the server round
        // trip.
        waitUntil(activity::isFinishing);
        return returnedUser(activity);
    }

    protected static void waitForToast(int stringId) throws InterruptedException {
        waitUntil(() -> context().getString(stringId).equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static void clickDialogButton(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        idle();
    }

    protected static MAPIUser returnedUser(Activity activity) {
        // The result code is checked before the "data" extra is read, so a failed login fails here
        // rather than returning null.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return (MAPIUser) shadowOf(activity).getResultIntent().getSerializableExtra("data");
    }

    /** Answers what the activity started for a result, through its own onActivityResult; gives the request code. */
    protected static int answerStarted(Activity activity, int resultCode, Intent data) {
        // Takes the next recorded start, so each call answers one started activity in order.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        idle();
        return started.requestCode;
    }

    /** Sends one request through CommAPI and waits for its answer. */
    protected interface Request {
        void send(RequestCallback callback);
    }

    /**
     * The callback runs on the main looper, so waitUntil must keep idling it until the result is
     * set.
     */
    protected static ResultModel await(Request request) throws InterruptedException {
        final AtomicReference<ResultModel> result = new AtomicReference<>();
        request.send(new RequestCallback() {
            @Override
            public void callback(ResultModel rm) {
                result.set(rm);
            }
        });
        waitUntil(() -> result.get() != null);
        return result.get();
    }

    protected static MAPIUser register(String email, String password) throws InterruptedException {
        // Registration must succeed; the user comes from the reply's data object.
        ResultModel rm = await(cb -> CommAPI.getInstance().doUserRegister(email, password, cb));
        assertEquals(0, rm.getStatusCode());
        return (MAPIUser) rm.getData();
    }
}
