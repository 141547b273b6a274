// Stand-in for the app's backend server, for tests and the start: an in-memory HTTP server that answers the app's afinal `.do` actions and its Retrofit calls from what earlier requests stored.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The store is public so that tests can check what a request stored. Records are Gson objects
 * carrying the field names of the app's DTOs, so a record reads as the screens will see it.
 */
public final class StandInServer {

    /** Accounts by phone (USER_NAME): USER_ID, USER_NAME, USER_PWD, ISPRO, NICK_NAME, HEAD_IMG, PUSH_ID. */
    public final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    /** TOKEN returned by Login.do (also the Retrofit accesstoken) → phone. */
    public final Map<String, String> tokens = new HashMap<>();
    /** Verification code issued by GetVeriCode.do, by phone. */
    public final Map<String, String> codes = new HashMap<>();
    /** Houses by HOUSE_ID (HouseDto.House fields). */
    public final Map<String, JsonObject> houses = new LinkedHashMap<>();
    /** Phones of the users added to a house, by HOUSE_ID. */
    public final Map<String, List<String>> houseUsers = new HashMap<>();
    /** What hwUploadBaseInfo.do stored, by DEV_SN: DEV_SN, LOC_MAC, HW_V, SF_V. */
    public final Map<String, JsonObject> factoryInfo = new LinkedHashMap<>();
    /**
     * Rooms by id (RoomAddDto.Room fields): one per door number of a house's AREA_NAME, which
     * AddHouseActivity sends as a shared flat's door numbers joined by "," (else "公区").
     */
    public final Map<Integer, JsonObject> rooms = new LinkedHashMap<>();
    /** Devices added to a room through Retrofit addDevice, by deviceSn (DeviceDataDto.DeviceData.RoomDevice fields plus dev_type). */
    public final Map<String, JsonObject> roomDevices = new LinkedHashMap<>();
    /** Devices added to a house, by DEV_SN (DeviceDataDto.DeviceData fields plus HOUSE_ID). */
    public final Map<String, JsonObject> devices = new LinkedHashMap<>();
    /** Lock settings by DEV_SN (LockDto.BlueData fields plus ELEC, the battery level). */
    public final Map<String, JsonObject> lockSettings = new HashMap<>();
    /** Per lock (DEV_SN) lists of CardDto.Card, FingerDto.Finger and PasswordDto.Password records. */
    public final Map<String, List<JsonObject>> cards = new HashMap<>();
    public final Map<String, List<JsonObject>> fingers = new HashMap<>();
    public final Map<String, List<JsonObject>> localPasswords = new HashMap<>();
    public final Map<String, List<JsonObject>> remotePasswords = new HashMap<>();
    /** User passwords made through Retrofit (PasswordDto.Password, parentId = the password they hang on). */
    public final List<JsonObject> userPasswords = new ArrayList<>();
    /** Phones given a remote password, by DEV_SN + "/" + LOCKER_INDEX. */
    public final Map<String, List<String>> remotePasswordPhones = new HashMap<>();
    /** Temporary passwords handed out, by DEV_SN: TIMESTAMP, PWD. */
    public final Map<String, List<JsonObject>> tempPasswords = new HashMap<>();
    /** Unlock records by DEV_SN (LOCKREC_ID, NAME, TYPE, CREAT_TIME), newest first. */
    public final Map<String, List<JsonObject>> unlockRecords = new HashMap<>();
    /** Alarm messages by phone (TITLE, CONTENT, TYPE, CREAT_TIME), newest first. */
    public final Map<String, List<JsonObject>> alarmMessages = new HashMap<>();
    /** Latest firmware by DEV_TYPE ("blelocker" / "blehost"): VER, URL. */
    public final Map<String, JsonObject> firmware = new HashMap<>();
    /** Files served under /files/<name>. */
    public final Map<String, byte[]> files = new HashMap<>();
    /** VersionDto.Version of the app's latest version, null until set. */
    public JsonObject latestAppVersion;

