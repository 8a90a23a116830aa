/*
 * Handles install-referrer broadcasts by handing the same intent to two referral handlers in turn.
 * Any other action is only logged.
 */
package com.peldelia.gamelunesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peldelia.gamelunesdk.libconvert.WappierConvert;
import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.MLog;
import com.kochava.android.tracker.ReferralCapture;

public class PeldeliaSDKReceiver extends BroadcastReceiver {

    private Context mContext;
    private int poll;

    @Override
    public void onReceive(Context context, Intent intent) {
        MLog.i(Constants.TAG,"PeldeliaSDKReceiver");
        // Only this action is forwarded: the intent goes first to the Kochava capture and then to
        // WappierConvert, in that order.
        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            MLog.i(Constants.TAG,"com.android.vending.INSTALL_REFERRER");
            new ReferralCapture().onReceive(context, intent);
            WappierConvert.onReceive(context,intent);
        }
    }
}
