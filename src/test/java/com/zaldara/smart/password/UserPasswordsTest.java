/*
 * Tests of the user-password list, add and edit screens and the one-time password screen, run
 * against the test server after logging in with PHONE. userPasswords() logs in, takes the id of
 * the lock's first server-side password as pid, adds the named user passwords under that pid with
 * direct form calls, then opens user management and clicks through to the list. Tests then check
 * the rows, the records the server stores in userPasswords and tempPasswords, the toasts and the
 * clipboard. The fields pid and lock are only set by userPasswords() or by the one-time test, so
 * any test that reads them must call one of those first.
 */
package com.zaldara.smart.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.zaldara.smart.R;
import com.zaldara.smart.mvp.device.activity.AddOnePasswordActivity;
import com.zaldara.smart.mvp.device.activity.AddUserPasswordActivity;
import com.zaldara.smart.mvp.device.activity.EditUserPasswordActivity;
import com.zaldara.smart.mvp.device.activity.UserManagerActivity;
import com.zaldara.smart.mvp.device.activity.UserPasswordManagementActivity;
import com.zaldara.smart.mvp.device.model.dto.DeviceDataDto;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J62-J65: the user passwords hung on a password (by pid) and the one-time password. */
public class UserPasswordsTest extends PasswordBase {

    private int pid;
    private DeviceDataDto.DeviceData lock;

    /** The user password list of the lock's first manager password, opened from its user management. */
    private UserPasswordManagementActivity userPasswords(String... seededNames) throws Exception {
        lock = logInWithALock(PHONE);
        // The first entry the server lists for LOCK_SN gives the pid. Every user password added
        // later hangs on it, and the add test checks its parentId against it.
        pid = server.remotePasswords.get(LOCK_SN).get(0).get("id").getAsInt();
        for (String name : seededNames) {
            // Each seeded user gets password 556677, empty begin and end times and state 1. This
            // is why rows read "密码：556677" and the edit screen opens with 556677.
            retrofit("devicePw/addUserDevicePassWord", "devSn", LOCK_SN, "name", name, "passwordStr", "556677",
                    "beginTime", "", "endTime", "", "state", 1, "pid", pid);
        }
        // psd_id, dev_sn and ble_mac are the extras user management is opened with. The list
        // screen is then reached by clicking its password row rather than started directly.
        UserManagerActivity users = start(UserManagerActivity.class, new Intent().putExtra("psd_id", pid)
                .putExtra("dev_sn", LOCK_SN).putExtra("ble_mac", LOCK_MAC));
        return clickToOpen(users, R.id.rl_user_manger_password, UserPasswordManagementActivity.class);
    }

