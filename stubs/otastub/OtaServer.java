/*
 * Stand-in for the OTA update server and the pseudonymisation server, which are not reachable
 * here. A small HTTP server on loopback that answers the calls the app makes from the request and
 * its own data: a catalog file of firmware per model with payload files and a blacklist
 * (catalog.json in the data folder), the ids it derived, the keys it issued and the devices it
 * registered. Runs and tests start it on a free port and point the app at it through UpdatePref.
 */
package otastub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class OtaServer {

    private static final Gson GSON = new Gson();

    private final File dataDir;
    private final HttpServer server;
    private final Map<String, String> serialByPid = new ConcurrentHashMap<>();
    private final Map<String, String> pidByKey = new ConcurrentHashMap<>();
    private final Set<String> registered = ConcurrentHashMap.newKeySet();
    private final Map<String, String> fcmTokens = new ConcurrentHashMap<>();
    private final List<Map<String, String>> confirmations = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean available = true;

    public OtaServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to store with UpdatePref.saveServerIP and savePidUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** While unavailable, every call fails as an unreachable server's would. */
    public void setAvailable(boolean available) {
        this.available = available;
    }

    /** The fwupdateconfirmation calls received, oldest first: serialNumber, version, mode, state. */
    public List<Map<String, String>> confirmations() {
        synchronized (confirmations) {
            return new ArrayList<>(confirmations);
        }
    }

    public boolean isRegistered(String serial) {
        return registered.contains(pidOf(serial));
    }

    public String fcmToken(String serial) {
        return fcmTokens.get(pidOf(serial));
    }

    /** The id this server derives for a device serial. */
    public static String pidOf(String serial) {
        return "pid-" + hex(sha256(serial.getBytes(StandardCharsets.UTF_8))).substring(0, 16);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!available) {
                // A server that is really unreachable would refuse or drop the connection; here
                // the connection succeeds and an HTTP 503 comes back, so the app sees a failure
                // only if it treats a non-200 reply as one.
                send(exchange, 503, "Service Unavailable");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/payloads/")) {
                File file = new File(dataDir, path.substring("/payloads/".length()));
                if (!file.isFile()) {
                    send(exchange, 404, "Not Found");
                    return;
                }
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
                return;
            }
            Map<String, String> form = parseForm(exchange.getRequestBody());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String key = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            Map<String, Object> reply;
            switch (path) {
                case "/dpms/device/pid":
                    reply = pid(form);
                    break;
                case "/authenticate":
                    reply = authenticate(form);
                    break;
                case "/application/register":
                    reply = register(form, key);
                    break;
                case "/application/checkupdates":
                    reply = checkUpdates(form, key);
                    break;
                case "/application/fwupdateconfirmation":
                    reply = confirm(form, key);
                    break;
                case "/application/updatefcmtoken":
                    reply = updateFcmToken(form, key);
                    break;
                default:
                    send(exchange, 404, "Not Found");
                    return;
            }
            send(exchange, 200, GSON.toJson(reply));
        } catch (RuntimeException e) {
            send(exchange, 500, String.valueOf(e));
        }
    }

    private Map<String, Object> pid(Map<String, String> form) {
        String serial = form.get("serialNumber");
        if (serial == null || form.get("tenantId") == null) {
            return reply("statusCode", "102");
        }
        String pid = pidOf(serial);
        serialByPid.put(pid, serial);
        return reply("pid", pid);
    }

    private Map<String, Object> authenticate(Map<String, String> form) {
        if (missing(form, "stbModel", "stbMake", "serialNumber")) {
            return reply("statusCode", 102, "statusMessage", "Parameter missing");
        }
        String accessKey = UUID.randomUUID().toString();
        pidByKey.put(accessKey, form.get("serialNumber"));
        return reply("statusCode", 200, "statusMessage", "Authenticated",
                "validityTime", System.currentTimeMillis() / 1000, "accessKey", accessKey, "authType", 0);
    }

    private Map<String, Object> register(Map<String, String> form, String key) {
        String pid = key == null ? null : pidByKey.get(key);
        if (pid == null) {
            return reply("statusCode", "103", "statusMessage", "Invalid stb or authentication failed");
        }
        if (missing(form, "stbModel", "stbMake", "serialNumber", "category")) {
            return reply("statusCode", "102", "statusMessage", "Parameter missing");
        }
        registered.add(form.get("serialNumber"));
        return reply("statusCode", "200", "statusMessage", "Registered");
    }

    private Map<String, Object> updateFcmToken(Map<String, String> form, String key) {
        if (missing(form, "serialNumber", "fcmToken")) {
            return reply("statusCode", "102", "statusMessage", "Parameter missing");
        }
        if (!knownDevice(form, key)) {
            return reply("statusCode", "103", "statusMessage", "Invalid stb or authentication failed");
        }
        fcmTokens.put(form.get("serialNumber"), form.get("fcmToken"));
        return reply("statusCode", "200", "statusMessage", "Token updated");
    }

    private Map<String, Object> confirm(Map<String, String> form, String key) {
        if (missing(form, "serialNumber", "version", "mode", "state")) {
            return reply("responseCode", "102");
        }
        if (!knownDevice(form, key)) {
            return reply("responseCode", "103");
        }
        Map<String, String> row = new LinkedHashMap<>();
        for (String name : new String[]{"serialNumber", "version", "mode", "state"}) {
            row.put(name, form.get(name));
        }
        confirmations.add(row);
        return reply("responseCode", "200");
    }

    private Map<String, Object> checkUpdates(Map<String, String> form, String key) throws IOException {
        if (missing(form, "stbModel", "stbMake", "serialNumber", "category", "currentVersion")) {
            return reply("responseCode", "102");
        }
        if (!knownDevice(form, key)) {
            return reply("responseCode", "103");
        }
        JsonObject catalog = GSON.fromJson(new String(Files.readAllBytes(new File(dataDir, "catalog.json").toPath()),
                StandardCharsets.UTF_8), JsonObject.class);
        long pullFrequency = catalog.get("pullFrequency").getAsLong();
        String serial = serialByPid.get(form.get("serialNumber"));
        for (JsonElement blocked : catalog.getAsJsonArray("blacklist")) {
            if (blocked.getAsString().equals(serial)) {
                return reply("responseCode", "202", "pullFrequency", pullFrequency);
            }
        }
        JsonObject newest = null;
        JsonArray firmwares = catalog.getAsJsonObject("models").getAsJsonArray(form.get("stbModel"));
        String current = form.get("currentVersion");
        for (JsonElement element : firmwares == null ? new JsonArray() : firmwares) {
            JsonObject firmware = element.getAsJsonObject();
            String version = firmware.get("version").getAsString();
            if (compareVersions(version, current) > 0
                    && (newest == null || compareVersions(version, newest.get("version").getAsString()) > 0)) {
                newest = firmware;
            }
        }
        if (newest == null) {
            return reply("responseCode", "201", "pullFrequency", pullFrequency);
        }
        Map<String, Object> firmware = new LinkedHashMap<>();
        for (String name : new String[]{"version", "mandatory", "flag", "maintenanceStart", "maintenanceEnd",
                "maintenanceDay", "postponedDuration", "postponedLimit"}) {
            firmware.put(name, GSON.fromJson(newest.get(name), Object.class));
        }
        String payload = newest.get("payload").getAsString();
        firmware.put("downloadUrl", url() + "/payloads/" + payload);
        File payloadFile = new File(dataDir, payload);
        if (payloadFile.isFile()) {
            byte[] bytes = Files.readAllBytes(payloadFile.toPath());
            int metadataSize = metadataSize(bytes);
            firmware.put("fileHash", Base64.getEncoder().encodeToString(sha256(bytes)));
            firmware.put("fileSize", String.valueOf(bytes.length));
            firmware.put("metadataHash", Base64.getEncoder().encodeToString(sha256(Arrays.copyOf(bytes, metadataSize))));
            firmware.put("metadataSize", String.valueOf(metadataSize));
        }
        return reply("responseCode", "200", "pullFrequency", pullFrequency,
                "firmwares", Collections.singletonList(firmware));
    }

    /**
     * An A/B payload starts with "CrAU", the format version (8 bytes), the manifest size (8 bytes)
     * and the metadata signature size (4 bytes); the metadata is that header and the manifest.
     */
    private static int metadataSize(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        byte[] magic = new byte[4];
        in.readFully(magic);
        if (!"CrAU".equals(new String(magic, StandardCharsets.US_ASCII))) {
            throw new IllegalArgumentException("not an A/B payload");
        }
        // The format version read here is skipped, so the 4-byte metadata signature size field is
        // always counted, whereas Android's A/B payload format has that field only from major
        // version 2 on.
        in.readLong();
        long manifestSize = in.readLong();
        return (int) (4 + 8 + 8 + 4 + manifestSize);
    }

    private boolean knownDevice(Map<String, String> form, String key) {
        return key != null && pidByKey.containsKey(key) && registered.contains(form.get("serialNumber"));
    }

    private static int compareVersions(String a, String b) {
        try {
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    private static boolean missing(Map<String, String> form, String... names) {
        for (String name : names) {
            if (form.get(name) == null || form.get(name).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> reply(Object... keysAndValues) {
        Map<String, Object> reply = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            reply.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return reply;
    }

    private static Map<String, String> parseForm(InputStream body) throws IOException {
        Map<String, String> form = new HashMap<>();
        String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", code == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
