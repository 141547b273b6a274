package com.zaldara.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.zaldara.smart.mvp.device.model.dto.DeviceDataDto;
import com.zaldara.smart.utils.SharedPreferencesUtils;
import com.zaldara.smart.view.recyclerview.SideSlipAdapter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Base of the tests: the app as Android starts it under Robolectric, with its server setting pointed
 * at a fresh stand-in server on 127.0.0.1, and the steps the tests share: on screens, lists, dialogs
 * and bottom sheets, and seeding the stand-in as the app would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String LOCK_SN = "112233445566";
    public static final String LOCK_MAC = "AA:BB:CC:DD:EE:01";
    public static final String GATEWAY_SN = "001122334455";
    public static final String GATEWAY_MAC = "AA:BB:CC:DD:EE:02";
    protected StandInServer server;
    /** The token of the last logIn. */
    protected String token;

    @Before
    public void startServer() {
        // Each test gets a fresh server, so accounts, houses and devices never carry over between
        // tests.
        server = StandInServer.start();
        // This is set before any test step, so every screen the test starts sees this server.
        System.setProperty("smart.server", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        // The property is cleared so a later test never reaches a stopped server.
        System.clearProperty("smart.server");
    }

    /** Runs the main looper, letting its clock go on, until the condition holds; fails after 15 s. */
    protected static void waitFor(BooleanSupplier condition) {
        // This limit is wall-clock time; the main looper's clock moves separately.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advancing the looper clock by 20 ms lets delayed posts and timers run. The sleep
            // gives background threads, such as network calls, time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // This runs what the last background result posted, before the caller reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitForToast(String text) {
        // String.valueOf turns a missing toast into "null", so an absent toast does not throw.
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
        // Fails if the view has no click listener.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of a view inside a row, a dialog or any other view. */
    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Clicks a view inside a row, a dialog or any other view. */
    protected static void clickIn(View parent, int id) {
        assertTrue(parent.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view, or the nearest of its parents that has a click listener (where a row listens for taps). */
    protected static void clickNearestListener(View view) {
        // A listener must exist on the way up; the root's parent is not a View.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks and checks the toast it shows at once (a check of a form). */
    protected static void clickShowsToast(Activity activity, int id, String toast) {
        // The reset stops a toast from an earlier step passing the check. There is no wait,
        // because the toast must come from the click itself.
        ShadowToast.reset();
        click(activity, id);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** The intent of the next screen the activity started, checked to be this screen. */
    protected static Intent nextStarted(Activity from, Class<? extends Activity> screen) {
        // peek leaves the intent queued and get then takes it, so the next call sees the following
        // start.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the next screen the activity started, with the intent it built, after checking it is this screen. */
    protected static <T extends Activity> T startNext(Activity from, Class<T> screen) {
        return start(screen, nextStarted(from, screen));
    }

    /** Clicks a view and starts the screen it asked for. */
    protected static <T extends Activity> T clickToOpen(Activity from, int id, Class<T> screen) {
        click(from, id);
        return startNext(from, screen);
    }

    /** The latest dialog once it is the app's confirm dialog (dialog_confim_layout), not a loading one. */
    protected static Dialog confirmDialog() {
        // A loading dialog can be the latest one for a while; only the confirm layout has tv_desc.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_desc) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The confirm dialog, after checking its question. */
    protected static Dialog confirmDialog(String question) {
        Dialog dialog = confirmDialog();
        assertEquals(question, text(dialog.getWindow().getDecorView(), R.id.tv_desc));
        return dialog;
    }

    /** Checks the confirm dialog's question and presses one of its buttons (R.id.tv_ok or R.id.tv_cancel). */
    protected static void answerConfirmDialog(String question, int button) {
        clickIn(confirmDialog(question).getWindow().getDecorView(), button);
    }

    /** Picks the item at this position of the bottom sheet that is showing (bottom_layout's lv_bottom). */
    protected static void pickFromBottomSheet(int position) {
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.lv_bottom);
        // No row view is passed, and the id is the position.
        items.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the item with this text of the bottom sheet that is showing. */
    protected static void pickFromBottomSheet(String item) {
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.lv_bottom);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The adapter's items must be strings equal to the text. A text with no match fails
            // the test.
            if (item.equals(items.getAdapter().getItem(i))) {
                pickFromBottomSheet(i);
                return;
            }
        }
        fail("no " + item);
    }

    /** Lays the list out at a phone's size, so that the rows its adapter holds become its child views. */
    protected static RecyclerView layOut(RecyclerView list) {
        // RecyclerView makes child views only for rows that fit, so rows beyond one 1920-pixel
        // screen are not children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The list once its adapter holds this many items, laid out. */
    protected static RecyclerView waitForList(Activity activity, int listId, int count) {
        RecyclerView list = activity.findViewById(listId);
        waitFor(() -> list.getAdapter().getItemCount() == count);
        return layOut(list);
    }

    /** Row i of the list, laid out. */
    protected static View row(Activity activity, int listId, int i) {
        // i is a child index. It equals the adapter position only while the first row is at the
        // top.
        return layOut(activity.findViewById(listId)).getChildAt(i);
    }

    /** The rows the list shows. */
    protected static List<View> rows(Activity activity, int listId) {
        // The list is not laid out here. Call layOut or waitForList first, or the list may have no
        // children.
        RecyclerView list = activity.findViewById(listId);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** A tap on the row itself, not on the side-slip menu around it (SideSlipAdapter). */
    protected static void clickRow(RecyclerView list, int position) {
        ((SideSlipAdapter.SlipViewHolder) list.findViewHolderForAdapterPosition(position)).getInner().itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A finger pulling the list down from its top and letting go. The spinner then slides into place;
     * Robolectric runs that animation but does not tell the view it ended (View.onAnimationEnd, which a
     * drawn frame calls), and that is where the spinner starts the refresh, so the pull calls it.
     */
    protected static void pullToRefresh(SwipeRefreshLayout pull) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Down at y 10, then ten moves of 40 pixels, 10 ms apart, to y 410, then up at 120 ms: a
        // 400-pixel pull.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int i = 1; i <= 10; i++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, 10 + 40 * i, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, 410, 0));
        // One second of looper time lets the spinner's slide animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Method ended = View.class.getDeclaredMethod("onAnimationEnd");
        ended.setAccessible(true);
        for (int i = 0; i < pull.getChildCount(); i++) {
            // Matched by simple name; every child with that name gets the end call.
            if (pull.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                ended.invoke(pull.getChildAt(i));
            }
        }
    }

    /** Waits until the screen's house list has come; the screen keeps it in its field rooms and shows it nowhere. */
    protected static void waitForRooms(Activity screen) {
        waitFor(() -> {
            try {
                // Relies on the screen's field being named rooms. A rename fails here with an
                // AssertionError.
                Field rooms = screen.getClass().getDeclaredField("rooms");
                rooms.setAccessible(true);
                return rooms.get(screen) != null && !((List<?>) rooms.get(screen)).isEmpty();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** The DATA of a lock frame (FakeLock's layout): from byte 15 to the closing 0d. */
    protected static String frameData(String frame) {
        // The 15 header bytes are 30 hex characters, and the closing 0d is 2. A frame whose data
        // is 01 leaves "01".
        return frame.substring(30, frame.length() - 2);
    }

    /** Posts one afinal action to the stand-in as the app does: a form field "param" holding JSON. */
    protected JSONObject post(String action, JSONObject param) throws Exception {
        // The form field param carries the whole JSON object as one string.
        Request request = new Request.Builder().url(server.url() + "/gYXSTON_SMART/" + action + ".do?")
                .post(new FormBody.Builder().add("param", param.toString()).build()).build();
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            // JSON errors propagate; only IO failures become assertion errors.
            return new JSONObject(response.body().string());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Registers an account on the stand-in as the register screen does: a code, then the code with the password. */
    protected void register(String phone, String password) throws Exception {
        post("appuser/GetVeriCode", new JSONObject().put("USER_NAME", phone));
        post("appuser/Register", new JSONObject().put("USER_NAME", phone).put("USER_PWD", password)
                .put("VERI_CODE", server.codeFor(phone)));
    }

    /** Registers an account on the stand-in and stores it as a login does, so that the app starts logged in. */
    protected String logIn(String phone) throws Exception {
        register(phone, "123456");
        JSONObject login = post("appuser/Login", new JSONObject().put("USER_NAME", phone).put("USER_PWD", "123456")
                .put("TYPE", "ANDROID"));
        SharedPreferencesUtils.INSTANCE.putString("USER_NAME", phone);
        // The token is stored under the phone itself, and requests find it through USER_NAME.
        SharedPreferencesUtils.INSTANCE.putString(phone, login.getString("TOKEN"));
        SharedPreferencesUtils.INSTANCE.putString("USER_ID", login.getString("USER_ID"));
        token = login.getString("TOKEN");
        return token;
    }

    /** Adds a house with these fields as AddHouseActivity does, with the login's token; returns its HOUSE_ID. */
    protected String addHouse(JSONObject house) throws Exception {
        post("house/houseAdd", house.put("TOKEN", token));
        // This takes the last key, so the new house must come last in the map's order.
        List<String> ids = new ArrayList<>(server.houses.keySet());
        return ids.get(ids.size() - 1);
    }

    /** What the factory tool uploads for a device it has made: its MAC and its hardware and software versions. */
    protected void uploadFactoryInfo(String sn, String mac, String hardwareVersion, String softwareVersion) throws Exception {
        post("device/hwUploadBaseInfo", new JSONObject().put("TOKEN", token).put("DEV_SN", sn).put("LOC_MAC", mac)
                .put("HW_V", hardwareVersion).put("SF_V", softwareVersion));
    }

    /** Adds a device to a house as the add screens do: a lock with blelocker/blelockerAdd, a gateway with blehost/blehostAdd. */
    protected void addDevice(String action, String houseId, String sn, String mac, String name, String area) throws Exception {
        post(action, new JSONObject().put("TOKEN", token).put("HOUSE_ID", houseId).put("DEV_SN", sn).put("LOC_MAC", mac)
                .put("DEV_NAME", name).put("AREA_NAME", area));
    }

    /** The device as the stand-in holds it, which is also how the house's device list gives it. */
    protected DeviceDataDto.DeviceData storedDevice(String sn) {
        return new Gson().fromJson(server.devices.get(sn), DeviceDataDto.DeviceData.class);
    }

    /** Logs in with this phone and adds a house with a lock in it (LOCK_SN, LOCK_MAC) as the app does; returns the lock. */
    protected DeviceDataDto.DeviceData logInWithALock(String phone) throws Exception {
        logIn(phone);
        String houseId = addHouse(new JSONObject().put("HOUSE_NAME", "家").put("HOUSE_ADDR", "一路1号").put("USE_TYPE", "自住"));
        // The area name is empty.
        addDevice("blelocker/blelockerAdd", houseId, LOCK_SN, LOCK_MAC, "前门", "");
        return storedDevice(LOCK_SN);
    }
}