    static final String HOUSE = "{update_time:'',create_time:'',admin_user_id:0,house_name:'',house_state:0,house_addr:'',id:0,"
            + "house_type:0,HOUSE_ID:'',HOUSE_ADDR:'',AREA_NAME:'',HOUSE_NAME:'',USE_TYPE:'',ALARM_TEL:[]}";
    static final String DEVICE = "{DEV_TYPE:'',LOC_MAC:'',DEV_SN:'',AREA_NAME:'',DEVICE_ID:'',DEV_NAME:'',MODEL_NAME:'',"
            + "STATUS:'离线',HW_V:'',SF_V:'',HOUSE_ID:''}";
    static final String ROOM = "{room_name:'',house_id:0,create_time:'',id:0,room_state:1,room_type:0}";
    static final String SETTINGS = "{REC_EN:false,RMT_SN:'',RMT_MAC:'',SOUND:8,ELECTRICITY:20,RMTPWD_EN:'0',TEMPWD_EN:'0',ELEC:'100'}";
    static final String CARD = "{create_time:'',end_time:'',begin_time:'',sync_state:0,type:0,dev_sn:'',card_num:'',update_time:'',"
            + "parent_id:0,name:'',id:0,state:0,add_way:'',LOCKER_INDEX:0,STATUS:'',END_TIME:0,CARD_ID:'',STA_TIME:0,CONTENT:'',NAME:''}";
    static final String FINGER = "{update_time:'',create_time:'',parent_id:0,end_time:'',name:'',begin_time:'',sync_state:0,id:0,"
            + "fingerprint_data:'',state:0,type:0,dev_sn:'',NAME:'',CONTENT:'',LOCKER_INDEX:0,LOCPWD_ID:'',STA_TIME:0,END_TIME:0,"
            + "STATUS:'',ISALARM:0}";
    static final String PASSWORD = "{createTime:'',endTime:'',beginTime:'',syncState:0,type:0,devSn:'',updateTime:'',passwordNum:0,"
            + "parentId:0,name:'',id:0,state:0,passwordStr:'',start:'',end:'',RMTPWD_ID:'',NAME:'',LOCKER_INDEX:0,CONTENT:'',"
            + "ISSYNC:false,STA_TIME:0,END_TIME:0,STATUS:'',ISALARM:0}";
    static final String VERSION = "{is_download:0,file_name:'',ver_code:0,ver_txt:'',id:0,url:'',update_message:'',type:'',VER:'',"
            + "TYPE:'',URL:'',CONTENT:''}";

    private HttpServer http;
    private ExecutorService pool;
    private final AfinalActions afinal = new AfinalActions(this);
    private final RetrofitCalls retrofit = new RetrofitCalls(this);
    private final Random random = new Random();
    private int lastId;

