// Stand-in for the app's backend server, for tests and the start: the afinal `.do` actions (one form field `param` holding JSON; success is code 100).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static standin.StandInServer.CARD;
import static standin.StandInServer.DEVICE;
import static standin.StandInServer.FINGER;
import static standin.StandInServer.HOUSE;
import static standin.StandInServer.PASSWORD;
import static standin.StandInServer.SETTINGS;
import static standin.StandInServer.array;
import static standin.StandInServer.from;
import static standin.StandInServer.listOf;
import static standin.StandInServer.now;
import static standin.StandInServer.num;
import static standin.StandInServer.obj;
import static standin.StandInServer.optText;
import static standin.StandInServer.set;
import static standin.StandInServer.text;

/** Actions by "<module>/<action>"; the context path before them does not matter. */
final class AfinalActions {

    private interface Action {
        JsonObject run(JsonObject account, JsonObject p);
    }

    /** Actions that need no TOKEN. */
    private static final List<String> OPEN = Arrays.asList("appuser/Login", "appuser/GetVeriCode", "appuser/Register",
            "appuser/ForgetPassword");

    /** Unlock records per page (INDEX) of lockRecList.do, newest first. */
    private static final int RECORDS_PER_PAGE = 20;

    private final StandInServer s;
    private final Map<String, Action> actions = new HashMap<>();

    AfinalActions(StandInServer s) {
        this.s = s;
        actions.put("appuser/Login", this::login);
        actions.put("appuser/GetVeriCode", this::getVeriCode);
        actions.put("appuser/Register", this::register);
        actions.put("appuser/ForgetPassword", this::forgetPassword);
        actions.put("appuser/UpdatePushId", this::updatePushId);
        actions.put("publicS/GetAppLastVer", this::getAppLastVer);
        actions.put("publicS/GetAlarmMsg", (a, p) -> ok(array(listOf(s.alarmMessages, a.get("USER_NAME").getAsString()))));
        actions.put("publicS/DeleteAlarmMsg", this::deleteAlarmMsg);
        actions.put("house/houseList", (a, p) -> ok(array(s.housesOf(a))));
        actions.put("house/houseAdd", this::houseAdd);
        actions.put("house/houseEdit", this::houseEdit);
        actions.put("house/houseDelete", (a, p) -> {
            s.deleteHouse(a, text(p, "HOUSE_ID"));
            return ok(null);
        });
        actions.put("house/houseUserList", this::houseUserList);
        actions.put("house/houseAddUser", this::houseAddUser);
        actions.put("house/houseDeleteUser", this::houseDeleteUser);
        actions.put("house/houseDevList", this::houseDevList);
        actions.put("house/houseDevDelete", this::houseDevDelete);
        actions.put("house/houseDevFwInfo", this::houseDevFwInfo);
        actions.put("device/getDevLocMac", this::getDevLocMac);
        actions.put("device/hwUploadBaseInfo", this::hwUploadBaseInfo);
        actions.put("device/WxGetLockRmtPwd", this::wxGetLockRmtPwd);
        actions.put("device/WxSyncLockRmtPwd", (a, p) -> {
            slot(remote(a, p), num(p, "LOCKER_INDEX")).addProperty("ISSYNC", false);
            return ok(null);
        });
        actions.put("blelocker/blelockerAdd", (a, p) -> addDevice(a, p, "blelocker"));
        actions.put("blehost/blehostAdd", (a, p) -> addDevice(a, p, "blehost"));
        actions.put("blelocker/blelockerEdit", this::editDevice);
        actions.put("blehost/blehostEdit", this::editDevice);
        actions.put("blelocker/getBleLockerInfo", this::getBleLockerInfo);
        actions.put("blelocker/blelockerGetSetInfo", (a, p) -> {
            JsonObject settings = s.lockSettings.get(s.device(a, text(p, "LOCKER_SN")).get("DEV_SN").getAsString());
            JsonObject data = settings.deepCopy();
            data.remove("ELEC");
            return ok(data);
        });
        actions.put("blelocker/blelockerSet", this::blelockerSet);
        actions.put("blelocker/lockerCardsList", (a, p) -> ok(array(list(s.cards, a, p))));
        actions.put("blelocker/lockerCardsAdd", this::lockerCardsAdd);
        actions.put("blelocker/lockerCardsEdit", this::lockerCardsEdit);
        actions.put("blelocker/lockerCardsDelete", (a, p) -> delete(s.cards, a, p));
        actions.put("blelocker/lockerFingersList", (a, p) -> ok(array(list(s.fingers, a, p))));
        actions.put("blelocker/lockerFingersAdd", this::lockerFingersAdd);
        actions.put("blelocker/lockerFingersEdit", this::lockerFingersEdit);
        actions.put("blelocker/lockerFingersDelete", (a, p) -> delete(s.fingers, a, p));
        actions.put("blelocker/lockerLocPwdsList", (a, p) -> ok(array(list(s.localPasswords, a, p))));
        actions.put("blelocker/lockerLocPwdsAdd", this::lockerLocPwdsAdd);
        actions.put("blelocker/lockerLocPwdsEdit", (a, p) -> {
            editPassword(slot(list(s.localPasswords, a, p), num(p, "LOCKER_INDEX")), p);
            return ok(null);
        });
        actions.put("blelocker/lockerLocPwdsDelete", (a, p) -> delete(s.localPasswords, a, p));
        actions.put("blelocker/lockerRmtPwdsList", (a, p) -> ok(array(remote(a, p))));
        actions.put("blelocker/lockerRmtPwdsEdit", this::lockerRmtPwdsEdit);
        actions.put("blelocker/ListRmtPwdUser", this::listRmtPwdUser);
        actions.put("blelocker/AddRmtPwdUser", this::addRmtPwdUser);
        actions.put("blelocker/DeleteRmtPwdUser", this::deleteRmtPwdUser);
        actions.put("blelocker/GetlockerTempPwds", this::getlockerTempPwds);
        actions.put("blelocker/lockRecList", this::lockRecList);
        actions.put("blelocker/lockrecDelete", this::lockrecDelete);
    }

