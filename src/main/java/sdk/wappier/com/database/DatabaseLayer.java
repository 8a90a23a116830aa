/*
 * Queues tracked events in one local SQLite table until they are sent. Each insert method builds a
 * JSON object of its event's fields, and the private insert adds the referrer and writes one row
 * with the type and the current time. readEvents turns the rows back into JSON, keyed by row id,
 * and deleteEvents removes rows by those ids, so a caller can read, send, and then delete only
 * what it read. init must run first, because every database call goes through the helper it
 * creates.
 */
package sdk.wappier.com.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.wappier.com.logging.Logger;

/**
 * Stores tracked events in SQLite until EventFlusher sends them.
 * One table: id, type, payload (JSON text of the type's fields and the referrer), timestamp (ms).
 */
public class DatabaseLayer {

    /**
     * Raising DB_VERSION runs onUpgrade on existing installs, which drops the table and every
     * unsent event in it.
     */
    private static final String DB_NAME = "wappier.db";
    private static final int DB_VERSION = 1;

    private static final String TABLE = "events";
    private static final String COL_ID = "id";
    private static final String COL_TYPE = "type";
    private static final String COL_PAYLOAD = "payload";
    private static final String COL_TIMESTAMP = "timestamp";

    /**
     * Null until init runs, so any insert, read or delete before init throws NullPointerException.
     */
    private SQLiteOpenHelper mHelper;

    public void init(Context context) {
        // The application context is used so the helper does not keep an Activity alive.
        // SQLiteOpenHelper opens or creates the file only on the first getReadableDatabase or
        // getWritableDatabase call.
        mHelper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // With AUTOINCREMENT, SQLite never reuses an id and keeps ids increasing, so
                // ascending id is insertion order, and deleting the ids a flush read cannot remove
                // a row inserted later.
                db.execSQL("CREATE TABLE " + TABLE + " ("
                        + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + COL_TYPE + " TEXT NOT NULL, "
                        + COL_PAYLOAD + " TEXT, "
                        + COL_TIMESTAMP + " INTEGER NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Stored events are discarded here rather than migrated.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE);
                onCreate(db);
            }
        };
    }

    /**
     * org.json rejects NaN and infinite doubles, so such a revenue makes put throw and the
     * purchase is logged and dropped.
     */
    public void insertPurchase(double revenue, String currency, String orderId, JSONObject extra, String payload, String referrer) {
        JSONObject fields = new JSONObject();
        try {
            fields.put("revenue", revenue);
            // orNull keeps the key present as JSON null, because put with a null value removes the
            // key instead.
            fields.put("currency", orNull(currency));
            fields.put("orderId", orNull(orderId));
            fields.put("extra", extra == null ? JSONObject.NULL : extra);
            fields.put("payload", orNull(payload));
        } catch (JSONException e) {
            Logger.error("PURCHASE not stored: " + e.getMessage());
            return;
        }
        insert("PURCHASE", fields, referrer);
    }

    public void insertOpen(String referrer) {
        insert("OPEN", new JSONObject(), referrer);
    }

    public void insertTimeSpent(String ms, String referrer) {
        JSONObject fields = new JSONObject();
        try {
            fields.put("timeSpent", orNull(ms));
        } catch (JSONException e) {
            Logger.error("TIME_SPENT not stored: " + e.getMessage());
            return;
        }
        insert("TIME_SPENT", fields, referrer);
    }

    public void insertAction(String action, String referrer) {
        JSONObject fields = new JSONObject();
        try {
            fields.put("action", orNull(action));
        } catch (JSONException e) {
            Logger.error("INAPP_ACTION not stored: " + e.getMessage());
            return;
        }
        insert("INAPP_ACTION", fields, referrer);
    }

    public void insertFirstRun(String downloadTs, String firstRunTs, String referrer) {
        JSONObject fields = new JSONObject();
        try {
            fields.put("downloadTimestamp", orNull(downloadTs));
            fields.put("firstRunTimestamp", orNull(firstRunTs));
        } catch (JSONException e) {
            Logger.error("FIRST_RUN not stored: " + e.getMessage());
            return;
        }
        insert("FIRST_RUN", fields, referrer);
    }

    /**
     * Returns every stored event by id, oldest first, each as
     * {"type":..,"timestamp":..,"referrer":..,...type fields}.
     */
    public synchronized Map<Long, JSONObject> readEvents() {
        // LinkedHashMap keeps the query's id ASC order, so values() iterates oldest first.
        Map<Long, JSONObject> events = new LinkedHashMap<Long, JSONObject>();
        Cursor cursor = mHelper.getReadableDatabase().query(TABLE,
                new String[]{COL_ID, COL_TYPE, COL_PAYLOAD, COL_TIMESTAMP},
                null, null, null, null, COL_ID + " ASC");
        try {
            while (cursor.moveToNext()) {
                // The id is read outside the inner try so a bad row can be named in the log. Such
                // a row is left out of the map, so it stays stored.
                long id = cursor.getLong(0);
                try {
                    String payload = cursor.getString(2);
                    // A null payload yields an event holding only type and timestamp.
                    JSONObject event = payload == null ? new JSONObject() : new JSONObject(payload);
                    // type and timestamp are put after parsing, so they would overwrite same-named
                    // payload keys. None of the insert methods write such keys.
                    event.put("type", cursor.getString(1));
                    event.put("timestamp", cursor.getLong(3));
                    events.put(id, event);
                } catch (JSONException e) {
                    Logger.error("Stored event " + id + " is not valid JSON: " + e.getMessage());
                }
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    // Deletes exactly the events with these ids
    public synchronized void deleteEvents(Collection<Long> ids) {
        // One transaction makes the deletes commit together. If a delete throws, endTransaction
        // runs without setTransactionSuccessful and rolls all of them back. An empty collection
        // commits nothing.
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Long id : ids) {
                db.delete(TABLE, COL_ID + " = ?", new String[]{String.valueOf(id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Mutates the caller's fields object. Every stored payload gets a referrer key, holding JSON
     * null when no referrer is given.
     */
    private synchronized void insert(String type, JSONObject fields, String referrer) {
        try {
            fields.put("referrer", orNull(referrer));
        } catch (JSONException e) {
            Logger.error(type + " not stored: " + e.getMessage());
            return;
        }
        ContentValues values = new ContentValues();
        values.put(COL_TYPE, type);
        values.put(COL_PAYLOAD, fields.toString());
        // This is the time of storing, which is what readEvents later reports as the event
        // timestamp.
        values.put(COL_TIMESTAMP, System.currentTimeMillis());
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, so a failed write only
        // shows as id -1 in the debug log.
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        Logger.debug(type + " stored with id " + id);
    }

    /**
     * Keeps null values present as JSON null, since JSONObject.put with null removes the key.
     */
    private static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }
}
