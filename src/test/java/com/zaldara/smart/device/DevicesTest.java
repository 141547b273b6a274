package com.zaldara.smart.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.data.BleDevice;
import com.google.gson.Gson;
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

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

public class DevicesTest extends AppTest {
    private static final String LOCK_SN = "112233445566";
    private static final String LOCK_MAC = "AA:BB:CC:DD:EE:01";
    private static final String GATE_SN = "001122334455";
    private static final String GATE_MAC = "AA:BB:CC:DD:EE:02";
    private String token;
    private String houseId;

    /** Bluetooth LE on, location on, and the permissions the screens ask for granted. */
    @Before
    public void phone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        token = logIn("13800000002");
        post("house/houseAdd", new JSONObject().put("TOKEN", token).put("HOUSE_NAME", "阳光公寓").put("HOUSE_ADDR", "长江路1号")
                .put("USE_TYPE", "合租").put("AREA_NAME", "101,102"));
        houseId = server.houses.keySet().iterator().next();
        made(LOCK_SN, LOCK_MAC);
        made(GATE_SN, GATE_MAC);
    }

    /** What the factory tool uploads for a device it has made. */
    private void made(String sn, String mac) throws Exception {
        post("device/hwUploadBaseInfo", new JSONObject().put("TOKEN", token).put("DEV_SN", sn).put("LOC_MAC", mac)
                .put("HW_V", "1.0").put("SF_V", "2.0"));
    }

    private void add(String action, String sn, String mac, String name) throws Exception {
        post(action, new JSONObject().put("TOKEN", token).put("DEV_SN", sn).put("LOC_MAC", mac).put("DEV_NAME", name)
                .put("AREA_NAME", "101").put("HOUSE_ID", houseId));
    }

    private Intent house() {
        return new Intent().putExtra("house_id", houseId);
    }

    /** The screen the app started last, checked to be of this class. */
    public static Intent next(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Hands the QR scanner's result back to the screen that opened it, as the scanner does. */
    private static void scan(Activity activity, int button, String code) {
        click(activity, button);
        shadowOf(activity).getNextStartedActivity();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("result_type", 1).putExtra("result_string", code));
    }

    /** Picks a line of the bottom sheet that is open. */
    public static void pick(int position) {
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_bottom)).performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the screen's house list has come; the screen keeps it in its field rooms and shows it nowhere. */
    public static void waitForRooms(Activity screen) {
        waitFor(() -> {
            try {
                Field rooms = screen.getClass().getDeclaredField("rooms");
                rooms.setAccessible(true);
                return rooms.get(screen) != null && !((List<?>) rooms.get(screen)).isEmpty();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_device_manager_name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /** Taps a list row where the app listens for it. */
    private static void tap(View row) {
        View view = row.findViewById(R.id.tv_device_manager_name);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DeviceDataDto.DeviceData stored(String sn) {
        return new Gson().fromJson(server.devices.get(sn), DeviceDataDto.DeviceData.class);
    }

    /** A lock and a gateway in the house, and the house's device list open with both shown. */
    private DeviceManagerActivity deviceList() throws Exception {
        add("blelocker/blelockerAdd", LOCK_SN, LOCK_MAC, "前门");
        add("blehost/blehostAdd", GATE_SN, GATE_MAC, "网关");
        DeviceManagerActivity screen = start(DeviceManagerActivity.class, house());
        RecyclerView list = screen.findViewById(R.id.rv_device_manager);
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
        assertEquals("(101)", ((TextView) lock.findViewById(R.id.tv_device_manager_location)).getText().toString());
        assertEquals("离线", ((TextView) gateway.findViewById(R.id.tv_device_manger_status)).getText().toString());
        assertEquals(View.VISIBLE, gateway.findViewById(R.id.tv_device_manger_status).getVisibility());
        assertEquals(View.GONE, lock.findViewById(R.id.tv_device_manger_status).getVisibility());
        assertTrue(Sharedpreference.getinitstance(screen).getstring("host_list").contains(GATE_SN));
        click(screen, R.id.iv_device_manager_add);
        assertEquals(houseId, next(screen, DeviceTypeActivity.class).getStringExtra("house_id"));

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
        tap(row(list, "前门"));
        Intent lock = next(screen, IntelligentLockActivity.class);
        assertEquals(LOCK_MAC, ((DeviceDataDto.DeviceData) lock.getSerializableExtra("device_obj")).getLOC_MAC());
        tap(row(list, "网关"));
        Intent gateway = next(screen, IntelligentGateWayDetailActivity.class);
        assertEquals(GATE_SN, ((DeviceDataDto.DeviceData) gateway.getSerializableExtra("device_obj")).getDEV_SN());
        assertEquals(houseId, gateway.getStringExtra("house_id"));
    }

    // J28
    @Test
    public void deletesADeviceAfterConfirming() throws Exception {
        DeviceManagerActivity screen = deviceList();
        RecyclerView list = screen.findViewById(R.id.rv_device_manager);
        row(list, "前门").findViewById(R.id.tv_slip_del).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定要删除当前设备?", ((TextView) confirm.findViewById(R.id.tv_desc)).getText().toString());
        confirm.findViewById(R.id.tv_ok).performClick();
        waitForToast("删除成功");
        assertFalse(server.devices.containsKey(LOCK_SN));
        waitFor(() -> list.getChildCount() == 1 && row(list, "网关") != null);
    }

    // J29
    @Test
    public void choosesTheTypeOfDevice() {
        Sharedpreference.getinitstance(null).setstring("devsn", LOCK_SN);
        DeviceTypeActivity screen = start(DeviceTypeActivity.class, house());
        assertEquals("", Sharedpreference.getinitstance(screen).getstring("devsn"));
        click(screen, R.id.rl_device_type_lock);
        assertEquals(houseId, next(screen, AddIntelligentLockActivity.class).getStringExtra("house_id"));
        click(screen, R.id.rl_device_type_electricity_meter);
        assertEquals(houseId, next(screen, AddElectricMeterActivity.class).getStringExtra("house_id"));
        click(screen, R.id.rl_device_type_gate_way);
        assertEquals(houseId, next(screen, AddIntelligentLockGateWayActivity.class).getStringExtra("house_id"));
        click(screen, R.id.iv_search);
        assertEquals(houseId, next(screen, AddDevBySearchActivity.class).getStringExtra("house_id"));
        click(screen, R.id.rl_device_type_water_meter);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    private static ScanResult advertises(String mac, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        return new ScanResult(device, null, -60, 0);
    }

    // J30
    @Test
    public void addsADeviceFoundByABluetoothScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanResult found : new ScanResult[] {advertises(LOCK_MAC, "EXSTON" + LOCK_SN),
                advertises(GATE_MAC, "EXSTON" + GATE_SN), advertises("AA:BB:CC:DD:EE:09", "Phone")}) {
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(found);
        }
        DeviceTypeActivity types = start(DeviceTypeActivity.class, house());
        click(types, R.id.iv_search);
        AddDevBySearchActivity search = start(AddDevBySearchActivity.class, next(types, AddDevBySearchActivity.class));
        ListView list = search.findViewById(R.id.list_device);
        waitFor(() -> list.getAdapter().getCount() == 2);
        int gateway = ((BleDevice) list.getAdapter().getItem(0)).getMac().equals(GATE_MAC) ? 0 : 1;
        list.performItemClick(null, gateway, gateway);
        assertEquals(houseId, next(search, AddIntelligentLockGateWayActivity.class).getStringExtra("house_id"));
        list.performItemClick(null, 1 - gateway, 1 - gateway);
        AddIntelligentLockActivity form = start(AddIntelligentLockActivity.class, next(search, AddIntelligentLockActivity.class));
        assertEquals(LOCK_SN, text(form, R.id.et_lock_qrcode));
        waitFor(() -> LOCK_MAC.equals(text(form, R.id.et_ble_mac)));
    }

    // J31
    @Test
    public void addsALock() {
        Sharedpreference.getinitstance(null).setstring("house_id", houseId);
        AddIntelligentLockActivity form = start(AddIntelligentLockActivity.class, house());
        waitFor(() -> "101,102".equals(text(form, R.id.tv_lock_area)));
        scan(form, R.id.iv_qrcode_scan, "http://qr.example/d?SN=" + LOCK_SN);
        assertEquals(LOCK_SN, text(form, R.id.et_lock_qrcode));
        waitFor(() -> LOCK_MAC.equals(text(form, R.id.et_ble_mac)));
        click(form, R.id.rl_lock_area);
        pick(0);
        type(form, R.id.et_lock_name, "前门");
        click(form, R.id.tv_add_intelligent_lock_commit);
        waitForToast("添加成功");
        assertTrue(form.isFinishing());
        DeviceDataDto.DeviceData lock = stored(LOCK_SN);
        assertEquals("blelocker", lock.getDEV_TYPE());
        assertEquals(LOCK_MAC, lock.getLOC_MAC());
        assertEquals("前门", lock.getDEV_NAME());
        assertEquals("101,102", lock.getAREA_NAME());
        assertEquals(houseId, server.devices.get(LOCK_SN).get("HOUSE_ID").getAsString());
    }

    @Test
    public void lockFormChecks() throws Exception {
        AddIntelligentLockActivity form = start(AddIntelligentLockActivity.class, house());
        click(form, R.id.tv_add_intelligent_lock_commit);
        waitForToast("设备序列号必填");
        scan(form, R.id.iv_qrcode_scan, "http://qr.example/d?SN=998877665544");
        waitForToast("设备序列号不正确");
        click(form, R.id.tv_add_intelligent_lock_commit);
        waitForToast("设备名称必填");
        type(form, R.id.et_lock_name, "前门");
        click(form, R.id.tv_add_intelligent_lock_commit);
        waitForToast("请重新添加设备序列号");
        scan(form, R.id.iv_qrcode_scan, "http://qr.example/d?SN=" + GATE_SN);
        waitFor(() -> GATE_MAC.equals(text(form, R.id.et_ble_mac)));
        click(form, R.id.tv_add_intelligent_lock_commit);
        waitForToast("设备序列号不正确");
        add("blelocker/blelockerAdd", LOCK_SN, LOCK_MAC, "后门");
        scan(form, R.id.iv_qrcode_scan, "http://qr.example/d?SN=" + LOCK_SN);
        waitFor(() -> LOCK_MAC.equals(text(form, R.id.et_ble_mac)));
        click(form, R.id.tv_add_intelligent_lock_commit);
        waitForToast("设备已被添加");
        assertEquals("后门", stored(LOCK_SN).getDEV_NAME());
    }

    // J32
    @Test
    public void addsAGatewayThenGoesToItsWifiSetUp() {
        AddIntelligentLockGateWayActivity form = start(AddIntelligentLockGateWayActivity.class, house());
        scan(form, R.id.iv_qrcode_scan, "http://qr.example/d?SN=" + GATE_SN);
        assertEquals(GATE_SN, text(form, R.id.et_lock_qrcode));
        waitFor(() -> GATE_MAC.equals(text(form, R.id.et_ble_mac)));
        type(form, R.id.et_lock_name, "网关");
        click(form, R.id.tv_add_intelligent_lock_commit);
        waitFor(form::isFinishing);
        Intent wifi = next(form, NetConfigActivity.class);
        assertEquals(GATE_MAC, wifi.getStringExtra("ble_mac"));
        assertEquals(GATE_SN, wifi.getStringExtra("dev_sn"));
        assertEquals("blehost", stored(GATE_SN).getDEV_TYPE());
        assertEquals("网关", stored(GATE_SN).getDEV_NAME());
    }

    @Test
    public void gatewayFormChecks() {
        AddIntelligentLockGateWayActivity form = start(AddIntelligentLockGateWayActivity.class, house());
        click(form, R.id.tv_add_intelligent_lock_commit);
        waitForToast("设备序列号必填");
        scan(form, R.id.iv_qrcode_scan, "http://qr.example/d?SN=" + LOCK_SN);
        waitFor(() -> LOCK_MAC.equals(text(form, R.id.et_ble_mac)));
        click(form, R.id.tv_add_intelligent_lock_commit);
        waitForToast("设备名称必填");
        type(form, R.id.et_lock_name, "网关");
        click(form, R.id.tv_add_intelligent_lock_commit);
        waitForToast("设备序列号不正确");
        scan(form, R.id.iv_qrcode_scan, "http://qr.example/d?SN=" + GATE_SN);
        waitFor(() -> GATE_MAC.equals(text(form, R.id.et_ble_mac)));
        BluetoothAdapter.getDefaultAdapter().disable();
        click(form, R.id.tv_add_intelligent_lock_commit);
        waitForToast("请打开蓝牙后再试");
        assertFalse(form.isFinishing());
    }

    private NetConfigActivity wifiSetUp(String ssid) {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(ssid);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        return start(NetConfigActivity.class, new Intent().putExtra("ble_mac", GATE_MAC).putExtra("dev_sn", GATE_SN));
    }

    // J33
    @Test
    public void setsUpTheGatewayWifiOverBluetooth() {
        DeviceTypeActivity types = start(DeviceTypeActivity.class, house());
        FakeLock gateway = new FakeLock(GATE_MAC, GATE_SN);
        NetConfigActivity screen = wifiSetUp("Home5G");
        assertEquals("Home5G", text(screen, R.id.tv_electric_meter_net_config_wifi_name));
        type(screen, R.id.et_electric_meter_net_config_wifi_psd, "pass1234");
        long before = System.currentTimeMillis() / 1000;
        click(screen, R.id.subOk);
        gateway.accept();
        String frame = gateway.nextFrame();
        assertEquals(GATE_SN, frame.substring(2, 14));
        assertEquals("1013", frame.substring(26, 30));
        String data = frame.substring(30, frame.length() - 2);
        assertTrue(data, data.startsWith("06" + "486f6d653547" + "08" + "7061737331323334"));
        long sign = Long.parseLong(data.substring(32), 16);
        assertTrue(sign >= before && sign <= before + 60);
        assertEquals("pass1234", Sharedpreference.getinitstance(screen).getstring("Home5G"));
        gateway.reply("1013", "00");
        waitForToast("配置成功！");
        assertTrue(screen.isFinishing());
        assertTrue(types.isFinishing());
    }

    @Test
    public void wifiSetUpNeedsAPassword() {
        NetConfigActivity screen = wifiSetUp("Home5G");
        click(screen, R.id.subOk);
        waitForToast("wifi密码不能为空");
        assertFalse(screen.isFinishing());
    }

    // J34
    @Test
    public void addsAnElectricMeterToARoom() {
        DeviceTypeActivity types = start(DeviceTypeActivity.class, house());
        click(types, R.id.rl_device_type_electricity_meter);
        AddElectricMeterActivity form = start(AddElectricMeterActivity.class, next(types, AddElectricMeterActivity.class));
        waitFor(() -> "101".equals(text(form, R.id.tv_electric_meter_area)));
        click(form, R.id.rl_electric_meter_area);
        pick(1);
        assertEquals("102", text(form, R.id.tv_electric_meter_area));
        scan(form, R.id.iv_qr_code_scan, "C8:47:8C:00:00:31");
        type(form, R.id.et_electric_meter_name, "102电表");
        click(form, R.id.tv_add_electric_meter_commit);
        waitForToast("设备添加成功");
        JsonObject meter = server.roomDevices.get("C8:47:8C:00:00:31");
        assertEquals("102电表", meter.get("device_name").getAsString());
        assertEquals(2, meter.get("dev_type").getAsInt());
        assertEquals("102", server.rooms.get(meter.get("room_id").getAsInt()).get("room_name").getAsString());
    }

    @Test
    public void electricMeterFormChecks() {
        AddElectricMeterActivity form = start(AddElectricMeterActivity.class, house());
        click(form, R.id.tv_add_electric_meter_commit);
        waitForToast("电表MAC必填");
        type(form, R.id.et_electric_meter_qr_code, "C8:47:8C:00:00:31");
        click(form, R.id.tv_add_electric_meter_commit);
        waitForToast("电表名称必填");
        assertTrue(server.roomDevices.isEmpty());
    }

    private IntelligentGateWayDetailActivity gatewayDetails() throws Exception {
        add("blehost/blehostAdd", GATE_SN, GATE_MAC, "网关");
        return start(IntelligentGateWayDetailActivity.class, house().putExtra("device_obj", stored(GATE_SN)));
    }

    // J35
    @Test
    public void showsAndEditsAGateway() throws Exception {
        IntelligentGateWayDetailActivity screen = gatewayDetails();
        assertEquals(GATE_SN, text(screen, R.id.et_lock_qrcode));
        assertEquals(GATE_MAC, text(screen, R.id.et_ble_mac));
        assertEquals("网关", text(screen, R.id.et_lock_name));
        assertEquals("101", text(screen, R.id.tv_lock_area));
        made(GATE_SN, "AA:BB:CC:DD:EE:03");
        scan(screen, R.id.iv_qrcode_scan, GATE_SN);
        waitFor(() -> "AA:BB:CC:DD:EE:03".equals(text(screen, R.id.et_ble_mac)));
        scan(screen, R.id.iv_mac_scan, "AA:BB:CC:DD:EE:04");
        assertEquals("AA:BB:CC:DD:EE:04", text(screen, R.id.et_lock_mac));
        click(screen, R.id.net_config);
        Intent wifi = next(screen, NetConfigActivity.class);
        assertEquals(GATE_MAC, wifi.getStringExtra("ble_mac"));
        assertEquals(GATE_SN, wifi.getStringExtra("dev_sn"));
        type(screen, R.id.et_lock_name, "客厅网关");
        waitForRooms(screen);
        click(screen, R.id.rl_lock_area);
        pick(0);
        click(screen, R.id.tv_add_intelligent_lock_commit);
        waitForToast("保存成功");
        assertEquals("客厅网关", stored(GATE_SN).getDEV_NAME());
        assertEquals("公共", stored(GATE_SN).getAREA_NAME());
    }

    @Test
    public void gatewayDetailChecks() throws Exception {
        IntelligentGateWayDetailActivity screen = gatewayDetails();
        type(screen, R.id.et_lock_name, "");
        click(screen, R.id.tv_add_intelligent_lock_commit);
        waitForToast("设备名称必填");
        scan(screen, R.id.iv_qrcode_scan, "998877665544");
        waitForToast("设备序列号不存在");
        BluetoothAdapter.getDefaultAdapter().disable();
        click(screen, R.id.net_config);
        waitForToast("请打开蓝牙后再试");
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void searchNeedsBluetoothOn() {
        BluetoothAdapter.getDefaultAdapter().disable();
        AddDevBySearchActivity search = start(AddDevBySearchActivity.class, house());
        waitForToast("请打开蓝牙");
        assertEquals(0, ((ListView) search.findViewById(R.id.list_device)).getAdapter().getCount());
    }
}
