/*
 * Stand-in for the GDB Monitor cloud service: the app's own API (StarterApplication.API_GDB_BASE,
 * served under /api/) and its Parse REST API (API_PARSE_BASE, under /parse/), written from
 * WebService's calls. One HTTP/1.1 server on this machine's loopback, state in memory, JSON in and
 * out; errors are 4xx with a text body. Parse reads need a user's session token and take their
 * where as strict JSON. Verification and password-reset mails are not sent: their links are printed
 * on standard output. It also stands in for IFTTT's webhook: a POST to a path holding
 * /trigger/{event}/with/key/{key} answers 200.
 *
 * The request line is parsed as sent, since WebService puts raw JSON into query strings.
 *
 * Run alone: CloudService [port] [firmware table, e.g. gdbmonitor=16,gdbmonitor2=17]
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;

public class CloudService {
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Pattern WEBHOOK = Pattern.compile("/trigger/[^/]+/with/key/[^/]+$");
    /** The Parse paths that WebService queries, and the class each reads */
    private static final Map<String, String> CLASS_PATHS = new HashMap<>();

    static {
        CLASS_PATHS.put("classes/GDBMonitorDevice", "GDBMonitorDevice");
        CLASS_PATHS.put("classes/DeviceHistory", "DeviceHistory");
        CLASS_PATHS.put("classes/_User", "_User");
        // Querying installations here needs only a user's session token, unlike Parse Server,
        // which refuses a client's find on the installation class unless the request carries the
        // master key.
        CLASS_PATHS.put("installations", "_Installation");
    }

    private final ServerSocket server;
    private final Map<String, Integer> firmware;
    /** Parse classes: _User, GDBMonitorDevice, DeviceHistory, _Installation */
    private final Map<String, List<JsonObject>> classes = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> verifyLinks = new HashMap<>();
    private final Map<String, String> resetLinks = new HashMap<>();
    private final Map<String, Integer> seqnos = new HashMap<>();
    private int nextId = 0;
    /** The last link printed, as a user would copy it from the mail */
    public volatile String lastLink;

    public CloudService(int port, Map<String, Integer> firmware) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.firmware = firmware;
        serveEach(server, this::serve);
    }

    /** Serves each connection to the server on a thread of its own */
    static void serveEach(ServerSocket server, Consumer<Socket> serve) {
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread worker = new Thread(() -> serve.accept(socket));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stand-in " + server.getLocalPort());
        accept.setDaemon(true);
        accept.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    public static void main(String[] args) throws Exception {
        Map<String, Integer> table = new HashMap<>();
        for (String entry : (args.length > 1 ? args[1] : "gdbmonitor=16").split(",")) {
            String[] pair = entry.split("=");
            table.put(pair[0], Integer.parseInt(pair[1]));
        }
        CloudService service = new CloudService(args.length > 0 ? Integer.parseInt(args[0]) : 8080, table);
        System.out.println("cloud service at " + service.baseUrl() + "api/ and " + service.baseUrl() + "parse/");
        Thread.currentThread().join();
    }

    private static class Reply extends Exception {
        final int status;

        Reply(int status, String body) {
            super(body);
            this.status = status;
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            for (int read = 0, n; read < body.length; read += n) {
                if ((n = in.read(body, read, body.length - read)) < 0) {
                    throw new IOException("closed");
                }
            }
            String method = requestLine[0];
            String target = String.join(" ", Arrays.copyOfRange(requestLine, 1, requestLine.length - 1));
            int status = 200;
            String answer;
            try {
                synchronized (this) {
                    answer = handle(method, target, headers, new String(body, StandardCharsets.UTF_8)).toString();
                }
            } catch (Reply reply) {
                status = reply.status;
                answer = reply.getMessage();
            } catch (RuntimeException e) {
                status = 400;
                answer = "Bad request: " + e;
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + status + (status < 300 ? " OK" : " Error") + "\r\nContent-Type: "
                    + (answer.startsWith("{") ? "application/json" : "text/plain") + "; charset=utf-8\r\nContent-Length: "
                    + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    private Object handle(String method, String target, Map<String, String> headers, String body) throws Reply {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = new HashMap<>();
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        JsonObject json = body.trim().startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
        // Any event name and key are accepted here, and the answer leaves out the event's name;
        // IFTTT's webhook also takes GET, refuses an unknown key and names the fired event in its
        // answer.
        if (method.equals("POST") && WEBHOOK.matcher(path).find()) {
            return "Congratulations! You've fired the event";
        }
        if (path.startsWith("/api/")) {
            return api(method, path.substring(5).split("/"), headers, json, query);
        }
        if (path.startsWith("/parse/")) {
            return parse(method, path.substring(7), headers, json, query);
        }
        throw new Reply(404, "Not found: " + path);
    }

    private static String decode(String value) {
        try {
            return value.contains("%") ? URLDecoder.decode(value, "UTF-8") : value;
        } catch (Exception e) {
            return value;
        }
    }

    private Object api(String method, String[] path, Map<String, String> headers, JsonObject json,
                       Map<String, String> query) throws Reply {
        String name = path[0];
        String arg = path.length > 1 ? path[1] : null;
        switch (method + " " + name) {
            case "POST users": {
                String email = string(json, "email");
                if (find("_User", "email", email) != null) {
                    throw new Reply(400, "Account already exists for this username.");
                }
                JsonObject user = create("_User");
                user.addProperty("username", email);
                user.addProperty("email", email);
                user.addProperty("pwd", string(json, "pwd"));
                user.addProperty("emailVerified", false);
                user.add("deviceids", new JsonArray());
                user.add("deviceidsSubscribed", new JsonArray());
                sendLink("Verify the email of " + email, "verify", verifyLinks, user);
                return result(user, "createdAt");
            }
            case "GET verify":
                user(verifyLinks.remove(arg)).addProperty("emailVerified", true);
                return "Your email address has been verified.";
            case "PUT useremails": {
                JsonObject user = login(json);
                sendLink("Verify the email of " + string(user, "email"), "verify", verifyLinks, user);
                return new JsonObject();
            }
            case "POST requestPasswordReset": {
                JsonObject user = find("_User", "email", string(json, "email"));
                if (user == null) {
                    throw new Reply(404, "No user found with email " + string(json, "email"));
                }
                sendLink("Reset the password of " + string(user, "email") + " (add ?pwd=new-password)", "reset", resetLinks, user);
                return new JsonObject();
            }
            case "GET reset": {
                if (!query.containsKey("pwd")) {
                    throw new Reply(400, "Give the new password as ?pwd=");
                }
                user(resetLinks.remove(arg)).addProperty("pwd", query.get("pwd"));
                return "Your password has been reset.";
            }
            case "POST login": {
                JsonObject user = login(json);
                String token = "r:" + UUID.randomUUID().toString().replace("-", "");
                sessions.put(token, string(user, "objectId"));
                JsonObject answer = new JsonObject();
                answer.addProperty("email", string(user, "email"));
                answer.add("createdAt", user.get("createdAt"));
                answer.add("deviceids", user.get("deviceids"));
                answer.addProperty("sessionToken", token);
                return answer;
            }
            case "GET me": {
                String userId = sessions.get(headers.get("token"));
                if (userId == null) {
                    throw new Reply(400, "Invalid session token");
                }
                return publicUser(user(userId));
            }
            case "PUT users": {
                JsonObject user = user(arg);
                user.add("deviceids", json.get("deviceids"));
                user.add("deviceidsSubscribed", json.get("deviceidsSubscribed"));
                return result(touch(user), "updatedAt");
            }
            case "POST devices":
                return result(addDevice(json), "objectId");
            case "PUT devices":
                return result(updateDevice(arg, json), "updatedAt");
            case "DELETE devices": {
                JsonObject device = remove("GDBMonitorDevice", arg);
                for (JsonObject user : all("_User")) {
                    removeId(user, "deviceids", string(device, "deviceid"));
                    removeId(user, "deviceidsSubscribed", string(device, "deviceid"));
                }
                history(device, "delete", string(device, "deviceid"));
                return new JsonObject();
            }
            case "DELETE devicehistory":
                remove("DeviceHistory", arg);
                return new JsonObject();
            case "GET deviceFirmware": {
                Integer version = firmware.get(arg);
                if (version == null) {
                    throw new Reply(404, "Unknown device type " + arg);
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("CurrentVersion", version);
                return answer;
            }
            case "PUT installations": {
                JsonObject installation = byId("_Installation", arg);
                installation.add("deviceids", json.get("deviceids"));
                if (json.has("userid")) {
                    installation.add("userid", json.get("userid"));
                }
                return result(touch(installation), "updatedAt");
            }
            default:
                throw new Reply(404, "Unknown call " + method + " /api/" + String.join("/", path));
        }
    }

    private Object parse(String method, String path, Map<String, String> headers, JsonObject json,
                         Map<String, String> query) throws Reply {
        // Unlike Parse Server, this stub does not check the X-Parse-Application-Id header. It also
        // answers a create with status 200 and a body holding only objectId, where Parse answers
        // 201 Created with both objectId and createdAt.
        if (method.equals("POST") && path.equals("classes/_Installation")) {
            JsonObject installation = create("_Installation");
            for (Map.Entry<String, JsonElement> field : json.entrySet()) {
                installation.add(field.getKey(), field.getValue());
            }
            return result(installation, "objectId");
        }
        String className = CLASS_PATHS.get(path);
        if (!method.equals("GET") || className == null) {
            throw new Reply(404, "Unknown call " + method + " /parse/" + path);
        }
        if (!sessions.containsKey(headers.get("token"))) {
            throw new Reply(401, "Invalid session token");
        }
        JsonObject where;
        try { // strict JSON, as a real server reads it: an unquoted string is refused
            where = new Gson().getAdapter(JsonObject.class).fromJson(query.getOrDefault("where", "{}"));
        } catch (IOException e) {
            throw new Reply(400, "Invalid where: " + e.getMessage());
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : all(className)) {
            if (matches(row, where)) {
                rows.add(row);
            }
        }
        Collections.reverse(rows);
        String order = query.get("order");
        if (order != null) {
            String field = order.replaceFirst("^-", "");
            Comparator<JsonObject> byField = Comparator.comparing((JsonObject row) -> sortKey(row.get(field)));
            // Only one field is sorted on, and it is compared as text. Parse takes a
            // comma-separated list of keys and sorts numbers by value, but here "10" sorts before
            // "9", and a missing field counts as "" so it comes first in ascending order.
            rows.sort(order.startsWith("-") ? byField.reversed() : byField);
        }
        // Without a limit every matching row is returned, whereas Parse returns at most 100 rows
        // by default.
        if (query.containsKey("limit")) {
            rows = rows.subList(0, Math.min(rows.size(), Integer.parseInt(query.get("limit"))));
        }
        JsonArray results = new JsonArray();
        for (JsonObject row : rows) {
            JsonObject copy = className.equals("_User") ? publicUser(row) : row.deepCopy();
            String include = query.get("include");
            // Only one top-level key is expanded here, where Parse's include also takes a
            // comma-separated list of keys and dotted paths.
            if (include != null && copy.has(include)) {
                copy.add(include, byId(string(copy.getAsJsonObject(include), "className"),
                        string(copy.getAsJsonObject(include), "objectId")).deepCopy());
            }
            results.add(copy);
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        return answer;
    }

    /** Equality per field, or {"$in":[…]} against a value or an array of values; pointers by objectId */
    private static boolean matches(JsonObject row, JsonObject where) {
        for (Map.Entry<String, JsonElement> condition : where.entrySet()) {
            List<String> values = new ArrayList<>();
            JsonElement value = row.get(condition.getKey());
            if (value != null && value.isJsonArray()) {
                value.getAsJsonArray().forEach(v -> values.add(key(v)));
            } else {
                values.add(key(value));
            }
            JsonElement wanted = condition.getValue();
            List<String> accepted = new ArrayList<>();
            // Of Parse's query operators, only $in is recognized here. Any other constraint object
            // falls through to key, which reads its objectId or iso and so gives null. For
            // example, {"$ne":1} yields accepted = [null], so it matches only rows that lack the
            // field and rejects a row holding 1, the reverse of Parse's meaning.
            if (wanted.isJsonObject() && wanted.getAsJsonObject().has("$in")) {
                wanted.getAsJsonObject().getAsJsonArray("$in").forEach(v -> accepted.add(key(v)));
            } else {
                accepted.add(key(wanted));
            }
            if (Collections.disjoint(values, accepted)) {
                return false;
            }
        }
        return true;
    }

    private static String key(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (value.isJsonObject()) {
            JsonObject object = value.getAsJsonObject();
            return string(object, object.has("objectId") ? "objectId" : "iso");
        }
        return value.getAsString();
    }

    private static String sortKey(JsonElement value) {
        String key = key(value);
        return key == null ? "" : key;
    }

    private JsonObject addDevice(JsonObject json) throws Reply {
        JsonObject user = user(string(json, "userobjectid"));
        String deviceId = string(json, "deviceid");
        JsonObject device = find("GDBMonitorDevice", "deviceid", deviceId);
        if (device == null) {
            device = create("GDBMonitorDevice");
        }
        for (String field : new String[]{"deviceid", "label", "battery", "firmwareversion"}) {
            device.add(field, json.get(field));
        }
        addId(user, "deviceids", deviceId);
        addId(user, "deviceidsSubscribed", deviceId);
        history(device, "add", deviceId);
        return device;
    }

    private JsonObject updateDevice(String deviceId, JsonObject json) throws Reply {
        JsonObject device = find("GDBMonitorDevice", "deviceid", deviceId);
        if (device == null) {
            throw new Reply(404, "No device " + deviceId);
        }
        String eventType = string(json, "eventType");
        String value;
        switch (eventType == null ? "" : eventType) {
            case "status": {
                boolean open = "true".equals(string(json, "status"));
                device.addProperty("status", open ? "true" : "false");
                JsonObject now = new JsonObject();
                now.addProperty("__type", "Date");
                now.addProperty("iso", now());
                device.add("devicelastcommunicated", now);
                device.add("devicelastevent", now);
                value = open ? "open" : "closed";
                break;
            }
            case "notificationinterval":
                device.add("omitInitialNotification", json.get("omitInitialNotification"));
                // fall through
            case "label":
            case "firmwareupgradeneeded":
            case "webhook":
                device.add(eventType, json.get(eventType));
                value = json.get(eventType).getAsString();
                break;
            default:
                throw new Reply(400, "Unknown eventType " + eventType);
        }
        history(touch(device), eventType, value);
        return device;
    }

    private void history(JsonObject device, String eventType, String value) {
        JsonObject row = create("DeviceHistory");
        JsonObject pointer = new JsonObject();
        pointer.addProperty("__type", "Pointer");
        pointer.addProperty("className", "GDBMonitorDevice");
        pointer.addProperty("objectId", string(device, "objectId"));
        row.add("deviceObjectId", pointer);
        row.addProperty("eventType", eventType);
        row.addProperty("eventValue", value);
        if (eventType.equals("status")) {
            int seqno = seqnos.merge(string(device, "objectId"), 1, Integer::sum);
            row.addProperty("seqno", seqno);
        }
    }

    private void sendLink(String what, String kind, Map<String, String> links, JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        links.put(token, string(user, "objectId"));
        lastLink = baseUrl() + "api/" + kind + "/" + token;
        System.out.println("[cloud service] " + what + ": " + lastLink);
    }

    private JsonObject login(JsonObject json) throws Reply {
        JsonObject user = find("_User", "email", string(json, "email"));
        if (user == null || !string(user, "pwd").equals(string(json, "pwd"))) {
            throw new Reply(401, "Invalid email or password.");
        }
        return user;
    }

    private static JsonObject publicUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("pwd");
        return copy;
    }

    private static JsonObject result(JsonObject object, String field) {
        JsonObject answer = new JsonObject();
        answer.addProperty("objectId", string(object, "objectId"));
        answer.add(field, object.get(field));
        return answer;
    }

    private static void addId(JsonObject user, String field, String id) {
        JsonArray ids = user.getAsJsonArray(field);
        if (!ids.contains(new JsonPrimitive(id))) {
            ids.add(id);
        }
    }

    private static void removeId(JsonObject user, String field, String id) {
        JsonArray ids = user.getAsJsonArray(field);
        if (ids != null) {
            ids.remove(new JsonPrimitive(id));
        }
    }

    private List<JsonObject> all(String className) {
        return classes.computeIfAbsent(className, k -> new ArrayList<>());
    }

    private JsonObject create(String className) {
        JsonObject object = new JsonObject();
        // Ids here come from a zero-padded counter, 0000000001 for the first create, rather than
        // Parse's random alphanumeric ids. All classes share this one counter, so no two objects
        // ever get the same id.
        object.addProperty("objectId", String.format("%010d", ++nextId));
        object.addProperty("createdAt", now());
        object.addProperty("updatedAt", now());
        all(className).add(object);
        return object;
    }

    private static JsonObject touch(JsonObject object) {
        object.addProperty("updatedAt", now());
        return object;
    }

    private JsonObject find(String className, String field, String value) {
        for (JsonObject row : all(className)) {
            if (value != null && value.equals(string(row, field))) {
                return row;
            }
        }
        return null;
    }

    private JsonObject byId(String className, String objectId) throws Reply {
        JsonObject row = find(className, "objectId", objectId);
        if (row == null) {
            throw new Reply(404, "No " + className + " " + objectId);
        }
        return row;
    }

    private JsonObject user(String objectId) throws Reply {
        return byId("_User", objectId);
    }

    private JsonObject remove(String className, String objectId) throws Reply {
        JsonObject row = byId(className, objectId);
        all(className).remove(row);
        return row;
    }

    private static String string(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String now() {
        return ISO.format(Instant.now());
    }
}
