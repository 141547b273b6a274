/*
 * Tests the BLE factory tools against a FakeLock and the fake server. Each tool screen is started
 * with the device MAC in the ble_mac extra and checks its fields in a fixed order. It then writes
 * a frame over BLE and acts on the lock's reply. The serial tool writes the serial typed in three
 * parts, then uploads the versions from the reply before closing. The pass-through tests set up
 * Bluetooth, GPS, the location permission and a canned scan result through Robolectric shadows.
 */
package com.zaldara.smart.mine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zaldara.smart.AppTest;
import com.zaldara.smart.FakeLock;
import com.zaldara.smart.R;
import com.zaldara.smart.mvp.device.activity.BluetoothPassThroughActivity;
import com.zaldara.smart.mvp.device.activity.BluetoothPassThroughDetailsActivity;
import com.zaldara.smart.mvp.device.activity.ServerConfigActivity;
import com.zaldara.smart.mvp.device.activity.SysDevInfoActivity;
import com.zaldara.smart.mvp.device.model.dto.LockDto;
import com.zaldara.smart.utils.SharedPreferencesUtils;
import com.zaldara.smart.utils.Sharedpreference;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/**
 * The factory tools over BLE: the pass-through list they start from, the device's server address (J80)
 * and its serial number (J81).
 */
public class FactoryToolsTest extends AppTest {
    /**
     * The MAC the FakeLock listens at, which every tool screen here is given.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:21";
    /**
     * The twelve-character serial that the typed parts 1122, 334 and 45566 join to form.
     */
    private static final String SN = "112233445566";

    private static Intent forDevice() {
        return new Intent().putExtra("ble_mac", MAC);
    }

    @Test
    public void setsTheServerAddress() {
        FakeLock lock = new FakeLock(MAC, "000000000000");
        ServerConfigActivity config = start(ServerConfigActivity.class, forDevice());
        type(config, R.id.et_ipaddress, "192.0.2.7");
        type(config, R.id.et_port, "8090");
        click(config, R.id.server_config_save);
        lock.accept();
        String frame = lock.nextFrame();
        // Characters 26 to 29 hold the command, which must be 0001 for this write.
        assertEquals("0001", frame.substring(26, 30));
        // The frame is passed as the assertion message, so a mismatch prints the whole frame.
        assertTrue(frame, frame.substring(30).startsWith("06c00002071f9a"));
        // The typed address and port are already stored in preferences when the frame is checked,
        // before any reply.
        assertEquals("192.0.2.7", Sharedpreference.getInstance(config).getstring("server_ip"));
        assertEquals("8090", Sharedpreference.getInstance(config).getstring("server_port"));
        // An empty data reply to 0001 is enough for the success toast.
        lock.reply("0001", "");
        waitForToast("设置成功");
    }

    @Test
    public void serverAddressChecks() {
        ServerConfigActivity config = start(ServerConfigActivity.class, forDevice());
        // Checks run in this order: empty port, empty IP, IP form, then port range; each fix moves
        // on to the next message.
        clickShowsToast(config, R.id.server_config_save, "端口号不能为空");
        type(config, R.id.et_port, "8090");
        clickShowsToast(config, R.id.server_config_save, "IP地址不能为空");
        // 256 is past the 0 to 255 range a dotted octet can hold.
        type(config, R.id.et_ipaddress, "192.0.2.256");
        clickShowsToast(config, R.id.server_config_save, "请输入正确的IP地址");
        // A wildcard octet is refused as well.
        type(config, R.id.et_ipaddress, "192.0.2.*");
        clickShowsToast(config, R.id.server_config_save, "请输入正确的IP地址");
        type(config, R.id.et_ipaddress, "192.0.2.7");
        // 70000 is above 65535, the largest TCP port.
        type(config, R.id.et_port, "70000");
        clickShowsToast(config, R.id.server_config_save, "请输入正确的端口号");
        // None of the refused saves stored an address.
        assertEquals("", Sharedpreference.getInstance(config).getstring("server_ip"));
    }

    @Test
    public void writesTheSerialNumberAndUploadsTheVersions() throws Exception {
        logIn("13800000004");
        FakeLock lock = new FakeLock(MAC, SN);
        SysDevInfoActivity info = startWithSerialNumber();
        click(info, R.id.commit);
        lock.accept();
        String frame = lock.nextFrame();
        // Command 0000 is the serial write; its data starts with 06 followed by the
        // twelve-character serial.
        assertEquals("0000", frame.substring(26, 30));
        assertTrue(frame, frame.substring(30).startsWith("06" + SN));
        // The reply carries the hardware and software versions in DATA bytes 15 and 16 (frame chars 60-63).
        lock.reply("0000", "06" + SN + "0000000000000000" + "12" + "34");
        // The upload follows the reply, so the test waits until the fake server holds it.
        waitFor(() -> server.factoryInfo.containsKey(SN));
        JsonObject stored = server.factoryInfo.get(SN);
        assertEquals(MAC, stored.get("LOC_MAC").getAsString());
        // The reply bytes 12 and 34 are stored as 1.2 and 3.4, each byte's two hex digits joined
        // by a dot.
        assertEquals("1.2", stored.get("HW_V").getAsString());
        assertEquals("3.4", stored.get("SF_V").getAsString());
        waitFor(info::isFinishing);
        // After a successful write, the first part of the serial is kept under sn1.
        assertEquals("1122", Sharedpreference.getInstance(info).getstring("sn1"));
    }

