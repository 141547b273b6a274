/*
 * Drives screens that no other screen in the app opens, by starting each one directly with the
 * intent extras its code reads. Results are checked in three ways: against the fake server's
 * recorded accounts, files and houses; through a FakeLock that accepts the connection and answers
 * frames; or through Robolectric shadows of started intents, dialogs and drawables. Tests that
 * reach the server log in first. Background work is awaited with waitFor or waitForToast before
 * anything is asserted, because uploads, list loads and lock replies finish after the triggering
 * call returns.
 */
package com.zaldara.smart.orphan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.BleManager;
import com.zaldara.smart.AppTest;
import com.zaldara.smart.FakeLock;
import com.zaldara.smart.R;
import com.zaldara.smart.application.IntelligentLockApplication;
import com.zaldara.smart.mvp.device.activity.BluetoothPassThroughDetailsActivity;
import com.zaldara.smart.mvp.device.activity.DeviceManagerActivity;
import com.zaldara.smart.mvp.device.activity.EditElectricMeterActivity;
import com.zaldara.smart.mvp.device.activity.ElectricMeterActivity;
import com.zaldara.smart.mvp.device.activity.PersonalInfoActivity;
import com.zaldara.smart.ui.HomeActivity;
import com.zaldara.smart.ui.HouseListFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** J73, J78, J82, J83: screens in the sources that no screen starts, started as their host would. */
public class OrphanScreensTest extends AppTest {

