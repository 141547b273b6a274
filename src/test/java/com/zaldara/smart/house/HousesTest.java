/*
 * Robolectric tests for the house list on HomeActivity's devices tab and the house add, edit and
 * delete forms. Every test logs PHONE in first, seeds houses through the server with the
 * two-argument addHouse, then drives the screens and checks rows, toasts and the server's houses
 * map. shown reads each row of rv_house as "name/address", and waitForRows waits until that list
 * equals the given texts exactly and in order. home starts a fresh HomeActivity each time, so a
 * house added to the server beforehand is in its first load.
 */
package com.zaldara.smart.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zaldara.smart.AppTest;
import com.zaldara.smart.R;
import com.zaldara.smart.mvp.device.activity.AddHouseActivity;
import com.zaldara.smart.mvp.device.activity.DeviceManagerActivity;
import com.zaldara.smart.mvp.device.activity.EditHouseActivity;
import com.zaldara.smart.ui.HomeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The Devices tab's houses: list, refresh, search, open, add, edit, delete (J15-J20, J22). */
public class HousesTest extends AppTest {

    /**
     * Logged-in account; every house added here, and any house added through the form, is expected
     * to list it as its only alarm phone.
     */
    private static final String PHONE = "13800000020";

    @Before
    public void logInFirst() throws Exception {
        logIn(PHONE);
    }

    /** Adds a whole-flat house with the login's phone as its alarm phone; returns its HOUSE_ID. */
    private String addHouse(String name, String addr) throws Exception {
        // Fixed use type, area and alarm phone, so tests vary only the name and address.
        return addHouse(new JSONObject().put("HOUSE_NAME", name).put("HOUSE_ADDR", addr).put("USE_TYPE", "整租")
                .put("AREA_NAME", "公区").put("ALARM_TEL", new JSONArray().put(new JSONObject().put("TEL", PHONE))));
    }

