/*
 * Small stand-in for Alibaba push's PushServiceFactory: init makes the process's CloudPushService.
 */
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;

public class PushServiceFactory {

    private static CloudPushService service;

    /** Called by the application class; starts with no device id and no aliases. */
    public static void init(Context context) {
        service = new CloudPushService();
    }

    /** Null before init. */
    public static CloudPushService getCloudPushService() {
        return service;
    }
}
