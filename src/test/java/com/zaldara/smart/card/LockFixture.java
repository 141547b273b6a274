package com.zaldara.smart.card;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.zaldara.smart.AppTest;
import com.zaldara.smart.FakeLock;
import com.zaldara.smart.R;
import com.zaldara.smart.mvp.device.activity.IntelligentLockActivity;
import com.zaldara.smart.mvp.device.model.dto.DeviceDataDto;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/** What the lock tests share: an account with a house and a lock in the stand-in, the lock played over BLE, and screen helpers. */
public abstract class LockFixture extends AppTest {
    public static final String SN = "112233445566";
    public static final String MAC = "AA:BB:CC:DD:EE:01";
    protected String token;
    protected FakeLock lock;
    protected DeviceDataDto.DeviceData device;

    /** An account with a house and a lock in it, as the app adds them; the lock's screen opened with the stand-in's record of it. */
    protected IntelligentLockActivity lockScreen() throws Exception {
        return start(IntelligentLockActivity.class, new Intent().putExtra("device_obj", device != null ? device : seedLock()));
    }

    protected DeviceDataDto.DeviceData seedLock() throws Exception {
        token = logIn("13800000001");
        lock = new FakeLock(MAC, SN);
        post("house/houseAdd", new JSONObject().put("TOKEN", token).put("HOUSE_NAME", "家").put("HOUSE_ADDR", "一路1号")
                .put("USE_TYPE", "自住"));
        post("blelocker/blelockerAdd", new JSONObject().put("TOKEN", token).put("HOUSE_ID", houseId()).put("DEV_SN", SN)
                .put("LOC_MAC", MAC).put("DEV_NAME", "前门"));
        return readDevice();
    }

    private String houseId() {
        return server.houses.keySet().iterator().next();
    }

    /** The lock as the house's device list gives it. */
    protected DeviceDataDto.DeviceData readDevice() throws Exception {
        JSONObject list = post("house/houseDevList", new JSONObject().put("TOKEN", token).put("HOUSE_ID", houseId()));
        device = new Gson().fromJson(list.getJSONArray("data").getJSONObject(0).toString(), DeviceDataDto.DeviceData.class);
        return device;
    }

    /** Clicks a view and starts the screen it asked for, with the intent it built. */
    public static <T extends Activity> T open(Activity from, int id, Class<T> expected) {
        click(from, id);
        return follow(from, expected);
    }

    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return start(expected, next);
    }

    public static int items(Activity activity, int listId) {
        return ((RecyclerView) activity.findViewById(listId)).getAdapter().getItemCount();
    }

    public static View row(Activity activity, int listId, int i) {
        RecyclerView list = activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(i);
    }

    /** The list's own row inside the side-slip row (the part its click listener is on). */
    public static View content(View slipRow) {
        return ((ViewGroup) ((ViewGroup) slipRow).getChildAt(0)).getChildAt(0);
    }

    public static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Clicks the OK of the latest confirm dialog after checking its question. */
    public static void confirm(String question) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(question, ((TextView) dialog.findViewById(R.id.tv_desc)).getText().toString());
        dialog.findViewById(R.id.tv_ok).performClick();
    }

    /** Picks an item of the latest bottom sheet. */
    public static void choose(int position) {
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.lv_bottom);
        items.performItemClick(items.getChildAt(position), position, position);
    }

    public static String data(String frame) {
        return frame.substring(30, frame.length() - 2);
    }
}
