/*
 * Builds every server endpoint URL by adding a fixed path to one base URL. The constructor picks
 * that base from a debug flag and the server type, then lets a stored _mapi_server_url setting
 * replace it. The base is kept in a static field, so creating any ServerConfig changes the URLs
 * that every instance returns. Each getter reads the base at the moment it is called.
 */
package com.velmelio.mapi.api;

import android.text.TextUtils;

import com.velmelio.mapi.util.MAPISettingUtils;

/**
 * 服务器地址相关信息封装
 */
public class ServerConfig {

    /**
     * Server type keys, compared against serverType in the constructor to choose an address.
     */
    private final String krServerType = "server_type_kr";

    private final String twServerType = "server_type_tw";

    private final String usServerType = "server_type_us";

    /**
     * Assigned only here, so the constructor matches the tw branch in either mode.
     */
    private String serverType = "server_type_tw";

    /**
     * Static and shared: all instances use the value from the most recent constructor call, and
     * before any constructor runs it holds this default.
     */
    private static String baseUrl = "http://203.0.113.1:8081/gameGate";

    /**
     * Chooses in this order: mode, then server type, then the stored override; with debug off and
     * no stored URL, the non-debug tw address is the result.
     */
    public ServerConfig(boolean isDebugMode) {
        // 根据调试模式和服务器类型选择服务器地址
        if (isDebugMode){
            if (twServerType.equals(serverType)){
                baseUrl =  "http://203.0.113.1:8081/gameGate";
            }else if (krServerType.equals(serverType)){
                baseUrl = "http://203.0.113.1:8082/gameGate";
            }else if (usServerType.equals(serverType)){
                baseUrl = "http://192.168.1.242:8081";
            }
        }else{
            if (twServerType.equals(serverType)){
                baseUrl =  "https://203.0.113.2:8081/gameGate";
            }else if (krServerType.equals(serverType)){
                baseUrl = "https://203.0.113.3:8081/gameGate";
            }else if (usServerType.equals(serverType)){
                baseUrl = "https://203.0.113.4:8081/gameGate";
            }
        }
        // 设置了 _mapi_server_url 时，用它代替上面的固定地址
        String serverUrl = MAPISettingUtils.getSetting(ContextHolder.getContext(), "_mapi_server_url", "");
        // An empty or missing setting keeps the address chosen above. Any other value is used
        // exactly as stored; because every path below begins with a slash, a stored base that ends
        // in a slash produces a double slash.
        if (!TextUtils.isEmpty(serverUrl)) {
            baseUrl = serverUrl;
        }
    }

    private String getQuerySuffix(){
        return "?1=1";
    }


    public String getServerType() {
        return serverType;
    }

    /**
     * 创建角色
     */
    protected String getCreateRoleUrl() {
        // The string is concatenated at call time; with a base B the result is B followed by
        // /app/common/createRole, and a later ServerConfig that sets a different base changes it.
        return baseUrl + "/app/common/createRole";
    }

    /**
     * 取服务器配置
     */
    protected String getConfigUrl() {
        return baseUrl + "/app/common/getConfig";
    }

    /**
     * 登陆
     */
    protected String getLoginUrl() {
        return baseUrl + "/app/common/login";
    }

    /**
     * 取玩家信息
     */
    protected String getUserUrl() {
        return baseUrl + "/app/common/getUser";
    }

    /**
     * 注册
     */
    protected String getRegisterUrl() {
        return baseUrl + "/app/common/register";
    }

    /**
     * 发送账号激活邮件
     */
    protected String getSendAccountActivationEmailUrl() {
        return baseUrl + "/app/common/sendAccountActivationEmail";
    }

    /**
     * 重置密码
     */
    protected String getResetPasswordUrl() {
        return baseUrl + "/app/common/resetPassword";
    }

    /**
     * Facebook登录
     */
    protected String getFacebookLoginUrl() {
        return baseUrl + "/app/common/doFacebookLogin";
    }

    /**
     * GooglePlus登录
     */
    protected String getGooglePlusLoginUrl() {
        return baseUrl + "/app/common/doGooglePlusLogin";
    }

    /**
     * 添加支付日志
     */
    protected String getAddPayLogUrl() {
        return baseUrl + "/app/common/addPayLog";
    }

    /**
     * 检查商品信息是否可用
     */
    protected String getCheckPayloadEnableUrl() {
        return baseUrl + "/app/common/checkPayloadEnable";
    }

    /**
     * 设备登录
     */
    protected String getDeviceLoginUrl() {
        return baseUrl + "/app/common/deviceLogin";
    }

    /**
     * 提交 CS 申请
     */
    protected String getAddQuestionUrl() {
        // The customer-service endpoints are under /app/question, not /app/common.
        return baseUrl + "/app/question/addQuestion";
    }

    /**
     * CS 申请列表
     */
    protected String getQuestionListUrl() {
        return baseUrl + "/app/question/getQuestionList";
    }

    /**
     * 删除 CS 申请
     */
    protected String getRemoveQuestionUrl() {
        return baseUrl + "/app/question/removeQuestion";
    }

    /**
     * 关闭 CS 申请
     */
    protected String getCloseQuestionUrl() {
        return baseUrl + "/app/question/closeQuestion";
    }

    /**
     * 绑定用户
     */
    protected String getBindUserUrl() {
        return baseUrl + "/app/common/bindUser";
    }

    /**
     * 发送行为日志
     */
    protected String getAndroidEventUrl() {
        return baseUrl + "/app/common/androidEvent";
    }

    /**
     * 未读 CS 数
     */
    protected String getUnReadQuestionCountUrl() {
        return baseUrl + "/app/question/getUnReadQuestionCount";
    }

    /**
     * 添加 CS 回复
     */
    protected String getAddQuestionReplyUrl() {
        return baseUrl + "/app/question/addQuestionReply";
    }

    /**
     * CS 回复列表
     */
    protected String getQuestionReplyListUrl() {
        return baseUrl + "/app/question/getQuestionReplyList";
    }

    /**
     * 删除 CS 回复
     */
    protected String getRemoveQuestionReplyUrl() {
        return baseUrl + "/app/question/removeQuestionReply";
    }

    /**
     * 用户协议
     */
    protected String getServiceUrl() {
        return baseUrl + "/app/common/serviceAgreement";
    }

    /**
     * 隐私协议
     */
    protected String getPrivacyUrl() {
        return baseUrl + "/app/common/privacyAgreement";
    }

    /**
     * 是否存在此 facebook 账号
     */
    protected String getCheckFacebookUrl() {
        return baseUrl + "/app/common/checkFacebook";
    }


}
