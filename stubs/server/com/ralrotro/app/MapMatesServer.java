// STAND-IN for the MapMates sync server (http://sync.tracker.example:8787), which cannot be had.
// A small working server on the JDK's HttpServer, bound to 127.0.0.1:8787, speaking CryptoBox's
// scheme with a key pair of its own. State is kept in memory per phone; mails to inReach addresses
// are appended to outbox.txt in its folder (standing for the email gateway), and app updates are
// served from the folder's app/ directory.
package com.ralrotro.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MapMatesServer {
    static final int PORT = 8787;
    private final File folder;
    private final KeyPair keys;
    private final String publicKey;
    private final HttpServer http;
    private final Map<String, JSONObject> profiles = new LinkedHashMap<>();
    private final Map<String, JSONObject> locations = new LinkedHashMap<>();
    private final Map<String, JSONArray> histories = new LinkedHashMap<>();
    private final Map<String, JSONArray> relayed = new LinkedHashMap<>();
    private final Map<String, JSONArray> invites = new LinkedHashMap<>();

    public MapMatesServer(File folder) throws Exception {
        this.folder = folder;
        this.keys = CryptoBox.newKeyPair();
        this.publicKey = CryptoBox.encodePublicKey(keys.getPublic());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/", this::serve);
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "server-data");
        folder.mkdirs();
        new MapMatesServer(folder).start();
        System.out.println("MapMates server stand-in on http://127.0.0.1:" + PORT + ", folder " + folder.getAbsolutePath());
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                if (path.equals("/public-key")) {
                    reply(exchange, 200, new JSONObject().put("publicKey", publicKey).toString().getBytes(StandardCharsets.UTF_8));
                } else if (path.startsWith("/app/") && !path.contains("..")) {
                    File file = new File(folder, path.substring(1));
                    reply(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
                } else {
                    reply(exchange, 404, new byte[0]);
                }
                return;
            }
            JSONObject body = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            String sender = body.optString("senderPublicKey", "");
            JSONObject request = new JSONObject(CryptoBox.decrypt(keys.getPrivate(), sender, body));
            JSONObject answer;
            switch (path) {
                case "/sync": answer = sync(request); break;
                case "/lookup-profile": answer = new JSONObject().put("registered", find(profiles, request.optString("phone")) != null); break;
                case "/pending-invite": answer = queue(invites, request.optString("toPhone"), request); break;
                case "/relay-message": answer = queue(relayed, request.optString("toPhone"), new JSONObject().put("payload", request.optString("payload"))); break;
                case "/inreach-email": answer = mail(request); break;
                default: reply(exchange, 404, new byte[0]); return;
            }
            if (answer == null) {
                reply(exchange, 400, new byte[0]);
                return;
            }
            reply(exchange, 200, CryptoBox.encrypt(keys.getPrivate(), sender, answer.toString()).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            reply(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Stores the sender's profile, own location and history; answers with the others' and the sender's queues. */
    private JSONObject sync(JSONObject payload) throws Exception {
        JSONObject profile = payload.optJSONObject("profile");
        String phone = profile == null ? "" : digits(profile.optString("phone"));
        if (phone.isEmpty()) return null;
        profiles.put(phone, profile);
        JSONArray sentLocations = payload.optJSONArray("locations");
        for (int i = 0; sentLocations != null && i < sentLocations.length(); i++) {
            JSONObject location = sentLocations.getJSONObject(i);
            if (samePhone(phone, digits(location.optString("phone")))) locations.put(phone, location);
        }
        JSONObject sentHistory = payload.optJSONObject("history");
        JSONArray names = sentHistory == null ? null : sentHistory.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            if (samePhone(phone, digits(names.getString(i)))) histories.put(phone, sentHistory.getJSONArray(names.getString(i)));
        }

        JSONArray otherLocations = new JSONArray();
        JSONObject otherHistory = new JSONObject();
        JSONObject otherProfiles = new JSONObject();
        for (Map.Entry<String, JSONObject> entry : profiles.entrySet()) {
            String other = entry.getKey();
            if (samePhone(phone, other)) continue;
            String otherPhone = entry.getValue().optString("phone");
            otherProfiles.put(otherPhone, entry.getValue());
            if (locations.containsKey(other)) otherLocations.put(new JSONObject(locations.get(other).toString()).put("self", false));
            JSONArray history = histories.get(other);
            if (history != null) {
                JSONArray copy = new JSONArray();
                for (int i = 0; i < history.length(); i++) copy.put(new JSONObject(history.getJSONObject(i).toString()).put("self", false));
                otherHistory.put(otherPhone, copy);
            }
        }
        return new JSONObject()
                .put("locations", otherLocations)
                .put("history", otherHistory)
                .put("profiles", otherProfiles)
                .put("relayedMessages", takeQueue(relayed, phone))
                .put("pendingInvites", takeQueue(invites, phone));
    }

    private JSONObject queue(Map<String, JSONArray> queues, String toPhone, JSONObject item) throws Exception {
        String phone = digits(toPhone);
        if (phone.isEmpty()) return null;
        JSONArray queue = queues.get(phone);
        if (queue == null) queues.put(phone, queue = new JSONArray());
        queue.put(item);
        return new JSONObject().put("queued", true);
    }

    /** Hands out every item queued for this phone, once. */
    private static JSONArray takeQueue(Map<String, JSONArray> queues, String phone) {
        JSONArray out = new JSONArray();
        for (String key : new java.util.ArrayList<>(queues.keySet())) {
            if (!samePhone(phone, key)) continue;
            JSONArray queue = queues.remove(key);
            for (int i = 0; i < queue.length(); i++) out.put(queue.opt(i));
        }
        return out;
    }

    private JSONObject mail(JSONObject request) throws Exception {
        if (request.optString("to").trim().isEmpty() || request.optString("payload").trim().isEmpty()) return null;
        JSONObject mail = new JSONObject()
                .put("to", request.optString("to"))
                .put("name", request.optString("name"))
                .put("from", request.optString("fromName"))
                .put("payload", request.optString("payload"));
        try (FileWriter out = new FileWriter(new File(folder, "outbox.txt"), StandardCharsets.UTF_8, true)) {
            out.write(mail + "\n");
        }
        return new JSONObject().put("mailed", true);
    }

    private static JSONObject find(Map<String, JSONObject> map, String phone) {
        String wanted = digits(phone);
        for (Map.Entry<String, JSONObject> entry : map.entrySet()) {
            if (samePhone(wanted, entry.getKey())) return entry.getValue();
        }
        return null;
    }

    private static boolean samePhone(String left, String right) {
        return !left.isEmpty() && !right.isEmpty() && (left.endsWith(right) || right.endsWith(left));
    }

    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        input.transferTo(out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
