package com.zaldara.smart.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.zaldara.smart.AppTest;
import com.zaldara.smart.R;
import com.zaldara.smart.mvp.device.model.dto.DeviceDataDto;
import com.zaldara.smart.view.recyclerview.SideSlipAdapter;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/** What the password screens' tests share: a lock the stand-in holds, and the app's lists, sheets and dialogs. */
abstract class PasswordBase extends AppTest {
    static final String MAC = "AA:BB:CC:DD:EE:12";
    static final String SN = "112233445512";
    String token;

    /** Logs in, adds a house and a lock to it as the app does, and returns the lock as the house's device list gives it. */
    DeviceDataDto.DeviceData addLock() throws Exception {
        token = logIn("13800000012");
        post("house/houseAdd", new JSONObject().put("HOUSE_NAME", "一号楼").put("HOUSE_ADDR", "中山路1号")
                .put("USE_TYPE", "自住").put("TOKEN", token));
        String houseId = server.houses.keySet().iterator().next();
        post("blelocker/blelockerAdd", new JSONObject().put("HOUSE_ID", houseId).put("DEV_SN", SN).put("LOC_MAC", MAC)
                .put("DEV_NAME", "前门").put("TOKEN", token));
        JSONObject devices = post("house/houseDevList", new JSONObject().put("HOUSE_ID", houseId).put("TOKEN", token));
        return new Gson().fromJson(devices.getJSONArray("data").getJSONObject(0).toString(), DeviceDataDto.DeviceData.class);
    }

    /** A Retrofit call as the app's ApiService makes it (form fields, the token in the accesstoken header). */
    JSONObject retrofit(String path, Object... fields) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < fields.length; i += 2) {
            form.add((String) fields[i], String.valueOf(fields[i + 1]));
        }
        Request request = new Request.Builder().url(server.url() + "/" + path).header("accesstoken", token)
                .post(form.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** The list once it holds this many rows, laid out. */
    static RecyclerView rows(Activity activity, int id, int count) {
        RecyclerView rv = activity.findViewById(id);
        waitFor(() -> rv.getAdapter().getItemCount() == count);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    static String rowText(RecyclerView rv, int row, int id) {
        return ((TextView) rv.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** A tap on the row itself (not on its side-slip menu). */
    static void clickRow(RecyclerView rv, int row) {
        ((SideSlipAdapter.SlipViewHolder) rv.findViewHolderForAdapterPosition(row)).getInner().itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void slipDelete(RecyclerView rv, int row) {
        rv.getChildAt(row).findViewById(R.id.tv_slip_del).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the bottom sheet that is showing. */
    static void pick(String item) {
        ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.lv_bottom);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (item.equals(lv.getAdapter().getItem(i))) {
                lv.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no " + item);
    }

    /** Answers the app's confirm dialog (dialog_confim_layout) with OK. */
    static void confirm(String question) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(question, ((TextView) dialog.findViewById(R.id.tv_desc)).getText().toString());
        dialog.findViewById(R.id.tv_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the date picker that is showing (month from 0) and presses OK. */
    static void pickDate(int year, int month, int day) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pickTime(int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A password's digits as the lock frames carry them: one byte each. */
    static String digits(String password) {
        StringBuilder sb = new StringBuilder();
        for (char c : password.toCharArray()) {
            sb.append('0').append(c);
        }
        return sb.toString();
    }
}
