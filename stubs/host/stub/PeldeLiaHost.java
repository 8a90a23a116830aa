// STAND-IN for the outside PeldeLia account server (https://sdk.games.example, debug https://test.appservice.example).
// Test/start-time only, run in-process by stub.StubServer; not product code.
// Accounts, tokens, auth codes, mailed codes and orders live in memory.
package stub;

import java.util.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PeldeLiaHost {

    static final long ACCESS_SECS = 1800, REFRESH_SECS = 3 * 86400;
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=");

    static final class Account {
        String uid, openId, user = "", pwd = "", email = "", nickName = "", type, device, thirdKey;
        String access, refresh;
        long accessExp, refreshExp;
        boolean deviceBound;
    }

    private final Map<String, Account> accounts = Collections.synchronizedMap(new LinkedHashMap<String, Account>());
    private final Set<String> authCodes = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, String> outbox = Collections.synchronizedMap(new HashMap<String, String>());      // email -> last code
    private final Map<String, String> emailCodes = Collections.synchronizedMap(new HashMap<String, String>());  // uid -> change-email code
    private final Map<String, String> forgotCodes = Collections.synchronizedMap(new HashMap<String, String>()); // email -> code
    private final Map<String, String> forgotKeys = Collections.synchronizedMap(new HashMap<String, String>());  // email -> key
    private final Map<String, JSONObject> orders = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
    private final Random random = new Random();
    private int uidSeq, orderSeq;
    private String payType = "google", adVersion = "1";

    synchronized void reset() {
        accounts.clear(); authCodes.clear(); outbox.clear(); emailCodes.clear(); forgotCodes.clear(); forgotKeys.clear(); orders.clear();
        uidSeq = orderSeq = 0;
        payType = "google";
        adVersion = "1";
    }

    // ---------------------------------------------------------------- test helpers

    synchronized void setPayType(String t) { payType = t; }

    synchronized void setAdVersion(String v) { adVersion = v; }

    synchronized boolean payOrder(String orderId) {
        JSONObject o = orders.get(orderId);
        if (o == null) return false;
        put(o, "status", 1);
        return true;
    }

    synchronized String addAccount(String user, String md5pwd, String email) {
        Account a = byName(user);
        if (a == null) a = create("GL");
        a.user = user; a.pwd = md5pwd; a.email = email == null ? "" : email;
        if (a.nickName.isEmpty()) a.nickName = user;
        return a.uid;
    }

    synchronized void expire(String uid, boolean access) {
        Account a = accounts.get(uid);
        if (a == null) return;
        if (access) a.accessExp = StubServer.now() - 1; else a.refreshExp = StubServer.now() - 1;
    }

    synchronized String outboxCode(String email) { return email == null ? null : outbox.get(email.toLowerCase()); }

    synchronized JSONObject order(String orderId) {
        JSONObject o = orders.get(orderId);
        return o == null ? null : copy(o);
    }

    synchronized JSONObject account(String uid) {
        Account a = accounts.get(uid);
        if (a == null) return null;
        JSONObject o = new JSONObject();
        put(o, "uid", a.uid); put(o, "openId", a.openId); put(o, "user", a.user); put(o, "pwd", a.pwd); put(o, "email", a.email);
        put(o, "nickName", a.nickName); put(o, "type", a.type); put(o, "device", a.device); put(o, "third", a.thirdKey);
        put(o, "accessToken", a.access); put(o, "refreshToken", a.refresh);
        put(o, "accessExpires", a.accessExp); put(o, "refreshExpires", a.refreshExp);
        return o;
    }

    // ---------------------------------------------------------------- requests

    StubServer.Answer handle(String path, StubServer.Req r) throws JSONException {
        if (path.startsWith("/ad/img/") && path.endsWith(".png")) return new StubServer.Answer(200, "image/png", PNG.clone());
        if (path.startsWith("/shop/")) return StubServer.Answer.html("<html><body><h3>Shop (stand-in) " + StubServer.esc(path.substring(6)) + "</h3></body></html>");
        if (path.equals("/social/login")) return StubServer.Answer.html(socialPage());
        String p = path.startsWith("/") ? path.substring(1) : path;
        JSONObject d = r.data != null ? r.data : new JSONObject();
        synchronized (this) {
            Account me = null;
            boolean needsUser = p.startsWith("pay/") || p.equals("login/bytoken") || p.equals("user/complete") || p.equals("user/setnickname")
                    || p.equals("user/getCodeForChangeEmail") || p.equals("user/changeemail") || p.equals("user/changepwd");
            if (!p.equals("log/sendLog") && (needsUser || r.params.containsKey("token") && r.params.containsKey("uid"))) {
                me = accounts.get(r.params.get("uid"));
                String token = r.params.get("token");
                if (me == null || token == null || !token.equals(me.access) || me.accessExp <= StubServer.now()) {
                    return error(4, "TOKEN_EXPIRED", "Token expired");
                }
            }
            if (p.equals("auth/getAuthCode")) {
                String code = StubServer.newId();
                authCodes.add(code);
                return ok(new JSONObject().put("authCode", code));
            }
            if (p.equals("login/bypwd")) {
                if (!authCodes.remove(d.optString("code"))) return authCodeError();
                Account a = byName(d.optString("user"));
                if (a == null || StubServer.isEmpty(d.optString("pwd")) || !d.optString("pwd").equals(a.pwd)) {
                    return error(1, "PWD_ERROR", "Account or password error");
                }
                return login(a);
            }
            if (p.equals("login/bydevice")) {
                if (!authCodes.remove(d.optString("code"))) return authCodeError();
                String device = d.optString("device");
                if (device.isEmpty()) return missing("device");
                Account a = null;
                for (Account x : accounts.values()) if (device.equals(x.device) && "Guest".equals(x.type)) a = x;
                if (a == null) {
                    a = create("Guest");
                    a.device = device;
                    a.deviceBound = true;
                    a.nickName = "Guest" + (1000 + random.nextInt(9000));
                }
                return login(a);
            }
            if (p.equals("login/bytoken")) return user(me);
            if (p.equals("login/byreflushtoken")) {
                Account a = accounts.get(r.params.get("uid"));
                String rt = d.optString("refreshToken");
                if (a == null || !rt.equals(a.refresh) || a.refreshExp <= StubServer.now()) return error(4, "TOKEN_EXPIRED", "Token expired");
                newTokens(a);
                return user(a);
            }
            if (p.equals("login/byThird")) {
                if (!authCodes.remove(d.optString("code"))) return authCodeError();
                String third = d.optString("third"), info = d.optString("thirdInfo");
                if (third.isEmpty() || info.isEmpty()) return missing("third");
                String key = third + "|" + info;
                Account a = null;
                for (Account x : accounts.values()) if (key.equals(x.thirdKey)) a = x;
                if (a == null) {
                    a = create(third);
                    a.thirdKey = key;
                    a.nickName = third + (1000 + random.nextInt(9000));
                }
                return login(a);
            }
            if (p.equals("user/register")) {
                String name = d.optString("user"), pwd = d.optString("pwd");
                if (name.isEmpty() || pwd.isEmpty()) return missing("user");
                if (byName(name) != null) return error(2, "ACCOUNT_EXISTS", "Account exists");
                Account a = create("GL");
                a.user = name; a.pwd = pwd; a.email = d.optString("email"); a.nickName = name;
                return login(a);
            }
            if (p.equals("user/complete")) {
                String name = d.optString("user"), pwd = d.optString("pwd");
                if (!"Guest".equals(me.type)) return error(12, "NOT_GUEST", "Not a guest account");
                if (name.isEmpty() || pwd.isEmpty()) return missing("user");
                if (byName(name) != null) return error(2, "ACCOUNT_EXISTS", "Account exists");
                me.type = "GL"; me.user = name; me.pwd = pwd; me.email = d.optString("email"); me.deviceBound = true;
                return user(me);
            }
            if (p.equals("user/setnickname")) {
                if (d.optString("nickName").isEmpty()) return missing("nickName");
                me.nickName = d.optString("nickName");
                return ok(new JSONObject());
            }
            if (p.equals("user/getCodeForChangeEmail")) {
                emailCodes.put(me.uid, mail(me.email));
                return ok(new JSONObject());
            }
            if (p.equals("user/changeemail")) {
                String code = emailCodes.get(me.uid);
                if (code == null || !code.equals(d.optString("code"))) return error(5, "CODE_ERROR", "Code error");
                if (d.optString("email").isEmpty()) return missing("email");
                emailCodes.remove(me.uid);
                me.email = d.optString("email");
                return ok(new JSONObject());
            }
            if (p.equals("user/changepwd")) {
                if (!d.optString("oldPwd").equals(me.pwd)) return error(6, "OLD_PWD_ERROR", "Old password error");
                if (d.optString("newPwd").isEmpty()) return missing("newPwd");
                me.pwd = d.optString("newPwd");
                newTokens(me);
                return user(me);
            }
            if (p.equals("user/getcodeforforgotpwd")) {
                String email = d.optString("email");
                if (byEmail(email) == null) return error(7, "EMAIL_NOT_FOUND", "Email not found");
                forgotCodes.put(email.toLowerCase(), mail(email));
                return ok(new JSONObject());
            }
            if (p.equals("user/exchangeforforgotpwd")) {
                String email = d.optString("email").toLowerCase();
                Account a = byEmail(email);
                String code = forgotCodes.get(email);
                if (a == null || code == null || !code.equals(d.optString("code"))) return error(5, "CODE_ERROR", "Code error");
                forgotCodes.remove(email);
                String key = StubServer.newId();
                forgotKeys.put(email, key);
                return ok(new JSONObject().put("key", key).put("username", a.user));
            }
            if (p.equals("user/forgotpwd")) {
                String email = d.optString("email").toLowerCase();
                Account a = byEmail(email);
                String key = forgotKeys.get(email);
                if (a == null || key == null || !key.equals(d.optString("key"))) return error(11, "KEY_ERROR", "Key error");
                if (d.optString("pwd").isEmpty()) return missing("pwd");
                forgotKeys.remove(email);
                a.pwd = d.optString("pwd");
                newTokens(a);
                return user(a);
            }
            if (p.equals("pay/checkPayType")) return ok(new JSONObject().put("payType", payType));
            if (p.equals("pay/createOrder")) return ok(new JSONObject().put("orderId", newOrder(me, d).getString("orderId")));
            if (p.equals("pay/createOrderView")) return orderPage(newOrder(me, d));
            if (p.equals("pay/completePayment")) {
                String orderId = d.optString("orderId");
                JSONObject o = orders.get(orderId);
                JSONObject sign = null;
                try { sign = new JSONObject(d.optString("signData")); } catch (JSONException e) { /* not JSON: not verified */ }
                if (o == null || sign == null || !orderId.equals(sign.optString("developerPayload")) || !me.uid.equals(o.optString("uid"))) {
                    return error(8, "PAY_NOT_VERIFIED", "Payment not verified");
                }
                o.put("status", 1);
                return ok(new JSONObject().put("orderId", orderId).put("itemId", o.get("itemId")).put("currency", o.get("currency"))
                        .put("amount", o.get("amount")).put("isSandbox", true));
            }
            if (p.equals("pay/getOrderInfo")) {
                JSONObject o = orders.get(d.optString("orderId"));
                if (o == null) return error(10, "ORDER_NOT_FOUND", "Order not found");
                JSONObject info = copy(o);
                info.remove("uid");
                return ok(info.put("isSandbox", true));
            }
            if (p.equals("ad/getAdConf")) {
                JSONArray conf = new JSONArray();
                for (int i = 1; i <= 2; i++) {
                    conf.put(new JSONObject().put("id", String.valueOf(i)).put("img", "https://sdk.games.example/ad/img/" + i + ".png")
                            .put("url", "https://sdk.games.example/shop/" + i));
                }
                return ok(new JSONObject().put("ver", adVersion).put("conf", conf));
            }
            if (p.equals("log/sendLog")) return ok(new JSONObject());
            return null;
        }
    }

    // ---------------------------------------------------------------- helpers (called with the lock held)

    private Account create(String type) {
        Account a = new Account();
        a.uid = String.valueOf(100000 + (++uidSeq));
        a.openId = "op" + StubServer.newId().substring(0, 16);
        a.type = type;
        accounts.put(a.uid, a);
        return a;
    }

    private Account byName(String name) {
        if (StubServer.isEmpty(name)) return null;
        for (Account a : accounts.values()) if (name.equals(a.user)) return a;
        return null;
    }

    private Account byEmail(String email) {
        if (StubServer.isEmpty(email)) return null;
        for (Account a : accounts.values()) if (email.equalsIgnoreCase(a.email)) return a;
        return null;
    }

    /** Puts a new 6-digit code in the outbox for that address and returns it. */
    private String mail(String email) {
        String code = String.format("%06d", random.nextInt(1000000));
        outbox.put(email == null ? "" : email.toLowerCase(), code);
        return code;
    }

    /** A login keeps the account's current tokens while they are valid, else issues new ones. */
    private StubServer.Answer login(Account a) throws JSONException {
        long now = StubServer.now();
        if (a.access == null || a.accessExp <= now) { a.access = StubServer.newId(); a.accessExp = now + ACCESS_SECS; }
        if (a.refresh == null || a.refreshExp <= now) { a.refresh = StubServer.newId(); a.refreshExp = now + REFRESH_SECS; }
        return user(a);
    }

    private void newTokens(Account a) {
        long now = StubServer.now();
        a.access = StubServer.newId(); a.accessExp = now + ACCESS_SECS;
        a.refresh = StubServer.newId(); a.refreshExp = now + REFRESH_SECS;
    }

    private StubServer.Answer user(Account a) throws JSONException {
        JSONObject token = new JSONObject().put("accessToken", a.access).put("refreshToken", a.refresh)
                .put("accessExpires", a.accessExp).put("refreshExpires", a.refreshExp);
        JSONObject bind = new JSONObject().put("device", a.deviceBound).put("facebook", "facebook".equals(a.type))
                .put("google", "googleplus".equals(a.type));
        JSONObject info = new JSONObject().put("uid", a.uid).put("type", a.type).put("nickName", a.nickName).put("email", a.email)
                .put("user", a.user).put("bind", bind);
        return ok(new JSONObject().put("openId", a.openId).put("token", token).put("userInfo", info));
    }

    private JSONObject newOrder(Account me, JSONObject d) throws JSONException {
        JSONObject extra = d.optJSONObject("extra");
        if (extra == null) {
            try { extra = new JSONObject(d.optString("extra")); } catch (JSONException e) { extra = new JSONObject(); }
        }
        String orderId = "GL" + System.currentTimeMillis() + (++orderSeq);
        String amount = extra.optString("price", d.optString("price", d.optString("amount", "0")));
        JSONObject o = new JSONObject().put("orderId", orderId).put("uid", me.uid).put("itemId", d.optString("itemId"))
                .put("amount", amount).put("currency", extra.optString("currency", "USD")).put("payType", d.optString("payType", payType))
                .put("status", 0);
        orders.put(orderId, o);
        return o;
    }

    private static StubServer.Answer orderPage(JSONObject o) throws JSONException {
        String call = new JSONObject().put("function", "otherPay")
                .put("data", new JSONObject().put("orderId", o.getString("orderId")).put("payType", o.getString("payType"))).toString();
        return StubServer.Answer.html("<html><body><h3>Order " + StubServer.esc(o.getString("orderId")) + "</h3><p>"
                + StubServer.esc(o.getString("itemId")) + " " + StubServer.esc(o.getString("amount")) + " " + StubServer.esc(o.getString("currency"))
                + "</p><script>if(window.control)control.jscall(" + JSONObject.quote(call) + ");</script></body></html>");
    }

    private static String socialPage() {
        StringBuilder b = new StringBuilder("<html><body><h3>Social login (stand-in)</h3>");
        for (String t : new String[] {"facebook", "googleplus"}) {
            String call = "{\"function\":\"socialLogin\",\"data\":{\"third\":\"" + t + "\",\"thirdInfo\":\"" + t + "-user-1\"}}";
            b.append("<button onclick='control.jscall(").append(StubServer.esc(JSONObject.quote(call))).append(")'>").append(t).append("</button>");
        }
        return b.append("</body></html>").toString();
    }

    private static StubServer.Answer ok(JSONObject data) throws JSONException {
        return StubServer.Answer.json(new JSONObject().put("res", 0).put("time", String.valueOf(StubServer.now())).put("data", data));
    }

    private static StubServer.Answer error(int res, String word, String message) throws JSONException {
        JSONObject data = new JSONObject().put("type", res).put("error", word).put("message", message);
        return StubServer.Answer.json(new JSONObject().put("res", res).put("time", String.valueOf(StubServer.now())).put("data", data));
    }

    private static StubServer.Answer missing(String field) throws JSONException {
        return error(3, "MISSING_PARAM", "Missing parameter " + field);
    }

    private static StubServer.Answer authCodeError() throws JSONException {
        return error(9, "AUTH_CODE_ERROR", "Auth code error");
    }

    private static JSONObject copy(JSONObject o) {
        try { return new JSONObject(o.toString()); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private static void put(JSONObject o, String k, Object v) {
        try { o.put(k, v == null ? JSONObject.NULL : v); } catch (JSONException e) { throw new IllegalStateException(e); }
    }
}
