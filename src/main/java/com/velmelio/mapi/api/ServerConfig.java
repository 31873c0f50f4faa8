package com.velmelio.mapi.api;

import android.text.TextUtils;

import com.velmelio.mapi.util.MAPISettingUtils;

/**
 * 服务器地址相关信息封装
 */
public class ServerConfig {

    private final String krServerType = "server_type_kr";

    private final String twServerType = "server_type_tw";

    private final String usServerType = "server_type_us";

    private String serverType = "server_type_tw";

    private static String baseUrl = "http://203.0.113.1:8081/gameGate";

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
        String url;
        url = baseUrl + "/app/common/createRole";
        return url;
    }

    /**
     * 取服务器配置
     */
    protected String getConfigUrl() {
        String url;
        url = baseUrl + "/app/common/getConfig";
        return url;
    }

    /**
     * 登陆
     */
    protected String getLoginUrl() {
        String url;
        url = baseUrl + "/app/common/login";
        return url;
    }

    /**
     * 取玩家信息
     */
    protected String getUserUrl() {
        String url;
        url = baseUrl + "/app/common/getUser";
        return url;
    }

    /**
     * 注册
     */
    protected String getRegisterUrl() {
        String url;
        url = baseUrl + "/app/common/register";
        return url;
    }

    /**
     * 发送账号激活邮件
     */
    protected String getSendAccountActivationEmailUrl() {
        String url;
        url = baseUrl + "/app/common/sendAccountActivationEmail";
        return url;
    }

    /**
     * 重置密码
     */
    protected String getResetPasswordUrl() {
        String url;
        url = baseUrl + "/app/common/resetPassword";
        return url;
    }

    /**
     * Facebook登录
     */
    protected String getFacebookLoginUrl() {
        String url;
        url = baseUrl + "/app/common/doFacebookLogin";
        return url;
    }

    /**
     * GooglePlus登录
     */
    protected String getGooglePlusLoginUrl() {
        String url;
        url = baseUrl + "/app/common/doGooglePlusLogin";
        return url;
    }

    /**
     * 添加支付日志
     */
    protected String getAddPayLogUrl() {
        String url;
        url = baseUrl + "/app/common/addPayLog";
        return url;
    }

    /**
     * 检查商品信息是否可用
     */
    protected String getCheckPayloadEnableUrl() {
        String url;
        url = baseUrl + "/app/common/checkPayloadEnable";
        return url;
    }

    /**
     * 设备登录
     */
    protected String getDeviceLoginUrl() {
        String url;
        url = baseUrl + "/app/common/deviceLogin";
        return url;
    }

    /**
     * 提交 CS 申请
     */
    protected String getAddQuestionUrl() {
        String url;
        url = baseUrl + "/app/question/addQuestion";
        return url;
    }

    /**
     * CS 申请列表
     */
    protected String getQuestionListUrl() {
        String url;
        url = baseUrl + "/app/question/getQuestionList";
        return url;
    }

    /**
     * 删除 CS 申请
     */
    protected String getRemoveQuestionUrl() {
        String url;
        url = baseUrl + "/app/question/removeQuestion";
        return url;
    }

    /**
     * 关闭 CS 申请
     */
    protected String getCloseQuestionUrl() {
        String url;
        url = baseUrl + "/app/question/closeQuestion";
        return url;
    }

    /**
     * 绑定用户
     */
    protected String getBindUserUrl() {
        String url;
        url = baseUrl + "/app/common/bindUser";
        return url;
    }

    /**
     * 发送行为日志
     */
    protected String getAndroidEventUrl() {
        String url;
        url = baseUrl + "/app/common/androidEvent";
        return url;
    }

    /**
     * 未读 CS 数
     */
    protected String getUnReadQuestionCountUrl() {
        String url;
        url = baseUrl + "/app/question/getUnReadQuestionCount";
        return url;
    }

    /**
     * 添加 CS 回复
     */
    protected String getAddQuestionReplyUrl() {
        String url;
        url = baseUrl + "/app/question/addQuestionReply";
        return url;
    }

    /**
     * CS 回复列表
     */
    protected String getQuestionReplyListUrl() {
        String url;
        url = baseUrl + "/app/question/getQuestionReplyList";
        return url;
    }

    /**
     * 删除 CS 回复
     */
    protected String getRemoveQuestionReplyUrl() {
        String url;
        url = baseUrl + "/app/question/removeQuestionReply";
        return url;
    }

    /**
     * 用户协议
     */
    protected String getServiceUrl() {
        String url;
        url = baseUrl + "/app/common/serviceAgreement";
        return url;
    }

    /**
     * 隐私协议
     */
    protected String getPrivacyUrl() {
        String url;
        url = baseUrl + "/app/common/privacyAgreement";
        return url;
    }

    /**
     * 是否存在此 facebook 账号
     */
    protected String getCheckFacebookUrl() {
        String url;
        url = baseUrl + "/app/common/checkFacebook";
        return url;
    }


}
