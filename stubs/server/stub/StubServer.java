/*
 * Routes each request by its path in handle: /token goes to signIn, /method/ goes to call by way
 * of method, which holds the server lock and wraps the result or an ApiError as JSON, /im goes to
 * longPoll and /upload goes to upload, while /files/ and /video/ serve uploads, captcha images or
 * generated content. Notifications go through event, which stamps each one with the next ts and
 * wakes any longPoll waiting on the same monitor. Each user sees the messages they are a party to
 * and have not deleted, newest first. Too many quick sends or failed sign-ins demand a one-use
 * captcha, whose code tests read back with getCaptchaCode.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the social network's servers, for the tests and the start: the method API, the
 * sign-in, the long-poll endpoint, the photo upload and the images, audio and video pages that its
 * data points at. It keeps users, friendships, requests, suggestions, chats and messages in
 * memory, seeded from seed.json, and serves them over TLS on 127.0.0.1 with the certificate in
 * keystore.p12. Sign-in checks the phone and password of a user who has one (seeded or signed up)
 * and is no real authorization service.
 */
public class StubServer {

    public static final String DIR = "stubs/server/";
    private static final String STORE_PASSWORD = "changeit";
    private static final int CAPTCHA_AFTER_FAILURES = 3;
    /** More sends than this within FLOOD_SECONDS ask for a captcha. */
    private static final int FLOOD_SENDS = 3;
    private static final int FLOOD_SECONDS = 10;
    private static final long CHAT_PEER = 2000000000L;

    private static class User {
        long uid;
        String firstName, lastName, phone, password;
        int sex, online;
        boolean photo = true;
        long lastSeen;
    }

    private static class Chat {
        long id, admin;
        String title;
        List<Long> users = new ArrayList<Long>();
    }

    private static class Msg {
        long mid, from, to, chat, date;
        String body;
        boolean read;
        List<String> attachments = new ArrayList<String>();
        String geo;
        List<Long> forwarded = new ArrayList<Long>();
        Set<Long> deletedFor = new HashSet<Long>();
    }

    private static class Event {
        long ts, uid;
        JSONArray update;
    }

    private static class ApiError extends Exception {
        final int code;
        long captchaSid;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private HttpsServer mServer;
    private String mBase;
    private volatile boolean mStopped;
    private int mPort;
    private final Random mRandom = new Random();

    private final Map<Long, User> mUsers = new LinkedHashMap<Long, User>();
    private final Map<String, Long> mTokens = new HashMap<String, Long>();
    private final List<long[]> mFriends = new ArrayList<long[]>();
    private final List<long[]> mRequests = new ArrayList<long[]>();
    private final List<long[]> mSuggestions = new ArrayList<long[]>();
    private final Map<Long, Chat> mChats = new LinkedHashMap<Long, Chat>();
    private final List<Msg> mMessages = new ArrayList<Msg>();
    /** Attachments by their id (photo4_1, video4_10, ...), each as {"type": ..., type: {...}}. */
    private final Map<String, JSONObject> mMedia = new HashMap<String, JSONObject>();
    private final Map<Long, byte[]> mUploads = new HashMap<Long, byte[]>();
    private final List<Event> mEvents = new ArrayList<Event>();
    private final Map<String, Integer> mLoginFailures = new HashMap<String, Integer>();
    /** The code drawn into each captcha's image, by its sid. */
    private final Map<Long, String> mCaptchas = new HashMap<Long, String>();
    private final Map<Long, LinkedList<Long>> mSends = new HashMap<Long, LinkedList<Long>>();
    private final Map<String, String[]> mSignups = new HashMap<String, String[]>();
    private final Map<String, String> mCodes = new HashMap<String, String>();
    private final Set<String> mDevices = new HashSet<String>();
    private long mTs = 1;
    private long mNextMid = 1;
    private long mNextId = 1000;

    /**
     * Starts a server with the seed and points the client at it: vk.host and the trust store.
     */
    public static StubServer startLocal() throws Exception {
        StubServer server = new StubServer(DIR + "seed.json").start();
        System.setProperty("vk.host", server.getHost());
        System.setProperty("javax.net.ssl.trustStore", DIR + "keystore.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        return server;
    }

    public StubServer(String seedFile) throws IOException, JSONException {
        seed(new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8)));
    }

