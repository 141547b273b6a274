/*
 * Robolectric tests for a house's alarm phones and house users, reached from EditHouseActivity.
 * Before each test the seed step logs PHONE in, registers two more accounts, and adds one house
 * whose only alarm phone is PHONE, keeping its id in houseId for every test to share. editScreen
 * rebuilds the Intent the house list would send from the house the server currently holds, and
 * usersScreen clicks through from there to the user list. Tests act through the screens and then
 * check both the toasts and the server's houses and houseUsers maps; users and phone read names
 * and numbers back from the rows.
 */
package com.zaldara.smart.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.zaldara.smart.AppTest;
import com.zaldara.smart.R;
import com.zaldara.smart.mvp.device.activity.AddHouseUserActivity;
import com.zaldara.smart.mvp.device.activity.AlarmPhoneActivity;
import com.zaldara.smart.mvp.device.activity.EditHouseActivity;
import com.zaldara.smart.mvp.device.activity.HouseUserListActivity;
import com.zaldara.smart.mvp.device.model.dto.HouseDto;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A house's alarm phones and users, reached from its edit screen (J21, J23-J25). */
public class HouseUsersTest extends AppTest {

    private static final String PHONE = "13800000030";
    private static final String USER1 = "13900000031";
    private static final String USER2 = "13900000032";
    /**
     * Set anew by seed before each test; every helper and request here targets this house.
     */
    private String houseId;

    @Before
    public void seed() throws Exception {
        logIn(PHONE);
        // Both extra accounts get the same password; they only need to exist as registered users
        // so they can be added to the house.
        register(USER1, "123456");
        register(USER2, "123456");
        houseId = addHouse(new JSONObject().put("HOUSE_NAME", "阳光花园").put("HOUSE_ADDR", "北京路1号")
                .put("USE_TYPE", "整租").put("AREA_NAME", "公区")
                .put("ALARM_TEL", new JSONArray().put(new JSONObject().put("TEL", PHONE))));
    }

    private void addUser(String phone) throws Exception {
        // Adds a house user straight through the server API with the login token, so the list
        // screen already finds the user when it loads.
        post("house/houseAddUser", new JSONObject().put("HOUSE_ID", houseId).put("USER_NAME", phone).put("TOKEN", token));
    }

    /** The edit screen as the house list opens it, with the house the stand-in holds. */
    private EditHouseActivity editScreen() {
        // The server keeps each house as a JsonObject; Gson maps it onto HouseDto.House so the
        // "house_obj" extra carries the same type the app passes.
        HouseDto.House house = new Gson().fromJson(server.houses.get(houseId), HouseDto.House.class);
        return start(EditHouseActivity.class, new Intent().putExtra("house_obj", house));
    }

    private HouseUserListActivity usersScreen() {
        return clickToOpen(editScreen(), R.id.rl_house_manage, HouseUserListActivity.class);
    }

    private static List<String> users(Activity a) {
        List<String> names = new ArrayList<>();
        for (View row : rows(a, R.id.rv_house)) {
            // In the user list the row's tv_house_name view holds the user's account name.
            names.add(text(row, R.id.tv_house_name));
        }
        return names;
    }

    private static TextView phone(ViewGroup rows, int i) {
        // Each alarm-phone row is a child of the container, with its number in the et_house_no
        // field.
        return rows.getChildAt(i).findViewById(R.id.et_house_no);
    }

    @Test
    public void managesTheAlarmPhones() throws Exception {
        EditHouseActivity edit = editScreen();
        // The name is changed on the edit screen before the alarm screen opens, to check that it
        // travels with the alarm save.
        type(edit, R.id.et_edit_house_name, "阳光花园二期");
        click(edit, R.id.rl_alarm_manage);
        // The request Intent is kept so the alarm screen's result can be delivered back to the
        // edit screen later.
        Intent request = nextStarted(edit, AlarmPhoneActivity.class);
        AlarmPhoneActivity alarm = start(AlarmPhoneActivity.class, request);
        ViewGroup rows = alarm.findViewById(R.id.ll_alarm_phone_view);
        // The seeded house starts with one alarm phone, PHONE, so there is one row.
        assertEquals(1, rows.getChildCount());
        assertEquals(PHONE, phone(rows, 0).getText().toString());

        // Each add button appends an empty row after the existing ones: one row becomes two, then
        // three.
        clickIn(rows.getChildAt(0), R.id.iv_house_no_add);
        phone(rows, 1).setText("13900000001");
        clickIn(rows.getChildAt(1), R.id.iv_house_no_add);
        phone(rows, 2).setText("13900000002");
        clickIn(rows.getChildAt(2), R.id.iv_house_no_add);
        // A third add is refused with a toast, and the count stays at three.
        assertEquals("最多只能添加3个报警电话", ShadowToast.getTextOfLatestToast());
        assertEquals(3, rows.getChildCount());
        // Deleting the first row removes the seeded PHONE, leaving the two new numbers in order.
        clickIn(rows.getChildAt(0), R.id.iv_house_no_del);
        assertEquals(2, rows.getChildCount());

        click(alarm, R.id.tv_alarm_phone_commit);
        waitForToast("保存成功");
        assertTrue(alarm.isFinishing());
        // The saved ALARM_TEL holds exactly the remaining rows, in row order.
        assertEquals("[{\"TEL\":\"13900000001\"},{\"TEL\":\"13900000002\"}]",
                server.houses.get(houseId).get("ALARM_TEL").toString());
        // The alarm save also stored the name typed on the edit screen before the alarm screen was
        // opened.
        assertEquals("阳光花园二期", server.houses.get(houseId).get("HOUSE_NAME").getAsString());

        // Back on the edit screen, its own save keeps the new phones.
        shadowOf(edit).receiveResult(request, shadowOf(alarm).getResultCode(), shadowOf(alarm).getResultIntent());
        // Clearing the earlier "保存成功" toast so the wait below only passes on the edit screen's own
        // save.
        ShadowToast.reset();
        click(edit, R.id.tv_edit_house_commit);
        waitForToast("保存成功");
        // The edit screen's save, after receiving the alarm result, keeps the two new phones
        // rather than restoring PHONE.
        assertEquals("[{\"TEL\":\"13900000001\"},{\"TEL\":\"13900000002\"}]",
                server.houses.get(houseId).get("ALARM_TEL").toString());
    }