    /** The rows' texts, "name/address". */
    private static List<String> shown(Activity a) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(a, R.id.rv_house)) {
            texts.add(text(row, R.id.tv_house_name) + "/" + text(row, R.id.tv_house_address));
        }
        return texts;
    }

    private static void waitForRows(Activity a, String... texts) {
        // Exact list equality: an extra row, a missing row or a different order keeps waiting;
        // with no texts it waits for an empty list.
        waitFor(() -> shown(a).equals(Arrays.asList(texts)));
    }

    private static HomeActivity home() {
        return start(HomeActivity.class, new Intent());
    }

    @Test
    public void listsTheHousesOrTheEmptyView() throws Exception {
        HomeActivity empty = home();
        waitFor(() -> empty.findViewById(R.id.rl_house_empty).getVisibility() == View.VISIBLE);
        // The empty view is shown only when there are no rows at all.
        assertTrue(rows(empty, R.id.rv_house).isEmpty());

        addHouse("阳光花园", "北京路1号");
        addHouse("湖景公寓", "南京路2号");
        // A new activity is needed because the first one already loaded the empty list; rows come
        // back in the order the houses were added.
        HomeActivity home = home();
        waitForRows(home, "阳光花园/北京路1号", "湖景公寓/南京路2号");
        assertEquals(View.GONE, home.findViewById(R.id.rl_house_empty).getVisibility());
    }

    @Test
    public void pullToRefreshReloadsTheHouses() throws Exception {
        HomeActivity home = home();
        waitFor(() -> home.findViewById(R.id.rl_house_empty).getVisibility() == View.VISIBLE);
        // The house is added on the server only, after the list has loaded empty, so only a reload
        // can show it.
        addHouse("阳光花园", "北京路1号");
        pullToRefresh(home.findViewById(R.id.swipeRefresh_house));
        waitForRows(home, "阳光花园/北京路1号");
        assertEquals(View.GONE, home.findViewById(R.id.rl_house_empty).getVisibility());
    }

    @Test
    public void searchesTheHouses() throws Exception {
        addHouse("阳光花园", "北京路1号");
        addHouse("湖景公寓", "南京路2号");
        HomeActivity home = home();
        waitForRows(home, "阳光花园/北京路1号", "湖景公寓/南京路2号");
        EditText search = home.findViewById(R.id.searcherView);
        search.setText("南京路");
        // The search runs on the keyboard's search action; its text matches only the second
        // house's address, leaving one row.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForRows(home, "湖景公寓/南京路2号");
    }

    @Test
    public void opensAHouseOnItsDevices() throws Exception {
        addHouse("阳光花园", "北京路1号");
        String id = addHouse("湖景公寓", "南京路2号");
        // One lock added to the second house, named "前门", which must be the only device row the
        // opened screen shows.
        addDevice("blelocker/blelockerAdd", id, "112233445520", "AA:BB:CC:DD:EE:20", "前门", "公区");
        HomeActivity home = home();
        waitForRows(home, "阳光花园/北京路1号", "湖景公寓/南京路2号");
        // The click is sent to the nearest ancestor of the name view that has a listener, which is
        // the row's own click handler.
        clickNearestListener(rows(home, R.id.rv_house).get(1).findViewById(R.id.tv_house_name));
        Intent intent = nextStarted(home, DeviceManagerActivity.class);
        // The device screen is started with the clicked house's id, not the first house's.
        assertEquals(id, intent.getStringExtra("house_id"));
        DeviceManagerActivity devices = start(DeviceManagerActivity.class, intent);
        waitFor(() -> {
            RecyclerView rv = devices.findViewById(R.id.rv_device_manager);
            return rv.getChildCount() == 1 && "前门".equals(text(rv.getChildAt(0), R.id.tv_device_manager_name));
        });
    }

    @Test
    public void addsASharedFlatWithItsDoorNumbers() throws Exception {
        HomeActivity home = home();
        AddHouseActivity add = clickToOpen(home, R.id.iv_house_add, AddHouseActivity.class);
        type(add, R.id.et_house_name, "湖景公寓");
        type(add, R.id.et_house_address, "南京路2号");
        click(add, R.id.rl_house_type);
        // The bottom sheet's option 1 is the type shown next; choosing it is what brings up the
        // door number rows.
        pickFromBottomSheet(1);
        assertEquals("合租", text(add, R.id.tv_house_type));
        View first = ((ViewGroup) add.findViewById(R.id.ll_add_house_view)).getChildAt(0);
        ((TextView) first.findViewById(R.id.et_house_no)).setText("101");
        // Adding after the first door number creates a second row, which is read fresh from the
        // container rather than assumed.
        clickIn(first, R.id.iv_house_no_add);
        View second = ((ViewGroup) add.findViewById(R.id.ll_add_house_view)).getChildAt(1);
        ((TextView) second.findViewById(R.id.et_house_no)).setText("102");
        click(add, R.id.tv_add_house_commit);
        waitForToast("房屋添加成功");
        assertTrue(add.isFinishing());
        JsonObject house = server.houses.values().iterator().next();
        assertEquals("湖景公寓", house.get("HOUSE_NAME").getAsString());
        assertEquals("南京路2号", house.get("HOUSE_ADDR").getAsString());
        assertEquals("合租", house.get("USE_TYPE").getAsString());
        // The door numbers are stored comma-joined, in row order, in AREA_NAME.
        assertEquals("101,102", house.get("AREA_NAME").getAsString());
        // No alarm phone was entered, yet the stored house carries the login's phone.
        assertEquals("[{\"TEL\":\"" + PHONE + "\"}]", house.get("ALARM_TEL").toString());
    }

    @Test
    public void editsAHouse() throws Exception {
        String id = addHouse("阳光花园", "北京路1号");
        HomeActivity home = home();
        waitForRows(home, "阳光花园/北京路1号");
        // tv_slip_edit is the row's edit button; it opens the edit screen prefilled from that
        // row's house.
        clickIn(rows(home, R.id.rv_house).get(0), R.id.tv_slip_edit);
        EditHouseActivity edit = startNext(home, EditHouseActivity.class);
        assertEquals("阳光花园", text(edit, R.id.et_edit_house_name));
        assertEquals("北京路1号", text(edit, R.id.et_edit_house_address));
        type(edit, R.id.et_edit_house_name, "阳光花园二期");
        type(edit, R.id.et_edit_house_address, "北京路3号");
        click(edit, R.id.tv_edit_house_commit);
        waitForToast("保存成功");
        assertTrue(edit.isFinishing());
        JsonObject house = server.houses.get(id);
        assertEquals("阳光花园二期", house.get("HOUSE_NAME").getAsString());
        assertEquals("北京路3号", house.get("HOUSE_ADDR").getAsString());
        // Fields the form did not touch keep their stored values after the save.
        assertEquals("整租", house.get("USE_TYPE").getAsString());
        assertEquals("[{\"TEL\":\"" + PHONE + "\"}]", house.get("ALARM_TEL").toString());
    }

    @Test
    public void deletesAHouseAfterConfirming() throws Exception {
        String kept = addHouse("阳光花园", "北京路1号");
        addHouse("湖景公寓", "南京路2号");
        HomeActivity home = home();
        waitForRows(home, "阳光花园/北京路1号", "湖景公寓/南京路2号");
        // Deleting the second row must leave only the first house on both the screen and the
        // server.
        clickIn(rows(home, R.id.rv_house).get(1), R.id.tv_slip_del);
        answerConfirmDialog("确定要删除该房屋?", R.id.tv_ok);
        waitForToast("删除成功");
        waitForRows(home, "阳光花园/北京路1号");
        assertEquals(Arrays.asList(kept), new ArrayList<>(server.houses.keySet()));

        // Clearing the toast so the second "删除成功" wait cannot pass on the first delete's toast.
        ShadowToast.reset();
        clickIn(rows(home, R.id.rv_house).get(0), R.id.tv_slip_del);
        answerConfirmDialog("确定要删除该房屋?", R.id.tv_ok);
        waitForToast("删除成功");
        waitForRows(home);
        // After the last house goes, the empty view comes back.
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_house_empty).getVisibility());
    }

    @Test
    public void houseFormsCheckNameAndAddress() throws Exception {
        AddHouseActivity add = start(AddHouseActivity.class, new Intent());
        clickShowsToast(add, R.id.tv_add_house_commit, "请输入房屋名称");
        type(add, R.id.et_house_name, "湖景公寓");
        clickShowsToast(add, R.id.tv_add_house_commit, "请输入房屋地址");
        // Both refusals happen before any request, so the server still has no house.
        assertTrue(server.houses.isEmpty());

        String id = addHouse("阳光花园", "北京路1号");
        HomeActivity home = home();
        waitForRows(home, "阳光花园/北京路1号");
        clickIn(rows(home, R.id.rv_house).get(0), R.id.tv_slip_edit);
        EditHouseActivity edit = startNext(home, EditHouseActivity.class);
        type(edit, R.id.et_edit_house_name, "");
        // The alarm button checks the name too, so neither button gets past an empty name.
        for (int button : new int[] {R.id.tv_edit_house_commit, R.id.rl_alarm_manage}) {
            clickShowsToast(edit, button, "请输入房屋名称");
        }
        type(edit, R.id.et_edit_house_name, "阳光花园二期");
        type(edit, R.id.et_edit_house_address, "");
        for (int button : new int[] {R.id.tv_edit_house_commit, R.id.rl_alarm_manage}) {
            clickShowsToast(edit, button, "请输入房屋地址");
        }
        // Drains every Intent the edit screen started; a null component on each shows none of the
        // refused clicks opened AlarmPhoneActivity.
        for (Intent started; (started = shadowOf(edit).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent()); // only the permission requests
        }
        // The refusals sent nothing, so the server still has the original name.
        assertEquals("阳光花园", server.houses.get(id).get("HOUSE_NAME").getAsString());
    }

    @Test
    public void refusedHouseRequestsShowTheServersMessage() throws Exception {
        String id = addHouse("阳光花园", "北京路1号");
        HomeActivity home = home();
        waitForRows(home, "阳光花园/北京路1号");
        clickIn(rows(home, R.id.rv_house).get(0), R.id.tv_slip_del);
        // Cancelling the confirm leaves the house, so the same row can be edited next.
        answerConfirmDialog("确定要删除该房屋?", R.id.tv_cancel);
        clickIn(rows(home, R.id.rv_house).get(0), R.id.tv_slip_edit);
        EditHouseActivity edit = startNext(home, EditHouseActivity.class);
        assertTrue(server.houses.containsKey(id));

        // The house is gone from the server while the edit screen is open.
        post("house/houseDelete", new JSONObject().put("HOUSE_ID", id).put("TOKEN", token));
        click(edit, R.id.tv_edit_house_commit);
        // The server's refusal message is shown and the screen stays open.
        waitForToast("房屋不存在");
        assertTrue(!edit.isFinishing());

        // The login has run out: the list, the search and an added house are refused.
        server.tokens.clear();
        HomeActivity expired = home();
        waitForToast("登录已失效,请重新登录");
        ShadowToast.reset();
        EditText search = expired.findViewById(R.id.searcherView);
        search.setText("阳光");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForToast("登录已失效,请重新登录");
        AddHouseActivity add = start(AddHouseActivity.class, new Intent());
        type(add, R.id.et_house_name, "湖景公寓");
        type(add, R.id.et_house_address, "南京路2号");
        ShadowToast.reset();
        click(add, R.id.tv_add_house_commit);
        waitForToast("登录已失效,请重新登录");
        // The refused add stored nothing, and the earlier delete already removed the only house.
        assertTrue(server.houses.isEmpty());
    }
}
