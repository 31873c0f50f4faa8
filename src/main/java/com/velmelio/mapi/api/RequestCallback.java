/*
 * One-method callback that every CommAPI request completes with its ResultModel.
 */
package com.velmelio.mapi.api;

import com.velmelio.mapi.api.model.ResultModel;

/**
 * 请求结果回调，在主线程中执行
 */
public interface RequestCallback {

    void callback(ResultModel rm);
}
