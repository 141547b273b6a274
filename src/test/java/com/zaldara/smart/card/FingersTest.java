/*
 * Drives a lock's fingerprint screens end to end. Fingerprints are seeded through the server API,
 * and the list is opened from the lock screen. Add, edit and delete are each checked twice: on the
 * frames the app writes to the FakeLock and on the records the server keeps. Every BLE exchange
 * follows the same order: lock.accept() after the action that connects, nextFrame() to read what
 * the app sent, then reply() with the same command so the app can go on. Results are read back
 * with stored(i), the i-th fingerprint record the server holds for LOCK_SN.
 */
package com.zaldara.smart.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.google.gson.JsonObject;
import com.zaldara.smart.R;
import com.zaldara.smart.mvp.device.activity.AddFingerActivity;
import com.zaldara.smart.mvp.device.activity.EditFingerActivity;
import com.zaldara.smart.mvp.device.activity.FingerManagerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J47-J50: a lock's fingerprints, from the lock's screen, against the stand-in and a lock played over BLE. */
public class FingersTest extends LockFixture {

    /**
     * Adds a fingerprint record straight through the server API, so list, edit and delete tests
     * start from known data without any BLE exchange. Every seeded finger gets the same status and
     * zero start and end times.
     */
    private void seedFinger(int index, String content, String name) throws Exception {
        post("blelocker/lockerFingersAdd", new JSONObject().put("TOKEN", token).put("LOCKER_INDEX", index).put("LOCKER_SN", LOCK_SN)
                .put("CONTENT", content).put("NAME", name).put("STATUS", "正常").put("STA_TIME", 0).put("END_TIME", 0));
    }

    private FingerManagerActivity fingers(int count) throws Exception {
        // Opens the list from the lock screen's row instead of starting it directly, so it gets
        // whatever extras the lock screen passes. Waiting for count rows keeps the assertions off
        // a list that is still loading.
        FingerManagerActivity fingers = clickToOpen(lockScreen(), R.id.rl_finger_manage, FingerManagerActivity.class);
        waitForList(fingers, R.id.rv_finger, count);
        return fingers;
    }

    /**
     * The index follows the order in which the server stored the fingers for LOCK_SN.
     */
    private JsonObject stored(int i) {
        return server.fingers.get(LOCK_SN).get(i);
    }

    @Test
    public void listsTheLocksFingerprints() throws Exception {
        seedLock();
        seedFinger(1, "01", "张三");
        seedFinger(2, "02", "李四");
        // Sets ISALARM on finger 2 through the edit API before the screen opens. The second row
        // then shows the duress label, padded with spaces, in front of the status, while the first
        // row shows only the status.
        post("blelocker/lockerFingersEdit", new JSONObject().put("TOKEN", token).put("LOCKER_INDEX", 2).put("LOCKER_SN", LOCK_SN)
                .put("ISALARM", "1").put("NAME", "李四").put("STATUS", "正常").put("STA_TIME", 0).put("END_TIME", 0));
        FingerManagerActivity fingers = fingers(2);
        View first = row(fingers, R.id.rv_finger, 0);
        assertEquals("张三", text(first, R.id.tv_password_manager_user_name));
        // The row shows CONTENT (01) behind a fixed label, not LOCKER_INDEX.
        assertEquals("指纹序号：01", text(first, R.id.tv_password_manager_user_password));
        assertEquals("正常", text(first, R.id.tv_password_manager_sync_status));
        assertEquals("胁迫指纹          正常", text(row(fingers, R.id.rv_finger, 1), R.id.tv_password_manager_sync_status));
    }

    @Test
    public void enrolsAFingerprint() throws Exception {
        // There is no seedLock() call here, because fingers(0) goes through lockScreen(), which
        // seeds the lock itself; the list therefore starts empty.
        AddFingerActivity add = clickToOpen(fingers(0), R.id.iv_finger_add, AddFingerActivity.class);
        lock.accept();
        // Characters 26 to 30 of a frame hold the command code: enrolment opens with 0040, and the
        // app's data begins with 01.
        String start = lock.nextFrame();
        assertEquals("0040", start.substring(26, 30));
        assertTrue(frameData(start).startsWith("01"));
        // The lock answers 0041 with data 0107. The app acknowledges with 0041 and data starting
        // 00, and it shows the trailing 07 as the fingerprint number.
        lock.reply("0041", "0107");
        String ack = lock.nextFrame();
        assertEquals("0041", ack.substring(26, 30));
        assertTrue(frameData(ack).startsWith("00"));
        assertEquals("07", text(add, R.id.tv_sfz_card_xh));

        type(add, R.id.et_bluetooth_open_card_user_name, "张三");
        click(add, R.id.subOk);
        // Saving sends 0042 carrying the lock's 0107, then 00 and sixteen zeros. The reply data
        // 000e is what the app stores as LOCKER_INDEX 14, while CONTENT keeps 07.
        String store = lock.nextFrame();
        assertEquals("0042", store.substring(26, 30));
        assertTrue(frameData(store).startsWith("0107" + "00" + "0000000000000000"));
        lock.reply("0042", "000e");
        waitForToast("添加成功");
        assertTrue(add.isFinishing());
        assertEquals(14, stored(0).get("LOCKER_INDEX").getAsInt());
        assertEquals("07", stored(0).get("CONTENT").getAsString());
        assertEquals("张三", stored(0).get("NAME").getAsString());
    }

