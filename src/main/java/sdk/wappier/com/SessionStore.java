/*
 * Wraps one SharedPreferences instance with typed reads that use fixed fallbacks and writes that
 * each commit one key through apply(), and keeps a "last_date" entry in yyyy-MM-dd form so callers
 * can tell when the calendar day has changed.
 */
package sdk.wappier.com;

import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SessionStore {

    private final SharedPreferences prefs;

    public SessionStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * A missing key reads as 0, so callers cannot tell an absent value from a stored zero.
     */
    public Long getLong(String prefKey) {
        return prefs.getLong(prefKey, 0);
    }

    public String getString(String prefKey) {
        return prefs.getString(prefKey, null);
    }

    public String getStringWithDefault(String prefKey, String defaultValue) {
        return prefs.getString(prefKey, defaultValue);
    }

    /**
     * Calendar.getInstance() uses the device's default time zone, so the day boundary follows
     * local time.
     */
    public void saveCurrentDate(){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        Date now = calendar.getTime();
        String currentDate = format.format(now);
        putString("last_date", currentDate);
    }

    public void putLong(String prefKey, long longVal) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(prefKey, longVal);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after this call already sees the new value.
        editor.apply();
    }

    public void putString(String prefKey, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(prefKey, value);
        editor.apply();
    }

    public void putBoolean(String prefKey, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(prefKey, value);
        editor.apply();
    }

    // Returns true if the stored date differs from today, then stores today's date
    public boolean isNewDay(){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        Date now = calendar.getTime();
        String currentDate = format.format(now);
        // With no stored date the fallback is today's string, so the very first call returns
        // false. The old value must be read before saveCurrentDate overwrites it, or the
        // comparison would always match.
        String date = getStringWithDefault("last_date", currentDate);
        saveCurrentDate();
        return !currentDate.equals(date);
    }

    public boolean getBoolean(String prefKey, boolean def){
        return prefs.getBoolean(prefKey, def);
    }
}
