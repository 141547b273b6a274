package com.zaldara.smart.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zaldara.smart.R;
import com.zaldara.smart.mvp.device.activity.AddCardActivity;
import com.zaldara.smart.mvp.device.activity.BluetoothOpenCardActivity;
import com.zaldara.smart.mvp.device.activity.CardManagerActivity;
import com.zaldara.smart.mvp.device.activity.EditCardActivity;
import com.zaldara.smart.mvp.device.activity.IntelligentLockActivity;
import com.zaldara.smart.mvp.device.activity.NfcOpenCardActivity;
import com.zaldara.smart.mvp.device.model.dto.CardDto;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

/** J41-J46: a lock's cards, from the lock's screen, against the stand-in and a lock played over BLE. */
public class CardsTest extends LockFixture {
    /**
     * Adds a card for LOCK_SN through the server's own endpoint, with the given index, content and
     * name, the normal state, and zero start and end times. The list screen then fetches it like
     * any stored card.
     */
    private void seedCard(int index, String content, String name) throws Exception {
        post("blelocker/lockerCardsAdd", new JSONObject().put("TOKEN", token).put("LOCKER_INDEX", index).put("LOCKER_SN", LOCK_SN)
                .put("CONTENT", content).put("NAME", name).put("STATUS", "正常").put("STA_TIME", 0).put("END_TIME", 0));
    }

    /**
     * Returns the i-th card the server holds for LOCK_SN, in the order the cards were added.
     */
    private JsonObject stored(int i) {
        return server.cards.get(LOCK_SN).get(i);
    }

    @Test
    public void listsTheLocksCards() throws Exception {
        // The lock screen is opened first. Cards seeded after it still appear, because the list is
        // fetched when the card screen opens.
        IntelligentLockActivity lockActivity = lockScreen();
        seedCard(1, "a1b2c3d4", "张三");
        seedCard(2, "0badcafe", "李四");
        CardManagerActivity cards = clickToOpen(lockActivity, R.id.rl_lock_card, CardManagerActivity.class);
        // Row 1 is the second seeded card, showing its name, its serial after the label, and its
        // state.
        View second = waitForList(cards, R.id.rv_card_manager, 2).getChildAt(1);
        assertEquals("李四", text(second, R.id.tv_password_manager_user_name));
        assertEquals("卡序列号：0badcafe", text(second, R.id.tv_password_manager_user_password));
        assertEquals("正常", text(second, R.id.tv_password_manager_sync_status));
        assertEquals(View.GONE, cards.findViewById(R.id.rl_card_manager_empty).getVisibility());
    }

    @Test
    public void addsACardTheLockReads() throws Exception {
        // Opening the Bluetooth add screen makes the app connect at once, so accept follows
        // straight away.
        CardManagerActivity cards = clickToOpen(lockScreen(), R.id.rl_lock_card, CardManagerActivity.class);
        BluetoothOpenCardActivity add = clickToOpen(cards, R.id.iv_card_manager_add, BluetoothOpenCardActivity.class);
        lock.accept();
        // The first request asks the lock to read a card: command 0020 with data starting 01.
        String start = lock.nextFrame();
        assertEquals("0020", start.substring(26, 30));
        assertTrue(frameData(start).startsWith("01"));
        // The lock reports the card as 04 followed by the four serial bytes a1b2c3d4.
        lock.reply("0021", "04a1b2c3d4");
        // The app acknowledges with the same command 0021 and data starting 00. The screen shows
        // the serial without the leading 04.
        String ack = lock.nextFrame();
        assertEquals("0021", ack.substring(26, 30));
        assertTrue(frameData(ack).startsWith("00"));
        assertEquals("a1b2c3d4", text(add, R.id.tv_sfz_card_xh));

        type(add, R.id.et_bluetooth_open_card_user_name, "张三");
        click(add, R.id.subOk);
        // The store request 0022 carries 04 and the serial, then 00, then eight zero bytes.
        String store = lock.nextFrame();
        assertEquals("0022", store.substring(26, 30));
        assertTrue(frameData(store).startsWith("04a1b2c3d4" + "00" + "0000000000000000"));
        // In the reply 000c, the byte 0x0c = 12 is what the server stores as LOCKER_INDEX, as
        // checked below.
        lock.reply("0022", "000c");
        waitForToast("添加成功");
        assertTrue(add.isFinishing());
        assertEquals(12, stored(0).get("LOCKER_INDEX").getAsInt());
        assertEquals("a1b2c3d4", stored(0).get("CONTENT").getAsString());
        assertEquals("张三", stored(0).get("NAME").getAsString());
    }

