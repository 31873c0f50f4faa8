/*
 * Sends account requests to the server and turns each JSON reply into a ResultModel for a
 * RequestCallback. Every email, device, user and bind request builds a parameter map and goes
 * through post(). For login-type calls, post() stores the returned user as JSON in the shared
 * settings, where getLoginUser reads it later. Facebook and Google sign-in first start an external
 * flow, and their results only come back when the hosting screen passes its onActivityResult to
 * handleOnActivityResult. processBackgroundPost resends a stored order on its own thread. Every
 * settings access uses ContextHolder's context, so the application must have been created before
 * any call.
 */
package com.velmelio.mapi.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.gson.Gson;
import com.velmelio.mapi.MapiBuildConfig;
import com.velmelio.mapi.api.model.MAPIUser;
import com.velmelio.mapi.api.model.ResultModel;
import com.velmelio.mapi.api.model.SaveUser;
import com.velmelio.mapi.api.model.VerifyTimeoutOrderData;
import com.velmelio.mapi.util.DeviceInfo;
import com.velmelio.mapi.util.MAPISettingUtils;
import com.velmelio.mapi.util.Repository;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 账号服务器接口：登录、注册、找回密码、游客登录、绑定，以及 Facebook / Google 登录
 * 每个请求的结果都在主线程中以 ResultModel 交给 RequestCallback，状态码 0 表示成功
 */
public class CommAPI {

    /**
     * handleOnActivityResult uses this code to tell a Google result apart from everything else,
     * which goes to the Facebook callback manager.
     */
    public static final int GOOGLE_SIGN_IN_REQUEST_CODE = 19872;

    /**
     * Also the default when a reply has no "code" field. It is non-zero, so callers treat it like
     * any other failure.
     */
    private static final int CODE_FAILED = -1;   // 没有可用的应答

    /**
     * Both keys live in the one preferences file of MAPISettingUtils. The login user key holds the
     * user as JSON text, and the remember key holds a boolean.
     */
    private static final String SP_LOGIN_USER = "_mapi_login_user";
    private static final String SP_USER_REMEMBER = "_mapi_user_remember";

    /**
     * Created lazily by the synchronized getInstance, so every caller shares the Facebook and
     * Google state below.
     */
    private static CommAPI instance = null;

    private final Gson gson = new Gson();

    /**
     * Null until the first doFacebookLogin, and replaced on each later call. While it is null,
     * handleOnActivityResult drops any result that is not Google's.
     */
    private CallbackManager callbackManager;

    /**
     * Stays set after a result is handled, so a repeated Google result with the same request code
     * reaches the same callback again.
     */
    private RequestCallback googleCallback;   // 等待 Google 登录结果的回调

    public static synchronized CommAPI getInstance() {
        if (instance == null) {
            instance = new CommAPI();
        }
        return instance;
    }

    /**
     * Built anew on every call instead of cached, so no URL is kept between requests.
     */
    private static ServerConfig getServerConfig() {
        return new ServerConfig(MapiBuildConfig.DEBUG);
    }

    /**
     * Both switches read as true when the setting has never been written.
     */
    public static boolean isProtocolAgreementEnable() {
        return MAPISettingUtils.getSetting(ContextHolder.getContext(), "_mapi_protocol_agreement_enable", true);
    }

    public static boolean isGuestEnable() {
        return MAPISettingUtils.getSetting(ContextHolder.getContext(), "_mapi_guest_enable", true);
    }

    public String getServiceUrl() {
        return getServerConfig().getServiceUrl();
    }

    public String getPrivacyUrl() {
        return getServerConfig().getPrivacyUrl();
    }

    /**
     * 最近一次登录成功的用户，没有时返回 null
     */
    public MAPIUser getLoginUser() {
        String json = MAPISettingUtils.getSetting(ContextHolder.getContext(), SP_LOGIN_USER, "");
        // Covers both a key that was never set and one that clearLoginUser emptied, since the
        // default here is the same empty text.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return gson.fromJson(json, MAPIUser.class);
    }

