/*
 * User and order ids that processBackgroundPost sends as userId and orderId. The record stays
 * stored until the server accepts it.
 */
package com.velmelio.mapi.api.model;

/**
 * 校验超时的订单，等待补发支付日志
 */
public class VerifyTimeoutOrderData {

    private String userId;

    private String orderId;

    public VerifyTimeoutOrderData(String userId, String orderId) {
        this.userId = userId;
        this.orderId = orderId;
    }

    public String getUserId() {
        return userId;
    }

    public String getOrderId() {
        return orderId;
    }
}
