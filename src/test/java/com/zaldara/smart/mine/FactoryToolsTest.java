package com.zaldara.smart.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.zaldara.smart.AppTest;
import com.zaldara.smart.FakeLock;
import com.zaldara.smart.R;
import com.zaldara.smart.mvp.device.activity.ServerConfigActivity;
import com.zaldara.smart.mvp.device.activity.SysDevInfoActivity;
import com.zaldara.smart.utils.Sharedpreference;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The factory tools over BLE: the device's server address (J80) and its serial number (J81). */
public class FactoryToolsTest extends AppTest {
    private static final String MAC = "AA:BB:CC:DD:EE:21";
    private static final String SN = "112233445566";

    private static Intent forDevice() {
        return new Intent().putExtra("ble_mac", MAC);
    }

    @Test
    public void setsTheServerAddress() {
        FakeLock lock = new FakeLock(MAC, "000000000000");
        ServerConfigActivity config = start(ServerConfigActivity.class, forDevice());
        type(config, R.id.et_ipaddress, "192.0.2.7");
        type(config, R.id.et_port, "8090");
        click(config, R.id.server_config_save);
        lock.accept();
        String frame = lock.nextFrame();
        assertEquals("0001", frame.substring(26, 30));
        assertTrue(frame, frame.substring(30).startsWith("06c00002071f9a"));
        assertEquals("192.0.2.7", Sharedpreference.getinitstance(config).getstring("server_ip"));
        assertEquals("8090", Sharedpreference.getinitstance(config).getstring("server_port"));
        lock.reply("0001", "");
        waitForToast("设置成功");
    }

    @Test
    public void serverAddressChecks() {
        ServerConfigActivity config = start(ServerConfigActivity.class, forDevice());
        clickShowsToast(config, R.id.server_config_save, "端口号不能为空");
        type(config, R.id.et_port, "8090");
        clickShowsToast(config, R.id.server_config_save, "IP地址不能为空");
        type(config, R.id.et_ipaddress, "192.0.2.256");
        clickShowsToast(config, R.id.server_config_save, "请输入正确的IP地址");
        assertEquals("", Sharedpreference.getinitstance(config).getstring("server_ip"));
    }

    @Test
    public void writesTheSerialNumberAndUploadsTheVersions() throws Exception {
        logIn("13800000004");
        FakeLock lock = new FakeLock(MAC, SN);
        SysDevInfoActivity info = start(SysDevInfoActivity.class, forDevice());
        type(info, R.id.e1, "1122");
        type(info, R.id.e2, "334");
        type(info, R.id.e3, "45566");
        click(info, R.id.commit);
        lock.accept();
        String frame = lock.nextFrame();
        assertEquals("0000", frame.substring(26, 30));
        assertTrue(frame, frame.substring(30).startsWith("06" + SN));
        // The reply carries the hardware and software versions in DATA bytes 15 and 16 (frame chars 60-63).
        lock.reply("0000", "06" + SN + "0000000000000000" + "12" + "34");
        waitFor(() -> server.factoryInfo.containsKey(SN));
        JsonObject stored = server.factoryInfo.get(SN);
        assertEquals(MAC, stored.get("LOC_MAC").getAsString());
        assertEquals("1.2", stored.get("HW_V").getAsString());
        assertEquals("3.4", stored.get("SF_V").getAsString());
        waitFor(info::isFinishing);
        assertEquals("1122", Sharedpreference.getinitstance(info).getstring("sn1"));
    }

    @Test
    public void serialNumberChecksAndConnectFailure() {
        SysDevInfoActivity info = start(SysDevInfoActivity.class, forDevice());
        clickShowsToast(info, R.id.commit, "请输入设备类型");
        type(info, R.id.e1, "112");
        clickShowsToast(info, R.id.commit, "请输入设备批次");
        type(info, R.id.e2, "3344");
        clickShowsToast(info, R.id.commit, "请输入设备编号");
        type(info, R.id.e3, "4556");
        clickShowsToast(info, R.id.commit, "设备类型仅支持4位字符");
        type(info, R.id.e1, "1122");
        clickShowsToast(info, R.id.commit, "设备批次仅支持3位字符");
        type(info, R.id.e2, "334");
        clickShowsToast(info, R.id.commit, "设备序列号仅支持5位字符");
        type(info, R.id.e3, "45566");
        click(info, R.id.commit);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("门锁连接失败,请稍后再试", ShadowToast.getTextOfLatestToast());
        assertTrue(server.factoryInfo.isEmpty());
    }
}
