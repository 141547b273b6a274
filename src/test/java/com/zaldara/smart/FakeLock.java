package com.zaldara.smart;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Plays a lock through Robolectric's Bluetooth shadows: it answers the app's GATT connection with a
 * service holding the notify (fff1) and write (fff2) characteristics, keeps what the app writes, and
 * sends its replies as notifications of at most 20 bytes, in the frame layout the app's parsers read.
 */
public class FakeLock {
    /**
     * Tail of the Bluetooth base UUID. A 16-bit short id in front of it makes the full 128-bit
     * UUID.
     */
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";
    public final String mac;
    public final String sn;
    private final StringBuilder written = new StringBuilder();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;

    public FakeLock(String mac, String sn) {
        this.mac = mac;
        this.sn = sn;
        // The app sees Bluetooth switched on from the moment the lock is created.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Waits until the app connects, then offers the lock's service and reports the connection. */
    public void accept() {
        // Waits for a connection newer than the one already served, so a reconnect after an
        // earlier accept() is answered too.
        AppTest.waitFor(() -> gatts().size() > 0 && gatts().get(gatts().size() - 1) != gatt);
        gatt = gatts().get(gatts().size() - 1);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000fff0" + BASE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(UUID.fromString("0000fff1" + BASE),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // 2902 is the client characteristic configuration descriptor, which is written to turn
        // notifications on.
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902" + BASE),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000fff2" + BASE),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback app = shadow.getGattCallback();
        // Wraps the app's callback to record writes; every other event is passed straight through.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Locked because nextFrame reads and trims the same buffer.
                synchronized (written) {
                    for (byte b : c.getValue()) {
                        // Each byte becomes two lower-case hex characters.
                        written.append(String.format("%02x", b));
                    }
                }
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
                app.onCharacteristicChanged(g, c, value);
            }
        });
        // The connection is reported only after the service is in place, so discovery finds it.
        shadow.notifyConnection(mac);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<BluetoothGatt> gatts() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).getBluetoothGatts();
    }

    /** Waits for the next whole frame the app writes (its length is in bytes 9-10) and returns it, lower case. */
    public String nextFrame() {
        AppTest.waitFor(() -> {
            synchronized (written) {
                // 22 hex characters (11 bytes) must arrive before the length field can be read.
                // The total counts the whole frame in bytes.
                return written.length() >= 22 && written.length() >= 2 * Integer.parseInt(written.substring(18, 22), 16);
            }
        });
        synchronized (written) {
            int end = 2 * Integer.parseInt(written.substring(18, 22), 16);
            String frame = written.substring(0, end).toLowerCase();
            // Only this frame is removed; any frame after it stays buffered.
            written.delete(0, end);
            return frame;
        }
    }

    /** The lock's reply: a frame with this command and data, sent in 20-byte notifications, then the app's 100 ms quiet time. */
    public void reply(String cmd, String data) {
        String frame = frame(sn, cmd, data);
        // 40 hex characters are 20 bytes, so a 50-byte frame goes out as 20, 20 and 10.
        for (int i = 0; i < frame.length(); i += 40) {
            String piece = frame.substring(i, Math.min(frame.length(), i + 40));
            byte[] bytes = new byte[piece.length() / 2];
            for (int j = 0; j < bytes.length; j++) {
                bytes[j] = (byte) Integer.parseInt(piece.substring(2 * j, 2 * j + 2), 16);
            }
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, bytes);
            // Idling after each piece makes the app take the pieces in order.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // 150 ms outlasts the app's 100 ms quiet time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    /** A frame as the lock and the app lay it out: 08, SN, MOD 0001, total and data lengths, CMD, DATA, 0d. */
    public static String frame(String sn, String cmd, String data) {
        int dataBytes = data.length() / 2;
        // The total counts the 15 header bytes, the data and the closing 0d. One data byte gives
        // 0011 and 0001. sn must be 12 hex characters and cmd 4 for the header to be 15 bytes.
        return "08" + sn + "0001" + String.format("%04x%04x", 15 + dataBytes + 1, dataBytes) + cmd + data + "0d";
    }
}
