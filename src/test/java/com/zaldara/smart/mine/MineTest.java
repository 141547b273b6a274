/*
 * Tests the Mine tab of the home screen, and the pro-only pass-through path into the factory menu,
 * against the fake server. mine() builds the home activity, switches the bottom bar to tab 1 and
 * idles the main looper so the tab's views exist before any click. The update test plays the
 * download manager by hand: it fetches the requested file itself, writes it to the request's
 * destination, marks it done and broadcasts completion. It then checks the install intent. Login
 * state is read from SharedPreferencesUtils, with the token kept under the phone number and the
 * pro flag under ISPRO.
 */
package com.zaldara.smart.mine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.zaldara.smart.AppTest;
import com.zaldara.smart.R;
import com.zaldara.smart.account.AccountTest;
import com.zaldara.smart.mvp.device.activity.AboutUsActivity;
import com.zaldara.smart.mvp.device.activity.BluetoothPassThroughActivity;
import com.zaldara.smart.mvp.device.activity.FactorySetActivity;
import com.zaldara.smart.mvp.device.activity.FuwuActivity;
import com.zaldara.smart.mvp.device.activity.ServerConfigActivity;
import com.zaldara.smart.mvp.device.activity.SysDevInfoActivity;
import com.zaldara.smart.mvp.device.activity.WebActivity;
import com.zaldara.smart.mvp.login.activity.ForgetPasswordActivity;
import com.zaldara.smart.mvp.login.activity.LoginActivity;
import com.zaldara.smart.ui.HomeActivity;
import com.zaldara.smart.utils.SharedPreferencesUtils;

import java.io.File;
import java.nio.file.Files;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The Mine tab (J72-J77) and the factory menu (J79). */
public class MineTest extends AppTest {
    /**
     * The account logIn uses, whose token, password and pro flag the tests below check.
     */
    private static final String PHONE = "13800000003";

    private static HomeActivity mine(ActivityController<HomeActivity> home) {
        // setup drives the activity through create, start and resume before the tab switch.
        home.setup();
        ((BottomNavigationBar) home.get().findViewById(R.id.bottomBar)).selectTab(1, true);
        // Idling runs the work queued by the tab switch, so Mine's views exist.
        shadowOf(Looper.getMainLooper()).idle();
        return home.get();
    }

    private static HomeActivity mine() {
        return mine(Robolectric.buildActivity(HomeActivity.class, new Intent()));
    }

    @Test
    public void downloadsAndInstallsANewerVersion() throws Exception {
        logIn(PHONE);
        byte[] apk = {1, 2, 3};
        // The server offers version 2 with the notes 修复问题 and a three-byte body as the file to
        // fetch.
        server.setLatestAppVersion("2", "修复问题", apk);
        HomeActivity home = mine();
        // The installed version reads 1, lower than the server's 2.
        assertEquals("1", text(home, R.id.tv_current_version));
        click(home, R.id.rl_bbgx);
        Dialog dialog = confirmDialog("获取到最新版本2\n修复问题");
        // The dialog's OK button is labelled 后台更新; pressing it closes the dialog.
        assertEquals("后台更新", ((TextView) dialog.findViewById(R.id.tv_ok)).getText().toString());
        dialog.findViewById(R.id.tv_ok).performClick();
        assertFalse(dialog.isShowing());
        // A second tap while the download is under way only shows a toast.
        click(home, R.id.rl_bbgx);
        assertEquals("版本更新中", ShadowToast.getTextOfLatestToast());

        // The host downloads the file to the request's destination and reports it.
        DownloadManager downloads = home.getSystemService(DownloadManager.class);
        Cursor cursor = downloads.query(new DownloadManager.Query());
        assertTrue(cursor.moveToFirst());
        // The app's download request is the row the query returns first.
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        // The fake server serves the file under /files/homestay2.apk.
        assertEquals(server.url() + "/files/homestay2.apk", shadowOf(request).getUri().toString());
        File file = new File(shadowOf(request).getDestination().getPath());
        // Fetches the real bytes, so the installed file can be compared with what the server gave.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(shadowOf(request).getUri().toString()).build()).execute()) {
            Files.write(file.toPath(), response.body().bytes());
        }
        // The status is set to successful before the broadcast that tells the app the download is
        // done.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        home.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();

