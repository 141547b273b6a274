/*
 * Small stand-in for Alibaba push's CloudPushService, with no network: register gives this process
 * a random device id, and aliases are kept in memory. Callbacks run on the main thread.
 */
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class CloudPushService {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<String> aliases = new LinkedHashSet<>();
    private String deviceId;

    /** Answers with the device id. */
    public void register(Context context, final CommonCallback callback) {
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
        }
        final String id = deviceId;
        main.post(() -> callback.onSuccess(id));
    }

    /** Null until register has succeeded. */
    public String getDeviceId() {
        return deviceId;
    }

    /** Answers with the aliases joined by ",", "" when there are none. */
    public void listAliases(final CommonCallback callback) {
        final String list = TextUtils.join(",", aliases);
        main.post(() -> callback.onSuccess(list));
    }

    /** Answers with the alias added. */
    public void addAlias(final String alias, final CommonCallback callback) {
        if (TextUtils.isEmpty(alias)) {
            main.post(() -> callback.onFailed("ALIAS_EMPTY", "alias is empty"));
            return;
        }
        aliases.add(alias);
        main.post(() -> callback.onSuccess(alias));
    }

    /** Answers with the alias removed. */
    public void removeAlias(final String alias, final CommonCallback callback) {
        if (!aliases.remove(alias)) {
            main.post(() -> callback.onFailed("ALIAS_NOT_FOUND", "no alias " + alias));
            return;
        }
        main.post(() -> callback.onSuccess(alias));
    }
}
