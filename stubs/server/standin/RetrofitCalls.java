// Stand-in for the app's backend server, for tests and the start: the Retrofit calls of api/ApiService that screens make (success is code 0, code 100 an expired token).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static standin.StandInServer.CARD;
import static standin.StandInServer.PASSWORD;
import static standin.StandInServer.array;
import static standin.StandInServer.from;
import static standin.StandInServer.listOf;
import static standin.StandInServer.now;
import static standin.StandInServer.num;
import static standin.StandInServer.obj;
import static standin.StandInServer.optText;
import static standin.StandInServer.set;
import static standin.StandInServer.text;

/** Calls by their path below the base URL; each needs the accesstoken header that Login.do gave. */
final class RetrofitCalls {

    private interface Call {
        JsonObject run(JsonObject account, JsonObject f);
    }

    private final StandInServer s;
    private final Map<String, Call> calls = new HashMap<>();

    RetrofitCalls(StandInServer s) {
        this.s = s;
        calls.put("house/getHouseList", (a, f) -> ok(array(s.housesOf(a))));
        calls.put("house/searchHouse", this::searchHouse);
        calls.put("house/delHouseByHouseId", (a, f) -> {
            s.deleteHouse(a, String.valueOf(num(f, "houseId")));
            return ok(null);
        });
        calls.put("house/getRoomListByHouseId", this::getRoomListByHouseId);
        calls.put("device/addDevice", this::addDevice);
        calls.put("devicePw/addAdminDevicePassWord", this::addAdminDevicePassWord);
        calls.put("devicePw/addUserDevicePassWord", this::addUserDevicePassWord);
        calls.put("devicePw/updateDevicePassWord", this::updateDevicePassWord);
        calls.put("devicePw/getDevicePassWordsByPid", this::getDevicePassWordsByPid);
        calls.put("deviceCard/addDeviceCard", this::addDeviceCard);
        calls.put("updateUserPic", this::updateUserPic);
    }

