/*
 * Immutable request result. Its code is a server, HTTP or sign-in status, or -1; data holds a
 * MAPIUser or null.
 */
package com.velmelio.mapi.api.model;

/**
 * 请求结果：状态码为0表示成功
 */
public class ResultModel {

    private int statusCode;

    private String msg;

    private Object data;

    public ResultModel(int statusCode, String msg, Object data) {
        this.statusCode = statusCode;
        this.msg = msg;
        this.data = data;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
