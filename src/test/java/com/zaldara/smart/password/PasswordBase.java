package com.zaldara.smart.password;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zaldara.smart.AppTest;
import com.zaldara.smart.R;
import com.zaldara.smart.mvp.device.model.dto.DeviceDataDto;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/** What the password screens' tests share: the phone they log in with, a common password, Retrofit calls, the date and time pickers, password digits. */
abstract class PasswordBase extends AppTest {
    /**
     * The account every password test logs in with.
     */
    static final String PHONE = "13800000012";

    /** A Retrofit call as the app's ApiService makes it (form fields, the token in the accesstoken header). */
    JSONObject retrofit(String path, Object... fields) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        // The fields come as name, value pairs; an odd count throws on the last name. Each value
        // is sent as String.valueOf, so 1 becomes "1".
        for (int i = 0; i < fields.length; i += 2) {
            form.add((String) fields[i], String.valueOf(fields[i + 1]));
        }
        Request request = new Request.Builder().url(server.url() + "/" + path).header("accesstoken", token)
                .post(form.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** One common password of the lock in slot 11, 0x0b (保洁, 135790), added as the add screen does. */
    void addCommonPassword() throws Exception {
        post("blelocker/lockerLocPwdsAdd", new JSONObject().put("LOCKER_INDEX", 11).put("LOCKER_SN", LOCK_SN)
                .put("CONTENT", "135790").put("NAME", "保洁").put("STATUS", "正常").put("STA_TIME", 0).put("END_TIME", 0)
                .put("TOKEN", token));
    }

    /** The stand-in's lock (LOCK_SN) as the app gets it, with this SN and MAC instead (an SN the stand-in need not know). */
    DeviceDataDto.DeviceData lockLike(String sn, String mac) {
        // The server's stored device is deep-copied so that changing the SN and MAC leaves it
        // untouched.
        JsonObject device = server.devices.get(LOCK_SN).deepCopy();
        device.addProperty("DEV_SN", sn);
        device.addProperty("LOC_MAC", mac);
        return new Gson().fromJson(device, DeviceDataDto.DeviceData.class);
    }

    /** Makes the password of an add screen (common or manager) a 时段密码 from 2030-01-01 to 2030-02-01. */
    static void chooseTimedPassword(Activity add) {
        // The type must be chosen first; the time rows are used only for a 时段密码.
        click(add, R.id.rl_add_manager_psd_statuslx);
        pickFromBottomSheet("时段密码");
        click(add, R.id.rl_add_manager_psd_star_time);
        pickDate(2030, 0, 1);
        click(add, R.id.rl_add_manager_psd_end_time);
        // Month 1 is February, so the range runs from 2030-01-01 to 2030-02-01.
        pickDate(2030, 1, 1);
    }

    /** Sets the date picker that is showing (month from 0) and presses OK. */
    static void pickDate(int year, int month, int day) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog delivers the button's listener through the main looper, so the looper is
        // idled before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the time picker that is showing (hour 0-23) and presses OK.
     */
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
            // This gives one byte only for a decimal digit: "135790" becomes "010305070900".
            sb.append('0').append(c);
        }
        return sb.toString();
    }
}