    /** Opens the factory info screen with the serial number 1122 334 45566 typed in. */
    private SysDevInfoActivity startWithSerialNumber() {
        SysDevInfoActivity info = start(SysDevInfoActivity.class, forDevice());
        type(info, R.id.e1, "1122");
        type(info, R.id.e2, "334");
        type(info, R.id.e3, "45566");
        return info;
    }

    /** Taps commit and plays the lock: it takes the serial number and answers with versions 1.2 and 3.4. */
    private static void writeSerialNumber(SysDevInfoActivity info, FakeLock lock) {
        click(info, R.id.commit);
        lock.accept();
        // The written frame is taken without being checked, then the same reply as in
        // writesTheSerialNumberAndUploadsTheVersions is sent.
        lock.nextFrame();
        lock.reply("0000", "06" + SN + "0000000000000000" + "12" + "34");
    }

    @Test
    public void uploadsTheVersionsAgainAfterAFailedOrRefusedUpload() throws Exception {
        logIn("13800000004");
        FakeLock lock = new FakeLock(MAC, SN);
        SysDevInfoActivity info = startWithSerialNumber();
        // Points the app's server at port 1 on loopback, where nothing answers, so the upload
        // fails with the retry toast.
        System.setProperty("smart.server", "http://127.0.0.1:1");
        writeSerialNumber(info, lock);
        waitForToast("上传失败,请稍候再试!");
        System.setProperty("smart.server", server.url());
        // Stores a token the fake server does not know under the phone key, so the upload is
        // refused as an expired login and the screen stays open.
        SharedPreferencesUtils.INSTANCE.putString("13800000004", "expired");
        writeSerialNumber(info, lock);
        waitForToast("登录已失效,请重新登录");
        assertFalse(info.isFinishing());
        // With the real token restored, the third write uploads and closes the screen; the typed
        // serial was kept across all three tries.
        SharedPreferencesUtils.INSTANCE.putString("13800000004", token);
        writeSerialNumber(info, lock);
        waitFor(info::isFinishing);
        assertEquals("1.2", server.factoryInfo.get(SN).get("HW_V").getAsString());
    }

    @Test
    public void serialNumberChecksAndConnectFailure() {
        SysDevInfoActivity info = start(SysDevInfoActivity.class, forDevice());
        // Checks run in this order: empty type, empty batch, empty number, then lengths of 4, 3
        // and 5.
        clickShowsToast(info, R.id.commit, "请输入设备类型");
        type(info, R.id.e1, "112");
        clickShowsToast(info, R.id.commit, "请输入设备批次");
        type(info, R.id.e2, "3344");
        clickShowsToast(info, R.id.commit, "请输入设备编号");
        type(info, R.id.e3, "4556");
        // All parts are now filled in but have the wrong sizes, so each length message appears in
        // turn as the part before it is corrected.
        clickShowsToast(info, R.id.commit, "设备类型仅支持4位字符");
        type(info, R.id.e1, "1122");
        clickShowsToast(info, R.id.commit, "设备批次仅支持3位字符");
        type(info, R.id.e2, "334");
        clickShowsToast(info, R.id.commit, "设备序列号仅支持5位字符");
        type(info, R.id.e3, "45566");
        click(info, R.id.commit);
        // No FakeLock exists here; advancing the main looper by 11 seconds lets the connect
        // attempt time out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("门锁连接失败,请稍后再试", ShadowToast.getTextOfLatestToast());
        // A failed connect uploads nothing.
        assertTrue(server.factoryInfo.isEmpty());
    }

    /** Bluetooth on, GPS on, and a device nearby for the scan to report. */
    private static void bluetoothAndGpsOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // One canned scan result at MAC with a signal of -60.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice(MAC), null, -60, 0));
    }

    @Test
    public void passThroughScansOnceLocationIsGrantedInThePrompt() {
        bluetoothAndGpsOn();
        BluetoothPassThroughActivity scan = start(BluetoothPassThroughActivity.class, new Intent());
        ListView devices = scan.findViewById(R.id.list_device);
        // The list stays empty until location access is granted.
        assertEquals(0, devices.getAdapter().getCount());
        ShadowActivity.PermissionsRequest asked = shadowOf(scan).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        // Grants the permission and passes the result to the screen, as the system prompt would.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        scan.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        waitFor(() -> devices.getAdapter().getCount() == 1);
    }

    @Test
    public void passThroughListsTheLocksItIsGivenAndOpensOne() {
        bluetoothAndGpsOn();
        // Marks the phone as having BLE.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothPassThroughActivity scan = start(BluetoothPassThroughActivity.class, new Intent());
        // Feeds a lock list straight into the screen's success callback, so no server fetch is
        // involved.
        scan.getLocksSuccess(Collections.singletonList(new LockDto.Lock(SN, "前门", MAC)));
        View row = waitForList(scan, R.id.rv_bluetooth, 1).getChildAt(0);
        assertEquals("前门", text(row, R.id.tv_adapter_bluetooth_lock_name));
        assertEquals(MAC, text(row, R.id.tv_adapter_bluetooth_mac));
        // The row's click listener opens the details screen with the lock's MAC.
        clickNearestListener(row);
        assertEquals(MAC, nextStarted(scan, BluetoothPassThroughDetailsActivity.class).getStringExtra("ble_mac"));
    }

    @Test
    public void passThroughOnAPhoneWithoutBluetooth() {
        // With Bluetooth unsupported, the screen asks for Bluetooth in a toast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start(BluetoothPassThroughActivity.class, new Intent());
        assertEquals("请打开蓝牙", ShadowToast.getTextOfLatestToast());
    }
}