    @Test
    public void editsACardsNameAndState() throws Exception {
        IntelligentLockActivity lockActivity = lockScreen();
        // The card is seeded at index 12, so every frame for it carries 0c.
        seedCard(12, "a1b2c3d4", "张三");
        CardManagerActivity cards = clickToOpen(lockActivity, R.id.rl_lock_card, CardManagerActivity.class);
        clickRow(waitForList(cards, R.id.rv_card_manager, 1), 0);
        EditCardActivity edit = startNext(cards, EditCardActivity.class);
        assertEquals("a1b2c3d4", text(edit, R.id.tv_edit_card));
        type(edit, R.id.et_edit_card_mc, "王五");
        click(edit, R.id.rl_edit_card_status);
        // Bottom-sheet item 1 is the disabled state, as the status text then shows.
        pickFromBottomSheet(1);
        assertEquals("禁用", text(edit, R.id.tv_edit_card_status));
        click(edit, R.id.subOk);
        // Here the app connects only on save, so accept comes after the click.
        lock.accept();
        String frame = lock.nextFrame();
        assertEquals("0024", frame.substring(26, 30));
        // The edit request carries index 0c, the new state 01, then eight zero bytes.
        assertTrue(frameData(frame).startsWith("0c01" + "0000000000000000"));
        lock.reply("0024", "00");
        waitForToast("保存成功");
        assertEquals("王五", stored(0).get("NAME").getAsString());
        assertEquals("禁用", stored(0).get("STATUS").getAsString());
    }

