/*
 * Small replacement of FastBle's BleManager on Android's own Bluetooth API, with only the members
 * this app calls. Scans go through BluetoothLeScanner and stop after the scan rule's timeout;
 * connections go through BluetoothDevice.connectGatt, discover services before reporting success,
 * and carry notify and write on the characteristics named by UUID. Every callback to the app runs
 * on the main thread.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BleManager {

    private static final BleManager INSTANCE = new BleManager();
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long CONNECT_TIMEOUT = 10000;

    private Application context;
    private Handler main;
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private Scan scan;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /** Called once by the application class; starts with no scan and no connection. */
    public void init(Application app) {
        context = app;
        main = new Handler(Looper.getMainLooper());
        connections.clear();
        scanRule = new BleScanRuleConfig.Builder().build();
        scan = null;
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public boolean isSupportBle() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        BluetoothAdapter adapter = adapter();
        if (adapter != null) {
            adapter.enable();
        }
    }

    // ---- scan ----

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public BleScanState getScanSate() {
        return scan == null ? BleScanState.STATE_IDLE : BleScanState.STATE_SCANNING;
    }

    public void scan(final BleScanCallback callback) {
        BluetoothAdapter adapter = adapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scan != null || scanner == null) {
            main.post(() -> callback.onScanStarted(false));
            return;
        }
        scan = new Scan(scanner, callback);
        main.post(() -> callback.onScanStarted(true));
        // No filters: null, because an empty list matches nothing on some stacks.
        scanner.startScan(null, new ScanSettings.Builder().build(), scan);
        if (scanRule.getScanTimeOut() > 0) {
            main.postDelayed(scan, scanRule.getScanTimeOut());
        }
    }

    public void cancelScan() {
        if (scan != null) {
            scan.run();
        }
    }

    private boolean matchesRule(ScanResult result) {
        String mac = scanRule.getDeviceMac();
        if (!TextUtils.isEmpty(mac) && !mac.equalsIgnoreCase(result.getDevice().getAddress())) {
            return false;
        }
        UUID[] uuids = scanRule.getServiceUuids();
        if (uuids == null || uuids.length == 0) {
            return true;
        }
        ScanRecord record = result.getScanRecord();
        List<ParcelUuid> advertised = record == null ? null : record.getServiceUuids();
        if (advertised != null) {
            for (UUID uuid : uuids) {
                if (uuid != null && advertised.contains(new ParcelUuid(uuid))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** One running scan; run() stops it and reports the devices found. */
    private class Scan extends ScanCallback implements Runnable {

        private final BluetoothLeScanner scanner;
        private final BleScanCallback callback;
        private final List<BleDevice> found = new ArrayList<>();

        Scan(BluetoothLeScanner scanner, BleScanCallback callback) {
            this.scanner = scanner;
            this.callback = callback;
        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            main.post(() -> {
                if (scan != this || !matchesRule(result)) {
                    return;
                }
                BleDevice device = new BleDevice(result.getDevice());
                callback.onLeScan(device);
                for (BleDevice known : found) {
                    if (known.getMac().equals(device.getMac())) {
                        return;
                    }
                }
                found.add(device);
                callback.onScanning(device);
            });
        }

        @Override
        public void run() {
            main.removeCallbacks(this);
            scan = null;
            scanner.stopScan(this);
            main.post(() -> callback.onScanFinished(found));
        }
    }

    // ---- connect ----

    public void connect(String mac, BleGattCallback callback) {
        connect(new BleDevice(adapter().getRemoteDevice(mac)), callback);
    }

    /**
     * This stub returns nothing, whereas FastBle's connect returns the BluetoothGatt it opened;
     * here a caller gets the gatt only from onConnectSuccess or getBluetoothGatt.
     */
    public void connect(BleDevice device, BleGattCallback callback) {
        Connection connection = new Connection(device, callback);
        connections.put(device.getMac(), connection);
        callback.onStartConnect();
        connection.gatt = device.getDevice().connectGatt(context, scanRule.isAutoConnect(), connection);
        if (connection.gatt == null) {
            connection.fail(new BleException("connectGatt returned no gatt"));
        } else {
            main.postDelayed(connection.timeout, CONNECT_TIMEOUT);
        }
    }

    public boolean isConnected(String mac) {
        Connection connection = connections.get(mac);
        return connection != null && connection.connected;
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> devices = new ArrayList<>();
        for (Connection connection : connections.values()) {
            if (connection.connected) {
                devices.add(connection.device);
            }
        }
        return devices;
    }

    public BluetoothGatt getBluetoothGatt(BleDevice device) {
        Connection connection = connected(device);
        return connection == null ? null : connection.gatt;
    }

    /** A connected link answers with onDisConnected(true, ...); a link still connecting just ends. */
    public void disconnect(BleDevice device) {
        Connection connection = device == null ? null : connections.remove(device.getMac());
        if (connection == null) {
            return;
        }
        connection.activeDisconnect = true;
        connection.gatt.disconnect();
        if (!connection.connected) {
            connection.close();
            connection.gatt.close();
        }
    }

    public void disconnectAllDevice() {
        for (Connection connection : new ArrayList<>(connections.values())) {
            disconnect(connection.device);
        }
    }

    private Connection connected(BleDevice device) {
        Connection connection = device == null ? null : connections.get(device.getMac());
        return connection != null && connection.connected ? connection : null;
    }

    // ---- notify and write ----

    public void notify(BleDevice device, String serviceUuid, String notifyUuid, final BleNotifyCallback callback) {
        Connection connection = connected(device);
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.characteristic(serviceUuid, notifyUuid);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            main.post(() -> callback.onNotifyFailure(new BleException("this characteristic does not support notify: " + notifyUuid)));
            return;
        }
        connection.notifyCallbacks.put(characteristic.getUuid(), callback);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!connection.gatt.writeDescriptor(descriptor)) {
            connection.notifyCallbacks.remove(characteristic.getUuid());
            main.post(() -> callback.onNotifyFailure(new BleException("gatt writeDescriptor failed: " + notifyUuid)));
        }
    }

    /**
     * FastBle by default splits data longer than 20 bytes into 20-byte packets and calls
     * onWriteSuccess once per packet with its index and count; this stub hands the whole array to
     * one writeCharacteristic call and reports 1 of 1 with all the bytes.
     */
    public void write(BleDevice device, String serviceUuid, String writeUuid, byte[] data, final BleWriteCallback callback) {
        Connection connection = connected(device);
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.characteristic(serviceUuid, writeUuid);
        if (characteristic == null || data == null || data.length == 0) {
            main.post(() -> callback.onWriteFailure(new BleException("nothing to write, or no such characteristic: " + writeUuid)));
            return;
        }
        connection.writeCallbacks.put(characteristic.getUuid(), callback);
        characteristic.setValue(data);
        if (!connection.gatt.writeCharacteristic(characteristic)) {
            connection.writeCallbacks.remove(characteristic.getUuid());
            main.post(() -> callback.onWriteFailure(new BleException("gatt writeCharacteristic failed: " + writeUuid)));
        }
    }

    /**
     * One GATT link. The framework calls it on its own thread; every event moves to the main thread
     * before it touches any state.
     */
    private class Connection extends BluetoothGattCallback {

        final BleDevice device;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new ConcurrentHashMap<>();
        final Map<UUID, BleWriteCallback> writeCallbacks = new ConcurrentHashMap<>();
        final Runnable timeout = () -> fail(new BleException("connect timeout"));
        BluetoothGatt gatt;
        volatile boolean connected;
        boolean activeDisconnect;
        boolean closed;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        BluetoothGattCharacteristic characteristic(String serviceUuid, String characteristicUuid) {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        }

        /** Ends a link that never reached onConnectSuccess. */
        void fail(BleException exception) {
            if (closed) {
                return;
            }
            close();
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
            callback.onConnectFail(device, exception);
        }

        private void close() {
            closed = true;
            main.removeCallbacks(timeout);
            connections.remove(device.getMac(), this);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, final int status, final int newState) {
            main.post(() -> {
                if (closed) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!connected && !g.discoverServices()) {
                        fail(new BleException("discoverServices failed"));
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (!connected) {
                        fail(new BleException("connect failed, gatt status " + status));
                        return;
                    }
                    close();
                    connected = false;
                    g.close();
                    callback.onDisConnected(activeDisconnect, device, g, status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, final int status) {
            main.post(() -> {
                if (closed || connected) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(new BleException("discover services failed, gatt status " + status));
                    return;
                }
                main.removeCallbacks(timeout);
                connected = true;
                callback.onConnectSuccess(device, g, status);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            if (!CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
                return;
            }
            final UUID uuid = descriptor.getCharacteristic().getUuid();
            main.post(() -> {
                BleNotifyCallback notifyCallback = notifyCallbacks.get(uuid);
                if (notifyCallback == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    notifyCallback.onNotifySuccess();
                } else {
                    notifyCallbacks.remove(uuid);
                    notifyCallback.onNotifyFailure(new BleException("enable notify failed, gatt status " + status));
                }
            });
        }

        /** Android 13+ delivers here only (its default would forward to the old overload). */
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            changed(characteristic.getUuid(), value);
        }

        /** Older Android delivers here, with the bytes held by the characteristic. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            changed(characteristic.getUuid(), characteristic.getValue());
        }

        private void changed(final UUID uuid, byte[] value) {
            final byte[] data = value == null ? new byte[0] : value.clone();
            main.post(() -> {
                BleNotifyCallback notifyCallback = notifyCallbacks.get(uuid);
                if (notifyCallback != null && !closed) {
                    notifyCallback.onCharacteristicChanged(data);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, final int status) {
            final UUID uuid = characteristic.getUuid();
            final byte[] written = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
            main.post(() -> {
                BleWriteCallback writeCallback = writeCallbacks.remove(uuid);
                if (writeCallback == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    writeCallback.onWriteSuccess(1, 1, written);
                } else {
                    writeCallback.onWriteFailure(new BleException("write failed, gatt status " + status));
                }
            });
        }
    }
}
