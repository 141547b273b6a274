/*
 * Small replacement of FastBle's BleScanRuleConfig: which devices a scan reports, how long it runs,
 * and whether connections use autoConnect.
 */
package com.clj.fastble.scan;

import java.util.UUID;

public class BleScanRuleConfig {

    private final UUID[] serviceUuids;
    private final String deviceMac;
    private final boolean autoConnect;
    private final long scanTimeOut;

    private BleScanRuleConfig(Builder builder) {
        serviceUuids = builder.serviceUuids;
        deviceMac = builder.deviceMac;
        autoConnect = builder.autoConnect;
        scanTimeOut = builder.scanTimeOut;
    }

    public UUID[] getServiceUuids() {
        return serviceUuids;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    /**
     * Unlike FastBle's builder, this one offers no device-name filter, so scans here filter only
     * by MAC and service UUIDs.
     */
    public static class Builder {

        private UUID[] serviceUuids;
        private String deviceMac;
        private boolean autoConnect;
        private long scanTimeOut = 10000;

        public Builder setServiceUuids(UUID[] uuids) {
            serviceUuids = uuids;
            return this;
        }

        public Builder setDeviceMac(String mac) {
            deviceMac = mac;
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            scanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return new BleScanRuleConfig(this);
        }
    }
}
