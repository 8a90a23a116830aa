/*
 * Gathers device and app attributes into static fields, then records analytics events (open, first
 * run, time spent, purchase, in-app action) through a database layer and hands stored rows to a
 * flusher. startSession must run first: initialize stores the context, opens the preference store,
 * loads or creates a UUID, reads location, carrier, locale, Android ID, MAC address and app
 * version, sets up the database and flusher, and records first-run and open events. Most tracking
 * methods check sContext to detect a missing initialization. While the device is flagged
 * unregistered, events pass through timeElapsed, which gates them by a stored period and by event
 * type. onResume and onPause bracket foreground time.
 */
package sdk.wappier.com;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.brinevia.channelstatistics.ChannelStatistics.DeviceUuidFactory;

import sdk.wappier.com.database.DatabaseLayer;
import sdk.wappier.com.flush.EventFlusher;
import sdk.wappier.com.flush.FlushCallback;
import sdk.wappier.com.logging.Logger;
import sdk.wappier.com.util.CurrencyValidator;

public class Wappier implements FlushCallback {

    /**
     * Protected so callers go through getInstance; the instance holds no fields of its own, and
     * all state lives in the static fields below.
     */
    protected Wappier () {}

    private static Wappier instance = null;
    public static Context sContext;
    /**
     * Milliseconds of foreground time that must accumulate before onPause records a time-spent
     * event.
     */
    public static final int MIN_TIME = 15000;

    //Time spent
    public static long sTime = 0;
    /**
     * SystemClock.elapsedRealtime() reading taken at the last onResume or initialize; sTime holds
     * foreground time not yet recorded.
     */
    public static long sOnResumeTime;

    //Wappier database
    public static DatabaseLayer mDatabaseLayer;

    //Flushes stored events
    public static EventFlusher mFlushLayer;

    //Activating Shared Preferences
    public static SessionStore sSessionStore;

    //Whether the device is registered or not
    public static boolean sDeviceRegistered = true;

    //Location
    public static double sLatitude, sLongitude;
    public static String sCountryCode;

    //Network Operator
    public static String sCarrier;

    //Android phone's language
    public static String sLanguage;

    //Android ID
    public static String sAndroidId;

    //MAC address
    public static String sMACAddress;

    //Application Version
    public static String sAppVersion;

    //User agent
    public static String sUserAgent;

    //Generated UUID
    public static String mUUID;

    //Referrer
    public static String sReferrer;

    //Campaign
    public static String sCampaign;

    //Device ID
    public static String sDeviceId;

    //Package name
    public static String sPackageName;