    /** The answer to an action, or null when there is no such action. */
    JsonObject answer(String action, String param) {
        Action a = actions.get(action);
        if (a == null) {
            return null;
        }
        try {
            JsonObject p = param == null ? new JsonObject() : JsonParser.parseString(param).getAsJsonObject();
            JsonObject account = OPEN.contains(action) ? null : s.accountByToken(optText(p, "TOKEN"));
            return a.run(account, p);
        } catch (StandInServer.Refusal r) {
            return obj("code", 101, "msg", r.getMessage());
        }
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject o = obj("code", 100, "msg", "操作成功");
        if (data != null) {
            o.add("data", data);
        }
        return o;
    }

    // ---- accounts ----

    private JsonObject login(JsonObject none, JsonObject p) {
        JsonObject account = s.accounts.get(text(p, "USER_NAME"));
        if (account == null) {
            throw new StandInServer.Refusal("该手机号未注册");
        }
        if (!account.get("USER_PWD").getAsString().equals(text(p, "USER_PWD"))) {
            throw new StandInServer.Refusal("密码错误");
        }
        String token = s.newToken();
        s.tokens.put(token, account.get("USER_NAME").getAsString());
        JsonObject user = obj("USER_ID", account.get("USER_ID").getAsString(), "ALARM_TEL3", "", "HEAD_IMG", account.get("HEAD_IMG"),
                "ALARM_TEL1", "", "ISPRO", account.get("ISPRO"), "ALARM_TEL2", "", "NICK_NAME", account.get("NICK_NAME"));
        JsonArray data = new JsonArray();
        data.add(user);
        return set(ok(data), "USER_ID", account.get("USER_ID").getAsString(), "TOKEN", token);
    }

    private JsonObject getVeriCode(JsonObject none, JsonObject p) {
        s.codes.put(text(p, "USER_NAME"), s.randomDigits(6));
        return ok(null);
    }

    private void checkCode(JsonObject p) {
        String phone = text(p, "USER_NAME");
        if (!text(p, "VERI_CODE").equals(s.codes.get(phone))) {
            throw new StandInServer.Refusal("验证码错误");
        }
        s.codes.remove(phone);
    }