    public StubServer start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "keystore.p12")) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Started again after a stop, it takes the same port, as a server back from an outage.
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", mPort), 50);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::handle);
        mServer.start();
        mPort = mServer.getAddress().getPort();
        mStopped = false;
        mBase = "https://" + getHost();
        return this;
    }

    public void stop() {
        mStopped = true;
        mServer.stop(0);
        synchronized (this) {
            notifyAll();
        }
    }

    /** "127.0.0.1:port" */
    public String getHost() {
        return "127.0.0.1:" + mPort;
    }

    /** Another user writes to a user, as if from their own client; returns the message id. */
    public synchronized long sendMessage(long from, long to, String body) {
        Msg msg = newMessage(from, to, 0, body);
        postMessage(msg);
        return msg.mid;
    }

    /** A user comes online or goes offline; their friends are told. */
    public synchronized void setOnline(long uid, boolean online) {
        User user = mUsers.get(uid);
        user.online = online ? 1 : 0;
        user.lastSeen = now();
        for (long friend : friendsOf(uid)) {
            event(friend, new JSONArray().put(online ? 8 : 9).put(-uid).put(0));
        }
    }

    /** The code drawn into a captcha's image, which a person would read off it. */
    public synchronized String getCaptchaCode(long sid) {
        return mCaptchas.get(sid);
    }

    /** The code the sign-up would send by SMS. */
    public synchronized String getConfirmationCode(String phone) {
        return mCodes.get(phone);
    }

    public synchronized boolean isDeviceRegistered(String token) {
        return mDevices.contains(token);
    }

    // ------------------------------------------------------------------ seed

    private void seed(JSONObject seed) throws JSONException {
        JSONArray users = seed.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            User user = addUser(u.getLong("uid"), u.getString("first_name"), u.getString("last_name"),
                    u.optString("phone", null));
            user.password = u.optString("password", null);
            user.sex = u.optInt("sex");
            user.online = u.optInt("online");
            user.photo = u.optBoolean("photo", true);
        }
        JSONObject crowd = seed.getJSONObject("crowd");
        for (int i = 0; i < crowd.getInt("count"); i++) {
            User user = addUser(crowd.getLong("from_uid") + i, crowd.getString("first_name"),
                    crowd.getString("last_name") + (i + 1), null);
            if (i < crowd.getInt("writers")) {
                Msg msg = newMessage(user.uid, 1, 0, "Message from " + user.firstName + " " + user.lastName);
                msg.date -= 200000 + i * 60;
            }
        }
        pairs(seed.getJSONArray("friends"), mFriends);
        pairs(seed.getJSONArray("requests"), mRequests);
        pairs(seed.getJSONArray("suggestions"), mSuggestions);
        JSONArray chats = seed.getJSONArray("chats");
        for (int i = 0; i < chats.length(); i++) {
            JSONObject c = chats.getJSONObject(i);
            Chat chat = new Chat();
            chat.id = c.getLong("chat_id");
            chat.title = c.getString("title");
            chat.admin = c.getLong("admin_id");
            JSONArray members = c.getJSONArray("users");
            for (int j = 0; j < members.length(); j++) {
                chat.users.add(members.getLong(j));
            }
            mChats.put(chat.id, chat);
        }
        JSONArray media = seed.getJSONArray("media");
        for (int i = 0; i < media.length(); i++) {
            JSONObject m = media.getJSONObject(i);
            addMedia(m.getString("id"), m);
        }
        JSONObject chatter = seed.getJSONObject("chatter");
        for (int i = 0; i < chatter.getInt("count"); i++) {
            boolean even = i % 2 == 0;
            Msg msg = newMessage(even ? chatter.getLong("from") : chatter.getLong("to"),
                    even ? chatter.getLong("to") : chatter.getLong("from"), 0, "Message " + (i + 1));
            msg.date -= chatter.getLong("ago") - i * 60;
            msg.read = true;
        }
        JSONArray messages = seed.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            Msg msg = newMessage(m.getLong("from"), m.optLong("to"), m.optLong("chat"), m.getString("body"));
            msg.date -= m.getLong("ago");
            msg.read = m.optInt("read") == 1;
            msg.geo = m.optString("geo", null);
            JSONArray attachments = m.optJSONArray("attachments");
            for (int j = 0; attachments != null && j < attachments.length(); j++) {
                msg.attachments.add(attachments.getString(j));
            }
        }
    }

    private User addUser(long uid, String firstName, String lastName, String phone) {
        User user = new User();
        user.uid = uid;
        user.firstName = firstName;
        user.lastName = lastName;
        user.phone = phone;
        user.lastSeen = now() - 3600;
        mUsers.put(uid, user);
        return user;
    }

    private static void pairs(JSONArray array, List<long[]> into) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            into.add(new long[] { array.getJSONArray(i).getLong(0), array.getJSONArray(i).getLong(1) });
        }
    }

    /** Media is described by its id: type, owner and id, e.g. photo4_1. */
    private void addMedia(String id, JSONObject m) throws JSONException {
        Matcher matcher = Pattern.compile("([a-z]+)(\\d+)_(\\d+)").matcher(id);
        matcher.matches();
        String type = matcher.group(1);
        long owner = Long.parseLong(matcher.group(2));
        long mediaId = Long.parseLong(matcher.group(3));
        JSONObject data = new JSONObject().put("owner_id", owner);
        String url = m.has("url") ? m.getString("url") : "/files/" + m.optString("name");
        if (type.equals("photo")) {
            data.put("pid", mediaId).put("src", url).put("src_big", url);
        } else if (type.equals("video")) {
            // Every video gets duration 60, every audio 180 and every document size 100, fixed
            // values rather than anything taken from the file itself.
            data.put("vid", mediaId).put("title", m.getString("title")).put("image", url).put("duration", 60);
        } else if (type.equals("audio")) {
            data.put("aid", mediaId).put("artist", m.getString("artist")).put("title", m.getString("title"))
                    .put("url", url).put("duration", 180);
        } else {
            data.put("did", mediaId).put("title", m.getString("title")).put("ext", m.getString("ext"))
                    .put("url", url).put("size", 100);
        }
        mMedia.put(id, new JSONObject().put("type", type).put(type, data));
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.equals("/token")) {
                JSONObject reply = signIn(params);
                reply(exchange, reply.has("error") ? 401 : 200, "application/json", reply.toString());
            } else if (path.startsWith("/method/")) {
                reply(exchange, 200, "application/json", method(path.substring(8), params).toString());
            } else if (path.equals("/im")) {
                reply(exchange, 200, "application/json", longPoll(params).toString());
            } else if (path.equals("/upload")) {
                reply(exchange, 200, "application/json", upload(exchange).toString());
            } else if (path.startsWith("/files/")) {
                String name = path.substring(7);
                byte[] upload = name.startsWith("upload") ? uploaded(name)
                        : name.startsWith("captcha") ? captchaImage(name) : null;
                reply(exchange, 200, "application/octet-stream", upload != null ? upload : content(name));
            } else if (path.startsWith("/video/")) {
                reply(exchange, 200, "text/html", ("<html><body><video src=\"" + mBase + "/files/"
                        + path.substring(7) + ".mp4\" controls></video></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        reply(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A plain image in a colour of its name; the size follows a _50 or _100 in the name. */
    private static byte[] content(String name) throws IOException {
        String format = name.endsWith(".gif") ? "gif" : name.endsWith(".jpg") ? "jpg" : "png";
        if (!name.matches(".*\\.(png|jpg|gif)")) {
            return ("content of " + name).getBytes(StandardCharsets.UTF_8);
        }
        int size = name.contains("_50.") ? 50 : name.contains("_100.") ? 100 : 200;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(Math.abs(name.hashCode()) % 0xFFFFFF);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private synchronized byte[] uploaded(String name) {
        return mUploads.get(Long.parseLong(name.replaceAll("\\D", "")));
    }

    // ------------------------------------------------------------------ sign-in

    private synchronized JSONObject signIn(Map<String, String> p) throws JSONException {
        String phone = p.get("username");
        User user = null;
        for (User candidate : mUsers.values()) {
            if (phone != null && phone.equals(candidate.phone) && candidate.password != null) {
                user = candidate;
            }
        }
        boolean captchaSolved = captchaSolved(p);
        boolean good = user != null && user.password.equals(p.get("password"));
        int failures = mLoginFailures.containsKey(phone) ? mLoginFailures.get(phone) : 0;
        if (!good) {
            failures++;
            mLoginFailures.put(phone, failures);
        }
        if (failures >= CAPTCHA_AFTER_FAILURES && !captchaSolved) {
            long sid = newCaptcha();
            return new JSONObject().put("error", "need_captcha").put("captcha_sid", String.valueOf(sid))
                    .put("captcha_img", captchaImg(sid));
        }
        if (!good) {
            return new JSONObject().put("error", "invalid_client").put("error_description",
                    "Username or password is incorrect");
        }
        mLoginFailures.remove(phone);
        String token = Long.toHexString(mRandom.nextLong()) + Long.toHexString(mRandom.nextLong());
        mTokens.put(token, user.uid);
        return new JSONObject().put("access_token", token).put("expires_in", 0).put("user_id", user.uid);
    }

    private long newCaptcha() {
        long sid = 100000 + mRandom.nextInt(900000);
        String letters = "abcdefghkmnpqrstuvwxyz23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            code.append(letters.charAt(mRandom.nextInt(letters.length())));
        }
        mCaptchas.put(sid, code.toString());
        return sid;
    }

    /** A captcha is good for one try: the code of its image, case aside. */
    private boolean captchaSolved(Map<String, String> p) {
        String code = mCaptchas.remove(parseLong(p.get("captcha_sid")));
        return code != null && code.equalsIgnoreCase(p.get("captcha_key"));
    }

    /** The image of a captcha: its code in dark letters on a light field; null for an unknown sid. */
    private synchronized byte[] captchaImage(String name) throws IOException {
        String code = mCaptchas.get(Long.parseLong(name.replaceAll("\\D", "")));
        if (code == null) {
            return null;
        }
        BufferedImage image = new BufferedImage(130, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xEEEEEE));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(new Color(0x222244));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.drawString(code, 12, 36);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private String captchaImg(long sid) {
        return mBase + "/files/captcha" + sid + ".png";
    }

    // ------------------------------------------------------------------ methods

    private JSONObject method(String name, Map<String, String> p) throws JSONException {
        try {
            Object response;
            synchronized (this) {
                response = call(name, p);
            }
            return new JSONObject().put("response", response);
        } catch (ApiError e) {
            JSONObject error = new JSONObject().put("error_code", e.code).put("error_msg", e.getMessage());
            if (e.code == 14) {
                error.put("captcha_sid", String.valueOf(e.captchaSid)).put("captcha_img", captchaImg(e.captchaSid));
            }
            return new JSONObject().put("error", error);
        }
    }

    private Object call(String name, Map<String, String> p) throws ApiError, JSONException {
        if (name.equals("auth.checkPhone")) {
            return checkPhone(p.get("phone"));
        } else if (name.equals("auth.signup")) {
            return signup(p);
        } else if (name.equals("auth.confirm")) {
            return confirm(p);
        }
        Long me = mTokens.get(p.get("access_token"));
        if (me == null) {
            throw new ApiError(5, "User authorization failed");
        }
        switch (name) {
            case "execute":
                return execute(me, p.get("code"));
            case "users.get":
                return profiles(ids(p.get("uids")));
            case "friends.get":
                return profiles(friendsOf(me));
            case "friends.getOnline": {
                JSONArray online = new JSONArray();
                for (long uid : friendsOf(me)) {
                    if (mUsers.get(uid).online == 1) {
                        online.put(uid);
                    }
                }
                return online;
            }
            case "friends.getRequests":
                return new JSONArray(requestsTo(me));
            case "friends.getByPhones":
                return byPhones(me, p.get("phones"));
            case "friends.add":
                return addFriend(me, parseLong(p.get("uid")));
            case "friends.delete":
                return deleteFriend(me, parseLong(p.get("uid")));
            case "messages.getDialogs":
                return dialogs(me, parseInt(p.get("offset")), parseInt(p.get("count")));
            case "messages.getHistory":
                return history(me, parseLong(p.get("uid")), parseLong(p.get("chat_id")),
                        parseInt(p.get("offset")), parseInt(p.get("count")));
            case "messages.getById": {
                JSONArray result = new JSONArray().put(0);
                for (long mid : ids(p.containsKey("mid") ? p.get("mid") : p.get("mids"))) {
                    Msg msg = find(me, mid);
                    if (msg != null) {
                        result.put(toJson(me, msg));
                    }
                }
                return result.put(0, result.length() - 1);
            }
            case "messages.markAsRead":
                for (long mid : ids(p.get("mids"))) {
                    Msg msg = find(me, mid);
                    if (msg != null && !msg.read) {
                        msg.read = true;
                        for (long uid : parties(msg)) {
                            event(uid, new JSONArray().put(3).put(mid).put(1).put(peerId(uid, msg)));
                        }
                    }
                }
                return 1;
            case "messages.delete": {
                JSONObject result = new JSONObject();
                for (long mid : ids(p.get("mids"))) {
                    Msg msg = find(me, mid);
                    if (msg != null) {
                        msg.deletedFor.add(me);
                        event(me, new JSONArray().put(0).put(mid));
                    }
                    result.put(String.valueOf(mid), msg != null ? 1 : 0);
                }
                return result;
            }
            case "messages.send":
                return send(me, p);
            case "messages.editChat": {
                Chat chat = chatOf(me, parseLong(p.get("chat_id")));
                chat.title = p.get("title");
                for (long uid : chat.users) {
                    event(uid, new JSONArray().put(51).put(chat.id).put(0));
                }
                return 1;
            }
            case "messages.addChatUser": {
                Chat chat = mChats.get(parseLong(p.get("chat_id")));
                long uid = parseLong(p.get("uid"));
                if (chat == null || !mUsers.containsKey(uid) || uid != me && !chat.users.contains(me)) {
                    throw new ApiError(100, "One of the parameters specified was missing or invalid");
                }
                if (!chat.users.contains(uid)) {
                    chat.users.add(uid);
                }
                return 1;
            }
            case "messages.removeChatUser":
                chatOf(me, parseLong(p.get("chat_id"))).users.remove(Long.valueOf(parseLong(p.get("uid"))));
                return 1;
            case "messages.getLongPollServer":
                return new JSONObject().put("key", "key" + me).put("server", getHost() + "/im").put("ts", mTs);
            case "video.get": {
                JSONObject video = mMedia.get("video" + p.get("videos"));
                if (video == null) {
                    return new JSONArray().put(0);
                }
                JSONObject data = new JSONObject(video.getJSONObject("video").toString());
                absolute(data, "image");
                return new JSONArray().put(1).put(data.put("player", mBase + "/video/" + p.get("videos")));
            }
            case "photos.getMessagesUploadServer":
                return new JSONObject().put("upload_url", mBase + "/upload");
            case "photos.saveMessagesPhoto": {
                long pid = parseLong(p.get("photo").replaceAll("\\D", ""));
                byte[] data = mUploads.get(pid);
                if (data == null || !hash(data).equals(p.get("hash"))) {
                    throw new ApiError(121, "Invalid hash");
                }
                String id = "photo" + me + "_" + pid;
                addMedia(id, new JSONObject().put("url", "/files/upload" + pid + ".jpg"));
                JSONObject photo = new JSONObject(mMedia.get(id).getJSONObject("photo").toString());
                absolute(photo, "src");
                absolute(photo, "src_big");
                return new JSONArray().put(photo.put("id", id));
            }
            case "account.registerDevice":
                // Only records the token for isDeviceRegistered; nothing is ever pushed to it.
                mDevices.add(p.get("token"));
                return 1;
            case "account.unregisterDevice":
                mDevices.remove(p.get("token"));
                return 1;
            // Any method not named above fails with error 3, even one that the real API offers.
            default:
                throw new ApiError(3, "Unknown method passed");
        }
    }

    private Object checkPhone(String phone) throws ApiError {
        if (phone == null || !phone.matches("\\+?\\d{10,15}")) {
            throw new ApiError(1000, "Invalid phone number");
        }
        for (User user : mUsers.values()) {
            if (phone.equals(user.phone) && user.password != null) {
                throw new ApiError(1004, "This phone number is used by another user");
            }
        }
        return 1;
    }

    private Object signup(Map<String, String> p) throws ApiError, JSONException {
        String phone = p.get("phone");
        checkPhone(phone);
        if (isEmpty(p.get("first_name")) || isEmpty(p.get("last_name"))) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid");
        }
        String code = String.valueOf(1000 + mRandom.nextInt(9000));
        String sid = isEmpty(p.get("sid")) ? Long.toHexString(mRandom.nextLong()) : p.get("sid");
        mSignups.put(phone, new String[] { p.get("first_name"), p.get("last_name") });
        mCodes.put(phone, code);
        // No SMS goes out: the code is only printed and kept for getConfirmationCode.
        System.out.println("Confirmation code for " + phone + ": " + code);
        return new JSONObject().put("sid", sid);
    }

    private Object confirm(Map<String, String> p) throws ApiError, JSONException {
        String phone = p.get("phone");
        String[] names = mSignups.get(phone);
        if (names == null || !mCodes.get(phone).equals(p.get("code"))) {
            throw new ApiError(1110, "Incorrect code");
        }
        if (isEmpty(p.get("password")) || p.get("password").length() < 6) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid");
        }
        mSignups.remove(phone);
        // In test mode the steps are checked but no account is made.
        if ("1".equals(p.get("test_mode"))) {
            return new JSONObject().put("success", 1).put("uid", mNextId);
        }
        User user = addUser(mNextId++, names[0], names[1], phone);
        user.password = p.get("password");
        return new JSONObject().put("success", 1).put("uid", user.uid);
    }

    /** Each script of the client gets the layout that the script would compute. */
    private Object execute(long me, String code) throws ApiError, JSONException {
        // Recognises each script by the call it contains and pulls its numbers and its q string
        // out with patterns, rather than running the code as the real execute method does; any
        // other script gets error 12.
        if (code.contains("API.messages.getChat(")) {
            Chat chat = chatOf(me, number(code, "chat_id"));
            return new JSONObject().put("chat", chatJson(chat)).put("chat_users", profiles(chat.users));
        } else if (code.contains("API.messages.getDialogs(")) {
            return withProfiles(me, dialogs(me, (int) number(code, "offset"), (int) number(code, "count")));
        } else if (code.contains("API.messages.searchDialogs(")) {
            return searchDialogs(me, query(code));
        } else if (code.contains("API.messages.search(")) {
            return withProfiles(me, searchMessages(me, query(code), (int) number(code, "offset"),
                    (int) number(code, "count")));
        } else if (code.contains("API.users.search(")) {
            return searchUsers(me, query(code), (int) number(code, "offset"), (int) number(code, "count"));
        } else if (code.contains("API.friends.getRequests()")) {
            return profiles(requestsTo(me));
        } else if (code.contains("API.friends.getSuggestions()")) {
            List<Long> uids = new ArrayList<Long>();
            for (long[] pair : mSuggestions) {
                if (pair[0] == me) {
                    uids.add(pair[1]);
                }
            }
            return profiles(uids);
        }
        throw new ApiError(12, "Unable to compile code");
    }

    private static long number(String code, String name) throws ApiError {
        Matcher m = Pattern.compile("\"" + name + "\":\\s*(\\d+)").matcher(code);
        if (!m.find()) {
            throw new ApiError(12, "Unable to compile code");
        }
        return Long.parseLong(m.group(1));
    }

    private static String query(String code) throws ApiError {
        Matcher m = Pattern.compile("\"q\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(code);
        if (!m.find()) {
            throw new ApiError(12, "Unable to compile code");
        }
        return m.group(1).replaceAll("\\\\(.)", "$1");
    }

    /**
     * [messages, count_uids, users.get(uids), friends.areFriends(all)]: the senders of the
     * messages from element 1 on, their friend status, and the profiles of those who are no
     * friends.
     */
    private JSONArray withProfiles(long me, JSONArray messages) throws JSONException {
        JSONArray friends = new JSONArray();
        List<Long> uids = new ArrayList<Long>();
        for (int i = 1; i < messages.length(); i++) {
            long uid = messages.getJSONObject(i).getLong("uid");
            int status = friendStatus(me, uid);
            friends.put(new JSONObject().put("uid", uid).put("friend_status", status));
            if (status != 3) {
                uids.add(uid);
            }
        }
        return new JSONArray().put(messages).put(uids.size()).put(profiles(uids)).put(friends);
    }

    // ------------------------------------------------------------------ people

    private JSONObject profile(User user) throws JSONException {
        String photo = mBase + "/files/" + (user.photo ? "u" + user.uid : "camera_c");
        return new JSONObject().put("uid", user.uid).put("first_name", user.firstName)
                .put("last_name", user.lastName).put("online", user.online)
                .put("last_seen", new JSONObject().put("time", user.lastSeen)).put("sex", user.sex)
                .put("mobile_phone", user.phone == null ? "" : user.phone).put("home_phone", "")
                .put("photo_rec", photo + (user.photo ? "_50.png" : ".gif"))
                .put("photo_medium_rec", photo + (user.photo ? "_100.png" : ".gif"));
    }

    private JSONArray profiles(List<Long> uids) throws JSONException {
        JSONArray result = new JSONArray();
        for (long uid : uids) {
            if (mUsers.containsKey(uid)) {
                result.put(profile(mUsers.get(uid)));
            }
        }
        return result;
    }

    private List<Long> friendsOf(long uid) {
        List<Long> friends = new ArrayList<Long>();
        for (long[] pair : mFriends) {
            if (pair[0] == uid || pair[1] == uid) {
                friends.add(pair[0] == uid ? pair[1] : pair[0]);
            }
        }
        return friends;
    }

    private List<Long> requestsTo(long uid) {
        List<Long> from = new ArrayList<Long>();
        for (long[] pair : mRequests) {
            if (pair[1] == uid) {
                from.add(pair[0]);
            }
        }
        return from;
    }

    /** 3 friends, 2 a request from them, 1 a request to them, 0 none. */
    private int friendStatus(long me, long uid) {
        if (friendsOf(me).contains(uid)) {
            return 3;
        }
        return requestsTo(me).contains(uid) ? 2 : requestsTo(uid).contains(me) ? 1 : 0;
    }

    private Object addFriend(long me, long uid) throws ApiError {
        if (!mUsers.containsKey(uid) || uid == me) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid");
        }
        int status = friendStatus(me, uid);
        if (status == 2) {
            removePair(mRequests, uid, me);
            mFriends.add(new long[] { me, uid });
            removePair(mSuggestions, me, uid);
            return 2;
        }
        if (status == 0) {
            mRequests.add(new long[] { me, uid });
        }
        return 1;
    }

    private Object deleteFriend(long me, long uid) {
        if (removePair(mFriends, me, uid) || removePair(mFriends, uid, me)) {
            return 1;
        }
        if (removePair(mRequests, uid, me) || removePair(mRequests, me, uid)) {
            return 2;
        }
        return removePair(mSuggestions, me, uid) ? 3 : 0;
    }

    private static boolean removePair(List<long[]> pairs, long a, long b) {
        for (long[] pair : pairs) {
            if (pair[0] == a && pair[1] == b) {
                return pairs.remove(pair);
            }
        }
        return false;
    }

    private JSONArray byPhones(long me, String phones) throws JSONException {
        JSONArray result = new JSONArray();
        for (String phone : phones.split(",")) {
            for (User user : mUsers.values()) {
                if (phone.equals(user.phone) && user.uid != me) {
                    result.put(profile(user).put("phone", phone));
                }
            }
        }
        return result;
    }

    private JSONArray searchUsers(long me, String q, int offset, int count) throws JSONException {
        List<Long> found = new ArrayList<Long>();
        for (User user : mUsers.values()) {
            if (user.uid != me && matches(user.firstName + " " + user.lastName, q)) {
                found.add(user.uid);
            }
        }
        JSONArray result = new JSONArray().put(found.size());
        JSONArray page = profiles(found.subList(Math.min(offset, found.size()), Math.min(offset + count, found.size())));
        for (int i = 0; i < page.length(); i++) {
            result.put(page.get(i));
        }
        return result;
    }

    private JSONArray searchDialogs(long me, String q) throws JSONException {
        Set<Long> people = new LinkedHashSet<Long>(friendsOf(me));
        for (Msg msg : mMessages) {
            if (msg.chat == 0 && visible(me, msg)) {
                people.add(msg.from == me ? msg.to : msg.from);
            }
        }
        JSONArray result = new JSONArray();
        for (long uid : people) {
            User user = mUsers.get(uid);
            if (matches(user.firstName + " " + user.lastName, q)) {
                result.put(profile(user).put("type", "profile"));
            }
        }
        for (Chat chat : mChats.values()) {
            if (chat.users.contains(me) && matches(chat.title, q)) {
                result.put(chatJson(chat));
            }
        }
        return result;
    }

    private static boolean matches(String text, String q) {
        return q != null && text.toLowerCase().contains(q.toLowerCase());
    }

    // ------------------------------------------------------------------ messages

    private Msg newMessage(long from, long to, long chat, String body) {
        Msg msg = new Msg();
        msg.mid = mNextMid++;
        msg.from = from;
        msg.to = to;
        msg.chat = chat;
        msg.body = body;
        msg.date = now();
        mMessages.add(msg);
        return msg;
    }

    /** Tells every party of a new message, the sender included. */
    private void postMessage(Msg msg) {
        for (long uid : parties(msg)) {
            int flags = (msg.from == uid ? 2 : 0) | (msg.read ? 0 : 1);
            event(uid, new JSONArray().put(4).put(msg.mid).put(flags).put(peerId(uid, msg)));
        }
    }

    private List<Long> parties(Msg msg) {
        return msg.chat != 0 ? mChats.get(msg.chat).users : Arrays.asList(msg.from, msg.to);
    }

    private long peerId(long uid, Msg msg) {
        return msg.chat != 0 ? CHAT_PEER + msg.chat : msg.from == uid ? msg.to : msg.from;
    }

    private boolean visible(long me, Msg msg) {
        return !msg.deletedFor.contains(me) && parties(msg).contains(me);
    }

    private Msg find(long me, long mid) {
        for (Msg msg : mMessages) {
            if (msg.mid == mid && visible(me, msg)) {
                return msg;
            }
        }
        return null;
    }

    /** Newest first. */
    private List<Msg> visibleMessages(long me) {
        List<Msg> list = new ArrayList<Msg>();
        for (Msg msg : mMessages) {
            if (visible(me, msg)) {
                list.add(msg);
            }
        }
        list.sort((a, b) -> a.date != b.date ? Long.compare(b.date, a.date) : Long.compare(b.mid, a.mid));
        return list;
    }

    private JSONArray page(long me, List<Msg> all, int offset, int count) throws JSONException {
        JSONArray result = new JSONArray().put(all.size());
        for (int i = offset; i < all.size() && i < offset + count; i++) {
            result.put(toJson(me, all.get(i)));
        }
        return result;
    }

    /** The newest message of each conversation. */
    private JSONArray dialogs(long me, int offset, int count) throws JSONException {
        Set<Long> seen = new HashSet<Long>();
        List<Msg> latest = new ArrayList<Msg>();
        for (Msg msg : visibleMessages(me)) {
            if (seen.add(peerId(me, msg))) {
                latest.add(msg);
            }
        }
        return page(me, latest, offset, count);
    }

    private JSONArray history(long me, long uid, long chatId, int offset, int count) throws JSONException {
        List<Msg> list = new ArrayList<Msg>();
        for (Msg msg : visibleMessages(me)) {
            if (chatId != 0 ? msg.chat == chatId : msg.chat == 0 && peerId(me, msg) == uid) {
                list.add(msg);
            }
        }
        return page(me, list, offset, count);
    }

    private JSONArray searchMessages(long me, String q, int offset, int count) throws JSONException {
        List<Msg> list = new ArrayList<Msg>();
        for (Msg msg : visibleMessages(me)) {
            if (matches(msg.body, q)) {
                list.add(msg);
            }
        }
        return page(me, list, offset, count);
    }

    private JSONObject toJson(long me, Msg msg) throws JSONException {
        JSONObject json = new JSONObject().put("mid", msg.mid).put("date", msg.date)
                .put("out", msg.from == me ? 1 : 0).put("read_state", msg.read ? 1 : 0)
                .put("body", html(msg.body));
        if (msg.chat != 0) {
            Chat chat = mChats.get(msg.chat);
            StringBuilder active = new StringBuilder();
            for (long uid : chat.users) {
                if (uid != me && active.length() < 60) {
                    active.append(active.length() > 0 ? "," : "").append(uid);
                }
            }
            json.put("uid", msg.from).put("chat_id", chat.id).put("title", chat.title)
                    .put("users_count", chat.users.size()).put("chat_active", active.toString())
                    .put("admin_id", chat.admin);
        } else {
            json.put("uid", msg.from == me ? msg.to : msg.from).put("title", " ... ");
        }
        if (!msg.attachments.isEmpty()) {
            JSONArray attachments = new JSONArray();
            for (String id : msg.attachments) {
                JSONObject attachment = new JSONObject(mMedia.get(id).toString());
                JSONObject data = attachment.getJSONObject(attachment.getString("type"));
                for (String key : new String[] { "src", "src_big", "image", "url" }) {
                    absolute(data, key);
                }
                attachments.put(attachment);
            }
            json.put("attachments", attachments);
        }
        if (msg.geo != null) {
            json.put("geo", new JSONObject().put("type", "point").put("coordinates", msg.geo));
        }
        if (!msg.forwarded.isEmpty()) {
            JSONArray forwarded = new JSONArray();
            for (long mid : msg.forwarded) {
                Msg fwd = null;
                for (Msg candidate : mMessages) {
                    if (candidate.mid == mid) {
                        fwd = candidate;
                    }
                }
                forwarded.put(new JSONObject().put("uid", fwd.from).put("date", fwd.date).put("body", html(fwd.body)));
            }
            json.put("fwd_messages", forwarded);
        }
        return json;
    }

    /** Message text goes out as the client reads it, as HTML. */
    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    }

    private void absolute(JSONObject data, String key) throws JSONException {
        if (data.has(key) && data.getString(key).startsWith("/")) {
            data.put(key, mBase + data.getString(key));
        }
    }

    private Object send(long me, Map<String, String> p) throws ApiError, JSONException {
        LinkedList<Long> sends = mSends.computeIfAbsent(me, k -> new LinkedList<Long>());
        while (!sends.isEmpty() && sends.getFirst() < now() - FLOOD_SECONDS) {
            sends.removeFirst();
        }
        boolean captchaSolved = captchaSolved(p);
        if (sends.size() >= FLOOD_SENDS && !captchaSolved) {
            ApiError error = new ApiError(14, "Captcha needed");
            error.captchaSid = newCaptcha();
            throw error;
        }
        if (captchaSolved) {
            sends.clear();
        }
        long chat = parseLong(p.get("chat_id"));
        long to = parseLong(p.get("uid"));
        if (chat != 0) {
            chatOf(me, chat);
        } else if (!mUsers.containsKey(to)) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid");
        }
        List<String> attachments = isEmpty(p.get("attachment")) ? new ArrayList<String>()
                : Arrays.asList(p.get("attachment").split(","));
        for (String id : attachments) {
            if (!mMedia.containsKey(id)) {
                throw new ApiError(100, "Unknown attachment " + id);
            }
        }
        List<Long> forwarded = ids(p.get("forward_messages"));
        for (long mid : forwarded) {
            if (find(me, mid) == null) {
                throw new ApiError(100, "Unknown message " + mid);
            }
        }
        if (isEmpty(p.get("message")) && attachments.isEmpty() && forwarded.isEmpty() && p.get("lat") == null) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: message is empty");
        }
        Msg msg = newMessage(me, chat != 0 ? 0 : to, chat, p.containsKey("message") ? p.get("message") : "");
        msg.attachments.addAll(attachments);
        msg.forwarded.addAll(forwarded);
        if (p.get("lat") != null) {
            msg.geo = Double.parseDouble(p.get("lat")) + " " + Double.parseDouble(p.get("long"));
        }
        sends.add(now());
        postMessage(msg);
        return msg.mid;
    }

    private Chat chatOf(long me, long chatId) throws ApiError {
        Chat chat = mChats.get(chatId);
        if (chat == null || !chat.users.contains(me)) {
            throw new ApiError(7, "Permission to perform this action is denied");
        }
        return chat;
    }

    private JSONObject chatJson(Chat chat) throws JSONException {
        return new JSONObject().put("type", "chat").put("chat_id", chat.id).put("title", chat.title)
                .put("admin_id", chat.admin).put("users", new JSONArray(chat.users));
    }

    // ------------------------------------------------------------------ long poll and upload

    private void event(long uid, JSONArray update) {
        Event event = new Event();
        event.ts = ++mTs;
        event.uid = uid;
        event.update = update;
        mEvents.add(event);
        notifyAll();
    }

    /** Holds the request up to its wait seconds until there are events after its ts. */
    private synchronized JSONObject longPoll(Map<String, String> p) throws JSONException, InterruptedException {
        String key = p.get("key");
        long uid = key != null && key.startsWith("key") ? parseLong(key.substring(3)) : 0;
        if (!mTokens.containsValue(uid)) {
            return new JSONObject().put("failed", 2);
        }
        long ts = parseLong(p.get("ts"));
        long until = System.currentTimeMillis() + parseInt(p.get("wait")) * 1000L;
        JSONArray updates = new JSONArray();
        while (true) {
            for (Event event : mEvents) {
                if (event.ts > ts && event.uid == uid) {
                    updates.put(event.update);
                }
            }
            long left = until - System.currentTimeMillis();
            if (updates.length() > 0 || left <= 0 || mStopped) {
                break;
            }
            wait(left);
        }
        return new JSONObject().put("ts", mTs).put("updates", updates);
    }

    /** Takes the first part of a multipart POST. */
    private JSONObject upload(HttpExchange exchange) throws IOException, JSONException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String delimiter = "--" + type.substring(type.indexOf("boundary=") + 9);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf(delimiter)) + 4;
        int end = text.indexOf("\r\n" + delimiter, start);
        byte[] data = Arrays.copyOfRange(body, start, end);
        long pid;
        synchronized (this) {
            pid = mNextId++;
            mUploads.put(pid, data);
        }
        return new JSONObject().put("server", 1).put("photo", "[{\"photo\":\"p" + pid + "\"}]").put("hash", hash(data));
    }

    private static String hash(byte[] data) {
        return Integer.toHexString(Arrays.hashCode(data));
    }

    // ------------------------------------------------------------------ helpers

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static long parseLong(String s) {
        return isEmpty(s) ? 0 : Long.parseLong(s.trim());
    }

    private static int parseInt(String s) {
        return (int) parseLong(s);
    }

    private static List<Long> ids(String list) {
        List<Long> ids = new ArrayList<Long>();
        if (!isEmpty(list)) {
            for (String id : list.split(",")) {
                ids.add(Long.parseLong(id.trim()));
            }
        }
        return ids;
    }
}
