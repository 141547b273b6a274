/*
 * Small stand-in for Alibaba push's CommonCallback: the answer to a CloudPushService call.
 */
package com.alibaba.sdk.android.push;

public interface CommonCallback {

    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