    @Test
    public void editsAFingerprintsNameStateAndDuress() throws Exception {
        seedLock();
        seedFinger(14, "07", "张三");
        FingerManagerActivity fingers = fingers(1);
        // The edit screen opens from a click on the row itself. layOut makes sure the RecyclerView
        // has children to click.
        clickRow(layOut(fingers.findViewById(R.id.rv_finger)), 0);
        EditFingerActivity edit = startNext(fingers, EditFingerActivity.class);
        assertEquals("07", text(edit, R.id.tv_finger_no));
        type(edit, R.id.et_finger_mc, "王五");
        click(edit, R.id.rl_finger_status);
        // This picks the second entry of the status sheet, which the assertion below shows saved
        // as the disabled status.
        pickFromBottomSheet(1);
        ((CheckBox) edit.findViewById(R.id.cb_fxqd)).setChecked(true);
        click(edit, R.id.subOk);
        // The connection comes only after subOk, so the lock is reached only once the form is
        // submitted.
        lock.accept();
        String frame = lock.nextFrame();
        assertEquals("0044", frame.substring(26, 30));
        // The 0044 frame carries the seeded index 14 as 0e, then 01. The server record changes
        // only after the lock replies 00.
        assertTrue(frameData(frame).startsWith("0e01" + "0000000000000000"));
        lock.reply("0044", "00");
        waitForToast("保存成功");
        assertEquals("王五", stored(0).get("NAME").getAsString());
        assertEquals("禁用", stored(0).get("STATUS").getAsString());
        assertEquals(1, stored(0).get("ISALARM").getAsInt());
    }

    @Test
    public void deletesAFingerprintAfterConfirming() throws Exception {
        seedLock();
        seedFinger(14, "07", "张三");
        FingerManagerActivity fingers = fingers(1);
        // Deletion sits behind the row's swipe action and a confirm dialog; nothing goes to the
        // lock until tv_ok is clicked.
        clickIn(row(fingers, R.id.rv_finger, 0), R.id.tv_slip_del);
        answerConfirmDialog("确定要删除当前指纹?", R.id.tv_ok);
        lock.accept();
        String frame = lock.nextFrame();
        assertEquals("0043", frame.substring(26, 30));
        // The data opens with 0e, the seeded index 14, then 01, then 07, the seeded content.
        assertTrue(frameData(frame).startsWith("0e" + "01" + "07"));
        lock.reply("0043", "00");
        waitForToast("删除成功");
        assertTrue(server.fingers.get(LOCK_SN).isEmpty());
        // The empty view appears only after the list reloads, so this polls instead of asserting
        // at once.
        waitFor(() -> fingers.findViewById(R.id.rl_finger_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aLockWithoutAMacSaysSoInsteadOfHanging() throws Exception {
        seedLock();
        seedFinger(14, "07", "张三");
        // Started directly with an empty ble_mac, so no BLE connection is attempted and
        // lock.accept() is never called in this test.
        FingerManagerActivity fingers = start(FingerManagerActivity.class, new Intent().putExtra("dev_sn", LOCK_SN).putExtra("ble_mac", ""));
        waitForList(fingers, R.id.rv_finger, 1);
        clickIn(row(fingers, R.id.rv_finger, 0), R.id.tv_slip_del);
        answerConfirmDialog("确定要删除当前指纹?", R.id.tv_ok);
        waitForToast("设备信息有误");
        // After the toast the latest dialog must be closed rather than left open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        clickRow(layOut(fingers.findViewById(R.id.rv_finger)), 0);
        EditFingerActivity edit = startNext(fingers, EditFingerActivity.class);
        click(edit, R.id.rl_finger_status);
        pickFromBottomSheet(1);
        click(edit, R.id.subOk);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Submitting the disabled status with no MAC leaves the server record as seeded.
        assertEquals("正常", stored(0).get("STATUS").getAsString());
    }

    @Test
    public void fingerprintScreensNeedAName() throws Exception {
        seedLock();
        seedFinger(3, "07", "张三");
        FingerManagerActivity fingers = fingers(1);
        AddFingerActivity add = clickToOpen(fingers, R.id.iv_finger_add, AddFingerActivity.class);
        // Takes enrolment far enough that the lock has reported a number (0108) and the app's
        // acknowledgement has been read off. The missing name is then the only thing left to
        // refuse.
        lock.accept();
        lock.nextFrame();
        lock.reply("0041", "0108");
        lock.nextFrame();
        click(add, R.id.subOk);
        waitForToast("请输入用户名称");

        clickRow(layOut(fingers.findViewById(R.id.rv_finger)), 0);
        EditFingerActivity edit = startNext(fingers, EditFingerActivity.class);
        // An empty name on the edit screen is refused the same way, and the stored name stays as
        // seeded.
        type(edit, R.id.et_finger_mc, "");
        click(edit, R.id.subOk);
        waitForToast("请输入用户名称");
        assertEquals("张三", stored(0).get("NAME").getAsString());
    }
}