    @Test
    public void listsTheUserPasswordsOfAPassword() throws Exception {
        UserPasswordManagementActivity list = userPasswords("小王");
        // The list is awaited until it holds one row, so the first child is the seeded 小王.
        View row = waitForList(list, R.id.rv_password_user, 1).getChildAt(0);
        assertEquals("小王", text(row, R.id.tv_password_manager_user_name));
        assertEquals("密码：556677", text(row, R.id.tv_password_manager_user_password));

        // Pulling the list down loads it again, and the spinner stops.
        retrofit("devicePw/addUserDevicePassWord", "devSn", LOCK_SN, "name", "小李", "passwordStr", "121212",
                "beginTime", "", "endTime", "", "state", 1, "pid", pid);
        SwipeRefreshLayout pull = list.findViewById(R.id.swipeRefresh_password_user);
        pullToRefresh(pull);
        // Two rows means the refresh fetched the list again.
        waitForList(list, R.id.rv_password_user, 2);
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void saysWhenTheListCannotBeHad() throws Exception {
        logInWithALock(PHONE);
        // 9999 is an id no seeded password carries, so the server answers 密码不存在. The latest dialog
        // must also be closed after that failure.
        start(UserPasswordManagementActivity.class, new Intent().putExtra("psd_id", 9999).putExtra("dev_sn", LOCK_SN));
        waitForToast("密码不存在");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void addsAUserPassword() throws Exception {
        UserPasswordManagementActivity list = userPasswords();
        AddUserPasswordActivity a = clickToOpen(list, R.id.iv_password_user_add, AddUserPasswordActivity.class);
        type(a, R.id.et_add_user_mc, "小李");
        type(a, R.id.et_add_user_password, "121212");
        click(a, R.id.tv_add_user_password_commit);
        waitForToast("用户密码添加成功");
        // userPasswords() seeded none here, so the first stored user password is the one the
        // screen just added.
        JsonObject added = server.userPasswords.get(0);
        assertEquals(pid, added.get("parentId").getAsInt());
        assertEquals("小李", added.get("name").getAsString());
        assertEquals("121212", added.get("passwordStr").getAsString());
        // The test never picks a status, so state 1 is what the add screen sends by default.
        assertEquals(1, added.get("state").getAsInt());
        assertTrue(a.isFinishing());
    }

    @Test
    public void editsAUserPassword() throws Exception {
        UserPasswordManagementActivity list = userPasswords("小王");
        // Tapping the row opens the edit screen filled from that row's password.
        clickRow(waitForList(list, R.id.rv_password_user, 1), 0);
        EditUserPasswordActivity a = startNext(list, EditUserPasswordActivity.class);
        assertEquals("556677", text(a, R.id.et_edit_user_password));
        type(a, R.id.et_edit_user_mc, "小张");
        click(a, R.id.rl_edit_user_psd_status);
        pickFromBottomSheet("禁用");
        click(a, R.id.tv_edit_user_password_commit);
        waitForToast("密码更新成功");
        JsonObject edited = server.userPasswords.get(0);
        assertEquals("小张", edited.get("name").getAsString());
        assertEquals(0, edited.get("state").getAsInt());
    }

    @Test
    public void getsAndCopiesAOneTimePassword() throws Exception {
        lock = logInWithALock(PHONE);
        AddOnePasswordActivity a = start(AddOnePasswordActivity.class, new Intent().putExtra("device_obj", lock));
        click(a, R.id.rl_add_manager_psd_star_time);
        // Months count from 0, so 5 is June.
        pickDate(2030, 5, 1);
        pickTime(8, 30);
        String time = text(a, R.id.tv_add_manager_psd_star_time);
        // Only the prefix is checked, because the seconds come from the time picker and the test
        // does not set them.
        assertTrue(time, time.startsWith("2030-06-01 08:30:"));
        click(a, R.id.one_pwd_commit);
        waitForToast("添加成功");
        JsonObject issued = server.tempPasswords.get(LOCK_SN).get(0);
        String pwd = issued.get("PWD").getAsString();
        assertEquals(pwd, text(a, R.id.oneTime));
        // The shown text is parsed in the default time zone to epoch seconds. The server must then
        // hold that value plus 28800, which is 8 × 3600, so 2030-06-01 08:30:00 parsed to S
        // seconds is stored as S + 28800.
        long seconds = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime() / 1000;
        assertEquals(String.valueOf(seconds + 28800), issued.get("TIMESTAMP").getAsString());
        click(a, R.id.copypwd);
        waitForToast("复制成功!");
        // The copied text wraps the issued password in a fixed message, not the bare digits.
        assertEquals("【示例科技】尊敬的用户，您的临时密码：[" + pwd + "],请注意密码安全！",
                a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        // The screen shows the password again for this lock, and not for another.
        assertEquals(pwd, text(start(AddOnePasswordActivity.class, new Intent().putExtra("device_obj", lock)), R.id.oneTime));
        // lockLike gives a copy of the same lock with a different SN and MAC. Its one-time field
        // stays empty, so the remembered password is keyed to the device.
        DeviceDataDto.DeviceData other = lockLike("665544332211", "AA:BB:CC:DD:EE:03");
        assertEquals("", text(start(AddOnePasswordActivity.class, new Intent().putExtra("device_obj", other)), R.id.oneTime));
    }

    @Test
    public void userAndOneTimePasswordScreensCheckTheirInput() throws Exception {
        UserPasswordManagementActivity list = userPasswords("小王");
        AddUserPasswordActivity add = clickToOpen(list, R.id.iv_password_user_add, AddUserPasswordActivity.class);
        // With both fields empty, the name is checked first.
        click(add, R.id.tv_add_user_password_commit);
        waitForToast("请输入用户名称");
        type(add, R.id.et_add_user_mc, "小李");
        // The name is now filled, so the emptied password field is what the commit rejects.
        type(add, R.id.et_add_user_password, "");
        click(add, R.id.tv_add_user_password_commit);
        waitForToast("请输入用户密码");

        clickRow(waitForList(list, R.id.rv_password_user, 1), 0);
        EditUserPasswordActivity edit = startNext(list, EditUserPasswordActivity.class);
        // The edit screen checks in the same order, name before password.
        type(edit, R.id.et_edit_user_mc, "");
        click(edit, R.id.tv_edit_user_password_commit);
        waitForToast("请输入用户名称");
        type(edit, R.id.et_edit_user_mc, "小张");
        type(edit, R.id.et_edit_user_password, "");
        click(edit, R.id.tv_edit_user_password_commit);
        waitForToast("请输入用户密码");

        // lock was set by userPasswords() above. With no time picked, the commit stops at 请选择时间.
        AddOnePasswordActivity one = start(AddOnePasswordActivity.class, new Intent().putExtra("device_obj", lock));
        click(one, R.id.one_pwd_commit);
        waitForToast("请选择时间");
    }
}
