/*
 * Drives the lock screens against the test base's fake server and a FakeLock BLE peer, and checks
 * what each screen shows, what it writes over Bluetooth and what it saves. Every test starts from
 * the same fixture: a logged-in account with one house and one lock that was uploaded and then
 * added. Tests that need a gateway add one themselves. The lock() helper opens the device list
 * first because the screens take the device record that list stores in shared preferences. Each
 * screen is started with that record in the "device_obj" extra.
 */
package com.zaldara.smart.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zaldara.smart.AppTest;
import com.zaldara.smart.FakeLock;
import com.zaldara.smart.R;
import com.zaldara.smart.mvp.device.activity.AddOnePasswordActivity;
import com.zaldara.smart.mvp.device.activity.CardManagerActivity;
import com.zaldara.smart.mvp.device.activity.CommonPasswordManagementActivity;
import com.zaldara.smart.mvp.device.activity.DeviceManagerActivity;
import com.zaldara.smart.mvp.device.activity.EditIntelligentLockActivity;
import com.zaldara.smart.mvp.device.activity.FingerManagerActivity;
import com.zaldara.smart.mvp.device.activity.FirmwareManagerActivity;
import com.zaldara.smart.mvp.device.activity.IntelligentLockActivity;
import com.zaldara.smart.mvp.device.activity.IntelligentLockDetailsActivity;
import com.zaldara.smart.mvp.device.activity.LockOpenRecordsActivity;
import com.zaldara.smart.mvp.device.activity.LockSetActivity;
import com.zaldara.smart.mvp.device.activity.ManagerPasswordManagementActivity;
import com.zaldara.smart.mvp.device.model.dto.DeviceDataDto;
import com.zaldara.smart.utils.Sharedpreference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class LockScreensTest extends AppTest {
    /**
     * Id that addHouse returns in the fixture; the device adds and the server-side delete in
     * lockScreenChecks post it.
     */
    private String houseId;

    /** A whole-flat house with a lock the factory tool had uploaded. */
    @Before
    public void houseWithALock() throws Exception {
        logIn("13800000003");
        // The lock is added to the area 公区, and savingTheLockKeepsItsArea expects that same area
        // back after a save.
        houseId = addHouse(new JSONObject().put("HOUSE_NAME", "江景房").put("HOUSE_ADDR", "滨江路8号")
                .put("USE_TYPE", "整租").put("AREA_NAME", "公区"));
        // The name 前门 given here is what showsTheLockDetails and the edit tests read back.
        add("blelocker/blelockerAdd", LOCK_SN, LOCK_MAC, "前门");
    }

    /** A device the factory tool had uploaded, added to the house. */
    private void add(String action, String sn, String mac, String name) throws Exception {
        // Uploads before adding, as the factory tool would have done; the versions 1.0 and 2.0
        // come back on the details screen in tv_lock_yj_version and tv_lock_gj_version.
        uploadFactoryInfo(sn, mac, "1.0", "2.0");
        addDevice(action, houseId, sn, mac, name, "公区");
    }

    /** Opens the house's device list as the app does before a lock: it keeps the list and its gateways (host_list). */
    private DeviceDataDto.DeviceData lock() {
        DeviceManagerActivity devices = start(DeviceManagerActivity.class, new Intent().putExtra("house_id", houseId));
        // Polls until the stored host_list names the lock, so that storedDevice reads a record
        // that is present rather than one the server has not yet sent.
        waitFor(() -> Sharedpreference.getInstance(devices).getstring("host_list").contains(LOCK_SN));
        return storedDevice(LOCK_SN);
    }

    /**
     * Taps the row, then returns the intent that nextStarted reports for the expected screen
     * class, so callers can inspect its extras.
     */
    private static Intent opens(Activity menu, int row, Class<? extends Activity> screen) {
        click(menu, row);
        return nextStarted(menu, screen);
    }

    /**
     * Pulls the serial out of the device object passed in the device_obj extra, to show a screen
     * was handed the right lock.
     */
    private static String sn(Intent intent) {
        return ((DeviceDataDto.DeviceData) intent.getSerializableExtra("device_obj")).getDEV_SN();
    }

    private IntelligentLockDetailsActivity details(DeviceDataDto.DeviceData lock) {
        IntelligentLockDetailsActivity screen = start(IntelligentLockDetailsActivity.class, new Intent().putExtra("device_obj", lock));
        // Waits until the serial field holds the lock's serial, which shows the details have
        // loaded before any field is read.
        waitFor(() -> LOCK_SN.equals(text(screen, R.id.tv_lock_xlh)));
        return screen;
    }

    // J36
    @Test
    public void lockMenuOpensEachLockScreen() throws Exception {
        // A gateway is added first; lockScreenChecks shows that the password row refuses to open
        // without one.
        add("blehost/blehostAdd", GATEWAY_SN, GATEWAY_MAC, "网关");
        IntelligentLockActivity menu = start(IntelligentLockActivity.class, new Intent().putExtra("device_obj", lock()));
        assertEquals(LOCK_SN, sn(opens(menu, R.id.rl_lock_info, IntelligentLockDetailsActivity.class)));
        assertEquals(LOCK_SN, sn(opens(menu, R.id.rl_lock_set, LockSetActivity.class)));
        assertEquals(LOCK_SN, sn(opens(menu, R.id.rl_lock_pwd, ManagerPasswordManagementActivity.class)));
        assertEquals(LOCK_SN, sn(opens(menu, R.id.rl_pwd_manage, CommonPasswordManagementActivity.class)));
        assertEquals(LOCK_SN, sn(opens(menu, R.id.rl_lock_one_pwd, AddOnePasswordActivity.class)));
        assertEquals(LOCK_SN, sn(opens(menu, R.id.rl_lock_hardware, FirmwareManagerActivity.class)));
        // Besides the device object, the card screen also gets the serial and the MAC as plain
        // string extras.
        Intent cards = opens(menu, R.id.rl_lock_card, CardManagerActivity.class);
        assertEquals(LOCK_SN, sn(cards));
        assertEquals(LOCK_SN, cards.getStringExtra("dev_sn"));
        assertEquals(LOCK_MAC, cards.getStringExtra("ble_mac"));
        // The finger screen is checked only for the string extras dev_sn and ble_mac.
        Intent fingers = opens(menu, R.id.rl_finger_manage, FingerManagerActivity.class);
        assertEquals(LOCK_SN, fingers.getStringExtra("dev_sn"));
        assertEquals(LOCK_MAC, fingers.getStringExtra("ble_mac"));
        // The open-records screen is checked for dev_sn alone.
        assertEquals(LOCK_SN, opens(menu, R.id.rl_lock_record, LockOpenRecordsActivity.class).getStringExtra("dev_sn"));
    }

    // J38
    @Test
    public void showsTheLockDetails() {
        // A battery level of 15 gives the low-battery text and the red colour asserted at the end.
        server.setBattery(LOCK_SN, 15);
        // The gateway serial set here in the lock's settings is the value tv_lock_ld_mac is
        // expected to show.
        server.lockSettings.get(LOCK_SN).addProperty("RMT_SN", GATEWAY_SN);
        IntelligentLockDetailsActivity screen = details(lock());
        assertEquals(GATEWAY_SN, text(screen, R.id.tv_lock_ld_mac));
        // The three NB fields are joined so that a single assertion checks all three are empty.
        assertEquals("", text(screen, R.id.tv_lock_nb_imei) + text(screen, R.id.tv_lock_nb_sn) + text(screen, R.id.tv_lock_nb_rssi));
        assertEquals("前门", text(screen, R.id.tv_lock_name));
        assertEquals("公区", text(screen, R.id.tv_lock_area));
        assertEquals(LOCK_MAC, text(screen, R.id.tv_lock_bluetooth_mac));
        assertEquals("1.0", text(screen, R.id.tv_lock_yj_version));
        assertEquals("2.0", text(screen, R.id.tv_lock_gj_version));
        TextView battery = screen.findViewById(R.id.tv_lock_battery);
        assertEquals("电量不足，请更换电池          15%", battery.getText().toString());
        assertEquals(Color.RED, battery.getCurrentTextColor());
    }

    // J39
    @Test
    public void editsTheLockNameAndArea() {
        IntelligentLockDetailsActivity details = details(lock());
        // The edit screen opens in edit mode: isAdd is false, and the default of true would fail
        // this check if the extra were absent.
        Intent intent = opens(details, R.id.tv_lock_details_edit, EditIntelligentLockActivity.class);
        assertFalse(intent.getBooleanExtra("isAdd", true));
        EditIntelligentLockActivity edit = start(EditIntelligentLockActivity.class, intent);
        assertEquals(LOCK_SN, text(edit, R.id.et_lock_qrcode));
        // The serial field shows the lock's serial but is disabled, so it cannot be changed.
        assertFalse(edit.findViewById(R.id.et_lock_qrcode).isEnabled());
        assertEquals("前门", text(edit, R.id.et_lock_name));
        assertEquals(LOCK_MAC, text(edit, R.id.et_lock_mac));
        type(edit, R.id.et_lock_name, "大门");
        // Ticking cb_fxqd makes v_fsqd_min visible.
        edit.findViewById(R.id.cb_fxqd).performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.v_fsqd_min).getVisibility());
        // The area sheet lists the house's rooms, so they must load before the tap; row 0 of the
        // sheet is 公共.
        waitForRooms(edit);
        click(edit, R.id.rl_lock_area);
        pickFromBottomSheet(0);
        assertEquals("公共", text(edit, R.id.tv_lock_area));
        click(edit, R.id.tv_add_intelligent_lock_commit);
        waitForToast("保存成功");
        // Both the new name and the new area reached the fake server's record for the lock.
        assertEquals("大门", server.devices.get(LOCK_SN).get("DEV_NAME").getAsString());
        assertEquals("公共", server.devices.get(LOCK_SN).get("AREA_NAME").getAsString());
    }

    @Test
    public void savingTheLockKeepsItsArea() {
        // Saving without touching the area must send the existing 公区 back, not a blank or a
        // changed value.
        EditIntelligentLockActivity edit = clickToOpen(details(lock()), R.id.tv_lock_details_edit, EditIntelligentLockActivity.class);
        waitForRooms(edit);
        click(edit, R.id.tv_add_intelligent_lock_commit);
        waitForToast("保存成功");
        assertEquals("公区", server.devices.get(LOCK_SN).get("AREA_NAME").getAsString());
    }

    // J40
    @Test
    public void savesTheLockSettingsToTheLockThenTheServer() throws Exception {
        // A gateway must exist for the gateway list and the RMT fields that are saved below.
        add("blehost/blehostAdd", GATEWAY_SN, GATEWAY_MAC, "网关");
        DeviceDataDto.DeviceData device = lock();
        // Plays the lock at its MAC and serial; the link it accepts is only opened after the
        // submit tap.
        FakeLock lock = new FakeLock(LOCK_MAC, LOCK_SN);
        LockSetActivity screen = start(LockSetActivity.class, new Intent().putExtra("device_obj", device));
        // 20% is the alarm level from the stored settings, so seeing it means the settings have
        // arrived.
        waitFor(() -> "20%".equals(text(screen, R.id.tv_house_type)));
        SeekBar volume = screen.findViewById(R.id.seekbar_def);
        // The stored volume of 8 is loaded into the seek bar and then raised to 12.
        assertEquals(8, volume.getProgress());
        volume.setProgress(12);
        click(screen, R.id.rl_alarm);
        // Row 4 of the alarm sheet is the 30% option.
        pickFromBottomSheet(4);
        assertEquals("30%", text(screen, R.id.tv_house_type));
        // Going back with unsaved edits asks whether to discard them; cancelling keeps the screen
        // open with the edits intact.
        click(screen, R.id.iv_add_intelligent_lock_back);
        answerConfirmDialog("是否放弃修改?", R.id.tv_cancel);
        assertFalse(screen.isFinishing());
        // After ticking cb_record_blegate, both cb_yc and cb_fxqd read checked.
        click(screen, R.id.cb_record_blegate);
        assertTrue(((CheckBox) screen.findViewById(R.id.cb_yc)).isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.cb_fxqd)).isChecked());
        RecyclerView gateways = screen.findViewById(R.id.rv_house);
        // With one gateway in the house there is one row, labelled name(serial) and checked.
        waitFor(() -> gateways.getChildCount() == 1);
        View gateway = gateways.getChildAt(0);
        assertEquals("网关(" + GATEWAY_SN + ")", text(gateway, R.id.tv_house_name));
        assertTrue(((CheckBox) gateway.findViewById(R.id.checkbox)).isChecked());
        screen.findViewById(R.id.ch_ls).performClick();
        // Seconds taken just before the tap give the lower bound for the timestamp the app writes
        // into the frame.
        long before = System.currentTimeMillis() / 1000;
        click(screen, R.id.subOk);
        lock.accept();
        String frame = lock.nextFrame();
        // Characters 26 to 29, just before the data that starts at 30, hold the command; here it
        // must be 0012.
        assertEquals("0012", frame.substring(26, 30));
        String data = frameData(frame);
        // The first 11 data bytes are fixed by the choices made above; 0c and 1e are 12 and 30 in
        // hex, the volume and alarm level later saved as SOUND and ELECTRICITY.
        assertEquals("01" + "aabbccddee02" + "0c" + "1e" + "01" + "01", data.substring(0, 22));
        // The remaining data is a Unix time in seconds, in hex, and must fall within a minute
        // after the tap.
        long sign = Long.parseLong(data.substring(22), 16);
        assertTrue(sign >= before && sign <= before + 60);
        // The lock answers 0012 with 00; the toast and the server's stored values show the app
        // then saved to the server.
        lock.reply("0012", "00");
        waitForToast("设置成功");
        // The server copy holds the same values, plus the MAC and serial of the checked gateway.
        JsonObject saved = server.lockSettings.get(LOCK_SN);
        assertEquals(30, saved.get("ELECTRICITY").getAsInt());
        assertEquals(12, saved.get("SOUND").getAsInt());
        assertEquals(GATEWAY_MAC, saved.get("RMT_MAC").getAsString());
        assertEquals(GATEWAY_SN, saved.get("RMT_SN").getAsString());
        assertTrue(saved.get("REC_EN").getAsBoolean());
        assertEquals("1", saved.get("RMTPWD_EN").getAsString());
        assertEquals("1", saved.get("TEMPWD_EN").getAsString());
    }

    @Test
    public void gatewayListChecksOnlyTheFirstGatewayEvenWithoutAMac() throws Exception {
        // The first gateway is added straight away with an empty MAC and no factory upload; the
        // second goes through add with a MAC.
        addDevice("blehost/blehostAdd", houseId, GATEWAY_SN, "", "网关一", "公区");
        add("blehost/blehostAdd", "001122334466", GATEWAY_MAC, "网关二");
        LockSetActivity screen = start(LockSetActivity.class, new Intent().putExtra("device_obj", lock()));
        waitFor(() -> "20%".equals(text(screen, R.id.tv_house_type)));
        click(screen, R.id.cb_record_blegate);
        RecyclerView gateways = screen.findViewById(R.id.rv_house);
        waitFor(() -> gateways.getChildCount() == 2);
        // Only row 0 is checked, even though that gateway has no MAC.
        assertTrue(((CheckBox) gateways.getChildAt(0).findViewById(R.id.checkbox)).isChecked());
        assertFalse(((CheckBox) gateways.getChildAt(1).findViewById(R.id.checkbox)).isChecked());
    }

    @Test
    public void lockScreenChecks() throws Exception {
        DeviceDataDto.DeviceData device = lock();
        IntelligentLockActivity menu = start(IntelligentLockActivity.class, new Intent().putExtra("device_obj", device));
        // With no gateway in the house, the password row shows a toast and starts no screen.
        click(menu, R.id.rl_lock_pwd);
        waitForToast("请先添加网关");
        assertNull(shadowOf(menu).getNextStartedActivity());

        IntelligentLockDetailsActivity details = details(device);
        EditIntelligentLockActivity edit = clickToOpen(details, R.id.tv_lock_details_edit, EditIntelligentLockActivity.class);
        // An empty name is refused when saving.
        type(edit, R.id.et_lock_name, "");
        click(edit, R.id.tv_add_intelligent_lock_commit);
        waitForToast("设备名称必填");

        LockSetActivity settings = start(LockSetActivity.class, new Intent().putExtra("device_obj", device));
        waitFor(() -> "20%".equals(text(settings, R.id.tv_house_type)));
        // Ticking the remote box with no bound gateway shows a toast and leaves the box unchecked.
        click(settings, R.id.cb_yc);
        waitForToast("请先绑定网关");
        assertFalse(((CheckBox) settings.findViewById(R.id.cb_yc)).isChecked());

        // The lock is deleted on the server, so opening its details with the old device object
        // reports that the device no longer exists.
        post("house/houseDevDelete", new JSONObject().put("TOKEN", token).put("HOUSE_ID", houseId).put("DEV_SN", LOCK_SN));
        start(IntelligentLockDetailsActivity.class, new Intent().putExtra("device_obj", device));
        waitForToast("设备不存在");
    }
}