        // The app then starts a view intent with the APK type, using the app's FileProvider
        // authority and naming the downloaded file.
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.zaldara.smart.fileprovider", install.getData().getAuthority());
        assertEquals(file.getName(), install.getData().getLastPathSegment());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void updateCheckAnswers() throws Exception {
        logIn(PHONE);
        HomeActivity home = mine();
        click(home, R.id.rl_bbgx);
        // The server has no version yet.
        waitForToast("暂无版本信息");
        server.setLatestAppVersion("1", "", new byte[0]);
        click(home, R.id.rl_bbgx);
        // Version 1 equals the installed version.
        waitForToast("当前为最新版本");
        server.setLatestAppVersion("2", "", new byte[0]);
        click(home, R.id.rl_bbgx);
        Dialog dialog = confirmDialog();
        // Cancelling the dialog for version 2 shows a toast and leaves the dialog open.
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertEquals("请升级后使用", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        server.setLatestAppVersion("1.1", "", new byte[0]);
        click(home, R.id.rl_bbgx);
        Dialog minor = confirmDialog();
        // For version 1.1, cancel closes the dialog.
        minor.findViewById(R.id.tv_cancel).performClick();
        assertFalse(minor.isShowing());
    }

    @Test
    public void leavingTheTabBeforeTheVersionAnswerComes() throws Exception {
        logIn(PHONE);
        HomeActivity home = mine();
        // The check is started, then tab 0 is shown at once, before the answer can arrive.
        home.findViewById(R.id.rl_bbgx).performClick();
        ((BottomNavigationBar) home.findViewById(R.id.bottomBar)).selectTab(0, true);
        home.getSupportFragmentManager().executePendingTransactions();
        // The late answer is found in the log under the tag yyyy-s---; afterwards tab 0's
        // searcherView is still found on the home screen.
        waitFor(() -> ShadowLog.getLogsForTag("yyyy-s---").stream().anyMatch(l -> l.msg.contains("暂无版本信息")));
        assertNotNull(home.findViewById(R.id.searcherView));
    }

    @Test
    public void personalInfoIsInDevelopment() throws Exception {
        logIn(PHONE);
        HomeActivity home = mine();
        clickShowsToast(home, R.id.rl_grxx, "开发中...");
    }

    @Test
    public void changesThePassword() throws Exception {
        logIn(PHONE);
        HomeActivity home = mine();
        // Password change reuses the forgotten-password screen, titled for the change and with the
        // phone prefilled.
        ForgetPasswordActivity change = clickToOpen(home, R.id.rl_xgps, ForgetPasswordActivity.class);
        assertEquals("修改密码", text(change, R.id.tv_title));
        assertEquals("修改密码", text(change, R.id.tv_register_next));
        assertEquals(PHONE, text(change, R.id.et_register_phone));
        // The shared account helper fills in the form; the server then holds the new password.
        AccountTest.newPassword(server, change, "654321");
        assertEquals("654321", server.accounts.get(PHONE).get("USER_PWD").getAsString());
    }

    @Test
    public void logsOutAfterConfirming() throws Exception {
        logIn(PHONE);
        HomeActivity home = mine();
        click(home, R.id.tv_login_out);
        answerConfirmDialog("确定要退出吗？", R.id.tv_ok);
        // Confirming clears the token stored under the phone number.
        assertEquals("", SharedPreferencesUtils.INSTANCE.getString(PHONE));
        Intent login = nextStarted(home, LoginActivity.class);
        // The login intent carries CLEAR_TOP, and the home screen finishes.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(home.isFinishing());
        // The login screen stays open and is filled with the phone number of the account that
        // logged out.
        LoginActivity screen = start(LoginActivity.class, login);
        assertFalse(screen.isFinishing());
        assertEquals(PHONE, text(screen, R.id.et_phone));
    }

    @Test
    public void aboutUsLinksTheAgreementAndThePolicy() throws Exception {
        logIn(PHONE);
        HomeActivity home = mine();
        AboutUsActivity about = clickToOpen(home, R.id.rl_about_us, AboutUsActivity.class);
        click(about, R.id.tv_xy);
        AccountTest.opens(about, FuwuActivity.class, "服务协议", "file:///android_asset/about_fw.html");
        click(about, R.id.tv_ys);
        AccountTest.opens(about, WebActivity.class, "隐私政策", "file:///android_asset/about_yx.html");
        click(about, R.id.iv_about_us_back);
        assertTrue(about.isFinishing());
    }

    @Test
    public void passThroughListsNearbyDevicesForPros() throws Exception {
        logIn(PHONE);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, new Intent());
        HomeActivity home = mine(controller);
        // A non-pro account does not see the pass-through row.
        assertEquals(View.GONE, home.findViewById(R.id.rl_lytc).getVisibility());
        server.setPro(PHONE, true);
        // Logs in again to get the new ISPRO flag, then stores it where the tab reads it.
        JSONObject again = post("appuser/Login", new JSONObject().put("USER_NAME", PHONE).put("USER_PWD", "123456").put("TYPE", "ANDROID"));
        SharedPreferencesUtils.INSTANCE.putInt("ISPRO", again.getJSONArray("data").getJSONObject(0).getInt("ISPRO"));
        // After a pause and resume, the row is shown.
        controller.pause().resume();
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_lytc).getVisibility());
        click(home, R.id.rl_lytc);
        Intent passThrough = nextStarted(home, BluetoothPassThroughActivity.class);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(adapter.isEnabled());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(home.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Two fake devices, each named after the last byte of its MAC: mac.substring(15) of
        // AA:BB:CC:DD:EE:11 gives 11.
        for (String mac : new String[] {"AA:BB:CC:DD:EE:11", "AA:BB:CC:DD:EE:12"}) {
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            shadowOf(device).setName("Lock " + mac.substring(15));
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
        }
        BluetoothPassThroughActivity scan = start(BluetoothPassThroughActivity.class, passThrough);
        ListView list = scan.findViewById(R.id.list_device);
        assertEquals(2, list.getAdapter().getCount());
        int tapped = -1;
        // Row order is not fixed, so each row's name is checked against its own MAC, and the row
        // ending in 12 is the one kept for the tap.
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            String mac = text(row, R.id.tv_ble_device_mac);
            assertEquals("Lock " + mac.substring(15), text(row, R.id.tv_ble_device_name));
            tapped = mac.endsWith("12") ? i : tapped;
        }
        shadowOf(list).performItemClick(tapped);
        // Tapping a device opens the factory menu with that device's MAC.
        assertEquals("AA:BB:CC:DD:EE:12", nextStarted(scan, FactorySetActivity.class).getStringExtra("ble_mac"));
    }

    @Test
    public void factoryMenuOpensTheServerAndSerialTools() {
        // The menu is started directly with a MAC, and each row passes it on in ble_mac.
        FactorySetActivity menu = start(FactorySetActivity.class, new Intent().putExtra("ble_mac", "AA:BB:CC:DD:EE:12"));
        // rl_device_type_lock opens the server address tool.
        click(menu, R.id.rl_device_type_lock);
        assertEquals("AA:BB:CC:DD:EE:12", nextStarted(menu, ServerConfigActivity.class).getStringExtra("ble_mac"));
        // rl_device_type_gate_way opens the serial tool.
        click(menu, R.id.rl_device_type_gate_way);
        assertEquals("AA:BB:CC:DD:EE:12", nextStarted(menu, SysDevInfoActivity.class).getStringExtra("ble_mac"));
    }
}
