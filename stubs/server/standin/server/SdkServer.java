// Stand-in for the SDK's account and pay server (the real service is not served here); state lives in memory.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers the SDK's account (user/*, oauth/authorize) and pay (api/*) requests over HTTPS on
 * 127.0.0.1:443. The hosts hw/hwtest/payhw.sdkserver.example reach it through stubs/server/hosts
 * (-Djdk.net.hosts.file); its certificate for them is the build's self-signed one
 * (-Dstandin.server.keystore, which the test JVM also trusts); the debug prefixes /oauthhw,
 * /Oauthhw and /payhw are dropped.
 * Replies are {"ret","msg","content"}; as the SDK reads them, ret "0" is failure and "1" success.
 */
public final class SdkServer {

    /** One account as the server keeps it; account() hands out copies. */
    public static final class Account {
        public String userName;
        public String password;     // MD5 as the SDK sends it; null for platform-only accounts
        public String email;        // bound e-mail, null when none
        public String facebookId;   // open id of platform 2
        public String googleId;     // open id of platform 3
        public boolean guest;
        public String tmpToken;     // token of the latest login

        Account copy() {
            Account a = new Account();
            a.userName = userName;
            a.password = password;
            a.email = email;
            a.facebookId = facebookId;
            a.googleId = googleId;
            a.guest = guest;
            a.tmpToken = tmpToken;
            return a;
        }
    }

    /** One order as the server keeps it; orders() hands out copies. */
    public static final class Order {
        public String orderId;
        public int amount;
        public String platform;
        public String orderData;    // order_data JSON of api/request
        public String channelData;  // decoded channel_data of the confirm, null until paid
        public boolean paid;

        Order copy() {
            Order o = new Order();
            o.orderId = orderId;
            o.amount = amount;
            o.platform = platform;
            o.orderData = orderData;
            o.channelData = channelData;
            o.paid = paid;
            return o;
        }
    }

    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();
    private static HttpsServer server;

    private static final Map<String, Account> accounts = new LinkedHashMap<>();
    private static final Map<String, String> codes = new HashMap<>();
    private static final Map<String, Order> orders = new LinkedHashMap<>();
    private static final Map<String, String> productIds = new HashMap<>();
    private static final List<String[]> invites = new ArrayList<>();
    private static boolean webPay;
    private static int failConfirms;
    private static int failPayTypes;
    private static int orderSeq;

    private SdkServer() {
    }

    // ---- API for runs and tests ----

    public static void start() {
        synchronized (LOCK) {
            if (server != null) {
                return;
            }
            try {
                server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(tls()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.createContext("/", SdkServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "sdk-server");
                t.setDaemon(true);
                return t;
            }));
            // Started from a daemon thread so the dispatcher thread is a daemon too and never keeps the JVM alive.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static SSLContext tls() throws IOException {
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.server.keystore"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEYSTORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static void reset() {
        synchronized (LOCK) {
            accounts.clear();
            codes.clear();
            orders.clear();
            productIds.clear();
            invites.clear();
            webPay = false;
            failConfirms = 0;
            failPayTypes = 0;
        }
    }

    /** true: api/getServerStatic answers web pay; false (after reset): native pay with Google Play. */
    public static void setWebPay(boolean web) {
        synchronized (LOCK) {
            webPay = web;
        }
    }

    /** The next n api/getServerStatic requests answer HTTP 500, as a server out of reach would fail. */
    public static void failNextPayTypes(int n) {
        synchronized (LOCK) {
            failPayTypes = n;
        }
    }

    /** The next n api/response requests answer HTTP 500 (the SDK tries one confirm 4 times). */
    public static void failNextConfirms(int n) {
        synchronized (LOCK) {
            failConfirms = n;
        }
    }

    /** Adds an account, as one registered earlier would be (password as MD5 hex). */
    public static void addAccount(String userName, String md5Password) {
        synchronized (LOCK) {
            Account a = new Account();
            a.userName = userName;
            a.password = md5Password;
            a.email = userName.contains("@") ? userName : null;
            accounts.put(userName, a);
        }
    }

    /** Maps a Google product id to the channel's product id for api/productIdMapping. */
    public static void mapProduct(String googleProductId, String channelProductId) {
        synchronized (LOCK) {
            productIds.put(googleProductId, channelProductId);
        }
    }