    public void clearLoginUser() {
        MAPISettingUtils.setSetting(ContextHolder.getContext(), SP_LOGIN_USER, "");
    }

    public boolean isUserRemember() {
        // Defaults to true, so accounts are remembered until the user turns this off.
        return MAPISettingUtils.getSetting(ContextHolder.getContext(), SP_USER_REMEMBER, true);
    }

    public void setUserRemember(boolean remember) {
        MAPISettingUtils.setSetting(ContextHolder.getContext(), SP_USER_REMEMBER, remember);
    }

    /**
     * 邮箱登录，成功且记住账号时保存到记住的账号列表
     */
    public void doUserLogin(final String email, final String password, final RequestCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        params.put("password", password);
        // Passes true for login, so post() has already stored the login user before this wrapper
        // runs.
        post(getServerConfig().getLoginUrl(), params, true, new RequestCallback() {
            @Override
            public void callback(ResultModel rm) {
                // isUserRemember is read when the answer arrives, not when the request is sent, so
                // a change made in between decides whether the account is saved. The caller's
                // callback runs in every case.
                if (rm.getStatusCode() == 0 && isUserRemember()) {
                    Repository.saveRememberUserList(ContextHolder.getContext(), new SaveUser(email, password));
                }
                callback.callback(rm);
            }
        });
    }

    public void doUserRegister(String email, String password, RequestCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        params.put("password", password);
        // Passes false for login: a successful registration hands its user back in the ResultModel
        // but does not replace the stored login user.
        post(getServerConfig().getRegisterUrl(), params, false, callback);
    }

    public void doResetPassword(String email, RequestCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        post(getServerConfig().getResetPasswordUrl(), params, false, callback);
    }

    /**
     * 游客登录，以本设备的 id 识别
     */
    public void doDeviceLogin(RequestCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceId", DeviceInfo.getDeviceId2(ContextHolder.getContext()));
        // A guest login stores the returned user just as an email login does.
        post(getServerConfig().getDeviceLoginUrl(), params, true, callback);
    }

