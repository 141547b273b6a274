/*
 * Covers the lock's common passwords end to end: listing, adding, editing, deleting and the field
 * checks. Adding, editing and deleting first send a frame to a FakeLock and wait for its reply,
 * and only then write server.localPasswords, which is keyed by the lock's SN. The checks read the
 * four characters at offsets 26 to 29 of each frame and match what follows from offset 30.
 * lockWithPassword seeds one password through addCommonPassword, and list opens the management
 * screen with the whole lock under device_obj; the edit and delete tests start from that screen.
 */
package com.zaldara.smart.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.zaldara.smart.FakeLock;
import com.zaldara.smart.R;
import com.zaldara.smart.mvp.device.activity.AddCommonManagerPasswordActivity;
import com.zaldara.smart.mvp.device.activity.CommonPasswordManagementActivity;
import com.zaldara.smart.mvp.device.activity.EditCommonManagerPasswordActivity;
import com.zaldara.smart.mvp.device.model.dto.DeviceDataDto;
import com.zaldara.smart.utils.TimeUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J51-J54: the lock's common (local) passwords. */
public class CommonPasswordsTest extends PasswordBase {

    /**
     * Sixteen zero characters that the add and edit frames must carry right after the character
     * pair that follows the password digits.
     */
    private static final String ZEROS = "0000000000000000";

    /** The lock with one common password in slot 0x0b. */
    private DeviceDataDto.DeviceData lockWithPassword() throws Exception {
        // The password is added after logging in with the lock, so it is stored under LOCK_SN and
        // the list shows exactly one row.
        DeviceDataDto.DeviceData lock = logInWithALock(PHONE);
        addCommonPassword();
        return lock;
    }

    private CommonPasswordManagementActivity list(DeviceDataDto.DeviceData lock) {
        return start(CommonPasswordManagementActivity.class, new Intent().putExtra("device_obj", lock));
    }

    @Test
    public void listsTheCommonPasswords() throws Exception {
        // The one seeded password shows with its name, its digits and a 正常 status.
        View row = waitForList(list(lockWithPassword()), R.id.rv_password_manager, 1).getChildAt(0);
        assertEquals("保洁", text(row, R.id.tv_password_manager_user_name));
        assertEquals("密码：135790", text(row, R.id.tv_password_manager_user_password));
        assertEquals("正常", text(row, R.id.tv_password_manager_sync_status));

        // Another lock's list shows none of this lock's passwords, also when its own list cannot be had.
        CommonPasswordManagementActivity other = list(lockLike("665544332211", "AA:BB:CC:DD:EE:03"));
        waitForToast("设备不存在");
        assertEquals(0, layOut(other.findViewById(R.id.rv_password_manager)).getAdapter().getItemCount());
    }

    @Test
    public void addsACommonPasswordToTheLockThenTheServer() throws Exception {
        DeviceDataDto.DeviceData lock = logInWithALock(PHONE);
        // The fake lock must exist before save, since save connects to LOCK_MAC.
        FakeLock fake = new FakeLock(LOCK_MAC, LOCK_SN);
        AddCommonManagerPasswordActivity a = start(AddCommonManagerPasswordActivity.class,
                new Intent().putExtra("device_obj", lock));
        type(a, R.id.et_add_manager_mc, "保洁");
        type(a, R.id.et_add_manager_password, "246810");
        click(a, R.id.rl_add_manager_psd_status);
        // With 禁用 chosen, the frame carries 01 after the digits; the edit of a 正常 password below
        // carries 00 there.
        pickFromBottomSheet("禁用");
        // The timed choice gives the 2030-01-01 to 2030-02-01 range checked in the stored row.
        chooseTimedPassword(a);
        click(a, R.id.tv_add_manager_password_save);
        fake.accept();
        String frame = fake.nextFrame();
        // The frame is read only after accept, because the screen sends it once connected.
        assertEquals("0032", frame.substring(26, 30));
        assertTrue(frame, frame.startsWith("06" + digits("246810") + "01" + ZEROS, 30));
        // The slot in the lock's reply decides the stored index: 0b hex is 11, which becomes
        // LOCKER_INDEX.
        fake.reply("0032", "000b");
        waitForToast("添加成功");
        JsonObject stored = server.localPasswords.get(LOCK_SN).get(0);
        assertEquals(11, stored.get("LOCKER_INDEX").getAsInt());
        // Times are stored as seconds through TimeUtil, not as date strings.
        assertEquals(TimeUtil.INSTANCE.getSeconds("2030-01-01"), stored.get("STA_TIME").getAsLong());
        assertEquals(TimeUtil.INSTANCE.getSeconds("2030-02-01"), stored.get("END_TIME").getAsLong());
        assertEquals("246810", stored.get("CONTENT").getAsString());
        assertEquals("保洁", stored.get("NAME").getAsString());
        assertEquals("禁用", stored.get("STATUS").getAsString());
        // A successful add finishes the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void editsACommonPasswordOnTheLockThenTheServer() throws Exception {
        DeviceDataDto.DeviceData lock = lockWithPassword();
        FakeLock fake = new FakeLock(LOCK_MAC, LOCK_SN);
        CommonPasswordManagementActivity list = list(lock);
        clickRow(waitForList(list, R.id.rv_password_manager, 1), 0);
        // The edit screen is the one the list started, so it carries the clicked row's data.
        EditCommonManagerPasswordActivity a = startNext(list, EditCommonManagerPasswordActivity.class);
        assertEquals("135790", text(a, R.id.et_edit_manager_password));
        type(a, R.id.et_edit_manager_password, "112233");
        click(a, R.id.tv_edit_manager_password_save);
        fake.accept();
        String frame = fake.nextFrame();
        assertEquals("0034", frame.substring(26, 30));
        // An edit frame starts with the password's slot, 0b, before the same length-and-digits
        // layout used by add.
        assertTrue(frame, frame.startsWith("0b" + "06" + digits("112233") + "00" + ZEROS, 30));
        fake.reply("0034", "00");
        waitForToast("保存成功");
        // The server row changes only after the lock has answered.
        assertEquals("112233", server.localPasswords.get(LOCK_SN).get(0).get("CONTENT").getAsString());
    }