    public static StandInServer start() {
        StandInServer s = new StandInServer();
        try {
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        s.pool = Executors.newFixedThreadPool(4);
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---- seeding, for what no request of the app creates ----

    /** The verification code last issued to this phone (the real server sends it by SMS). */
    public synchronized String codeFor(String phone) {
        return codes.get(phone);
    }

    public synchronized void addUnlockRecord(String devSn, String name, String type, long epochMillis) {
        listOf(unlockRecords, devSn).add(0, obj("LOCKREC_ID", String.valueOf(nextId()), "NAME", name, "TYPE", type,
                "CREAT_TIME", date(epochMillis)));
    }

    public synchronized void addAlarmMessage(String userName, String title, String content, String type, long epochMillis) {
        listOf(alarmMessages, userName).add(0, obj("TITLE", title, "CONTENT", content, "TYPE", type, "CREAT_TIME", date(epochMillis)));
    }

    /** The APK is served as /files/homestay<ver>.apk. */
    public synchronized void setLatestAppVersion(String ver, String content, byte[] apk) {
        String name = "homestay" + ver + ".apk";
        files.put(name, apk);
        latestAppVersion = from(VERSION, "id", nextId(), "file_name", name, "ver_txt", ver, "url", fileUrl(name),
                "update_message", content, "type", "ANDROID", "VER", ver, "TYPE", "ANDROID", "URL", fileUrl(name), "CONTENT", content);
    }

    /** Latest firmware of a device type ("blelocker" or "blehost"), served as /files/<devType>_<version>.bin. */
    public synchronized void setFirmware(String devType, String version, byte[] bin) {
        String name = devType + "_" + version + ".bin";
        files.put(name, bin);
        firmware.put(devType, obj("VER", version, "URL", fileUrl(name)));
    }

    /** ISPRO of an account (1 shows the Bluetooth pass-through entry). */
    public synchronized void setPro(String userName, boolean pro) {
        accounts.get(userName).addProperty("ISPRO", pro ? 1 : 0);
    }

    /** Battery level a lock reported (ELEC). */
    public synchronized void setBattery(String devSn, int percent) {
        lockSettings.get(devSn).addProperty("ELEC", String.valueOf(percent));
    }

    /** Whether a device is connected to the server (STATUS "在线" / "离线"). */
    public synchronized void setOnline(String devSn, boolean online) {
        devices.get(devSn).addProperty("STATUS", online ? "在线" : "离线");
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/files/")) {
                byte[] file;
                synchronized (this) {
                    file = files.get(path.substring("/files/".length()));
                }
                send(ex, file == null ? 404 : 200, file == null ? new byte[0] : file, "application/octet-stream");
                return;
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> fields = type != null && type.startsWith("multipart/form-data")
                    ? multipart(body, type.substring(type.indexOf("boundary=") + "boundary=".length()))
                    : form(new String(body, StandardCharsets.UTF_8));
            JsonObject answer;
            synchronized (this) {
                if (path.endsWith(".do")) {
                    String[] seg = path.substring(0, path.length() - ".do".length()).split("/");
                    answer = seg.length < 2 ? null : afinal.answer(seg[seg.length - 2] + "/" + seg[seg.length - 1], fields.get("param"));
                } else {
                    answer = retrofit.answer(path.substring(1), ex.getRequestHeaders().getFirst("accesstoken"), fields);
                }
            }
            if (answer == null) {
                send(ex, 404, new byte[0], "text/plain");
            } else {
                send(ex, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
            }
        } catch (RuntimeException e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            send(ex, 500, trace.toString().getBytes(StandardCharsets.UTF_8), "text/plain;charset=UTF-8");
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    /** Part contents are kept as ISO-8859-1 text, one char per byte (see RetrofitCalls.updateUserPic). */
    private static Map<String, String> multipart(byte[] body, String boundary) {
        Map<String, String> fields = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (headerEnd < 0 || name < 0 || name > headerEnd) {
                continue;
            }
            String key = part.substring(name + "name=\"".length(), part.indexOf('"', name + "name=\"".length()));
            String value = part.substring(headerEnd + 4);
            fields.put(key, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return fields;
    }

    // ---- shared by the two ways ----

    /** A request the real server would refuse; its message goes back in msg. */
    static final class Refusal extends RuntimeException {
        Refusal(String msg) {
            super(msg);
        }
    }

    JsonObject accountByToken(String token) {
        String phone = token == null ? null : tokens.get(token);
        if (phone == null) {
            throw new Refusal("登录已失效,请重新登录");
        }
        return accounts.get(phone);
    }

    int nextId() {
        return ++lastId;
    }

    String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    String fileUrl(String name) {
        return url() + "/files/" + name;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** The day (yyyy-MM-dd) of a CREAT_TIME; the screens send it back as DATE to delete a day. */
    static String day(JsonObject record) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(record.getAsJsonObject("CREAT_TIME").get("time").getAsLong()));
    }

    /** A java.util.Date as a server serialises it. */
    static JsonObject date(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return obj("date", c.get(Calendar.DAY_OF_MONTH), "day", c.get(Calendar.DAY_OF_WEEK) - 1, "hours", c.get(Calendar.HOUR_OF_DAY),
                "minutes", c.get(Calendar.MINUTE), "month", c.get(Calendar.MONTH), "nanos", 0, "seconds", c.get(Calendar.SECOND),
                "time", ms, "timezoneOffset", -(c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / 60000,
                "year", c.get(Calendar.YEAR) - 1900);
    }

    static JsonObject obj(Object... kv) {
        return set(new JsonObject(), kv);
    }

    /** A record from a DTO template (every field with its JSON type) with the given values set. */
    static JsonObject from(String template, Object... kv) {
        return set(JsonParser.parseString(template).getAsJsonObject(), kv);
    }

    static JsonObject set(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            String key = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement) {
                o.add(key, (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty(key, (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty(key, (Boolean) v);
            } else {
                o.addProperty(key, v == null ? "" : v.toString());
            }
        }
        return o;
    }

    static JsonArray array(Iterable<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) {
            a.add(e);
        }
        return a;
    }

    static <T> List<T> listOf(Map<String, List<T>> map, String key) {
        List<T> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        return list;
    }

    /** Required text field of a request. */
    static String text(JsonObject p, String key) {
        JsonElement e = p.get(key);
        if (e == null || e.isJsonNull()) {
            throw new Refusal("缺少参数" + key);
        }
        return e.getAsString();
    }

    /** Optional text field of a request, "" when absent. */
    static String optText(JsonObject p, String key) {
        JsonElement e = p.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** Required number field of a request, sent either as a number or as decimal text. */
    static int num(JsonObject p, String key) {
        try {
            return (int) Long.parseLong(text(p, key));
        } catch (NumberFormatException e) {
            throw new Refusal("参数" + key + "有误");
        }
    }

    boolean sees(JsonObject account, JsonObject house) {
        return house.get("admin_user_id").getAsInt() == account.get("USER_ID").getAsInt()
                || listOf(houseUsers, house.get("HOUSE_ID").getAsString()).contains(account.get("USER_NAME").getAsString());
    }

    List<JsonObject> housesOf(JsonObject account) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject h : houses.values()) {
            if (sees(account, h)) {
                list.add(h);
            }
        }
        return list;
    }

    JsonObject house(JsonObject account, String houseId) {
        JsonObject h = houses.get(houseId);
        if (h == null || !sees(account, h)) {
            throw new Refusal("房屋不存在");
        }
        return h;
    }

    JsonObject device(JsonObject account, String devSn) {
        JsonObject d = devices.get(devSn);
        if (d == null || !sees(account, houses.get(d.get("HOUSE_ID").getAsString()))) {
            throw new Refusal("设备不存在");
        }
        return d;
    }

    /** A stored record with this id among the local, remote and user passwords, or null. */
    JsonObject passwordById(int id) {
        List<List<JsonObject>> lists = new ArrayList<>(localPasswords.values());
        lists.addAll(remotePasswords.values());
        lists.add(userPasswords);
        for (List<JsonObject> list : lists) {
            for (JsonObject p : list) {
                if (p.get("id").getAsInt() == id) {
                    return p;
                }
            }
        }
        return null;
    }

    void deleteHouse(JsonObject account, String houseId) {
        JsonObject h = house(account, houseId);
        if (h.get("admin_user_id").getAsInt() != account.get("USER_ID").getAsInt()) {
            throw new Refusal("只有房屋管理员可以删除房屋");
        }
        for (JsonObject d : new ArrayList<>(devices.values())) {
            if (d.get("HOUSE_ID").getAsString().equals(houseId)) {
                deleteDevice(d.get("DEV_SN").getAsString());
            }
        }
        for (JsonObject r : roomsOf(h)) {
            dropRoom(r);
        }
        houses.remove(houseId);
        houseUsers.remove(houseId);
    }

    List<JsonObject> roomsOf(JsonObject house) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : rooms.values()) {
            if (r.get("house_id").getAsInt() == house.get("id").getAsInt()) {
                list.add(r);
            }
        }
        return list;
    }

    /** A room goes with the devices added to it. */
    private void dropRoom(JsonObject room) {
        int id = room.get("id").getAsInt();
        roomDevices.values().removeIf(d -> d.get("room_id").getAsInt() == id);
        rooms.remove(id);
    }

    /** Keeps a house's rooms in step with the door numbers of its AREA_NAME, after it is added or edited. */
    void syncRooms(JsonObject house) {
        List<String> doors = new ArrayList<>();
        for (String door : house.get("AREA_NAME").getAsString().split(",")) {
            if (!door.trim().isEmpty()) {
                doors.add(door.trim());
            }
        }
        for (JsonObject r : roomsOf(house)) {
            if (!doors.remove(r.get("room_name").getAsString())) {
                dropRoom(r);
            }
        }
        for (String door : doors) {
            int id = nextId();
            rooms.put(id, from(ROOM, "room_name", door, "house_id", house.get("id"), "create_time", now(), "id", id));
        }
    }

    /** Unbinds a device: it and everything stored for it go; what hwUploadBaseInfo stored stays. */
    void deleteDevice(String devSn) {
        devices.remove(devSn);
        lockSettings.remove(devSn);
        cards.remove(devSn);
        fingers.remove(devSn);
        localPasswords.remove(devSn);
        remotePasswords.remove(devSn);
        tempPasswords.remove(devSn);
        unlockRecords.remove(devSn);
        remotePasswordPhones.keySet().removeIf(k -> k.startsWith(devSn + "/"));
        for (Iterator<JsonObject> it = userPasswords.iterator(); it.hasNext(); ) {
            if (it.next().get("devSn").getAsString().equals(devSn)) {
                it.remove();
            }
        }
    }
}