    @Test
    public void listsTheHouseUsers() throws Exception {
        addUser(USER1);
        addUser(USER2);
        HouseUserListActivity list = usersScreen();
        // Users are listed in the order they were added.
        waitFor(() -> users(list).equals(Arrays.asList(USER1, USER2)));
    }

    @Test
    public void addsAHouseUser() throws Exception {
        HouseUserListActivity list = usersScreen();
        AddHouseUserActivity add = clickToOpen(list, R.id.add_house_user, AddHouseUserActivity.class);
        type(add, R.id.et_edit_house_name, USER1);
        click(add, R.id.save_house_user);
        waitForToast("添加成功");
        assertTrue(add.isFinishing());
        // The server's list for the house holds exactly the one added user.
        assertEquals(Collections.singletonList(USER1), server.houseUsers.get(houseId));
    }

    @Test
    public void deletesAHouseUserAfterConfirming() throws Exception {
        addUser(USER1);
        HouseUserListActivity list = usersScreen();
        waitFor(() -> users(list).equals(Collections.singletonList(USER1)));
        clickIn(rows(list, R.id.rv_house).get(0), R.id.tv_slip_del);
        answerConfirmDialog("确定要删除该房屋用户?", R.id.tv_ok);
        waitForToast("删除成功");
        // After the delete the list reloads with no users, so the empty view becomes visible.
        waitFor(() -> list.findViewById(R.id.rl_house_empty).getVisibility() == View.VISIBLE);
        assertTrue(server.houseUsers.get(houseId).isEmpty());
    }

    @Test
    public void aDeleteAnsweredWithNothingKeepsTheUser() throws Exception {
        addUser(USER1);
        HouseUserListActivity list = usersScreen();
        waitFor(() -> users(list).equals(Collections.singletonList(USER1)));
        // Port 0 lets the OS choose a free port, read back below for the property value.
        HttpServer silent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        silent.createContext("/", ex -> {
            // Status 200 with length -1 sends no body at all, so the delete request gets an empty
            // answer.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        silent.start();
        // Points the smart.server property at the silent server for the delete request.
        System.setProperty("smart.server", "http://127.0.0.1:" + silent.getAddress().getPort());
        try {
            clickIn(rows(list, R.id.rv_house).get(0), R.id.tv_slip_del);
            answerConfirmDialog("确定要删除该房屋用户?", R.id.tv_ok);
            // Waiting until no shown dialog is still showing means the confirm and any progress
            // dialog have closed after the empty answer.
            waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        } finally {
            // Stopped in finally so the listener is shut down even when an assertion inside fails.
            silent.stop(0);
        }
        // The empty answer must leave the list unchanged, still showing the user.
        assertEquals(Collections.singletonList(USER1), users(list));
    }

    @Test
    public void usersAndAlarmPhonesCheckTheirInput() throws Exception {
        addUser(USER2);
        HouseUserListActivity list = usersScreen();
        waitFor(() -> users(list).equals(Collections.singletonList(USER2)));
        AddHouseUserActivity add = clickToOpen(list, R.id.add_house_user, AddHouseUserActivity.class);
        // An empty name is refused on the spot with a toast.
        clickShowsToast(add, R.id.save_house_user, "请输入房屋用户名称");
        type(add, R.id.et_edit_house_name, "13900000099");
        click(add, R.id.save_house_user);
        // A number with no registered account is refused by the server.
        waitForToast("该用户未注册");
        type(add, R.id.et_edit_house_name, USER2);
        click(add, R.id.save_house_user);
        // Adding USER2 again is refused because it is already a house user; the server list stays
        // a single entry.
        waitForToast("该用户已是房屋用户");
        assertEquals(Collections.singletonList(USER2), server.houseUsers.get(houseId));

        // Cancelling keeps the user; a user already gone is refused.
        View row = rows(list, R.id.rv_house).get(0);
        clickIn(row, R.id.tv_slip_del);
        answerConfirmDialog("确定要删除该房屋用户?", R.id.tv_cancel);
        assertEquals(Collections.singletonList(USER2), server.houseUsers.get(houseId));
        // Emptying the server's list behind the screen's back: the row still shows USER2, but the
        // server no longer has it.
        server.houseUsers.get(houseId).clear();
        clickIn(row, R.id.tv_slip_del);
        answerConfirmDialog("确定要删除该房屋用户?", R.id.tv_ok);
        // The delete is then refused with the server's message.
        waitForToast("该用户不是房屋用户");

        AlarmPhoneActivity alarm = clickToOpen(editScreen(), R.id.rl_alarm_manage, AlarmPhoneActivity.class);
        // Blanking the only alarm phone makes the commit fail its input check, and the stored
        // ALARM_TEL still holds PHONE.
        phone(alarm.findViewById(R.id.ll_alarm_phone_view), 0).setText("");
        clickShowsToast(alarm, R.id.tv_alarm_phone_commit, "请输入报警电话");
        assertEquals("[{\"TEL\":\"" + PHONE + "\"}]", server.houses.get(houseId).get("ALARM_TEL").toString());
    }
}