    @Test
    public void personalInfoUploadsAPickedAndCroppedAvatar() throws Exception {
        // Logging in with this phone number is what makes the screen show it, and it also ties the
        // later upload to this account's USER_ID and HEAD_IMG.
        logIn("13800000073");
        PersonalInfoActivity a = start(PersonalInfoActivity.class, new Intent());
        assertEquals("13800000073", text(a, R.id.tv_personal_info_phone));
        click(a, R.id.iv_personal_info_head);
        // Choosing the album entry makes the screen start a pick for result, which the shadow
        // records instead of launching anything.
        pickFromBottomSheet("手机相册");
        ShadowActivity shadow = shadowOf(a);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked image comes back as the data Uri of an OK result, the same way a gallery
        // would answer.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        // The crop request is posted from the result handler, so the main looper must be idled
        // before the next started intent can be read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop must work on exactly the Uri that was picked.
        assertEquals(picked, crop.getData());
        // The crop writes its 200x200 result where the screen asked (EXTRA_OUTPUT), then answers.
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output path comes from the EXTRA_OUTPUT Uri. Its folder may not exist in the test
        // file system, so it is created, and the assert accepts either a new or an existing
        // folder.
        File file = new File(output.getPath());
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 200x200 JPEG at quality 90. Its bytes are kept so the server copy can be compared byte
        // for byte.
        Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg.toByteArray());
        }
        // The OK answer carries no data, so the picture can only come from the file the screen
        // named as its output.
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());

        // The server file name is built from the account's USER_ID; a USER_ID of 5, for example,
        // gives head_5.jpg.
        String name = "head_" + server.accounts.get("13800000073").get("USER_ID").getAsString() + ".jpg";
        waitFor(() -> server.files.containsKey(name));
        assertArrayEquals(jpeg.toByteArray(), server.files.get(name));
        // The account's HEAD_IMG must end up pointing at the server URL of that uploaded file.
        assertEquals(server.url() + "/files/" + name, server.accounts.get("13800000073").get("HEAD_IMG").getAsString());

        // A crop that answers without its output (as when its folder is missing): no picture, and the upload fails.
        assertTrue(file.delete());
        // The same crop intent is answered again, now with its file gone.
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
        waitForToast("操作失败,请稍后再试");
    }

    @Test
    public void passThroughDetailsConnectsToTheLockAndMarksWhatItSends() {
        // The fake lock exists before the screen starts, because the screen connects to ble_mac as
        // it opens, as the loading dialog below shows.
        FakeLock lock = new FakeLock(LOCK_MAC, LOCK_SN);
        BluetoothPassThroughDetailsActivity a = start(BluetoothPassThroughDetailsActivity.class,
                new Intent().putExtra("ble_mac", LOCK_MAC));
        assertFalse(a.isFinishing());
        // Each pair is a view id and the gray arrow drawable it shows before anything has passed;
        // the check compares the resource id the background was created from.
        int[][] marks = {{R.id.iv_ble_to_phone, R.mipmap.icon_gray_up}, {R.id.iv_phone_to_ble, R.mipmap.icon_gray_down},
                {R.id.iv_tcp_to_phone, R.mipmap.icon_gray_up}, {R.id.iv_phone_to_tcp, R.mipmap.icon_gray_down}};
        for (int[] mark : marks) {
            View view = a.findViewById(mark[0]);
            assertTrue(view.isShown());
            assertEquals(mark[1], shadowOf(view.getBackground()).getCreatedFromResId());
        }
        // The dialog showing right after start is the loading one, which closes only after the
        // fake lock accepts.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        lock.accept();
        waitFor(() -> !loading.isShowing());
        // A reply from the lock turns only the lock-to-phone arrow from gray up to blue up.
        lock.reply("0012", "00");
        assertEquals(R.mipmap.icon_blue_up, shadowOf(a.findViewById(R.id.iv_ble_to_phone).getBackground()).getCreatedFromResId());
    }

    @Test
    public void aPageOpenedAsAnotherFinishesKeepsItsCallbackAndLink() {
        // The lock exists before either page, so the first page's connection can be accepted.
        FakeLock lock = new FakeLock(LOCK_MAC, LOCK_SN);
        Intent intent = new Intent().putExtra("ble_mac", LOCK_MAC);
        // setup() runs create, start and resume, so the first page connects as a fully shown
        // screen would.
        ActivityController<BluetoothPassThroughDetailsActivity> first =
                Robolectric.buildActivity(BluetoothPassThroughDetailsActivity.class, intent).setup();
        lock.accept();
        // The first page finishes as it opens the second, which registers and connects; the first is destroyed after.
        BluetoothPassThroughDetailsActivity second = start(BluetoothPassThroughDetailsActivity.class, intent);
        // Destroying the first page after the second is up must not clear the second's
        // registration or drop the shared connection; both asserts below would fail if it did.
        first.pause().stop().destroy();
        assertSame(second, IntelligentLockApplication.Companion.getMBleBack());
        assertTrue(BleManager.getInstance().isConnected(LOCK_MAC));
    }

    /** A screen on the library module's base screen, which none of the app's screens uses. */
    public static class TitledScreen extends common.BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The super call comes first so the base screen is set up before a bare View becomes
            // the content. The test still finds R.id.back and R.id.right on this screen.
            super.onCreate(savedInstanceState);
            setContentView(new View(this));
        }
    }

    @Test
    public void titledScreenTakesListenersSetAfterItsLayoutAndPassesOnOtherKeys() {
        // The listeners are set only after setup, so the base screen must apply them to views that
        // already exist.
        TitledScreen screen = Robolectric.buildActivity(TitledScreen.class).setup().get();
        boolean[] clicked = new boolean[2];
        screen.setOnclick_zuo(v -> clicked[0] = true);
        screen.setOnclick_you(v -> clicked[1] = true);
        click(screen, R.id.back);
        click(screen, R.id.right);
        assertTrue(clicked[0] && clicked[1]);
        // Clicking back runs the listener set here and does not finish the screen.
        assertFalse(screen.isFinishing());
        // A key the base screen does not handle returns false so it passes on; back returns true
        // and finishes the screen.
        assertFalse(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void zwFragmentListsSearchesAndDeletesHouses() throws Exception {
        logIn("13800000082");
        addHouse(new JSONObject().put("HOUSE_NAME", "一号楼").put("HOUSE_ADDR", "中山路1号").put("USE_TYPE", "自住"));
        // Only the second house's id is kept, because it is the one opened and deleted later.
        String houseId = addHouse(new JSONObject().put("HOUSE_NAME", "二号楼").put("HOUSE_ADDR", "解放路2号").put("USE_TYPE", "整租"));
        // Its code casts its host to HomeActivity: it is put in the home screen's fragment container
        // as the home screen puts its tabs, once the home screen's own list has loaded.
        HomeActivity home = start(HomeActivity.class, new Intent());
        RecyclerView homeList = home.findViewById(R.id.rv_house);
        // Waiting for the home list's two rows makes sure the home screen has finished loading
        // before its container is replaced.
        waitFor(() -> homeList.getAdapter().getItemCount() == 2);
        HouseListFragment zw = new HouseListFragment();
        // commitNow attaches the fragment at once, so requireView works on the next line.
        home.getSupportFragmentManager().beginTransaction().replace(R.id.home_activity_fragment_container, zw).commitNow();
        RecyclerView rv = zw.requireView().findViewById(R.id.rv_house);
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        // Rows follow the order the houses were added, so row 0 is the first house.
        assertEquals("一号楼", text(layOut(rv).getChildAt(0), R.id.tv_house_name));

        EditText search = zw.requireView().findViewById(R.id.searcherView);
        search.setText("解放");
        // The search runs on the IME search action, not on typing. "解放" matches only the second
        // address, so the count drops from 2 to 1.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("二号楼", text(layOut(rv).getChildAt(0), R.id.tv_house_name));

        clickRow(rv, 0);
        // Clicking a row opens the device manager with that house's id under house_id.
        assertEquals(houseId, nextStarted(home, DeviceManagerActivity.class).getStringExtra("house_id"));

        // The delete button sits in the row's slide-out part and asks for confirmation first.
        clickIn(rv.getChildAt(0), R.id.tv_slip_del);
        answerConfirmDialog("确定要删除该房屋?", R.id.tv_ok);
        waitForToast("删除成功");
        assertFalse(server.houses.containsKey(houseId));
        assertEquals(1, server.houses.size());
        // The server still holds one house, yet the filtered list shows 0: the deleted row is
        // taken out of the current results and the unfiltered list is not reloaded.
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    @Test
    public void electricMeterOpensItsEditScreenWhoseAreaSheetSetsTheArea() {
        ElectricMeterActivity meter = start(ElectricMeterActivity.class, new Intent());
        // The edit screen is reached from the meter screen's edit button, not started directly.
        EditElectricMeterActivity edit = clickToOpen(meter, R.id.tv_electric_meter_edit, EditElectricMeterActivity.class);
        click(edit, R.id.rl_electric_meter_area);
        pickFromBottomSheet("楼道");
        // The area chosen in the bottom sheet is written back into the area field.
        assertEquals("楼道", text(edit, R.id.tv_electric_meter_area));
    }

    @Test
    public void passThroughDetailsRefusesAnEmptyMac() {
        BluetoothPassThroughDetailsActivity a = start(BluetoothPassThroughDetailsActivity.class,
                new Intent().putExtra("ble_mac", ""));
        waitForToast("门锁信息有误");
        assertTrue(a.isFinishing());
    }
}
