/*
 * Stand-in for the app's own server, which can't be had here. A small in-memory HTTP server
 * (com.sun.net.httpserver with Gson) on 127.0.0.1 that answers the REST calls of app.api.ApiService
 * and serves a plain HTML page for GET /pages/<name> (the app's web view links). Nothing is kept
 * after it stops. Tests start it in-process; from the command line the first argument is the port
 * (0 takes a free one).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final String[] LOCATION_FIELDS = {"dateTime", "lat", "lng", "locality"};

    private final int port;
    private final Gson gson = new Gson();
    private final Random random = new Random();
    private HttpServer server;

    // user id -> the user as last sent, with the server's device ids
    private final Map<String, JsonObject> users = new HashMap<>();
    // device id -> the server's copy: id, address, name, sex and the latest location
    private final Map<Integer, JsonObject> devices = new HashMap<>();
    private final Map<Integer, String> owners = new HashMap<>();
    // "<user id> <address>" -> device id, so a device gets its id once
    private final Map<String, Integer> deviceIds = new HashMap<>();
    private final Map<String, Invite> invites = new LinkedHashMap<>();
    private final List<String> calls = new ArrayList<>();
    private int nextDeviceId = 1;

    private static final class Invite {
        final int deviceId;
        final String personName;
        // the user who joined through this code, null until scanned
        String userId;

        Invite(int deviceId, String personName) {
            this.deviceId = deviceId;
            this.personName = personName;
        }
    }

    public ApiServer(int port) {
        this.port = port;
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server == null ? port : server.getAddress().getPort();
    }

    /** The recorded calls, e.g. "sendFeedback <userId> <text>" or "clearAlerts <userId>". */
    public synchronized List<String> getCalls() {
        return new ArrayList<>(calls);
    }

    /** A copy of the stored user, or null. */
    public synchronized JsonObject getUser(String id) {
        JsonObject user = users.get(id);
        return user == null ? null : user.deepCopy();
    }

    /** A copy of the server's device (with its latest location), or null. */
    public synchronized JsonObject getDevice(int id) {
        JsonObject device = devices.get(id);
        return device == null ? null : device.deepCopy();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String rawPath = exchange.getRequestURI().getRawPath();
            String route = exchange.getRequestMethod() + " " + rawPath;
            String[] path = rawPath.substring(1).split("/");
            for (int i = 0; i < path.length; i++) {
                path[i] = URLDecoder.decode(path[i].replace("+", "%2B"), UTF_8);
            }
            Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            String userId = query.getOrDefault("userId", "");
            if (route.matches("GET /pages/[^/]+")) {
                page(exchange, path[1]);
            } else if (route.equals("POST /users")) {
                json(exchange, updateUser(query.getOrDefault("id", ""), body));
            } else if (route.matches("POST /devices/[^/]+/invites")) {
                json(exchange, generateQRCode(Integer.parseInt(path[1]), userId));
            } else if (route.matches("POST /invites/[^/]+/associate")) {
                json(exchange, associateInvite(path[1], query.getOrDefault("phoneNumber", "")));
            } else if (route.matches("DELETE /invites/[^/]+")) {
                done(exchange, deleteInvite(path[1], userId));
            } else if (route.matches("PUT /devices/[^/]+/location")) {
                done(exchange, updateDeviceLocation(Integer.parseInt(path[1]), body, userId));
            } else if (route.equals("POST /feedback")) {
                Map<String, String> form = params(body);
                calls.add("sendFeedback " + form.getOrDefault("userId", "") + " " + form.getOrDefault("feedback", ""));
                done(exchange, true);
            } else if (route.equals("POST /alerts/clear")) {
                calls.add("clearAlerts " + userId);
                done(exchange, true);
            } else if (route.equals("POST /devices/refresh")) {
                calls.add("refreshDevices " + userId);
                done(exchange, true);
            } else if (route.equals("POST /people/refresh")) {
                calls.add("refreshPeople " + userId);
                done(exchange, true);
            } else if (route.equals("POST /status/refresh")) {
                calls.add("refreshStatus " + userId);
                done(exchange, true);
            } else {
                send(exchange, 404, null, null);
            }
        } catch (RuntimeException e) {
            // malformed JSON, a device id that is not a number
            send(exchange, 400, "text/plain; charset=utf-8", String.valueOf(e));
        }
    }

    private JsonObject updateUser(String id, String body) {
        JsonObject user = JsonParser.parseString(body).getAsJsonObject();
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        user.addProperty("id", id);
        for (JsonElement element : array(user, "devices")) {
            JsonObject device = element.getAsJsonObject();
            String address = string(device, "address");
            if (address != null && string(device, "name") != null && string(device, "sex") != null) {
                Integer deviceId = deviceIds.get(id + " " + address);
                if (deviceId == null) {
                    deviceId = nextDeviceId++;
                    deviceIds.put(id + " " + address, deviceId);
                    owners.put(deviceId, id);
                    devices.put(deviceId, new JsonObject());
                }
                JsonObject stored = devices.get(deviceId);
                stored.addProperty("id", deviceId);
                stored.addProperty("address", address);
                stored.add("name", device.get("name"));
                stored.add("sex", device.get("sex"));
                device.addProperty("id", deviceId);
            }
            array(device, "associatedPeople");
        }
        user.remove("associated_devices");
        users.put(id, user);
        JsonObject answer = user.deepCopy();
        JsonArray associated = new JsonArray();
        Set<Integer> seen = new HashSet<>();
        for (Invite invite : invites.values()) {
            if (id.equals(invite.userId) && seen.add(invite.deviceId)) {
                associated.add(deviceAnswer(invite.deviceId));
            }
        }
        answer.add("associated_devices", associated);
        return answer;
    }

    private JsonObject generateQRCode(int deviceId, String userId) {
        if (!userId.equals(owners.get(deviceId))) {
            return null;
        }
        String code;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                sb.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            }
            code = sb.toString();
        } while (invites.containsKey(code));
        // The app adds the person with a blank code to the device and syncs before asking
        String personName = null;
        for (JsonElement element : array(users.get(userId), "devices")) {
            JsonObject device = element.getAsJsonObject();
            if (Objects.equals(string(device, "id"), String.valueOf(deviceId))) {
                for (JsonElement person : array(device, "associatedPeople")) {
                    String inviteCode = string(person.getAsJsonObject(), "inviteCode");
                    if (inviteCode == null || inviteCode.isEmpty()) {
                        personName = string(person.getAsJsonObject(), "personName");
                    }
                }
            }
        }
        invites.put(code, new Invite(deviceId, personName));
        JsonObject answer = new JsonObject();
        answer.addProperty("inviteCode", code);
        answer.addProperty("personName", personName);
        return answer;
    }

    private JsonObject associateInvite(String code, String userId) {
        Invite invite = invites.get(code);
        if (invite == null) {
            return null;
        }
        invite.userId = userId;
        return deviceAnswer(invite.deviceId);
    }

    private boolean deleteInvite(String code, String userId) {
        Invite invite = invites.get(code);
        if (invite == null || !userId.equals(owners.get(invite.deviceId))) {
            return false;
        }
        invites.remove(code);
        return true;
    }

    private boolean updateDeviceLocation(int deviceId, String body, String userId) {
        JsonObject device = devices.get(deviceId);
        if (device == null || !userId.equals(owners.get(deviceId))) {
            return false;
        }
        JsonObject location = JsonParser.parseString(body).getAsJsonObject();
        for (String field : LOCATION_FIELDS) {
            JsonElement value = location.get(field);
            if (value == null || value.isJsonNull()) {
                device.remove(field);
            } else {
                device.add(field, value);
            }
        }
        return true;
    }

    // The app's Gson fills MyMiDevice without its defaults, so the list is always sent
    private JsonObject deviceAnswer(int deviceId) {
        JsonObject device = devices.get(deviceId).deepCopy();
        device.add("associatedPeople", new JsonArray());
        // a device the user joined through an invite is a guest on that user's phone
        device.addProperty("guest", true);
        return device;
    }

    private void page(HttpExchange exchange, String name) throws IOException {
        if (!name.matches("[A-Za-z0-9_-]+")) {
            send(exchange, 404, null, null);
            return;
        }
        String title = name.replace('-', ' ');
        send(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>"
                + title + "</title></head>\n<body><h1>" + title + "</h1>\n<p>This page is served by the MyMi server stand-in.</p></body></html>\n");
    }

    private static JsonArray array(JsonObject object, String name) {
        if (object == null) {
            return new JsonArray();
        }
        JsonElement element = object.get(name);
        if (element == null || !element.isJsonArray()) {
            element = new JsonArray();
            object.add(name, element);
        }
        return element.getAsJsonArray();
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
        }
        return map;
    }

    private void json(HttpExchange exchange, JsonElement answer) throws IOException {
        if (answer == null) {
            send(exchange, 404, null, null);
        } else {
            send(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer));
        }
    }

    private static void done(HttpExchange exchange, boolean found) throws IOException {
        send(exchange, found ? 204 : 404, null, null);
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        if (text == null) {
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        byte[] bytes = text.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("ApiServer listening on http://localhost:" + server.getPort() + "/");
    }
}
