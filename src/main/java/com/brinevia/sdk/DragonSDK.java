/*
 * Lazily created singleton of the PeldeLia-based implementation. It holds the global debug flag
 * that openDebug sets and that pay reads.
 */
package com.brinevia.sdk;

import android.content.Context;

import com.peldelia.gamelunesdk.pojo.InitParam;

public class DragonSDK extends PeldeLiaCallback {

    private static DragonSDK dragonGameSDK;

    public static DragonSDK getInstance() {
        if (dragonGameSDK == null) {
            dragonGameSDK = new DragonSDK();
        }
        return dragonGameSDK;
    }

    @Override
    public DragonSDK init(Context context, InitParam initParam) {
        // The cast holds because the parent init returns this.
        return (DragonSDK) super.init(context, initParam);
    }

    public static boolean ISDEBUG = false;

    public void openDebug() {
        ISDEBUG = true;
    }

}
