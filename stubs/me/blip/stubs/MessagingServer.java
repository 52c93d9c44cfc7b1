/*
 * Stand-in for the messaging server that the app talks to. It serves every path that the app
 * calls, on a loopback port, keeping its state in memory. Access codes "sent by SMS" and "calls"
 * are printed, and kept in an outbox.
 */
package me.blip.stubs;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagingServer {
    public static class User {
        public final String uid;
        public final String phoneNumber;
        public String password;
        public String firstName = "";
        public String lastName = "";
        public String deviceToken;
        public int contactsOnApp;

        User(String uid, String phoneNumber) {
            this.uid = uid;
            this.phoneNumber = phoneNumber;
        }

        public boolean isRegistered() {
            return password != null;
        }
    }

    /** One message as stored, with what each recipient receives. */
    static class StoredMessage {
        final String senderUid;
        final JSONObject payload;
        final long dbTstamp;
        final Map<String, JSONObject> deliveries = new HashMap<String, JSONObject>();
        final Set<String> consumedBy = new HashSet<String>();
        byte[] audio;

        StoredMessage(String senderUid, JSONObject payload, long dbTstamp) {
            this.senderUid = senderUid;
            this.payload = payload;
            this.dbTstamp = dbTstamp;
        }
    }

    public boolean allowCall = true;
    public String supportEmail = "support@blip.localhost";
    /** Each SMS and call, as printed. */
    public final List<String> outbox = new ArrayList<String>();
    /** Events and referrers the app reported. */
    public final List<Integer> events = new ArrayList<Integer>();
    public final List<String> referrers = new ArrayList<String>();

    private final Map<String, User> usersByPhone = new HashMap<String, User>();
    private final Map<String, User> usersByUid = new HashMap<String, User>();
    private final Map<String, String> accessCodes = new HashMap<String, String>();
    private final Map<String, List<JSONObject>> groups = new HashMap<String, List<JSONObject>>();
    private final List<StoredMessage> messages = new ArrayList<StoredMessage>();
    private final SecureRandom random = new SecureRandom();
    private long lastDbTstamp = 0;
    private HttpServer server;

    /** Starts serving on a free loopback port and returns the server's address. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                respond(exchange, 500, "{}".getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized User userByPhone(String phoneNumber) {
        return usersByPhone.get(phoneNumber);
    }

    /** The messages delivered to a user, oldest first. */
    public synchronized List<JSONObject> inbox(String uid) {
        List<JSONObject> inbox = new ArrayList<JSONObject>();
        for (StoredMessage message : messages) {
            if (message.deliveries.containsKey(uid)) {
                inbox.add(message.deliveries.get(uid));
            }
        }
        return inbox;
    }

    public synchronized byte[] attachment(String globalId) {
        StoredMessage message = find(globalId);
        return message == null ? null : message.audio;
    }

    public synchronized boolean isConsumed(String globalId, String uid) {
        StoredMessage message = find(globalId);
        return message != null && message.consumedBy.contains(uid);
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String data = exchange.getRequestHeaders().getFirst("x-message-data");
        // Uri.encode leaves '+' as it is, so only percent escapes are decoded.
        String paramsString = data == null ? "{}"
                : URLDecoder.decode(data.replace("+", "%2B"), "UTF-8");
        JSONObject params = new JSONObject(paramsString);
        String sigData = exchange.getRequestHeaders().getFirst("x-sig-data");
        if (sigData != null) {
            JSONArray reported = new JSONArray(URLDecoder.decode(sigData, "UTF-8"));
            for (int i = 0; i < reported.length(); i++) {
                events.add(reported.getInt(i));
            }
        }
        String referrer = exchange.getRequestHeaders().getFirst("x-referrer-data");
        if (referrer != null) {
            referrers.add(referrer);
        }
        byte[] body = readAll(exchange.getRequestBody());

        switch (path) {
            case "/getWelcomeText":
            case "/getEnterPhoneText":
                ok(exchange, new JSONObject());
                return;
            case "/genAccessCode":
                genAccessCode(exchange, params);
                return;
            case "/callUser": {
                String phoneNumber = params.getString("phonenumber");
                send("Call to " + phoneNumber + ": " + accessCodes.get(phoneNumber));
                ok(exchange, new JSONObject());
                return;
            }
            case "/register":
                register(exchange, params);
                return;
        }

        User caller = usersByUid.get(params.optString("uid"));
        String auth = exchange.getRequestHeaders().getFirst("x-message-auth");
        if (caller == null || !caller.isRegistered() || auth == null
                || !auth.equals(sign(caller.password, paramsString))) {
            respond(exchange, 403, "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }

        switch (path) {
            case "/normalizePhonenumberAndGenUid": {
                User user = userFor(normalize(params.getString("phonenumber"),
                        params.optString("regionCode", "US")));
                ok(exchange, new JSONObject().put("uid", user.uid));
                return;
            }
            case "/sendMessageGetMid":
                sendMessage(exchange, caller, params, body);
                return;
            case "/getMessagesMetadata":
                getMessages(exchange, caller, params);
                return;
            case "/getMessageAttachment": {
                StoredMessage message = find(params.getString("globalId"));
                if (message == null || message.audio == null
                        || !(message.senderUid.equals(caller.uid)
                                || message.deliveries.containsKey(caller.uid))) {
                    respond(exchange, 404, "{}".getBytes(StandardCharsets.UTF_8));
                } else {
                    respond(exchange, 200, message.audio);
                }
                return;
            }
            case "/messageConsumed": {
                StoredMessage message = find(params.getString("globalId"));
                if (message != null) {
                    message.consumedBy.add(caller.uid);
                }
                ok(exchange, new JSONObject());
                return;
            }
            case "/uploadContacts":
                uploadContacts(exchange, caller, new JSONArray(new String(body, StandardCharsets.UTF_8)));
                return;
            case "/createGroupId":
                createGroup(exchange, params.getJSONArray("contacts"));
                return;
            case "/sendDeviceToken":
                caller.deviceToken = params.getString("deviceToken");
                ok(exchange, new JSONObject().put("success", true));
                return;
            case "/getMessageDisplay":
                ok(exchange, new JSONObject().put("success", true)
                        .put("contents", "<html><body>Hi " + caller.firstName + "! "
                                + caller.contactsOnApp + " of your contacts use blip.me."
                                + "</body></html>")
                        .put("rect", new JSONArray().put(0).put(0).put(320).put(50))
                        .put("linkIntent", "invite").put("extras", new JSONObject()));
                return;
            default:
                respond(exchange, 404, "{}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void genAccessCode(HttpExchange exchange, JSONObject params) throws Exception {
        String phoneNumber = params.getString("phonenumber");
        String code = String.format("%04d", random.nextInt(10000));
        accessCodes.put(phoneNumber, code);
        send("SMS to " + phoneNumber + ": " + code);
        ok(exchange, new JSONObject().put("allowCall", allowCall).put("supportEmail", supportEmail));
    }

    private void register(HttpExchange exchange, JSONObject params) throws Exception {
        String phoneNumber = params.getString("phonenumber");
        String code = accessCodes.get(phoneNumber);
        if (code == null || !code.equals(params.optString("accessCode"))) {
            respond(exchange, 403, new JSONObject().put("success", false).toString()
                    .getBytes(StandardCharsets.UTF_8));
            return;
        }
        User user = userFor(phoneNumber);
        user.password = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        user.firstName = params.optString("firstName", "");
        user.lastName = params.optString("lastName", "");
        ok(exchange, new JSONObject().put("success", true).put("uid", user.uid)
                .put("password", user.password));
    }

    private void sendMessage(HttpExchange exchange, User caller, JSONObject payload, byte[] body)
            throws Exception {
        StoredMessage message = new StoredMessage(caller.uid, payload, nextDbTstamp());
        if (payload.getInt("mtype") == 1) {
            message.audio = body;
        }
        String subType = payload.getString("subType");
        switch (payload.optInt("groupType", 0)) {
            case 0:
                for (String uid : subType.split(",")) {
                    if (!uid.equals(caller.uid)) {
                        message.deliveries.put(uid, payload);
                    }
                }
                break;
            case 1:
                for (String uid : subType.split(",")) {
                    if (!uid.equals(caller.uid)) {
                        TreeSet<String> pair = new TreeSet<String>();
                        pair.add(uid);
                        pair.add(caller.uid);
                        message.deliveries.put(uid, new JSONObject(payload.toString())
                                .put("subType", String.join(",", pair)).put("groupType", 0));
                    }
                }
                break;
            case 2: {
                List<JSONObject> members = groups.get(subType);
                if (members == null) {
                    respond(exchange, 404, "{}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                JSONObject delivered = new JSONObject(payload.toString())
                        .put("groupMetadata", new JSONArray(members));
                for (JSONObject member : members) {
                    if (!member.getString("uid").equals(caller.uid)) {
                        message.deliveries.put(member.getString("uid"), delivered);
                    }
                }
                break;
            }
        }
        messages.add(message);
        ok(exchange, new JSONObject().put("success", true));
    }

    private void getMessages(HttpExchange exchange, User caller, JSONObject params)
            throws Exception {
        long minDbTstamp = params.optLong("minDbTstamp", 0);
        boolean incomingOnly = params.optBoolean("incomingOnly", false);
        JSONArray found = new JSONArray();
        long maxDbTstamp = 0;
        for (StoredMessage message : messages) {
            if (message.dbTstamp <= minDbTstamp) {
                continue;
            }
            JSONObject payload = message.deliveries.get(caller.uid);
            if (payload == null && !incomingOnly && message.senderUid.equals(caller.uid)) {
                payload = message.payload;
            }
            if (payload != null) {
                found.put(payload);
                maxDbTstamp = message.dbTstamp;
            }
        }
        JSONObject response = new JSONObject().put("messages", found);
        if (maxDbTstamp > 0) {
            response.put("maxDbTstamp", maxDbTstamp);
        }
        ok(exchange, response);
    }

    private void uploadContacts(HttpExchange exchange, User caller, JSONArray contacts)
            throws Exception {
        JSONArray friends = new JSONArray();
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.getJSONObject(i);
            JSONArray numbers = contact.optJSONArray("phonenumbers");
            for (int j = 0; numbers != null && j < numbers.length(); j++) {
                User user = usersByPhone.get(numbers.getString(j));
                if (user != null && user.isRegistered() && user != caller) {
                    friends.put(new JSONObject().put("fullName", contact.getString("fullName"))
                            .put("firstName", contact.optString("firstName"))
                            .put("lastName", contact.optString("lastName"))
                            .put("uid", user.uid)
                            .put("phonenumbers", new JSONArray().put(user.phoneNumber)));
                    break;
                }
            }
        }
        caller.contactsOnApp = friends.length();
        ok(exchange, new JSONObject().put("friends", friends));
    }

    private void createGroup(HttpExchange exchange, JSONArray contacts) throws Exception {
        List<JSONObject> members = new ArrayList<JSONObject>();
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.getJSONObject(i);
            String uid = contact.optString("uid", "");
            if (uid.equals("")) {
                uid = userFor(contact.getJSONArray("phonenumbers").getString(0)).uid;
            }
            members.add(new JSONObject().put("fullName", contact.getString("fullName"))
                    .put("firstName", contact.optString("firstName"))
                    .put("lastName", contact.optString("lastName"))
                    .put("uid", uid));
        }
        String groupId = "group" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        groups.put(groupId, members);
        ok(exchange, new JSONObject().put("groupId", groupId).put("metadata", new JSONArray(members)));
    }

    private User userFor(String phoneNumber) {
        User user = usersByPhone.get(phoneNumber);
        if (user == null) {
            user = new User(Integer.toString(1001 + usersByUid.size()), phoneNumber);
            usersByPhone.put(phoneNumber, user);
            usersByUid.put(user.uid, user);
        }
        return user;
    }

    private static String normalize(String phoneNumber, String regionCode) throws NumberParseException {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        return util.format(util.parse(phoneNumber, regionCode.toUpperCase()),
                PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    private StoredMessage find(String globalId) {
        for (StoredMessage message : messages) {
            if (message.payload.optString("globalId").equals(globalId)) {
                return message;
            }
        }
        return null;
    }

    private long nextDbTstamp() {
        lastDbTstamp = Math.max(lastDbTstamp + 1, System.currentTimeMillis());
        return lastDbTstamp;
    }

    private void send(String line) {
        System.out.println(line);
        outbox.add(line);
    }

    private static String sign(String password, String params) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(password.getBytes(), mac.getAlgorithm()));
        return Base64.getEncoder().encodeToString(mac.doFinal(params.getBytes()));
    }

    private static void ok(HttpExchange exchange, JSONObject json) throws IOException {
        respond(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
