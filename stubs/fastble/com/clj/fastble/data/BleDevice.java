/*
 * Small replacement of FastBle's BleDevice: a scanned or connected BluetoothDevice.
 */
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {

    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        // This throws on a null device, as getMac does, while FastBle's BleDevice returns null.
        return device.getName();
    }

    public String getMac() {
        return device.getAddress();
    }
}
