// Plain stand-in for the VPhone app server (not available here): a small HTTP server on loopback answering from stubs/appserver/appserver-data.json.
package appserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Serves the SDK's app-server routes from a small JSON data file and records every request. */
public class AppServerStandIn {

    /** One request taken by the server. */
    public static class Request {
        public final String method, path;
        public final Map<String, String> params;

        Request(String method, String path, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.params = Collections.unmodifiableMap(params);
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private HttpServer server;

    public AppServerStandIn(File dataFile) {
        try (Reader r = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
            for (JsonElement e : root.getAsJsonArray("accounts")) {
                accounts.put(str(e.getAsJsonObject(), "account"), e.getAsJsonObject());
            }
            for (JsonElement e : root.getAsJsonArray("devices")) {
                devices.put(str(e.getAsJsonObject(), "dev_sn"), e.getAsJsonObject());
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + dataFile, e);
        }
    }

    public static File defaultData() {
        return new File("stubs/appserver/appserver-data.json");
    }

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return getPort();
    }

    public int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void clearRequests() {
        synchronized (requests) {
            requests.clear();
        }
    }

    public String tokenOf(String account) {
        return account == null ? null : tokens.get(account);
    }

    public String captureUrl(String devSn) {
        return "http://127.0.0.1:" + getPort() + "/capture/" + devSn + ".jpg";
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            Request req = new Request(method, path, p);
            synchronized (requests) {
                requests.add(req);
            }
            System.out.println("[app-server] " + req);

            if (path.startsWith("/capture/") && path.endsWith(".jpg")) {
                String sn = path.substring("/capture/".length(), path.length() - 4);
                if (devices.containsKey(sn)) {
                    send(ex, 200, "image/jpeg", placeholderJpeg());
                } else {
                    json(ex, 404, answer(404, "not found"));
                }
                return;
            }
            Map<String, Object> a;
            switch (path) {
                case "/veltebex/vphone/login": {
                    JsonObject acc = accounts.get(p.get("account"));
                    if (acc != null && str(acc, "password").equals(p.get("password"))) {
                        a = answer(0, "ok");
                        a.put("voip_account", str(acc, "voip_account"));
                        a.put("voip_pwd", str(acc, "voip_pwd"));
                    } else {
                        a = answer(1, "account or password error");
                    }
                    break;
                }
                case "/veltebex/vphone/call": {
                    String id = p.get("account");
                    JsonObject o = devices.containsKey(id) ? devices.get(id) : accounts.get(id);
                    if (o != null) {
                        a = answer(0, "ok");
                        a.put("voip_account", str(o, "voip_account"));
                        a.put("voip_pwd", "");
                    } else {
                        a = answer(1, "not found");
                    }
                    break;
                }
                case "/veltebex/vphone/whitelist": {
                    JsonObject acc = accounts.get(p.get("account"));
                    List<Map<String, String>> data = new ArrayList<>();
                    a = answer(acc == null ? 1 : 0, acc == null ? "not found" : "ok");
                    if (acc != null) {
                        for (JsonElement sn : acc.getAsJsonArray("devices")) {
                            JsonObject d = devices.get(sn.getAsString());
                            if (d == null) continue;
                            Map<String, String> w = new LinkedHashMap<>();
                            w.put("dev_type", str(d, "dev_type"));
                            w.put("dev_name", str(d, "dev_name"));
                            w.put("dev_voip_account", str(d, "voip_account"));
                            w.put("community_code", str(d, "community_code"));
                            w.put("dev_sn", str(d, "dev_sn"));
                            data.add(w);
                        }
                    }
                    a.put("data", data);
                    break;
                }
                case "/veltebex/vphone/event":
                    a = answer(0, "ok");
                    break;
                case "/veltebex/vphone/remote_control":
                    a = devices.containsKey(p.get("dev_sn")) ? answer(0, "ok") : answer(1, "unknown device");
                    break;
                case "/veltebex/vphone/login/info":
                    if (p.get("account") != null && p.get("token") != null) {
                        tokens.put(p.get("account"), p.get("token"));
                    }
                    a = answer(0, "ok");
                    a.put("data", new ArrayList<>());
                    break;
                default:
                    json(ex, 404, answer(404, "not found"));
                    return;
            }
            json(ex, 200, a);
        } finally {
            ex.close();
        }
    }

    private static Map<String, Object> answer(int ret, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ret", ret);
        m.put("msg", msg);
        return m;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static byte[] placeholderJpeg() throws IOException {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x40, 0x70, 0xA0));
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, int status, Map<String, Object> body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
