/*
 * Covers the lock's manager passwords. The server seeds ten of them per lock, so list and edit
 * wait for ten rows, and added passwords go after those ten. The edit screen, opened from a list
 * row, leads to three more steps: granting the password to the lock through a FakeLock frame,
 * keeping the phone users of a password in server.remotePasswordPhones under "SN/index", and a
 * user-management screen that opens the lock's card and fingerprint screens. notLogged scans
 * Robolectric's captured log after the list and grant steps, so no password digits leak into log
 * lines in the quoted form the server's JSON uses.
 */
package com.zaldara.smart.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zaldara.smart.FakeLock;
import com.zaldara.smart.R;
import com.zaldara.smart.mvp.device.activity.AddManagerPasswordActivity;
import com.zaldara.smart.mvp.device.activity.AddPwdUserActivity;
import com.zaldara.smart.mvp.device.activity.CardManagerActivity;
import com.zaldara.smart.mvp.device.activity.CommonPasswordManagementActivity;
import com.zaldara.smart.mvp.device.activity.EditCommonManagerPasswordActivity;
import com.zaldara.smart.mvp.device.activity.EditManagerPasswordActivity;
import com.zaldara.smart.mvp.device.activity.FingerManagerActivity;
import com.zaldara.smart.mvp.device.activity.ManagerPasswordManagementActivity;
import com.zaldara.smart.mvp.device.activity.UserManagerActivity;
import com.zaldara.smart.mvp.device.model.dto.DeviceDataDto;
import com.zaldara.smart.utils.TimeUtil;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** J55-J61: the lock's manager (remote) passwords, their phone users and the user management under a password. */
public class ManagerPasswordsTest extends PasswordBase {

    private ManagerPasswordManagementActivity list(DeviceDataDto.DeviceData lock) {
        // The list takes the whole lock under device_obj, unlike the add screen, which takes only
        // dev_sn.
        return start(ManagerPasswordManagementActivity.class, new Intent().putExtra("device_obj", lock));
    }

    /** The edit screen of the first manager password, opened from the list. */
    private EditManagerPasswordActivity editFirst(DeviceDataDto.DeviceData lock) {
        // Row 0 is the first of the ten seeded passwords, the same row first() reads from the
        // server.
        return edit(lock, 0);
    }

    /** The edit screen of the manager password in this row of the list. */
    private EditManagerPasswordActivity edit(DeviceDataDto.DeviceData lock, int row) {
        ManagerPasswordManagementActivity list = list(lock);
        // Waiting for all ten rows keeps any row from 0 to 9 valid to click.
        clickRow(waitForList(list, R.id.rv_password_manager, 10), row);
        return startNext(list, EditManagerPasswordActivity.class);
    }

    private JsonObject first() {
        // Reads the server's own copy, so asserts see what was stored, not what the screen shows.
        return server.remotePasswords.get(LOCK_SN).get(0);
    }