    @Test
    public void deletesACardAfterConfirming() throws Exception {
        IntelligentLockActivity lockActivity = lockScreen();
        seedCard(12, "a1b2c3d4", "张三");
        CardManagerActivity cards = clickToOpen(lockActivity, R.id.rl_lock_card, CardManagerActivity.class);
        // Taps the row's slide-out delete button, which asks for confirmation before anything is
        // sent.
        clickIn(waitForList(cards, R.id.rv_card_manager, 1).getChildAt(0), R.id.tv_slip_del);
        answerConfirmDialog("确定要删除当前卡片?", R.id.tv_ok);
        lock.accept();
        String frame = lock.nextFrame();
        assertEquals("0023", frame.substring(26, 30));
        // The delete request carries index 0c, the serial length 04, then the serial.
        assertTrue(frameData(frame).startsWith("0c" + "04" + "a1b2c3d4"));
        lock.reply("0023", "00");
        waitForToast("删除成功");
        assertTrue(server.cards.get(LOCK_SN).isEmpty());
        waitFor(() -> cards.findViewById(R.id.rl_card_manager_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void choosesHowToAddACard() {
        // Turns on BLE support, the adapter and GPS so the Bluetooth choice passes every check it
        // makes.
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AddCardActivity add = start(AddCardActivity.class, new Intent().putExtra("dev_sn", LOCK_SN).putExtra("ble_mac", LOCK_MAC));
        click(add, R.id.rl_nfc);
        // Each choice forwards dev_sn, and the Bluetooth choice also passes on ble_mac.
        Intent nfc = nextStarted(add, NfcOpenCardActivity.class);
        assertEquals(LOCK_SN, nfc.getStringExtra("dev_sn"));
        click(add, R.id.rl_bluetooth);
        Intent ble = nextStarted(add, BluetoothOpenCardActivity.class);
        assertEquals(LOCK_SN, ble.getStringExtra("dev_sn"));
        assertEquals(LOCK_MAC, ble.getStringExtra("ble_mac"));
    }

    @Test
    public void addsAnNfcCard() throws Exception {
        // No lock screen and no BLE are used; the NFC path goes only to the server.
        seedLock();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        AddCardActivity add = start(AddCardActivity.class, new Intent().putExtra("dev_sn", LOCK_SN).putExtra("ble_mac", LOCK_MAC));
        click(add, R.id.rl_nfc);
        // Builds the activity from the intent AddCardActivity started, through a controller so
        // that newIntent can deliver the NFC discovery intent.
        ActivityController<NfcOpenCardActivity> controller =
                Robolectric.buildActivity(NfcOpenCardActivity.class, nextStarted(add, NfcOpenCardActivity.class)).setup();
        NfcOpenCardActivity nfc = controller.get();
        // The text record's payload 04a1b2c3 is shown whole as the serial, unlike the BLE path,
        // which drops the leading 04.
        NdefMessage tag = new NdefMessage(NdefRecord.createTextRecord("en", "04a1b2c3"));
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {tag}));
        assertEquals("04a1b2c3", text(nfc, R.id.tv_sfz_card_xh));
        type(nfc, R.id.et_nfc_open_card_user_name, "赵六");
        click(nfc, R.id.tv_nfc_open_card_commit);
        waitForToast("卡片添加成功");
        List<JsonObject> list = server.cards.get(LOCK_SN);
        assertEquals("04a1b2c3", list.get(0).get("CONTENT").getAsString());
        assertEquals("赵六", list.get(0).get("NAME").getAsString());
        // The server records that this card was added by NFC.
        assertEquals("nfc", list.get(0).get("add_way").getAsString());
    }

    @Test
    public void cardScreensCheckTheirInput() throws Exception {
        // Adding a card: the name is needed, and a card number the list already holds is refused.
        IntelligentLockActivity lockActivity = lockScreen();
        // Seeded with the same serial the fake lock will report, so the add below meets a
        // duplicate.
        seedCard(3, "a1b2c3d4", "张三");
        CardManagerActivity cards = clickToOpen(lockActivity, R.id.rl_lock_card, CardManagerActivity.class);
        waitForList(cards, R.id.rv_card_manager, 1);
        BluetoothOpenCardActivity add = clickToOpen(cards, R.id.iv_card_manager_add, BluetoothOpenCardActivity.class);
        lock.accept();
        // The start frame and the app's acknowledgement are taken and ignored; only the serial the
        // lock reports matters here.
        lock.nextFrame();
        lock.reply("0021", "04a1b2c3d4");
        lock.nextFrame();
        // Saving without a name shows the toast and sends nothing, since the next frame taken
        // after typing the name is the 0022 store request.
        click(add, R.id.subOk);
        waitForToast("请输入用户名称");
        type(add, R.id.et_bluetooth_open_card_user_name, "李四");
        click(add, R.id.subOk);
        assertEquals("0022", lock.nextFrame().substring(26, 30));
        // The reply 0004 instead of 000c makes the screen show the card-exists toast and close its
        // waiting dialog, and the server keeps just the one card.
        lock.reply("0022", "0004");
        waitForToast("卡片已存在");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, server.cards.get(LOCK_SN).size());

        // Editing a card: the name is needed.
        clickRow(layOut(cards.findViewById(R.id.rv_card_manager)), 0);
        EditCardActivity edit = startNext(cards, EditCardActivity.class);
        type(edit, R.id.et_edit_card_mc, "");
        click(edit, R.id.subOk);
        waitForToast("请输入卡片名称");

        // A changed state cannot reach a lock without a MAC: the save says so instead of hanging.
        EditCardActivity noMac = start(EditCardActivity.class, new Intent().putExtra("devsn", LOCK_SN).putExtra("ble_mac", "")
                .putExtra("card_obj", new Gson().fromJson(stored(0), CardDto.Card.class)));
        click(noMac, R.id.rl_edit_card_status);
        pickFromBottomSheet(1);
        // A changed state needs the lock, so with no MAC the save shows a toast and closes its
        // dialog.
        click(noMac, R.id.subOk);
        waitForToast("设备信息有误");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Choosing the Bluetooth way checks the lock's MAC, BLE, Bluetooth and GPS in turn.
        Context context = RuntimeEnvironment.getApplication();
        // An empty MAC is refused before any hardware check.
        click(start(AddCardActivity.class, new Intent().putExtra("dev_sn", LOCK_SN).putExtra("ble_mac", "")), R.id.rl_bluetooth);
        waitForToast("设备蓝牙信息有误");
        AddCardActivity choose = start(AddCardActivity.class, new Intent().putExtra("dev_sn", LOCK_SN).putExtra("ble_mac", LOCK_MAC));
        // Each condition is broken on its own and restored before the next, so every toast shows
        // one check in turn.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        click(choose, R.id.rl_bluetooth);
        waitForToast("设备不支持BLE蓝牙功能");
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(choose, R.id.rl_bluetooth);
        waitForToast("请打开蓝牙后再试");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click(choose, R.id.rl_bluetooth);
        waitForToast("使用蓝牙需要开启GPS定位功能");
        // None of the refused taps started an activity.
        assertEquals(null, shadowOf(choose).getNextStartedActivity());
    }
}
