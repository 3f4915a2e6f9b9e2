/*
 * Stand-in for the app's servers, which cannot be had here:
 * - its backend, api.example:8071 and files.example:8071 (/Domain.svc/...: accounts, sessions,
 *   positions, relations, notes, files, robot notes, config, feedback);
 * - its push socket, server.example:8072;
 * - the Tuling chatbot API, openapi.tuling123.com:80 (POST /openapi/api/v2).
 * A small working server: real state in memory, seeded from seed.json beside this folder,
 * answering only the calls the app makes, computed from each request.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public class StandInServer {
    public static final int USER = 1, ROBOT = 65536;
    public static final String INVALID_SESSION = "Invalid session";
    static final long MATCH_WINDOW_MS = 10 * 60 * 1000;

    /** An account as the app reads it; the transient fields are never sent. */
    public static class Account {
        public int guid;
        public String nickname = "", birthday = "", favorite = "", description = "";
        public boolean sex, robot;
        public double latitude, longitude;
        public transient String name = "", password, robstr;
        public transient int acter = USER;
    }

    /** A relation ("Goods") from AccountID to GoodsID: enabled 0 = request, 1 = accepted, 2 = refused. */
    public static class Relation {
        public int guid, AccountID, GoodsID, enabled;
    }

    /** A note from AccountID (sender) to GoodsID (receiver). */
    public static class Note {
        public int guid, AccountID, GoodsID;
        public String data, createtime;
        public boolean robot;
    }

    /** A note a user posted to a robot, with the time it came (ms). */
    public static class RobotNote {
        public int AccountID, RobotID;
        public String data;
        public long time;
    }

    /** A push socket bound to a session. */
    public static class Conn {
        public final Socket socket;
        public String session;
        public int guid;

        Conn(Socket socket) {
            this.socket = socket;
        }
    }

    static class Seed {
        List<Account> robots;
        List<String> titles;
        Map<String, String> config;
        Map<Integer, Map<String, String>> files;
    }

    static class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    private static StandInServer running;

    public final Map<Integer, Account> accounts = new ConcurrentSkipListMap<>();
    public final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    public final List<Relation> relations = new CopyOnWriteArrayList<>();
    public final List<Note> notes = new CopyOnWriteArrayList<>();
    public final List<RobotNote> robotNotes = new CopyOnWriteArrayList<>();
    public final Map<Integer, Map<String, byte[]>> files = new ConcurrentHashMap<>();
    public final List<Map<String, String>> feedback = new CopyOnWriteArrayList<>();
    public final List<String> titles = new CopyOnWriteArrayList<>();
    public final Map<String, String> config = new ConcurrentHashMap<>();
    public final CopyOnWriteArrayList<Conn> conns = new CopyOnWriteArrayList<>();
    int nextAccount = 1000, nextRelation = 1, nextNote = 1;
    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /** Starts the three listeners once per JVM; false when the ports are taken (e.g. by another stand-in). */
    public static synchronized boolean start() {
        if (running != null) return true;
        StandInServer s = new StandInServer();
        s.load();
        HttpServer api = null, bot;
        ServerSocket push = null;
        try {
            api = HttpServer.create(new InetSocketAddress("127.0.0.1", 8071), 0);
            push = new ServerSocket(8072, 50, InetAddress.getByName("127.0.0.1"));
            bot = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        } catch (IOException e) {
            if (api != null) api.stop(0);
            close(push);
            return false;
        }
        api.createContext("/", s::api);
        bot.createContext("/openapi/api/v2", s::chat);
        final HttpServer[] http = {api, bot};
        final ServerSocket listener = push;
        // One daemon thread starts the HTTP servers (their dispatchers inherit its daemon state, so
        // the caller's JVM can end while they run), then takes the push sockets.
        daemon(() -> {
            for (HttpServer h : http) {
                h.setExecutor(Executors.newCachedThreadPool(StandInServer::daemon));
                h.start();
            }
            s.accept(listener);
        }).start();
        running = s;
        return true;
    }

    public static StandInServer get() {
        return running;
    }

    public static void main(String[] args) throws InterruptedException {
        if (!start()) {
            System.err.println("Ports 8071, 8072 or 80 are taken.");
            System.exit(1);
        }
        System.out.println("Stand-in server on 127.0.0.1 ports 8071, 8072 and 80.");
        Thread.currentThread().join();
    }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    }

    void load() {
        Path path = Paths.get("stubs/server/seed.json");
        if (!Files.exists(path)) path = Paths.get("seed.json");
        Seed seed;
        try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            seed = gson.fromJson(r, Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the seed " + path.toAbsolutePath(), e);
        }
        for (Account a : seed.robots) {
            a.acter = ROBOT;
            a.robot = true;
            accounts.put(a.guid, a);
        }
        titles.addAll(seed.titles);
        config.putAll(seed.config);
        seed.files.forEach((guid, named) -> named.forEach((name, b64) -> store(guid, name, b64)));
    }

    public synchronized int createUser(String name, String password, String nickname, boolean sex, String birthday) {
        Account a = new Account();
        a.guid = nextAccount++;
        a.name = name;
        a.password = password;
        a.nickname = nickname;
        a.sex = sex;
        a.birthday = birthday;
        accounts.put(a.guid, a);
        return a.guid;
    }

    // ---- HTTP ----

    void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String inner;
        try {
            inner = route(path.replaceFirst("(?i)^/domain\\.svc/", "").split("/"), body, ex.getRequestHeaders().getFirst("session"));
            if (inner == null) {
                status = 404;
                inner = error("Unknown call " + path);
            }
        } catch (Fail e) {
            inner = error(e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            inner = error(e.toString());
        }
        // WCF style: the JSON text is sent as a JSON string; only the feedback answer is a plain object.
        send(ex, status, path.toLowerCase().contains("/pidan/file/leavemessage") ? inner : gson.toJson(inner));
    }

    /**
     * In this stub every request gets the same fixed reply that only repeats the posted "info"
     * text, and no API key or user id is checked; the real Tuling chatbot API generates its own
     * answer and requires an API key.
     */
    void chat(HttpExchange ex) throws IOException {
        String info = str(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)), "info");
        String reply = "你说的是“" + info + "”，我在听，接着说说吧。";
        Map<String, Object> values = Collections.singletonMap("values", Collections.singletonMap("text", reply));
        send(ex, 200, gson.toJson(Collections.singletonMap("results", Collections.singletonList(values))));
    }

    static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /** The inner JSON text of the answer to /Domain.svc/{p...}, or null for a call the app does not make. */
    synchronized String route(String[] p, String body, String session) {
        String key = p.length < 2 ? "" : (p[0] + "/" + p[1]).toLowerCase();
        if (key.startsWith("operate/") || key.startsWith("pidan/")) key += p.length > 2 ? "/" + p[2].toLowerCase() : "";
        JsonObject in = parse(body);
        Integer me = session == null ? null : sessions.get(session);
        if (session != null && me == null) throw new Fail(INVALID_SESSION);
        switch (key) {
            case "operate/account/login": {
                Account a = byName(str(in, "sname"));
                if (a == null || a.password == null || !a.password.equals(str(in, "spass"))) throw new Fail("用户名或密码错误");
                return result(login(a));
            }
            case "operate/account/checklogin": {
                if (str(in, "scode").isEmpty()) throw new Fail("验证码错误");
                Account a = byName(str(in, "sname"));
                if (a == null) a = accounts.get(createUser(str(in, "sname"), null, str(in, "sname"), false, "2000-01-01"));
                return result(login(a));
            }
            case "operate/account/loginout":
                need(me);
                sessions.remove(session);
                for (Conn c : conns) if (session.equals(c.session)) close(c);
                return result(me);
            case "operate/account/listposition": {
                need(me);
                double lat = in.get("latitude").getAsDouble(), lon = in.get("longitude").getAsDouble();
                List<Account> near = new ArrayList<>();
                for (Account a : accounts.values()) if (a.acter == USER && (a.latitude != 0 || a.longitude != 0)) near.add(a);
                double k = Math.cos(Math.toRadians(lat));
                near.sort(Comparator.comparingDouble(a -> Math.pow(a.latitude - lat, 2) + Math.pow((a.longitude - lon) * k, 2)));
                return result(near);
            }
            case "get/account": {
                Account a = accounts.get(Integer.parseInt(p[2]));
                return gson.toJson(a == null ? Collections.emptyMap() : Collections.singletonMap(String.valueOf(a.guid), a));
            }
            case "set/account":
                need(me);
                return result(setAccount(account(Integer.parseInt(p[2])), in));
            case "list/account": {
                int acter = in.get("acter").getAsInt();
                List<Account> found = new ArrayList<>();
                for (Account a : accounts.values())
                    if (a.acter == acter && a.name.contains(str(in, "sname")) && a.nickname.contains(str(in, "nickname"))) found.add(a);
                return gson.toJson(found);
            }
            case "set/goods":
                return result(setGoods(need(me), Integer.parseInt(p[2]), in));
            case "delete/goods": {
                need(me);
                int guid = Integer.parseInt(p[2]);
                return result(removeAll(relations, r -> r.guid == guid));
            }
            case "list/goods":
                return gson.toJson(friendRows(need(me)));
            case "set/goodnotes": {
                Note n = addNote(need(me), in.get("GoodsID").getAsInt(), str(in, "data"), false);
                push(n.GoodsID, message("Add/GoodNotes", n));
                return result(n.guid);
            }
            case "list/goodnotes": {
                int from = in.get("AccountID").getAsInt(), to = in.get("GoodsID").getAsInt();
                return gson.toJson(notesWhere(n -> n.AccountID == from && n.GoodsID == to));
            }
            case "get/goodnotes": {
                int a = need(me), b = Integer.parseInt(p[2]);
                return result(notesWhere(n -> between(n, a, b)));
            }
            case "delete/goodnotes": {
                int a = need(me), b = Integer.parseInt(p[2]);
                return result(removeAll(notes, n -> between(n, a, b)));
            }
            case "set/robotnotes":
                return result(robotNote(need(me), in.get("RobotID").getAsInt(), str(in, "data")));
            case "upload/account":
                for (Map.Entry<String, JsonElement> e : in.entrySet()) store(Integer.parseInt(p[2]), e.getKey(), e.getValue().getAsString());
                return result(in.size());
            case "dirfiles/account":
                return result(new ArrayList<>(filesOf(Integer.parseInt(p[2])).keySet()));
            case "downfile/account":
                return hex(filesOf(Integer.parseInt(p[2])).get(p[3]));
            case "delfiles/account": {
                Map<String, byte[]> own = filesOf(Integer.parseInt(p[2]));
                int n = 0;
                for (JsonElement name : JsonParser.parseString(body).getAsJsonArray()) if (own.remove(name.getAsString()) != null) n++;
                return result(n);
            }
            case "operate/config/keyvalue": {
                String value = config.get(str(in, "key"));
                if (value == null) throw new Fail("No such key");
                return result(value);
            }
            case "operate/config/listtitles":
                return result(titles.subList(0, Math.min(titles.size(), in.has("num") ? in.get("num").getAsInt() : titles.size())));
            case "pidan/file/leavemessage":
                feedback.add(gson.fromJson(in, new TypeToken<Map<String, String>>() {
                }.getType()));
                return result("ok");
            default:
                return null;
        }
    }

    // ---- accounts and relations ----

    Account byName(String name) {
        for (Account a : accounts.values()) if (a.acter == USER && a.name.equals(name)) return a;
        return null;
    }

    Account account(int guid) {
        Account a = accounts.get(guid);
        if (a == null) throw new Fail("No such account");
        return a;
    }

    Map<String, Object> login(Account a) {
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, a.guid);
        Map<String, Object> entity = new LinkedHashMap<>();
        entity.put("guid", a.guid);
        entity.put("session", session);
        return entity;
    }

    static int need(Integer me) {
        if (me == null) throw new Fail(INVALID_SESSION);
        return me;
    }

    int setAccount(Account a, JsonObject in) {
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            JsonElement v = e.getValue();
            switch (e.getKey()) {
                case "latitude": a.latitude = v.getAsDouble(); break;
                case "longitude": a.longitude = v.getAsDouble(); break;
                case "nickname": a.nickname = v.getAsString(); break;
                case "sex": a.sex = v.getAsBoolean(); break;
                case "birthday": a.birthday = v.getAsString(); break;
                case "favorite": a.favorite = v.getAsString(); break;
                case "description": a.description = v.getAsString(); break;
                case "robstr": a.robstr = v.getAsString(); break;
                case "robot": a.robot = v.getAsBoolean(); break;
                case "spass": a.password = v.getAsString(); break;
            }
        }
        return a.guid;
    }

    int setGoods(int me, int guid, JsonObject in) {
        Relation r = null;
        if (guid == 0) {
            int to = in.get("GoodsID").getAsInt();
            for (Relation x : relations) if (x.AccountID == me && x.GoodsID == to) r = x;
            if (r == null) {
                r = new Relation();
                r.guid = nextRelation++;
                r.AccountID = me;
                r.GoodsID = to;
                relations.add(r);
            }
        } else {
            for (Relation x : relations) if (x.guid == guid) r = x;
            if (r == null) throw new Fail("No such relation");
        }
        r.enabled = in.has("enabled") ? in.get("enabled").getAsInt() : 0;
        return r.guid;
    }

    List<JsonObject> friendRows(int me) {
        List<JsonObject> rows = new ArrayList<>();
        for (Relation r : relations) {
            if (r.AccountID != me && r.GoodsID != me) continue;
            JsonObject row = gson.toJsonTree(r).getAsJsonObject();
            Account other = accounts.get(r.AccountID == me ? r.GoodsID : r.AccountID);
            if (other != null) {
                row.addProperty("nickname", other.nickname);
                row.addProperty("sex", other.sex);
                row.addProperty("birthday", other.birthday);
                row.addProperty("latitude", other.latitude);
                row.addProperty("longitude", other.longitude);
            }
            rows.add(row);
        }
        return rows;
    }

    /** Whether a relation joins a and b either way, any state (acceptedOnly: only accepted ones). */
    boolean related(int a, int b, boolean acceptedOnly) {
        for (Relation r : relations)
            if ((r.AccountID == a && r.GoodsID == b || r.AccountID == b && r.GoodsID == a) && (!acceptedOnly || r.enabled == 1)) return true;
        return false;
    }

    // ---- notes ----

    Note addNote(int from, int to, String data, boolean robot) {
        Note n = new Note();
        n.guid = nextNote++;
        n.AccountID = from;
        n.GoodsID = to;
        n.data = data;
        n.createtime = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        n.robot = robot;
        notes.add(n);
        return n;
    }

    List<Note> notesWhere(Predicate<Note> which) {
        List<Note> found = new ArrayList<>();
        for (Note n : notes) if (which.test(n)) found.add(n);
        return found;
    }

    static <T> int removeAll(List<T> list, Predicate<T> which) {
        int before = list.size();
        list.removeIf(which);
        return before - list.size();
    }

    static boolean between(Note n, int a, int b) {
        return n.AccountID == a && n.GoodsID == b || n.AccountID == b && n.GoodsID == a;
    }

    /** Stores a note to a robot and sends what it causes; answers the robot's reply. */
    String robotNote(int me, int robotId, String text) {
        Account sender = account(me), robot = account(robotId);
        long now = System.currentTimeMillis();
        RobotNote other = null;
        for (RobotNote r : robotNotes) if (r.RobotID == robotId && r.AccountID != me && now - r.time < MATCH_WINDOW_MS) other = r;
        RobotNote rn = new RobotNote();
        rn.AccountID = me;
        rn.RobotID = robotId;
        rn.data = text;
        rn.time = now;
        robotNotes.add(rn);

        String reply = robot.nickname + "：你说“" + text + "”，能再多说一点吗？";
        Map<String, Object> replyMessage = message("Reply/RobotNotes", reply);
        replyMessage.put("log", gifMentioned(text));
        push(me, replyMessage);

        Map<String, Object> barrage = new LinkedHashMap<>();
        barrage.put("url", "Account/RobotNotes");
        barrage.put("nickname", sender.nickname);
        barrage.put("RobotID", robotId);
        for (Conn c : conns) write(c, gson.toJson(barrage) + "\n");

        if (other != null && !related(me, other.AccountID, false)) {
            // The sender's match goes to every bound socket but the other's: the other sockets
            // show it as a match of others (recommend tab); the other gets its own.
            String line = gson.toJson(match(me, other.AccountID, robot.nickname)) + "\n";
            for (Conn c : conns) if (c.guid != other.AccountID) write(c, line);
            push(other.AccountID, match(other.AccountID, me, robot.nickname));
        }

        Note last = null;
        for (Note n : notes) if (n.AccountID == me) last = n;
        if (last != null && related(me, last.GoodsID, true)) {
            Note n = addNote(me, last.GoodsID, text, true);
            push(me, message("Set/GoodNotes", n));
            push(n.GoodsID, message("Set/GoodNotes", n));
        }
        return reply;
    }

    /** The base name of an account-0 GIF that the text mentions, else "". */
    String gifMentioned(String text) {
        for (String name : filesOf(0).keySet()) {
            String base = name.replaceFirst("\\.gif$", "");
            if (name.endsWith(".gif") && text.contains(base)) return base;
        }
        return "";
    }

    Map<String, Object> match(int to, int other, String title) {
        JsonObject data = gson.toJsonTree(account(other)).getAsJsonObject();
        data.addProperty("AccountID", to);
        Map<String, Object> match = message("Match/Account", data);
        match.put("title", title);
        return match;
    }

    // ---- files ----

    Map<String, byte[]> filesOf(int guid) {
        return files.computeIfAbsent(guid, g -> new ConcurrentSkipListMap<>());
    }

    void store(int guid, String name, String base64) {
        filesOf(guid).put(name, Base64.getMimeDecoder().decode(base64));
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) for (byte b : bytes) sb.append(Character.forDigit(b >> 4 & 15, 16)).append(Character.forDigit(b & 15, 16));
        return sb.toString();
    }

    // ---- socket ----

    void accept(ServerSocket listener) {
        while (true) {
            try {
                Socket socket = listener.accept();
                daemon(() -> serve(new Conn(socket))).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads frames ending in "{}" (no line ends; they may come glued or split). */
    void serve(Conn c) {
        try (Reader in = new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8)) {
            StringBuilder buffer = new StringBuilder();
            char[] chars = new char[1024];
            for (int n; (n = in.read(chars)) > 0; ) {
                buffer.append(chars, 0, n);
                for (int end; (end = buffer.indexOf("{}")) >= 0; buffer.delete(0, end + 2)) {
                    String frame = buffer.substring(0, end).trim();
                    if (frame.startsWith("Binding/")) {
                        String session = frame.substring("Binding/".length()).trim();
                        Integer guid = sessions.get(session);
                        if (guid == null) {
                            c.socket.getOutputStream().write("Server connect failed!".getBytes(StandardCharsets.UTF_8));
                            c.socket.getOutputStream().flush();
                            return;
                        }
                        c.session = session;
                        c.guid = guid;
                        conns.addIfAbsent(c);
                    } else if (frame.equals("Ping/Close")) {
                        return;
                    }
                }
            }
        } catch (IOException ignored) {
            // the client went away
        } finally {
            close(c);
        }
    }

    static Map<String, Object> message(String url, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("url", url);
        m.put("data", data);
        return m;
    }

    void push(int guid, Map<String, Object> message) {
        String line = gson.toJson(message) + "\n";
        for (Conn c : conns) if (c.guid == guid) write(c, line);
    }

    void write(Conn c, String line) {
        try {
            synchronized (c) {
                c.socket.getOutputStream().write(line.getBytes(StandardCharsets.UTF_8));
                c.socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            close(c);
        }
    }

    void close(Conn c) {
        conns.remove(c);
        close(c.socket);
    }

    static void close(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    // ---- JSON helpers ----

    static JsonObject parse(String body) {
        return body.trim().startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
    }

    static String str(JsonObject in, String key) {
        return in.has(key) && !in.get(key).isJsonNull() ? in.get(key).getAsString() : "";
    }

    String result(Object value) {
        return gson.toJson(Collections.singletonMap("Result", value));
    }

    String error(String message) {
        return gson.toJson(Collections.singletonMap("Error", message));
    }
}