    /**
     * 按用户 id 重新取用户信息（含新的 token）
     */
    public void doRequestUser(String userId, RequestCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userId);
        // Passes true for login, so the refreshed user and its token replace the stored login user
        // on success.
        post(getServerConfig().getUserUrl(), params, true, callback);
    }

    /**
     * 把游客账号绑定到邮箱账号
     * @param isSignIn true 表示绑定到新注册的账号
     */
    public void doBindUser(boolean isSignIn, String userId, String email, String password, RequestCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        // The server receives the flag as the text "1" or "0".
        params.put("isSignIn", isSignIn ? "1" : "0");
        params.put("userId", userId);
        params.put("email", email);
        params.put("password", password);
        post(getServerConfig().getBindUserUrl(), params, false, callback);
    }

    public void doFacebookLogin(Activity activity, final RequestCallback callback) {
        // Each call makes a new manager and registers a new callback, so only the latest caller's
        // callback receives the result forwarded by handleOnActivityResult.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();
                Map<String, String> params = new HashMap<String, String>();
                params.put("facebookId", accessToken.getUserId());
                params.put("token", accessToken.getToken());
                // The Facebook user id and access token are sent to the server, and its reply
                // completes the same callback as any other login.
                post(getServerConfig().getFacebookLoginUrl(), params, true, callback);
            }

            @Override
            public void onCancel() {
                // A cancel never reaches the server; the callback gets -1 with a fixed message and
                // no data.
                callback.callback(new ResultModel(CODE_FAILED, "Facebook login canceled", null));
            }

            @Override
            public void onError(FacebookException error) {
                callback.callback(new ResultModel(CODE_FAILED, error.getMessage(), null));
            }
        });
        // Registration must come first: the login flow reports to whatever callback is registered
        // when its result is forwarded.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
    }

    public void doFacebookLogout() {
        // Logging out is skipped when there is no current token.
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
    }

    public void doGooglePlusLogin(Activity activity, RequestCallback callback) {
        // Stored so handleOnActivityResult can post the account once the sign-in activity returns
        // with GOOGLE_SIGN_IN_REQUEST_CODE.
        googleCallback = callback;
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
        activity.startActivityForResult(GoogleSignIn.getClient(activity, options).getSignInIntent(),
                GOOGLE_SIGN_IN_REQUEST_CODE);
    }

    /**
     * 由登录界面的 onActivityResult 转来的 Facebook / Google 登录结果
     */
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GOOGLE_SIGN_IN_REQUEST_CODE) {
            // A Google result that arrives before any doGooglePlusLogin call is ignored.
            if (googleCallback == null) {
                return;
            }
            try {
                // getResult throws ApiException when the sign-in failed or was cancelled, so the
                // catch below handles those cases.
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                Map<String, String> params = new HashMap<String, String>();
                params.put("googleId", account.getId());
                params.put("token", account.getIdToken());
                post(getServerConfig().getGooglePlusLoginUrl(), params, true, googleCallback);
            } catch (ApiException e) {
                // The callback receives the Google status code rather than -1.
                googleCallback.callback(new ResultModel(e.getStatusCode(), e.getMessage(), null));
            }
        } else if (callbackManager != null) {
            // Every request code except the Google one is handed to the Facebook manager.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 发送校验超时的订单（支付日志），服务器接受后清除；在后台线程中同步请求
     */
    public static void processBackgroundPost() {
        final Context context = ContextHolder.getContext();
        // The order is read on the caller's thread. With no stored order, no thread is started.
        final VerifyTimeoutOrderData order = Repository.getVerifyTimeoutOrder(context);
        if (order == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userId", order.getUserId());
                params.put("orderId", order.getOrderId());
                AQueryManager.AjaxResponse response = AQueryManager.getInstance()
                        .requestSync(getServerConfig().getAddPayLogUrl(), params);
                // The order is cleared only when the reply's code is 0. A missing reply or any
                // other code leaves it stored for the next call, and no caller is told either way.
                if (response.result != null && response.result.optInt("code", CODE_FAILED) == 0) {
                    Repository.clearVerifyTimeoutOrderData(context);
                }
            }
        }).start();
    }

    /**
     * 发送请求，应答转为 ResultModel；login 为 true 时成功返回的用户被保存为登录用户
     */
    private void post(String url, Map<String, String> params, final boolean login, final RequestCallback callback) {
        AQueryManager.getInstance().sendRequest(url, params, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                // Example: status 200 with no JSON gives code -1; status 500 gives code 500.
                // Either way the callback gets the status message and no data.
                if (json == null || status.getCode() != 200) {
                    int code = status.getCode() == 200 ? CODE_FAILED : status.getCode();
                    callback.callback(new ResultModel(code, status.getMessage(), null));
                    return;
                }
                // Server-level errors arrive here with status 200 and a non-zero code, such as
                // 503. That code is handed on to the callback unchanged.
                int code = json.optInt("code", CODE_FAILED);
                JSONObject data = json.optJSONObject("data");
                // Any call whose reply has a "data" object yields a MAPIUser, not only login
                // calls. Without that object, data is null.
                MAPIUser user = data == null ? null : gson.fromJson(data.toString(), MAPIUser.class);
                // The user is stored only when all three hold, so a failed login leaves the
                // previous login user in place.
                if (code == 0 && login && user != null) {
                    MAPISettingUtils.setSetting(ContextHolder.getContext(), SP_LOGIN_USER, gson.toJson(user));
                }
                // optString gives an empty message when the reply has no "msg" field.
                callback.callback(new ResultModel(code, json.optString("msg"), user));
            }
        });
    }
}