    /** The last verification code mailed to this address, or null. */
    public static String codeFor(String email) {
        synchronized (LOCK) {
            return codes.get(email);
        }
    }

    /** A copy of the account with this user name, or null. */
    public static Account account(String userName) {
        synchronized (LOCK) {
            Account a = accounts.get(userName);
            return a == null ? null : a.copy();
        }
    }

    public static boolean orderPaid(String orderId) {
        synchronized (LOCK) {
            Order o = orders.get(orderId);
            return o != null && o.paid;
        }
    }

    /** Copies of all orders, oldest first. */
    public static List<Order> orders() {
        synchronized (LOCK) {
            List<Order> list = new ArrayList<>();
            for (Order o : orders.values()) {
                list.add(o.copy());
            }
            return list;
        }
    }

    /** Recorded invites as {from_open_id, to_open_id}, oldest first. */
    public static List<String[]> invites() {
        synchronized (LOCK) {
            List<String[]> list = new ArrayList<>();
            for (String[] pair : invites) {
                list.add(pair.clone());
            }
            return list;
        }
    }

    // ---- HTTPS ----

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        for (String prefix : new String[]{"/oauthhw", "/Oauthhw", "/payhw"}) {
            if (path.startsWith(prefix + "/")) {
                path = path.substring(prefix.length());
                break;
            }
        }
        Map<String, String> p = parseForm(exchange.getRequestURI().getRawQuery());
        p.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));

        int status = 200;
        JsonObject reply;
        synchronized (LOCK) {
            if (path.startsWith("/api/response/") && failConfirms > 0) {
                failConfirms--;
                status = 500;
                reply = reply("0", "server busy", null);
            } else if (path.equals("/api/getServerStatic") && failPayTypes > 0) {
                failPayTypes--;
                status = 500;
                reply = reply("0", "server busy", null);
            } else {
                reply = dispatch(path, p);
            }
        }
        if (reply == null) {
            status = 404;
            reply = reply("0", "unknown request " + path, null);
        }
        System.out.println("[server] " + path + " -> " + (status == 200 ? "ret=" + reply.get("ret").getAsString() : "http=" + status));

        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static JsonObject dispatch(String path, Map<String, String> p) {
        switch (path) {
            case "/user/userReg":
                return userReg(p);
            case "/oauth/authorize":
                return authorize(p);
            case "/user/quickReg":
                return quickReg();
            case "/user/openReg":
                return openReg(p);
            case "/user/bindUserEmail":
                return bindUserEmail(p);
            case "/user/bindOpenUser":
                return bindOpenUser(p);
            case "/user/sendVerificationCode":
                return sendVerificationCode(p);
            case "/user/outsideChangePwd":
                return outsideChangePwd(p);
            case "/user/checkBindPlatform":
                return checkBindPlatform(p);
            case "/user/inviteApi":
                return inviteApi(p);
            case "/api/getServerStatic":
                return getServerStatic();
            case "/api/request":
                return request(p);
            case "/api/productIdMapping":
                return productIdMapping(p);
            default:
                if (path.startsWith("/api/response/")) {
                    return response(p);
                }
                return null;
        }
    }

    // ---- account endpoints ----

    private static JsonObject userReg(Map<String, String> p) {
        String name = p.get("user_name");
        String password = p.get("password");
        if (empty(name) || empty(password)) {
            return reply("0", "user name and password are required", null);
        }
        if (find(name) != null) {
            return reply("0", "the user name " + name + " is already taken", null);
        }
        addAccount(name, password);
        return reply("1", "register success", new JsonObject());
    }

    private static JsonObject authorize(Map<String, String> p) {
        Account a = find(p.get("user_name"));
        if (a == null || a.password == null || !a.password.equals(p.get("password"))) {
            return reply("0", "wrong user name or password", null);
        }
        a.tmpToken = newToken();
        JsonObject content = new JsonObject();
        content.addProperty("user_name", a.userName);
        content.addProperty("tmp_token", a.tmpToken);
        return reply("1", "login success", content);
    }

    private static JsonObject quickReg() {
        String name;
        do {
            name = "guest" + digits(8);
        } while (accounts.containsKey(name));
        String plain = randomText(8);
        Account a = new Account();
        a.userName = name;
        a.password = md5(plain);
        a.guest = true;
        a.tmpToken = newToken();
        accounts.put(name, a);
        JsonObject content = new JsonObject();
        content.addProperty("user_name", name);
        content.addProperty("password", plain);
        content.addProperty("tmp_token", a.tmpToken);
        return reply("1", "guest created", content);
    }

    private static JsonObject openReg(Map<String, String> p) {
        String platform = p.get("platform");
        String openId = p.get("open_id");
        if (!"2".equals(platform) && !"3".equals(platform)) {
            return reply("0", "unsupported platform " + platform, null);
        }
        if (empty(openId)) {
            return reply("0", "open id is required", null);
        }
        Account a = findOpen(platform, openId);
        if (a == null) {
            String prefix = "2".equals(platform) ? "fb_" : "gp_";
            String name;
            do {
                name = prefix + digits(8);
            } while (accounts.containsKey(name));
            a = new Account();
            a.userName = name;
            setOpenId(a, platform, openId);
            accounts.put(name, a);
        }
        a.tmpToken = newToken();
        JsonObject content = new JsonObject();
        content.addProperty("user_name", a.userName);
        content.addProperty("tmp_token", a.tmpToken);
        return reply("1", "login success", content);
    }

    private static JsonObject sendVerificationCode(Map<String, String> p) {
        String email = p.get("email");
        if (empty(email) || !email.contains("@")) {
            return reply("0", "invalid e-mail address", null);
        }
        String code = digits(6);
        codes.put(email, code);
        System.out.println("[server] verification code for " + email + ": " + code);
        return reply("1", "verification code sent", new JsonObject());
    }

    private static JsonObject bindUserEmail(Map<String, String> p) {
        String email = p.get("email");
        Account a = accounts.get(p.get("user_name"));
        if (a == null) {
            return reply("0", "no such user", null);
        }
        if (empty(email) || !useCode(email, p.get("verify_code"))) {
            return reply("0", "wrong verification code", null);
        }
        Account owner = find(email);
        if (owner != null && owner != a) {
            return reply("0", "the e-mail " + email + " is already bound to another account", null);
        }
        a.email = email;
        a.guest = false;
        return reply("1", "e-mail bound", new JsonObject());
    }

    private static JsonObject outsideChangePwd(Map<String, String> p) {
        String email = p.get("email");
        Account a = find(email);
        if (a == null) {
            return reply("0", "no account uses this e-mail", null);
        }
        if (empty(p.get("new_password"))) {
            return reply("0", "new password is required", null);
        }
        if (!useCode(email, p.get("verify_code"))) {
            return reply("0", "wrong verification code", null);
        }
        a.password = p.get("new_password");
        return reply("1", "password changed", new JsonObject());
    }

    private static JsonObject bindOpenUser(Map<String, String> p) {
        String platform = p.get("platform");
        String openId = p.get("open_id");
        Account a = accounts.get(p.get("user_name"));
        if (a == null) {
            return reply("0", "no such user", null);
        }
        if ((!"2".equals(platform) && !"3".equals(platform)) || empty(openId)) {
            return reply("0", "unsupported platform or empty open id", null);
        }
        Account owner = findOpen(platform, openId);
        if (owner != null && owner != a) {
            return reply("0", "this platform account is already bound to another user", null);
        }
        String current = "2".equals(platform) ? a.facebookId : a.googleId;
        if (current != null && !current.equals(openId)) {
            return reply("0", "this user is already bound to another platform account", null);
        }
        setOpenId(a, platform, openId);
        a.guest = false;
        a.tmpToken = newToken();
        JsonObject content = new JsonObject();
        content.addProperty("tmp_token", a.tmpToken);
        return reply("1", "bind success", content);
    }

    private static JsonObject checkBindPlatform(Map<String, String> p) {
        Account a = accounts.get(p.get("user_name"));
        if (a == null) {
            return reply("0", "no such user", null);
        }
        JsonObject bind = new JsonObject();
        bind.addProperty("facebook", a.facebookId == null ? 0 : 1);
        bind.addProperty("googleplay", a.googleId == null ? 0 : 1);
        bind.addProperty("email", a.email == null ? 0 : 1);
        bind.addProperty("email_addr", a.email == null ? "" : a.email);
        JsonObject r = reply("1", "", null);
        r.addProperty("content", bind.toString());
        return r;
    }

    private static JsonObject inviteApi(Map<String, String> p) {
        String from = p.get("from_open_id");
        String to = p.get("to_open_id");
        if (empty(from) || empty(to)) {
            return reply("0", "from_open_id and to_open_id are required", null);
        }
        invites.add(new String[]{from, to});
        return reply("1", "invite recorded", new JsonObject());
    }

    // ---- pay endpoints ----

    private static JsonObject getServerStatic() {
        JsonObject content = new JsonObject();
        if (webPay) {
            content.addProperty("web_pay_status", "1");
        } else {
            content.addProperty("web_pay_status", "0");
            JsonArray types = new JsonArray();
            types.add("1");
            content.add("pay_type_list", types);
        }
        return reply("1", "", content);
    }

    private static JsonObject request(Map<String, String> p) {
        JsonObject data;
        try {
            data = JsonParser.parseString(p.get("order_data")).getAsJsonObject();
        } catch (RuntimeException e) {
            return reply("0", "bad order data", null);
        }
        if (!data.has("amount") || data.get("amount").isJsonNull()) {
            return reply("0", "order amount is missing", null);
        }
        Order o = new Order();
        o.orderId = "HW" + System.currentTimeMillis() + String.format("%04d", ++orderSeq % 10000);
        o.amount = data.get("amount").getAsInt();
        o.platform = p.get("platform");
        o.orderData = data.toString();
        orders.put(o.orderId, o);
        JsonObject content = new JsonObject();
        content.addProperty("order_id", o.orderId);
        return reply("1", "", content);
    }

    private static JsonObject response(Map<String, String> p) {
        JsonObject data;
        String channel;
        try {
            data = JsonParser.parseString(decode64(p.get("order_data"))).getAsJsonObject();
            channel = decode64(p.get("channel_data"));
            JsonParser.parseString(channel).getAsJsonObject();
        } catch (RuntimeException e) {
            return reply("0", "bad order or channel data", null);
        }
        Order o = data.has("order_id") ? orders.get(data.get("order_id").getAsString()) : null;
        if (o == null) {
            return reply("0", "unknown order", null);
        }
        if (!data.has("amount") || data.get("amount").getAsInt() != o.amount) {
            return reply("0", "order amount does not match", null);
        }
        o.paid = true;
        o.channelData = channel;
        return reply("1", "order confirmed", new JsonObject());
    }

    private static JsonObject productIdMapping(Map<String, String> p) {
        String channelId = productIds.get(p.get("google_product_id"));
        if (channelId == null) {
            return reply("0", "unknown product " + p.get("google_product_id"), null);
        }
        JsonObject content = new JsonObject();
        content.addProperty("channel_product_id", channelId);
        return reply("1", "", content);
    }

    // ---- helpers ----

    private static JsonObject reply(String ret, String msg, JsonObject content) {
        JsonObject r = new JsonObject();
        r.addProperty("ret", ret);
        r.addProperty("msg", msg);
        if (content != null) {
            r.add("content", content);
        }
        return r;
    }

    /** The account whose user name or bound e-mail is nameOrEmail. */
    private static Account find(String nameOrEmail) {
        if (empty(nameOrEmail)) {
            return null;
        }
        Account a = accounts.get(nameOrEmail);
        if (a != null) {
            return a;
        }
        for (Account b : accounts.values()) {
            if (nameOrEmail.equals(b.email)) {
                return b;
            }
        }
        return null;
    }

    private static Account findOpen(String platform, String openId) {
        for (Account a : accounts.values()) {
            if (openId.equals("2".equals(platform) ? a.facebookId : a.googleId)) {
                return a;
            }
        }
        return null;
    }

    private static void setOpenId(Account a, String platform, String openId) {
        if ("2".equals(platform)) {
            a.facebookId = openId;
        } else {
            a.googleId = openId;
        }
    }

    private static boolean useCode(String email, String code) {
        String expected = codes.get(email);
        if (expected == null || !expected.equals(code)) {
            return false;
        }
        codes.remove(email);
        return true;
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String decode64(String text) {
        return new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    private static String randomText(int n) {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private static String md5(String text) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
