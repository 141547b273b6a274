package com.zaldara.smart.card;

import android.content.Intent;

import com.zaldara.smart.AppTest;
import com.zaldara.smart.FakeLock;
import com.zaldara.smart.mvp.device.activity.IntelligentLockActivity;
import com.zaldara.smart.mvp.device.model.dto.DeviceDataDto;

/** What the tests of a lock's own screens share: an account with a house and a lock in the stand-in, the lock played over BLE. */
public abstract class LockFixture extends AppTest {
    /**
     * Set only by seedLock. Tests that read frames must reach seedLock, directly or through
     * lockScreen.
     */
    protected FakeLock lock;
    protected DeviceDataDto.DeviceData device;

    /** The lock's screen, opened with the stand-in's record of the lock (seeded first if it is not yet). */
    protected IntelligentLockActivity lockScreen() throws Exception {
        // Reuses the device from an earlier seedLock, so the account and lock are not created
        // twice.
        return start(IntelligentLockActivity.class, new Intent().putExtra("device_obj", device != null ? device : seedLock()));
    }

    /** An account with a house and a lock in it, as the app adds them (logInWithALock), and the lock played over BLE. */
    protected DeviceDataDto.DeviceData seedLock() throws Exception {
        lock = new FakeLock(LOCK_MAC, LOCK_SN);
        device = logInWithALock("13800000001");
        return device;
    }
}