    private JsonObject register(JsonObject none, JsonObject p) {
        String phone = text(p, "USER_NAME");
        if (s.accounts.containsKey(phone)) {
            throw new StandInServer.Refusal("该手机号已注册");
        }
        checkCode(p);
        s.accounts.put(phone, obj("USER_ID", s.nextId(), "USER_NAME", phone, "USER_PWD", text(p, "USER_PWD"), "ISPRO", 0,
                "NICK_NAME", "", "HEAD_IMG", "", "PUSH_ID", ""));
        return ok(null);
    }

    private JsonObject forgetPassword(JsonObject none, JsonObject p) {
        JsonObject account = s.accounts.get(text(p, "USER_NAME"));
        if (account == null) {
            throw new StandInServer.Refusal("该手机号未注册");
        }
        checkCode(p);
        account.addProperty("USER_PWD", text(p, "USER_PWD"));
        return ok(null);
    }

    private JsonObject updatePushId(JsonObject account, JsonObject p) {
        account.addProperty("PUSH_ID", optText(p, "PUSH_ID"));
        return ok(null);
    }

    private JsonObject getAppLastVer(JsonObject account, JsonObject p) {
        if (s.latestAppVersion == null) {
            throw new StandInServer.Refusal("暂无版本信息");
        }
        return ok(s.latestAppVersion);
    }

    private JsonObject deleteAlarmMsg(JsonObject account, JsonObject p) {
        String date = text(p, "DATE");
        listOf(s.alarmMessages, account.get("USER_NAME").getAsString()).removeIf(m -> StandInServer.day(m).equals(date));
        return ok(null);
    }

    // ---- houses ----

    private static final List<String> USE_TYPES = Arrays.asList("整租", "合租", "民宿网约", "自住");

    private static JsonArray alarmTels(JsonObject p) {
        JsonElement tels = p.get("ALARM_TEL");
        JsonArray list = new JsonArray();
        if (tels != null && tels.isJsonArray()) {
            for (JsonElement t : tels.getAsJsonArray()) {
                list.add(obj("TEL", t.getAsJsonObject().get("TEL").getAsString()));
            }
        }
        return list;
    }

    private JsonObject houseAdd(JsonObject account, JsonObject p) {
        int id = s.nextId();
        String name = text(p, "HOUSE_NAME");
        String addr = text(p, "HOUSE_ADDR");
        String useType = text(p, "USE_TYPE");
        String time = now();
        JsonObject h = from(HOUSE, "update_time", time, "create_time", time, "admin_user_id", account.get("USER_ID"),
                "house_name", name, "house_state", 1, "house_addr", addr, "id", id, "house_type", USE_TYPES.indexOf(useType) + 1,
                "HOUSE_ID", String.valueOf(id), "HOUSE_ADDR", addr, "AREA_NAME", optText(p, "AREA_NAME"), "HOUSE_NAME", name,
                "USE_TYPE", useType, "ALARM_TEL", alarmTels(p));
        s.houses.put(String.valueOf(id), h);
        s.syncRooms(h);
        return ok(null);
    }

    private JsonObject houseEdit(JsonObject account, JsonObject p) {
        JsonObject h = s.house(account, text(p, "HOUSE_ID"));
        String name = text(p, "HOUSE_NAME");
        String addr = text(p, "HOUSE_ADDR");
        String useType = optText(p, "USE_TYPE");
        set(h, "update_time", now(), "house_name", name, "house_addr", addr, "house_type", USE_TYPES.indexOf(useType) + 1,
                "HOUSE_NAME", name, "HOUSE_ADDR", addr, "USE_TYPE", useType, "AREA_NAME", optText(p, "AREA_NAME"), "ALARM_TEL", alarmTels(p));
        s.syncRooms(h);
        return ok(null);
    }

    private JsonObject houseUserList(JsonObject account, JsonObject p) {
        JsonArray data = new JsonArray();
        for (String phone : listOf(s.houseUsers, s.house(account, text(p, "HOUSE_ID")).get("HOUSE_ID").getAsString())) {
            data.add(obj("USER_NAME", phone));
        }
        return ok(data);
    }

