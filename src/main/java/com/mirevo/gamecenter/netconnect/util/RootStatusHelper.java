/*
 * Reports a device as rooted when its build tags contain test-keys or a Superuser.apk file exists
 * under /system/app.
 */
package com.mirevo.gamecenter.netconnect.util;

import android.os.Build;

import java.io.File;

public class RootStatusHelper {
    /**
     * check whether the device is rooted
     */
    public static boolean isDeviceRooted() {
        String buildTag = Build.TAGS;

        // && binds tighter than ||, so the file check runs whenever the tags are null or lack
        // test-keys.
        if (buildTag != null && buildTag.contains("test-keys")
                || isPathSuperuserExists()) {
            return true;
        }

        return false;
    }

    private static boolean isPathSuperuserExists() {
        File suFile = null;

        try {
            suFile = new File("/system/app/Superuser.apk");

            if (suFile.exists()) {
                return true;
            }
        } catch (Throwable e) {
        }

        return false;
    }
}