    /**
     * Returns false when the package lookup fails, the manifest has no meta-data, or the key is
     * missing or not a boolean.
     */
    private boolean getMetaDataBoolean(String key) {
        boolean value = false;
        ApplicationInfo ai;
        try {
            ai = sContext.getPackageManager().getApplicationInfo(sContext.getPackageName(), PackageManager.GET_META_DATA);
            value = ai.metaData != null && ai.metaData.getBoolean(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Tries the key as a string and falls back to its int value; Bundle.getInt yields 0 for a
     * missing key, so an absent key becomes "0". A null meta-data bundle throws
     * NullPointerException, which is caught and leaves null.
     */
    private String getMetaDataString(String key) {
        String value = null;
        try {
            ApplicationInfo ai = sContext.getPackageManager().getApplicationInfo(sContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            value = bundle.getString(key);
            if (value == null) {
                value = String.valueOf(bundle.getInt(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Logger.error("Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        return value;
    }

    /**
     * Order matters: sContext must be set before the meta-data lookup, sSessionStore before any
     * preference read, and the database layer before trackFirstRun and trackOpen insert rows. A
     * null context only logs and changes no static field.
     */
    private void initialize(Context context) {
        Logger.debug("Initialization timestamp: " + String.valueOf(System.currentTimeMillis()));

        //Checking context is null or not
        if (context == null) {
            Logger.debug("Application context is null");
        } else {
            sContext = context;

            //Managing logs (on/off) via Manifest
            boolean debug = getMetaDataBoolean("wappier_debug");
            Logger.setDebugEnabled(debug);

            //Preference
            sSessionStore = new SessionStore(sContext.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE));

                //Time Spent
            sOnResumeTime = SystemClock.elapsedRealtime();
            // Foreground timing restarts here, discarding any sTime left from an earlier session
            // in this process.
            sTime = 0;

                //Add install timestamp to SharedPreferences
            setInstallationTime();

                //Whether the device is registered, stored in SharedPreferences
            sDeviceRegistered = sSessionStore.getBoolean("is device registered", true);

                //Getting referrer from SharedPreferences
            sReferrer = sSessionStore.getString("referrer");

                //Loading or generating the UUID
            String uuid = sSessionStore.getString("uuid");

                //If there is no uuid in SharedPreferences
            if (uuid == null) {
                // Runs only when no "uuid" preference exists; the new value is saved at once so
                // later sessions reuse it.
                mUUID = new DeviceUuidFactory(context).getDeviceUuid().toString();
                sSessionStore.putString("uuid", mUUID);

                //If uuid exists in SharedPreferences
            } else {
                mUUID = uuid;
            }

                //App package name
            sPackageName = context.getPackageName();

                //Collect location data
            double longitude, latitude;
            // getLastKnownLocation throws SecurityException without location permission and
            // returns null when the network provider has no fix; both cases leave the coordinates
            // at 0.
            try {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                longitude = (loc == null) ? 0 : loc.getLongitude();
                latitude = (loc == null) ? 0 : loc.getLatitude();
            } catch (SecurityException ex) {
                longitude = 0;
                latitude = 0;
            }
            sLongitude = longitude;
            sLatitude =latitude;

                //Collect network operator data
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            sCarrier = manager.getNetworkOperatorName();

                //Collect phones language data
            sLanguage = Locale.getDefault().getLanguage();

                //Collect phones country code
            sCountryCode = Locale.getDefault().getCountry();

                //Collect Android id
            sAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                //Collect phones MAC address
            WifiManager wifiMan = (WifiManager) context.getSystemService(
                    Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            sMACAddress = wifiInfo.getMacAddress();

                //Application version
            sAppVersion = AppInfo.getAppVersion(context);

                //SDK version (1.3.4) / OS Version
            sUserAgent = String.format("TrackerSDK-%s/Android/%s", "1.3.4", Build.VERSION.RELEASE);

            // Database helper
            mDatabaseLayer = new DatabaseLayer();
            mDatabaseLayer.init(context);

                //Event flusher initiation
            mFlushLayer = new EventFlusher();
            mFlushLayer.init(context);

                //Tracks while first run opened
            trackFirstRun();

                //While opened
            trackOpen();

            // When neither "referrer_set" nor "no_gplay" is stored, the stored install time is
            // compared with now. install_ts was written earlier in this call, so on the very first
            // start the difference is near zero. Once more than 300,000 ms (five minutes) have
            // passed without "referrer_set", "no_gplay" is stored true and this check stops
            // running.
            boolean postbackReceived = sSessionStore.getBoolean("referrer_set", false);
            boolean noGooglePlay = sSessionStore.getBoolean("no_gplay", false);

            if (!postbackReceived && !noGooglePlay) {
                long time = sSessionStore.getLong("install_ts");
                long diff = new Date().getTime() - time;
                if (diff > 300_000) {
                    Logger.info("Receiver not run for " + 300_000 + "ms. Classifying traffic as thirdPartyStore...");
                    sSessionStore.putBoolean("no_gplay", true);
                }
            }
        }
    }

    /**
     * Lazily creates the single instance on the first call and returns the same one afterwards.
     */
    public static Wappier getInstance(){
        if(instance == null){
            instance = new Wappier();
        }
        return instance;
    }

    /**
     * With the device unregistered the flusher runs regardless of connectivity; otherwise it runs
     * only when AppInfo.isNetworkAvailable reports a network. This object is passed as the
     * flusher's callback.
     */
    public void flush(){
        Logger.debug("******* Flush events *******");
        if (sContext == null) {
            Logger.debug("Context is null");
        } else if (!sDeviceRegistered){
            Logger.debug("Device is not registered");
            mFlushLayer.flush(this);
        } else {
            if (AppInfo.isNetworkAvailable(sContext)) {
                mFlushLayer.flush(this);
            }
        }
    }

    /**
     * Starts a session and initializes the SDK with the given context.
     */
    public void startSession(Context context) {
        Logger.info("Environment: " + "https://live.events.example/sdk/events" + " -- " + "Version: " + "1.3.4");

        Logger.info("Starting session...");
        initialize(context);
    }

    @Override
    public void onCompletedFlush() {
        Logger.debug("******* Flushed events *******");
    }

    public void onPause (){
        // Adds the time since the last resume to any unrecorded remainder. Example: 10,000 ms in
        // the foreground leaves sTime at 10,000 and nothing is tracked; after a resume and 8,000
        // ms more, sTime becomes 18,000, exceeds MIN_TIME, is recorded and reset to 0.
        sTime = SystemClock.elapsedRealtime() - sOnResumeTime + sTime;
        if (sTime > MIN_TIME){
            trackTime(sTime);
            sTime = 0;
        } else {
            Logger.debug("Tracked time: " + String.valueOf(sTime));
            Logger.debug("Tracked time is less than 15 seconds so isn't written to database");
        }
        // Flushing happens on every pause, whether or not a time event was written.
        flush();

    }

    public void onResume (){
        // Only the start mark moves; sTime is kept, so short foreground spans keep adding up until
        // onPause records them.
        sOnResumeTime = SystemClock.elapsedRealtime();
        Logger.debug("onResume: " + String.valueOf(sOnResumeTime));
    }

    /**
     * Tracks an in-app purchase.
     * @param revenue            the value of the purchase (e.g 250.50)
     * @param currency           the three character currency code that the purchase amount is in (e.g. "USD")
     * @param googleOrderId      the order id of the purchase
     * @param productId          the product (SKU) id, optional
     * @param purchaseToken      the purchase token, optional
     * @param payload            extra payload stored with the purchase
     */
    public synchronized void trackPurchase(double revenue, String currency, String googleOrderId, String productId, String purchaseToken, String payload) {
        Logger.debug("******* Tracking PURCHASE *******");

        // productId and purchaseToken travel to the database layer inside this JSON object; either
        // may be null.
        JSONObject object = new JSONObject();
        try {
            object.put("productId", productId);
            object.put("purchaseToken", purchaseToken);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (sContext == null) {
            Logger.debug("Context is null");
        } else if (revenue <= 0 || TextUtils.isEmpty(currency) || TextUtils.isEmpty(googleOrderId)) {
            if (revenue <= 0) {
                Logger.debug("Revenue should be a positive int value.");
            }
            if (TextUtils.isEmpty(currency)) {
                Logger.debug("Currency code is empty.");
            }
            if (TextUtils.isEmpty(googleOrderId)) {
                Logger.debug("Google order id is empty.");
            }
            if (TextUtils.isEmpty(productId)) {
                Logger.debug("Verification will not be performed because the ProductId(SKU id) is empty. Please set the ProductId(SKU id) if you want to proceed with the verification(optional)");
            }
            if (TextUtils.isEmpty(purchaseToken)){
                Logger.debug("Verification will not be performed because the PurchaseToken is empty. Please set the purchaseToken if you want to proceed with the verification(optional)");
            }
        } else {
            // The currency must also pass CurrencyValidator. An unregistered device stores the
            // purchase only when timeElapsed allows it.
            if (!CurrencyValidator.isValid(currency)) {
                Logger.debug("Currency code is not valid.");
            } else if (!sDeviceRegistered) {
                Logger.debug("Device is not registered");
                if (timeElapsed("PURCHASE")){
                    mDatabaseLayer.insertPurchase(revenue, currency, googleOrderId, object, payload, sReferrer);
                }
            } else {
                mDatabaseLayer.insertPurchase(revenue, currency, googleOrderId, object, payload, sReferrer);
            }
        }
    }

    /**
     * Sets the campaign.
     * @param campaign  the campaign name
     */
    public void setCampaign(String campaign){
        Logger.debug("Setting campaign to " + campaign);
        sCampaign = campaign;
    }

    /**
     * Tracks an app open.
     */
    public synchronized void trackOpen() {
        Logger.debug("******* Tracking OPEN *******");
        if (sContext == null) {
            Logger.debug("Context is null");
        } else if (!sDeviceRegistered) {
            Logger.debug("Device is not registered");
            if (timeElapsed("OPEN")){
                mDatabaseLayer.insertOpen(sReferrer);
            }
        } else {
            mDatabaseLayer.insertOpen(sReferrer);
        }
    }

    /**
     * Tracks how long a user spends in an app. Called automatically from onPause.
     * @param ms the time spent, in milliseconds
     */
    public synchronized void trackTime(long ms){
        Logger.debug("******* Tracking TIME_SPENT *******");
        if (sContext == null) {
            Logger.debug("Context is null");
        } else if (!sDeviceRegistered) {
            Logger.debug("Device is not registered");
            if (timeElapsed("TIME_SPENT")){
                Logger.debug("Tracking time");
                Logger.debug("Tracked time: " + String.valueOf(ms));
                mDatabaseLayer.insertTimeSpent(String.valueOf(ms), sReferrer);
            }
        } else {
            Logger.debug("Tracked time: " + String.valueOf(ms));
            // The duration is written as a decimal string together with the current referrer.
            mDatabaseLayer.insertTimeSpent(String.valueOf(ms), sReferrer);
        }
    }

    public synchronized void trackAction (String action){
        Logger.debug("******* Tracking INAPP_ACTION *******");
        if (sContext == null) {
            Logger.debug("Context is null");
        } else if (!sDeviceRegistered) {
            Logger.debug("Device is not registered");
            if (timeElapsed("INAPP_ACTION")){
                if (!TextUtils.isEmpty(action)) {
                    mDatabaseLayer.insertAction(action, sReferrer);
                } else {
                    Logger.debug("Action is empty");
                }
            }
        } else {
            // TextUtils.isEmpty treats null as empty, so a null or empty action only logs and
            // stores nothing.
            if (!TextUtils.isEmpty(action)) {
                mDatabaseLayer.insertAction(action, sReferrer);
            } else {
                Logger.debug("Action is empty");
            }
        }
    }

    /**
     * Tracks the first run of the app, only once.
     */
    public synchronized void trackFirstRun () {
        // "is first launched" defaults to true, so the event fires on the first call after a fresh
        // install. The flag is cleared before the row is inserted, which limits this to one run
        // per install. No sContext check is made here, so sSessionStore and mDatabaseLayer must
        // already be set by initialize.
        if (sSessionStore.getBoolean("is first launched", true)) {
            Logger.debug("******* Tracking FIRST_RUN *******");

            // Gets data
            String downloadTS = sSessionStore.getString("downloaded timestamp");
            String firstRunTS = String.valueOf(System.currentTimeMillis());

            // Prints data to the log
            Logger.debug("Download TimeStamp: " + downloadTS);
            Logger.debug("First run Timestamp: " + firstRunTS);

            // Marks first run as tracked
            sSessionStore.putBoolean("is first launched", false);

            // Writes data to database
            mDatabaseLayer.insertFirstRun(downloadTS, firstRunTS, sReferrer);
        } else {
            Logger.debug("FIRST_RUN already tracked. No FIRST_RUN is stored.");
        }
    }

    /**
     * Convenience overload that passes null for productId, purchaseToken and payload.
     */
    public void trackPurchase (double revenue, String currency, String googleOrderId){
        trackPurchase(revenue, currency, googleOrderId, null, null, null);
    }

    public void trackPurchase (double revenue, String currency, String googleOrderId, String payload){
        trackPurchase(revenue, currency, googleOrderId, null, null, payload);
    }

    /**
     * install_ts is written only while the stored value is 0 (missing), so the wall-clock
     * milliseconds of the first start are kept.
     */
    public void setInstallationTime (){
        if(sSessionStore.getLong("install_ts") == 0)
            sSessionStore.putLong("install_ts", (new Date().getTime()));
    }

    // Decides whether an event may be stored while the device is not registered
    public boolean timeElapsed(String event){
        // Missing preferences read as 0 for "resend after period" and "sent timestamp";
        // "store_not_reged" defaults to true, and when it is true the period check is skipped.
        long resend = sSessionStore.getLong("resend after period");

        boolean storeNotReged = sSessionStore.getBoolean("store_not_reged", true);
        Logger.debug("Resend after period: " + String.valueOf((resend) / 1000) + " sec");

        //Previous sent event's timestamp
        long prevEventSentTimestamp = sSessionStore.getLong("sent timestamp");
        long diff = System.currentTimeMillis() - prevEventSentTimestamp;
        // Example: store_not_reged false, a 60,000 ms period and a last send 20,000 ms ago give
        // diff 20,000, so nothing is stored and the log reports 40 sec left. Once the gate passes,
        // OPEN depends on isNewDay, FIRST_RUN and PURCHASE pass, and any other event type is
        // refused.
        if (storeNotReged || diff >= resend){
            switch (event) {
                case "OPEN":
                    if (sSessionStore.isNewDay()) {
                        return true;
                    } else {
                        return false;
                    }
                case "FIRST_RUN": return true;
                case "PURCHASE": return true;
                case "INAPP_ACTION": return false;
                case "TIME_SPENT": return false;
                default: return false;
            }
        } else {
            Logger.debug("Event won't be saved. SDK will save events after " + String.valueOf((resend - diff) / 1000) + " sec.");
            return false;
        }
    }
}
