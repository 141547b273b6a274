/*
 * Small replacement of FastBle's BleWriteCallback: what BleManager.write reports, on the main thread.
 * Every write goes out as one packet, so current and total are both 1.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
