package com.zaldara.smart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zaldara.smart.utils.SharedPreferencesUtils;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Base of the tests: the app as Android starts it under Robolectric, with its server setting pointed
 * at a fresh stand-in server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StandInServer server;

    @Before
    public void startServer() {
        server = StandInServer.start();
        System.setProperty("smart.server", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("smart.server");
    }

    /** Runs the main looper, letting its clock go on, until the condition holds; fails after 15 s. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Posts one afinal action to the stand-in as the app does: a form field "param" holding JSON. */
    protected JSONObject post(String action, JSONObject param) throws Exception {
        Request request = new Request.Builder().url(server.url() + "/gYXSTON_SMART/" + action + ".do?")
                .post(new FormBody.Builder().add("param", param.toString()).build()).build();
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Registers an account on the stand-in and stores it as a login does, so that the app starts logged in. */
    protected String logIn(String phone) throws Exception {
        post("appuser/GetVeriCode", new JSONObject().put("USER_NAME", phone));
        post("appuser/Register", new JSONObject().put("USER_NAME", phone).put("USER_PWD", "123456")
                .put("VERI_CODE", server.codeFor(phone)));
        JSONObject login = post("appuser/Login", new JSONObject().put("USER_NAME", phone).put("USER_PWD", "123456")
                .put("TYPE", "ANDROID"));
        SharedPreferencesUtils.INSTANCE.putString("USER_NAME", phone);
        SharedPreferencesUtils.INSTANCE.putString("USER_PASSWORD", "123456");
        SharedPreferencesUtils.INSTANCE.putString(phone, login.getString("TOKEN"));
        SharedPreferencesUtils.INSTANCE.putString("USER_ID", login.getString("USER_ID"));
        return login.getString("TOKEN");
    }
}
