/*
 * Sends analytics events (launch, login, quick login, registration, account binding, role
 * creation) for a configured project, source and channel to a fixed HTTP endpoint. Each event
 * method builds a parameter map starting from productParams and adds the device UUID from
 * DeviceUuidFactory, the Wi-Fi MAC address and its event fields. It then passes the map to
 * productSignAndRequest, which adds an MD5 signature over the sorted parameters and posts them on
 * a new thread. Configuration lives in fields that init sets on the shared instance from
 * getInstance, so init must run before any event call. The device UUID is cached in a static field
 * and persisted in shared preferences.
 */
package com.brinevia.channelstatistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Every event method reads context, secret, project, source and channelId. A call before init
 * therefore fails with a NullPointerException when the context is used.
 */
public class ChannelStatistics {


    /**
     * Every endpoint URL is this base plus a path. The full URL is also part of the signature
     * base, so changing it changes every signature.
     */
    private static final String BASE_URL = "https://stats.example";

    /**
     * method is used only in the signature base, while submitPostData always sends POST, so the
     * two must agree for the signature to match the request. secret is never sent; it is only
     * hashed into the signature.
     */
    private String secret, project, source, channelId, method = "POST";
    private Context context;

    /**
     * Shared instance created lazily by getInstance. It is package-visible and not final, so code
     * in the same package can replace it.
     */
    static ChannelStatistics channelStatistics;

    /**
     * Stores the configuration used by every later event; calling it again overwrites the values
     * for all later requests. The context is kept for the object's lifetime.
     */
    public void init(Context context, String secret, String project, String source, String channelId) {
        this.context = context;
        this.secret = secret;
        this.project = project;
        this.source = source;
        this.channelId = channelId;
    }

    /**
     * Synchronized so concurrent first calls create only one instance. It does not call init, so a
     * fresh instance has every configuration field null.
     */
    public static synchronized ChannelStatistics getInstance() {
        if (channelStatistics == null) {
            channelStatistics = new ChannelStatistics();
        }
        return channelStatistics;
    }

