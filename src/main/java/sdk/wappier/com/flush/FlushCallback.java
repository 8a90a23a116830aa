/*
 * Notified on the flush thread once a flush succeeds.
 */
package sdk.wappier.com.flush;

public interface FlushCallback {

    void onCompletedFlush();
}
