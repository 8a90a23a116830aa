/*
 * Uploads the queued events in one JSON POST and deletes them locally once the server answers HTTP
 * 200. Each flush call starts its own thread, and a class-wide lock makes flushes run one after
 * another. send reads every stored row, wraps the rows with device fields taken from static fields
 * of Wappier, posts them, deletes exactly the ids it read, and saves the server's hints in shared
 * preferences. Events stored while a flush runs are not in its map, so they wait for the next
 * flush. init must run first, and the static database layer must be set.
 */
package sdk.wappier.com.flush;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.wappier.com.Wappier;
import sdk.wappier.com.database.DatabaseLayer;
import sdk.wappier.com.logging.Logger;

/**
 * Sends the stored events to the events server and deletes the ones it sent.
 */
public class EventFlusher {

    private static final String EVENTS_URL = "https://live.events.example/sdk/events";
    /**
     * Both timeouts are in milliseconds. A timeout surfaces as an IOException, so the events stay
     * stored.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 20000;

    // one flush at a time, so no event is sent twice
    private static final Object LOCK = new Object();

    /**
     * Set by init. send returns false while it is null.
     */
    private SharedPreferences mPrefs;

    public void init(Context context) {
        mPrefs = context.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE);
    }

    /**
     * Returns at once. The callback runs on the flush thread, not the main thread, and only when
     * send succeeds; nothing is reported on failure.
     */
    public void flush(final FlushCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // LOCK is static, so flushes from different instances are also serialized.
                synchronized (LOCK) {
                    if (send() && callback != null) {
                        callback.onCompletedFlush();
                    }
                }
            }
        }, "wappier-flush").start();
    }

    // true when there was nothing to send or the server took the events
    private boolean send() {
        DatabaseLayer database = Wappier.mDatabaseLayer;
        if (database == null || mPrefs == null) {
            Logger.error("Flush before init");
            return false;
        }
        try {
            Map<Long, JSONObject> stored = database.readEvents();
            // An empty table counts as success, so the callback still fires.
            if (stored.isEmpty()) {
                Logger.debug("No events to flush");
                return true;
            }
            JSONArray events = new JSONArray();
            // Iterating the LinkedHashMap keeps the array oldest first.
            for (JSONObject event : stored.values()) {
                events.put(event);
            }
            JSONObject body = new JSONObject();
            // orNull keeps every device key in the body even when its static field is unset.
            body.put("uuid", orNull(Wappier.mUUID));
            body.put("package", orNull(Wappier.sPackageName));
            body.put("appVersion", orNull(Wappier.sAppVersion));
            body.put("androidId", orNull(Wappier.sAndroidId));
            body.put("language", orNull(Wappier.sLanguage));
            body.put("country", orNull(Wappier.sCountryCode));
            body.put("carrier", orNull(Wappier.sCarrier));
            body.put("campaign", orNull(Wappier.sCampaign));
            body.put("events", events);

            // post throws unless the server answers HTTP 200, so reaching the delete means the
            // server accepted the batch.
            String answerText = post(body.toString());
            // HTTP 200: the server has them
            database.deleteEvents(stored.keySet());
            Logger.debug(stored.size() + " events sent");

            // The events are already deleted by now, so an unreadable answer only falls back to
            // the defaults below and is not resent.
            JSONObject answer;
            try {
                answer = new JSONObject(answerText);
            } catch (JSONException e) {
                Logger.error("Events server answer is not JSON: " + e.getMessage());
                answer = new JSONObject();
            }
            // A missing key defaults to registered.
            boolean registered = answer.optBoolean("registered", true);
            Wappier.sDeviceRegistered = registered;
            // apply writes asynchronously. Missing answer keys store 0 for the resend period and
            // true for store_not_reged.
            mPrefs.edit()
                    .putLong("sent timestamp", System.currentTimeMillis())
                    .putBoolean("is device registered", registered)
                    .putLong("resend after period", answer.optLong("resendAfterPeriod", 0))
                    .putBoolean("store_not_reged", answer.optBoolean("storeNotRegistered", true))
                    .apply();
            return true;
        } catch (IOException e) {
            Logger.error("Events not sent, kept for the next flush: " + e.getMessage());
        } catch (JSONException e) {
            Logger.error("Events not sent, kept for the next flush: " + e.getMessage());
        } catch (RuntimeException e) {
            Logger.error("Events not sent, kept for the next flush: " + e);
        }
        return false;
    }

    // POSTs the JSON body, returns the answer of an HTTP 200
    private String post(String json) throws IOException {
        // openConnection does not connect yet. The request is sent when the output stream is
        // opened.
        HttpURLConnection connection = (HttpURLConnection) new URL(EVENTS_URL).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", Wappier.sUserAgent);
            // The length must be counted in UTF-8 bytes, not chars; for example "é" is 1 char but
            // 2 bytes.
            byte[] bytes = json.getBytes("UTF-8");
            // Sends a Content-Length header without buffering the body, so exactly bytes.length
            // bytes must be written.
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            // Only 200 counts as success; for example, a 204 throws here and the events are kept.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("events server answered HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            try {
                // The whole body is collected before decoding, so a multi-byte character split
                // across two 4096-byte reads decodes correctly.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                return buffer.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // Runs on every path, including the thrown non-200 case.
            connection.disconnect();
        }
    }

    /**
     * Same as in DatabaseLayer: put with null would drop the key.
     */
    private static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }
}
