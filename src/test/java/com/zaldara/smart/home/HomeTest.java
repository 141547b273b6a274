/*
 * Robolectric tests that log a phone number in and drive HomeActivity: switching between the
 * devices and Mine tabs, uploading the push device id to the server, asking for Bluetooth and
 * location permissions, a tab switch while the house list request is held, a BLE scan started
 * after a delay, and leaving on a double back press. Assertions read both the activity's views and
 * what the server recorded for the account. The private pair find and tab locates a bottom-bar tab
 * by its label: find searches the view tree depth first for a TextView with exactly that text, and
 * tab climbs its parents to the first clickable view.
 */
package com.zaldara.smart.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.zaldara.smart.AppTest;
import com.zaldara.smart.R;
import com.zaldara.smart.application.IntelligentLockApplication;
import com.zaldara.smart.ui.HomeActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {

    /**
     * Account every test logs in; the Mine tab is expected to show it as the user name.
     */
    private static final String PHONE = "13800000010";

    /** The view showing this text, climbed up to the first clickable one (the bottom bar's tab). */
    private static View tab(View root, String text) {
        // The label's TextView is not itself the clicked view, so the loop climbs parents until
        // one is clickable, and performClick is sent to that enclosing tab item.
        View v = find(root, text);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        return v;
    }

    /**
     * Pre-order depth-first search: a view is tested before its children, and children in index
     * order, so the first match in that order wins; null when nothing in the subtree matches.
     */
    private static View find(View v, String text) {
        // contentEquals compares the character content of whatever CharSequence getText returns,
        // so a styled or spanned label still matches the plain string.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void switchesDevicesAndMineTabs() throws Exception {
        // The devices tab is shown first, which is why searcherView exists right after start.
        logIn(PHONE);
        HomeActivity home = start(HomeActivity.class, new Intent());
        assertNotNull(home.findViewById(R.id.searcherView));
        View root = home.getWindow().getDecorView();

        tab(root, "我的").performClick();
        // The tab click only queues work on the main looper; idling runs it so the fragment swap
        // has happened before the views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Each tab's views leave the hierarchy when the other tab is shown, so searcherView and
        // tv_user_name are each found only while their own tab is selected.
        assertNull(home.findViewById(R.id.searcherView));
        assertEquals(PHONE, text(home, R.id.tv_user_name));

        tab(root, "设备").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(home.findViewById(R.id.searcherView));
        assertNull(home.findViewById(R.id.tv_user_name));
    }

    @Test
    public void uploadsThePushIdOnBroadcastAndOnStart() throws Exception {
        logIn(PHONE);
        // The push service registers when the app starts; its answer broadcasts "setPushId".
        assertNull(IntelligentLockApplication.Companion.getPushDevId());
        start(HomeActivity.class, new Intent());
        // The push service's own device id is the value expected to reach the server account's
        // PUSH_ID field.
        String id = PushServiceFactory.getCloudPushService().getDeviceId();
        waitFor(() -> id.equals(server.accounts.get(PHONE).get("PUSH_ID").getAsString()));

        // A later start with the id stored uploads it again.
        server.accounts.get(PHONE).addProperty("PUSH_ID", "");
        // By now the application stores the id, so the second start takes the path that uploads an
        // already stored id.
        assertEquals(id, IntelligentLockApplication.Companion.getPushDevId());
        start(HomeActivity.class, new Intent());
        waitFor(() -> id.equals(server.accounts.get(PHONE).get("PUSH_ID").getAsString()));
    }

    @Test
    public void asksForBluetoothAndLocationPermissionsOnlyWhenMissing() throws Exception {
        logIn(PHONE);
        // Order matters: assertArrayEquals checks the requested array in exactly this order.
        String[] wanted = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        HomeActivity home = controller.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        // The activity asks with request code 10, the same code the refusal below is delivered
        // with.
        assertEquals(10, asked.requestCode);
        assertArrayEquals(wanted, asked.requestedPermissions);
        // The prompt pauses the screen and its refusal resumes it: not asked again then, but on a later return.
        controller.pause();
        // Each of the four grant results is -1, PackageManager.PERMISSION_DENIED, so every
        // permission is refused.
        home.onRequestPermissionsResult(10, wanted, new int[] {-1, -1, -1, -1});
        controller.resume();
        // The resume that directly follows the refusal must not ask again, so the last request is
        // still the very same object.
        assertSame(asked, shadowOf(home).getLastRequestedPermission());
        controller.pause().resume();
        // An ordinary pause and resume afterwards asks again, which shows up as a new request
        // object.
        assertNotSame(asked, shadowOf(home).getLastRequestedPermission());

        // Once every wanted permission is granted, a freshly started activity requests nothing at
        // all.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(wanted);
        HomeActivity granted = start(HomeActivity.class, new Intent());
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void leavingTheDevicesTabBeforeTheHouseListComes() throws Exception {
        logIn(PHONE);
        addHouse(new JSONObject().put("HOUSE_NAME", "远山小屋").put("HOUSE_ADDR", "一路1号").put("USE_TYPE", "自住"));
        HomeActivity home;
        // The stand-in answers nothing while the test holds it: the Mine tab replaces the devices tab first.
        synchronized (server) {
            home = start(HomeActivity.class, new Intent());
            ((BottomNavigationBar) home.findViewById(R.id.bottomBar)).selectTab(1, true);
            home.getSupportFragmentManager().executePendingTransactions();
        }
        // When the monitor is released the held house list answer arrives; the log line under tag
        // "yyyy-s---" naming the house shows it was still handled.
        waitFor(() -> ShadowLog.getLogsForTag("yyyy-s---").stream().anyMatch(l -> l.msg.contains("远山小屋")));
        // The late answer must leave the Mine tab in place, still showing the logged-in phone.
        assertEquals(PHONE, text(home, R.id.tv_user_name));
    }

    @Test
    public void scansForBleDevicesThreeSecondsAfterStart() throws Exception {
        logIn(PHONE);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // One advertised device with RSSI -50 is queued so that any scan started gets a result to
        // report.
        scanner.addScanResult(new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:10"), null, -50, 0));
        // The delay is measured from just before the activity is created, since the scan is
        // scheduled during start.
        long created = SystemClock.uptimeMillis();
        start(HomeActivity.class, new Intent());
        // Idles to 2900 ms after creation: if start itself took 400 ms of the clock, this idles
        // 2500 ms more, staying 100 ms short of the three-second mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 2900 - SystemClock.uptimeMillis()));
        assertTrue(scanner.getActiveScans().isEmpty());
        // Another 200 ms carries the clock to 3100 ms, past three seconds, when exactly one scan
        // must be active and the device must be logged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, scanner.getActiveScans().size());
        assertTrue(ShadowLog.getLogsForTag("yyy").stream()
                .anyMatch(l -> l.msg.equals("onScanning---AA:BB:CC:DD:EE:10")));
    }

    @Test
    public void leavesOnTheSecondBackPress() throws Exception {
        logIn(PHONE);
        HomeActivity home = start(HomeActivity.class, new Intent());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Only an ACTION_DOWN back key is sent; the first press shows a toast and leaves the
        // activity running.
        home.dispatchKeyEvent(back);
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // The second press, sent straight after the first, finishes the activity.
        home.dispatchKeyEvent(back);
        assertTrue(home.isFinishing());
    }
}