    @Test
    public void makesATimedCommonPasswordLongTerm() throws Exception {
        DeviceDataDto.DeviceData lock = logInWithALock(PHONE);
        // Seeds a timed password straight through the server, with slot 11 and a January 2030
        // range.
        post("blelocker/lockerLocPwdsAdd", new JSONObject().put("LOCKER_INDEX", 11).put("LOCKER_SN", LOCK_SN)
                .put("CONTENT", "135790").put("NAME", "保洁").put("STATUS", "正常").put("TOKEN", token)
                .put("STA_TIME", TimeUtil.INSTANCE.getSeconds("2030-01-01")).put("END_TIME", TimeUtil.INSTANCE.getSeconds("2030-02-01")));
        // No FakeLock is set up and the digits are left unchanged, yet the save below still
        // succeeds.
        CommonPasswordManagementActivity list = list(lock);
        clickRow(waitForList(list, R.id.rv_password_manager, 1), 0);
        EditCommonManagerPasswordActivity a = startNext(list, EditCommonManagerPasswordActivity.class);
        assertEquals("时段密码", text(a, R.id.tv_add_manager_psd_statuslx));
        click(a, R.id.rl_add_manager_psd_statuslx);
        pickFromBottomSheet("长期有效");
        click(a, R.id.tv_edit_manager_password_save);
        waitForToast("保存成功");
        JsonObject stored = server.localPasswords.get(LOCK_SN).get(0);
        // Long-term is stored as a start and end time of 0.
        assertEquals(0, stored.get("STA_TIME").getAsLong());
        assertEquals(0, stored.get("END_TIME").getAsLong());
    }

    @Test
    public void deletesACommonPasswordFromTheLockThenTheServer() throws Exception {
        DeviceDataDto.DeviceData lock = lockWithPassword();
        FakeLock fake = new FakeLock(LOCK_MAC, LOCK_SN);
        CommonPasswordManagementActivity a = list(lock);
        clickIn(waitForList(a, R.id.rv_password_manager, 1).getChildAt(0), R.id.tv_slip_del);
        answerConfirmDialog("确定要删除当前密码?", R.id.tv_ok);
        fake.accept();
        String frame = fake.nextFrame();
        assertEquals("0033", frame.substring(26, 30));
        // A delete frame carries the slot, then 03, then the current digits 135790.
        assertTrue(frame, frame.startsWith("0b" + "03" + "135790", 30));
        fake.reply("0033", "00");
        waitForToast("删除成功");
        assertTrue(server.localPasswords.get(LOCK_SN).isEmpty());
        // The empty view appears once the deleted row leaves the list.
        waitFor(() -> a.findViewById(R.id.rl_password_manager_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void addAndEditCheckTheirFields() throws Exception {
        DeviceDataDto.DeviceData lock = lockWithPassword();
        CommonPasswordManagementActivity list = list(lock);
        waitForList(list, R.id.rv_password_manager, 1);
        AddCommonManagerPasswordActivity add = start(AddCommonManagerPasswordActivity.class,
                new Intent().putExtra("device_obj", lock));
        // An empty form is refused on the name before the password is checked.
        click(add, R.id.tv_add_manager_password_save);
        waitForToast("请输入用户名");
        type(add, R.id.et_add_manager_mc, "保洁");
        // The name is typed, then the password is blanked.
        type(add, R.id.et_add_manager_password, "");
        click(add, R.id.tv_add_manager_password_save);
        waitForToast("请输入密码");
        type(add, R.id.et_add_manager_password, "135790");
        click(add, R.id.tv_add_manager_password_save);
        // Digits that match the seeded 135790 are refused as a duplicate before any lock is
        // contacted.
        waitForToast("密码已存在");

        clickRow(waitForList(list, R.id.rv_password_manager, 1), 0);
        EditCommonManagerPasswordActivity edit = startNext(list, EditCommonManagerPasswordActivity.class);
        // The edit screen checks the name first; its toast asks for a remark.
        type(edit, R.id.et_edit_manager_mc, "");
        click(edit, R.id.tv_edit_manager_password_save);
        waitForToast("请输入备注");
        type(edit, R.id.et_edit_manager_mc, "保洁");
        type(edit, R.id.et_edit_manager_password, "");
        click(edit, R.id.tv_edit_manager_password_save);
        waitForToast("请输入密码");

        // A changed password cannot reach a lock without a MAC: the save says so instead of hanging.
        CommonPasswordManagementActivity noMac = list(lockLike(LOCK_SN, ""));
        clickRow(waitForList(noMac, R.id.rv_password_manager, 1), 0);
        EditCommonManagerPasswordActivity unreachable = startNext(noMac, EditCommonManagerPasswordActivity.class);
        type(unreachable, R.id.et_edit_manager_password, "112233");
        click(unreachable, R.id.tv_edit_manager_password_save);
        waitForToast("设备信息有误");
        // No dialog may be left showing after the refusal.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
