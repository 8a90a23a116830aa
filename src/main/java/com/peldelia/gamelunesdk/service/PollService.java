/*
 * Bound-only service: onBind reads the int action extra with a default of 0, then returns null, so
 * a bind gets no interface.
 */
package com.peldelia.gamelunesdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PollService extends Service {

    public static int GOOGLE_PAYMENT = 0X0001;
    public static String ACTION = "action";

    @Override
    public IBinder onBind(Intent intent) {
        intent.getIntExtra(ACTION, 0);
        return null;
    }
}