    private JsonObject houseAddUser(JsonObject account, JsonObject p) {
        JsonObject h = s.house(account, text(p, "HOUSE_ID"));
        String phone = text(p, "USER_NAME");
        JsonObject user = s.accounts.get(phone);
        if (user == null) {
            throw new StandInServer.Refusal("该用户未注册");
        }
        List<String> users = listOf(s.houseUsers, h.get("HOUSE_ID").getAsString());
        if (users.contains(phone) || user.get("USER_ID").getAsInt() == h.get("admin_user_id").getAsInt()) {
            throw new StandInServer.Refusal("该用户已是房屋用户");
        }
        users.add(phone);
        return ok(null);
    }

    private JsonObject houseDeleteUser(JsonObject account, JsonObject p) {
        JsonObject h = s.house(account, text(p, "HOUSE_ID"));
        if (!listOf(s.houseUsers, h.get("HOUSE_ID").getAsString()).remove(text(p, "USER_NAME"))) {
            throw new StandInServer.Refusal("该用户不是房屋用户");
        }
        return ok(null);
    }

    private JsonObject houseDevList(JsonObject account, JsonObject p) {
        String houseId = s.house(account, text(p, "HOUSE_ID")).get("HOUSE_ID").getAsString();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject d : s.devices.values()) {
            if (d.get("HOUSE_ID").getAsString().equals(houseId)) {
                list.add(d);
            }
        }
        return ok(array(list));
    }

    private JsonObject houseDevDelete(JsonObject account, JsonObject p) {
        JsonObject d = s.device(account, text(p, "DEV_SN"));
        if (!d.get("HOUSE_ID").getAsString().equals(text(p, "HOUSE_ID"))) {
            throw new StandInServer.Refusal("设备不在该房屋");
        }
        s.deleteDevice(d.get("DEV_SN").getAsString());
        return ok(null);
    }

    private static String typeName(JsonObject device) {
        return "blehost".equals(device.get("DEV_TYPE").getAsString()) ? "蓝牙网关" : "智能门锁";
    }

    private JsonObject houseDevFwInfo(JsonObject account, JsonObject p) {
        JsonObject d = s.device(account, text(p, "DEV_SN"));
        JsonObject fw = s.firmware.get(d.get("DEV_TYPE").getAsString());
        return ok(obj("TYPE_NAME", typeName(d), "MODEL_NAME", d.get("MODEL_NAME"), "HW_V", d.get("HW_V"), "SF_V", d.get("SF_V"),
                "VER", fw == null ? d.get("SF_V") : fw.get("VER"), "URL", fw == null ? "" : fw.get("URL"),
                "DEV_NAME", d.get("DEV_NAME"), "LOC_MAC", d.get("LOC_MAC")));
    }

    // ---- devices ----

    private JsonObject getDevLocMac(JsonObject account, JsonObject p) {
        String sn = text(p, "DEV_SN");
        JsonObject known = s.factoryInfo.containsKey(sn) ? s.factoryInfo.get(sn) : s.devices.get(sn);
        if (known == null) {
            throw new StandInServer.Refusal("设备序列号不存在");
        }
        return ok(obj("LOC_MAC", known.get("LOC_MAC"), "DEV_SN", sn));
    }

    private JsonObject hwUploadBaseInfo(JsonObject account, JsonObject p) {
        String sn = text(p, "DEV_SN");
        JsonObject info = obj("DEV_SN", sn, "LOC_MAC", text(p, "LOC_MAC"), "HW_V", text(p, "HW_V"), "SF_V", text(p, "SF_V"));
        s.factoryInfo.put(sn, info);
        JsonObject d = s.devices.get(sn);
        if (d != null) {
            set(d, "HW_V", info.get("HW_V"), "SF_V", info.get("SF_V"));
        }
        return ok(null);
    }

    private JsonObject addDevice(JsonObject account, JsonObject p, String type) {
        JsonObject h = s.house(account, text(p, "HOUSE_ID"));
        String sn = text(p, "DEV_SN");
        if (s.devices.containsKey(sn)) {
            throw new StandInServer.Refusal("设备已被添加");
        }
        JsonObject info = s.factoryInfo.get(sn);
        s.devices.put(sn, from(DEVICE, "DEV_TYPE", type, "LOC_MAC", text(p, "LOC_MAC"), "DEV_SN", sn, "AREA_NAME", optText(p, "AREA_NAME"),
                "DEVICE_ID", String.valueOf(s.nextId()), "DEV_NAME", text(p, "DEV_NAME"),
                "HW_V", info == null ? "" : info.get("HW_V"), "SF_V", info == null ? "" : info.get("SF_V"), "HOUSE_ID", h.get("HOUSE_ID")));
        if ("blelocker".equals(type)) {
            s.lockSettings.put(sn, from(SETTINGS));
            // The first ten remote passwords of a lock are its default ones ("前10位默认密码"), not yet on the lock.
            List<JsonObject> remote = listOf(s.remotePasswords, sn);
            for (int i = 1; i <= 10; i++) {
                String pwd = s.randomDigits(6);
                int id = s.nextId();
                remote.add(from(PASSWORD, "createTime", now(), "updateTime", now(), "devSn", sn, "passwordNum", i, "id", id,
                        "state", 1, "passwordStr", pwd, "RMTPWD_ID", String.valueOf(id), "LOCKER_INDEX", i, "CONTENT", pwd,
                        "ISSYNC", true, "STATUS", "正常"));
            }
        }
        return ok(null);
    }

    private JsonObject editDevice(JsonObject account, JsonObject p) {
        set(s.device(account, text(p, "DEV_SN")), "DEV_NAME", text(p, "DEV_NAME"), "AREA_NAME", optText(p, "AREA_NAME"));
        return ok(null);
    }

    private JsonObject getBleLockerInfo(JsonObject account, JsonObject p) {
        JsonObject d = s.device(account, text(p, "LOCKER_SN"));
        JsonObject st = s.lockSettings.get(d.get("DEV_SN").getAsString());
        return ok(obj("MODEL_NAME", d.get("MODEL_NAME"), "RMT_SN", st.get("RMT_SN"), "LOC_MAC", d.get("LOC_MAC"), "TYPE_NAME", typeName(d),
                "URL", "", "VER", d.get("SF_V"), "HW_V", d.get("HW_V"), "ELEC", st.get("ELEC"), "AREA_NAME", d.get("AREA_NAME"),
                "DEV_NAME", d.get("DEV_NAME"), "RMT_MAC", st.get("RMT_MAC"), "SF_V", d.get("SF_V"), "LOCKER_SN", d.get("DEV_SN")));
    }

    private JsonObject blelockerSet(JsonObject account, JsonObject p) {
        JsonObject st = s.lockSettings.get(s.device(account, text(p, "LOCKER_SN")).get("DEV_SN").getAsString());
        set(st, "REC_EN", Boolean.parseBoolean(text(p, "REC_EN")), "RMT_SN", optText(p, "RMT_SN"), "RMT_MAC", optText(p, "RMT_MAC"),
                "SOUND", num(p, "SOUND"), "ELECTRICITY", num(p, "ELECTRICITY"), "RMTPWD_EN", text(p, "RMTPWD_EN"),
                "TEMPWD_EN", text(p, "TEMPWD_EN"));
        return ok(null);
    }

    // ---- cards, fingerprints, passwords (slots of a lock, by LOCKER_INDEX) ----

    private List<JsonObject> list(Map<String, List<JsonObject>> lists, JsonObject account, JsonObject p) {
        return listOf(lists, s.device(account, text(p, "LOCKER_SN")).get("DEV_SN").getAsString());
    }

    private static JsonObject slot(List<JsonObject> list, int index) {
        for (JsonObject o : list) {
            if (o.get("LOCKER_INDEX").getAsInt() == index) {
                return o;
            }
        }
        throw new StandInServer.Refusal("编号" + index + "不存在");
    }

    /** Adds a record in the slot the lock reported; what was in that slot before is replaced. */
    private static JsonObject put(List<JsonObject> list, JsonObject record) {
        int index = record.get("LOCKER_INDEX").getAsInt();
        list.removeIf(o -> o.get("LOCKER_INDEX").getAsInt() == index);
        list.add(record);
        return ok(null);
    }

    private JsonObject delete(Map<String, List<JsonObject>> lists, JsonObject account, JsonObject p) {
        List<JsonObject> list = list(lists, account, p);
        list.remove(slot(list, num(p, "LOCKER_INDEX")));
        return ok(null);
    }

    private JsonObject lockerCardsAdd(JsonObject account, JsonObject p) {
        List<JsonObject> list = list(s.cards, account, p);
        int id = s.nextId();
        String status = text(p, "STATUS");
        return put(list, from(CARD, "create_time", now(), "update_time", now(), "dev_sn", text(p, "LOCKER_SN"),
                "card_num", text(p, "CONTENT"), "name", optText(p, "NAME"), "id", id, "state", "正常".equals(status) ? 0 : 1,
                "add_way", "ble", "LOCKER_INDEX", num(p, "LOCKER_INDEX"), "STATUS", status, "END_TIME", num(p, "END_TIME"),
                "CARD_ID", String.valueOf(id), "STA_TIME", num(p, "STA_TIME"), "CONTENT", text(p, "CONTENT"), "NAME", optText(p, "NAME")));
    }

    private JsonObject lockerCardsEdit(JsonObject account, JsonObject p) {
        String status = text(p, "STATUS");
        set(slot(list(s.cards, account, p), num(p, "LOCKER_INDEX")), "update_time", now(), "name", optText(p, "NAME"),
                "NAME", optText(p, "NAME"), "STATUS", status, "state", "正常".equals(status) ? 0 : 1,
                "STA_TIME", num(p, "STA_TIME"), "END_TIME", num(p, "END_TIME"));
        return ok(null);
    }

    private JsonObject lockerFingersAdd(JsonObject account, JsonObject p) {
        List<JsonObject> list = list(s.fingers, account, p);
        int id = s.nextId();
        String status = text(p, "STATUS");
        return put(list, from(FINGER, "update_time", now(), "create_time", now(), "name", optText(p, "NAME"), "id", id,
                "fingerprint_data", text(p, "CONTENT"), "state", "正常".equals(status) ? 0 : 1, "dev_sn", text(p, "LOCKER_SN"),
                "NAME", optText(p, "NAME"), "CONTENT", text(p, "CONTENT"), "LOCKER_INDEX", num(p, "LOCKER_INDEX"),
                "LOCPWD_ID", String.valueOf(id), "STA_TIME", num(p, "STA_TIME"), "END_TIME", num(p, "END_TIME"), "STATUS", status));
    }

    private JsonObject lockerFingersEdit(JsonObject account, JsonObject p) {
        String status = text(p, "STATUS");
        set(slot(list(s.fingers, account, p), num(p, "LOCKER_INDEX")), "update_time", now(), "name", optText(p, "NAME"),
                "NAME", optText(p, "NAME"), "STATUS", status, "state", "正常".equals(status) ? 0 : 1,
                "ISALARM", num(p, "ISALARM"), "STA_TIME", num(p, "STA_TIME"), "END_TIME", num(p, "END_TIME"));
        return ok(null);
    }

    private JsonObject lockerLocPwdsAdd(JsonObject account, JsonObject p) {
        List<JsonObject> list = list(s.localPasswords, account, p);
        int id = s.nextId();
        String status = text(p, "STATUS");
        return put(list, from(PASSWORD, "createTime", now(), "updateTime", now(), "devSn", text(p, "LOCKER_SN"),
                "name", optText(p, "NAME"), "id", id, "state", "正常".equals(status) ? 1 : 0, "passwordStr", text(p, "CONTENT"),
                "NAME", optText(p, "NAME"), "LOCKER_INDEX", num(p, "LOCKER_INDEX"), "CONTENT", text(p, "CONTENT"),
                "STA_TIME", num(p, "STA_TIME"), "END_TIME", num(p, "END_TIME"), "STATUS", status));
    }

    /** Password edits carry CONTENT, NAME, STATUS, STA_TIME, END_TIME (and ISALARM for local ones). */
    private static void editPassword(JsonObject pwd, JsonObject p) {
        String status = text(p, "STATUS");
        set(pwd, "updateTime", now(), "name", optText(p, "NAME"), "NAME", optText(p, "NAME"), "passwordStr", text(p, "CONTENT"),
                "CONTENT", text(p, "CONTENT"), "STATUS", status, "state", "正常".equals(status) ? 1 : 0,
                "STA_TIME", num(p, "STA_TIME"), "END_TIME", num(p, "END_TIME"));
        if (p.has("ISALARM")) {
            pwd.addProperty("ISALARM", num(p, "ISALARM"));
        }
    }

    private List<JsonObject> remote(JsonObject account, JsonObject p) {
        return list(s.remotePasswords, account, p);
    }

    /** A changed remote password is "未同步" (ISSYNC true) until the lock has it (WxSyncLockRmtPwd). */
    private JsonObject lockerRmtPwdsEdit(JsonObject account, JsonObject p) {
        JsonObject pwd = slot(remote(account, p), num(p, "LOCKER_INDEX"));
        boolean changed = !pwd.get("CONTENT").getAsString().equals(text(p, "CONTENT"))
                || !pwd.get("STATUS").getAsString().equals(text(p, "STATUS"));
        editPassword(pwd, p);
        if (changed) {
            pwd.addProperty("ISSYNC", true);
        }
        return ok(null);
    }

    /** NEWPWD is the remote password the lock is to get (BLE 0054). */
    private JsonObject wxGetLockRmtPwd(JsonObject account, JsonObject p) {
        JsonObject pwd = slot(remote(account, p), num(p, "LOCKER_INDEX"));
        String sn = pwd.get("devSn").getAsString();
        JsonArray data = new JsonArray();
        data.add(obj("NEWPWD", pwd.get("CONTENT"), "NAME", pwd.get("NAME"), "LOC_MAC", s.devices.get(sn).get("LOC_MAC"),
                "CONTENT", pwd.get("CONTENT"), "LOCKER_SN", sn, "LOCKER_INDEX", pwd.get("LOCKER_INDEX"), "STA_TIME", pwd.get("STA_TIME"),
                "END_TIME", pwd.get("END_TIME"), "STATUS", pwd.get("STATUS")));
        return ok(data);
    }

    private List<String> phones(JsonObject account, JsonObject p) {
        JsonObject pwd = slot(remote(account, p), num(p, "LOCKER_INDEX"));
        return listOf(s.remotePasswordPhones, pwd.get("devSn").getAsString() + "/" + pwd.get("LOCKER_INDEX").getAsInt());
    }

    private JsonObject listRmtPwdUser(JsonObject account, JsonObject p) {
        JsonArray data = new JsonArray();
        for (String phone : phones(account, p)) {
            data.add(obj("PHONE", phone));
        }
        return ok(data);
    }

    /** Saving the screen sends every phone again, so adding a phone that is there already is fine. */
    private JsonObject addRmtPwdUser(JsonObject account, JsonObject p) {
        List<String> phones = phones(account, p);
        String phone = text(p, "PHONE");
        if (!phones.contains(phone)) {
            phones.add(phone);
        }
        return ok(null);
    }

    private JsonObject deleteRmtPwdUser(JsonObject account, JsonObject p) {
        if (!phones(account, p).remove(text(p, "PHONE"))) {
            throw new StandInServer.Refusal("该电话未添加");
        }
        return ok(null);
    }

    private JsonObject getlockerTempPwds(JsonObject account, JsonObject p) {
        String sn = s.device(account, text(p, "LOCKER_SN")).get("DEV_SN").getAsString();
        String pwd = s.randomDigits(6);
        listOf(s.tempPasswords, sn).add(obj("TIMESTAMP", text(p, "TIMESTAMP"), "PWD", pwd));
        return ok(obj("PWD", pwd));
    }

    // ---- records ----

    private JsonObject lockRecList(JsonObject account, JsonObject p) {
        List<JsonObject> all = list(s.unlockRecords, account, p);
        int from = Math.min(num(p, "INDEX") * RECORDS_PER_PAGE, all.size());
        return ok(array(all.subList(from, Math.min(from + RECORDS_PER_PAGE, all.size()))));
    }

    private JsonObject lockrecDelete(JsonObject account, JsonObject p) {
        String date = text(p, "DATE");
        for (Iterator<JsonObject> it = list(s.unlockRecords, account, p).iterator(); it.hasNext(); ) {
            if (StandInServer.day(it.next()).equals(date)) {
                it.remove();
            }
        }
        return ok(null);
    }
}
