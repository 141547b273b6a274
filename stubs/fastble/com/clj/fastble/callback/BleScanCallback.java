/*
 * Small replacement of FastBle's BleScanCallback: what BleManager.scan reports, on the main thread.
 * onLeScan sees every advertisement; onScanning sees each device once; onScanFinished gets them all.
 */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    public void onLeScan(BleDevice bleDevice) {
    }

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
