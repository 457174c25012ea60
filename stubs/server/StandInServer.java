/*
 * Stand-in for the app's REST server (which is not available here): a small in-memory server on 127.0.0.1
 * built on the JDK's HTTP server and gson. It registers devices, issues tokens, hands out its configuration,
 * stores uploads, answers Wi-Fi map queries, keeps avatars with their statistics, push messages, the
 * disclaimer and the contributors page. Run alone with "java server.StandInServer [port]" or in-process
 * through start(port).
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

public class StandInServer {
    /** JSON dates as the app writes them (GsonRequest.buildGsonParser). */
    static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").serializeNulls().create();
    static final String SPEED_TAG = "speedtest";
    static final long DAY = 86400000L;

    /** Lifetime of the tokens it issues, in milliseconds. */
    public volatile long tokenLifetimeMs = 3600000;
    /** The disclaimer page; a new text gets a new URL, so the app shows it again. */
    public volatile String disclaimer = "<html><body><h1>Disclaimer</h1><p>Measures are collected anonymously.</p></body></html>";

    private final HttpServer http;
    private SpeedTestTargets targets;
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Object[]> tokens = new HashMap<>();  // token -> {device, expiry}
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<String[]> messages = new ArrayList<>();     // {hash, text}

    static class Item { final long at = System.currentTimeMillis(); String kind; JsonObject data; }
    static class Device { int id; String secret, hash; JsonObject info; final Map<String, JsonObject> sources = new HashMap<>(); final Map<String, Item> items = new LinkedHashMap<>(); }
    static class User { String name, password, image; final List<Link> links = new ArrayList<>(); }
    static class Link { Device device; String devicename; long start, end; boolean withAnonymous; }
    static class Refused extends Exception { final int code; Refused(int code, String m) { super(m); this.code = code; } }

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
    }

    public static StandInServer start(int port) {
        try {
            StandInServer s = new StandInServer(port);
            s.targets = SpeedTestTargets.register(s.http);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        System.out.println("Stand-in server at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public HttpServer http() { return http; }

    public void stop() {
        http.stop(0);
        targets.close();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
        int code = 200;
        String out, type = "application/json; charset=utf-8";
        try {
            String raw = read(ex.getRequestBody());
            JsonObject in = raw.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(raw).getAsJsonObject();
            synchronized (this) {
                if (path.startsWith("/disclaimer/")) { out = disclaimer; type = "text/html; charset=utf-8"; }
                else if (path.equals("/contributors/mobile")) { device(ex); out = contributors(); type = "text/html; charset=utf-8"; }
                else out = GSON.toJson(route(path, in, ex));
            }
        } catch (Refused r) {
            code = r.code;
            out = "{\"message\":" + GSON.toJson(r.getMessage()) + "}";
        } catch (RuntimeException e) {
            code = 400;
            out = "{\"message\":" + GSON.toJson(String.valueOf(e)) + "}";
        }
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    private Object route(String path, JsonObject in, HttpExchange ex) throws Refused {
        switch (path) {
            case "/public/srm/authenticate": return authenticate(in);
            case "/public/srm/networkinfo": {
                String peer = ex.getRemoteAddress().getAddress().getHostAddress(), fwd = ex.getRequestHeaders().getFirst("X-Forwarded-For");
                JsonObject r = new JsonObject();
                r.addProperty("useraddress", peer);
                r.addProperty("reportedip", fwd != null ? fwd.split(",")[0].trim() : peer);
                return r;
            }
            case "/admin/pushmessage": {  // test hook: adds a push message {text}
                String text = str(in, "text");
                messages.add(new String[]{sha(messages.size() + ":" + text + ":" + System.nanoTime()), text});
                return new JsonObject();
            }
        }
        Device d = device(ex);
        switch (path) {
            case "/public/srm/getconfigurationinfo": {
                JsonObject conf = configuration();
                JsonObject r = new JsonObject();
                r.addProperty("hasToReload", !str(conf, "hash").equals(str(in, "hash")));
                r.add("configuration", conf);
                return r;
            }
            case "/public/srm/sendcellinfo": case "/public/srm/sendwifiinfo":
                in.addProperty("kind", path.endsWith("cellinfo") ? "cell" : "wifi");
                d.sources.put(str(in, "signalsourceid"), in);
                return in;
            case "/public/srm/sendmeasures":
                for (String kind : new String[]{"cell", "wifi"})
                    if (in.has(kind + "MeasureStructures") && in.get(kind + "MeasureStructures").isJsonArray())
                        for (JsonElement m : in.getAsJsonArray(kind + "MeasureStructures"))
                            store(d, kind, m.getAsJsonObject(), str(m.getAsJsonObject(), "signalsourceid") + "|" + str(m.getAsJsonObject(), "time"));
                return new JsonObject();
            case "/public/srm/sendspeedtest": store(d, "test", in, str(in, "starttime")); return new JsonObject();
            case "/public/srm/messages": store(d, "message", in, UUID.randomUUID().toString()); return new JsonObject();
            case "/public/srm/getmeasures": return measures(in);
            case "/public/srm/getpushmessages": return pushMessages(in);
            case "/public/srm/avatar/checkusername": {
                String name = str(in, "username");
                JsonObject r = new JsonObject();
                boolean valid = name != null && name.matches("[A-Za-z0-9_.@-]{3,40}");
                if (valid && users.containsKey(name.toLowerCase(Locale.ROOT))) throw new Refused(400, "user name taken");
                r.addProperty("usernamevalid", valid);
                if (!valid) r.addProperty("message", "A user name has 3 to 40 letters, digits or _.@-");
                return r;
            }
            case "/public/srm/avatar/update": {
                User u = users.get(key(in));
                String pw = str(in, "currentpassword"), np = str(in, "newpassword");
                if (u == null && pw == null) {
                    if (key(in).length() < 3 || np == null || np.isEmpty()) throw new Refused(400, "user name and password needed");
                    u = new User();
                    u.name = str(in, "username").trim();
                    users.put(key(in), u);
                } else check(u, pw);
                if (np != null) u.password = np;
                if (str(in, "image") != null) u.image = str(in, "image");
                if (bool(in, "linktodevice")) link(u, d, in);
                return info(u, in);
            }
            case "/public/srm/avatar/login": {
                User u = users.get(key(in));
                check(u, str(in, "currentpassword"));
                link(u, d, in);
                return info(u, in);
            }
            case "/public/srm/avatar/get": {
                User u = users.get(key(in));
                check(u, str(in, "currentpassword"));
                return info(u, in);
            }
            case "/public/srm/avatar/logout": {
                User u = users.get(key(in));
                if (u != null) for (Link l : u.links) if (l.device == d && l.end == 0) l.end = System.currentTimeMillis();
                JsonObject r = new JsonObject();
                r.addProperty("username", str(in, "username"));
                return r;
            }
        }
        throw new Refused(404, "no such call: " + path);
    }

    private JsonObject authenticate(JsonObject in) throws Refused {
        String id = str(in, "instanceid"), secret = str(in, "secret");
        if (id == null || secret == null) throw new Refused(400, "instanceid and secret needed");
        Device d = devices.get(id);
        if (d == null) {
            d = new Device();
            d.id = devices.size() + 1;
            d.secret = secret;
            d.hash = sha(id).substring(0, 16);
            devices.put(id, d);
        } else if (!d.secret.equals(secret)) throw new Refused(401, "wrong secret");
        d.info = in;
        String token = UUID.randomUUID().toString();
        tokens.put(token, new Object[]{d, System.currentTimeMillis() + tokenLifetimeMs});
        JsonObject r = new JsonObject();
        r.addProperty("tokenString", token);
        r.addProperty("expiresIn", tokenLifetimeMs);
        return r;
    }

    /** The device of the request's Bearer token; a missing, unknown or expired token is refused. */
    private Device device(HttpExchange ex) throws Refused {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        Object[] t = h != null && h.startsWith("Bearer ") ? tokens.get(h.substring(7)) : null;
        if (t == null || (Long) t[1] < System.currentTimeMillis()) throw new Refused(401, "missing or expired token");
        return (Device) t[0];
    }

    private JsonObject configuration() {
        JsonObject c = new JsonObject();
        JsonArray servers = new JsonArray();
        servers.add(server("srm", url(), null, null));
        servers.add(server(SPEED_TAG, "127.0.0.1", "http", http.getAddress().getPort()));
        servers.add(server("web", url(), null, null));
        c.add("servers", servers);
        c.addProperty("disclaimerUrl", url() + "/disclaimer/" + sha(disclaimer).substring(0, 12));
        c.add("tests", new JsonArray());
        c.addProperty("hash", sha(c.toString()));
        return c;
    }

    private static JsonObject server(String type, String host, String protocol, Integer port) {
        JsonObject s = new JsonObject();
        s.addProperty("type", type);
        s.addProperty("host", host);
        s.addProperty("protocol", protocol);
        s.addProperty("port", port);
        return s;
    }

    private static void store(Device d, String kind, JsonObject data, String key) {
        if (d.items.containsKey(kind + "|" + key)) return;  // a repeated upload is stored once
        Item i = new Item();
        i.kind = kind;
        i.data = data;
        d.items.put(kind + "|" + key, i);
    }

    /** Open Wi-Fi networks inside the bounds, each at its strongest measure, clustered beyond count. */
    private JsonObject measures(JsonObject q) {
        Map<String, double[]> best = new LinkedHashMap<>();  // bssid -> {lat, lon, level}
        Map<String, String> ssid = new HashMap<>();
        for (Device d : devices.values())
            for (Item i : d.items.values()) {
                JsonObject src = d.sources.get(str(i.data, "signalsourceid")), loc = obj(i.data, "location");
                if (!i.kind.equals("wifi") || src == null || loc == null || (bool(q, "opened") && !bool(src, "opened"))) continue;
                double lat = num(loc, "loclat"), lon = num(loc, "loclng"), level = num(i.data, "level");
                if (lat < num(q, "minlat") || lat > num(q, "maxlat") || lon < num(q, "minlon") || lon > num(q, "maxlon")) continue;
                String bssid = str(src, "bssid");
                double[] b = best.get(bssid);
                if (b == null && best.size() >= num(q, "maxrows")) continue;
                if (b == null || level > b[2]) best.put(bssid, new double[]{lat, lon, level});
                ssid.put(bssid, str(src, "ssid"));
            }
        int count = (int) num(q, "count");
        Map<String, List<String>> cells = new LinkedHashMap<>();
        int k = best.size() > count ? Math.max(1, (int) Math.sqrt(count)) : 0;
        for (Map.Entry<String, double[]> e : best.entrySet()) {
            String cell = k == 0 ? e.getKey() : cellOf(e.getValue()[0], num(q, "minlat"), num(q, "maxlat"), k) + ":" + cellOf(e.getValue()[1], num(q, "minlon"), num(q, "maxlon"), k);
            cells.computeIfAbsent(cell, c -> new ArrayList<>()).add(e.getKey());
        }
        List<JsonObject> wifi = new ArrayList<>();
        for (List<String> members : cells.values()) {
            JsonObject w = new JsonObject();
            double lat = 0, lon = 0;
            for (String m : members) { lat += best.get(m)[0] / members.size(); lon += best.get(m)[1] / members.size(); }
            w.addProperty("lat", lat);
            w.addProperty("lon", lon);
            w.addProperty("iscluster", members.size() > 1);
            w.addProperty("ssid", members.size() > 1 ? null : ssid.get(members.get(0)));
            JsonObject extra = new JsonObject();
            extra.addProperty("title", members.size() + " open networks");
            if (members.size() > 1) w.add("extra", extra);
            wifi.add(w);
        }
        double lat0 = num(q, "lat"), lon0 = num(q, "lon");
        wifi.sort((a, b) -> Double.compare(dist(a, lat0, lon0), dist(b, lat0, lon0)));
        JsonObject r = new JsonObject();
        r.add("wifi", GSON.toJsonTree(wifi.subList(0, Math.min(count, wifi.size()))));
        return r;
    }

    private static int cellOf(double v, double min, double max, int k) {
        return max > min ? Math.min(k - 1, (int) ((v - min) / (max - min) * k)) : 0;
    }

    private static double dist(JsonObject w, double lat, double lon) {
        return Math.hypot(num(w, "lat") - lat, num(w, "lon") - lon);
    }

    /** After a known hash: the messages that follow it, else the newest ones; oldest first, at most count. */
    private JsonObject pushMessages(JsonObject in) {
        int from = 0, count = (int) num(in, "count");
        for (int i = 0; i < messages.size(); i++) if (messages.get(i)[0].equals(str(in, "hash"))) from = i + 1;
        if (from == 0) from = Math.max(0, messages.size() - count);
        JsonArray list = new JsonArray();
        for (String[] m : messages.subList(from, Math.min(messages.size(), from + count))) {
            JsonObject o = new JsonObject();
            o.addProperty("hash", m[0]);
            o.addProperty("text", m[1]);
            list.add(o);
        }
        JsonObject r = new JsonObject();
        r.add("messages", list);
        return r;
    }

    private static void check(User u, String password) throws Refused {
        if (u == null || password == null || !password.equals(u.password)) throw new Refused(400, "wrong user name or password");
    }

    /** Links the device to the user (ends its links to others); withanonymous also gives it the earlier uploads. */
    private void link(User u, Device d, JsonObject in) {
        long now = System.currentTimeMillis();
        Link open = null;
        for (User o : users.values()) for (Link l : o.links) if (l.device == d && l.end == 0) { if (o == u) open = l; else l.end = now; }
        if (open == null) {
            open = new Link();
            open.device = d;
            open.start = now;
            open.withAnonymous = bool(in, "withanonymous");
            u.links.add(open);
        }
        open.devicename = str(in, "devicename");
    }

    private JsonObject info(User u, JsonObject in) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonArray links = new JsonArray(), devs = new JsonArray(), stats = new JsonArray();
        List<Device> seen = new ArrayList<>();
        for (Link l : u.links) {
            if (bool(in, "onlyactive") && l.end != 0) continue;
            JsonObject o = new JsonObject();
            o.addProperty("deviceid", l.device.id);
            o.addProperty("devicehash", l.device.hash);
            o.addProperty("devicename", l.devicename);
            o.addProperty("starttime", iso.format(new Date(l.start)));
            o.addProperty("endtime", l.end == 0 ? null : iso.format(new Date(l.end)));
            links.add(o);
            if (seen.contains(l.device)) continue;
            seen.add(l.device);
            JsonObject dv = new JsonObject();
            dv.addProperty("hash", l.device.hash);
            for (String f : new String[]{"osname", "osversion", "model", "hardware"}) dv.addProperty(f, str(l.device.info, f));
            devs.add(dv);
        }
        seen.add(0, null);
        for (Device d : seen) for (String mode : new String[]{null, "DAY", "WEEK", "MONTH", "YEAR"}) stats.add(stat(u, d, mode));
        JsonObject r = new JsonObject();
        r.addProperty("username", u.name);
        r.addProperty("image", u.image);
        r.add("links", links);
        r.add("devices", devs);
        r.add("stats", stats);
        return r;
    }

    /** Uploads of the user's devices (of d alone when given) made while linked, in the period of mode. */
    private static JsonObject stat(User u, Device d, String mode) {
        long now = System.currentTimeMillis(), from = mode == null ? 0 : now - DAY * (mode.equals("DAY") ? 1 : mode.equals("WEEK") ? 7 : mode.equals("MONTH") ? 30 : 365);
        Map<String, Integer> n = new HashMap<>();
        List<Device> counted = new ArrayList<>();
        for (Link l : u.links) {
            if ((d != null && l.device != d) || counted.contains(l.device)) continue;
            counted.add(l.device);
            for (Item i : l.device.items.values()) {
                boolean linked = false;
                for (Link m : u.links) linked |= m.device == l.device && (i.at >= m.start || m.withAnonymous) && (m.end == 0 || i.at <= m.end);
                if (linked && i.at >= from) n.merge(i.kind, 1, Integer::sum);
            }
        }
        JsonObject s = new JsonObject();
        s.addProperty("devicehash", d == null ? null : d.hash);
        s.addProperty("mode", mode);
        for (String kind : new String[]{"cell", "wifi"}) s.addProperty(kind, n.getOrDefault(kind, 0));
        s.addProperty("tests", n.getOrDefault("test", 0));
        s.addProperty("points", n.getOrDefault("cell", 0) + n.getOrDefault("wifi", 0) + 10 * n.getOrDefault("test", 0));
        return s;
    }

    private String contributors() {
        List<Object[]> rows = new ArrayList<>();
        for (User u : users.values()) { JsonObject s = stat(u, null, null); rows.add(new Object[]{u.name, num(s, "cell") + num(s, "wifi"), num(s, "tests"), num(s, "points")}); }
        rows.sort((a, b) -> Double.compare((Double) b[3], (Double) a[3]));
        StringBuilder h = new StringBuilder("<html><body><h1>Contributors</h1><table><tr><th>#</th><th>User</th><th>Measures</th><th>Tests</th><th>Points</th></tr>");
        for (int i = 0; i < rows.size(); i++)
            h.append(String.format(Locale.US, "<tr><td>%d</td><td>%s</td><td>%.0f</td><td>%.0f</td><td>%.0f</td></tr>", i + 1,
                    rows.get(i)[0].toString().replace("&", "&amp;").replace("<", "&lt;"), rows.get(i)[1], rows.get(i)[2], rows.get(i)[3]));
        return h.append("</table></body></html>").toString();
    }

    private static String key(JsonObject in) {
        String n = str(in, "username");
        return n == null ? "" : n.trim().toLowerCase(Locale.ROOT);
    }

    private static String str(JsonObject o, String f) {
        return o != null && o.has(f) && !o.get(f).isJsonNull() ? o.get(f).getAsString() : null;
    }

    private static double num(JsonObject o, String f) {
        return o != null && o.has(f) && !o.get(f).isJsonNull() ? o.get(f).getAsDouble() : 0;
    }

    private static boolean bool(JsonObject o, String f) {
        return o != null && o.has(f) && !o.get(f).isJsonNull() && o.get(f).getAsBoolean();
    }

    private static JsonObject obj(JsonObject o, String f) {
        return o != null && o.has(f) && o.get(f).isJsonObject() ? o.getAsJsonObject(f) : null;
    }

    private static String read(InputStream is) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = is.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toString("UTF-8");
    }

    static String sha(String s) {
        try {
            StringBuilder h = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) h.append(String.format("%02x", x));
            return h.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
