/*
 * Checks the lock menu's time sync row. With a FakeLock present, the app sends a 0011 frame whose
 * data is the current time. With no answer, the app reports that the link failed. The device is
 * built from JSON instead of being read from a house.
 */
package com.zaldara.smart.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.google.gson.Gson;
import com.zaldara.smart.AppTest;
import com.zaldara.smart.FakeLock;
import com.zaldara.smart.R;
import com.zaldara.smart.mvp.device.activity.IntelligentLockActivity;
import com.zaldara.smart.mvp.device.model.dto.DeviceDataDto;

import org.junit.Test;

public class LockTimeTest extends AppTest {

    /** The lock's screen, with the lock as the device list gives it. */
    private static IntelligentLockActivity lockScreen() {
        // The JSON has the shape of a device list entry: serial, LOC_MAC, name and type.
        DeviceDataDto.DeviceData device = new Gson().fromJson(
                "{\"DEV_SN\":\"112233445566\",\"LOC_MAC\":\"AA:BB:CC:DD:EE:01\",\"DEV_NAME\":\"前门\",\"DEV_TYPE\":\"blelocker\"}",
                DeviceDataDto.DeviceData.class);
        return start(IntelligentLockActivity.class, new Intent().putExtra("device_obj", device));
    }

    @Test
    public void syncsTheLockTime() throws Exception {
        logIn("13800000001");
        FakeLock lock = new FakeLock(LOCK_MAC, LOCK_SN);
        IntelligentLockActivity activity = lockScreen();
        // Seconds taken before the tap bound the timestamp from below.
        long before = System.currentTimeMillis() / 1000;
        click(activity, R.id.rl_sysc_time);
        lock.accept();
        String frame = lock.nextFrame();
        assertEquals("0011", frame.substring(26, 30));
        // The whole data field is the Unix time in seconds, written in hex.
        long sign = Long.parseLong(frameData(frame), 16);
        assertTrue(sign >= before && sign <= before + 60);
    }

    @Test
    public void saysWhenTheLockCannotBeReached() throws Exception {
        logIn("13800000001");
        // Bluetooth is on but no FakeLock is made, so the connect attempt finds no peer.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        IntelligentLockActivity activity = lockScreen();
        click(activity, R.id.rl_sysc_time);
        BluetoothDevice lock = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LOCK_MAC);
        // Waits until the app has opened a GATT client to the lock's MAC.
        waitFor(() -> !shadowOf(lock).getBluetoothGatts().isEmpty());
        // The app reports a failed link only when it ends 3 s or more after the attempt began.
        Thread.sleep(3100);
        BluetoothGatt gatt = shadowOf(lock).getBluetoothGatts().get(0);
        // Status 133 with a disconnected state is fed to the app's own GATT callback as a failed
        // connect.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        waitForToast("门锁连接失败,请稍后再试");
    }
}