    /**
     * Reports an app launch with only the identity fields, the creation time and the device
     * identifiers.
     */
    public void launch() {
        String url = BASE_URL.concat("/service/ping/launch");
        Map<String, String> params = productParams();
        params.put("project", project);
        params.put("source", source);
        params.put("channel", channelId);
        // created and oauth_timestamp both come from System.currentTimeMillis but from separate
        // calls, so they can differ by a millisecond.
        params.put("created", String.valueOf(System.currentTimeMillis()));
        try {
            // Constructing the factory reads the context only until the static UUID is set; after
            // that it just returns the cached value.
            DeviceUuidFactory deviceUuid = new DeviceUuidFactory(context);
            params.put("udid", encodeUtf8(deviceUuid.getDeviceUuid().toString()));
            params.put("mac", encodeUtf8(getLocalMacAddress(context)));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        productSignAndRequest(params, url);
    }

    /**
     * Sends the same payload as login, minus autolog, logtype and userfrom, to the quick-login
     * path; server is always empty.
     */
    @Deprecated
    public void quickAuth(String uid) {
        String url = BASE_URL.concat("/service/ping/quicklogin");
        Map<String, String> params = productParams();
        params.put("project", project);
        params.put("source", source);
        params.put("channel", channelId);
        params.put("created", String.valueOf(System.currentTimeMillis()));
        params.put("server", "");
        try {
            DeviceUuidFactory deviceUuid = new DeviceUuidFactory(context);
            params.put("udid", encodeUtf8(deviceUuid.getDeviceUuid().toString()));
            params.put("mac", encodeUtf8(getLocalMacAddress(context)));
            params.put("sourceuserid", uid);
            params.put("version", getAppVersionName(context));

            params.put("systemversion", android.os.Build.VERSION.RELEASE);
            params.put("model", encodeUtf8(android.os.Build.MODEL));
            params.put("connectiontype", checkNetworkInfo(context));
            // Width then height in pixels of the current display metrics, for example 1080 and
            // 1920 give 1080x1920.
            params.put("resolution", String.format("%dx%d", context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        productSignAndRequest(params, url);
    }

    /**
     * Reports a login. uid, autolog, logtype and userfrom are sent as given, while model and the
     * identifiers are percent-encoded through encodeUtf8.
     */
    public void login(String uid, String autolog, String logtype, String userfrom) {
        String url = BASE_URL.concat("/service/ping/login");
        Map<String, String> params = productParams();
        params.put("project", project);
        params.put("source", source);
        params.put("channel", channelId);
        params.put("created", String.valueOf(System.currentTimeMillis()));
        params.put("server", "");
        try {
            DeviceUuidFactory deviceUuid = new DeviceUuidFactory(context);
            params.put("udid", encodeUtf8(deviceUuid.getDeviceUuid().toString()));
            params.put("mac", encodeUtf8(getLocalMacAddress(context)));
            params.put("sourceuserid", uid);
            params.put("autolog", autolog);
            params.put("logtype", logtype);
            params.put("userfrom", userfrom);
            params.put("version", getAppVersionName(context));
            params.put("systemversion", android.os.Build.VERSION.RELEASE);
            params.put("model", encodeUtf8(android.os.Build.MODEL));
            // connectiontype is null when the active network is neither mobile nor Wi-Fi, and
            // sortParams then writes it as the text null.
            params.put("connectiontype", checkNetworkInfo(context));
            params.put("resolution", String.format("%dx%d", context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        productSignAndRequest(params, url);
    }

    /**
     * Sends the same payload as the public login, with autolog, logtype and userfrom empty.
     */
    private void login(String uid) {
        String autolog = "";
        String logtype = "";
        String userfrom = "";
        String url = BASE_URL.concat("/service/ping/login");
        Map<String, String> params = productParams();
        params.put("project", project);
        params.put("source", source);
        params.put("channel", channelId);
        params.put("created", String.valueOf(System.currentTimeMillis()));
        params.put("server", "");
        try {
            DeviceUuidFactory deviceUuid = new DeviceUuidFactory(context);
            params.put("udid", encodeUtf8(deviceUuid.getDeviceUuid().toString()));
            params.put("mac", encodeUtf8(getLocalMacAddress(context)));
            params.put("sourceuserid", uid);
            params.put("autolog", autolog);
            params.put("logtype", logtype);
            params.put("userfrom", userfrom);
            params.put("version", getAppVersionName(context));
            params.put("systemversion", android.os.Build.VERSION.RELEASE);
            params.put("model", encodeUtf8(android.os.Build.MODEL));
            params.put("connectiontype", checkNetworkInfo(context));
            params.put("resolution", String.format("%dx%d", context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        productSignAndRequest(params, url);
    }

    /**
     * Reports a registration, sending uid as both the user id and the user name.
     */
    public void regist(String uid) {
        String url = BASE_URL.concat("/service/ping/register");
        Map<String, String> params = productParams();
        params.put("project", project);
        params.put("source", source);
        params.put("channel", channelId);
        params.put("created", String.valueOf(System.currentTimeMillis()));
        try {
            DeviceUuidFactory deviceUuid = new DeviceUuidFactory(context);
            params.put("udid", encodeUtf8(deviceUuid.getDeviceUuid().toString()));
            params.put("mac", encodeUtf8(getLocalMacAddress(context)));
            params.put("sourceuserid", uid);
            params.put("sourceusername", uid);
            // Unlike launch and login, the send sits inside the try. Any exception while building
            // the parameters, including one from a null context, is logged and no request is made.
            productSignAndRequest(params, url);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports binding an account; the payload matches regist but goes to the bind path.
     */
    public void bind(String uid) {
        String url = BASE_URL.concat("/service/ping/bindaccount");
        Map<String, String> params = productParams();
        params.put("project", project);
        params.put("source", source);
        params.put("channel", channelId);
        params.put("created", String.valueOf(System.currentTimeMillis()));
        try {
            DeviceUuidFactory deviceUuid = new DeviceUuidFactory(context);
            params.put("udid", encodeUtf8(deviceUuid.getDeviceUuid().toString()));
            params.put("mac", encodeUtf8(getLocalMacAddress(context)));
            params.put("sourceuserid", uid);
            params.put("sourceusername", uid);
            productSignAndRequest(params, url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports role creation on a server. roleName is percent-encoded, while uid and roleId are
     * sent as given.
     */
    public void createRole(String uid, String server, String roleId, String roleName) {
        String url = BASE_URL.concat("/service/ping/addrole");
        Map<String, String> params = productParams();
        params.put("project", project);
        params.put("source", source);
        params.put("channel", channelId);
        params.put("created", String.valueOf(System.currentTimeMillis()));
        try {
            // String.valueOf turns a null server into the text null instead of throwing.
            params.put("server", String.valueOf(server));
            DeviceUuidFactory deviceUuid = new DeviceUuidFactory(context);
            params.put("udid", encodeUtf8(deviceUuid.getDeviceUuid().toString()));
            params.put("mac", encodeUtf8(getLocalMacAddress(context)));
            params.put("sourceuserid", uid);
            params.put("roleid", roleId);
            params.put("rolename", encodeUtf8(roleName));
            productSignAndRequest(params, url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the OAuth-style fields shared by every request. The nonce is the MD5 hex of the
     * current millisecond time. These five entries also mean sortParams never receives an empty
     * map.
     */
    private Map<String, String> productParams() {
        Map<String, String> params = new HashMap<>();
        params.put("oauth_consumer_key", "YOUR_CONSUMER_KEY");
        params.put("oauth_nonce", encryptMd5(String.valueOf(System.currentTimeMillis())));
        params.put("oauth_signature_method", "MD5");
        params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis()));
        params.put("oauth_version", "1.0");
        return params;
    }

    /**
     * The signature base joins the encoded secret, the HTTP method, the encoded URL and the
     * encoded sorted parameter string with &, and its MD5 hex becomes oauth_signature. The
     * signature is computed before oauth_signature is put into the map, so it covers every other
     * parameter. Any field added after this point would not be covered.
     */
    private void productSignAndRequest(Map<String, String> params, String url) {
        try {
            String signBase = encodeUtf8(secret) + "&"//
                    + method + "&"//
                    + encodeUtf8(url) + "&"//
                    + encodeUtf8(sortParams(params));
            String oauth_signature = encryptMd5(signBase);
            params.put("oauth_signature", oauth_signature);
            Log.i("ChannelStatistics", "url" + url);
            Log.i("ChannelStatistics", "params" + params.toString());
            // The callback only logs the body, so callers get no result. It runs on the worker
            // thread, not the caller's.
            submitPostData(url, params, new Callback() {

                @Override
                public void doBack(String response) {
                    Log.i("ChannelStatistics", "response:" + response);
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the body of a request that returned HTTP 200, on the background thread that made
     * the request.
     */
    private interface Callback {
        public void doBack(String response);
    }

    /**
     * 发送post请求
     *
     * @param urlString String
     * @param params    Map<String, String>
     */
    private void submitPostData(final String urlString,
                                final Map<String, String> params, final Callback callback) {
        // Each request gets its own new thread, so event methods return at once and requests from
        // rapid calls may finish in any order.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    URL url = new URL(urlString);
                    // The body is the same sorted key=value string used for signing, but it is not
                    // encoded as a whole; values that went through encodeUtf8 stay
                    // percent-encoded. getBytes uses the platform default charset, and
                    // Content-Length is the byte count, not the character count.
                    byte[] data = sortParams(params).getBytes();
                    HttpURLConnection httpURLConnection = null;
                    try {
                        httpURLConnection = (HttpURLConnection) url
                                .openConnection();
                        // Only connecting is bounded, to 3000 ms; no read timeout is set.
                        httpURLConnection.setConnectTimeout(3000);
                        httpURLConnection.setDoInput(true);
                        httpURLConnection.setDoOutput(true);
                        httpURLConnection.setRequestMethod("POST");
                        httpURLConnection.setUseCaches(false);
                        httpURLConnection.setRequestProperty("Content-Type",
                                "application/x-www-form-urlencoded");
                        httpURLConnection.setRequestProperty("Content-Length",
                                String.valueOf(data.length));
                        OutputStream outputStream = httpURLConnection
                                .getOutputStream();
                        outputStream.write(data);
                        outputStream.close();
                        int response = httpURLConnection.getResponseCode();
                        // Only HTTP 200 reaches the callback; other status codes are dropped
                        // without logging, and IO failures are printed.
                        if (response == HttpURLConnection.HTTP_OK) {
                            InputStream inptStream = httpURLConnection
                                    .getInputStream();
                            byte[] byt = read(inptStream);
                            callback.doBack(new String(byt));
                        }
                    } catch (IOException e) {

                        e.printStackTrace();
                    } finally {
                        // Disconnect runs whether the request succeeded or not, so the connection
                        // is released on every path.
                        if (httpURLConnection != null) httpURLConnection.disconnect();
                    }
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Copies the stream into memory in 1024-byte chunks until read returns -1, then closes the
     * stream, so the caller must not rely on it afterwards.
     */
    private static byte[] read(InputStream inputStream) throws IOException {
        ByteArrayOutputStream arrayBuffer = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            arrayBuffer.write(buffer, 0, len);
        }
        inputStream.close();
        arrayBuffer.close();
        return arrayBuffer.toByteArray();
    }

    /**
     * Joins entries as key=value& in ascending key order and drops the final &, so {b=2, a=1}
     * becomes a=1&b=2. Values are not encoded here. The final substring needs at least one entry,
     * which productParams guarantees.
     */
    private String sortParams(Map<String, String> params) {
        List<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);
        String key;
        String value;
        String prestr = "";
        for (int i = 0; i < keys.size(); i++) {
            key = keys.get(i);
            value = params.get(key);
            prestr = prestr + key + "=" + value + "&";
        }
        prestr = prestr.substring(0, prestr.length() - 1);
        return prestr;
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes of text. Each byte is masked
     * to 0..255 and a single hex digit gets a leading zero, so byte 0x0A becomes 0a rather than a.
     * If the platform has no MD5, the process exits.
     */
    private String encryptMd5(String text) {
        byte[] byteArray = null;
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(text.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            System.exit(-1);
        } catch (UnsupportedEncodingException e) {
        }
        byteArray = messageDigest.digest();

        StringBuffer md5StrBuff = new StringBuffer();
        for (int i = 0; i < byteArray.length; i++) {
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
            else
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
        }
        return md5StrBuff.toString();
    }

    /**
     * Returns the app's version name, or an empty string when it is empty, null or the package
     * lookup throws.
     */
    private String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // 当前应用的版本名称
            versionName = packageInfo.versionName;
            if (TextUtils.isEmpty(versionName)) {
                versionName = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Maps the active network type to wwan for mobile or wifi for Wi-Fi. With no active network,
     * or any other type, it returns null.
     */
    private String checkNetworkInfo(Context context) {

        ConnectivityManager conMan = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean mobile = (conMan.getActiveNetworkInfo() != null
                && conMan.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE);
        boolean wifi = (conMan.getActiveNetworkInfo() != null
                && conMan.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI);
        String connection_info = null;
        if (mobile)
            connection_info = "wwan";
        if (wifi)
            connection_info = "wifi";
        return connection_info;

    }

    /**
     * Percent-encodes a value for signing. Null or whitespace-only input becomes an empty string;
     * other input is encoded untrimmed. URLEncoder's + for space becomes %20, * becomes %2A and
     * %7E turns back into ~. For example, a b*~ encodes to a+b*%7E and then to a%20b%2A~.
     */
    public static String encodeUtf8(String param)
            throws UnsupportedEncodingException {
        String paramEncoded = "";
        if (param == null || "".equals(param.trim())) {
            paramEncoded = "";
        } else
            paramEncoded = param;
        paramEncoded = URLEncoder.encode(paramEncoded, "utf-8");
        paramEncoded = paramEncoded.replace("+", "%20");
        paramEncoded = paramEncoded.replace("*", "%2A");
        paramEncoded = paramEncoded.replace("%7E", "~");
        return paramEncoded;
    }

    /**
     * Returns the MAC address reported by the Wi-Fi connection info, which may be null; encodeUtf8
     * then turns null into an empty string.
     */
    private String getLocalMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }

    /**
     * Supplies one UUID per app installation. It is computed at most once per process and stored
     * in the preferences file so later launches reuse it.
     */
    public static class DeviceUuidFactory {

        protected static final String PREFS_FILE = "device_id.xml";
        protected static final String PREFS_DEVICE_ID = "device_id";

        /**
         * Static, so all factory instances in the process share one value; once it is set, later
         * constructors ignore their context.
         */
        protected static UUID uuid;

        /**
         * Checks uuid both before and inside a lock on the class, so concurrent first
         * constructions do not each generate and store a value.
         */
        public DeviceUuidFactory(Context context) {
            if (uuid == null) {
                synchronized (DeviceUuidFactory.class) {
                    if (uuid == null) {
                        final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                        final String id = prefs.getString(PREFS_DEVICE_ID, null);
                        if (id != null) {
                            // Use the ids previously computed and stored in the
                            // prefs file
                            uuid = UUID.fromString(id);

                        } else {

                            final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                            System.out.println("androidId : " + androidId);

                            // Use the Android ID unless it's broken, in which
                            // case fallback on deviceId,
                            // unless it's not available, then fallback on a
                            // random number which we store
                            // to a prefs file
                            try {
                                // A null ANDROID_ID and the single listed value both fall through
                                // to the telephony device id. nameUUIDFromBytes derives a
                                // name-based UUID, so the same id always gives the same UUID.
                                if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                                    uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                                } else {
                                    // getDeviceId can return null, in which case a random UUID is
                                    // used; the store below keeps that random value stable across
                                    // launches.
                                    final String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                                            .getDeviceId();
                                    uuid = deviceId != null
                                            ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"))
                                            : UUID.randomUUID();
                                }
                            } catch (UnsupportedEncodingException e) {
                                // Java platforms are required to support UTF-8, so this only turns
                                // a checked exception into an unchecked one.
                                throw new RuntimeException(e);
                            }
                            // commit writes synchronously, so the value is saved before the
                            // constructor returns and is read back from preferences on the next
                            // launch.
                            prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
                        }
                    }
                }
            }
        }

        /**
         * Returns the shared UUID, which is set once any constructor has finished without
         * throwing.
         */
        public UUID getDeviceUuid() {
            return uuid;
        }
    }
}
