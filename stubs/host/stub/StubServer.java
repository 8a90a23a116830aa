// STAND-IN for the outside servers (passport, pay, stats, PeldeLia accounts, Wappier events, game center).
// Test/start-time only: the tests and the demo start run it in-process; it is not product code.
// It answers from what it is sent, keeps accounts, orders and codes in memory and records every request.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {

    /** One recorded request. */
    public static final class Req {
        public final String method, scheme, host, path, query, body;
        /** Query params and form fields, URL-decoded once (form fields win). */
        public final Map<String, String> params;
        /** PeldeLia: the decoded "data" JSON (empty object when none); Wappier: the JSON body; else null. */
        public final JSONObject data;

        Req(String method, String scheme, String host, String path, String query, String body, Map<String, String> params, JSONObject data) {
            this.method = method; this.scheme = scheme; this.host = host; this.path = path; this.query = query; this.body = body;
            this.params = Collections.unmodifiableMap(params); this.data = data;
        }

        @Override public String toString() {
            return method + " " + scheme + "://" + host + path + (query == null ? "" : "?" + query) + " " + params + (data == null ? "" : " data=" + data);
        }
    }

    /** A prepared answer. */
    static final class Answer {
        final int status; final String type; final byte[] body;
        Answer(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        static Answer json(JSONObject o) { return new Answer(200, "application/json; charset=utf-8", utf8(o.toString())); }
        static Answer html(String s) { return new Answer(200, "text/html; charset=utf-8", utf8(s)); }
    }

    static final String PELDELIA = "sdk.games.example", PELDELIA_TEST = "test.appservice.example";

    private static StubServer instance;

    private HttpServer http;
    private HttpsServer https;
    private ExecutorService httpPool, httpsPool;

    private final List<Req> requests = new ArrayList<Req>();
    private final Map<String, Integer> failNext = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
    final PeldeLiaHost peldelia = new PeldeLiaHost();
    // passport / pay
    private final Map<String, String> passportIds = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String, Set<String>> passportTokens = Collections.synchronizedMap(new HashMap<String, Set<String>>());
    private final Map<String, Map<String, String>> payOrders = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());
    private int passportSeq, orderSeq, hubSeq;
    // Wappier
    private volatile boolean deviceRegistered = true;
    // game center: username -> {uid, password}
    private final Map<String, String[]> hubUsers = Collections.synchronizedMap(new HashMap<String, String[]>());

    private StubServer() { }

    /** Starts the servers on 127.0.0.1:80 (HTTP) and :443 (HTTPS) once; later calls return the same instance. */
    public static synchronized StubServer start() {
        if (instance == null) {
            StubServer s = new StubServer();
            s.bind();
            instance = s;
        }
        return instance;
    }

    /** Stops the servers (if started) and forgets the instance. */
    public static synchronized void stop() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    private void bind() {
        String ksPath = System.getProperty("javax.net.ssl.trustStore");
        if (ksPath == null) throw new IllegalStateException("StubServer: -Djavax.net.ssl.trustStore is not set (keystore with key alias 'stub')");
        char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        SSLContext ctx;
        try {
            KeyStore ks = loadKeyStore(ksPath, pw);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, pw);
            ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
        } catch (Exception e) {
            throw new IllegalStateException("StubServer: cannot use keystore " + ksPath + ": " + e, e);
        }
        HttpHandler handler = new HttpHandler() {
            @Override public void handle(HttpExchange ex) { exchange(ex); }
        };
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        } catch (IOException e) {
            if (http != null) { // release port 80: a never-started server only frees its socket once its dispatcher ran
                http.start();
                http.stop(0);
                http = null;
            }
            throw new IllegalStateException("StubServer: cannot bind 127.0.0.1:80/443 (" + e + "). Another StubServer in this JVM"
                    + " (for instance one loaded by another Robolectric sandbox class loader) or another process holds the port;"
                    + " stop it first (StubServer.stop()).", e);
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        http.createContext("/", handler);
        https.createContext("/", handler);
        http.setExecutor(httpPool = Executors.newFixedThreadPool(6, daemon("stub-http")));
        https.setExecutor(httpsPool = Executors.newFixedThreadPool(6, daemon("stub-https")));
        http.start();
        https.start();
    }

    private static KeyStore loadKeyStore(String path, char[] pw) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS"); // the JDK's JKS loader also reads PKCS12 files
        FileInputStream in = new FileInputStream(path);
        try { ks.load(in, pw); } finally { in.close(); }
        return ks;
    }

    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            private int n;
            @Override public synchronized Thread newThread(Runnable r) {
                Thread t = new Thread(r, name + "-" + (++n));
                t.setDaemon(true);
                return t;
            }
        };
    }

    private void close() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        if (httpPool != null) httpPool.shutdownNow();
        if (httpsPool != null) httpsPool.shutdownNow();
    }

    // ---------------------------------------------------------------- recording API

    /** A copy of every request received so far, oldest first. */
    public List<Req> requests() {
        synchronized (requests) { return new ArrayList<Req>(requests); }
    }

    /** The last request whose path contains pathPart, or null. */
    public Req last(String pathPart) {
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--) {
                if (requests.get(i).path.contains(pathPart)) return requests.get(i);
            }
            return null;
        }
    }

    /** Waits up to timeoutMs until a request whose path contains pathPart exists; returns the last such, or null. */
    public Req await(String pathPart, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (requests) {
            while (true) {
                Req r = last(pathPart);
                long left = end - System.currentTimeMillis();
                if (r != null || left <= 0) return r;
                try {
                    requests.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return last(pathPart);
                }
            }
        }
    }

    /** Clears the recorded requests and every piece of in-memory state back to empty/defaults. */
    public void reset() {
        synchronized (requests) { requests.clear(); }
        failNext.clear();
        synchronized (this) {
            passportIds.clear(); passportTokens.clear(); payOrders.clear(); hubUsers.clear();
            passportSeq = orderSeq = hubSeq = 0;
        }
        deviceRegistered = true;
        peldelia.reset();
    }

    /** The next `times` requests whose path contains pathPart are dropped: the connection closes with no answer. */
    public void failNext(String pathPart, int times) {
        if (times <= 0) failNext.remove(pathPart); else failNext.put(pathPart, times);
    }

    // ---------------------------------------------------------------- test helpers (state)

    /** Wappier: the "registered" flag of the events answer (default true). */
    public void setDeviceRegistered(boolean registered) { deviceRegistered = registered; }

    /** PeldeLia: the pay type checkPayType answers (default "google"). */
    public void setPayType(String payType) { peldelia.setPayType(payType); }

    /** PeldeLia: the ad config version (default "1"). */
    public void setAdVersion(String ver) { peldelia.setAdVersion(ver); }

    /** PeldeLia: marks an order paid (what the user does on the other-pay web page); false if unknown. */
    public boolean payOrder(String orderId) { return peldelia.payOrder(orderId); }

    /** PeldeLia: adds (or updates) a GL account with an md5-hex password; returns its uid. */
    public String addAccount(String user, String md5pwd, String email) { return peldelia.addAccount(user, md5pwd, email); }

    /** PeldeLia: makes the user's current access token expired. */
    public void expireAccessToken(String uid) { peldelia.expire(uid, true); }

    /** PeldeLia: makes the user's current refresh token expired. */
    public void expireRefreshToken(String uid) { peldelia.expire(uid, false); }

    /** PeldeLia: the last code mailed to this address, or null. */
    public String outboxCode(String email) { return peldelia.outboxCode(email); }

    /** PeldeLia: a copy of the account (uid, openId, user, pwd, email, nickName, type, tokens...), or null. */
    public JSONObject account(String uid) { return peldelia.account(uid); }

    /** PeldeLia: a copy of an order (orderId, uid, itemId, amount, currency, payType, status), or null. */
    public JSONObject order(String orderId) { return peldelia.order(orderId); }

    // ---------------------------------------------------------------- HTTP plumbing

    private void exchange(HttpExchange ex) {
        try {
            Answer a = serve(ex);
            if (a == null) return; // deliberately failed: connection closed without an answer
            ex.getResponseHeaders().set("Content-Type", a.type);
            ex.sendResponseHeaders(a.status, a.body.length == 0 ? -1 : a.body.length);
            OutputStream out = ex.getResponseBody();
            out.write(a.body);
            out.close();
        } catch (Throwable t) {
            System.err.println("[stub] " + t);
            t.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private Answer serve(HttpExchange ex) throws IOException, JSONException {
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        String body = new String(readAll(in), "UTF-8");

        Map<String, String> params = new LinkedHashMap<String, String>();
        parseForm(query, params);
        boolean jsonBody = body.trim().startsWith("{");
        if (!jsonBody) parseForm(body, params);
        JSONObject data = null;
        if (host.equals(PELDELIA) || host.equals(PELDELIA_TEST)) data = decodeData(params.get("data"));
        else if (jsonBody) data = parseJson(body);

        Req r = new Req(ex.getRequestMethod(), ex instanceof HttpsExchange ? "https" : "http", host, path, query, body, params, data);
        synchronized (requests) {
            requests.add(r);
            requests.notifyAll();
        }
        if (Boolean.getBoolean("stub.verbose")) System.out.println("[stub] " + r);
        if (shouldFail(path)) {
            ex.close();
            return null;
        }
        Answer a = route(host, path, r);
        return a != null ? a : new Answer(404, "text/plain; charset=utf-8", utf8("not found: " + host + path));
    }

    private boolean shouldFail(String path) {
        synchronized (failNext) {
            for (Iterator<Map.Entry<String, Integer>> it = failNext.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Integer> e = it.next();
                if (path.contains(e.getKey())) {
                    if (e.getValue() <= 1) it.remove(); else e.setValue(e.getValue() - 1);
                    return true;
                }
            }
            return false;
        }
    }

    private Answer route(String host, String path, Req r) throws JSONException {
        if (host.equals("us.p1.sdk-service.example") || host.equals("p1.test.sdk-service.example")) {
            return path.startsWith("/service/sdk/") ? passport(path.substring("/service/sdk/".length()), r.params) : null;
        }
        if (host.equals("us.p2.sdk-service.example") || host.equals("p2.test.sdk-service.example")) {
            if (path.equals("/payment/recharge")) return recharge(r.params);
            if (path.equals("/payment/notify")) return Answer.json(new JSONObject().put("code", 0));
            return null;
        }
        if (host.equals("stats.example")) {
            return path.startsWith("/service/ping/") ? Answer.json(new JSONObject().put("code", 0)) : null;
        }
        if (host.equals(PELDELIA) || host.equals(PELDELIA_TEST)) return peldelia.handle(path, r);
        if (host.equals("live.events.example")) {
            if (!path.equals("/sdk/events")) return null;
            return Answer.json(new JSONObject().put("registered", deviceRegistered).put("resendAfterPeriod", 0)
                    .put("storeNotRegistered", true));
        }
        if (host.equals("api.gamehub.example")) return path.startsWith("/2/") ? gameHub(path.substring(3), r.params) : null;
        if (host.equals("pay.gamehub.example") && path.equals("/")) {
            return Answer.html("<html><body><h3>Game hub pay (stand-in)</h3><p>user " + esc(r.params.get("u")) + ", cash "
                    + esc(r.params.get("c")) + ", server " + esc(r.params.get("s")) + "</p></body></html>");
        }
        return null;
    }

    // ---------------------------------------------------------------- passport and pay

    private Answer passport(String sub, Map<String, String> p) throws JSONException {
        String kind = sub.contains("/") ? sub.substring(0, sub.indexOf('/')) : sub;
        if (!kind.equals("bridging") && !kind.equals("quicklog") && !kind.equals("auth") && !kind.equals("register")
                && !kind.equals("bindplatment")) return null;
        // This stub accepts any non-empty oauth_signature without checking it, whereas an OAuth
        // 1.0 server recomputes the signature from the request and rejects a mismatch.
        if (isEmpty(p.get("oauth_signature"))) return codeError(2, "bad signature");
        String key = kind.equals("bridging") ? p.get("openid") : first(p, "openid", "u", "username", "u1");
        if (isEmpty(key)) return codeError(3, "missing openid");
        synchronized (this) {
            boolean firstTime = !passportIds.containsKey(key);
            if (kind.equals("register") && !firstTime && !isEmpty(p.get("u"))) return codeError(1, "account exists");
            if (firstTime) passportIds.put(key, String.valueOf(100000 + (++passportSeq)));
            String userId = passportIds.get(key);
            String token = newId();
            if (!passportTokens.containsKey(userId)) passportTokens.put(userId, new HashSet<String>());
            passportTokens.get(userId).add(token);
            JSONObject data = new JSONObject().put("l", String.valueOf(now() + 7 * 86400)).put("id", userId)
                    .put("t", token).put("n", firstTime ? "1" : "0");
            return Answer.json(new JSONObject().put("code", 0).put("data", data));
        }
    }

    private Answer recharge(Map<String, String> p) throws JSONException {
        // Here too any non-empty oauth_signature passes, unlike an OAuth 1.0 server, which
        // verifies it against the request before acting on it.
        if (isEmpty(p.get("oauth_signature"))) return codeError(2, "bad signature");
        synchronized (this) {
            Set<String> tokens = passportTokens.get(p.get("pu"));
            if (tokens == null || !tokens.contains(p.get("token"))) return codeError(3, "invalid token");
            String sn = "SN" + System.currentTimeMillis() + (++orderSeq);
            payOrders.put(sn, new HashMap<String, String>(p));
            return Answer.json(new JSONObject().put("code", 0).put("data", new JSONObject().put("order_sn", sn)));
        }
    }

    private static Answer codeError(int code, String message) throws JSONException {
        return Answer.json(new JSONObject().put("code", code).put("message", message));
    }

    // ---------------------------------------------------------------- game center

    private Answer gameHub(String sub, Map<String, String> p) throws JSONException {
        String name = p.get("username"), pwd = p.get("password");
        synchronized (this) {
            if (sub.equals("user/reg")) {
                if (isEmpty(name)) return errno(20100, "no such user");
                if (hubUsers.containsKey(name)) return errno(20102, "account exists");
                hubUsers.put(name, new String[] {String.valueOf(10000 + (++hubSeq)), pwd});
                return hubUser(name);
            }
            if (sub.equals("user/login")) {
                String[] u = hubUsers.get(name);
                if (u == null) return errno(20100, "no such user");
                if (!String.valueOf(u[1]).equals(pwd)) return errno(20101, "wrong password");
                return hubUser(name);
            }
            if (sub.equals("user/editpasswd")) {
                String[] u = hubUsers.get(name);
                if (u == null) return errno(20100, "no such user");
                if (!String.valueOf(u[1]).equals(p.get("oldpwd"))) return errno(20101, "wrong password");
                u[1] = p.get("newpwd");
                return Answer.json(new JSONObject().put("errno", 0).put("data", new JSONObject()));
            }
        }
        if (sub.equals("game/info")) {
            String gid = p.get("appkey") == null ? "" : p.get("appkey");
            return Answer.json(new JSONObject().put("errno", 0).put("data", new JSONObject().put("gid", gid)
                    .put("game_name", "Game " + gid).put("game_ename", "game_" + gid)));
        }
        if (sub.equals("stat/online") || sub.equals("stat/active")) return Answer.json(new JSONObject().put("errno", 0));
        return null;
    }

    private Answer hubUser(String name) throws JSONException {
        String[] u = hubUsers.get(name);
        JSONObject d = new JSONObject().put("uid", Integer.parseInt(u[0])).put("username", name).put("time", now()).put("token", newId());
        return Answer.json(new JSONObject().put("errno", 0).put("data", d));
    }

    private static Answer errno(int n, String msg) throws JSONException {
        return Answer.json(new JSONObject().put("errno", n).put("errmsg", msg));
    }

    // ---------------------------------------------------------------- small utilities

    static long now() { return System.currentTimeMillis() / 1000; }

    static String newId() { return UUID.randomUUID().toString().replace("-", ""); }

    static boolean isEmpty(String s) { return s == null || s.length() == 0; }

    static byte[] utf8(String s) {
        try { return s.getBytes("UTF-8"); } catch (IOException e) { throw new IllegalStateException(e); }
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String first(Map<String, String> p, String... keys) {
        for (String k : keys) if (!isEmpty(p.get(k))) return p.get(k);
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void parseForm(String s, Map<String, String> into) {
        if (isEmpty(s)) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s; // not valid URL encoding: keep as sent
        }
    }

    /** PeldeLia: data = Base64 (MIME, with line breaks) of JSON; "" means no data. */
    private static JSONObject decodeData(String b64) {
        if (isEmpty(b64)) return new JSONObject();
        try {
            return parseJson(new String(Base64.getMimeDecoder().decode(b64), "UTF-8"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static JSONObject parseJson(String s) {
        try {
            return s.trim().isEmpty() ? new JSONObject() : new JSONObject(s);
        } catch (JSONException e) {
            return null;
        }
    }
}