    /** The answer to a call, or null when there is no such call. */
    JsonObject answer(String path, String token, Map<String, String> fields) {
        Call c = calls.get(path);
        if (c == null) {
            return null;
        }
        JsonObject account;
        try {
            account = s.accountByToken(token);
        } catch (StandInServer.Refusal r) {
            return obj("code", 100, "msg", r.getMessage());
        }
        JsonObject f = new JsonObject();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            f.addProperty(e.getKey(), e.getValue());
        }
        try {
            return c.run(account, f);
        } catch (StandInServer.Refusal r) {
            return obj("code", 1, "msg", r.getMessage());
        }
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject o = obj("code", 0, "msg", "操作成功");
        if (data != null) {
            o.add("data", data);
        }
        return o;
    }

    private JsonObject searchHouse(JsonObject account, JsonObject f) {
        String word = text(f, "searchStr");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject h : s.housesOf(account)) {
            if (h.get("HOUSE_NAME").getAsString().contains(word) || h.get("HOUSE_ADDR").getAsString().contains(word)) {
                found.add(h);
            }
        }
        return ok(array(found));
    }

    /** RoomListDto.Room: the room's own fields with its house's. */
    private JsonObject getRoomListByHouseId(JsonObject account, JsonObject f) {
        JsonObject h = s.house(account, String.valueOf(num(f, "houseId")));
        JsonArray data = new JsonArray();
        for (JsonObject r : s.roomsOf(h)) {
            data.add(set(r.deepCopy(), "HOUSE_ID", h.get("HOUSE_ID"), "AREA_NAME", h.get("AREA_NAME"), "HOUSE_NAME", h.get("HOUSE_NAME"),
                    "HOUSE_ADDR", h.get("HOUSE_ADDR"), "USE_TYPE", h.get("USE_TYPE")));
        }
        return ok(data);
    }

    private JsonObject addDevice(JsonObject account, JsonObject f) {
        JsonObject room = s.rooms.get(num(f, "roomId"));
        if (room == null || !s.sees(account, s.houses.get(room.get("house_id").getAsString()))) {
            throw new StandInServer.Refusal("房间不存在");
        }
        String sn = text(f, "deviceSn");
        if (s.roomDevices.containsKey(sn) || s.devices.containsKey(sn)) {
            throw new StandInServer.Refusal("设备已被添加");
        }
        s.roomDevices.put(sn, obj("room_id", room.get("id"), "device_name", text(f, "deviceName"),
                "link_device_sn", optText(f, "linkDeviceSn"), "device_sn", sn, "is_push", num(f, "isPush"), "create_time", now(),
                "net_upload_time", optText(f, "netUploadTime"), "net_upload_num", num(f, "netUploadNum"), "id", s.nextId(),
                "lock_outage", num(f, "lockOutage"), "dev_type", num(f, "devType")));
        return ok(null);
    }

    /** A remote password beyond the ten default ones (passwordNum > 10, so it may be deleted). */
    private JsonObject addAdminDevicePassWord(JsonObject account, JsonObject f) {
        String sn = s.device(account, text(f, "devSn")).get("DEV_SN").getAsString();
        List<JsonObject> remote = listOf(s.remotePasswords, sn);
        int num = 0;
        for (JsonObject p : remote) {
            num = Math.max(num, p.get("passwordNum").getAsInt());
        }
        int id = s.nextId();
        int state = num(f, "state");
        remote.add(from(PASSWORD, "createTime", now(), "updateTime", now(), "beginTime", optText(f, "beginTime"),
                "endTime", optText(f, "endTime"), "devSn", sn, "passwordNum", num + 1, "name", text(f, "name"), "id", id, "state", state,
                "passwordStr", text(f, "passwordStr"), "RMTPWD_ID", String.valueOf(id), "NAME", text(f, "name"), "LOCKER_INDEX", num + 1,
                "CONTENT", text(f, "passwordStr"), "ISSYNC", true, "STATUS", state == 1 ? "正常" : "禁用"));
        return ok(null);
    }

    private JsonObject parent(JsonObject account, int pid) {
        JsonObject parent = s.passwordById(pid);
        if (parent == null) {
            throw new StandInServer.Refusal("密码不存在");
        }
        s.device(account, parent.get("devSn").getAsString());
        return parent;
    }

    private JsonObject addUserDevicePassWord(JsonObject account, JsonObject f) {
        int pid = num(f, "pid");
        String sn = parent(account, pid).get("devSn").getAsString();
        int id = s.nextId();
        JsonObject pwd = from(PASSWORD, "createTime", now(), "devSn", sn, "parentId", pid, "id", id);
        s.userPasswords.add(edit(pwd, f));
        return ok(null);
    }

    private static JsonObject edit(JsonObject pwd, JsonObject f) {
        int state = num(f, "state");
        return set(pwd, "updateTime", now(), "beginTime", optText(f, "beginTime"), "endTime", optText(f, "endTime"),
                "name", text(f, "name"), "NAME", text(f, "name"), "passwordStr", text(f, "passwordStr"), "CONTENT", text(f, "passwordStr"),
                "state", state, "STATUS", state == 1 ? "正常" : "禁用");
    }

    private JsonObject updateDevicePassWord(JsonObject account, JsonObject f) {
        int id = num(f, "devPwId");
        for (JsonObject pwd : s.userPasswords) {
            if (pwd.get("id").getAsInt() == id) {
                s.device(account, pwd.get("devSn").getAsString());
                edit(pwd, f);
                return ok(null);
            }
        }
        throw new StandInServer.Refusal("密码不存在");
    }

    private JsonObject getDevicePassWordsByPid(JsonObject account, JsonObject f) {
        int pid = num(f, "pid");
        parent(account, pid);
        List<JsonObject> children = new ArrayList<>();
        for (JsonObject pwd : s.userPasswords) {
            if (pwd.get("parentId").getAsInt() == pid) {
                children.add(pwd);
            }
        }
        return ok(array(children));
    }

    /** A card not read by the lock has no slot from it: it takes the next free LOCKER_INDEX. */
    private JsonObject addDeviceCard(JsonObject account, JsonObject f) {
        String sn = s.device(account, text(f, "deviceSn")).get("DEV_SN").getAsString();
        List<JsonObject> list = listOf(s.cards, sn);
        int index = 0;
        for (JsonObject c : list) {
            index = Math.max(index, c.get("LOCKER_INDEX").getAsInt());
        }
        int id = s.nextId();
        list.add(from(CARD, "create_time", now(), "update_time", now(), "dev_sn", sn, "card_num", text(f, "cardNum"),
                "name", text(f, "name"), "id", id, "state", 0, "add_way", text(f, "addWay"), "LOCKER_INDEX", index + 1, "STATUS", "正常",
                "CARD_ID", String.valueOf(id), "CONTENT", text(f, "cardNum"), "NAME", text(f, "name")));
        return ok(null);
    }

    /** The multipart part "userImg" arrives as ISO-8859-1 text; it is served back as the account's HEAD_IMG. */
    private JsonObject updateUserPic(JsonObject account, JsonObject f) {
        String name = "head_" + account.get("USER_ID").getAsString() + ".jpg";
        s.files.put(name, text(f, "userImg").getBytes(StandardCharsets.ISO_8859_1));
        account.addProperty("HEAD_IMG", s.fileUrl(name));
        return ok(null);
    }
}
