/*
 * Stand-in for the EZVIZ camera cloud (open.ys7.com and auth.ys7.com), which commands real
 * cameras and cannot be had here. A plain HTTPS server on 127.0.0.1:443 that keeps its state in
 * memory, seeded from stubs/cloud.json: the account, the app key and secret, the cameras that
 * exist and which of them are bound to the account. It answers what YingshiDriver sends (the
 * open API's lapp/... calls and the web sign-in) and what the EZVIZ SDK stand-in in
 * stubs/com/videogo asks (device list, records, snapshots, play checks). -Djdk.net.hosts.file
 * points both host names here; the key store made by keytool at build time (-Dcloud.keystore)
 * serves TLS, and start() makes this JVM trust it.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudServer {
    static final long TOKEN_LIFE = 7L * 24 * 3600 * 1000;
    private static final String SNAP_URL = "https://open.ys7.com/snap/";

    /** One camera of the world, with its state. */
    static class Camera {
        JSONObject seed;
        String serial, verifyCode, name, version;
        boolean online, led, bound;
        int mirror;
        List<Integer> presets = new ArrayList<Integer>();
        int nextPreset = 1;
        int moving = -1;
    }

    private final Map<String, Camera> cameras = new LinkedHashMap<String, Camera>();
    private final Map<String, Long> tokens = new HashMap<String, Long>();
    private final List<String> froms = new ArrayList<String>();
    private JSONObject seed;

    /**
     * Starts the stand-in once in this JVM; a second call does nothing.
     */
    public static synchronized void start() throws Exception {
        if (System.getProperty("cloud.started") != null)
            return;
        char[] pass = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(System.getProperty("cloud.keystore", "target/cloud.p12"));
        try { store.load(in, pass); } finally { in.close(); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);

        final CloudServer cloud = new CloudServer();
        InputStream seed = CloudServer.class.getClassLoader().getResourceAsStream("cloud.json");
        cloud.load(new JSONObject(new String(seed.readAllBytes(), "utf-8")));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", exchange -> cloud.handle(exchange));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "cloud stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();

        // This JVM's HTTPS clients trust the stand-in's key.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(clientContext);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
        System.setProperty("cloud.started", "true");
    }

    void load(JSONObject json) throws Exception {
        seed = json;
        JSONArray all = json.getJSONArray("cameras");
        JSONArray bound = json.getJSONArray("bound");
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            Camera cam = new Camera();
            cam.seed = item;
            cam.serial = item.getString("serial");
            cam.verifyCode = item.getString("verifyCode");
            cam.name = item.getString("name");
            cam.version = item.getString("version");
            cam.online = item.getBoolean("online");
            cam.led = item.getBoolean("led");
            cameras.put(cam.serial, cam);
        }
        for (int i = 0; i < bound.length(); i++)
            cameras.get(bound.getString(i)).bound = true;
    }

    /** An error reply the caller turns into its own failure. */
    static class Refused extends Exception {
        final int code;
        Refused(int code, String msg) { super(msg); this.code = code; }
    }

    private void handle(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/json;charset=utf-8";
        int status = 200;
        try {
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), "utf-8")));
            if (path.startsWith("/snap/")) {
                body = snapshot(path.substring(6));
                type = "image/png";
            } else if (path.equals("/oauth/authorize")) {
                body = authorizePage(params).getBytes("utf-8");
                type = "text/html;charset=utf-8";
            } else if (path.equals("/doLogin")) {
                body = doLogin(params).getBytes("utf-8");
            } else if (path.startsWith("/api/")) {
                JSONObject reply = new JSONObject();
                try {
                    Object data = api(path.substring(5), params);
                    reply.put("code", "200").put("msg", "Operation succeeded!");
                    if (data != null)
                        reply.put("data", data);
                } catch (Refused e) {
                    reply.put("code", String.valueOf(e.code)).put("msg", e.getMessage());
                }
                body = reply.toString().getBytes("utf-8");
            } else {
                status = 404;
                body = "{\"code\":\"404\",\"msg\":\"no such page\"}".getBytes("utf-8");
            }
        } catch (Exception e) {
            status = 500;
            body = ("{\"code\":\"500\",\"msg\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes();
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", type);
            // HTTP/1.1: a request's "Connection: close" is answered in kind, or the client keeps
            // for its next request the connection that the server closes after this reply.
            if ("close".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Connection")))
                exchange.getResponseHeaders().set("Connection", "close");
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception ignored) {
        }
    }

    private static Map<String, String> form(String text) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        if (text == null || text.isEmpty())
            return map;
        for (String pair : text.split("&")) {
            int pos = pair.indexOf('=');
            if (pos > 0)
                map.put(pair.substring(0, pos), URLDecoder.decode(pair.substring(pos + 1), "utf-8"));
        }
        return map;
    }

    private static String need(Map<String, String> params, String name) throws Refused {
        String value = params.get(name);
        if (value == null || value.isEmpty())
            throw new Refused(10001, "parameter " + name + " is missing");
        return value;
    }

    private static int needInt(Map<String, String> params, String name) throws Refused {
        try {
            return Integer.parseInt(need(params, name));
        } catch (NumberFormatException e) {
            throw new Refused(10001, "parameter " + name + " is not a number");
        }
    }

    private synchronized String issueToken() {
        String token = "at." + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, System.currentTimeMillis() + TOKEN_LIFE);
        return token;
    }

    // ---------------------------------------------------------------- web sign-in

    private synchronized String authorizePage(Map<String, String> params) throws Exception {
        String from = "f" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        froms.add(from);
        return "<html><head><title>Sign in</title></head><body><form id=\"login\"></form>\n"
                + "<script>var config = { clientId : '" + params.get("client_id") + "', from : '" + from
                + "' };</script></body></html>";
    }

    private synchronized String doLogin(Map<String, String> params) throws Exception {
        JSONObject account = seed.getJSONObject("account");
        String md5 = md5(account.getString("password"));
        if (!seed.getJSONObject("app").getString("key").equals(params.get("client_id")))
            return "{\"retcode\":\"1001\",\"msg\":\"unknown client_id\"}";
        if (!froms.remove(params.get("from")))
            return "{\"retcode\":\"1002\",\"msg\":\"the sign-in page has expired\"}";
        if (!account.getString("user").equals(params.get("account")) || !md5.equals(params.get("password")))
            return "{\"retcode\":\"1013\",\"msg\":\"wrong account or password\"}";
        return "{\"retcode\":\"200\",\"data\":{\"url\":\"https://auth.ys7.com/" + params.get("returnUrl")
                + "#access_token=" + issueToken() + "&expires_in=" + (TOKEN_LIFE / 1000) + "\"}}";
    }

    static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("utf-8")))
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    // ---------------------------------------------------------------- open API

    private synchronized Object api(String call, Map<String, String> p) throws Exception {
        if (call.equals("lapp/token/get")) {
            JSONObject app = seed.getJSONObject("app");
            if (!app.getString("key").equals(p.get("appKey")) || !app.getString("secret").equals(p.get("appSecret")))
                throw new Refused(10030, "appKey and appSecret do not match");
            String token = issueToken();
            return new JSONObject().put("accessToken", token).put("expireTime", tokens.get(token));
        }
        Long expires = tokens.get(p.get("accessToken"));
        if (expires == null || expires < System.currentTimeMillis())
            throw new Refused(10002, "accessToken is invalid or has expired");
        if (call.equals("lapp/token/logout")) {
            tokens.remove(p.get("accessToken"));
            return null;
        }
        if (call.equals("lapp/device/list"))
            return deviceList(needInt(p, "pageStart"), needInt(p, "pageSize"));

        String serial = need(p, "deviceSerial");
        Camera cam = cameras.get(serial);
        if (cam == null)
            throw new Refused(20002, "device " + serial + " does not exist");
        if (call.equals("lapp/device/add")) {
            if (cam.bound)
                throw new Refused(20017, "the device has been added already");
            if (!cam.verifyCode.equals(p.get("validateCode")))
                throw new Refused(20010, "the verify code is wrong");
            cam.bound = true;
            return null;
        }
        if (!cam.bound)
            throw new Refused(20018, "the device does not belong to this account");
        JSONObject s = cam.seed;
        switch (call) {
        case "lapp/device/delete":
            cam.bound = false;
            return null;
        case "lapp/device/name/update":
            cam.name = need(p, "deviceName");
            return null;
        case "lapp/device/info":
            return new JSONObject().put("deviceSerial", serial).put("deviceName", cam.name)
                    .put("model", s.getString("model")).put("status", cam.online ? 1 : 0)
                    .put("isEncrypt", s.getBoolean("encrypt") ? 1 : 0);
        case "lapp/device/scene/switch/status":
            return new JSONObject().put("deviceSerial", serial).put("enable", cam.led ? 1 : 0);
        case "lapp/device/scene/switch/set":
            supports(cam, "led");
            cam.led = needInt(p, "enable") == 1;
            return null;
        case "lapp/device/upgrade":
            // Only the support and online checks are made and no state changes, whereas the EZVIZ
            // upgrade call starts a firmware upgrade on the device.
            supports(cam, "upgrade");
            online(cam);
            return null;
        case "lapp/device/capture":
            online(cam);
            return new JSONObject().put("picUrl", SNAP_URL + serial + "-" + channel(cam, p) + ".png");
        case "lapp/device/play":
            return play(cam, p);
        case "lapp/video/by/time":
            return records(cam, channel(cam, p), Long.parseLong(need(p, "startTime")), Long.parseLong(need(p, "endTime")));
        }
        // the pan/tilt calls
        channel(cam, p);
        if (call.equals("lapp/device/ptz/mirror")) {
            supports(cam, "mirror");
            int command = needInt(p, "command");
            if (command < 0 || command > 2)
                throw new Refused(10001, "command must be 0, 1 or 2");
            cam.mirror = command;
            return null;
        }
        if (!s.getBoolean("ptz"))
            throw new Refused(60000, "the device does not support pan and tilt");
        online(cam);
        switch (call) {
        case "lapp/device/ptz/start":
            int direction = needInt(p, "direction");
            if (direction < 0 || direction > 11)
                throw new Refused(10001, "direction must be 0 to 11");
            cam.moving = direction;
            return null;
        case "lapp/device/ptz/stop":
            cam.moving = -1;
            return null;
        case "lapp/device/preset/add":
            cam.presets.add(cam.nextPreset);
            return new JSONObject().put("index", cam.nextPreset++);
        case "lapp/device/preset/move":
        case "lapp/device/preset/clear":
            Integer index = needInt(p, "index");
            if (!cam.presets.contains(index))
                throw new Refused(60016, "preset " + index + " does not exist");
            if (call.endsWith("clear"))
                cam.presets.remove(index);
            return null;
        }
        throw new Refused(10001, "unknown call " + call);
    }

    private static void supports(Camera cam, String feature) throws Exception {
        if (!cam.seed.getBoolean(feature))
            throw new Refused(60020, "the device does not support this command");
    }

    private static void online(Camera cam) throws Refused {
        if (!cam.online)
            throw new Refused(20007, "the device is offline");
    }

    /** The channel asked for, 1 when none is given; it must exist. */
    private static int channel(Camera cam, Map<String, String> p) throws Exception {
        int channel = p.containsKey("channelNo") ? needInt(p, "channelNo") : 1;
        if (channel < 1 || channel > cam.seed.getJSONArray("channels").length())
            throw new Refused(10001, "channel " + channel + " does not exist");
        return channel;
    }

    private JSONArray deviceList(int pageStart, int pageSize) throws Exception {
        JSONArray list = new JSONArray();
        int skip = pageStart * pageSize;
        for (Camera cam : cameras.values()) {
            if (!cam.bound || skip-- > 0)
                continue;
            if (list.length() >= pageSize)
                break;
            JSONObject s = cam.seed;
            JSONArray names = s.getJSONArray("channels");
            JSONArray channels = new JSONArray();
            for (int i = 0; i < names.length(); i++)
                channels.put(new JSONObject().put("deviceSerial", cam.serial).put("cameraNo", i + 1)
                        .put("cameraName", names.getString(i)));
            list.put(new JSONObject().put("deviceSerial", cam.serial).put("deviceName", cam.name)
                    .put("model", s.getString("model")).put("version", cam.version)
                    .put("status", cam.online ? 1 : 0).put("cameraNum", names.length()).put("cameras", channels)
                    .put("supportPTZ", s.getBoolean("ptz")).put("supportZoom", s.getBoolean("zoom"))
                    .put("supportMirror", s.getBoolean("mirror")).put("supportUpgrade", s.getBoolean("upgrade")));
        }
        return list;
    }

    /**
     * The recorded ranges inside [from, to), from the hours of each day the camera records (at
     * most 31 days back from to).
     */
    private static JSONArray records(Camera cam, int channel, long from, long to) throws Exception {
        JSONArray hours = cam.seed.getJSONArray("recordHours");
        JSONArray list = new JSONArray();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(Math.max(from, to - 31L * 24 * 3600 * 1000));
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        for (; day.getTimeInMillis() < to; day.add(Calendar.DAY_OF_MONTH, 1)) {
            for (int i = 0; i < hours.length(); i++) {
                JSONArray range = hours.getJSONArray(i);
                long start = Math.max(from, day.getTimeInMillis() + range.getInt(0) * 3600000L);
                long end = Math.min(to, day.getTimeInMillis() + range.getInt(1) * 3600000L);
                if (start < end)
                    list.put(new JSONObject().put("channelNo", channel).put("startTime", start).put("endTime", end));
            }
        }
        return list;
    }

    /**
     * Whether a player may show this channel now (or, with startTime and endTime, play back that
     * window): the device online, the verify code right where it encrypts, records in the window.
     */
    private static JSONObject play(Camera cam, Map<String, String> p) throws Exception {
        int channel = channel(cam, p);
        online(cam);
        if (cam.seed.getBoolean("encrypt") && !cam.verifyCode.equals(p.get("validateCode")))
            throw new Refused(60019, "the video is encrypted: the verify code is missing or wrong");
        if (p.containsKey("startTime") && records(cam, channel, Long.parseLong(p.get("startTime")),
                Long.parseLong(need(p, "endTime"))).length() == 0)
            throw new Refused(49999, "no record in this time");
        return new JSONObject().put("picUrl", SNAP_URL + cam.serial + "-" + channel + ".png");
    }

    /** A plain picture of a channel: the camera's colour, a band for the channel. */
    private byte[] snapshot(String name) throws Exception {
        // The picture is drawn here from the seed's colour and the channel number, whereas the
        // EZVIZ capture gives an image taken by the camera itself.
        int dash = name.lastIndexOf('-');
        Camera cam = cameras.get(name.substring(0, dash));
        int channel = Integer.parseInt(name.substring(dash + 1, name.indexOf('.')));
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(cam.seed.getString("color")));
        g.fillRect(0, 0, 320, 180);
        g.setColor(Color.WHITE);
        g.fillRect(0, 150, 80 * channel, 30);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