    /** No log line holds this password as the server's answers carry it. */
    private static void notLogged(String password) {
        // Every captured log item is checked. The message of a failing assert is the tag of the
        // line that held the quoted password.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.tag, item.msg.contains("\"" + password + "\""));
        }
    }

    @Test
    public void listsTheManagerPasswords() throws Exception {
        ManagerPasswordManagementActivity a = list(logInWithALock(PHONE));
        View row = waitForList(a, R.id.rv_password_manager, 10).getChildAt(0);
        // Seeded passwords show as 未同步 until granted.
        assertEquals("未同步", text(row, R.id.tv_password_manager_sync_status));
        assertEquals("密码：" + first().get("CONTENT").getAsString(), text(row, R.id.tv_password_manager_user_password));
        // The add icon is GONE on this list, so adding is reached only by starting the add screen
        // directly.
        assertEquals(View.GONE, a.findViewById(R.id.iv_password_manager_add).getVisibility());
        notLogged(first().get("CONTENT").getAsString());

        // Another lock's list shows none of this lock's passwords, also when its own list cannot be had.
        ManagerPasswordManagementActivity other = list(lockLike("665544332211", "AA:BB:CC:DD:EE:03"));
        // A lock the server does not know brings a 设备不存在 toast and an empty list.
        waitForToast("设备不存在");
        assertEquals(0, layOut(other.findViewById(R.id.rv_password_manager)).getAdapter().getItemCount());
    }

    @Test
    public void addsATimeLimitedManagerPassword() throws Exception {
        logInWithALock(PHONE);
        // The add screen needs only the SN, because adding goes to the server alone and no
        // FakeLock is involved.
        AddManagerPasswordActivity a = start(AddManagerPasswordActivity.class, new Intent().putExtra("dev_sn", LOCK_SN));
        type(a, R.id.et_add_manager_mc, "租客");
        type(a, R.id.et_add_manager_password, "864200");
        chooseTimedPassword(a);
        click(a, R.id.tv_add_manager_password_save);
        waitForToast("管理员密码添加成功");
        // The new password lands at position 10, after the ten seeded ones, and gets passwordNum
        // 11.
        JsonObject added = server.remotePasswords.get(LOCK_SN).get(10);
        assertEquals(11, added.get("passwordNum").getAsInt());
        assertEquals("租客", added.get("name").getAsString());
        assertEquals("864200", added.get("passwordStr").getAsString());
        // Added passwords keep their times as date strings under lower-case keys, while edits
        // below store seconds under upper-case keys.
        assertEquals("2030-01-01", added.get("beginTime").getAsString());
        assertEquals("2030-02-01", added.get("endTime").getAsString());
        // An added password is stored with state 1.
        assertEquals(1, added.get("state").getAsInt());
        assertTrue(a.isFinishing());
    }

    @Test
    public void editsAManagerPassword() throws Exception {
        EditManagerPasswordActivity a = editFirst(logInWithALock(PHONE));
        type(a, R.id.et_edit_manager_mc, "房东");
        type(a, R.id.et_edit_manager_password, "778899");
        click(a, R.id.tv_edit_manager_password_save);
        // Editing name and digits goes straight to the server, with no lock frame.
        waitForToast("保存成功");
        assertEquals("房东", first().get("NAME").getAsString());
        assertEquals("778899", first().get("CONTENT").getAsString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void makesATimedManagerPasswordLongTerm() throws Exception {
        DeviceDataDto.DeviceData lock = logInWithALock(PHONE);
        // Seeds a timed range on the first password through the server's edit call, keeping its
        // current digits.
        post("blelocker/lockerRmtPwdsEdit", new JSONObject().put("LOCKER_INDEX", first().get("LOCKER_INDEX").getAsInt())
                .put("LOCKER_SN", LOCK_SN).put("CONTENT", first().get("CONTENT").getAsString()).put("NAME", "房东").put("STATUS", "正常")
                .put("STA_TIME", TimeUtil.INSTANCE.getSeconds("2030-01-01")).put("END_TIME", TimeUtil.INSTANCE.getSeconds("2030-02-01"))
                .put("TOKEN", token));
        EditManagerPasswordActivity a = editFirst(lock);
        // The screen reads the seeded range and shows the timed type.
        assertEquals("时段密码", text(a, R.id.tv_add_manager_psd_statuslx));
        click(a, R.id.rl_add_manager_psd_statuslx);
        pickFromBottomSheet("长期有效");
        click(a, R.id.tv_edit_manager_password_save);
        waitForToast("保存成功");
        // Long-term is stored as 0 for both times.
        assertEquals(0, first().get("STA_TIME").getAsLong());
        assertEquals(0, first().get("END_TIME").getAsLong());
    }

    @Test
    public void handsTheServersManagerPasswordToTheLock() throws Exception {
        DeviceDataDto.DeviceData lock = logInWithALock(PHONE);
        FakeLock fake = new FakeLock(LOCK_MAC, LOCK_SN);
        // Row 9 is the tenth password, so the grant frame starts with slot 0a, which is 10.
        EditManagerPasswordActivity a = edit(lock, 9);
        JsonObject tenth = server.remotePasswords.get(LOCK_SN).get(9);
        click(a, R.id.rlshouquan);
        fake.accept();
        String frame = fake.nextFrame();
        // Granting is the only step in this file that sends a frame to the lock.
        assertEquals("0054", frame.substring(26, 30));
        assertTrue(frame, frame.startsWith("0a" + "06" + digits(tenth.get("CONTENT").getAsString()) + "00", 30));
        fake.reply("0054", "00");
        waitForToast("授权成功");
        // After 授权成功 the server's ISSYNC for that password is still false.
        assertFalse(tenth.get("ISSYNC").getAsBoolean());
        // The grant's digits must not appear quoted in any log line.
        notLogged(tenth.get("CONTENT").getAsString());
    }

    @Test
    public void givesTheManagerPasswordToPhoneUsers() throws Exception {
        DeviceDataDto.DeviceData lock = logInWithALock(PHONE);
        // Seeds one phone user for the password at index 1, so its list key is LOCK_SN + "/1".
        post("blelocker/AddRmtPwdUser", new JSONObject().put("LOCKER_INDEX", 1).put("LOCKER_SN", LOCK_SN)
                .put("PHONE", "13900000001").put("TOKEN", token));
        EditManagerPasswordActivity edit = editFirst(lock);
        AddPwdUserActivity a = clickToOpen(edit, R.id.rladdUser, AddPwdUserActivity.class);
        LinearLayout firstRow = a.findViewById(R.id.ll_edit_house_view);
        LinearLayout moreRows = a.findViewById(R.id.ll_add_house_view);
        // Loaded users fill the first container; the second holds one blank row to type a new
        // number into.
        waitFor(() -> moreRows.getChildCount() == 1);
        assertEquals("13900000001", text(firstRow.getChildAt(0), R.id.et_house_no));
        View empty = moreRows.getChildAt(0);
        ((TextView) empty.findViewById(R.id.et_house_no)).setText("13900000002");
        empty.findViewById(R.id.tv_save).performClick();
        // Saving the blank row stores the number and adds a fresh blank row, so the count goes
        // from 1 to 2.
        waitFor(() -> moreRows.getChildCount() == 2);
        // The server list is kept live, so later waits see the delete below.
        List<String> phones = server.remotePasswordPhones.get(LOCK_SN + "/1");
        assertEquals(Arrays.asList("13900000001", "13900000002"), phones);
        firstRow.getChildAt(0).findViewById(R.id.iv_house_no_del).performClick();
        // Deleting a row removes that phone on the server at once, before the page is saved.
        waitFor(() -> phones.size() == 1);
        click(a, R.id.add_house_user);
        waitForToast("保存成功");
        assertEquals(Arrays.asList("13900000002"), phones);
        // The page's save button only shows the toast and finishes; the phones were already stored
        // row by row.
        assertTrue(a.isFinishing());
    }

    @Test
    public void userManagementOpensTheCardsAndFingerprintsOfTheLock() throws Exception {
        DeviceDataDto.DeviceData lock = logInWithALock(PHONE);
        EditManagerPasswordActivity edit = editFirst(lock);
        UserManagerActivity users = clickToOpen(edit, R.id.rl_edit_manager_yhgl, UserManagerActivity.class);
        // Both sub-screens open and stay open.
        assertFalse(clickToOpen(users, R.id.rl_user_manger_card, CardManagerActivity.class).isFinishing());
        assertFalse(clickToOpen(users, R.id.rl_user_manger_finger, FingerManagerActivity.class).isFinishing());

        // A common password is added here so the same user-management screen can be reached from
        // the common edit screen too.
        addCommonPassword();
        CommonPasswordManagementActivity common = start(CommonPasswordManagementActivity.class,
                new Intent().putExtra("device_obj", lock));
        clickRow(waitForList(common, R.id.rv_password_manager, 1), 0);
        EditCommonManagerPasswordActivity commonEdit = startNext(common, EditCommonManagerPasswordActivity.class);
        UserManagerActivity commonUsers = clickToOpen(commonEdit, R.id.rl_edit_manager_yhgl, UserManagerActivity.class);
        assertFalse(clickToOpen(commonUsers, R.id.rl_user_manger_card, CardManagerActivity.class).isFinishing());
    }

    @Test
    public void managerPasswordScreensCheckTheirInput() throws Exception {
        DeviceDataDto.DeviceData lock = logInWithALock(PHONE);
        ManagerPasswordManagementActivity list = list(lock);
        // The seeded passwords cannot be deleted; the first row's delete is refused with a toast.
        clickIn(waitForList(list, R.id.rv_password_manager, 10).getChildAt(0), R.id.tv_slip_del);
        waitForToast("前10位默认密码不能删除");

        AddManagerPasswordActivity add = start(AddManagerPasswordActivity.class, new Intent().putExtra("dev_sn", LOCK_SN));
        // The add screen checks, in order: remark, password, then for a timed password the start
        // time and the end time.
        click(add, R.id.tv_add_manager_password_save);
        waitForToast("请输入备注");
        type(add, R.id.et_add_manager_mc, "租客");
        type(add, R.id.et_add_manager_password, "");
        click(add, R.id.tv_add_manager_password_save);
        waitForToast("请输入密码");
        type(add, R.id.et_add_manager_password, "864200");
        click(add, R.id.rl_add_manager_psd_statuslx);
        pickFromBottomSheet("时段密码");
        click(add, R.id.tv_add_manager_password_save);
        waitForToast("请选择开始时间");
        click(add, R.id.rl_add_manager_psd_star_time);
        // Only a start date is picked, so the next save stops at the end time.
        pickDate(2030, 0, 1);
        click(add, R.id.tv_add_manager_password_save);
        waitForToast("请选择结束时间");

        EditManagerPasswordActivity edit = editFirst(lock);
        // The edit screen checks the remark before the password.
        type(edit, R.id.et_edit_manager_mc, "");
        click(edit, R.id.tv_edit_manager_password_save);
        waitForToast("请输入备注");
        type(edit, R.id.et_edit_manager_mc, "房东");
        type(edit, R.id.et_edit_manager_password, "");
        click(edit, R.id.tv_edit_manager_password_save);
        waitForToast("请输入密码");

        AddPwdUserActivity phones = clickToOpen(edit, R.id.rladdUser, AddPwdUserActivity.class);
        LinearLayout firstRow = phones.findViewById(R.id.ll_edit_house_view);
        waitFor(() -> firstRow.getChildCount() == 1);
        ((TextView) firstRow.getChildAt(0).findViewById(R.id.et_house_no)).setText("2390000000");
        firstRow.getChildAt(0).findViewById(R.id.tv_save).performClick();
        waitForToast("请输入正确的手机号");

        // An empty ble_mac makes user management refuse to open: it shows a toast and finishes.
        UserManagerActivity users = start(UserManagerActivity.class, new Intent().putExtra("psd_id", first().get("id").getAsInt())
                .putExtra("dev_sn", LOCK_SN).putExtra("ble_mac", ""));
        waitForToast("设备信息有误");
        assertTrue(users.isFinishing());
    }
}
