/*
 * Exercises a house's device screens: the device list, the type chooser, the Bluetooth search, the
 * add forms for locks, gateways and electric meters, gateway Wi-Fi set-up and the gateway detail
 * screen. Before each test, phone() turns on Bluetooth LE and location, grants permissions, logs
 * in and adds a house with rooms 101 and 102. It also registers factory records for LOCK_SN and
 * GATEWAY_SN, so a scanned serial can be looked up to its MAC. Tests drive the screens by clicks
 * and hand scanner results back with scan(). They then check the UI and what the server keeps in
 * devices, roomDevices and rooms. Wi-Fi set-up tests use a FakeLock playing the gateway and read
 * the frames the app writes to it.
 */
package com.zaldara.smart.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.data.BleDevice;
import com.google.gson.JsonObject;
import com.zaldara.smart.AppTest;
import com.zaldara.smart.FakeLock;
import com.zaldara.smart.R;
import com.zaldara.smart.mvp.device.activity.AddDevBySearchActivity;
import com.zaldara.smart.mvp.device.activity.AddElectricMeterActivity;
import com.zaldara.smart.mvp.device.activity.AddIntelligentLockActivity;
import com.zaldara.smart.mvp.device.activity.AddIntelligentLockGateWayActivity;
import com.zaldara.smart.mvp.device.activity.DeviceManagerActivity;
import com.zaldara.smart.mvp.device.activity.DeviceTypeActivity;
import com.zaldara.smart.mvp.device.activity.IntelligentGateWayDetailActivity;
import com.zaldara.smart.mvp.device.activity.IntelligentLockActivity;
import com.zaldara.smart.mvp.device.activity.NetConfigActivity;
import com.zaldara.smart.mvp.device.model.dto.DeviceDataDto;
import com.zaldara.smart.utils.Sharedpreference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

public class DevicesTest extends AppTest {
    /**
     * Set in phone() from addHouse, and passed to every screen as the house_id extra through
     * house().
     */
    private String houseId;

