/*
 * Tests of the firmware screen and the BLE upgrade it drives. firmwareScreen() seeds a lock once
 * per test, fills the firmware bytes, publishes them on the server as the latest version, opens
 * the screen from the lock screen and waits for that version to show. An upgrade starts with a
 * click on the update row. endDownload() then plays the system download manager through
 * Robolectric's shadow: it fetches the file at the request's URI into its destination, sets the
 * status and broadcasts completion. After that the fixture's lock accepts the connection, and the
 * test reads each frame and answers it.
 */
package com.zaldara.smart.record;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.zaldara.smart.R;
import com.zaldara.smart.card.LockFixture;
import com.zaldara.smart.mvp.device.activity.FirmwareManagerActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

/** J70-J71: the lock's firmware from the server, and its upgrade over BLE, package by package. */
public class FirmwareTest extends LockFixture {
    /**
     * 600 bytes split into 256-byte packages give three packages: 0–255, 256–511 and 512–599.
     */
    private final byte[] firmware = new byte[600];

    /** A lock whose factory upload gave hardware 1.0 and software 1.1, with the server's latest firmware at this version. */
    private FirmwareManagerActivity firmwareScreen(String latest) throws Exception {
        // The null check lets a second call in the same test reuse the lock and change only the
        // server's latest version, as the first test does with 1.1 then 1.2.
        if (device == null) {
            seedLock();
            uploadFactoryInfo(LOCK_SN, LOCK_MAC, "1.0", "1.1");
            device = storedDevice(LOCK_SN);
        }
        for (int i = 0; i < firmware.length; i++) {
            // Each byte is i × 7 cut to a byte, so every package carries different bytes and an
            // offset mistake fails the hex comparison.
            firmware[i] = (byte) (i * 7);
        }
        server.setFirmware("blelocker", latest, firmware);
        FirmwareManagerActivity screen = clickToOpen(lockScreen(), R.id.rl_lock_hardware, FirmwareManagerActivity.class);
        waitFor(() -> latest.equals(text(screen, R.id.tv_lock_new_version)));
        return screen;
    }

    /** The download ends as the system's download manager ends it: the file at its destination, then the broadcast. */
    private void completeDownload() throws Exception {
        endDownload(DownloadManager.STATUS_SUCCESSFUL, true);
    }

    /** The download ends with this status, the file fetched to its destination or not, then the broadcast. */
    private void endDownload(int status, boolean fetched) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        // The newest request is taken as the request count minus one, which is the last one the
        // screen enqueued.
        long id = downloads.getRequestCount() - 1;
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        // With fetched false the destination stays without a file, which simulates a download that
        // reports a status but left nothing.
        if (fetched) {
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(request.getUri().toString()).build()).execute()) {
                Files.write(new File(request.getDestination().getPath()).toPath(), response.body().bytes());
            }
        }
        request.setStatus(status);
        // The broadcast carries the request id so the app can match it to its download. Idling the
        // main looper then runs the receiver before the test checks the screen.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String hex(int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            // %02x on a Byte prints negative values as their two low hex digits, for example -1 as
            // ff, so the string matches the bytes the frame carries.
            sb.append(String.format("%02x", firmware[i]));
        }
        return sb.toString();
    }

    @Test
    public void showsTheFirmwareAndTheUpdateRowWhenANewerOneIsOut() throws Exception {
        FirmwareManagerActivity current = firmwareScreen("1.1");
        assertEquals(View.INVISIBLE, current.findViewById(R.id.rl_firmware_update).getVisibility());
        FirmwareManagerActivity screen = firmwareScreen("1.2");
        assertEquals("智能门锁", text(screen, R.id.tv_lock_cplx));
        assertEquals("1.0", text(screen, R.id.tv_lock_hardware_version));
        assertEquals("1.1", text(screen, R.id.tv_lock_hardware_current_version));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_firmware_update).getVisibility());
    }

    @Test
    public void upgradesTheLockPackageByPackage() throws Exception {
        FirmwareManagerActivity screen = firmwareScreen("1.2");
        click(screen, R.id.rl_firmware_update);
        assertEquals("固件下载中,请稍后", text(screen, R.id.tv_update));
        completeDownload();
        lock.accept();
        String[] progress = {"升级中(0.0%)", "升级中(42.7%)", "升级完成"};
        for (int n = 0; n < 3; n++) {
            String frame = lock.nextFrame();
            // The test expects 0002 in characters 26 to 29 of every upgrade frame.
            assertEquals("0002", frame.substring(26, 30));
            // The data is the package index as four hex digits, then 00030100, then that package's
            // bytes. For n = 2 this is "0002" + "00030100" + hex(512, 600), only 88 bytes.
            assertEquals(String.format("%04x00030100", n) + hex(n * 256, Math.min(600, n * 256 + 256)), frameData(frame));
            // The reply starts with 00 and echoes the index.
            lock.reply("0002", String.format("00%04x", n));
            // After the reply to package n the text shows n × 256 / 600: package 0 shows 0.0%,
            // package 1 shows 256/600 = 42.7%, and the last package shows 升级完成.
            assertEquals(progress[n], text(screen, R.id.tv_update));
        }
    }

    @Test
    public void reportsAnUpgradeTheLockRefuses() throws Exception {
        FirmwareManagerActivity screen = firmwareScreen("1.2");
        click(screen, R.id.rl_firmware_update);
        completeDownload();
        lock.accept();
        lock.nextFrame();
        // A leading 01 instead of 00 is the refusal.
        lock.reply("0002", "010000");
        // The main looper is moved 31 seconds ahead before the failure text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("升级失败,点击重新升级", text(screen, R.id.tv_update));
    }

    @Test
    public void reportsADownloadThatFailedOrLeftNoFile() throws Exception {
        FirmwareManagerActivity screen = firmwareScreen("1.2");
        click(screen, R.id.rl_firmware_update);
        // A failed status with no file gives the failure text at once, and clicking the row again
        // starts a new download.
        endDownload(DownloadManager.STATUS_FAILED, false);
        assertEquals("升级失败,点击重新升级", text(screen, R.id.tv_update));
        click(screen, R.id.rl_firmware_update);
        endDownload(DownloadManager.STATUS_SUCCESSFUL, false);
        lock.accept();
        // A success status with no file fails only after the lock has accepted, so the text is
        // waited for.
        waitFor(() -> "升级失败,点击重新升级".equals(text(screen, R.id.tv_update)));
    }
}
