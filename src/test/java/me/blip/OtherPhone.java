/*
 * Acts as another user's phone through the server's HTTP API. The constructor registers by asking
 * for an access code and reading it from the server's SMS outbox; the other methods send messages,
 * create groups, resolve uids and read the inbox or attachments. Every call goes through post,
 * which sends the JSON parameters URL-encoded in a header and any raw body as the request body.
 * Once registered, it signs them with HMAC-SHA256 keyed by the password the server returned.
 */
package me.blip;

import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** Another user's phone, talking to the stand-in server over its API. */
public class OtherPhone {
    public final String firstName;
    public final String lastName;
    public final String phoneNumber;
    public final String uid;
    /**
     * Returned by registration and used only as the HMAC key, never sent itself.
     */
    private final String password;

    /** Registers with the access code that the server sends by SMS. */
    public OtherPhone(AndroidHost host, String firstName, String lastName, String phoneNumber)
            throws Exception {
        this.firstName = firstName;
        this.lastName = lastName;
        this.phoneNumber = phoneNumber;
        // The access-code and register calls pass a null key because no password exists yet.
        post("/genAccessCode", new JSONObject().put("phonenumber", phoneNumber), null, null);
        // Takes the newest SMS and reads the code as the text after its last space.
        String sms = host.server.outbox.get(host.server.outbox.size() - 1);
        JSONObject registered = new JSONObject(new String(post("/register", new JSONObject()
                .put("phonenumber", phoneNumber).put("firstName", firstName)
                .put("lastName", lastName)
                .put("accessCode", sms.substring(sms.lastIndexOf(' ') + 1)), null, null)));
        uid = registered.getString("uid");
        password = registered.getString("password");
    }

    /** Sends a text message, or a voice message when the text is null; returns its global id. */
    public String send(String subType, int groupType, String toName, String text, byte[] wav)
            throws Exception {
        // A random upper-case UUID serves as the message's globalId and is returned so callers can
        // find the message on the other side.
        String globalId = UUID.randomUUID().toString().toUpperCase();
        JSONObject payload = new JSONObject().put("globalId", globalId)
                .put("tstamp", System.currentTimeMillis()).put("type", "messages")
                .put("subType", subType).put("fromName", firstName + " " + lastName)
                .put("fromFirstName", firstName).put("fromLastName", lastName).put("uid", uid)
                .put("message", text == null ? "" : text).put("mtype", text == null ? 1 : 0)
                .put("groupType", groupType).put("toName", toName);
        // The WAV bytes travel as the request body; a text message sends an empty body.
        post("/sendMessageGetMid", payload, wav, password);
        return globalId;
    }

    /** Makes a group of this user and the members given as uid and full name; returns its id. */
    public String createGroup(String... members) throws Exception {
        // The creator goes first with first and last names; other members carry only uid and full
        // name.
        JSONArray contacts = new JSONArray().put(new JSONObject()
                .put("fullName", firstName + " " + lastName).put("firstName", firstName)
                .put("lastName", lastName).put("uid", uid));
        // Arguments come in uid, name pairs; an odd count throws on the missing name.
        for (int i = 0; i < members.length; i += 2) {
            contacts.put(new JSONObject().put("uid", members[i]).put("fullName", members[i + 1]));
        }
        return new JSONObject(new String(post("/createGroupId",
                new JSONObject().put("uid", uid).put("contacts", contacts), null, password)))
                .getString("groupId");
    }

    /** The uid the server gives a phone number, making one for a number nobody has. */
    public String uidFor(String phoneNumber) throws Exception {
        return new JSONObject(new String(post("/normalizePhonenumberAndGenUid", new JSONObject()
                .put("uid", uid).put("phonenumber", phoneNumber).put("regionCode", "US"), null,
                password))).getString("uid");
    }

    /** The messages delivered to this phone, oldest first. */
    public JSONArray messages() throws Exception {
        // minDbTstamp 0 with incomingOnly asks for every message ever received, none that were
        // sent.
        return new JSONObject(new String(post("/getMessagesMetadata", new JSONObject()
                .put("uid", uid).put("minDbTstamp", 0).put("incomingOnly", true), null, password)))
                .getJSONArray("messages");
    }

    public byte[] attachment(String globalId) throws Exception {
        // Returns the response body as the raw attachment bytes.
        return post("/getMessageAttachment",
                new JSONObject().put("uid", uid).put("globalId", globalId), null, password);
    }

    private static byte[] post(String path, JSONObject params, byte[] body, String key)
            throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                new URL(NetworkClient.SERVER_ADDRESS + path).openConnection();
        connection.setRequestMethod("POST");
        // Uri.encode percent-encodes everything but letters, digits, its own safe set and the
        // listed characters, so quotes and colons stay literal while braces and spaces do not:
        // {"a":1} becomes %7B"a":1%7D.
        connection.setRequestProperty("x-message-data", Uri.encode(params.toString(), "\"\t:/?#[]@!$&'()*+,;="));
        if (key != null) {
            Mac mac = Mac.getInstance("HmacSHA256");
            // Signs the plain JSON text, not the encoded header, so the server must decode the
            // header before it checks the MAC.
            mac.init(new SecretKeySpec(key.getBytes(), mac.getAlgorithm()));
            connection.setRequestProperty("x-message-auth", Base64.encodeToString(
                    mac.doFinal(params.toString().getBytes()), Base64.NO_WRAP));
        }
        // Output is always enabled and written, even as zero bytes, so every call goes out as a
        // POST with a body.
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(body == null ? new byte[0] : body);
        out.close();
        // Any status other than 200 throws with the path and code, and the response body is never
        // read.
        if (connection.getResponseCode() != 200) {
            throw new IllegalStateException(path + " answered " + connection.getResponseCode());
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until end of stream in 8 KB chunks, so responses of any length come back whole.
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            response.write(buffer, 0, n);
        }
        return response.toByteArray();
    }
}