    /** Bluetooth LE on, location on, and the permissions the screens ask for granted. */
    @Before
    public void phone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without the LE feature flag and an enabled adapter, the screens refuse to search or
        // connect. Tests that need Bluetooth off disable it again themselves.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Granted up front so no screen stops at a permission request.
        // searchStartsOnceLocationIsGranted denies fine location again to test that path.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        logIn("13800000002");
        // AREA_NAME 101,102 becomes the house's rooms, which the area pickers and the meter form
        // offer.
        houseId = addHouse(new JSONObject().put("HOUSE_NAME", "阳光公寓").put("HOUSE_ADDR", "长江路1号")
                .put("USE_TYPE", "合租").put("AREA_NAME", "101,102"));
        // With these records, scanning either serial fills the matching MAC into et_ble_mac, which
        // many tests wait for.
        uploadFactoryInfo(LOCK_SN, LOCK_MAC, "1.0", "2.0");
        uploadFactoryInfo(GATEWAY_SN, GATEWAY_MAC, "1.0", "2.0");
    }

    private void add(String action, String sn, String mac, String name) throws Exception {
        // Every device added this way goes into room 101, which the list shows as its location.
        addDevice(action, houseId, sn, mac, name, "101");
    }

    private Intent house() {
        return new Intent().putExtra("house_id", houseId);
    }

    /** Hands the QR scanner's result back to the screen that opened it, as the scanner does. */
    private static void scan(Activity activity, int button, String code) {
        // The click starts the scanner. The plain started-activity entry is taken off the queue so
        // that later nextStarted checks see only what comes after it.
        click(activity, button);
        shadowOf(activity).getNextStartedActivity();
        // The for-result record gives the request to answer, and the reply carries result_type 1
        // and the scanned text the way the screen reads it.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("result_type", 1).putExtra("result_string", code));
    }

    private static View row(RecyclerView list, String name) {
        // Only rows currently laid out are searched. The null return means the name is not shown
        // yet, which lets waitFor poll on it.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(text(row, R.id.tv_device_manager_name))) {
                return row;
            }
        }
        return null;
    }

    /** A lock and a gateway in the house, and the house's device list open with both shown. */
    private DeviceManagerActivity deviceList() throws Exception {
        add("blelocker/blelockerAdd", LOCK_SN, LOCK_MAC, "前门");
        add("blehost/blehostAdd", GATEWAY_SN, GATEWAY_MAC, "网关");
        DeviceManagerActivity screen = start(DeviceManagerActivity.class, house());
        RecyclerView list = screen.findViewById(R.id.rv_device_manager);
        // Waits for both names instead of a row count, because rows may change as the list
        // reloads.
        waitFor(() -> row(list, "网关") != null && row(list, "前门") != null);
        return screen;
    }

    // J26, and J29's way in
    @Test
    public void listsTheHouseDevicesCachedFirst() throws Exception {
        DeviceManagerActivity screen = deviceList();
        RecyclerView list = screen.findViewById(R.id.rv_device_manager);
        View gateway = row(list, "网关");
        View lock = row(list, "前门");
        // The lock's room is shown in parentheses. The status text is shown for the gateway
        // (offline) and hidden for the lock.
        assertEquals("(101)", text(lock, R.id.tv_device_manager_location));
        assertEquals("离线", text(gateway, R.id.tv_device_manger_status));
        assertEquals(View.VISIBLE, gateway.findViewById(R.id.tv_device_manger_status).getVisibility());
        assertEquals(View.GONE, lock.findViewById(R.id.tv_device_manger_status).getVisibility());
        // The gateway list is cached in preferences under host_list.
        assertTrue(Sharedpreference.getInstance(screen).getstring("host_list").contains(GATEWAY_SN));
        click(screen, R.id.iv_device_manager_add);
        assertEquals(houseId, nextStarted(screen, DeviceTypeActivity.class).getStringExtra("house_id"));
        // Renaming the lock and clearing its area through the API is picked up only by the pull to
        // refresh. An empty AREA_NAME then shows as an empty location, with no parentheses.
        post("blelocker/blelockerEdit", new JSONObject().put("TOKEN", token).put("DEV_SN", LOCK_SN).put("DEV_NAME", "正门").put("AREA_NAME", ""));
        pullToRefresh(screen.findViewById(R.id.swipeRefresh_device_manger));
        waitFor(() -> row(list, "正门") != null);
        assertEquals("", text(row(list, "正门"), R.id.tv_device_manager_location));

        // Once the house is deleted, a fresh list screen gets an error toast but still shows the
        // two devices cached from the earlier load.
        post("house/houseDelete", new JSONObject().put("TOKEN", token).put("HOUSE_ID", houseId));
        DeviceManagerActivity again = start(DeviceManagerActivity.class, house());
        waitForToast("房屋不存在");
        RecyclerView cached = again.findViewById(R.id.rv_device_manager);
        waitFor(() -> cached.getChildCount() == 2);
    }

    // J27
    @Test
    public void opensALockOrAGateway() throws Exception {
        DeviceManagerActivity screen = deviceList();
        RecyclerView list = screen.findViewById(R.id.rv_device_manager);
        // The click goes to the nearest view with a listener, since the name text itself has none.
        // The lock row opens the lock screen with its device record.
        clickNearestListener(row(list, "前门").findViewById(R.id.tv_device_manager_name));
        Intent lock = nextStarted(screen, IntelligentLockActivity.class);
        assertEquals(LOCK_MAC, ((DeviceDataDto.DeviceData) lock.getSerializableExtra("device_obj")).getLOC_MAC());
        clickNearestListener(row(list, "网关").findViewById(R.id.tv_device_manager_name));
        Intent gateway = nextStarted(screen, IntelligentGateWayDetailActivity.class);
        // The gateway row opens the detail screen with both the device record and the house_id.
        assertEquals(GATEWAY_SN, ((DeviceDataDto.DeviceData) gateway.getSerializableExtra("device_obj")).getDEV_SN());
        assertEquals(houseId, gateway.getStringExtra("house_id"));
    }

    // J28
    @Test
    public void deletesADeviceAfterConfirming() throws Exception {
        DeviceManagerActivity screen = deviceList();
        RecyclerView list = screen.findViewById(R.id.rv_device_manager);
        clickIn(row(list, "前门"), R.id.tv_slip_del);
        answerConfirmDialog("确定要删除当前设备?", R.id.tv_ok);
        waitForToast("删除成功");
        // The device is gone from the server, and the list reloads to just the gateway.
        assertFalse(server.devices.containsKey(LOCK_SN));
        waitFor(() -> list.getChildCount() == 1 && row(list, "网关") != null);
    }

    // J29
    @Test
    public void choosesTheTypeOfDevice() {
        // A leftover devsn is set before the chooser opens, to show that opening it clears the
        // value.
        Sharedpreference.getInstance(null).setstring("devsn", LOCK_SN);
        DeviceTypeActivity screen = start(DeviceTypeActivity.class, house());
        assertEquals("", Sharedpreference.getInstance(screen).getstring("devsn"));
        click(screen, R.id.rl_device_type_lock);
        assertEquals(houseId, nextStarted(screen, AddIntelligentLockActivity.class).getStringExtra("house_id"));
        click(screen, R.id.rl_device_type_electricity_meter);
        assertEquals(houseId, nextStarted(screen, AddElectricMeterActivity.class).getStringExtra("house_id"));
        click(screen, R.id.rl_device_type_gate_way);
        assertEquals(houseId, nextStarted(screen, AddIntelligentLockGateWayActivity.class).getStringExtra("house_id"));
        click(screen, R.id.iv_search);
        assertEquals(houseId, nextStarted(screen, AddDevBySearchActivity.class).getStringExtra("house_id"));
        click(screen, R.id.rl_device_type_water_meter);
        // The water meter entry starts no screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    private static ScanResult advertises(String mac, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        // The scan result has no scan record, a signal strength of -60 and a timestamp of 0; only
        // the device name and MAC matter to the search.
        return new ScanResult(device, null, -60, 0);
    }

    // J30
    @Test
    public void addsADeviceFoundByABluetoothScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Three devices advertise, but only the two named EXSTON plus a serial are listed; the
        // phone is left out.
        for (ScanResult found : new ScanResult[] {advertises(LOCK_MAC, "EXSTON" + LOCK_SN),
                advertises(GATEWAY_MAC, "EXSTON" + GATEWAY_SN), advertises("AA:BB:CC:DD:EE:09", "Phone")}) {
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(found);
        }
        DeviceTypeActivity types = start(DeviceTypeActivity.class, house());
        AddDevBySearchActivity search = clickToOpen(types, R.id.iv_search, AddDevBySearchActivity.class);
        ListView list = search.findViewById(R.id.list_device);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The order of the two results is not fixed, so the gateway's position is found from its
        // MAC, and the lock is at the other index.
        int gateway = ((BleDevice) list.getAdapter().getItem(0)).getMac().equals(GATEWAY_MAC) ? 0 : 1;
        list.performItemClick(null, gateway, gateway);
        assertEquals(houseId, nextStarted(search, AddIntelligentLockGateWayActivity.class).getStringExtra("house_id"));
        list.performItemClick(null, 1 - gateway, 1 - gateway);
        // Picking the lock opens the lock form with the serial from its advertised name, and the
        // MAC follows once the serial is looked up.
        AddIntelligentLockActivity form = startNext(search, AddIntelligentLockActivity.class);
        assertEquals(LOCK_SN, text(form, R.id.et_lock_qrcode));
        waitFor(() -> LOCK_MAC.equals(text(form, R.id.et_ble_mac)));
    }

    @Test
    public void searchStartsOnceLocationIsGranted() {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(advertises(LOCK_MAC, "EXSTON" + LOCK_SN));
        // Fine location is denied before the screen opens, so the search waits for the permission
        // request to be answered.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AddDevBySearchActivity search = start(AddDevBySearchActivity.class, house());
        ShadowActivity.PermissionsRequest asked = shadowOf(search).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Only after the granted result is delivered does the search run and list the one
        // advertised lock.
        search.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        ListView list = search.findViewById(R.id.list_device);
        waitFor(() -> list.getAdapter().getCount() == 1);
    }

    // J31
    @Test
    public void addsALock() {
        // The house_id is also put in preferences before the form opens.
        Sharedpreference.getInstance(null).setstring("house_id", houseId);
        AddIntelligentLockActivity form = start(AddIntelligentLockActivity.class, house());
        // The area shows the house's rooms once they load, and the form waits for them before
        // going on.
        waitFor(() -> "101,102".equals(text(form, R.id.tv_lock_area)));
        // A QR code in URL form gives its SN parameter as the serial. The MAC then arrives from
        // the serial lookup, so it is waited for.
        scan(form, R.id.iv_qrcode_scan, "http://qr.example/d?SN=" + LOCK_SN);
        assertEquals(LOCK_SN, text(form, R.id.et_lock_qrcode));
        waitFor(() -> LOCK_MAC.equals(text(form, R.id.et_ble_mac)));
        click(form, R.id.rl_lock_area);
        pickFromBottomSheet(0);
        type(form, R.id.et_lock_name, "前门");
        // Ticking the checkbox shows the extra v_fsqd_min view.
        form.findViewById(R.id.cb_fxqd).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.v_fsqd_min).getVisibility());
        click(form, R.id.tv_add_intelligent_lock_commit);
        waitForToast("添加成功");
        assertTrue(form.isFinishing());
        DeviceDataDto.DeviceData lock = storedDevice(LOCK_SN);
        assertEquals("blelocker", lock.getDEV_TYPE());
        assertEquals(LOCK_MAC, lock.getLOC_MAC());
        assertEquals("前门", lock.getDEV_NAME());
        // After picking the first area entry, the stored area is 101,102.
        assertEquals("101,102", lock.getAREA_NAME());
        assertEquals(houseId, server.devices.get(LOCK_SN).get("HOUSE_ID").getAsString());
    }

    @Test
    public void lockFormChecks() throws Exception {
        AddIntelligentLockActivity form = start(AddIntelligentLockActivity.class, house());
        // Checks run in a fixed order: serial first, then name, then whether the serial is valid.
        click(form, R.id.tv_add_intelligent_lock_commit);
        waitForToast("设备序列号必填");
        // A bare serial is accepted as scanned. A Wi-Fi QR code that follows clears the field
        // instead of being taken as a serial.
        scan(form, R.id.iv_qrcode_scan, LOCK_SN);
        scan(form, R.id.iv_qrcode_scan, "WIFI:S:Home5G;T:WPA;P:pass1234;;");
        assertEquals("", text(form, R.id.et_lock_qrcode));
        // A serial with no factory record is refused as soon as it is scanned.
        scan(form, R.id.iv_qrcode_scan, "http://qr.example/d?SN=998877665544");
        waitForToast("设备序列号不正确");
        click(form, R.id.tv_add_intelligent_lock_commit);
        waitForToast("设备名称必填");
        type(form, R.id.et_lock_name, "前门");
        click(form, R.id.tv_add_intelligent_lock_commit);
        // With a name now given, the invalid serial from before blocks the add.
        waitForToast("请重新添加设备序列号");
        // The gateway's serial is looked up and its MAC filled in, yet a lock form refuses it when
        // submitted.
        scan(form, R.id.iv_qrcode_scan, "http://qr.example/d?SN=" + GATEWAY_SN);
        waitFor(() -> GATEWAY_MAC.equals(text(form, R.id.et_ble_mac)));
        click(form, R.id.tv_add_intelligent_lock_commit);
        waitForToast("设备序列号不正确");
        // The lock is added through the API first, so the form's add is refused as a duplicate and
        // the stored name stays unchanged.
        add("blelocker/blelockerAdd", LOCK_SN, LOCK_MAC, "后门");
        scan(form, R.id.iv_qrcode_scan, "http://qr.example/d?SN=" + LOCK_SN);
        waitFor(() -> LOCK_MAC.equals(text(form, R.id.et_ble_mac)));
        click(form, R.id.tv_add_intelligent_lock_commit);
        waitForToast("设备已被添加");
        assertEquals("后门", storedDevice(LOCK_SN).getDEV_NAME());
    }

    // J32
    @Test
    public void addsAGatewayThenGoesToItsWifiSetUp() {
        AddIntelligentLockGateWayActivity form = start(AddIntelligentLockGateWayActivity.class, house());
        scan(form, R.id.iv_qrcode_scan, "http://qr.example/d?SN=" + GATEWAY_SN);
        assertEquals(GATEWAY_SN, text(form, R.id.et_lock_qrcode));
        waitFor(() -> GATEWAY_MAC.equals(text(form, R.id.et_ble_mac)));
        type(form, R.id.et_lock_name, "网关");
        form.findViewById(R.id.cb_fxqd).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.v_fsqd_min).getVisibility());
        click(form, R.id.tv_add_intelligent_lock_commit);
        // On success the form finishes and opens Wi-Fi set-up with the gateway's MAC and serial.
        waitFor(form::isFinishing);
        Intent wifi = nextStarted(form, NetConfigActivity.class);
        assertEquals(GATEWAY_MAC, wifi.getStringExtra("ble_mac"));
        assertEquals(GATEWAY_SN, wifi.getStringExtra("dev_sn"));
        assertEquals("blehost", storedDevice(GATEWAY_SN).getDEV_TYPE());
        assertEquals("网关", storedDevice(GATEWAY_SN).getDEV_NAME());
    }

    @Test
    public void gatewayFormChecks() {
        AddIntelligentLockGateWayActivity form = start(AddIntelligentLockGateWayActivity.class, house());
        click(form, R.id.tv_add_intelligent_lock_commit);
        waitForToast("设备序列号必填");
        // The same Wi-Fi QR check as the lock form applies here.
        scan(form, R.id.iv_qrcode_scan, "WIFI:S:Home5G;T:WPA;P:pass1234;;");
        assertEquals("", text(form, R.id.et_lock_qrcode));
        // A lock serial fills its MAC, but the name check comes first, and only then is the serial
        // refused as not a gateway.
        scan(form, R.id.iv_qrcode_scan, "http://qr.example/d?SN=" + LOCK_SN);
        waitFor(() -> LOCK_MAC.equals(text(form, R.id.et_ble_mac)));
        click(form, R.id.tv_add_intelligent_lock_commit);
        waitForToast("设备名称必填");
        type(form, R.id.et_lock_name, "网关");
        click(form, R.id.tv_add_intelligent_lock_commit);
        waitForToast("设备序列号不正确");
        scan(form, R.id.iv_qrcode_scan, "http://qr.example/d?SN=" + GATEWAY_SN);
        waitFor(() -> GATEWAY_MAC.equals(text(form, R.id.et_ble_mac)));
        // With a valid gateway and Bluetooth off, the add stops with a toast and the form stays
        // open.
        BluetoothAdapter.getDefaultAdapter().disable();
        click(form, R.id.tv_add_intelligent_lock_commit);
        waitForToast("请打开蓝牙后再试");
        assertFalse(form.isFinishing());
    }

    private NetConfigActivity wifiSetUp(String ssid) {
        // The connected network's SSID is what the set-up screen shows as the Wi-Fi name.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(ssid);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        return start(NetConfigActivity.class, new Intent().putExtra("ble_mac", GATEWAY_MAC).putExtra("dev_sn", GATEWAY_SN));
    }

    // J33
    @Test
    public void setsUpTheGatewayWifiOverBluetooth() {
        // The type chooser is opened first so the test can check it closes too after a successful
        // set-up.
        DeviceTypeActivity types = start(DeviceTypeActivity.class, house());
        FakeLock gateway = new FakeLock(GATEWAY_MAC, GATEWAY_SN);
        NetConfigActivity screen = wifiSetUp("Home5G");
        assertEquals("Home5G", text(screen, R.id.tv_electric_meter_net_config_wifi_name));
        type(screen, R.id.et_electric_meter_net_config_wifi_psd, "pass1234");
        long before = System.currentTimeMillis() / 1000;
        click(screen, R.id.subOk);
        gateway.accept();
        String frame = gateway.nextFrame();
        // Characters 2 to 14 of the frame hold the gateway's serial, and 26 to 30 hold the
        // command, 1013.
        assertEquals(GATEWAY_SN, frame.substring(2, 14));
        assertEquals("1013", frame.substring(26, 30));
        String data = frameData(frame);
        assertTrue(data, data.startsWith("06" + "486f6d653547" + "08" + "7061737331323334"));
        // Everything from character 32 is read as a hex number, which must fall within 60 seconds
        // of the click time in Unix seconds. For example, a click at second 1000 allows 1000 to
        // 1060.
        long sign = Long.parseLong(data.substring(32), 16);
        assertTrue(sign >= before && sign <= before + 60);
        // The password is remembered in preferences under the SSID.
        assertEquals("pass1234", Sharedpreference.getInstance(screen).getstring("Home5G"));
        gateway.reply("1013", "00");
        waitForToast("配置成功！");
        // After the lock replies 00, both the set-up screen and the type chooser finish.
        assertTrue(screen.isFinishing());
        assertTrue(types.isFinishing());
    }

    @Test
    public void sendsAChineseWifiNameAsUtf8Bytes() {
        FakeLock gateway = new FakeLock(GATEWAY_MAC, GATEWAY_SN);
        NetConfigActivity screen = wifiSetUp("家里WiFi");
        type(screen, R.id.et_electric_meter_net_config_wifi_psd, "pass1234");
        click(screen, R.id.subOk);
        gateway.accept();
        String data = frameData(gateway.nextFrame());
        // 10 bytes: 家 e5aeb6, 里 e9878c, then WiFi.
        assertTrue(data, data.startsWith("0a" + "e5aeb6" + "e9878c" + "57694669" + "08" + "7061737331323334"));
    }

    @Test
    public void wifiSetUpNeedsAPassword() {
        NetConfigActivity screen = wifiSetUp("Home5G");
        click(screen, R.id.subOk);
        // An empty password is refused before anything is sent, and the screen stays open.
        waitForToast("wifi密码不能为空");
        assertFalse(screen.isFinishing());
    }

    // J34
    @Test
    public void addsAnElectricMeterToARoom() {
        DeviceTypeActivity types = start(DeviceTypeActivity.class, house());
        AddElectricMeterActivity form = clickToOpen(types, R.id.rl_device_type_electricity_meter, AddElectricMeterActivity.class);
        // The area starts at the first room, 101. Picking entry 1 gives 102.
        waitFor(() -> "101".equals(text(form, R.id.tv_electric_meter_area)));
        click(form, R.id.rl_electric_meter_area);
        pickFromBottomSheet(1);
        assertEquals("102", text(form, R.id.tv_electric_meter_area));
        // The meter's MAC comes from the scanner as plain text.
        scan(form, R.id.iv_qr_code_scan, "C8:47:8C:00:00:31");
        type(form, R.id.et_electric_meter_name, "102电表");
        click(form, R.id.tv_add_electric_meter_commit);
        waitForToast("设备添加成功");
        JsonObject meter = server.roomDevices.get("C8:47:8C:00:00:31");
        assertEquals("102电表", meter.get("device_name").getAsString());
        assertEquals(2, meter.get("dev_type").getAsInt());
        // The meter is stored under its MAC with dev_type 2, and its room_id resolves to room 102.
        assertEquals("102", server.rooms.get(meter.get("room_id").getAsInt()).get("room_name").getAsString());
    }

    @Test
    public void electricMeterFormChecks() {
        AddElectricMeterActivity form = start(AddElectricMeterActivity.class, house());
        click(form, R.id.tv_add_electric_meter_commit);
        // The MAC is checked before the name, and nothing is stored when either is missing.
        waitForToast("电表MAC必填");
        type(form, R.id.et_electric_meter_qr_code, "C8:47:8C:00:00:31");
        click(form, R.id.tv_add_electric_meter_commit);
        waitForToast("电表名称必填");
        assertTrue(server.roomDevices.isEmpty());
    }

    private IntelligentGateWayDetailActivity gatewayDetails() throws Exception {
        add("blehost/blehostAdd", GATEWAY_SN, GATEWAY_MAC, "网关");
        // Opens the detail screen with the device record the server holds, as the device list
        // would pass it.
        return start(IntelligentGateWayDetailActivity.class, house().putExtra("device_obj", storedDevice(GATEWAY_SN)));
    }

    // J35
    @Test
    public void showsAndEditsAGateway() throws Exception {
        IntelligentGateWayDetailActivity screen = gatewayDetails();
        assertEquals(GATEWAY_SN, text(screen, R.id.et_lock_qrcode));
        assertEquals(GATEWAY_MAC, text(screen, R.id.et_ble_mac));
        assertEquals("网关", text(screen, R.id.et_lock_name));
        assertEquals("101", text(screen, R.id.tv_lock_area));
        // Registering a new MAC for the same serial shows that scanning the serial looks the MAC
        // up again.
        uploadFactoryInfo(GATEWAY_SN, "AA:BB:CC:DD:EE:03", "1.0", "2.0");
        scan(screen, R.id.iv_qrcode_scan, GATEWAY_SN);
        waitFor(() -> "AA:BB:CC:DD:EE:03".equals(text(screen, R.id.et_ble_mac)));
        scan(screen, R.id.iv_mac_scan, "AA:BB:CC:DD:EE:04");
        assertEquals("AA:BB:CC:DD:EE:04", text(screen, R.id.et_lock_mac));
        // Wi-Fi set-up is still opened with the gateway's original MAC from its record, not the
        // MAC just looked up.
        click(screen, R.id.net_config);
        Intent wifi = nextStarted(screen, NetConfigActivity.class);
        assertEquals(GATEWAY_MAC, wifi.getStringExtra("ble_mac"));
        assertEquals(GATEWAY_SN, wifi.getStringExtra("dev_sn"));
        type(screen, R.id.et_lock_name, "客厅网关");
        screen.findViewById(R.id.cb_fxqd).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.v_fsqd_min).getVisibility());
        // The rooms must be loaded before the area picker opens. The first entry is the shared
        // area, which is saved as the area name.
        waitForRooms(screen);
        click(screen, R.id.rl_lock_area);
        pickFromBottomSheet(0);
        click(screen, R.id.tv_add_intelligent_lock_commit);
        waitForToast("保存成功");
        assertEquals("客厅网关", storedDevice(GATEWAY_SN).getDEV_NAME());
        assertEquals("公共", storedDevice(GATEWAY_SN).getAREA_NAME());
    }

    @Test
    public void gatewayDetailChecks() throws Exception {
        IntelligentGateWayDetailActivity screen = gatewayDetails();
        type(screen, R.id.et_lock_name, "");
        click(screen, R.id.tv_add_intelligent_lock_commit);
        waitForToast("设备名称必填");
        // On this screen an unknown serial gets a different toast from the add forms.
        scan(screen, R.id.iv_qrcode_scan, "998877665544");
        waitForToast("设备序列号不存在");
        BluetoothAdapter.getDefaultAdapter().disable();
        click(screen, R.id.net_config);
        waitForToast("请打开蓝牙后再试");
        // With Bluetooth off, Wi-Fi set-up is refused and no screen starts.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** A house list that comes back empty (the house is gone) leaves the area pickers with what they hold. */
    @Test
    public void areaPickersNeedNoHouseList() throws Exception {
        add("blehost/blehostAdd", GATEWAY_SN, GATEWAY_MAC, "网关");
        // The gateway's intent is built while the house still exists.
        Intent gateway = house().putExtra("device_obj", storedDevice(GATEWAY_SN));
        post("house/houseDelete", new JSONObject().put("TOKEN", token).put("HOUSE_ID", houseId));
        click(start(AddIntelligentLockActivity.class, house()), R.id.rl_lock_area);
        // With the house gone, both add forms open their area picker with no entries.
        assertEquals(0, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_bottom)).getCount());
        click(start(AddIntelligentLockGateWayActivity.class, house()), R.id.rl_lock_area);
        assertEquals(0, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_bottom)).getCount());
        IntelligentGateWayDetailActivity details = start(IntelligentGateWayDetailActivity.class, gateway);
        click(details, R.id.rl_lock_area);
        // The detail screen's picker still offers the shared area as its first entry.
        pickFromBottomSheet(0);
        assertEquals("公共", text(details, R.id.tv_lock_area));
    }

    @Test
    public void searchNeedsBluetoothOn() {
        BluetoothAdapter.getDefaultAdapter().disable();
        AddDevBySearchActivity search = start(AddDevBySearchActivity.class, house());
        waitForToast("请打开蓝牙");
        // With Bluetooth off, the search shows a toast and lists nothing.
        assertEquals(0, ((ListView) search.findViewById(R.id.list_device)).getAdapter().getCount());
        // Toasts are cleared so that the wait below sees the new toast, not the earlier one.
        ShadowToast.reset();
        // An adapter that reports no Bluetooth support gets the same toast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start(AddDevBySearchActivity.class, house());
        waitForToast("请打开蓝牙");
    }
}
