/*
 * Wraps one shared AQuery instance so that every API request takes the same path, with optional
 * RSA encryption of the POST parameters. The encryption switch and public key are loaded from
 * stored settings when the singleton is first built. The setters write both the field and the
 * setting, so the choice survives a restart. Parameters are first flattened into a query string;
 * when encryption is on and a key is set, that string is encrypted and sent as the single
 * _encodeContent_ field. Asynchronous calls go through CallbackWrapper, which logs the reply and,
 * on HTTP 200, triggers CommAPI's background post before passing the result on; requestSync blocks
 * and returns an AjaxResponse instead.
 */
package com.velmelio.mapi.api;

import android.text.TextUtils;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.velmelio.mapi.util.LogHelper;
import com.velmelio.mapi.util.MAPISettingUtils;
import com.velmelio.mapi.util.RsaUtils;

import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 对AQuery进行包装
 * 提供统一的请求，可以选择加密
 */
public class AQueryManager {

    /**
     * Created lazily by getInstance; because that accessor is synchronized, two threads cannot
     * each build their own instance.
     */
    private static AQueryManager instance=null;

    private AQuery query;

    private boolean encryptEnabled = false;   // 是否对params参数做加密,默认为false

    private String publicKey = "";           // 加密所使用的公钥

    /**
     * Reads the stored encryption flag and key, so values saved through setEncryptEnabled and
     * setPublicKey in an earlier run apply here; without stored values the flag is off and the key
     * empty.
     */
    private AQueryManager(){
        query = new AQuery(ContextHolder.getContext());
        encryptEnabled = MAPISettingUtils.getSetting(ContextHolder.getContext(),"_mapi_aquerymanager_encrypt",false);
        publicKey = MAPISettingUtils.getSetting(ContextHolder.getContext(),"_mapi_aquerymanager_publickey","");
    }

    public static synchronized AQueryManager getInstance(){
        if (instance == null){
            instance = new AQueryManager();
        }
        return instance;
    }


    /**
     * Joins the entries as key=value& in the map's iteration order, with keys and values used as
     * they are and a trailing ampersand; for example a=1 and b=2 give "a=1&b=2&", an empty map
     * gives an empty string, and a null map throws NullPointerException.
     */
    private static String buildQueryString(Map<String,String> params){
        StringBuilder sb = new StringBuilder();
        for (String key : params.keySet()){
            sb.append(key + "=" + params.get(key) + "&");
        }
        return sb.toString();
    }

    /**
     * 发送异步请求
     * @param url 请求的url
     * @param params post参数
     */
    public void sendRequest(String url, Map<String,String> params, AjaxCallback<JSONObject> callback) {

        // Reassigned only after encryption has produced a value, so when the catch block runs, the
        // caller's map is what gets sent.
        Map<String,String> newParams = params;

        String requestParams = buildQueryString(params);

        // Encryption runs only when the flag is on and a non-empty key is stored; otherwise the
        // original map goes out unchanged.
        if (encryptEnabled && !TextUtils.isEmpty(publicKey)){
            try {
                RSAPublicKey pub = RsaUtils.getPublicKey(publicKey);
                LogHelper.trace("requestParams:"+requestParams);
                String encodedRequestParams = RsaUtils.encrypt(requestParams, pub);
                // The encrypted string replaces all the parameters: the server receives one field,
                // _encodeContent_, which holds the whole query string.
                newParams = new HashMap<String,String>();
                newParams.put("_encodeContent_",encodedRequestParams);
                LogHelper.trace("request...url=[" + url + "], new postContent=[" + buildQueryString(newParams) + "]");

            } catch (Exception e) {
                LogHelper.d("exception:"+e.getMessage());
                e.printStackTrace();
            }
        }
        // Wrapping the caller's callback adds logging, and on success the background post, before
        // the caller sees the result.
        query.ajax(url,newParams,JSONObject.class,new CallbackWrapper(callback));
    }

    /**
     * 同步请求数据，直接返回
     */
    public AjaxResponse requestSync(String url,Map<String,String> params){

        Map<String,String> newParams = params;

        String requestParams = buildQueryString(params);
        LogHelper.trace("request...url=[" + url + "], postContent=[" + requestParams + "]");

        if (encryptEnabled && !TextUtils.isEmpty(publicKey)){
            try {
                String encodedRequestParams = RsaUtils.encrypt(requestParams, RsaUtils.getPublicKey(publicKey));
                newParams = new HashMap<String,String>();
                newParams.put("_encodeContent_",encodedRequestParams);
                LogHelper.trace("request...url=[" + url + "], new postContent=[" + buildQueryString(newParams) + "]");
            } catch (Exception e) {
                LogHelper.e("exception:"+e.getMessage());
                e.printStackTrace();
            }
        }
        // A new AjaxCallback carries the URL, the result type and the parameters; query.sync
        // blocks this thread until the request finishes, and the result and status are then read
        // from that same callback.
        AjaxCallback<JSONObject> callback = new AjaxCallback<JSONObject>();
        callback.url(url).type(JSONObject.class);
        callback.params(newParams);
        query.sync(callback);
        JSONObject json = callback.getResult();
        AjaxStatus status = callback.getStatus();
        return new AjaxResponse(url,json,status);
    }

    public boolean isEncryptEnabled() {
        return encryptEnabled;
    }

    /**
     * 设置是否对参数进行加密
     */
    public void setEncryptEnabled(boolean encryptEnabled) {
        // The value is stored right after the field changes, so the next process that builds the
        // singleton starts with the same setting.
        this.encryptEnabled = encryptEnabled;
        MAPISettingUtils.setSetting(ContextHolder.getContext(),"_mapi_aquerymanager_encrypt",encryptEnabled);
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
        MAPISettingUtils.setSetting(ContextHolder.getContext(),"_mapi_aquerymanager_publickey",publicKey);
    }

    /**
     * 用于对AjaxCallback包装，请求成功后触发后台请求
     */
    class CallbackWrapper<T> extends AjaxCallback<T>{

        /**
         * The caller's callback; callback forwards to it in every case, so a null delegate would
         * throw.
         */
        private AjaxCallback<T> delegate;

        public CallbackWrapper(AjaxCallback<T> delegate) {
            this.delegate = delegate;
        }

        @Override
        public void callback(String url, T result, AjaxStatus status) {
            LogHelper.trace("req url:" + url);
            LogHelper.trace("response status:" + status.getCode() + "--" + status.getMessage());
            if (result == null) {
                LogHelper.trace("req result is null");
            }else{
                LogHelper.trace("req result is result:"+result);
            }

            // Only HTTP 200 triggers CommAPI.processBackgroundPost, and it runs before the
            // delegate, so it starts even if the delegate later throws.
            if (status.getCode() == 200){
                CommAPI.processBackgroundPost();
            }

            // Forwarded for every status code, so the caller has to check the status itself.
            this.delegate.callback(url,result,status);
        }
    }

    /**
     * Plain holder for a synchronous result; its constructor logs the same details that
     * CallbackWrapper logs for asynchronous calls.
     */
    class AjaxResponse {
        public String url;
        public JSONObject result;
        public AjaxStatus status;

        public AjaxResponse(String url, JSONObject result, AjaxStatus status) {
            this.url = url;
            this.result = result;
            this.status = status;

            LogHelper.trace("req url:" + url);
            LogHelper.trace("response status:" + status.getCode() + "--" + status.getMessage());
            if (result == null) {
                LogHelper.trace("req result is null");
            }else{
                LogHelper.trace("req result is result:"+result);
            }
        }
    }
}
